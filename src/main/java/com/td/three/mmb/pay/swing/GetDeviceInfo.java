/*
 * Lists nearby card readers and lets the user pick one to replace the stored device. onCreate
 * starts a search on the reader SDK's LandiMPos, each reported device with a name is added to the
 * list adapter, and discoverComplete hides the progress bar. Tapping a row stops the search, saves
 * the chosen DeviceInfo in both PayConstants and the shared preferences, opens
 * ResetSecretKeyActivity and closes this screen. Leaving by the stop button or back also ends the
 * search, in onDestroy.
 */
package com.td.three.mmb.pay.swing;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.landicorp.android.mpos.reader.LandiMPos;
import com.landicorp.robert.comm.api.CommunicationManagerBase;
import com.landicorp.robert.comm.api.DeviceInfo;
import com.td.three.mmb.pay.adapter.DeviceListAdapter;
import com.td.three.mmb.pay.config.PayConstants;
import com.td.three.mmb.pay.net.AppContext;
import com.td.three.mmb.pay.view.BaseActivity;
import com.td.three.mmb.pay.view.ResetSecretKeyActivity;
import com.td.three.mmb.pay.view.common.CommonTitleBar;
import com.xyf.app.ts.pay.R;

/**
 * Choosing the reader again (action "rechoose" from ResetSecretKeyActivity): searches for readers,
 * keeps the one picked as the bound reader's device and goes back to the key reset with it.
 */
public class GetDeviceInfo extends BaseActivity implements AdapterView.OnItemClickListener,
		CommunicationManagerBase.DeviceSearchListener {
	private DeviceListAdapter adapter;
	private ProgressBar progressBar;
	private LandiMPos reader;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bluetooth_bind);
		((CommonTitleBar) findViewById(R.id.titlebar_bindpos)).setActName("选择设备").setCanClickDestory(this, true);
		ListView listview = (ListView) findViewById(R.id.equ_man_listview);
		progressBar = (ProgressBar) findViewById(R.id.equ_man_progressbar);
		adapter = new DeviceListAdapter(this);
		listview.setAdapter(adapter);
		listview.setOnItemClickListener(this);
		findViewById(R.id.equ_man_stop_search_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		progressBar.setVisibility(View.VISIBLE);
		reader = LandiMPos.getInstance(getApplicationContext());
		// The last argument, 60 * 1000L, is 60 seconds expressed in milliseconds.
		reader.startSearchDev(this, true, true, 60 * 1000L);
	}

	@Override
	public void discoverOneDevice(DeviceInfo devinfo) {
		// Devices reported without a name are never listed, so they cannot be chosen.
		if (devinfo.getName() != null) adapter.addDevice(devinfo);
	}

	@Override
	public void discoverComplete() {
		progressBar.setVisibility(View.INVISIBLE);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The search is stopped before the device is used; onDestroy stops it again when this
		// screen closes.
		reader.stopSearchDev();
		DeviceInfo chosen = adapter.getDevice(position);
		PayConstants.deviceInfo = chosen;
		AppContext.sharedPref.putDeviceInfo(chosen);
		// No result is returned; the choice travels only through PayConstants.deviceInfo and the
		// device info stored just above.
		startActivity(new Intent(this, ResetSecretKeyActivity.class));
		finish();
	}

	@Override
	protected void onDestroy() {
		reader.stopSearchDev();
		super.onDestroy();
	}
}
