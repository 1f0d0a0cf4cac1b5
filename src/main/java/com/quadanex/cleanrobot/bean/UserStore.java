package com.quadanex.cleanrobot.bean;

import android.content.Context;

import com.google.gson.Gson;
import com.quadanex.cleanrobot.utils.AppCache;
import com.quadanex.cleanrobot.utils.SharedPreferenceUtil;
import com.quadanex.cleanrobot.utils.UrlInfo;

/**
 * The signed-in user: the session in AppCache, the account in the "user_info" preferences.
 */
public class UserStore {
    private static final UserStore INSTANCE = new UserStore();

    public static UserStore getInstance() {
        return INSTANCE;
    }

    /**
     * Makes the user the current one for the native calls: AppCache.uid and sessionId.
     */
    public void changeUser(User user) {
        AppCache.uid = user.uid;
        AppCache.sessionId = user.sessionid;
    }

    /**
     * Writes "user_info": uid (int) and user (the user as JSON).
     */
    public void saveUser(Context context, User user) {
        SharedPreferenceUtil.saveToCache(context, UrlInfo.user_info, UrlInfo.uid, user.uid);
        SharedPreferenceUtil.saveToCache(context, UrlInfo.user_info, UrlInfo.user, new Gson().toJson(user));
    }

    /**
     * The "info" of the login reply.
     */
    public static class User {
        private int uid;
        private String sessionid;

        public int getUid() {
            return uid;
        }
    }
}
