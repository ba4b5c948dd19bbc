/*
 * Holds the helpers for the line protocol: each message is one newline-ended line that starts with
 * a "$name:" prefix, followed by its payload. readCommand reads a line, turns end of stream or I/O
 * failure into SocketDataTransferException and a peer-sent error line into RemoteException.
 * sendCommand and sendContentLine write lines, with flushing left to the caller. It also builds
 * device identification strings, and SyncService sends PseudoID in its hello reply.
 */
package com.dalmenix.contactssync;

import android.os.Build;

import com.shcandroid.base64.Base64Decoder;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;

public class SyncUtil {
	/**
	 * These prefixes begin a line, and the payload follows the colon directly, as in "$count:12".
	 */
	public static final String CMD_UNGROUP = "$ungroup:";
	
	public static final String CMD_ERROR = "$error:";
	public static final String CMD_COUNT = "$count:";
	public static final String CMD_ENT   = "$ent:";
	public static final String CMD_UID   = "$uid:";
	public static final String CMD_ATTA  = "$atta:";
	public static final String CMD_DEVICE = "$device:";
	public static final String CMD_DEL 	  = "$del:";
	public static final String CMD_END	  = "$end:";
	public static final String CMD_BATCH  = "$batch:";
	public static final String CMD_VERSION = "$version:";
	public static final String CMD_BYE	  = "$bye:";
	
	/**
	 * Signals a transport failure: end of stream or a wrapped IOException from reading or writing.
	 */
	public static class SocketDataTransferException extends Exception {
		private static final long serialVersionUID = 9075281085328545585L;

		public SocketDataTransferException(String detailMessage, Throwable throwable) {
			super(detailMessage, throwable);
		}

		public SocketDataTransferException(String detailMessage) {
			super(detailMessage);
		}

		public SocketDataTransferException(Throwable throwable) {
			super(throwable);
		}
		
	}
	
	public static class LocalException extends Exception {
		private static final long serialVersionUID = 846604312343397328L;

		public LocalException(String detailMessage) {
			super(detailMessage);
		}

		public LocalException(String detailMessage, Throwable throwable) {
			super(detailMessage, throwable);
		}
	}
	
	/**
	 * Carries the decoded error text that the peer sent in a "$error:" line.
	 */
	public static class RemoteException extends Exception {
		private static final long serialVersionUID = -2028480938134591823L;

		public RemoteException( String msg ) {
			super(msg);
		}
	}
	
	/**
	 * Returns the whole line with its prefix intact, so callers match it with startsWith and strip
	 * the prefix themselves.
	 */
	public static String readCommand( BufferedReader sin ) throws SocketDataTransferException, RemoteException {
		String cmd;
		try {
			cmd = sin.readLine();
			
			if( cmd == null )
				throw new SocketDataTransferException("Null command.");

			// The error payload is Base64 of UTF-8 text; it is decoded before being thrown, so an
			// error line never reaches the caller as a normal command.
			if( cmd.startsWith(SyncUtil.CMD_ERROR) ) {
				//处理错误
				throw new RemoteException( Base64Decoder.decode(cmd.substring(SyncUtil.CMD_ERROR.length()), "utf-8") );
			}
		} catch (IOException e) {
			throw new SocketDataTransferException(e);
		}
		
		return cmd;
	}
	
	/**
	 * A null cmd writes only subStr and the newline. Passing flush as false lets a caller buffer
	 * several lines and flush once at the end.
	 */
	public static void sendCommand( BufferedWriter sout, String cmd, String subStr, boolean flush ) throws SocketDataTransferException {
		try {
			if( cmd != null )
				sout.write( cmd );
			sout.write(subStr);
			sout.write("\n");
			if( flush )
				sout.flush();
		} catch ( IOException e ) {
			throw new SocketDataTransferException(e);
		}
	}
	
	public static void sendContentLine( BufferedWriter sout, String subStr, boolean flush ) throws SocketDataTransferException {
		sendCommand(sout, null, subStr, flush);
	}
	
	/**
	 * Tries the model, then the SDK level string, and finally a fixed name, so the result is never
	 * null or empty.
	 */
	public static String getDeviceModel() {
		String deviceNameString = Build.MODEL;
		if( deviceNameString == null || deviceNameString.equalsIgnoreCase("") )
			deviceNameString = Build.VERSION.SDK;
		if( deviceNameString == null || deviceNameString.equalsIgnoreCase("") )
			deviceNameString = "Android Device";
		return deviceNameString;
	}
	
    
	//ID由"35"加上各Build字段字符串长度模10的数字依次拼接而成
	//field: BOARD, BRAND, CPU_ABI, DEVICE, DISPLAY, HOST, ID, MANUFACTURER, MODEL, PRODUCT, TAGS, TYPE, USER
	public static String  PseudoID() {
		// Concatenation runs left to right from a String, so each "% 10" result is appended as one
		// digit rather than summed; the ID is always "35" plus 13 digits. A 12-character field,
		// for example, adds the digit 2.
		return "35" +
				Build.BOARD.length() % 10 +	//主板
				Build.BRAND.length() % 10 + //品牌
				Build.CPU_ABI.length() % 10 + //cpu名
				Build.DEVICE.length() % 10 + //设备
				Build.DISPLAY.length() % 10 +
				Build.HOST.length() % 10 + //主机
				Build.ID.length() % 10 +
				Build.MANUFACTURER.length() % 10 + //厂商
				Build.MODEL.length() % 10 + //手机型号
				Build.PRODUCT.length() % 10 + //产品名
				Build.TAGS.length() % 10 + //标签
				Build.TYPE.length() % 10 + //类型
				Build.USER.length() % 10 ; //用户
	}
	
}
