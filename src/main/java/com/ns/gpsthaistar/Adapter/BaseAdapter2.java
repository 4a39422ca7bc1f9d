/*
 * Feeds a list view with one row per entry of the plate list given to the constructor. Each row is
 * inflated from the tracking row layout and shows the entry's text in its plate TextView.
 */
package com.ns.gpsthaistar.Adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ns.gpsthaistar.R;

import java.util.ArrayList;

public class BaseAdapter2 extends BaseAdapter {
	private Activity activity;
	/**
	 * Static, so the list from the most recently constructed adapter is the one every instance
	 * reads in getCount and getView.
	 */
	private static ArrayList notice, arr_plate_no;
	private static LayoutInflater inflater = null;

	public BaseAdapter2(Activity activity, ArrayList arr_plate_no, ArrayList notice) {
		this.activity = activity;
		BaseAdapter2.arr_plate_no = arr_plate_no;
		inflater = (LayoutInflater) this.activity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public int getCount() {
		return arr_plate_no.size();
	}

	public Object getItem(int position) {
		// Returns the index itself rather than the list element, so callers get an Integer equal
		// to position.
		return position;
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;

		// A new row is inflated only when the list view has no recycled row to hand back;
		// otherwise the recycled row's TextView is overwritten.
		if (view == null) {
			view = inflater.inflate(R.layout.activity_tracking_lv, null);
		}

		TextView tv_plate_no = (TextView) view.findViewById(R.id.tv_plate_no);

		tv_plate_no.setText(arr_plate_no.get(position).toString());

		return view;
	}

}
