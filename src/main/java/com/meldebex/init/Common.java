/*
 * Holds process-wide mutable state in static fields: member profile and score data, scan-related
 * values, board text and push message fields. BaseActivity.MenuActionLogin clears the member
 * fields, and BoardList renders BOARDLIST as HTML.
 */
package com.meldebex.init;

public class Common {
    /**
     * A Boolean object, so it stays null, not false, until assigned.
     */
    public static Boolean FirstInstall;//软件安装后首次启动标记
    public static int FIRSTRUN=0;//首页首次运行标记
    
    public static String BOARDLIST;
    public static String STATUS;
    public static String CODE2D;
    public static int CATID;
    public static String UNIT;
    public static String SPID;
    public static String UID;
    public static String PIN;
    public static String TRUENAME;
    public static String STREET;
    public static String GENDER;
    public static String USETIME;
    public static String SIGNTIMES;
    public static String LOGINTIMES;
    public static int SCOREREMAIN;
    public static String SCORELASTGET;
    public static String SCORELASTSPEND;
    public static String LASTTIMEINFO;
    public static int SIGNED;
    public static String PushTitle=null;
    public static String PushContent=null;
}
