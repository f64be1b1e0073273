/*
 * Stand-in for Baidu's push SDK (not served by any registry): the base of the app's push
 * receiver. A clicked-notification broadcast (extras title, description, custom_content) is
 * handed to onNotificationClicked.
 */
package com.baidu.android.pushservice;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public abstract class PushMessageReceiver extends BroadcastReceiver {
    public static final String ACTION_NOTIFICATION_CLICKED = "com.baidu.android.pushservice.NOTIFICATION_CLICKED";

    @Override
    public void onReceive(Context context, Intent intent) {
        // Handles clicks only; Baidu's receiver also delivers bind and message callbacks.
        if (ACTION_NOTIFICATION_CLICKED.equals(intent.getAction())) {
            onNotificationClicked(context, intent.getStringExtra("title"),
                    intent.getStringExtra("description"), intent.getStringExtra("custom_content"));
        }
    }

    public abstract void onNotificationClicked(Context context, String title, String description, String customContentString);
}
