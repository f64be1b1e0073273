/*
 * Static configuration: screen metrics and a device id that are filled at runtime, installed and
 * server version data, the storage folder, the database file name and the server endpoints. Static
 * initializers run in declaration order, so each derived string uses only values declared above
 * it.
 */
package com.meldebex.init;

import android.os.Environment;

public class Config{
    public static int DeviceWidth;
    public static int DeviceHeight;
    public static int DeviceDpi;
    public static int HeadHeight;
    public static int FootHeight;
    public static int BodyHeight;
    public static String DeviceID;
    public static int DeviceRuntime;

    public static String VersionName="1.4.170305";//当前安装版本名称
    public static int VersionCode=20170326;//当前安装版本号
    public static String ChannelID="1";//默认渠道
    public static String UpdateVersionName="版本 "+Config.VersionName+"(支持扫描枪)";//服务器端最新版本名称
    /**
     * Starts equal to VersionCode, so CheckUpdate reports the installed build as current until
     * this is overwritten.
     */
    public static int UpdateVersionCode=Config.VersionCode;//服务器端最新版本号

    /**
     * Evaluated once, at class load, from the external storage root plus a hidden folder.
     */
    public static String DeviceFilePath=Environment.getExternalStorageDirectory().getPath()+"/.fjgc/";
    /**
     * With the values above, this is DeviceFilePath followed by "20170326.db".
     */
    public static String DeviceDatabase=Config.DeviceFilePath+Config.VersionCode+".db";
    
    /**
     * Every URL below is concatenated at class load, so assigning a new DeviceDomain later does
     * not change them.
     */
    public static String DeviceDomain="app-server.example";//服务器域名
    public static String DeviceDownloadUrl="http://"+Config.DeviceDomain+"/fjgc.apk";
    public static String LoginURL="http://"+Config.DeviceDomain+"/interface/login.ashx";
    public static String RegisterURL="http://"+Config.DeviceDomain+"/interface/register.ashx";
    public static String SignURL="http://"+Config.DeviceDomain+"/interface/sign.ashx";
    public static String SetpasswordURL="http://"+Config.DeviceDomain+"/interface/setpassword.ashx";
    public static String CatsURL="http://"+Config.DeviceDomain+"/interface/cats.ashx";
    public static String ProductsURL="http://"+Config.DeviceDomain+"/interface/products.ashx";
    public static String BuynowURL="http://"+Config.DeviceDomain+"/interface/buynow.ashx";
    public static String PostURL="http://"+Config.DeviceDomain+"/interface/post.ashx";
    public static String AddressURL="http://"+Config.DeviceDomain+"/interface/address.ashx";
    public static String UploadURL="http://"+Config.DeviceDomain+"/interface/upload.ashx";
    
}
