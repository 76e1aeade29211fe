/*
 * Binds records to rows that each show a checkbox, title and time. The checked state lives in a
 * static map keyed by row position and exposed through getIsSelected. Other code changes the map,
 * and getView only reads it. Because the fields are static, the selection survives a new adapter
 * that is built for the same list object.
 */
package com.valberio.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.valberio.activity.R;
import com.valberio.bean.Record;

import java.util.HashMap;
import java.util.List;

/**
 * 问诊选择病历的适配器，isSelected记录每一行是否选中
 */
public class RecordChooseAdapter extends BaseAdapter {
	/**
	 * Maps a row position to its checked state; a missing key means unchecked.
	 */
	private static HashMap<Integer, Boolean> isSelected;
	/**
	 * The list the current map belongs to, compared by reference, not by contents.
	 */
	private static List<Record> selectedList;
	private List<Record> list;
	private LayoutInflater inflater;

	public RecordChooseAdapter(List<Record> list, Context context) {
		this.list = list;
		inflater = LayoutInflater.from(context);
		// An equal but newly created list still counts as different and starts an empty map.
		if (list != selectedList) {// 同一列表加载下一页时保留已选中的行，未记录的行不选中
			selectedList = list;
			isSelected = new HashMap<Integer, Boolean>();
		}
	}

	/**
	 * Returns the live map, so a caller's changes show on the next getView.
	 */
	public static HashMap<Integer, Boolean> getIsSelected() {
		return isSelected;
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// The holder is stored as the row's tag, so recycled rows skip the findViewById lookups.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = inflater.inflate(R.layout.activity_recordchoose_item, null);
			holder.cb = (CheckBox) convertView.findViewById(R.id.cb);
			holder.tv_title = (TextView) convertView.findViewById(R.id.tv_title);
			holder.tv_time = (TextView) convertView.findViewById(R.id.tv_time);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		holder.tv_title.setText(list.get(position).getTitle());
		holder.tv_time.setText(list.get(position).getTime());
		// Set on every bind, because a recycled row would otherwise keep the previous row's
		// checkbox state; a null entry counts as unchecked.
		holder.cb.setChecked(Boolean.TRUE.equals(isSelected.get(position)));
		return convertView;
	}

	public static class ViewHolder {
		public CheckBox cb;
		TextView tv_title;
		TextView tv_time;
	}
}
