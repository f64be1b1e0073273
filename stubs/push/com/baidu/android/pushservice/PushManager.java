/*
 * Stand-in for Baidu's push SDK (not served by any registry): the push service is outside this
 * project, so starting it only records the call. Only the members the app calls are here.
 */
package com.baidu.android.pushservice;

import android.content.Context;
import android.util.Log;

public class PushManager {

    /**
     * Only logs here; Baidu's real startWork starts and binds the push service.
     */
    public static void startWork(Context context, int loginType, String apiKey) {
        Log.d("PushManager", "startWork type=" + loginType + " key=" + apiKey);
    }

    public static void enableLbs(Context context) {
        Log.d("PushManager", "enableLbs");
    }
}
