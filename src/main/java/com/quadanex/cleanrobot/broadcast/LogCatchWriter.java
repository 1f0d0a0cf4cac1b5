/*
 * Observable source that makes sure the shared Robot folder exists, asks LogFile to write its log
 * under the stored name, then emits one empty string as its done signal.
 */
package com.quadanex.cleanrobot.broadcast;

import com.quadanex.cleanrobot.utils.logCacth.LogFile;

import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;

import java.io.File;

class LogCatchWriter implements ObservableOnSubscribe<String> {
    final LogCatchBroadcast broadcast;
    final String name;
    final LogFile logFile;

    LogCatchWriter(LogCatchBroadcast broadcast, LogFile logFile, String name) {
        this.broadcast = broadcast;
        this.logFile = logFile;
        this.name = name;
    }

    @Override
    public void subscribe(ObservableEmitter<String> emitter) throws Exception {
        File file = new File("sdcard/Robot");
        // mkdirs also builds any missing parents; its result is ignored, so the write is attempted
        // even if the folder could not be made.
        if(!file.exists())
            file.mkdirs();
        logFile.writeLogWithFileName(name);
        emitter.onNext("");
    }
}
