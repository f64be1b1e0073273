/*
 * Collects and checks registration details, then posts them to the server. On creation
 * LoadAddressData fetches city, area and community lists and replaces the local city, area and soc
 * tables. Tapping the street field walks init_city, then init_area, then init_soc; each dialog is
 * filled from those tables, and the picks build up the street text. Gender and status come from
 * fixed-choice dialogs. attemptRegister copies the fields into the m_ strings, checks them and
 * starts Task, which posts the form, shows the result in a toast and closes the screen on success.
 */
package com.meldebex.view;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.meldebex.R;
import com.meldebex.db.DbSql;
import com.meldebex.init.Config;
import com.meldebex.net.NetStatus;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 用户注册
 *
 */
public class Register extends BaseActivity{

	/**
	 * Assigned in onCreate before GetAddressData, so the load callback and the picker dialogs can
	 * write and read through it.
	 */
	private DbSql DB;
	private Button BtnRegister;								//注册按钮
	/**
	 * Refilled each time its dialog opens; the click listener maps the tapped index back to a
	 * title through it.
	 */
	private String[] city_array = null;						//城市
	private String[] area_array = null;						//区域
	private String[] soc_array = null;						//社区
	/**
	 * Task sends status code 2 only when the chosen text equals the second entry; any other text
	 * sends 1.
	 */
	private String[] status_array =new String[]{"居民", "志愿者"};	//身份
	private String[] gender_array =new String[]{"男", "女"};		//性别
	
	//注册项目名称
	private String m_username,
					m_password,
					m_repassword,
					m_truename,
					m_street,
					m_buildnum,
					m_roomnum,
					m_gender,
					m_status,
					m_personalid;
	/**
	 * Written by Task on the background thread and read in onPostExecute for the failure toast.
	 */
	private String msg;
	private EditText l_username,
					l_password,
					l_repassword,
					l_truename,
					l_street,
					l_buildnum,
					l_roomnum,
					l_gender,
					l_status,
					l_personalid;
    
