/*
 * Stand-in for the PC companion program of the contacts sync app.
 * It speaks the app's sync protocol over TCP: the phone app is the server,
 * this program is the client (hello, backup to a file, restore from a file).
 */
package com.dalmenix.contactssync.host;

import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.*;

public class PcCompanion {
	static final int DEFAULT_PORT = 48888;
	static final int READ_TIMEOUT_MS = 60_000;
	static final int CONNECT_WAIT_MS = 10_000;
	static final int CONTACTS_PER_BATCH = 30;

	public static void main(String[] args) throws IOException {
		String host = "127.0.0.1";
		int port = DEFAULT_PORT, i = 0;
		for (; i + 1 < args.length && args[i].startsWith("-"); i += 2) {
			if (args[i].equals("-host")) host = args[i + 1];
			else if (args[i].equals("-port")) port = Integer.parseInt(args[i + 1]);
			else usage();
		}
		String cmd = i < args.length ? args[i] : "";
		if (cmd.equals("hello") && i + 1 == args.length) {
			System.out.println(hello(host, port));
		} else if (cmd.equals("backup") && i + 2 == args.length) {
			int[] n = runBackup(host, port, new File(args[i + 1]));
			System.out.println("backup: count " + n[0] + ", received " + n[1] + " entities");
		} else if (cmd.equals("restore") && i + 2 == args.length) {
			int[] n = runRestore(host, port, new File(args[i + 1]));
			System.out.println("restore: sent " + n[1] + " entities of " + n[0] + " contacts");
		} else usage();
	}

	static void usage() {
		System.err.println("usage: PcCompanion [-host H] [-port P] hello | backup FILE | restore FILE");
		System.exit(2);
	}

	/** Sends hello:// and returns the answer line ("hello:<id>"). */
	public static String hello(String host, int port) throws IOException {
		try (Socket s = new Socket(host, port)) {
			s.setSoTimeout(READ_TIMEOUT_MS);
			send(s, "hello://");
			String line = reader(s).readLine();
			if (line == null) throw new EOFException("no answer to hello");
			return line;
		}
	}

	/** Receives all entities from the app into file, one per line; returns {$count value, entity lines received}. */
	public static int[] runBackup(String host, int port, File file) throws IOException {
		int dataPort = freePort(), count = -1, ents = 0;
		try (Socket ctl = new Socket(host, port)) {
			send(ctl, "backup://" + host + ":" + dataPort);
			try (Socket s = connectRetry(host, dataPort);
					Writer out = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8)) {
				BufferedReader in = reader(s);
				for (String line; ; ) {
					line = in.readLine();
					if (line == null) throw new EOFException("connection closed before $bye:");
					if (line.startsWith("$error:")) throw new IOException(decode(line.substring(7)));
					if (line.startsWith("$count:")) count = Integer.parseInt(line.substring(7).trim());
					else if (line.startsWith("$ent:")) { out.write(line.substring(5)); out.write('\n'); ents++; }
					else if (line.startsWith("$end:")) send(s, "$batch:"); // acknowledge the batch
					else if (line.startsWith("$bye:")) break;
					// $version:, $device:, $uid:, $batch: need nothing
				}
			}
		}
		return new int[] { count, ents };
	}

	/** Sends the lines of file back to the app; returns {contacts sent, entity lines sent}. */
	public static int[] runRestore(String host, int port, File file) throws IOException {
		// group the file's lines by contact (consecutive lines sharing CONTACTID)
		List<List<String>> contacts = new ArrayList<>();
		String lastId = null;
		for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
			if (line.isEmpty()) continue;
			String id = contactId(line);
			if (!id.equals(lastId)) contacts.add(new ArrayList<>());
			contacts.get(contacts.size() - 1).add(line);
			lastId = id;
		}
		int dataPort = freePort(), ents = 0;
		try (Socket ctl = new Socket(host, port)) {
			send(ctl, "restore://" + host + ":" + dataPort);
			try (Socket s = connectRetry(host, dataPort)) {
				BufferedReader in = reader(s);
				// skip the header up to and including $uid:
				for (String line; !(line = readLine(in)).startsWith("$uid:"); ) { }
				Writer out = new OutputStreamWriter(s.getOutputStream(), StandardCharsets.UTF_8);
				for (int c = 0; c < contacts.size(); c += CONTACTS_PER_BATCH) {
					out.write("$batch:\n");
					for (List<String> contact : contacts.subList(c, Math.min(c + CONTACTS_PER_BATCH, contacts.size())))
						for (String line : contact) { out.write("$ent:" + line + "\n"); ents++; }
					out.write("$end:\n");
					out.flush();
					// wait for the app's acknowledgement
					for (String line; !(line = readLine(in)).startsWith("$batch:"); ) { }
				}
				out.write("$bye:\n");
				out.flush();
			}
		}
		return new int[] { contacts.size(), ents };
	}

	/** CONTACTID is the second comma-separated field of "KEY,CONTACTID,...". */
	static String contactId(String line) {
		int a = line.indexOf(','), b = a < 0 ? -1 : line.indexOf(',', a + 1);
		return b < 0 ? line : line.substring(a + 1, b);
	}

	/** Reads one line; EOF and $error: become IOExceptions. */
	static String readLine(BufferedReader in) throws IOException {
		String line = in.readLine();
		if (line == null) throw new EOFException("connection closed by the app");
		if (line.startsWith("$error:")) throw new IOException(decode(line.substring(7)));
		return line;
	}

	static String decode(String b64) {
		try {
			return new String(Base64.getMimeDecoder().decode(b64.trim()), StandardCharsets.UTF_8);
		} catch (IllegalArgumentException e) {
			return b64; // not base64: pass it on as is
		}
	}

	static int freePort() throws IOException {
		try (ServerSocket ss = new ServerSocket(0)) {
			return ss.getLocalPort();
		}
	}

	/** The app opens its listening socket with some delay: retry for a while. */
	static Socket connectRetry(String host, int port) throws IOException {
		long deadline = System.currentTimeMillis() + CONNECT_WAIT_MS;
		while (true) {
			try {
				Socket s = new Socket(host, port);
				s.setSoTimeout(READ_TIMEOUT_MS);
				return s;
			} catch (ConnectException e) {
				if (System.currentTimeMillis() > deadline) throw e;
				try { Thread.sleep(200); } catch (InterruptedException ie) { throw new InterruptedIOException(); }
			}
		}
	}

	static BufferedReader reader(Socket s) throws IOException {
		return new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
	}

	static void send(Socket s, String line) throws IOException {
		OutputStream o = s.getOutputStream();
		o.write((line + "\n").getBytes(StandardCharsets.UTF_8));
		o.flush();
	}
}
