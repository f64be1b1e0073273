/*
 * Two static helpers for push handling: one reads the stored log text from the default shared
 * preferences, the other reads a string meta-data value declared on the application in the
 * manifest.
 */
package com.meldebex.push;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;

//百度推送辅助方法
public class Utils {
    public static String logStringCache = "";

    //推送日志（保存在应用的默认配置中）
    public static String getLogText(Context context) {
        // Returns "" when no log_text has been saved.
        return PreferenceManager.getDefaultSharedPreferences(context).getString("log_text", "");
    }

    //读取 AndroidManifest 中 application 的 meta-data
    public static String getMetaValue(Context context, String metaKey) {
        try {
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            if (ai.metaData != null) {
                return ai.metaData.getString(metaKey);
            }
        } catch (PackageManager.NameNotFoundException e) {
        }
        // Null means the package info could not be read, the application has no meta-data, or the
        // key has no string value.
        return null;
    }
}
