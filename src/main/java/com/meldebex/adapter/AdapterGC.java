/*
 * Binds a list of row maps to inflated row views, each showing the "title", "intro" and "thumb"
 * entries as text and a bitmap. Row views are recycled, and their child views are kept in a holder
 * stored as the view's tag, so lookups by id happen once per inflated view. Tapping a row opens
 * the ScanCode2d screen and passes the row's "id", "unit" and "title" as extras, but only while
 * Common.STATUS equals "2".
 */
package com.meldebex.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.meldebex.R;
import com.meldebex.init.Common;
import com.meldebex.view.ScanCode2d;

import java.util.ArrayList;
import java.util.Map;

public class AdapterGC extends BaseAdapter
{
    private Context mContext;
    /**
     * The constructor stores the caller's list as given, without copying it, so the count, the
     * items and the views all read whatever the caller later puts in it.
     */
    private ArrayList<Map<String, Object>>  mList;
    private int mResourceId;
	
	public AdapterGC(Context context, ArrayList<Map<String, Object>> list, int resourceId)
	{
	    mContext = context;
	    mList = list;
	    mResourceId = resourceId;		
	}
	
	@Override
	public int getCount()
	{
		return mList.size();
	}

	@Override
	public Object getItem(int position)
	{
		return mList.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		// The position doubles as the id, so an id names the same row only while the list order
		// stays unchanged.
		return position;
	}
	
	@Override
    public View getView(int position, View convertView, ViewGroup parent)
	{
		ViewHolder  holder;
		View mView = convertView;
		
		// A null convertView means there is no recycled row: one is inflated and its child views
		// are cached in a new holder. Otherwise the holder already stored on the view is reused.
		if (mView == null) {
		    mView = LayoutInflater.from(mContext).inflate(mResourceId, null);
		    
			TextView tv_title   = (TextView) mView.findViewById(R.id.list_title);
			TextView tv_intro   = (TextView) mView.findViewById(R.id.list_intro);
			ImageView tv_img    = (ImageView)mView.findViewById(R.id.list_img);
			
			holder = new ViewHolder();
			holder.new_title(tv_title);
			holder.new_intro(tv_intro);
			holder.new_img(tv_img);
			mView.setTag(holder);
		}
		else {
		    holder = (ViewHolder) mView.getTag();
		}	
		
		Map<String, Object> map = mList.get(position);

		holder.get_title().setText((String) map.get("title"));
		holder.get_intro().setText((String) map.get("intro"));
		holder.get_img().setImageBitmap((Bitmap) map.get("thumb"));
		
		// These need "id" to hold an Integer and "unit" and "title" to be non-null. Otherwise
		// binding throws a ClassCastException or a NullPointerException, the latter from unboxing
		// or toString.
		final int catid       = (Integer)map.get("id");
		final String unit     = map.get("unit").toString();
		final String pagename = map.get("title").toString();

		//列表点击
		mView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if ((Common.STATUS!=null)&&(Common.STATUS.equals("2"))) { //登录状态=2才能进入二维码扫描
					Intent  intent   = new Intent();
					intent.setClass(mContext, ScanCode2d.class);
					Bundle  bundle   = new Bundle();
					bundle.putInt("catid", catid);
					bundle.putString("unit", unit);
					bundle.putString("pagename", pagename);
					intent.putExtras(bundle);
					mContext.startActivity(intent);
				}
			}
		});
		
		return mView;
	}

	private class ViewHolder
	{
		private TextView tv_title;
		private TextView tv_intro;
		private ImageView tv_img;
		
		public TextView get_title() {
		    return tv_title;
		}
		
		public TextView get_intro() {
		    return tv_intro;
		}

		public ImageView get_img() {
			return tv_img;
		}

		
		public void new_title(TextView title) {
		    tv_title = title;
		}
		
		public void new_intro(TextView intro) {
		    tv_intro = intro;
		}
		
		public void new_img(ImageView img) {
			tv_img = img;
		}
	}

}
