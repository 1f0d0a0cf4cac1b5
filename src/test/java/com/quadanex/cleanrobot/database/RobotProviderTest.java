/*
 * Round-trips one connection row through RobotProvider's content URI. Insert must return a URI, a
 * selection on the row's time must find exactly that row with its error string, and delete with
 * the same selection must remove one row and leave none.
 */
package com.quadanex.cleanrobot.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Uses the plain framework Application, so the provider is the only app code started here.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class RobotProviderTest {

    @Test
    public void insertQueryDeleteConnectInfo() {
        Robolectric.setupContentProvider(RobotProvider.class, RobotProvider.AUTHORITY);
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        ContentValues values = new ContentValues();
        values.put(RobotProvider.SN, "SN1");
        values.put(RobotProvider.TIME, 1700000000L);
        values.put(RobotProvider.ERROR, "005008000000");

        assertNotNull(resolver.insert(RobotProvider.CONTENT_URI_CONNECT, values));
        // The selection is raw SQL text with no arguments, so the same string serves both the
        // queries and the delete.
        String row = RobotProvider.TIME + "=1700000000";
        try (Cursor cursor = resolver.query(RobotProvider.CONTENT_URI_CONNECT, null, row, null, null)) {
            assertEquals(1, cursor.getCount());
            cursor.moveToFirst();
            assertEquals("005008000000", cursor.getString(cursor.getColumnIndex(RobotProvider.ERROR)));
        }
        assertEquals(1, resolver.delete(RobotProvider.CONTENT_URI_CONNECT, row, null));
        try (Cursor cursor = resolver.query(RobotProvider.CONTENT_URI_CONNECT, null, row, null, null)) {
            assertEquals(0, cursor.getCount());
        }
    }
}
