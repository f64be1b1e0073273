/*
 * Runs the sign-in screen: it checks the phone-number and password fields, then posts them to
 * Config.LoginURL on an AsyncTask. The worker thread parses the JSON reply into the activity's
 * fields. onPostExecute, on the UI thread, copies those fields into Common, saves them to the
 * "status" preferences that Home reads, starts a background avatar download and opens Member.
 * mAuthTask is non-null while a request is in flight, which blocks a second attempt. On failure
 * the server's message, or a generic one, is shown as an error on the password field.
 */
package com.meldebex.view;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.meldebex.R;
import com.meldebex.async.SaveImg2Sdcard;
import com.meldebex.init.Common;
import com.meldebex.init.Config;
import com.meldebex.net.NetStatus;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class Login extends BaseActivity{
	private Button BtnLogin;
	private Button BtnRegister; 
	// UI references.
	private EditText l_username;
	private EditText l_password;

	/**
	 * Form values taken at submit time; the background task reads these rather than the live
	 * fields.
	 */
	private String m_username;
	private String m_password;

	/**
	 * Set when a request starts and cleared in onPostExecute or onCancelled; while non-null,
	 * attemptLogin returns at once.
	 */
	private UserLoginTask mAuthTask = null;
	
	/**
	 * Decoded server message; it stays null when the request or parse fails before "msg" is read,
	 * and the generic error text is shown instead.
	 */
	private String msg;
	/**
	 * This field and the ones below are filled on the worker thread and copied into Common only
	 * after a successful reply.
	 */
	private String truename;
	private String street;
	private String gender;
	private String usetime;
	private String signtimes;
	private String logintimes;
	private int scoreremain;
	private String scorelastget;
	private String scorelastspend;
	private String status;
	private String lasttimeinfo;
	private String boardlist;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_login);
		
		BaseSetPageName("登录");
		ImageView btn_jump = (ImageView) findViewById(R.id.btn_more);
		// The header's extra button is hidden on this screen.
		btn_jump.setVisibility(View.INVISIBLE);
		
		// Set up the login form.
		l_username = (EditText) findViewById(R.id.username);
		l_password = (EditText) findViewById(R.id.password);
		l_password
				.setOnEditorActionListener(new TextView.OnEditorActionListener() {
					@Override
					public boolean onEditorAction(TextView textView, int id,
							KeyEvent keyEvent) {
						boolean action = false;
						// Both the IME action bound to R.id.login and IME_NULL, which is sent for
						// Enter on a hardware keyboard, submit the form.
						if (id == R.id.login || id == EditorInfo.IME_NULL) {
							attemptLogin();
							action = true;
						}
						return action;
					}
				});

		BtnLogin = (Button) findViewById(R.id.btn_login);
		BtnLogin.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				attemptLogin();
			}
		});
		
		BtnRegister = (Button) findViewById(R.id.btn_register);
		BtnRegister.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(Login.this, Register.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
				Login.this.startActivity(intent);					
			}
		});
	}

	/**
	 * Attempts to sign in the account specified by the login form.
	 * If there are form errors (invalid phone number, missing fields, etc.), the
	 * errors are presented and no actual login attempt is made.
	 */
	public void attemptLogin() {
		if (mAuthTask != null) {
			return;
		}
		// Reset errors.
		l_username.setError(null);
		l_password.setError(null);
		// Store values at the time of the login attempt.
		m_username = l_username.getText().toString();
		m_password = l_password.getText().toString();
		boolean cancel = false;
		View focusView = null;
		// Check for a valid password.
		if (TextUtils.isEmpty(m_password)) {
			l_password.setError(getString(R.string.error_field_required));
			focusView = l_password;
			cancel = true;
		} else if (m_password.length() < 4) {
			l_password.setError(getString(R.string.error_invalid_password));
			focusView = l_password;
			cancel = true;
		}
		// Check for a valid username.
		if (TextUtils.isEmpty(m_username)) {
			l_username.setError(getString(R.string.error_field_required));
			focusView = l_username;
			cancel = true;
		} else if (m_username.length() != 11) {
			l_username.setError(getString(R.string.error_invalid_phone));
			focusView = l_username;
			cancel = true;
		}
		if (cancel) {
			// There was an error; don't attempt login and focus the first form
			// field with an error.
			focusView.requestFocus();
		} else {
			// When offline, no task is created, so mAuthTask stays null and a later attempt can
			// still run.
			if(!NetStatus.Connected(Login.this)){
				NetStatus.Check(Login.this);
			}else{
				// The button text serves as the busy indicator and is restored in onPostExecute.
				BtnLogin.setText("请稍候...");
				// Show a waiting hint on the button, and kick off a background task to
				// perform the user login attempt.
				mAuthTask = new UserLoginTask();
				mAuthTask.execute((Void) null);
			}			
		}
	}
	
	//头像下载
	private void DownloadFace(){
		// Skipped when offline; otherwise the image at /thumbs/<UID>.jpg on Config.DeviceDomain is
		// fetched on a plain thread, and any error is dropped.
		if(NetStatus.Connected(Login.this)){
			new Thread() { 
	            @Override 
	            public void  run() { 
	            	try{
	            		SaveImg2Sdcard action = new SaveImg2Sdcard();
	            		action.SaveImg("http://" + Config.DeviceDomain + "/thumbs/" + Common.UID + ".jpg");
	            	}catch(Exception e){
	            		 
	            	}
	            } 
	        }.start(); 
		}
	}

	/**
	 * Represents an asynchronous login task used to authenticate
	 * the user.
	 */
	public class UserLoginTask extends AsyncTask<Void, Void, Boolean> {

		@Override
		protected Boolean doInBackground(Void... params) {
			// Cleared so that a message from an earlier attempt is never shown for this one.
			msg = null;
			try {
				HttpPost request = new HttpPost(Config.LoginURL);
				List<NameValuePair> params2 = new ArrayList<NameValuePair>();
				params2.add(new BasicNameValuePair("username", m_username));
				params2.add(new BasicNameValuePair("password", m_password));
				params2.add(new BasicNameValuePair("imei", Config.DeviceID));
				params2.add(new BasicNameValuePair("version", Config.VersionName));
				params2.add(new BasicNameValuePair("build", "" + Config.VersionCode));
				// The five fields are sent as a UTF-8 form-encoded POST body.
				request.setEntity(new UrlEncodedFormEntity(params2, HTTP.UTF_8));
				HttpResponse httpResponse = new DefaultHttpClient()
						.execute(request);

				// Any status other than 200 returns false with msg still null.
				if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					String strResult = EntityUtils.toString(httpResponse.getEntity(), HTTP.UTF_8);
					JSONObject jsonObj; 
                    try {
        				jsonObj = new JSONObject(strResult);
        				
        				msg = jsonObj.getString("msg");
        				try {
        					// msg is read and URL-decoded before err is checked, so the server's
        					// text is there to show on a rejected login too; a decode failure
        					// replaces it with a fixed marker string.
        					msg = java.net.URLDecoder.decode(msg, "utf8");
        				} catch (Exception e) {
        					msg = "#编码错误";
        				}
        				// err 0 means success; any other value returns false and shows msg.
        				int err = jsonObj.getInt("err"); 
        				if(err==0){
        					// getString and getInt throw JSONException on a missing key, so a
        					// reply with err 0 but a missing field still ends as a failure, caught
        					// below.
        					truename = jsonObj.getString("truename");
        					street = jsonObj.getString("street");
        					gender = jsonObj.getString("gender");
        					usetime = jsonObj.getString("usetime");
        					signtimes = jsonObj.getString("signtimes");
        					logintimes = jsonObj.getString("logintimes");
        					scoreremain = jsonObj.getInt("scoreremain");
        					scorelastget = jsonObj.getString("scorelastget");
        					scorelastspend = jsonObj.getString("scorelastspend");
        					status = jsonObj.getString("status");
        					lasttimeinfo = jsonObj.getString("lasttimeinfo");
        					// Written straight into Config from the worker thread, unlike the
        					// other fields, which wait for onPostExecute.
        					Config.UpdateVersionCode = jsonObj.getInt("versioncode"); 
        					boardlist = jsonObj.getString("boardlist");
        					
        					// Only truename, gender, street, lasttimeinfo and boardlist are
        					// URL-decoded; each falls back to the marker string on its own,
        					// without affecting the others.
        					try {
        						truename = java.net.URLDecoder.decode(truename, "utf8");
        					} catch (Exception e) {
        						truename = "#编码错误";
        					}
        					
        					try {
        						gender = java.net.URLDecoder.decode(gender, "utf8");
        					} catch (Exception e) {
        						gender = "#编码错误";
        					}     
        					
        					try {
        						street = java.net.URLDecoder.decode(street, "utf8");
        					} catch (Exception e) {
        						street = "#编码错误";
        					}
        					
        					try {
        						lasttimeinfo = java.net.URLDecoder.decode(lasttimeinfo, "utf8");
        					} catch (Exception e) {
        						lasttimeinfo = "#编码错误";
        					}       			
        					try {
        						boardlist = java.net.URLDecoder.decode(boardlist, "utf8");
        					} catch (Exception e) {
        						boardlist = "#编码错误";
        					}
        				}else{
        					return false;
        				}
        			} catch (JSONException e) {
        				return false;
        			}
				} else {
					return false;
				}
			} catch (Exception e) {
				// Network and I/O failures land here, usually with msg still null.
				return false;
			}
			return true;
		}

		@Override
		protected void onPostExecute(final Boolean success) {
			BtnLogin.setText(Html.fromHtml("<b>登录</b>"));
			// Cleared first so that the user can retry after a failure.
			mAuthTask = null;
			if (success) {
				
				// The submitted username and password become UID and PIN, the values Home's login
				// check and the saved record rely on.
				Common.UID = m_username;
				Common.PIN = m_password;
				Common.TRUENAME = truename;
				Common.STREET = street;
				Common.GENDER = gender;
				Common.USETIME = usetime;
				Common.SIGNTIMES = signtimes;
				Common.LOGINTIMES = logintimes;
				Common.SCOREREMAIN = scoreremain;
				Common.SCORELASTGET = scorelastget;
				Common.SCORELASTSPEND = scorelastspend;
				Common.STATUS = status;
				Common.LASTTIMEINFO = lasttimeinfo;
				Common.BOARDLIST = boardlist;
				
				/**用户信息存储**/
				SharedPreferences preferences = getSharedPreferences("status",Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = preferences.edit();
				editor.putString("uid", Common.UID);
				editor.putString("pin", Common.PIN);
				editor.putString("truename", Common.TRUENAME);
				editor.putString("street", Common.STREET);
				editor.putString("gender", Common.GENDER);
				editor.putString("usetime",Common.USETIME);
				editor.putString("signtimes",Common.SIGNTIMES);
				editor.putString("logintimes",Common.LOGINTIMES);
				editor.putInt("scoreremain",Common.SCOREREMAIN);
				editor.putString("scorelastget",Common.SCORELASTGET);
				editor.putString("scorelastspend",Common.SCORELASTSPEND);
				editor.putString("status",Common.STATUS);
				editor.putString("lasttimeinfo",Common.LASTTIMEINFO);	
				editor.putString("boardlist",Common.BOARDLIST);
				// commit writes synchronously on the UI thread before the next screen starts.
				editor.commit();
				
								
				//头像下载
				Login.this.DownloadFace();
								
				Intent intent = new Intent();
				intent.setClass(Login.this, Member.class);
				// Login itself is left in place; it drops out of history only when it was opened
				// with NO_HISTORY, as Home does.
				Login.this.startActivity(intent);
			} else {
				// A non-empty server message takes priority over the generic failure text.
				if (!isNull(msg)) {
					l_password
							.setError(msg);
					l_password.requestFocus();
				} else {
					l_password.setError("登录失败！");
					l_password.requestFocus();
				}
			}
		}

		@Override
		protected void onCancelled() {
			// A cancelled task also clears the guard so that login can be tried again.
			mAuthTask = null;
		}
	}
}
