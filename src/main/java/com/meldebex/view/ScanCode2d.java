/*
 * Registers coded items for one category in a local `code2d` table and uploads them. Entries
 * arrive in two ways: a hardware scanner broadcast inserts a row at once, and the save button
 * updates or inserts a row from the form, which SetCode2D can fill from values held in Common. Row
 * status drives the flow: GetData lists rows with status below 2, GetList packs status 1 rows into
 * JSON, and Task posts them and sets status 2 on each title the server echoes back. Common.CATID,
 * taken from the launching intent, scopes every query.
 */
package com.meldebex.view;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.norrizo.scaner.NLScanManager;
import com.meldebex.R;
import com.meldebex.adapter.AdapterScanCode2d;
import com.meldebex.code2d.MipcaActivityCapture;
import com.meldebex.db.DbSql;
import com.meldebex.init.Common;
import com.meldebex.init.Config;

import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ScanCode2d extends BaseActivity {

	private BroadcastReceiver mReceiver;
	private IntentFilter mFilter;
	private NLScanManager mManager;
    private Context context;

    /**
     * Static so that the static SetCode2D can reach them; they point at the views of the most
     * recently created instance.
     */
    private static EditText scan_code, scan_unit, scan_spid;	//二维码，单位，校验码
	private static final int SCANNING_REQUEST_CODE = 1;			//启动二维码扫描参数

	/**
	 * Set by the save handler just before it chooses between UPDATE and INSERT.
	 */
	private int type;						//1.二维码  2.校验码
	private String unit_label;
	private Task mAuthTask = null;	//数据上传异步线程
	/**
	 * Written on the background thread by Task and read by onPostExecute after it; null means
	 * there is no server message to show.
	 */
	private String msg;

    private TextView LOADING;
    private ListView BODY;

    /**
     * Rebuilt from scratch on every GetData call and handed to a new adapter.
     */
    private ArrayList<Map<String, Object>> ArrayListMap;
	private AdapterScanCode2d baseAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_scan);

        context = this;
        mManager = new NLScanManager(context);

        mReceiver = new BroadcastReceiver() {
    		
    		@Override
    		public void onReceive(Context context, Intent intent) {
    			// The filter is registered at SYSTEM_HIGH_PRIORITY in onResume, so aborting here
    			// stops the ordered broadcast from reaching lower-priority receivers.
    			abortBroadcast();
    			final String scanResult = intent.getStringExtra("value");

    			// 0 means the insert went through; any exception from DbSql.SQL turns it to 1, and
    			// the toast then reports the code as already scanned.
    			int RESULT = 0;
        		DbSql DB = DbSql.GetDatabase(context);
        		try{
		          	// Scanner rows go in with status 1 and type 1, so GetList picks them up for
		          	// upload straight away.
		          	DB.SQL("INSERT INTO `code2d`(title, unit, catid, status, type) VALUES('" + sqlEscape(scanResult) + "', '1', '" + Common.CATID + "', '1', '1')");
            	}catch(Exception e){
                    RESULT = 1;
                }
        		
        		if(RESULT == 0) {
        			Toast.makeText(ScanCode2d.this, "识别成功!\n" + scanResult, Toast.LENGTH_SHORT).show();
        		} else {
        			Toast.makeText(ScanCode2d.this, "重复扫描!", Toast.LENGTH_SHORT).show();
        		}
            	
            	// Refreshes the list so the new row is shown, or the unchanged list after a failed
            	// insert.
            	GetData();
    		}
    	};
    	
    	mManager.setScanerEnable(true);
    	
        // The launching intent must carry extras, because getExtras() returns null otherwise and
        // the next line throws. unit becomes the unit field's hint and is copied into every list
        // row; catid scopes all queries.
        Bundle bundle = getIntent().getExtras();
        unit_label = bundle.getString("unit");
        Common.CATID = bundle.getInt("catid");
    	
        String pagename = bundle.getString("pagename");		//页面标题
        BaseSetPageName(pagename);
        
        scan_code = (EditText) findViewById(R.id.scan_code);
        scan_unit = (EditText) findViewById(R.id.scan_unit);
        scan_spid = (EditText) findViewById(R.id.scan_spid);
        
        scan_unit.setHint(unit_label);
        
        ImageView Btn_Scan = (ImageView) findViewById(R.id.btn_scan);
        Btn_Scan.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	Intent intent = new Intent();
            	intent.setClass(ScanCode2d.this, MipcaActivityCapture.class);
            	intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            	startActivityForResult(intent, SCANNING_REQUEST_CODE);
            }
        });
        
        
        Button btn_save = (Button) findViewById(R.id.btn_save);
        btn_save.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                String title = scan_code.getText().toString();
                String unit = scan_unit.getText().toString();
                String spid = scan_spid.getText().toString();
                
                // A code in scan_code always wins; type 2 is chosen only when the code is empty
                // and a check code is given. Example: code empty and check code A1 gives 2; code X
                // and check code A1 gives 1, and A1 is ignored.
                type = 1;							//默认为二维码扫描登记
                if(isNull(title) && !isNull(spid)) {
                	type = 2;						//校验码登记
                }
                
                // Unit is required for both types; nothing is written while it is empty.
                if(isNull(unit)) {
                	BaseToast("请输入参数！");
                } else {
                	
                	DbSql DB = DbSql.GetDatabase(ScanCode2d.this);
                    try{
                    	
                    	if(type == 1) {
                    		// With type 1 and an empty code, the check code was empty too, so the
                    		// message reports the code as invalid.
                    		if(isNull(title)) {
                    			BaseToast("二维码参数有误！");
                    			return;
                    		}
                    		// Type 1 changes the row that the scanner or an earlier save created
                    		// for this code rather than inserting one. It stores the unit and sets
                    		// status to 1, which queues the row for upload again. If no row has
                    		// this title, nothing changes, but the form is still cleared and
                    		// success reported.
                    		DB.SQL("UPDATE `code2d` SET status=1, type='" + type + "', unit='" + sqlEscape(unit) + "' WHERE title='" + sqlEscape(title) + "'");
                    	} else {
                    		if(isNull(spid)) {
                    			BaseToast("请输入校验码！");
                    			return;
                    		}
                    		// A check code has no code of its own, so spid is stored as the title
                    		// too; the upload then sends it as sn, and the server's returned items
                    		// can match it.
                    		DB.SQL("INSERT INTO `code2d`(title, spid, unit, catid, status, type) VALUES('" + sqlEscape(spid) + "', '" + sqlEscape(spid) + "', '" + sqlEscape(unit) + "', '" + Common.CATID + "', '1', '2')");
                    	}
                    	
  			          	// 清空
  			          	scan_code.setText("");
  			          	// The fields are cleared only after the database call returned without an
  			          	// exception.
  			          	scan_unit.setText("");
  			          	scan_spid.setText("");
  			          	
  			          	BaseToast("保存成功！");
  			          	GetData();
  			            
                    }catch(Exception e){
                    	// Any exception ends here, and the form keeps its text so the user can try
                    	// again.
                    	BaseToast("保存出错！");
                    }
                }
            }
        });
        
        Button btn_upload = (Button) findViewById(R.id.btn_upload);
        btn_upload.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // A new task is made on each tap, since an AsyncTask instance can be executed only
                // once.
                mAuthTask = new Task();
                mAuthTask.execute((Void) null);
            }
        });
        
        // 以下是数据列表
        BODY = (ListView) findViewById(R.id.body);
        LOADING = (TextView) findViewById(R.id.loading);
        LOADING.setText("请稍侯...");

    }
    
    /**
     * Returns the current local time as text in the pattern yyyy-MM-dd HH:mm:ss, 19 characters
     * long; a new formatter is built on each call.
     */
    public static String getNowDateTime() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date date = new Date();
        return sdf.format(date);
    }

    // 转义SQL字符串中的单引号
    private static String sqlEscape(String value) {
        // Doubling each single quote keeps the value inside a SQL string literal, so ab'c becomes
        // ab''c. Null passes through as null.
        return value == null ? null : value.replace("'", "''");
    }
    	
    protected void onResume() {
		super.onResume();
		// The filter is created and registered on every resume and removed on every pause, so
		// scans are handled only while this screen is in the foreground.
		mFilter = new IntentFilter("android.intent.action.SCAN_RESULT");
		mFilter.setPriority( IntentFilter.SYSTEM_HIGH_PRIORITY );
		registerReceiver(mReceiver, mFilter);
	}

	@Override
    protected void onPause() {
    	// Pairs with registerReceiver in onResume; unregistering a receiver that is not registered
    	// throws IllegalArgumentException.
    	unregisterReceiver(mReceiver);
    	super.onPause();
    }
	
	protected void onDestroy() {
		mReceiver = null;
		mFilter = null;
		super.onDestroy();
	}

	
    // 扫描返回结果
    public static void SetCode2D() {
    	// Copies values held in Common into the form. onCreate must have assigned the static
    	// fields first, or these calls throw NullPointerException.
    	scan_code.setText(Common.CODE2D);
    	scan_unit.setText(Common.UNIT);
      	scan_spid.setText(Common.SPID);
    }

    
    @Override
	protected void onStart() {
		super.onStart();
        // Runs each time the screen becomes visible, so rows changed elsewhere show up on return.
        GetData();
	}
    
    // 获取本地列表数据
  	private void GetData() {
  		ArrayListMap = new ArrayList<Map<String, Object>>();
  		
  		DbSql DB = DbSql.GetDatabase(this);
        // status<2 keeps every row the server has not yet accepted, newest id first.
        Cursor RS = DB.QUERY("SELECT id, title, unit, status, type, spid FROM `code2d` WHERE status<2 AND catid = "+Common.CATID+" ORDER BY id DESC");
        if (RS.getCount() > 0) {
            RS.moveToFirst();
            while (!RS.isAfterLast()) {
                Map<String, Object> map = new HashMap<String, Object>();
                map.put("id", RS.getInt(0));
                map.put("title", RS.getString(1));
                map.put("unit", RS.getString(2));
                map.put("status", RS.getInt(3));
                // type is read as text and reaches the adapter as a string such as "1".
                map.put("type", RS.getString(4));
                map.put("spid", RS.getString(5));
                map.put("unit_label", unit_label);
                ArrayListMap.add(map);
                RS.moveToNext();
            }
        }
        RS.close();		
        
        baseAdapter = new AdapterScanCode2d(this, ArrayListMap, R.layout.activity_scan_list);
        BODY.setAdapter(baseAdapter);
		// Hides the loading text set in onCreate and shown again by Task's onPreExecute.
		LOADING.setVisibility(View.GONE);
  	}
    

    /**
     * Builds the upload payload, with one JSON object for each status 1 row in this category and
     * the title sent as sn. No rows gives "[]", and a JSONException gives the empty string.
     */
    private String GetList()
    {
    	String JsonString = "";
    	
		try {
			//组合json数据
			JSONArray jsonArray = new JSONArray();
			DbSql DB = DbSql.GetDatabase(this);
	        Cursor RS = DB.QUERY("SELECT title, unit, catid, type, spid FROM `code2d` WHERE status=1 AND catid = "+Common.CATID+" ORDER BY id DESC");
	        if (RS.getCount() > 0) {
	            RS.moveToFirst();
	            while (!RS.isAfterLast()) {
		  			JSONObject jsonObj = new JSONObject();
		  			jsonObj.put("sn", RS.getString(0));
		  			jsonObj.put("unit", RS.getString(1));
		  			// catid and type are read as strings, so they go out as JSON strings, for
		  			// example "2" rather than 2.
		  			jsonObj.put("catid", RS.getString(2));
		  			jsonObj.put("type", RS.getString(3));
		  			jsonObj.put("spid", RS.getString(4));
		  			jsonArray.put(jsonObj);
	                RS.moveToNext();
	            }
	        }
	        RS.close();
			
			JsonString = jsonArray.toString();
		} catch (JSONException e1) {
		}
		return JsonString;
    }

    
    // 上传异步线程
    public class Task extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Void... params) {
			// Reset so that a message from an earlier upload is not shown again.
			msg = null;
			try {
	            HttpPost httpPost = new HttpPost(Config.PostURL);
	            List<NameValuePair> parameters = new ArrayList<NameValuePair>();
	      		parameters.add(new BasicNameValuePair("action", "upload"));
	      		// Sends the credentials held in Common; Setpassword replaces Common.PIN after a
	      		// successful change, so later uploads send the new password.
	      		parameters.add(new BasicNameValuePair("username", Common.UID));
	      		parameters.add(new BasicNameValuePair("password", Common.PIN));
	      		// GetList runs here on the background thread and reads the database.
	      		parameters.add(new BasicNameValuePair("list", GetList()));
	            UrlEncodedFormEntity formEntity = new UrlEncodedFormEntity(parameters, "UTF-8");
	            httpPost.setEntity(formEntity);
	            DefaultHttpClient httpClient = new DefaultHttpClient();
	            HttpResponse httpResp = httpClient.execute(httpPost);
	            // Only HTTP 200 is handled; any other status leaves the switch and reaches the
	            // final return false.
	            switch(httpResp.getStatusLine().getStatusCode())
	            {
		            case HttpStatus.SC_OK:
		                String resultStr = EntityUtils.toString(httpResp.getEntity(), "UTF-8");
		                JSONObject jsonObj;
		                try {
			                jsonObj = new JSONObject(resultStr);
			      	  		// msg is set before items is read, so if items is missing the task
			      	  		// returns false but onPostExecute still shows the decoded message.
			      	  		msg = jsonObj.getString("msg");
			      	  		try {
			      	  			// The server sends msg URL-encoded; if decoding fails, a fixed
			      	  			// marker text replaces it.
			      	  			msg = URLDecoder.decode(msg, "utf8");
			      	  		} catch (Exception e) {
			      	  			msg = "#编码错误";
			      	  		}
			      	  		
			      	  		// 标记服务器已接收的记录
			      	  		JSONArray sn_arr = jsonObj.getJSONArray("items");
				      	  	if (sn_arr.length() > 0) {
				      	  		for (int i = 0; i < sn_arr.length(); i++) {
				      	  			String sn = sn_arr.get(i).toString();
				      	  			DbSql DB = DbSql.GetDatabase(ScanCode2d.this);
						      	  	// Each echoed sn marks its pending row as accepted, which
						      	  	// drops that row from the list and from later uploads.
						      	  	// Example: items ["A1"] changes only the status 1 row titled
						      	  	// A1; rows with other statuses stay untouched.
						      	  	DB.SQL("UPDATE `code2d` SET status=2 WHERE status=1 AND title='"+sqlEscape(sn)+"'");
				      	  		}
				      	  	}

			      	  		// Returns true only after a 200 reply whose JSON holds both msg and
			      	  		// items.
			      	  		return true;
		                } catch (JSONException e) {
			      	  		return false;
		                }

	            }

	        } catch (Exception e) {
	            return false;
	        }
            return false;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
        	// Runs on the UI thread whatever the outcome, so the form is cleared even when the
        	// upload failed.
        	scan_code.setText("");
        	scan_unit.setText("");
        	scan_spid.setText("");
            mAuthTask = null;
            if (success) {
  	          	// The list is refreshed only on success, when rows may have moved to status 2.
  	          	GetData();
  	          	BaseToast("数据同步成功！");
            }
            // Also shown on failure when the server replied with a msg.
            if(!isNull(msg)) {
          	  	BaseToast(msg);
            }
            LOADING.setVisibility(View.GONE);
        }

        @Override
        protected void onPreExecute() {
            LOADING.setVisibility(View.VISIBLE);
        }

        @Override
        protected void onCancelled() {
            mAuthTask = null;
            LOADING.setVisibility(View.GONE);
        }
    }
}
