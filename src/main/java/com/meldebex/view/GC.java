/*
 * Shows a list of recycling categories. When online, LoadData fetches JSON from CatsURL and shows
 * its percentage progress. JsonDecode checks err and keeps items, and GetListView replaces the
 * cats table with those rows, numbering sid in arrival order. BuildListView reads the table back
 * in sid order into maps for AdapterGC. Offline, the download is skipped and the rows cached
 * earlier are listed.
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
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.meldebex.R;
import com.meldebex.adapter.AdapterGC;
import com.meldebex.async.SaveImg2Sdcard;
import com.meldebex.db.DbSql;
import com.meldebex.init.Config;
import com.meldebex.net.NetStatus;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * MyHandler is a non-static inner Handler holding this activity, which this annotation keeps lint
 * from flagging.
 */
@SuppressLint("HandlerLeak") 
public class GC extends BaseActivity {
    private TextView LOADING;
    private ListView BODY;
    /**
     * Stays null until a decode succeeds; JsonDecode uses null to report failure.
     */
    private JSONArray ItemsArray=null; 
    /**
     * Created in BuildListView on the UI thread, so its messages are handled there.
     */
    private MyHandler CacheHandler;
    private ArrayList<Map<String,Object>> ArrayListMap;
    private AdapterGC baseAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gc);
        
        BaseSetPageName("分类回收");

        BODY=(ListView)findViewById(R.id.body);
        LOADING=(TextView)findViewById(R.id.loading);
        LOADING.setText("请稍侯...");
        
        GetData();

    }

    private void GetData() {
        // Offline, the list comes only from rows already stored in `cats`.
        if (!NetStatus.Connected(this)) {
            BuildListView();
            LOADING.setVisibility(View.GONE);
        } else {
            LoadData task= new LoadData();   
            task.execute(Config.CatsURL);
        }
    }

    class LoadData extends AsyncTask<String, Integer, String> { 
        protected String doInBackground(String... params) {
            String s = null;
            try{
                HttpClient httpClient = new DefaultHttpClient();
                String URL = params[0];
                HttpGet httpGet = new HttpGet(URL);
                HttpResponse response = httpClient.execute(httpGet);   
                HttpEntity entity = response.getEntity();
                // getContentLength is negative when the length is unknown, so progress is
                // published only when the length is known.
                long length = entity.getContentLength();
                InputStream is = entity.getContent();
                if(is!=null){
                    ByteArrayOutputStream baos=new ByteArrayOutputStream();
                    byte[] buf = new byte[128];
                    int ch = -1;
                    int count = 0;
                    while ((ch = is.read(buf)) != -1) {
                        baos.write(buf, 0, ch);
                        count += ch;
                        if (length > 0) {
                            // Example: length 1000 and count 256 give 25.6 percent, truncated to
                            // 25.
                            int progress=(int) ((count / (float) length) * 100);
                            publishProgress(progress);
                        }
                    }
                    // Decodes the body with the platform default charset.
                    s = new String(baos.toByteArray());
                }
            }catch(Exception e){
                // Any failure leaves s null, which onPostExecute shows as a download error.
                e.printStackTrace();
            }
            return s;
        }
        
        protected void onPostExecute(String result) {
            if(result!=null){
                JsonDecode(result);
            }else{
                LOADING.setText("下载数据出错");
            }
        }
        
        protected void onPreExecute() {
            LOADING.setText("请稍侯...");
        }
        
        protected void onProgressUpdate(Integer... progress) {
            LOADING.setText("努力加载中 "+progress[0]+"%");
        }
    }

    private void JsonDecode(String jsonString){
         try {
             JSONObject json_data = new JSONObject(jsonString);
             // msg arrives URL-encoded. If the key is missing, a JSONException skips to the catch
             // block below.
             String msg=json_data.getString("msg");
             try{
                 msg=URLDecoder.decode(msg, "utf8");
             }catch(Exception e){
                 msg="#解码异常";
             }
             int err=json_data.getInt("err");
             // A non-zero err shows the server's message and stops, so the list is not built.
             if(err!=0){
                 LOADING.setText(msg);
                 return;
             }
             this.ItemsArray=json_data.getJSONArray("items");
         }catch (JSONException e) {
             LOADING.setText("JSON 读取出错");
         }
         
         // If parsing failed before items was read, ItemsArray is still null here, and this text
         // replaces the JSON error text.
         if(this.ItemsArray==null){
             LOADING.setText("获取网络数据失败");
         }else{
             LOADING.setVisibility(View.GONE);
             GetListView();
         }
     }
     
     private void GetListView() {

         DbSql DB=DbSql.GetDatabase(this);

         // The old rows are deleted only when the new list is non-empty, so an empty items array
         // keeps the cached rows.
         if(ItemsArray.length()>0){
             try {
                 DB.SQL("DELETE FROM `cats`");
             }catch (Exception e) { }
         }
         
         // sid counts only rows that were inserted, so the stored order has no gaps even when some
         // items are skipped.
         int sid=0;
         for (int i = 0; i < ItemsArray.length(); i++) {
             try {
                 JSONObject json_data = ItemsArray.getJSONObject(i);
                 
                 // A missing key throws JSONException, which skips only this item and sets the
                 // error text. The loop then continues.
                 int id = json_data.getInt("id");
                 String unit = json_data.getString("unit");
                 String title = json_data.getString("title");
                 String intro = json_data.getString("intro");
                 String thumb = json_data.getString("thumb");
                 try{
                     unit=URLDecoder.decode(unit, "utf8");
                 }catch(Exception e){
                     unit="#编码错误";
                 }
                 try{
                     title=URLDecoder.decode(title, "utf8");
                 }catch(Exception e){
                     title="#编码错误";
                 }
                try{
                    intro=URLDecoder.decode(intro, "utf8");
                }catch(Exception e){
                    intro="#编码错误";
                }
                try{
                    thumb="http://"+Config.DeviceDomain+"/"+URLDecoder.decode(thumb, "utf8");
                }catch(Exception e){
                    thumb=null;
                }

                 try {
                     // bound parameters, so quotes in the server text cannot break the statement
                     DB.DB.execSQL("INSERT INTO `cats`(id, sid, unit, title, intro, thumb) VALUES(?, ?, ?, ?, ?, ?)",
                             new Object[]{String.valueOf(id), String.valueOf(sid), unit, title, intro, String.valueOf(thumb)});
                     // Runs only after a successful insert. A failed insert, such as a repeated
                     // primary key id, leaves sid unchanged.
                     sid++;
                 }catch (Exception e){           
                 }
                 
             } catch (JSONException e) {
                 LOADING.setText("JSON 读取出错");
             }
         }
         // The list is rebuilt from the table, not from ItemsArray, so it shows exactly what was
         // stored.
         BuildListView();
     }

     private void BuildListView() {
         
         this.ArrayListMap=new ArrayList<Map<String,Object>>();
         

         DbSql DB=DbSql.GetDatabase(this);
         Map<String, Object> map = null;
         // Ordering by sid gives back the order in which the server listed the items.
         Cursor RS = DB.QUERY("SELECT id, unit, title, intro, thumb FROM `cats` ORDER BY sid ASC");
         if(RS.getCount()>0){
             RS.moveToFirst(); 
             for (int i=0;!RS.isAfterLast();i++){
                 
                 int id=RS.getInt(0);
                 String unit=RS.getString(1);
                 String title=RS.getString(2);
                 String intro=RS.getString(3);
                 String thumb=RS.getString(4);
                 Bitmap bmp=null;
                 // The cache file name is the thumb URL's last path segment, so ".../img/a.png"
                 // maps to DeviceFilePath + "a.png". Two thumbs that share a file name share one
                 // file.
                 String LocalPath=Config.DeviceFilePath+thumb.substring(thumb.lastIndexOf("/") + 1);
                 File f=new File(LocalPath);
                 if(f.exists()){
                     System.out.println("LocalPath=>"+LocalPath);
                     try {  
                         FileInputStream fis = new FileInputStream(LocalPath);
                         // decodeStream yields null for an unreadable image, so the row is listed
                         // without a thumbnail.
                         bmp = BitmapFactory.decodeStream(fis);
                         fis.close();
                     } catch (IOException e) {  
                         e.printStackTrace();
                     }
                 }else{
                    if (!NetStatus.Connected(this)) {
                         // offline: the row is listed without its thumbnail
                    } else {
                        // A new handler is made for each missing thumbnail; the thread reads the
                        // field when it sends, not when it starts.
                        CacheHandler = new MyHandler();
                        // The row index goes into msg.what, but handleMessage does not read it.
                        final int ThreadId=i;
                        final String DownloadUrl=thumb;
                        new Thread() {
                            @Override
                            public void run() {
                                try {
                                    SaveImg2Sdcard Save=new SaveImg2Sdcard();
                                    // Only a true result posts a message. On false or an
                                    // exception, the row stays without a thumbnail until the next
                                    // rebuild.
                                    boolean saved=Save.SaveImg(DownloadUrl);
                                    if(saved){
                                        Message msg = new Message();
                                        msg.what = ThreadId;
                                        msg.obj =DownloadUrl;
                                        CacheHandler.sendMessage(msg);
                                    }
                                } catch (Exception e) { }
                            }
                        }.start();
                    }
                 }
                 map = new HashMap<String, Object>();
                 map.put("id", id);
                 map.put("unit", unit);
                 map.put("title", title);
                 map.put("intro", intro);
                 // Holds the decoded Bitmap, or null when there is none yet.
                 map.put("thumb", bmp);
                 ArrayListMap.add(map);
                 RS.moveToNext();
             }
         }
        // The cursor is closed once every row has been copied into maps.
        RS.close();

        // Each rebuild creates a new adapter that replaces the list's contents.
        baseAdapter = new AdapterGC(this,ArrayListMap,R.layout.activity_gc_list);
        BODY.setAdapter(baseAdapter);    

    }
    
     
    private class MyHandler extends Handler{
        @Override
        public void handleMessage(Message msg) {
            // Every completed download rebuilds the whole list, which re-checks each row and
            // starts downloads again for any thumbnail file still missing.
            BuildListView();
            super.handleMessage(msg);   
        }   
    }
    
}
