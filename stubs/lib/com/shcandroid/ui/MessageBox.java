/* Stand-in for the com.shcandroid library (not served by any registry): simple alert dialogs. */
package com.shcandroid.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

public final class MessageBox {
	public static void alert(Context context, String title, String msg) {
		new AlertDialog.Builder(context).setTitle(title).setMessage(msg)
				.setPositiveButton(android.R.string.ok, null).show();
	}

	public static void exception(Context context, String title, String msg) {
		new AlertDialog.Builder(context).setTitle(title).setMessage(msg)
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setPositiveButton(android.R.string.ok, null).show();
	}

	/** Asks a yes/no question; onYes is called when the user answers yes. */
	public static void question(Context context, String title, String msg, DialogInterface.OnClickListener onYes) {
		new AlertDialog.Builder(context).setTitle(title).setMessage(msg)
				.setPositiveButton(android.R.string.ok, onYes)
				.setNegativeButton(android.R.string.cancel, null).show();
	}
}
