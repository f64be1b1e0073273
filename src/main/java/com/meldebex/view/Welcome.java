/*
 * Splash screen that stores device, version and screen data in Config, records the first install,
 * starts the push service and moves on after a 3 second delay. A TimerTask on the timer's thread
 * sends message 1 to the handler, which on the main thread opens Guide on a first install and Home
 * otherwise. The enter button works only after that delay has run, and Back must be pressed twice
 * within 2 seconds to quit.
 */
package com.meldebex.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.baidu.android.pushservice.PushManager;
import com.meldebex.R;
import com.meldebex.init.Common;
import com.meldebex.init.Config;
import com.meldebex.push.Utils;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

public class Welcome extends Activity {

    // 延时进入
	@SuppressLint("HandlerLeak")
	Handler handler = new Handler(){
		public void handleMessage(Message msg){
			// FIRSTRUN unlocks the enter button; being static, it also lets later Welcome
			// instances in the same process skip the delay.
			if(msg.what == 1){
				Common.FIRSTRUN = 1;	//已启动，可以点击进入

				// 如果是第一次安装，则进入教程页面。
				if(!Common.FirstInstall) {
					// Flipping the in-memory flag sends later passes through this handler to Home.
					Common.FirstInstall = true;
	                Intent intent=new Intent();
	                intent.setClass(Welcome.this, Guide.class);
	                startActivity(intent);
				} else {
	                JumpToMain();
				}
			}
			super.handleMessage(msg);
		}
	};

	Timer timer = new Timer();
	
	TimerTask task = new TimerTask(){
		public void run(){
			// run executes on the Timer's own thread, so it hands the work to the handler, which
			// runs on the UI thread.
			Message message = new Message();
			message.what = 1;
			handler.sendMessage(message);
		}
	};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome);
        
        // 是否是第一次安装
		SharedPreferences InstallStatus = getSharedPreferences("install", Context.MODE_PRIVATE);
		// Defaults to false when the key is absent. The stored value becomes true at once, but
		// Common.FirstInstall stays false for this launch, so the handler still opens Guide.
		Common.FirstInstall = InstallStatus.getBoolean("firstinstall", false);
		if (!Common.FirstInstall) {
			SharedPreferences.Editor editor = InstallStatus.edit();
			editor.putBoolean("firstinstall", true);
			editor.commit();
		}
		
		// 取得手机信息
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		Config.DeviceID = tm.getDeviceId();
		
		// 取得APP版本信息
		try {
			PackageManager pm = getPackageManager();
			PackageInfo pi = pm.getPackageInfo(getPackageName(), 0);
			Config.VersionName = pi.versionName;
			Config.VersionCode =pi.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		
		// 取得手机分辨率信息
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		Config.DeviceWidth = dm.widthPixels;
		Config.DeviceHeight = dm.heightPixels;
		Config.DeviceDpi = dm.densityDpi;
		// Converts 40 dp to pixels against the 160 dpi baseline, multiplying before dividing to
		// keep integer precision. At 480 dpi this gives 120 px, and BodyHeight becomes the screen
		// height minus 315.
		Config.HeadHeight = dm.densityDpi * 40 / DisplayMetrics.DENSITY_DEFAULT;
		Config.BodyHeight = Config.DeviceHeight - dm.densityDpi * 105 / DisplayMetrics.DENSITY_DEFAULT;
		Config.FootHeight = dm.densityDpi * 40 / DisplayMetrics.DENSITY_DEFAULT;
		
		// 检测相应的目录是否存在
		isFolderExists(Config.DeviceFilePath);	

        //立即进入按钮跳转
        ImageView GotoMainPage = (ImageView)findViewById(R.id.GotoMainPage);
        GotoMainPage.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				// Taps made before the delayed task fired are ignored.
				if(Common.FIRSTRUN == 1)
				{
					JumpToMain();
				}
			}
        });
        
        // 清理用户登录信息
        Common.SIGNED = 0;
        
        // 百度推送
        InitBaiduPush();
        
        // The delay is not scheduled when FIRSTRUN is already 1 from an earlier launch in this
        // process.
        if(Common.FIRSTRUN == 0)
        {
        	timer.schedule(task, 3000);
        }
        
    }
    
    // 百度推送
	public void InitBaiduPush() {
    	// 启动百度云推送服务
    	Utils.logStringCache = Utils.getLogText(getApplicationContext());
    	// The API key is whatever Utils.getMetaValue returns for the name api_key.
    	PushManager.startWork(getApplicationContext(), 0, Utils.getMetaValue(this, "api_key"));
    	PushManager.enableLbs(getApplicationContext());
    }
	
    @Override
	protected void onDestroy() {
		// Cancelling the timer keeps a pending task from navigating after the screen is destroyed.
		timer.cancel();
		super.onDestroy();
	}

    @Override
	protected void onResume() {
		super.onResume();

	    // 百度推送服务消息显示
	    ShowPushMsg();
	}
     
    // 百度推送服务消息显示
	private void ShowPushMsg() {
		// The pending push message is shown only once, because the static fields are cleared after
		// the dialog opens; confirming the dialog closes this screen.
		if(Common.PushContent != null) {
    		if(Common.PushTitle == null) {
    			Common.PushTitle = "消息推送";
    		}
    		AlertDialog.Builder Dialog = new AlertDialog.Builder(this);   
    		Dialog.setTitle(Common.PushTitle);   
    		Dialog.setMessage(Common.PushContent);   
    		Dialog.setPositiveButton("知道了",    
    			new DialogInterface.OnClickListener() {    
    				@Override    
    				public void onClick(DialogInterface dialoginterface, int i) {
    					finish();
    				}    
    			});
    		Dialog.show();
    		Common.PushTitle = null;
    		Common.PushContent = null;
    	}
	}
	
	// 进入首页
	private void JumpToMain() {
        Intent intent = new Intent();   
        intent.setClass(Welcome.this, Home.class);
        startActivity(intent);
	}

	// 相应的目录是否存在
	private boolean isFolderExists(String strFolder)
	{
		File file = new File(strFolder);
		if (file.exists()) return true;
		// mkdir creates only the last directory level, and onCreate ignores the result.
		if (file.mkdir()) return true;
		return false;
	}
         
	// 双击退出
    private static Boolean isExit = false;
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK){
            exitBy2Click(); //调用双击退出函数
        }
        // Returns false for every key, Back included.
        return false;
    }
    private void exitBy2Click() {
        Timer tExit = null;
        if (isExit == false) {
            isExit = true; // 准备退出
            Toast.makeText(this, "再按一次退出程序", Toast.LENGTH_SHORT).show();
            tExit = new Timer();
            tExit.schedule(new TimerTask() {
                @Override
                public void run() {
                    isExit = false; // 取消退出
                }
            }, 2000); // 如果2秒钟内没有按下返回键，则取消退出状态

        } else {
        	finish();
        	// System.exit ends the whole process, not just this activity.
        	System.exit(0);
        }
    }
    
    
}
