/*
 * Builds one diagnostic log file at the given path: a banner, the command summary from
 * Information, then Information.Files handed to PrintLocalFile, then each command's output via
 * ExecCmdToFile, all through one shared BufferedWriter. Any failure is printed and the writer is
 * still closed.
 */
package com.quadanex.cleanrobot.utils.logCacth;

import android.content.Context;

import com.dorrorix.v1.utils.LogUtils;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;

public class LogFile {
    protected Context mContext = null;

    public LogFile(Context c) {
        mContext = c;
    }

    public void writeLogWithFileName(String name) {
        BufferedWriter bw = null;
        try {
            // FileWriter without append replaces any existing file at this path.
            bw = new BufferedWriter(new FileWriter(name));
            bw.write("***********************************************\n");
            bw.newLine();
            bw.write(Information.getInfo());
            bw.newLine();
            new PrintLocalFile(bw).writeContentToFIle(Information.Files);
            new ExecCmdToFile(bw).write(Information.cmds);
            LogUtils.i("LogFile", "start flush");
            bw.flush();
            LogUtils.i("LogFile", "end flush");
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (null != bw) {
                try {
                    bw.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
