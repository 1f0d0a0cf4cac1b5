package com.quadanex.cleanrobot.broadcast;

import com.quadanex.cleanrobot.utils.RobotToast;

import io.reactivex.functions.Consumer;

class LogCatchToast implements Consumer<String> {
    final LogCatchBroadcast broadcast;
    final String name;

    /**
     * name is the path that the toast reports.
     */
    LogCatchToast(LogCatchBroadcast logcatchbroadcast, String s) {
        this.broadcast = logcatchbroadcast;
        name = s;
    }

    @Override
    public void accept(String s) throws Exception {
        RobotToast robottoast = RobotToast.getInsance();
        StringBuilder stringbuilder = new StringBuilder();
        stringbuilder.append("Catch log success! \n");
        stringbuilder.append(" path : ");
        stringbuilder.append(name);
        robottoast.show(stringbuilder.toString());
    }
}