	/**
	 * Non-null while a submission is running; cleared in onPostExecute and onCancelled.
	 */
	private Task mAuthTask = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register);
		BaseSetPageName("注册");
		ImageView rightBtn = (ImageView) findViewById(R.id.btn_more);
		rightBtn.setVisibility(View.INVISIBLE);
		l_username = (EditText) findViewById(R.id.username);
		l_password = (EditText) findViewById(R.id.password);
		l_repassword = (EditText) findViewById(R.id.repassword);
		l_truename = (EditText) findViewById(R.id.truename);
		l_street = (EditText) findViewById(R.id.street);
		l_gender = (EditText) findViewById(R.id.gender);
		l_status = (EditText) findViewById(R.id.status);
		l_personalid = (EditText) findViewById(R.id.personalid);
		l_buildnum = (EditText) findViewById(R.id.build_num);
		l_roomnum = (EditText) findViewById(R.id.room_num);
		
		BtnRegister = (Button) findViewById(R.id.btn_register);
		BtnRegister.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				attemptRegister();
			}
		});
		l_gender.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View view) {
				init_gender();
			}
		});
		// Tapping the street field starts the city, area and community picker chain.
		l_street.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View view) {
				init_city();
			}
		});
		l_status.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View view) {
				init_status();
			}
		});
		DB = DbSql.GetDatabase(this);
		GetAddressData();
	}
	
	
	/**
	 * 选择身份
	 */
	private void init_status(){
		AlertDialog.Builder Dialog = new AlertDialog.Builder(this);
		Dialog.setTitle("选择身份：");
		Dialog.setMessage(null);
		Dialog.setItems(status_array, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int index) {
				l_status.setText(status_array[index]);
			}
		});
		Dialog.show();
	}
	
	/**
	 * 选择性别
	 */
	private void init_gender(){
		AlertDialog.Builder Dialog = new AlertDialog.Builder(this);
		Dialog.setTitle("选择性别：");
		Dialog.setMessage(null);
		Dialog.setItems(gender_array, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int index) {
				l_gender.setText(gender_array[index]);
			}
		});
		Dialog.show();
	}
	
	/**
	 * 处理城市
	 */
	private void init_city(){
		// Rows come from the table that LoadAddressData fills, so before that load finishes the
		// table may hold no rows or older data.
		Cursor RS = DB.QUERY("SELECT title FROM `city` ORDER BY id ASC");
		if(RS.getCount()>0){
			city_array = new String[RS.getCount()];
			// Empty tables show no dialog.
			int i = 0;
			RS.moveToFirst();
			while(!RS.isAfterLast()){
				city_array[i] = RS.getString(0);
				RS.moveToNext();i++;
			}
			
			AlertDialog.Builder Dialog = new AlertDialog.Builder(this);
			Dialog.setTitle("选择城市：");
			Dialog.setMessage(null);
			Dialog.setItems(city_array, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int index) {
					// setText replaces any earlier street text, so choosing a city again restarts
					// the address; the area and community picks then append with spaces, e.g.
					// "CityA AreaB SocC".
					l_street.setText(city_array[index]);
					init_area(city_array[index]);
				}
			});
			Dialog.show();
		}
		RS.close();
	}
	
	/**
	 * 处理区域
	 * @param city_title
	 */
	private void init_area(final String city_title){
		// The parent is the first city row whose title matches the chosen one; the title is
		// quote-escaped for the SQL literal.
		Cursor RS = DB.QUERY("SELECT title FROM `area` WHERE pid = (SELECT id FROM `city` WHERE title = '"+city_title.replace("'", "''")+"' LIMIT 1) ORDER BY id ASC");
		if(RS.getCount()>0){
			area_array = new String[RS.getCount()];
			int i = 0;
			RS.moveToFirst();
			while(!RS.isAfterLast()){
				area_array[i] = RS.getString(0);
				RS.moveToNext();i++;
			}
			
			AlertDialog.Builder Dialog = new AlertDialog.Builder(this);
			Dialog.setTitle("选择区域：");
			Dialog.setMessage(null);
			Dialog.setItems(area_array, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int index) {
					l_street.append(" " + area_array[index]);
					// Both titles are passed on so init_soc can find the area inside this
					// particular city.
					init_soc(city_title, area_array[index]);
				}
			});
			Dialog.show();
		}
		RS.close();
	}
	
	/**
	 * 处理社区
	 * @param city_title
	 * @param area_title
	 */
	private void init_soc(String city_title, String area_title){
		// The community rows are found through the parent area title within the chosen city.
		Cursor RS = DB.DB.rawQuery("SELECT title FROM `soc` WHERE pid = (SELECT id FROM `area` WHERE title = ? AND pid = (SELECT id FROM `city` WHERE title = ? LIMIT 1) LIMIT 1) ORDER BY id ASC", new String[]{area_title, city_title});
		if(RS.getCount()>0){
			soc_array = new String[RS.getCount()];
			int i = 0;
			RS.moveToFirst();
			while(!RS.isAfterLast()){
				soc_array[i] = RS.getString(0);
				RS.moveToNext();i++;
			}
			
			AlertDialog.Builder Dialog = new AlertDialog.Builder(this);
			Dialog.setTitle("选择社区：");
			Dialog.setMessage(null);
			Dialog.setItems(soc_array, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int index) {
					l_street.append(" " + soc_array[index]);
				}
			});
			Dialog.show();
		}
		RS.close();
	}
	
	/**
	 * 注册操作
	 */
	public void attemptRegister() {
		// Returns at once while a submission is in flight.
		if (mAuthTask != null) {
			return;
		}
		m_username = l_username.getText().toString();
		m_password = l_password.getText().toString();
		m_repassword = l_repassword.getText().toString();
		m_truename = l_truename.getText().toString();
		m_street = l_street.getText().toString();
		m_gender = l_gender.getText().toString();
		m_status = l_status.getText().toString();
		m_personalid = l_personalid.getText().toString();
		m_buildnum = l_buildnum.getText().toString();
		m_roomnum = l_roomnum.getText().toString();
		
		// Every check below runs, so all invalid fields show errors together; focusView ends on
		// the last failing check, e.g. with an empty password and an empty room number, focus goes
		// to the room number.
		boolean cancel = false;
		View focusView = null;
		
		if(TextUtils.isEmpty(m_password)) {
			l_password.setError(getString(R.string.error_field_required));
			focusView = l_password;
			cancel = true;
		}else if(m_password.length() < 4){
			l_password.setError(getString(R.string.error_invalid_password));
			focusView = l_password;
			cancel = true;
		}
		
		if(TextUtils.isEmpty(m_repassword)) {
			l_repassword.setError(getString(R.string.error_field_required));
			focusView = l_repassword;
			cancel = true;
		}else if(!m_password.equals(m_repassword)){
			l_repassword.setError(getString(R.string.error_re_password));
			focusView = l_repassword;
			cancel = true;
		}
		
		if(TextUtils.isEmpty(m_username)) {
			l_username.setError(getString(R.string.error_field_required));
			focusView = l_username;
			cancel = true;
		}else if(m_username.length() != 11){
			l_username.setError(getString(R.string.error_invalid_phone));
			focusView = l_username;
			cancel = true;
		}
		
		
		if(TextUtils.isEmpty(m_truename)) {
			l_truename.setError(getString(R.string.error_field_required));
			focusView = l_truename;
			cancel = true;
		}
		if(TextUtils.isEmpty(m_gender)) {
			l_gender.setError(getString(R.string.error_field_required));
			focusView = l_gender;
			cancel = true;
		}
		if(TextUtils.isEmpty(m_status)) {
			l_status.setError(getString(R.string.error_field_required));
			focusView = l_status;
			cancel = true;
		}
		if(TextUtils.isEmpty(m_street)) {
			l_street.setError(getString(R.string.error_field_required));
			focusView = l_street;
			cancel = true;
		}
		if(TextUtils.isEmpty(m_buildnum)) {
			l_buildnum.setError(getString(R.string.error_field_required));
			focusView = l_buildnum;
			cancel = true;
		}
		// The personal ID gets no check, so it may be sent empty.
		if(TextUtils.isEmpty(m_roomnum)) {
			l_roomnum.setError(getString(R.string.error_field_required));
			focusView = l_roomnum;
			cancel = true;
		}
		
		if(cancel)
			focusView.requestFocus();
		else{
			// Without a connection mAuthTask stays null, so the button can be pressed again later.
			if(!NetStatus.Connected(this))
				NetStatus.Check(this);
			else{
				mAuthTask = new Task();
				mAuthTask.execute((Void)null);
			}
		}
	}
	
	private void GetAddressData(){
		if(!NetStatus.Connected(this))
			NetStatus.Check(this);
		else{
			LoadAddressData task = new LoadAddressData();
			task.execute((Void)null);
		}
	}
	
	/**
	 * Posts with no form fields and passes on only a 200 response body.
	 */
	public class LoadAddressData extends AsyncTask<Void, Integer, String>{
		@Override
		protected String doInBackground(Void... params) {
			try{
				HttpPost post = new HttpPost(Config.AddressURL);
				HttpClient client = new DefaultHttpClient();
				HttpResponse response = client.execute(post);
				if(response.getStatusLine().getStatusCode() == HttpStatus.SC_OK)
					return EntityUtils.toString(response.getEntity(), "UTF-8");
			}catch(Exception e){
				e.printStackTrace();
			}
			return null;
		}
		@Override
		protected void onPostExecute(String result) {
			try {
				if(result != null){
					JSONObject jsonObj = new JSONObject(result);
					String message = jsonObj.getString("msg");
					try{
						message = URLDecoder.decode(message, "utf8");
					}catch(Exception e){}
					int err = jsonObj.getInt("err");
					// The three tables are cleared only for err 0, so a failed reply keeps the
					// earlier address data.
					if(err==0){
						DB.SQL("DELETE FROM `city`");
						DB.SQL("DELETE FROM `area`");
						DB.SQL("DELETE FROM `soc`");
						// A missing "city", "area" or "soc" key throws, and the outer catch ends
						// the method; the tables already cleared stay empty.
						JSONArray city_arr = jsonObj.getJSONArray("city");
						int i;
						if(city_arr.length()>0){
							for(i=0;i<city_arr.length();i++){
								// Each decoded entry is colon-separated, id:title for cities and
								// id:pid:title for areas and communities; "3:12:Name" inserts id 3
								// under parent 12. Entries with too few parts throw and are
								// skipped, and any text after a further colon is dropped.
								String s = city_arr.get(i).toString();
								try{
									s = URLDecoder.decode(s, "utf8");
									String[] RS = s.split(":");
									DB.SQL("INSERT INTO `city`(id, title) VALUES('"+RS[0].replace("'", "''")+"', '"+RS[1].replace("'", "''")+"')");
								}catch(Exception e){}
							}
						}
						JSONArray area_arr = jsonObj.getJSONArray("area");
						if(area_arr.length()>0){
							for(i=0;i<area_arr.length();i++){
								String s = area_arr.get(i).toString();
								try{
									s = URLDecoder.decode(s, "utf8");
									String[] RS = s.split(":");
									DB.SQL("INSERT INTO `area`(id, pid, title) VALUES('"+RS[0].replace("'", "''")+"', '"+RS[1].replace("'", "''")+"', '"+RS[2].replace("'", "''")+"')");
								}catch(Exception e){}
							}
						}
						JSONArray soc_arr = jsonObj.getJSONArray("soc");
						if(soc_arr.length()>0){
							for(i=0;i<soc_arr.length();i++){
								String s = soc_arr.get(i).toString();
								try{
									s = URLDecoder.decode(s, "utf8");
									String[] RS = s.split(":");
									DB.SQL("INSERT INTO `soc`(id, pid, title) VALUES('"+RS[0].replace("'", "''")+"', '"+RS[1].replace("'", "''")+"', '"+RS[2].replace("'", "''")+"')");
								}catch(Exception e){}
							}
						}
					}
				}
			} catch (JSONException e) {}
		}
	}
	
	/**
	 * 提交注册信息
	 *
	 */
	public class Task extends AsyncTask<Void, Void, Boolean> {
		@Override
		protected Boolean doInBackground(Void... params) {
			// Cleared first so a message from an earlier attempt is not shown after a new failure.
			msg = null;
			try{
				HttpPost post = new HttpPost(Config.RegisterURL);
				String status = "1";
				if(m_status.equals("志愿者")){
					status = "2";
				}
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
				nameValuePairs.add(new BasicNameValuePair("username",m_username));				//用户名(必填)
				nameValuePairs.add(new BasicNameValuePair("password",m_password));				//密码(必填)
				nameValuePairs.add(new BasicNameValuePair("truename",m_truename));				//姓名(必填)
				nameValuePairs.add(new BasicNameValuePair("street",m_street));					//街道地址(必填)
				nameValuePairs.add(new BasicNameValuePair("status",status));					//身份类型(1居民/2志愿者)
				nameValuePairs.add(new BasicNameValuePair("gender",m_gender));					//性别(必填)
				nameValuePairs.add(new BasicNameValuePair("personalid",m_personalid));			//身份证号码
				// Building and room are joined with "#", e.g. building 5 and room 302 give
				// "5#302".
				String Ext1 = m_buildnum+"#"+m_roomnum;
				nameValuePairs.add(new BasicNameValuePair("ext1",Ext1));						//楼号#房间号
				post.setEntity(new UrlEncodedFormEntity(nameValuePairs,HTTP.UTF_8));
				HttpClient client = new DefaultHttpClient();
				HttpResponse response = client.execute(post);
				if(response.getStatusLine().getStatusCode() == HttpStatus.SC_OK){
					String result = EntityUtils.toString(response.getEntity(),"UTF-8");
					try{
						JSONObject jsonObj = new JSONObject(result);
						// msg is set only when the server sent a parsable reply. On network or
						// HTTP failures it stays null, and that value appears in the failure toast.
						msg = jsonObj.getString("msg");
						try{
							msg = URLDecoder.decode(msg, "utf8");
					    }catch(Exception e){
					    	msg = "#编码错误";
					    }
						// msg is decoded before err is checked, so the server's error text is
						// ready for the failure toast.
						int err = jsonObj.getInt("err");
						if(err!=0)
							return false;
					}catch(JSONException e){
						return false;
					}
				}else
					return false;
			}catch(Exception e){
				return false;
			}
			return true;
		}
		@Override
		protected void onPostExecute(final Boolean success) {
			// Cleared first so that another submission is allowed after either outcome.
			mAuthTask = null;
			if (success){
				BaseToast("注册成功，请耐心等待工作人员的审核！");
				// On success the screen closes after the toast is queued.
				finish();
			}else
				BaseToast("注册失败！\n"+ msg);
		}
		@Override
		protected void onCancelled() {
			mAuthTask = null;
		}
	}
}
