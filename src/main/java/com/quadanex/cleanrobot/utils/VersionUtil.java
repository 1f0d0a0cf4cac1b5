/*
 * Parses and compares dotted version strings and uses the result to gate features and view
 * visibility. Most helpers first strip every character other than digits and dots, split on dots
 * and compare parts as integers, so a prefix such as "V" is ignored. The two comparators differ:
 * compareVersion cleans only its first argument and lets extra non-zero parts decide, while
 * compare cleans both and ignores parts beyond the shorter length. The package version helpers
 * read the installed app's PackageInfo and fall back to fixed values on failure.
 */
package com.quadanex.cleanrobot.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import com.dorrorix.v2.utils.LogUtils;

import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class VersionUtil {
    private static final String TAG = "VersionUtil";
    private static Context mContext;
    private static final VersionUtil INSTANCE = new VersionUtil();
    /**
     * Stores the passed context in a static field, replacing any earlier one, and always returns
     * the same instance.
     */
    public static VersionUtil getInstance(Context context){
        mContext  = context;
        return INSTANCE;
    }

    /**
     * Returns the installed versionName, or "1.0.0" when the package lookup throws.
     */
    public static String getVersion(Context context){
        try {
            PackageInfo packageInfo = context
                    .getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionName;
        }catch (Exception e){
            e.printStackTrace();
        }
        return "1.0.0";
    }

    /**
     * Returns the integer versionCode, or 0 when the lookup throws.
     */
    public static int getVersionCode(Context context){
        try {
            PackageInfo packageInfo = context
                    .getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        }catch (Exception e){
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Empty or unparsable input gives true. Otherwise the result is false only when the first and
     * second parts are below 2: "V1.1.5" gives false, "1.2.0" and "2.0.1" give true, and "3" throws
     * and gives true.
     */
    public static boolean isMemoryMapVersion(String versonName){
        if (TextUtils.isEmpty(versonName)){
            return true;
        }

        boolean result = true;

        versonName = versonName.trim();
        String regEx = "[^0-9.]";
        Pattern p = Pattern.compile(regEx);
        Matcher m = p.matcher(versonName);

        // Removes everything except digits and dots, so "V1.1.5" becomes "1.1.5" before splitting.
        String filterVersion = m.replaceAll("").trim();
        String[] versons = filterVersion.split("\\.");

        try {
            int minor = Integer.parseInt(versons[1]);
            if (minor < 2 && Integer.parseInt(versons[0]) < 2){
                result = false;
            }

        }catch (Exception e){
            LogUtils.e(TAG, "isMemoryMapVersion Exception", e);
            return true;
        }

        return result;

    }


    /**
     * 比较版本
     * @param version1
     * @param version2
     * @return 0 相等/异常, -1 前者小, 1 前者大
     */
    public static int compareVersion(String version1, String version2){
        String regEx = "[^0-9.]";
        Pattern p = Pattern.compile(regEx);
        // Only version1 is cleaned; version2 must already be digits and dots or parseInt throws
        // NumberFormatException out of this method.
        Matcher m = p.matcher(version1);

        version1 = m.replaceAll("").trim();
        if(version1.equals("")){
            return -1;
        }

        // After the check above, only an empty version2 can reach this return.
        if(version1.equals("") || version2.equals("")){
            return 0;
        }

        if(version1.equals(version2)){
            return 0;
        }
        String [] versions1 = version1.split("\\.");
        String [] versions2 = version2.split("\\.");
        int diff = 0;
        int minLen = Math.min(versions1.length, versions2.length);
        int k = 0 ;
        for(;k < minLen;k++){
            diff = Integer.parseInt(versions1[k]) - Integer.parseInt(versions2[k]);
            if(diff != 0){
                break;
            }
        }
        // When the shared parts match, any remaining non-zero part decides: "1.2.1" vs "1.2" gives
        // 1, "1.2" vs "1.2.0" gives 0.
        if(diff == 0){
            for(int i = k;i < versions1.length;i++){
                if(Integer.parseInt(versions1[i]) > 0 ){
                    return 1;
                }
            }
            for(int i = k;i < versions2.length;i++){
                if(Integer.parseInt(versions2[i]) > 0 ){
                    return -1;
                }
            }
           return 0;
        }else {
            Log.e(TAG, "compareVersion: " + diff );
            return diff > 0 ?1:-1;
        }

    }

    public static void versionAndFuctionOpen(View view, String version){
        // Shows the view when AppCache.version is at least the given version and hides it
        // otherwise; versionAndFuctionClose does the reverse.
        if (VersionUtil.compareVersion(AppCache.version,version)>=0){
            view.setVisibility(View.VISIBLE);
        }else {
            view.setVisibility(View.GONE);
        }
    }
    public static void versionAndFuctionClose(View view,String version){
        if (VersionUtil.compareVersion(AppCache.version,version)>=0){
            view.setVisibility(View.GONE);
        }else {
            view.setVisibility(View.VISIBLE);
        }
    }


    /**
     * Reads the digits from start up to the next dot or the end and returns {value, index where it
     * stopped}; getValue("1.23.4", 2) gives {23, 4}. Starting on a dot or past the end leaves the
     * builder empty and parseInt throws.
     */
    public static int[] getValue(String version,int start){

        StringBuilder builder = new StringBuilder();

        while(start < version.length()){
            if(version.charAt(start) != '.'){
                builder.append(version.charAt(start));
                start++;
            }else {
                break;
            }
        }


        int[] result = new int[2];
        result[0] = Integer.parseInt(builder.toString());
        result[1] = start;
        return result;

    }


    public static int compare(String version1, String version2){
        // An empty version1 gives -1 even when version2 is empty too; equal raw strings give 0
        // before any parsing.
        if (TextUtils.isEmpty(version1)) {
            return -1;
        }

        if (TextUtils.equals(version1, version2)) {
            return 0;
        }

        version1 = getFilterVersion(version1);
        version2 = getFilterVersion(version2);
        String[] versions1 = version1.split("\\.");
        String[] versions2 = version2.split("\\.");
        LogUtils.i(TAG, "version1 : " + Arrays.toString(versions1) + ", version2 : " + Arrays.toString(versions2));

        // Only the common prefix is compared, so "1.2" and "1.2.5" give 0.
        int minLen = Math.min(versions1.length, versions2.length);

        for(int i = 0; i < minLen; i++){
            if (Integer.valueOf(versions1[i]) > Integer.valueOf(versions2[i])) {
                return 1;
            } else if (Integer.valueOf(versions1[i]) < Integer.valueOf(versions2[i])) {
                return -1;
            }
        }

        return 0;
    }

    /**
     * Keeps digits and dots only; digits in a suffix are kept too, so "1.2.3rc2" becomes "1.2.32".
     */
    private static String getFilterVersion(String version){
        String regEx = "[^0-9.]";
        Pattern p = Pattern.compile(regEx);
        Matcher m = p.matcher(version);

        return m.replaceAll("").trim();
    }

    public static boolean isSupportIdleWall(String version){
        // "1.2.21" and "1.3" give true and "1.2.20" gives false; an empty version gets -1 from
        // compare, hence false.
        return compare(version, "1.2.21") >= 0;
    }

    /**
     * True from 1.2.38 on: "1.2.38", "1.3.0" and "2.1.0" give true, "1.2.37" and "1.1.50" give
     * false. Empty or unparsable input gives true.
     */
    public static boolean isSupportIdleMode (String versionName){
        if (TextUtils.isEmpty(versionName)) {
            return true;
        }

        boolean result = true;

        try {
            versionName = versionName.trim();
            String regEx = "[^0-9.]";
            Pattern p = Pattern.compile(regEx);
            Matcher m = p.matcher(versionName);

            String filterVersion = m.replaceAll("").trim();
            String[] versions = filterVersion.split("\\.");
            int major = Integer.parseInt(versions[0]);
            int minor = Integer.parseInt(versions[1]);
            // && binds tighter than ||, so this reads major > 1 or (major 1 and minor > 2).
            if (major > 1 || major == 1 && minor > 2) return true;
            if (major == 1 && minor == 2){
                int patch = Integer.parseInt(versions[2]);
                if (patch>=38) return true;
            }
            result = false;
        } catch (Exception e) {
            LogUtils.e(TAG, "isSupportIdleMode Exception", e);
            return true;
        }

        return result;
    }


    /**
     * 获取精简的版本号
     */
    public static String getSimpleVersion(String versionName) {
        if (TextUtils.isEmpty(versionName)) {
            return versionName;
        }
        try{
            String filterVersion = getFilterVersion(versionName);

            String[] versions = filterVersion.split("\\.");

            String prefix = Character.isDigit(versionName.charAt(0)) ? "" : versionName.substring(0, 1);
            String simpleVersion = prefix + versions[0] + "." + versions[1] + "." + versions[2];
            LogUtils.i(TAG, "simpleVersion : " + simpleVersion);
            return simpleVersion;
        } catch (Exception e) {
            LogUtils.e(TAG, "getSimpleVersion Exception", e);
        }

        return versionName;
    }

}
