/*
 * Screen shown while the sync service runs: it displays the device's Wi-Fi address, starts
 * SyncService, and closes when a finish broadcast arrives. notify_finish sends that broadcast with
 * optional error text, and the receiver shows the error, if there is one, before finishing the
 * activity. The Stop button only stops the service and does not close the screen itself.
 */
package com.dalmenix.contactssync;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.shcandroid.ui.MessageBox;

public class SyncActivity extends Activity {

	/**
	 * Action string of the finish broadcast. The receiver is registered in onCreate and
	 * unregistered in onDestroy, so this activity receives no broadcast sent outside that span.
	 */
	private static final String NOTIFICATION_FINISH = SyncActivity.class.getName() + ".NOTIFICATION_FINISH";
	private TextView m_lbWifiInfo;
	private BroadcastReceiver m_receiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String err = intent.getStringExtra("error");
			if (err != null && !"".equals(err)) {
				MessageBox.exception(SyncActivity.this, getString(R.string.app_name), String.format(getString(R.string.tips_error_occur_s), err));
			}
			finish();
		}

	};

	public static void notify_finish(Context context, String error) {
		Intent intent = new Intent(NOTIFICATION_FINISH);
		intent.putExtra("error", error);
		context.sendBroadcast(intent);
	}

	private String getWifiInfo() {
		WifiManager wifi = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		WifiInfo info = wifi.getConnectionInfo();
		int ip = info.getIpAddress();
		return ip != 0 ? String.format(getString(R.string.lb_sync_wifi_info_s),
				String.format("%d.%d.%d.%d", ip & 255, ip >> 8 & 255, ip >> 16 & 255, ip >> 24 & 255)) : getString(R.string.lb_sync_no_wifi_info);
	}

	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.view_sync);

		m_lbWifiInfo = (TextView) findViewById(R.id.lbWifiInfo);
		m_lbWifiInfo.setText(getWifiInfo());

		registerReceiver(m_receiver, new IntentFilter(NOTIFICATION_FINISH));

		startService(new Intent(this, SyncService.class));

		findViewById(R.id.btnStop).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				stopService(new Intent(SyncActivity.this, SyncService.class));
			}
		});		
	}

	protected void onStart() {
		super.onStart();
	}

	protected void onDestroy() {
		unregisterReceiver(m_receiver);
		super.onDestroy();
	}
}
