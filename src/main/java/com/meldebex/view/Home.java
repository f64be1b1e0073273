/*
 * Acts as the home screen, with three image buttons that lead to member, GC and product screens.
 * On creation it loads the saved user record from the "status" preferences into Common's static
 * fields, so that later screens can read it. The member button checks the loaded UID to choose
 * between the member page and login. The products button first checks the network through
 * NetStatus.
 */
package com.meldebex.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.meldebex.R;
import com.meldebex.init.Common;
import com.meldebex.net.NetStatus;

public class Home extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_home);
		
		/**用户信息读出**/
		SharedPreferences preferences = getSharedPreferences("status",Context.MODE_PRIVATE);
		// These keys match the ones Login writes after a successful sign-in. Any missing key gives
		// "" (or 0 for scoreremain), so on a first run UID is empty.
		Common.UID = preferences.getString("uid", "");
		Common.PIN = preferences.getString("pin", "");
		Common.TRUENAME = preferences.getString("truename", "");
		Common.STREET = preferences.getString("street", "");
		Common.GENDER = preferences.getString("gender", "");
		Common.USETIME = preferences.getString("usetime", "");
		Common.SIGNTIMES = preferences.getString("signtimes", "");
		Common.LOGINTIMES = preferences.getString("logintimes", "");
		Common.SCOREREMAIN = preferences.getInt("scoreremain",0);
		Common.SCORELASTGET = preferences.getString("scorelastget", "");
		Common.SCORELASTSPEND = preferences.getString("scorelastspend", "");
		Common.STATUS = preferences.getString("status", "");
		Common.LASTTIMEINFO = preferences.getString("lasttimeinfo", "");
		Common.BOARDLIST = preferences.getString("boardlist", "");
		
		/**按钮跳转管理**/
		ImageView GotoMember = (ImageView) findViewById(R.id.btn_member);
		// Each button only delegates to a private jump method.
		GotoMember.setOnClickListener(new View.OnClickListener(){
		    @Override
			public void onClick(View v) {
		    	Home.this.JumpToMember();
		    }
		});
		
		ImageView GotoGC = (ImageView) findViewById(R.id.btn_gc);
		GotoGC.setOnClickListener(new View.OnClickListener(){
		    @Override
			public void onClick(View v) {
		    	Home.this.JumpToGC();
		    }
		});
		
		ImageView GotoShop = (ImageView) findViewById(R.id.btn_shop);
		GotoShop.setOnClickListener(new View.OnClickListener(){
		    @Override
			public void onClick(View v) {
		    	Home.this.JumpToProducts();
		    }
		});
	}
	
	private void JumpToMember(){
		// A user counts as logged in when UID has exactly 11 characters, the same length Login
		// demands of the username; an empty UID has length 0 and goes to Login.
		if((Common.UID!=null)&&(Common.UID.length()==11)){
			//如果已登录
			Intent intent = new Intent();
			intent.setClass(Home.this, Member.class);
			this.startActivity(intent);			
		}else{
			//未登录，要求登录
			Intent intent = new Intent(Home.this, Login.class);
			// NO_HISTORY keeps the login screen out of the back stack once the user leaves it.
			intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
			this.startActivity(intent);			
		}
	}
	
	private void JumpToGC(){
		// GC opens with no login or network check.
		Intent intent = new Intent();
		intent.setClass(Home.this, GC.class);
		this.startActivity(intent);
	}
	
	private void JumpToProducts(){
		// When offline, NetStatus.Check is called instead and no screen is started.
		if(!NetStatus.Connected(Home.this)){
			NetStatus.Check(Home.this);
		}else{
			Intent intent = new Intent();
			intent.setClass(Home.this, Product.class);
			this.startActivity(intent);			
		}		
	}
	
}
