/*
 * Runs each command string in turn and appends a separator, the command text and the command's
 * standard output to the writer supplied by the caller. A failing command is printed and skipped,
 * so later commands still run; this class never flushes or closes the writer.
 */
package com.quadanex.cleanrobot.utils.logCacth;

import com.dorrorix.v1.utils.LogUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;

class ExecCmdToFile {
    private BufferedWriter mBw = null;
    private BufferedReader mBr = null;

    ExecCmdToFile(BufferedWriter bw) {
        mBw = bw;
    }

    public void write(String[] cmds) throws Exception {
        for (int i = 0; i < cmds.length; ++i) {
            LogUtils.i("ExecCmdToFile", "cmdStrings["+i+"]"+cmds[i]);
            Process process = null;
            try {
                mBw.write("********************************\n" + cmds[i]);
                mBw.newLine();
                process = Runtime.getRuntime().exec(cmds[i]);
                if (null != process) {
                    // Only standard output is captured; standard error is not read.
                    mBr = new BufferedReader(new InputStreamReader(process.getInputStream()));
                    String line = null;
                    while ((line = mBr.readLine()) != null) {
                        mBw.write(line);
                        mBw.newLine();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (null != process) {
                    process.destroy();
                }
                if (null != mBr) {
                    // Closing here can throw, and that exception leaves write and stops the
                    // remaining commands.
                    mBr.close();
                }
            }
        }
    }
}
