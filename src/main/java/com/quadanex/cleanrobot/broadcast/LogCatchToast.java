/*
 * An RxJava consumer that shows a toast naming the log path each time it receives an item. The
 * item's text is ignored, so any emission, including an empty string, triggers the same message.
 */
package com.quadanex.cleanrobot.broadcast;

import com.quadanex.cleanrobot.utils.RobotToast;

import io.reactivex.functions.Consumer;

class LogCatchToast implements Consumer<String> {
    final LogCatchBroadcast broadcast;
    final String name;

    /**
     * name is the path that the toast reports.
     */
    LogCatchToast(LogCatchBroadcast broadcast, String name) {
        this.broadcast = broadcast;
        this.name = name;
    }

    @Override
    public void accept(String s) throws Exception {
        StringBuilder builder = new StringBuilder();
        builder.append("Catch log success! \n");
        builder.append(" path : ");
        builder.append(name);
        RobotToast.getInsance().show(builder.toString());
    }
}
