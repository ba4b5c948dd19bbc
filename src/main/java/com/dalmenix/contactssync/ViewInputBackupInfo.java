/*
 * Form view that asks for a backup file name. OK trims the text and, when it isn't blank, stores
 * it, sets RESULT_OK and closes; a blank name shows a message box and keeps the view open. The
 * caller reads fileName() after close, and it is null unless OK succeeded.
 */
package com.dalmenix.contactssync;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;

import com.shcandroid.ui.MessageBox;
import com.shcandroid.ui.ViewItem;

/**
 * Asks for the name of the backup file. OK closes it with RESULT_OK.
 */
public class ViewInputBackupInfo extends ViewItem {
	private String m_fileName;

	@Override
	protected void onCreate() {
		setContentView(R.layout.view_save);

		findViewById(R.id.btnOK).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String name = ((EditText) findViewById(R.id.txtFileName)).getText().toString().trim();
				if ("".equals(name)) {
					MessageBox.exception(m_context, getString(R.string.app_name), getString(R.string.tips_no_file_name));
					return;
				}
				m_fileName = name;
				setResultCode(Activity.RESULT_OK);
				close();
			}
		});
	}

	public String fileName() {
		return m_fileName;
	}

	@Override
	protected void onDestory() {
	}

	@Override
	protected void onStart() {
	}

	@Override
	protected void onStop() {
	}
}
