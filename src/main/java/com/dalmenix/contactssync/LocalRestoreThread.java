/*
 * Restores contacts from a vCard file on a worker thread owned by a Service. The file is parsed
 * twice: computeTotal runs a counting pass to get the progress total, then run parses it again,
 * hands each Contact to a ContactWriter and reports progress, errors and success through
 * ViewProgress. Whatever the outcome, run releases the wake lock, closes the stream and stops the
 * owning service.
 */
package com.dalmenix.contactssync;

import a_vcard.android.syncml.pim.vcard.VCardException;
import a_vcard.android.syncml.pim.vcard.VCardParser_V30;

import android.app.Service;
import android.util.Log;

import com.shcandroid.ui.ScreenWaker;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * 本地恢复线程
 */
public class LocalRestoreThread extends Thread {

	private Service m_context;
	private File m_file;
	/**
	 * One parser serves both passes, and the per-contact callback calls cancel on it to end the
	 * second parse early.
	 */
	private VCardParser_V30 m_parser = new VCardParser_V30();
	private int m_finished = 0;
	/**
	 * Set only when a contact write fails, so that the success message is skipped.
	 */
	private boolean m_isErr = false;

	public LocalRestoreThread(Service context, File file) {
		this.m_context = context;
		this.m_file = file;
	}

	/**
	 * Opens its own stream so the second pass can start again from the beginning of the file; the
	 * stream is closed even when parsing throws.
	 */
	private int computeTotal() throws IOException, VCardException {
		InputStream in = new BufferedInputStream(new FileInputStream(m_file));
		VCardParserGetCountBuilder builder = new VCardParserGetCountBuilder();
		try {
			m_parser.parse(in, builder);
		} finally {
			in.close();
		}
		return (int) builder.getTotal();
	}

	@Override
	public void run() {
		ScreenWaker waker = ScreenWaker.LockWake(m_context, getClass().getName(), 1);
		InputStream in = null;
		try {
			final int total = computeTotal();
			m_finished = 0;

			in = new BufferedInputStream(new FileInputStream(m_file));
			final ContactWriter writer = new ContactWriter(m_context);
			m_parser.parse(in, "iso-8859-1", new VCardParserBuilder(m_context, new VCardParserBuilder.OnHandleVCard() {

				@Override
				public void handle(Contact ct) {
					// Checked once per contact, so an interrupt from the service takes effect at
					// the next contact the parser delivers.
					if (isInterrupted()) 
					{
						m_parser.cancel();
						ViewProgress.errorOccurred(m_context, "");
						return;
					}
					
					ViewProgress.updateProgress(m_context, ++m_finished, total);
					try {
						writer.combineContact(ct);
					} catch (Exception e) {
						m_isErr = true;
						m_parser.cancel();
						Log.e(getClass().getName(), "", e);
						ViewProgress.errorOccurred(m_context, e.getMessage());
					}
				}
			}));

			if (!m_isErr && !interrupted()) ViewProgress.succeed(m_context, String.format(m_context.getString(R.string.tips_restore_suc_d), m_finished));
		}
		catch (Exception e) 
		{
			Log.e(getClass().getName(), "", e);
			ViewProgress.errorOccurred(m_context, e.getMessage());
		}
		finally 
		{
			if (null != waker) waker.release();
			if (null != in) {
				try {
					in.close();
				} catch (IOException e) {
				}
			}
			m_context.stopSelf();
		}
	}
}
