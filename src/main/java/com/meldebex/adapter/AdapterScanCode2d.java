/*
 * Lists scanned 2D codes, each row showing "S/N:" plus the code and a status label chosen from the
 * row's "status". Tapping a row copies its code, unit and spid into the shared fields of Common
 * and then calls ScanCode2d.SetCode2D, which can read them. A long press asks for confirmation,
 * then deletes the matching row from the code2d table through DbSql, removes it from the list and
 * refreshes the view.
 */
package com.meldebex.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.meldebex.R;
import com.meldebex.db.DbSql;
import com.meldebex.init.Common;
import com.meldebex.view.ScanCode2d;

import java.util.ArrayList;
import java.util.Map;

public class AdapterScanCode2d extends BaseAdapter
{
    private Context mContext;
    private ArrayList<Map<String, Object>>  mList;
    private int mResourceId;
	
	public AdapterScanCode2d(Context context, ArrayList<Map<String, Object>> list, int resourceId)  {
	    mContext = context;
	    mList = list;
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
			TextView tv_status  = (TextView) mView.findViewById(R.id.list_status);
			
			holder = new ViewHolder();
			holder.new_title(tv_title);
			holder.new_status(tv_status);
			mView.setTag(holder);
		}
		else {
			holder = (ViewHolder) mView.getTag();
		}
		
		//每个列表区的赋值
		Map<String, Object> map = mList.get(position);
		
		final String code2d     = map.get("title").toString();
		String tmpUnit          = (String)map.get("unit");
		// A null or empty unit becomes "1", both in the label and in the value handed to Common on
		// a tap.
		if ((tmpUnit==null)||(tmpUnit.equals(""))) {
			tmpUnit = "1";
		}
		final String unit       = tmpUnit;
		final String spid       = (String)map.get("spid");
		final int idx           = position;
		int status 			    = (Integer)map.get("status");
		final String unit_label = (String)map.get("unit_label");
		
		
		String str_status = "未知";
		String code       = map.get("title").toString();
		// Example: title "ABC", unit_label "x" and unit "2" with status 1 show "S/N:ABC x2" and
		// "就绪". Status 0 shows only the code with "请完善", and any other status shows "未知".
		if (status==0) {
			str_status = "请完善";
		}
		else if (status==1) {
			code = code + " " + unit_label + unit;
			str_status = "就绪";
		}
		
		holder.get_title().setText("S/N:"+code);
		holder.get_status().setText(str_status);

		mView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The shared fields are set before SetCode2D, so that call sees this row's values
				// rather than those of an earlier tap.
				Common.CODE2D = code2d;
				Common.UNIT   = unit;
				Common.SPID   = spid;
				ScanCode2d.SetCode2D();
			}
		});
		
		//长按删除条目
		mView.setOnLongClickListener(new View.OnLongClickListener(){
			public boolean onLongClick(View v) {
				AlertDialog.Builder Dialog=new AlertDialog.Builder(mContext);
				Dialog.setTitle("请确认是否删除?");  
				Dialog.setMessage(" S/N:" + code2d);
				Dialog.setPositiveButton("是",new DialogInterface.OnClickListener(){
				    public void onClick(DialogInterface dialoginterface, int i) {
						DbSql DB = DbSql.GetDatabase(mContext);
						// Single quotes in the code are doubled so that the value stays inside the
						// quoted SQL literal, and every table row with that exact title is
						// deleted.
						DB.SQL("DELETE FROM `code2d` WHERE title='" + code2d.replace("'", "''") + "'");
						// Removal uses the position captured when this view was bound.
						// notifyDataSetChanged then rebinds the rows so their captured positions
						// match the shortened list.
						mList.remove(idx);
						notifyDataSetChanged();
				    }
				});
				Dialog.setNegativeButton("否",null);
				Dialog.show();
				// Returning true consumes the long press, so the plain click listener does not
				// also fire.
				return true;
			}
		});
	
		return mView;
	}

	private class ViewHolder
	{
		private TextView tv_title;
		private TextView tv_status;
		
		public TextView get_title() {
		    return tv_title;
		}
		
		public TextView get_status() {
		    return tv_status;
		}

		
		public void new_title(TextView title) {
		    tv_title = title;
		}
		
		public void new_status(TextView status) {
		    tv_status = status;
		}
	}

}
