/*
 * A ListView adapter that owns its own list of search results; the list grows only through
 * addDevice and nothing here removes entries.
 */
package com.td.three.mmb.pay.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.landicorp.robert.comm.api.DeviceInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * The readers a device search found, one row each (name and address). A reader reported twice is
 * listed once.
 */
public class DeviceListAdapter extends BaseAdapter {
	private final Context context;
	private final List<DeviceInfo> devices = new ArrayList<DeviceInfo>();

	public DeviceListAdapter(Context context) {
		this.context = context;
	}

	public void addDevice(DeviceInfo info) {
		// A linear scan by identifier; an entry whose identifier is null never matches, so readers
		// without an identifier are always added.
		for (DeviceInfo d : devices) {
			if (d.getIdentifier() != null && d.getIdentifier().equals(info.getIdentifier())) {
				return;
			}
		}
		devices.add(info);
		// Only an actual addition refreshes the list.
		notifyDataSetChanged();
	}

	public DeviceInfo getDevice(int position) {
		return devices.get(position);
	}

	@Override
	public int getCount() {
		return devices.size();
	}

	@Override
	public Object getItem(int position) {
		return devices.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled row is reused only if it is a TextView; otherwise a new one is created.
		TextView view = convertView instanceof TextView ? (TextView) convertView : new TextView(context);
		// The padding is in pixels and is set again on every bind.
		view.setPadding(24, 24, 24, 24);
		DeviceInfo info = devices.get(position);
		view.setText(info.getName() + "\n" + info.getIdentifier());
		return view;
	}
}
