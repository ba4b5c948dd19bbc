/*
 * Serves one PC connection on a given port. It waits up to 60 seconds for the PC to connect, sends
 * the app's version code, the device model and an id, then loops on commands until a bye command
 * arrives. Each batch command is followed by entity lines up to an end command. The lines become
 * Contacts that are combined into the phone's contacts, and a batch reply is sent. One
 * ContactWriter and one GroupMgr serve the whole session. run() closes both sockets and releases
 * the wake lock however the session ends.
 */
package com.dalmenix.contactssync;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.shcandroid.base64.Base64Encoder;
import com.shcandroid.ui.ScreenWaker;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;

/**
 * Sync restore thread: takes the PC's contacts in batches and combines them into the phone's
 */
public class SyncRestoreThread extends Thread {

	private Context m_context;
	private int m_port;

	public SyncRestoreThread(Context context, int port) {
		m_context = context;
		m_port = port;
	}

	private ScreenWaker m_waker;
	private ServerSocket m_ssock;
	private Socket m_csock;
	private BufferedReader m_sin;
	private BufferedWriter m_sout;
	private ContactWriter m_writer;
	private GroupMgr m_groupMgr;

	private void receiveBatch()
	throws SyncUtil.SocketDataTransferException, SyncUtil.RemoteException 
	{
		ArrayList<String> lines = new ArrayList<String>();
		String cmd;
		// Commands other than entity lines are ignored until the end command.
		while (!(cmd = SyncUtil.readCommand(m_sin)).startsWith(SyncUtil.CMD_END)) {
			if (cmd.startsWith(SyncUtil.CMD_ENT))
				lines.add(cmd.substring(SyncUtil.CMD_ENT.length()));
		}
		for (Contact ct : SyncContactBuilder.contactsFromSyncStrings(lines, m_groupMgr))
			m_writer.combineContact(ct);
		// The reply is sent only after every contact of the batch has been combined.
		SyncUtil.sendCommand(m_sout, SyncUtil.CMD_BATCH, "", true);
	}

	private void process()
	throws SyncUtil.SocketDataTransferException, SyncUtil.RemoteException 
	{
		try 
		{
			m_ssock = new ServerSocket(m_port);
			// accept() throws after 60 s without a client, which is wrapped and thrown; the
			// accepted socket then reads without a timeout.
			m_ssock.setSoTimeout(60000);
			m_csock = m_ssock.accept();
			m_csock.setSoTimeout(0);
			m_sin = new BufferedReader(new InputStreamReader(m_csock.getInputStream()));
			m_sout = new BufferedWriter(new OutputStreamWriter(m_csock.getOutputStream()));
		} catch (IOException e) {throw new SyncUtil.SocketDataTransferException(e);}

		// Stays 0 if the package can't be found.
		int version = 0;
		try {
			PackageInfo pi = m_context.getPackageManager().getPackageInfo(m_context.getPackageName(), 0);
			version = pi.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
		}
		SyncUtil.sendCommand(m_sout, SyncUtil.CMD_VERSION, String.valueOf(version), true);
		SyncUtil.sendCommand(m_sout, SyncUtil.CMD_DEVICE, Base64Encoder.encode(SyncUtil.getDeviceModel(), "utf-8"), false);
		SyncUtil.sendCommand(m_sout, SyncUtil.CMD_UID, Base64Encoder.encode(SyncUtil.PseudoID(), "utf-8"), true);

		// Created after the handshake and kept for all batches, so the phone's contacts are read
		// only once per session, at the first combine.
		m_writer = new ContactWriter(m_context);
		m_groupMgr = new GroupMgr(m_context);
		String cmd;
		while (!(cmd = SyncUtil.readCommand(m_sin)).startsWith(SyncUtil.CMD_BYE)) {
			if (cmd.startsWith(SyncUtil.CMD_BATCH))
				receiveBatch();
		}
	}

	public void run() 
	{
		try {
			m_waker = ScreenWaker.LockWake(m_context, getClass().getName(), 1);
			process();
		} 
		catch (Exception e)
		{
			Log.e(getClass().getName(), "", e);
		}
		finally {
			// Closing the sockets also closes the streams under m_sin and m_sout.
			if (m_ssock != null)
				try {
					m_ssock.close();
				} catch (IOException e) {
				}
			if (m_csock != null)
				try {
					m_csock.close();
				} catch (IOException e) {
				}
			if (m_waker != null) m_waker.release();
		}
	}
}
