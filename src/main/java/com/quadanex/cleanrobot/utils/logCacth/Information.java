/*
 * Lists the files and shell commands gathered into a diagnostic log, describes them as text, and
 * supplies a filter for recently modified files.
 */
package com.quadanex.cleanrobot.utils.logCacth;

import android.util.Log;

import java.io.File;
import java.io.FileFilter;

public class Information {
    public static final String[] cmds = {"/system/bin/getprop",
            "/system/bin/logcat -v threadtime -b main -d",
            "/system/bin/logcat -v threadtime -b events -d",
            "/system/bin/ps"
    };
    public static final String[] Files = {"/data/anr/traces.txt"};

    private static final String SUB_TAG = "Information" ;

    public static final FileFilter aeeExpFileFilter = new FileFilter() {
        @Override
        public boolean accept(File file) {
            // A missing file has lastModified 0, so it is rejected.
            long fileLastModifiedTime = file.lastModified();
            Log.i(SUB_TAG, "fileLastModifiedTime = " + fileLastModifiedTime);
            // 48 hours is 172,800,000 ms, which still fits in an int.
            if (System.currentTimeMillis() - fileLastModifiedTime < (1000 * 60 * 60 * 48)) {
                return true;
            } else {
                return false;
            }
        }
    };

    public static String getInfo() {
        StringBuilder info = new StringBuilder();
        info.append("commands that this app will run :\n");
        for (int i = 0; i < Files.length; ++i) {
            info.append("cat ").append(Files[i]).append("\n");
        }
        for (int i = 0; i < cmds.length; ++i) {
            // substring(12) drops the 12-character "/system/bin/" prefix, so "/system/bin/ps"
            // prints as "ps"; every cmds entry must keep that prefix.
            info.append(cmds[i].substring(12)).append("\n");
        }
        return info.toString();
    }
}
