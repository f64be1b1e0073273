/*
 * Changes the signed-in user's password on the server. attemptSetPassword checks the three fields
 * and then starts SetPasswordTask, which posts the user name with the old and new passwords and
 * reads an err code and msg from the JSON reply. On success the new password replaces Common.PIN
 * and the screen closes. On failure the old-password field is flagged and the server message is
 * shown.
 */
package com.meldebex.view;

import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.meldebex.R;
import com.meldebex.init.Common;
import com.meldebex.init.Config;
import com.meldebex.net.NetStatus;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class Setpassword extends BaseActivity {
	
	/**
	 * Non-null while a request is running; attemptSetPassword ignores taps until onPostExecute or
	 * onCancelled clears it.
	 */
	private SetPasswordTask mAuthTask = null;

	/**
	 * These are filled on the UI thread before the task starts and read later by doInBackground.
	 */
	private String UserName;							//用户名
	private String NewPassword;							//新密码
	private String OldPassword;							//密码
	private String RePassword;							//确认密码
	private String msg;
	
	// UI references.
	private EditText OldPasswordView, NewPasswordView, RePasswordView;

	private Button BtnSetPassword;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_setpassword);
		
		BaseSetPageName("修改密码");

		// finish() only asks for the activity to close, so the rest of onCreate still runs.
		if(Common.UID==null || Common.UID.length() <=0) {
			BaseToast("会员请先登录");
			finish();
		}
		
		// UI控件赋值
		UserName = Common.UID;
		OldPasswordView = (EditText) findViewById(R.id.old_password);
		NewPasswordView = (EditText) findViewById(R.id.new_password);
		RePasswordView = (EditText) findViewById(R.id.re_password);
		
		BtnSetPassword = (Button) findViewById(R.id.set_password_button);
		BtnSetPassword.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				attemptSetPassword();
			}
		});
	}

	// 开始修改密码
	public void attemptSetPassword() {
		if (mAuthTask != null) {
			return;
		}

		// Reset errors.
		OldPasswordView.setError(null);
		NewPasswordView.setError(null);
		RePasswordView.setError(null);
		OldPassword = OldPasswordView.getText().toString();
		NewPassword = NewPasswordView.getText().toString();
		RePassword = RePasswordView.getText().toString();

		// Every check runs, so each invalid field gets its error. focusView keeps the last field
		// set, so with both the old and new password empty, focus lands on the new-password field.
		boolean cancel = false;
		View focusView = null;

		// 检查旧密码是否填写
		if (TextUtils.isEmpty(OldPassword)) {
			OldPasswordView.setError(getString(R.string.error_field_required));
			focusView = OldPasswordView;
			cancel = true;
		} else if (OldPassword.length() < 4) {
			OldPasswordView.setError(getString(R.string.error_invalid_password));
			focusView = OldPasswordView;
			cancel = true;
		}
		
		// 检查新密码是否填写
		if (TextUtils.isEmpty(NewPassword)) {
			NewPasswordView.setError(getString(R.string.error_field_required));
			focusView = NewPasswordView;
			cancel = true;
		} else if (NewPassword.length() < 4) {
			NewPasswordView.setError(getString(R.string.error_invalid_password));
			focusView = NewPasswordView;
			cancel = true;
		} else if(!NewPassword.equals(RePassword)) {
			NewPasswordView.setError(getString(R.string.error_re_password));
			focusView = RePasswordView;
			cancel = true;
		}
		
		
		// 显示错误提示并获取焦点
		if (cancel) {
			focusView.requestFocus();
		} else {
			// 网络状态
			if(!NetStatus.Connected(this)){
				// With no connection, NetStatus.Check is called and no request is made.
				NetStatus.Check(this);
				return;
			}else{
				// The button text shows progress until onPostExecute sets it back.
				BtnSetPassword.setText("请稍候...");
			}
			
			mAuthTask = new SetPasswordTask();
			mAuthTask.execute((Void) null);
		}
	}

	/**
	 * 异步提交密码修改请求
	 */
	public class SetPasswordTask extends AsyncTask<Void, Void, Boolean> {

		@Override
		protected Boolean doInBackground(Void... params) {
			msg = null;
			try {
	            HttpPost httpPost = new HttpPost(Config.SetpasswordURL);
	            List<NameValuePair> parameters = new ArrayList<NameValuePair>();
	      		parameters.add(new BasicNameValuePair("username", UserName));	
	      		parameters.add(new BasicNameValuePair("password", OldPassword));
	      		parameters.add(new BasicNameValuePair("newpassword", NewPassword));
	      		UrlEncodedFormEntity formEntity = new UrlEncodedFormEntity(parameters, "UTF-8");
	            httpPost.setEntity(formEntity);
	            DefaultHttpClient httpClient = new DefaultHttpClient();
	            HttpResponse httpResp = httpClient.execute(httpPost);
	            switch(httpResp.getStatusLine().getStatusCode())
	            {
	            	case HttpStatus.SC_OK:
	            		String resultStr = EntityUtils.toString(httpResp.getEntity(), "UTF-8");
	            		JSONObject jsonObj;
	            		try {
	            			jsonObj = new JSONObject(resultStr);
	            			// err 0 means success. The reply must contain both err and msg, or the
	            			// JSONException path returns false.
	            			int err = jsonObj.getInt("err");
	            			msg = jsonObj.getString("msg");
	            			if (err == 0)
	            			{
	            				return true;
	            			} else {
			      	  			try {
			      	  				// Only the failure message is decoded, since only that one is
			      	  				// shown to the user.
			      	  				msg = URLDecoder.decode(msg, "utf8");
			      	  			} catch (Exception e) {
			      	  				msg = "#编码错误";
			      	  			}
			      	  			return false;
	            			}
            			} catch (JSONException e) {
			      	  		return false;
	            		}
	            }

	        } catch (Exception e) {
	            return false;
	        }
			// Reached for any HTTP status other than 200.
			return false;
		}
		
		
		@Override
		protected void onPostExecute(final Boolean success) {
			BtnSetPassword.setText("修改密码");
			mAuthTask = null;

			if (success) {
				// From here on, requests that send Common.PIN, such as the upload in ScanCode2d,
				// use the new password.
				Common.PIN = NewPassword;
				BaseToast("恭喜，密码修改成功！");
		  	  	finish();
			} else {
				// Every failure, whether network or server, is shown as an incorrect old password.
				OldPasswordView.setError(getString(R.string.error_incorrect_password));
				OldPasswordView.requestFocus();
				BaseToast("对不起，密码修改失败！\n"+msg);
				
			}
			
		}

		@Override
		protected void onCancelled() {
			mAuthTask = null;
		}
	}
}
