/*
 * Reports whether the active network is connected. Check uses that result to warn the user with a
 * toast and a dialog whose "yes" button opens the system settings screen.
 */
package com.meldebex.net;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.widget.Toast;

public class NetStatus {
    
    public static boolean Connected(Context context) {    
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);    
        // getActiveNetworkInfo returns null when there is no default network, so both conditions
        // must hold for true.
        NetworkInfo ActiveNetwork= connectivityManager.getActiveNetworkInfo();    
        if(ActiveNetwork!=null && ActiveNetwork.isConnected()){
            return true;
        }else{
            return false;
        }

    }
    
    /**
     * Shows an AlertDialog, so the context passed in should be an Activity. Nothing happens when a
     * connection exists.
     */
    public static void Check(final Context context) {    
        if(!Connected(context)){
            Toast.makeText(context, "连接出错，请检查网络是否正常！", Toast.LENGTH_LONG).show();
            AlertDialog.Builder Dialog =new AlertDialog.Builder(context);
            Dialog.setTitle("网络连接出错！");
            Dialog.setMessage("马上设置？");
            Dialog.setPositiveButton("是", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialoginterface, int i) {
                    context.startActivity(new Intent(Settings.ACTION_SETTINGS)); 
                }
            });
            // A null listener means "否" only dismisses the dialog.
            Dialog.setNegativeButton("否", null);
            Dialog.show();
        }

    }
}
