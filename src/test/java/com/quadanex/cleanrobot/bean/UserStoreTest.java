/*
 * Parses a user with uid and sessionid, then expects changeUser to copy both into AppCache and
 * saveUser to store the uid and the whole user as JSON under "user_info", read back through
 * SharedPreferenceUtil.
 */
package com.quadanex.cleanrobot.bean;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.google.gson.Gson;
import com.quadanex.cleanrobot.utils.AppCache;
import com.quadanex.cleanrobot.utils.SharedPreferenceUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The framework's plain Application replaces the app's own Application class, so none of the app's
 * startup code runs.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class UserStoreTest {

    @Test
    public void loginUserFillsSessionAndIsSaved() {
        Context context = RuntimeEnvironment.getApplication();
        UserStore.User user = new Gson().fromJson("{\"uid\":42,\"sessionid\":\"s-1\"}", UserStore.User.class);

        UserStore.getInstance().changeUser(user);
        UserStore.getInstance().saveUser(context, user);

        assertEquals(42, AppCache.uid);
        assertEquals("s-1", AppCache.sessionId);
        assertEquals(42, SharedPreferenceUtil.getFromCache(context, "user_info", "uid", -1));
        String saved = SharedPreferenceUtil.getFromCache(context, "user_info", "user");
        assertEquals(42, new Gson().fromJson(saved, UserStore.User.class).getUid());
    }
}
