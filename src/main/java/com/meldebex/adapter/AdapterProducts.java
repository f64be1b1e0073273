/*
 * Shows products that can be bought with points, one row per map holding "title", "intro",
 * "price", "thumb", "pcs" and "id", and runs a purchase when a row is tapped. A tap checks three
 * things in turn: login (Common.UID must be 11 characters), the balance in Common.SCOREREMAIN, and
 * the network state. It then asks for confirmation. A confirmed purchase is posted from a
 * background thread to Config.BuynowURL, and the result is sent to a MyHandler built on the UI
 * thread, which reports it and on success lowers the row's stock. The add, delete and clear
 * helpers change the backing list in place and do not refresh the view themselves.
 */
package com.meldebex.adapter;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.meldebex.R;
import com.meldebex.init.Common;
import com.meldebex.init.Config;
import com.meldebex.net.NetStatus;
import com.meldebex.view.Login;

import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class AdapterProducts extends BaseAdapter
{
    private Context mContext;
    private ArrayList<Map<String, Object>>  mList;
    
    private int mResourceId;
    /**
     * The raw response body most recently written by a purchase thread.
     */
    private String JsonString;
	
    /**
     * Created anew on each confirmed purchase, inside the dialog click, so the worker thread's
     * reply is handled on the UI thread.
     */
    private MyHandler PostHandler;
    
	public AdapterProducts(Context context, ArrayList<Map<String, Object>> list, int resourceId) {
	    mContext   = context;
	    mList 	   = list;
	    mResourceId = resourceId;		
	}
	
	@Override
	public int getCount() {
		return mList.size();
	}

	@Override
	public Object getItem(int position)	{
		return mList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	@Override
    public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder  holder;
		View mView = convertView;
		
		if (mView == null) {
		    mView = LayoutInflater.from(mContext).inflate(mResourceId, null);
		    
			TextView tv_title   = (TextView) mView.findViewById(R.id.list_title);
			TextView tv_intro   = (TextView) mView.findViewById(R.id.list_intro);
			TextView tv_pcs     = (TextView) mView.findViewById(R.id.list_pcs);
			// The price view is a Button but is stored in the holder and used as a plain TextView.
			Button   tv_price   = (Button) mView.findViewById(R.id.list_price);
			ImageView tv_img    = (ImageView)mView.findViewById(R.id.list_img);
			
			holder = new ViewHolder();
			holder.new_title(tv_title);
			holder.new_intro(tv_intro);
			holder.new_price(tv_price);
			holder.new_img(tv_img);
			holder.new_pcs(tv_pcs);
			mView.setTag(holder);
		}
		
		else  {
		    holder = (ViewHolder) mView.getTag();
		}
		
		final Map<String, Object> map = mList.get(position);

		holder.get_title().setText((String) map.get("title"));
		holder.get_intro().setText((String) map.get("intro"));
		// For a "price" of 50 the button reads "50 分兑换". The value is concatenated as is, so an
		// Integer or a String both work here.
		holder.get_price().setText(map.get("price") + " 分兑换");
		holder.get_img().setImageBitmap((Bitmap) map.get("thumb"));
		
		// A stock of "0" hides the count.
		if (map.get("pcs").toString().equals("0")) {
			holder.get_pcs().setVisibility(View.GONE);
		}
		else {
			holder.get_pcs().setVisibility(View.VISIBLE);
			// This cast needs "pcs" to be a String, while the check above only needs toString. The
			// success handler writes the lowered count back as a String, so the cast still holds
			// after a purchase.
			holder.get_pcs().setText((String) map.get("pcs"));
		}
		
		final int id         = (Integer)map.get("id");
		final String title   = map.get("title").toString();
		// "price" must read as an integer; a value such as "abc" makes Integer.valueOf throw
		// NumberFormatException while the row is bound.
		final int price      = Integer.valueOf(map.get("price").toString());
		final String id_msg  = Integer.toString(id);
		
		mView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A UID that is null or not exactly 11 characters counts as logged out. The login
				// screen opens with FLAG_ACTIVITY_NO_HISTORY, so it leaves no back-stack entry
				// once the user leaves it.
				if ((Common.UID==null)||(Common.UID.length()!=11)) {
					Intent intent = new Intent(mContext, Login.class);
		    		intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
		    		mContext.startActivity(intent);
				}
				else
				{
					// A price equal to the balance is allowed: price 100 with 100 points goes on
					// to the network check. Only a strictly higher price shows the balance toast.
					if (price>Common.SCOREREMAIN) {
						String msg  = "您的可用积分：" + Common.SCOREREMAIN + "分";
						msg += "\n提示：获取新积分需要人工审核，如近期有提交过垃圾请先注销，然后重新登录并获取最新数据！";
						Toast.makeText(mContext, msg,
								Toast.LENGTH_SHORT).show();
					}
					else {
						// With no connection, NetStatus.Check is called and no confirmation dialog
						// or request follows.
						if (!NetStatus.Connected(mContext)) {
							NetStatus.Check(mContext);
						}
						else
						{
							AlertDialog.Builder Dialog = new AlertDialog.Builder(mContext);
							Dialog.setTitle("积分兑换商品");
							Dialog.setMessage("是否立即使用" + price + "积分兑换" + title + "？");
							Dialog.setPositiveButton("是", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialoginterface, int i) {
									PostHandler = new MyHandler();
									// The HTTP exchange runs off the main thread. Its only way
									// back to the UI is the message sent to PostHandler at the
									// end.
									new Thread(){
										@SuppressLint("SimpleDateFormat")
										public void run() {
									        // err starts at 1 and MsgBox at the connection-failure
									        // text, so any exception or non-200 status reaches the
									        // handler as a failure with that text.
									        int err = 1;
									        String MsgBox  = "连接失败";
									        
											try
									        {
										        HttpPost httpRequest = new HttpPost(Config.BuynowURL);
										        
									            Date currentTime    = new Date();
									            // sn is the local time as a 14-digit number down to
									            // the second, built fresh for each purchase.
									            SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss");
									            String sn 			= formatter.format(currentTime);
									            
									            List<NameValuePair> params = new ArrayList<NameValuePair>();
									            params.add(new BasicNameValuePair("username", Common.UID));
									            params.add(new BasicNameValuePair("password", Common.PIN));
									            params.add(new BasicNameValuePair("sn", sn));
									            params.add(new BasicNameValuePair("id", id_msg));
									            
									            httpRequest.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
									            
									            //获取HttpResponse实例
									            HttpResponse httpResponse = new DefaultHttpClient().execute(httpRequest);
									            
									            //判断是否请求成功
									            if(httpResponse.getStatusLine().getStatusCode()==HttpStatus.SC_OK) {
									            	HttpEntity httpEntity = httpResponse.getEntity();
									            	
									                //获取返回的数据
									            	JsonString = EntityUtils.toString(httpEntity, "UTF-8");
									                // The reply must be a JSON object with "msg" and
									                // "err". If "msg" is missing, the JSONException is
									                // caught below and both defaults stay. If only "err"
									                // is missing, the server's text is kept but err
									                // stays 1.
									                JSONObject jsonObj = new JSONObject(JsonString);
									            	MsgBox = jsonObj.getString("msg");
									                
								            		 try {
								            			 // "msg" arrives URL-encoded. If decoding fails, a
								            			 // fixed marker replaces it, but err is still read
								            			 // from the reply.
								            			 MsgBox = URLDecoder.decode(MsgBox, "utf8");
								            		 } catch (Exception e) {
								                   	    MsgBox = "#解码异常";
								            		 }
									                err = jsonObj.getInt("err");
									            } 
									        }
									        catch(Exception e){}
									        
									        // A failure keeps err at 1. The row's data travels in
									        // msg.obj so that the handler can lower its stock count.
									        Message msg =  new Message();
									        msg.what    =  err;
									        msg.obj     =  map;
									        msg.getData().putString("msg", MsgBox);
									        PostHandler.sendMessage(msg);
										}
									}.start();
								}
							});
							Dialog.setNegativeButton("否", null);
							Dialog.show();
						}
					}
				}
			}
		});
		
		return mView;
	}


	@SuppressLint("HandlerLeak")
	public class MyHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			
			@SuppressWarnings("unchecked")
			final Map<String, Object> row = (Map<String, Object>)msg.obj;
			final int err = msg.what;
			
			// Only err 0 counts as success. Any other value, including the default 1, shows the
			// server or failure text in a plain dialog and leaves the stock unchanged.
			if (err==0)  {
    			AlertDialog.Builder Dialog=new AlertDialog.Builder(mContext);
    			Dialog.setTitle("兑换商品");
    			Dialog.setMessage("恭喜您，兑换成功！请耐心等候工作人员与您联系！");
    			Dialog.setPositiveButton("知道了", new DialogInterface.OnClickListener() {
    				public void onClick(DialogInterface dialoginterface, int i) {
    					// On success the stock count is lowered by one once the dialog is
    					// dismissed, but never below 0. The stock must be numeric.
    					int Current_PCS = Integer.parseInt(row.get("pcs").toString());
    					if (Current_PCS>0) {
    						row.put("pcs", String.valueOf(Current_PCS - 1));
    						notifyDataSetChanged();
    					}
    				}
    			});
    			Dialog.show();
			}
			else
  			{
    			AlertDialog.Builder Dialog=new AlertDialog.Builder(mContext);
    			Dialog.setTitle("兑换商品");
    			Dialog.setMessage(msg.getData().getString("msg"));
    			Dialog.setPositiveButton("知道了", null);
    			Dialog.show();
  			}
			// 执行父类的方法
			super.handleMessage(msg);
		}
	}
	

	/**
	 * Removes one row without refreshing the list; an out-of-range position throws
	 * IndexOutOfBoundsException.
	 */
	public void delete_item(int position) {
		mList.remove(position);
	}
	
	public void add_items(ArrayList<Map<String, Object>> NewMapList){
		// A null or empty list is ignored; other rows are appended after the current ones, without
		// a refresh.
		if ((NewMapList!=null)&&(NewMapList.size()>0)) {
			mList.addAll(NewMapList);
		}
	}
	
	public void clear_items(){
		mList.clear();
	}
	
	/**
	 * Returns the live backing list rather than a copy, so edits made through it change what the
	 * adapter shows.
	 */
	public ArrayList<Map<String, Object>> OldMapList() {
		return mList;
	}
	

	private class ViewHolder
	{
		private TextView tv_title;
		private TextView tv_intro;
		private TextView tv_pcs;
		private TextView tv_price;
		private ImageView tv_img;
		
		public TextView get_title() {
		    return tv_title;
		}
		
		public TextView get_intro() {
		    return tv_intro;
		}
		
		public TextView get_price() {
		    return tv_price;
		}

		public ImageView get_img() {
			return tv_img;
		}
		
		public TextView get_pcs() {
			return tv_pcs;
		}
		
		public void new_title(TextView title) {
		    tv_title = title;
		}
		
		public void new_intro(TextView intro) {
		    tv_intro = intro;
		}

		public void new_price(Button price) {
		    tv_price = price;
		}
		
		public void new_pcs(TextView pcs) {
			tv_pcs = pcs;
		}

		public void new_img(ImageView img) {
			tv_img = img;
		}
	}

}
