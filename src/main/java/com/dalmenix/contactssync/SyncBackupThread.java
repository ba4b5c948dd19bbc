/*
 * Sends all device contacts to one network client over a line-based command protocol. process
 * opens a server socket and waits for the client, then sends the version, device model, pseudo ID
 * and contact count. It then streams contacts in batches through sendBatch until the ContactReader
 * runs out, and ends with CMD_BYE. run wraps this in a wake lock, logs any failure, closes the
 * sockets and reader, and always calls the end callback.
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

/**
 * 同步备份线程
 */
public class SyncBackupThread extends Thread {

	private Context m_context;
	private int m_port;
	/**
	 * Called from run's finally block after cleanup, whether the transfer succeeded or not.
	 */
	private Runnable m_onEnd;

	public SyncBackupThread(Context context, int port) {
		m_context = context;
		m_port = port;
	}

	public void setOnEnd(Runnable onEnd) {
		m_onEnd = onEnd;
	}

	private ContactReader m_reader;
	private ScreenWaker m_waker;
	private ServerSocket m_ssock;
	private Socket m_csock;
	private BufferedReader m_sin;
	private BufferedWriter m_sout;

	/**
	 * Sends up to batchSize contacts between CMD_BATCH and CMD_END, then blocks reading commands
	 * until one starts with CMD_BATCH, which acknowledges the batch. Returns false once the reader
	 * is exhausted. If a batch fills exactly as the last contact is sent, it returns true, and the
	 * next call sends an empty batch before returning false.
	 */
	private boolean sendBatch(int batchSize) 
	throws SyncUtil.SocketDataTransferException , SyncUtil.RemoteException 
	{
		SyncUtil.sendCommand(m_sout, SyncUtil.CMD_BATCH, "", true);
		int sent = 0;
		boolean canContinue = false;
		// Skipped contacts do not count toward sent, so one batch may read more than batchSize
		// contacts.
		while (sent < batchSize && (canContinue = m_reader.next())) 
		{
			Contact ct = m_reader.contact();
			
			// contacts without an entity of type 1 are skipped
			if (ct.entities.get(1).size() == 0)
				continue;

			// the type 1 entity is sent first
			SyncUtil.sendCommand(m_sout, SyncUtil.CMD_ENT, SyncContactBuilder.entitySyncString(1, ct.contactId, ct.entities.get(1).get(0)), false);

			// then all other entities
			for (int i = 0; i < ct.entities.size(); ++i) {
				int key = ct.entities.keyAt(i);
				if (1 == key) continue;
				Contact.EntityList elist = ct.entities.valueAt(i);
				for (Contact.Entity ent : elist) {
					SyncUtil.sendCommand(m_sout, SyncUtil.CMD_ENT, SyncContactBuilder.entitySyncString(key, ct.contactId, ent), false);
				}
			}
			++sent;
		}
		SyncUtil.sendCommand(m_sout, SyncUtil.CMD_END, "", true);
		do 
		{
			String cmd = SyncUtil.readCommand(m_sin);
			if (cmd.startsWith(SyncUtil.CMD_BATCH))
				break;
		} while (true);
		return canContinue;
	}

	private void process()
	throws SyncUtil.SocketDataTransferException, SyncUtil.RemoteException 
	{
		try 
		{
			m_ssock = new ServerSocket(m_port);
			// If no client connects within 60 seconds, accept throws and the error is reported as
			// SocketDataTransferException; the accepted socket then gets no read timeout.
			m_ssock.setSoTimeout(60000);
			m_csock = m_ssock.accept();
			m_csock.setSoTimeout(0);
			m_sin = new BufferedReader(new InputStreamReader(m_csock.getInputStream()));
			m_sout = new BufferedWriter(new OutputStreamWriter(m_csock.getOutputStream()));
		} catch (IOException e) {throw new SyncUtil.SocketDataTransferException(e);}

		int version = 0;
		PackageManager pm = m_context.getPackageManager();
		PackageInfo pi;
		try {
			pi = pm.getPackageInfo(m_context.getPackageName(), 0);
			// If the package lookup fails, version 0 is sent.
			version = pi.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
		}
		SyncUtil.sendCommand(m_sout, SyncUtil.CMD_VERSION, String.valueOf(version), true);
		SyncUtil.sendCommand(m_sout, SyncUtil.CMD_DEVICE, Base64Encoder.encode(SyncUtil.getDeviceModel(), "utf-8"), false);
		SyncUtil.sendCommand(m_sout, SyncUtil.CMD_UID, Base64Encoder.encode(SyncUtil.PseudoID(), "utf-8"), false);

		m_reader = new ContactReader(m_context);
		SyncUtil.sendCommand(m_sout, SyncUtil.CMD_COUNT, String.valueOf(m_reader.total()), true);

		while (sendBatch(30))
			;
		SyncUtil.sendCommand(m_sout, SyncUtil.CMD_BYE, "", true);
		// Keeps the connection open for five seconds after CMD_BYE before run closes the sockets.
		try {sleep(5000);} catch (InterruptedException e) {}
	}

	public void run() 
	{
		super.run();
		// Once a client socket has been accepted, calling run again returns at once.
		if (m_csock != null)
			return;
		try {
			m_waker = ScreenWaker.LockWake(m_context, getClass().getName(), 1);
			process();
		} 
		catch (SyncUtil.SocketDataTransferException e) 
		{
			Log.e(getClass().getName(), "", e);
		} 
		catch (SyncUtil.RemoteException e) 
		{
			Log.e(getClass().getName(), "", e);
		}
		catch (Exception e)
		{
			Log.e(getClass().getName(), "", e);
		}
		finally {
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
			if (m_reader != null) {
				m_reader.close();
				m_reader = null;
			}
			if (m_waker != null) m_waker.release();
			
			if (m_onEnd!=null) m_onEnd.run();
		}
	}

}
