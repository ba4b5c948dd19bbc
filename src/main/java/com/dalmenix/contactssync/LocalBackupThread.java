/*
 * Runs a backup on its own thread for a Service. It reads contacts one by one with ContactReader,
 * appends each contact's vCard bytes from VCardInfoBuilder to the file, and reports progress,
 * success or error to ViewProgress by broadcast. Whatever the outcome, the finally block releases
 * the wake lock, closes the reader and the file, and stops the service.
 */
package com.dalmenix.contactssync;

import android.app.Service;
import android.util.Log;

import com.shcandroid.ui.ScreenWaker;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Local backup thread: writes every contact into a vCard file
 */
public class LocalBackupThread extends Thread {

	private Service m_context;
	private File m_file;

	public LocalBackupThread(Service context, File file) {
		this.m_context = context;
		this.m_file = file;
	}

	@Override
	public void run() {
		ScreenWaker waker = ScreenWaker.LockWake(m_context, getClass().getName(), 1);
		ContactReader reader = null;
		OutputStream out = null;
		try {
			reader = new ContactReader(m_context);
			out = new BufferedOutputStream(new FileOutputStream(m_file));
			final int total = reader.total();
			int finished = 0;
			while (reader.next()) {
				// interrupted() also clears the flag; a stop reports an error with empty text so
				// the progress view closes, and finally still runs.
				if (interrupted()) {
					ViewProgress.errorOccurred(m_context, "");
					return;
				}
				out.write(VCardInfoBuilder.contact2Bytes(reader.contact()));
				ViewProgress.updateProgress(m_context, ++finished, total);
			}
			out.close();
			// Nulling the stream after a successful close keeps finally from closing it a second
			// time.
			out = null;
			ViewProgress.succeed(m_context, String.format(m_context.getString(R.string.tips_backup_suc_d_to_s), finished, m_file.getAbsolutePath()));
		}
		catch (Exception e) 
		{
			Log.e(getClass().getName(), "", e);
			ViewProgress.errorOccurred(m_context, e.getMessage());
		}
		finally 
		{
			if (null != waker) waker.release();
			if (null != reader) reader.close();
			if (null != out) {
				try {
					out.close();
				} catch (IOException e) {
				}
			}
			m_context.stopSelf();
		}
	}
}
