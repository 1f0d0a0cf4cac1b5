package com.quadanex.cleanrobot.utils;

import java.util.regex.Pattern;

public class CheckUtil {
    private static final Pattern EMAIL = Pattern.compile("^[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+$");

    /**
     * True when the text has an '@' after at least one character.
     */
    public static boolean isEmail(String text) {
        return text != null && text.indexOf('@') > 0;
    }

    /**
     * True when the whole text is a well-formed address: name@domain.tld.
     */
    public static boolean isCorrectEmail(String text) {
        return text != null && EMAIL.matcher(text).matches();
    }
}
