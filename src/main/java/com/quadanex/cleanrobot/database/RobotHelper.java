/*
 * Opens robot.db once per process through a synchronized singleton and creates the connect_info
 * table the first time the file is made. The column names come from RobotProvider constants.
 * onCreate runs only when the database does not yet exist, so renaming a constant changes the
 * schema of new installs only.
 */
package com.quadanex.cleanrobot.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The database behind RobotProvider: connect_info keeps the Wi-Fi setup failure reports still to
 * be sent.
 */
public class RobotHelper extends SQLiteOpenHelper {
    private static final String DB_NAME = "robot.db";
    private static final int DB_VERSION = 1;
    private static RobotHelper sInstance;

    private RobotHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    /**
     * Synchronized so that two threads cannot each build a helper. The application context is
     * kept, so the singleton holds no activity.
     */
    public static synchronized RobotHelper getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new RobotHelper(context.getApplicationContext());
        }
        return sInstance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // AUTOINCREMENT gives each failure report its own _id. TIME is stored as an integer and
        // every other column as text.
        db.execSQL("CREATE TABLE " + RobotProvider.TABLE_CONNECT_INFO + " ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + RobotProvider.UID + " TEXT, "
                + RobotProvider.FID + " TEXT, "
                + RobotProvider.SN + " TEXT, "
                + RobotProvider.TIME + " INTEGER, "
                + RobotProvider.ERROR + " TEXT, "
                + RobotProvider.APP_VERSION + " TEXT, "
                + RobotProvider.SYS_VERSION + " TEXT, "
                + RobotProvider.MODEL + " TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
