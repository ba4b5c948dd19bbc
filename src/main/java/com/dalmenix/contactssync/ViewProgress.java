/*
 * Progress view for local transfers. Worker code sends broadcasts through the three static methods
 * with whatever Context it holds. The receiver registered in onCreate either updates a bar and a
 * finished/total label, or, when an error or tips extra arrives, saves both texts, sets RESULT_OK
 * and closes. Stop asks for confirmation, stops LocalTransferService and closes with result 0. The
 * receiver is unregistered in onDestory, so broadcasts after closing are not handled.
 */
package com.dalmenix.contactssync;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.shcandroid.ui.MessageBox;
import com.shcandroid.ui.ViewItem;

/**
 * Shows the progress of a local backup or restore. The worker thread reports through the static
 * methods, by broadcast; on success or error the view closes with RESULT_OK, on stop with 0.
 */
public class ViewProgress extends ViewItem {
	/**
	 * The one action shared by the three senders and the receiver.
	 */
	private static final String NOTIFICATION_PROGRESS = ViewProgress.class.getName() + ".NOTIFICATION_PROGRESS";

	private String m_title;
	private String m_lastErr;
	private String m_succeedTips;
	private ProgressBar m_proProgress;
	private TextView m_lbProgress;

	private BroadcastReceiver m_receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Either extra means the run is over; the other text is then null, so a caller tells
			// success from error by which of lastErr() and succeedTips() is set. An error of "",
			// as sent when a backup is interrupted, still counts.
			if (intent.hasExtra("error") || intent.hasExtra("tips")) {
				m_lastErr = intent.getStringExtra("error");
				m_succeedTips = intent.getStringExtra("tips");
				ViewProgress.this.setResultCode(Activity.RESULT_OK);
				close();
			} else {
				int finished = intent.getIntExtra("finished", 0);
				int total = intent.getIntExtra("total", 0);
				// The max is set on every update, so each message carries its own total; with 2 of
				// 5 done the bar stands at 2 of 5 and the label reads "2/5".
				m_proProgress.setMax(total);
				m_proProgress.setProgress(finished);
				m_lbProgress.setText(finished + "/" + total);
			}
		}
	};

	public ViewProgress(String title) {
		m_title = title;
	}

	public static void updateProgress(Context context, int finished, int total) {
		Intent intent = new Intent(NOTIFICATION_PROGRESS);
		intent.putExtra("finished", finished);
		intent.putExtra("total", total);
		context.sendBroadcast(intent);
	}

	public static void errorOccurred(Context context, String err) {
		Intent intent = new Intent(NOTIFICATION_PROGRESS);
		intent.putExtra("error", err);
		context.sendBroadcast(intent);
	}

	public static void succeed(Context context, String tips) {
		Intent intent = new Intent(NOTIFICATION_PROGRESS);
		intent.putExtra("tips", tips);
		context.sendBroadcast(intent);
	}

	public String lastErr() {
		return m_lastErr;
	}

	public String succeedTips() {
		return m_succeedTips;
	}

	@Override
	protected void onCreate() {
		setContentView(R.layout.view_progress);
		((TextView) findViewById(R.id.lbTitle)).setText(m_title);
		m_proProgress = (ProgressBar) findViewById(R.id.proProgress);
		m_lbProgress = (TextView) findViewById(R.id.lbProgress);

		findViewById(R.id.btnStop).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MessageBox.question(m_context, getString(R.string.app_name), getString(R.string.tips_confirm_stop_cur_op),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								m_context.stopService(new Intent(m_context, LocalTransferService.class));
								// Result 0 marks a stop, apart from the RESULT_OK of a run that
								// finished or failed.
								setResultCode(0);
								close();
							}
						});
			}
		});

		// Broadcasts are not kept, so progress sent before this registration is not shown.
		m_context.registerReceiver(m_receiver, new IntentFilter(NOTIFICATION_PROGRESS));
	}

	@Override
	protected void onDestory() {
		m_context.unregisterReceiver(m_receiver);
	}

	@Override
	protected void onStart() {
	}

	@Override
	protected void onStop() {
	}
}
