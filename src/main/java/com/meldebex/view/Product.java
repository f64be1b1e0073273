/*
 * Shows a list of redeemable products fetched from the server. onCreate checks the network and
 * starts LoadData, whose background POST sends Common.UID and Common.PIN and passes the JSON reply
 * to JsonDecode on the UI thread. A reply with err 0 has its items written into the local product
 * table by GetListView, and BuildListView reads that table back in sid order into maps for
 * AdapterProducts. Thumbnails are loaded from files under Config.DeviceFilePath. A missing one is
 * downloaded on a background thread, and each finished download posts to MyHandler, which rebuilds
 * the whole list so the new image appears.
 */
package com.meldebex.view;

import android.annotation.SuppressLint;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.ListView;

import com.meldebex.R;
import com.meldebex.adapter.AdapterProducts;
import com.meldebex.async.SaveImg2Sdcard;
import com.meldebex.db.DbSql;
import com.meldebex.init.Common;
import com.meldebex.init.Config;
import com.meldebex.net.NetStatus;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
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

public class Product extends BaseActivity{
	
	private ListView BODY;
	/**
	 * Stays null until a reply with err 0 is parsed; a later reply with a non-zero err leaves the
	 * previous array in place.
	 */
	private JSONArray ItemsArray = null;
	/**
	 * Replaced with a new list on every BuildListView call and handed to a new adapter.
	 */
	private ArrayList<Map<String, Object>> ArrayListMap;
	private AdapterProducts baseAdapter;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_product);
		BaseSetPageName("积分商城");
		BODY = (ListView) findViewById(R.id.body);
		GetData();
	}
	
	//获取数据
	private void GetData(){
		// With no connection only NetStatus.Check runs and nothing is loaded; this method does not
		// retry.
		if(!NetStatus.Connected(this))
			NetStatus.Check(this);
		else{
			LoadData task = new LoadData();
			task.execute((Void)null);
		}
	}
	
	//Json解析
	private void JsonDecode(String result){
		try{
			JSONObject jsonObj = new JSONObject(result);
			int err = jsonObj.getInt("err");
			String msg = jsonObj.getString("msg");
			// A non-zero err ends parsing here, so the screen keeps whatever list it already
			// shows.
			if(err!=0){
				try{
					URLDecoder.decode(msg, "utf8");
				}catch(Exception e){ }
				return;
			}
			// getJSONArray throws when "items" is absent, and the catch below turns that into a
			// silent return.
			ItemsArray = jsonObj.getJSONArray("items");
		}catch(JSONException e){ return; }
		if(ItemsArray != null)
			GetListView();
	}
	
	//处理记录列表ListView
	private void GetListView(){
		DbSql DB = DbSql.GetDatabase(this);
		// Old rows are cleared only when the reply has at least one item, so an empty item array
		// keeps the cached products on screen.
		if(ItemsArray.length()>0){
			try{
				DB.SQL("DELETE FROM `product`");
			}catch(Exception e){}
		}
		// sid advances only after a successful insert, so skipped items leave no gap: with items 0
		// and 2 valid and item 1 missing "pcs", the stored sids are 0 and 1.
		int sid = 0;	//排序Id
		for(int i=0;i<ItemsArray.length();i++){
			try{
				JSONObject json_data = ItemsArray.getJSONObject(i);
				int id = json_data.getInt("id"); 				//商品Id
				String price = json_data.getString("price"); 	//价格
				String title = json_data.getString("title");	//名称
				String intro = json_data.getString("intro"); 	//兑换说明
				String pcs = json_data.getString("pcs"); 		//可兑数量
				String thumb = json_data.getString("thumb");	//缩略图
				try{
					title = URLDecoder.decode(title, "utf8");
				}catch(Exception e){ title = "#编码错误"; }
				try{
					intro = URLDecoder.decode(intro, "utf8");
				}catch(Exception e){ intro = "#编码错误"; }
				try{
					thumb = "http://"+Config.DeviceDomain+"/"+URLDecoder.decode(thumb, "utf8");
				}catch(Exception e){ thumb = null; }
				try{
					// Single quotes are doubled so each value stays inside its quoted SQL literal.
					DB.SQL("INSERT INTO `product`(id, sid, title, pcs, intro, price, thumb) VALUES('"+id+"', '"+sid+"', '"+title.replace("'", "''")+"', '" + pcs.replace("'", "''") + "', '" + intro.replace("'", "''") + "','"+price.replace("'", "''")+"', '"+String.valueOf(thumb).replace("'", "''")+"')");
					sid++;
				}catch(Exception e){}
			}catch(JSONException e){}
		}
		BuildListView();
	}
	
	//构建列表数据
	private void BuildListView(){
		DbSql DB = DbSql.GetDatabase(this);
		
		ArrayListMap = new ArrayList<Map<String, Object>>();
		// Sorting by sid makes the list order match the order of the server's items.
		Cursor RS = DB.QUERY("SELECT id, title, pcs, intro, price, thumb FROM `product` ORDER BY sid ASC");
		if(RS.getCount()>0){
			RS.moveToFirst();
			while(!RS.isAfterLast()){
				int id = RS.getInt(0);
				String title = RS.getString(1);
				String pcs = RS.getString(2);
				String intro = RS.getString(3);
				String price = RS.getString(4);
				
				String thumb = RS.getString(5);
				
				int index = 0;
				Bitmap bmp = null;
				String LocalPath = Config.DeviceFilePath+thumb.substring(thumb.lastIndexOf("/")+1);
				File f = new File(LocalPath);
				// A cached file is decoded right here on the UI thread; if decoding fails, bmp
				// stays null.
				if(f.exists()){
					try{
						FileInputStream fis = new FileInputStream(LocalPath);
						 bmp = BitmapFactory.decodeStream(fis);
						 fis.close();
					}catch (IOException e){
						e.printStackTrace();
					}
				}else{
					if(!NetStatus.Connected(this))
						NetStatus.Check(this);
					else{
						// Every rebuild creates a new handler, and the download thread reads the
						// field when it finishes, so the reply goes to the newest one; all of them
						// do the same rebuild.
						CacheHandler = new MyHandler();
						// Copied into locals so the anonymous thread can capture them.
						int ThreadId = index;
						String DownloadUrl = thumb;
						new Thread(){
							@Override
							public void run() {
								try {
									SaveImg2Sdcard Save = new SaveImg2Sdcard();
									// A message is sent only when SaveImg reports success; on
									// failure the row keeps a null thumbnail until a later
									// rebuild.
									if(Save.SaveImg(DownloadUrl)){
										Message msg = new Message();
										msg.what = ThreadId;
										msg.obj = DownloadUrl;
										CacheHandler.sendMessage(msg);
									}
								} catch (Exception e) { }
							}
						}.start();
					}
				}
				
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("id", id);					//兑换Id
				map.put("title", title);			//名称
				map.put("pcs", pcs);				//可兑数量
				map.put("intro", intro);			//兑换说明
				map.put("price", price);			//价格
				// The Bitmap, or null while the image is still downloading or could not be read.
				map.put("thumb", bmp);				//缩略图
				ArrayListMap.add(map);
				index ++;
				RS.moveToNext();
			}
		}
		RS.close();
        baseAdapter = new AdapterProducts(Product.this, ArrayListMap, R.layout.activity_product_list);

        BODY.setAdapter(baseAdapter);
	}
	//缩略图下载完成后重新构建列表
	@SuppressLint("HandlerLeak")    
	private class MyHandler extends Handler{
		@Override
		public void handleMessage(Message msg) {
			BuildListView();
			super.handleMessage(msg);
		}
	}
	private MyHandler CacheHandler;
	
	//获取商品信息
	class LoadData extends AsyncTask<Void, Integer, String>{
		@Override
		protected String doInBackground(Void... params) {
			try{
				HttpPost post = new HttpPost(Config.ProductsURL);
				List<NameValuePair> list = new ArrayList<NameValuePair>();
				list.add(new BasicNameValuePair("username", Common.UID));
				list.add(new BasicNameValuePair("password", Common.PIN));
				HttpEntity entity = new UrlEncodedFormEntity(list, HTTP.UTF_8);
				post.setEntity(entity);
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
			if(result != null)
				JsonDecode(result);
		}
	}
}
