/*
 * Runs a foreground service that listens on a fixed TCP port for one-line command URIs and acts on
 * each. onCreate posts the foreground notification and starts ListenThread. ListenThread accepts
 * connections, gives each socket a 15-second read timeout and hands it to a new ClientThread.
 * ClientThread reads one line, parses it as a Uri and uses the scheme as the command: hello
 * replies with the device pseudo ID, while backup and restore start worker threads and pass them
 * the port carried in the URI. onDestroy closes the listener, whose thread then releases its wake
 * lock and calls stopSelf.
 */
package com.dalmenix.contactssync;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.IBinder;
import android.util.Log;

import com.shcandroid.ui.ScreenWaker;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;

public class SyncService extends Service {
	private static final int LISTEN_PORT = 48888;

	/**
	 * Created with the service and started once in onCreate; a Thread can be started only once, so
	 * each service instance needs its own.
	 */
	private ListenThread m_tdListen = new ListenThread();

	@Override
	public IBinder onBind(Intent intent) {
		// Returning null means clients cannot bind; the service only runs when started.
		return null;
	}

    @Override
    public void onCreate() {
        super.onCreate();
        String title = getString(R.string.sync_service_running);
        Notification notification = new Notification(R.drawable.icon, title, System.currentTimeMillis());
        notification.setLatestEventInfo(this, title, title, 
        		PendingIntent.getActivity(this, 
        				0, 
        				new Intent(this, SyncActivity.class), 
        				PendingIntent.FLAG_CANCEL_CURRENT));
       	
        // Notification id 1 keeps the service in the foreground. FLAG_CANCEL_CURRENT replaces any
        // earlier PendingIntent, so tapping it opens SyncActivity with this intent.
        startForeground(1, notification);
        
        m_tdListen.start();
    }
    
    @Override
    public void onDestroy() {
    	// close() both interrupts the listener and closes its socket, which is what wakes a thread
    	// blocked in accept().
    	m_tdListen.close();
    	super.onDestroy();
    }
    
    private class ClientThread extends Thread {
    	private Socket m_csock;
    	
    	public ClientThread( Socket csock ) {
    		m_csock = csock;
    	}
    	
    	@Override
    	public void run() {
    		try {
    			BufferedReader br = new BufferedReader(
    					new InputStreamReader(m_csock.getInputStream())
    					);
    			
    			String line = br.readLine();
    			Uri cmdUri = Uri.parse(line == null ? "" : line);
    			Log.d(getClass().getName(), cmdUri.toString());
    			String cmd = cmdUri.getScheme();
    			
    			if( "hello".equals(cmd) ) {
    				m_csock.getOutputStream().write( String.format("hello:%s\n", SyncUtil.PseudoID()).getBytes());
    				m_csock.getOutputStream().flush();
    				
    				// After the reply is flushed, the socket stays open five more seconds before
    				// it is closed below.
    				try { Thread.sleep(5000);} catch (InterruptedException e) {}
    			} else if( "backup".equals(cmd) ) {
    				//手机联系人备份到PC
    				new SyncBackupThread(SyncService.this, cmdUri.getPort()).start();
    			} else if ("restore".equals(cmd)) {
    				//PC中的联系人恢复到手机
    				new SyncRestoreThread(SyncService.this, cmdUri.getPort()).start();
    			}
    		} catch (IOException e ) {
    			Log.e(SyncService.class.getName(), "", e);
    		}
    		
    		// Reached on every path, including after an IOException, so each client socket is
    		// always closed.
    		try {
    			m_csock.close();
    		} catch (IOException e) {}
    	}
    }

    private class ListenThread extends Thread {
    	private ServerSocket m_ssock;
    	
    	private void process() {
    		try {
				// If binding fails, SyncActivity gets the error message and process() returns, so
				// run() still releases the wake lock and stops the service.
				m_ssock = new ServerSocket(LISTEN_PORT);
				m_ssock.setSoTimeout(0); /* accept without timeout */
    		} catch (IOException e) {
    			Log.e(SyncService.class.getName(), "", e);
    			SyncActivity.notify_finish(SyncService.this, e.getMessage());
				return;
    		}
    		
    		// Accept errors, including the one a closed server socket throws, are only logged; the
    		// loop ends only once the thread is interrupted.
    		while( !isInterrupted() ) {
    			try {
    				Socket csock = m_ssock.accept();
    				csock.setSoTimeout(15000); /* read timeout 15 second */
    				new ClientThread(csock).start();
    			} catch ( IOException e ) {
    				Log.w(SyncService.class.getName(), "", e);
    			}
    		}
    		
    		// A null message reports a normal end of listening, as opposed to the bind error
    		// above.
    		SyncActivity.notify_finish(SyncService.this, null);
    	}
    	
    	@Override
    	public void run() {
    		// The wake lock is held for the whole time the listener runs and is released in the
    		// finally block.
    		ScreenWaker sw = ScreenWaker.LockWake(SyncService.this, getClass().getName(), 1);
			try {
				process();
			} finally {
				sw.release();
				// stopSelf runs however process() ends, so a failed bind also stops the service.
				stopSelf();
			}
    	}
    	
    	public void close() {
    		// Interrupting alone does not unblock accept(); closing the socket makes accept()
    		// throw, and the loop then sees the interrupt flag.
    		interrupt();
    		try {
    			if( m_ssock != null )
    				m_ssock.close();
    		} catch (Exception e) {}
    	}
    }
}
