package com.quadanex.cleanrobot.utils;

import java.util.Arrays;
import java.util.Locale;

/**
 * The device language as the app's language type: 2 en, 3 es, 4 de, 5 fr, 6 pt, 7 it; any other
 * language counts as en.
 */
public class LanguageUtil {
    private static final String[] LANGUAGES = {"en", "es", "de", "fr", "pt", "it"};
    private static final int FIRST_TYPE = 2;

    public static int getLanguageType() {
        int index = Arrays.asList(LANGUAGES).indexOf(Locale.getDefault().getLanguage());
        return FIRST_TYPE + Math.max(index, 0);
    }

    /**
     * The language code of getLanguageType, e.g. "fr".
     */
    public static String getLanguageString() {
        return LANGUAGES[getLanguageType() - FIRST_TYPE];
    }
}
