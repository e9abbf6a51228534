/*
 * Binds a list of material JSON objects to list rows. It reuses a recycled row when one is given
 * and fills it from the Name and Dosage fields.
 */
package com.miritra.ehongbei.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.miritra.ehongbei.R;

import java.util.List;

import org.json.JSONObject;

/**
 * Materials of a baking's detail: name and dosage per cell.
 */
public class MaterialAdapter extends BaseAdapter {

	private Context mContext;
	private List<JSONObject> lists;

	public MaterialAdapter(Context mContext, List<JSONObject> lists) {
		this.mContext = mContext;
		this.lists = lists;
	}

	@Override
	public int getCount() {
		// A null list shows as empty; the list only asks getItem and getView for positions below
		// this count.
		return lists == null ? 0 : lists.size();
	}

	@Override
	public Object getItem(int position) {
		return lists.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = View.inflate(mContext, R.layout.newbaking_showmaterial_listview_item, null);
		}
		JSONObject material = lists.get(position);
		((TextView) convertView.findViewById(R.id.textview_name)).setText(material.optString("Name"));
		((TextView) convertView.findViewById(R.id.edittext_name)).setText(material.optString("Dosage"));
		return convertView;
	}
}
