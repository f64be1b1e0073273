/*
 * When a push notification is tapped, its title and description go into Common.PushTitle and
 * Common.PushContent and the Welcome screen is started to show them.
 */
package com.meldebex.push;

import android.content.Context;
import android.content.Intent;

import com.baidu.android.pushservice.PushMessageReceiver;
import com.meldebex.init.Common;
import com.meldebex.view.Welcome;

//百度推送：点击通知后交给 Welcome 显示
public class PushReceiver extends PushMessageReceiver {

    @Override
    public void onNotificationClicked(Context context, String title, String description, String customContentString) {
        Common.PushTitle = title;
        Common.PushContent = description;
        Intent intent = new Intent(context, Welcome.class);
        // A receiver's context is not an activity, so Android needs the new-task flag to start an
        // activity from it.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
