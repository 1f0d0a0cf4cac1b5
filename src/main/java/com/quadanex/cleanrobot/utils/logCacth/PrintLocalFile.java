package com.quadanex.cleanrobot.utils.logCacth;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileReader;

class PrintLocalFile {
    private BufferedWriter mBw;

    PrintLocalFile(BufferedWriter bw) {
        mBw = bw;
    }

    /**
     * Writes a separator, the path, then the file's lines for each path. A file that cannot be
     * read is printed and skipped. The shared writer stays open for the caller.
     */
    public void writeContentToFIle(String[] paths) throws Exception {
        for (String path : paths) {
            mBw.write("********************************\n" + path);
            mBw.newLine();
            try (BufferedReader br = new BufferedReader(new FileReader(path))) {
                String line;
                while ((line = br.readLine()) != null) {
                    mBw.write(line);
                    mBw.newLine();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
