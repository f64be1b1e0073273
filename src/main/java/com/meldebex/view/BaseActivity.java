/*
 * Base screen for the app's activities. onCreate installs a custom title bar with back and "more"
 * buttons, and the class adds helpers for navigation, toasts, string checks, login and update
 * prompts. Subclasses call super.onCreate and then setContentView with their own layout. That
 * replaces activity_base but not the custom title, which lives in the window decoration. Logout
 * clears Common's member fields before opening Login.
 */
package com.meldebex.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.meldebex.R;
import com.meldebex.init.Common;
import com.meldebex.init.Config;

public class BaseActivity extends Activity {
    //公共标题方法
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Must run before any setContentView call, or the window rejects the feature request.
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);//启用自定义title  
        
        setContentView(R.layout.activity_base);
        
        // Inflates the head layout into the title area, which is where btn_more and btn_back are
        // looked up next.
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.head);  

        ImageView BTN_MORE=(ImageView) findViewById(R.id.btn_more);
        BTN_MORE.setOnClickListener(new View.OnClickListener() { 
            public void onClick(View arg0) { 
                // REORDER_TO_FRONT brings an existing More instance forward instead of stacking a
                // new one.
                GotoExistActivity(More.class);
            } 
        });
        
        ImageView BTN_BACK=(ImageView) findViewById(R.id.btn_back);
        BTN_BACK.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                finish();
            }
        });

        // The window pans to keep the focused input visible instead of resizing the layout.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

    }

    public void BaseSetPageName(String Title){
        TextView PAGENAME=(TextView) findViewById(R.id.pagename);
        PAGENAME.setText(Title);
    }
    

    
    //注销登录
    public void MenuActionLogin(){
        // The fields are cleared only when UID is longer than 7 characters. Login is opened either
        // way.
        if(Common.UID!=null && Common.UID.length()>7){
            Common.UID=null;
            Common.PIN=null;
            Common.TRUENAME=null;
            Common.STREET=null;
            Common.GENDER=null;
            Common.USETIME=null;
            Common.SIGNTIMES=null;
            Common.LOGINTIMES=null;
            Common.SCOREREMAIN=0;
            Common.SCORELASTGET=null;
            Common.SCORELASTSPEND=null;
            Common.STATUS=null;
        }
        GotoExistActivity(Login.class); 
    }
    
    //提示登录
    public void CheckLogin() {
        AlertDialog.Builder Dialog =new AlertDialog.Builder(this);
        Dialog.setTitle("提示");
        Dialog.setMessage("会员请先登录，立即登录？");
        Dialog.setPositiveButton("是", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialoginterface, int i) {
                MenuActionLogin();
            }
        });
        Dialog.setNegativeButton("否", null);
        Dialog.show();

    }
    
    //检查更新
    public void CheckUpdate() {
        String UpdateNotice;
        // With the defaults in Config, both codes are 20170326, so the "already installed" branch
        // is chosen.
        if(Config.UpdateVersionCode>Config.VersionCode){
            UpdateNotice = "发现新版本 "+Config.VersionName+"(Build"+Config.UpdateVersionCode+")\n是否立即更新？";
        }else{
            UpdateNotice = "您已经安装了最新版本 "+Config.VersionName+"(Build"+Config.UpdateVersionCode+")\n是否重新下载？";
        }
        AlertDialog.Builder Dialog =new AlertDialog.Builder(this);
        Dialog.setTitle("检测新版本");
        Dialog.setMessage(UpdateNotice);
        Dialog.setPositiveButton("是", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialoginterface, int i) {

                // Hands the download URL to whatever app handles ACTION_VIEW for http.
                Uri uri = Uri.parse(Config.DeviceDownloadUrl); 
                Intent it = new Intent(Intent.ACTION_VIEW, uri); 
                startActivity(it);

            }
        });
        Dialog.setNegativeButton("否", null);
        Dialog.show();
    }
    
    //跳转
    public void GotoExistActivity(Class<?> cls){
         Intent intent =new Intent(this, cls);
         intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
         startActivity(intent);
    }
    public void GotoActivity(Class<?> cls){
        Intent intent =new Intent(this, cls);
        startActivity(intent);
    }

    //跳转-无历史
    public void GotoNoHistoryActivity(Class<?> cls){
        Intent intent =new Intent(this, cls);
        // setFlags replaces any earlier flags. NO_HISTORY drops the activity from the back stack
        // once the user leaves it.
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        startActivity(intent);
    }
    
    /**
     * The int overload treats the argument as a string resource id.
     */
    public void BaseToast(int id){
        Toast.makeText(BaseActivity.this, id, Toast.LENGTH_SHORT).show();
    }
    
    public void BaseToast(String stringid){
        Toast.makeText(BaseActivity.this, stringid, Toast.LENGTH_SHORT).show();
    }
    
    /**
     * True for null, "", or "null" in any letter case, for example "NULL". " " counts as non-null
     * because nothing is trimmed.
     */
    public boolean isNull(String str){
        if (str == null 
                || "".equals(str) 
                || "null".equalsIgnoreCase(str)){
            return true;
        }
        return false;
    }
    
    public boolean isStr(String str){
        return !isNull(str);
    }
    
    public String getStr(int id){
        return this.getResources().getString(id);
    }

    public String getStr(EditText Et){
        return Et.getText().toString();
    }
    
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK://返回键
                // The activity is finished here, and the event still goes to the superclass
                // handler, whose result is returned.
                BaseActivity.this.finish();
                break;
        }
        return super.onKeyDown(keyCode, event);
    }
    
}
