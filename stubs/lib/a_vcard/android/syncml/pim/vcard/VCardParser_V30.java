/* Stand-in for the a_vcard library (not served by any registry): a small line-based vCard parser. */
package a_vcard.android.syncml.pim.vcard;

import a_vcard.android.syncml.pim.VBuilder;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Parses vCard text and reports it to a {@link VBuilder}. Values are handed on undecoded.
 */
public class VCardParser_V30 {
	// Default charset: iso-8859-1, so raw bytes reach the builder unchanged as chars 0..255.
	private static final String DEFAULT_CHARSET = "iso-8859-1";

	private BufferedReader m_reader;
	private String m_pending;
	private volatile boolean m_cancelled;

	public VCardParser_V30() {
	}

	public boolean parse(InputStream is, VBuilder builder) throws IOException, VCardException {
		return parse(is, DEFAULT_CHARSET, builder);
	}

	/**
	 * Returns true when the stream was parsed to its end, false when {@link #cancel()} stopped it.
	 */
	public boolean parse(InputStream is, String charset, VBuilder builder) throws IOException, VCardException {
		m_cancelled = false;
		m_reader = new BufferedReader(new InputStreamReader(is, charset));
		m_pending = null;
		try {
			builder.start();
			boolean inRecord = false;
			String line;
			while (!m_cancelled && (line = nextLine()) != null) {
				if (line.trim().isEmpty()) {
					continue;
				}
				if (!inRecord) {
					if (!isTag(line, "BEGIN")) {
						throw new VCardException("Expected BEGIN:VCARD, got: " + line);
					}
					inRecord = true;
					builder.startRecord("VCARD");
				} else if (isTag(line, "END")) {
					inRecord = false;
					builder.endRecord();
				} else if (isTag(line, "BEGIN")) {
					throw new VCardException("Nested BEGIN:VCARD is not supported");
				} else {
					handleProperty(line, builder);
				}
			}
			if (!m_cancelled && inRecord) {
				throw new VCardException("End of stream inside a vCard (END:VCARD missing)");
			}
			builder.end();
			return !m_cancelled;
		} finally {
			m_reader = null;
			m_pending = null;
		}
	}

	/** Stops a running parse before the next line; may be called from a builder callback. */
	public void cancel() {
		m_cancelled = true;
	}

	/** True for "BEGIN:VCARD" / "END:VCARD" (tag given), ignoring case and surrounding blanks. */
	private static boolean isTag(String line, String tag) {
		int colon = line.indexOf(':');
		return colon >= 0 && line.substring(0, colon).trim().equalsIgnoreCase(tag)
				&& line.substring(colon + 1).trim().equalsIgnoreCase("VCARD");
	}

	private String readRaw() throws IOException {
		if (m_pending != null) {
			String s = m_pending;
			m_pending = null;
			return s;
		}
		return m_reader.readLine();
	}

	private String peekRaw() throws IOException {
		if (m_pending == null) {
			m_pending = m_reader.readLine();
		}
		return m_pending;
	}

	/**
	 * Reads one logical line: unfolds lines starting with space or tab, and joins quoted-printable
	 * soft line breaks (a QP value ending in '=') with "\r\n".
	 */
	private String nextLine() throws IOException {
		String first = readRaw();
		if (first == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder(first);
		String next;
		while ((next = peekRaw()) != null) {
			if (sb.length() > 0 && sb.charAt(sb.length() - 1) == '=' && isQuotedPrintable(sb.toString())) {
				sb.append("\r\n").append(readRaw());
			} else if (!next.isEmpty() && (next.charAt(0) == ' ' || next.charAt(0) == '\t')) {
				sb.append(readRaw(), 1, next.length());
			} else {
				break;
			}
		}
		return sb.toString();
	}

	/** True when the line has a value and its header carries ENCODING=QUOTED-PRINTABLE. */
	private static boolean isQuotedPrintable(String line) {
		int colon = indexOutsideQuotes(line, ':');
		if (colon < 0) {
			return false;
		}
		List<String> segs = split(line.substring(0, colon), ';', false);
		for (int i = 1; i < segs.size(); i++) {
			String seg = segs.get(i);
			int eq = seg.indexOf('=');
			if (eq >= 0 && seg.substring(0, eq).trim().equalsIgnoreCase("ENCODING")
					&& seg.substring(eq + 1).trim().equalsIgnoreCase("QUOTED-PRINTABLE")) {
				return true;
			}
		}
		return false;
	}

	private void handleProperty(String line, VBuilder builder) throws VCardException {
		int colon = indexOutsideQuotes(line, ':');
		if (colon < 0) {
			throw new VCardException("No ':' in property line: " + line);
		}
		List<String> segs = split(line.substring(0, colon), ';', false);
		String name = segs.get(0).trim();
		int dot = name.lastIndexOf('.');
		String group = dot >= 0 ? name.substring(0, dot) : null;
		name = name.substring(dot + 1);
		if (name.isEmpty()) {
			throw new VCardException("Empty property name: " + line);
		}

		builder.startProperty();
		if (group != null && !group.isEmpty()) {
			builder.propertyGroup(group);
		}
		builder.propertyName(name.toUpperCase(Locale.ROOT));
		for (int i = 1; i < segs.size(); i++) {
			String seg = segs.get(i).trim();
			if (seg.isEmpty()) {
				continue;
			}
			int eq = indexOutsideQuotes(seg, '=');
			// A bare parameter such as ";HOME" is a TYPE value.
			builder.propertyParamType(eq < 0 ? "TYPE" : seg.substring(0, eq).trim().toUpperCase(Locale.ROOT));
			for (String v : split(seg.substring(eq + 1), ',', true)) {
				builder.propertyParamValue(v);
			}
		}
		builder.propertyValues(splitValue(line.substring(colon + 1)));
		builder.endProperty();
	}

	/** Splits at unescaped ';'. "\;" becomes ';', other backslash pairs stay as they are. */
	private static List<String> splitValue(String value) {
		List<String> out = new ArrayList<>();
		StringBuilder cur = new StringBuilder();
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			if (c == '\\' && i + 1 < value.length()) {
				char n = value.charAt(++i);
				if (n != ';') {
					cur.append('\\');
				}
				cur.append(n);
			} else if (c == ';') {
				out.add(cur.toString());
				cur.setLength(0);
			} else {
				cur.append(c);
			}
		}
		out.add(cur.toString());
		return out;
	}

	/** Index of the first c not inside double quotes, or -1. */
	private static int indexOutsideQuotes(String s, char c) {
		boolean quoted = false;
		for (int i = 0; i < s.length(); i++) {
			char ch = s.charAt(i);
			if (ch == '"') {
				quoted = !quoted;
			} else if (ch == c && !quoted) {
				return i;
			}
		}
		return -1;
	}

	/** Splits s at sep outside double quotes; the quotes themselves are dropped if strip is set. */
	private static List<String> split(String s, char sep, boolean strip) {
		List<String> out = new ArrayList<>();
		StringBuilder cur = new StringBuilder();
		boolean quoted = false;
		for (int i = 0; i < s.length(); i++) {
			char ch = s.charAt(i);
			if (ch == '"') {
				quoted = !quoted;
				if (!strip) {
					cur.append(ch);
				}
			} else if (ch == sep && !quoted) {
				out.add(cur.toString());
				cur.setLength(0);
			} else {
				cur.append(ch);
			}
		}
		out.add(cur.toString());
		return out;
	}
}
