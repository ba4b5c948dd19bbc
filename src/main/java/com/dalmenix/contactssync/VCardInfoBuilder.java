/*
 * Converts a Contact into vCard 3.0 bytes. contact2Bytes walks the contact's entities grouped by
 * numeric kind and turns each into a Property: a name, a ParamMap of parameters and a value kept
 * as raw bytes. It collects these in order in a VCard list, and vcard2Bytes then writes them
 * between BEGIN and END lines. Structured values join their parts with ';' and escape any ';'
 * inside a part as "\;", which Property.values() undoes when splitting. The small helpers map
 * Android's type constants to vCard TYPE strings.
 */
package com.dalmenix.contactssync;

import android.provider.ContactsContract.CommonDataKinds;

import com.shcandroid.base64.Base64Encoder;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;

public final class VCardInfoBuilder {
	//不按 nMaxLineLen 折行, 整段输出
	@SuppressWarnings("unused")
	private static byte[] encodeBase64( byte[] bytes, int nMaxLineLen ) {
		return Base64Encoder.encode(bytes).getBytes();
	}
	
	/**
	 * Each property becomes one CRLF-ended line: the name, then ";KEY=VALUE" for each parameter in
	 * HashMap order, which is not fixed, then ':' and the raw value bytes. Property("TEL", "123",
	 * "cell") gives "TEL;TYPE=cell:123". If writing throws an IOException, an empty array is
	 * returned.
	 */
	private static byte[] vcard2Bytes( VCard vc ) {
		ByteArrayOutputStream sout = new ByteArrayOutputStream();
		try {
			sout.write("BEGIN:VCARD\r\n".getBytes());
			
			for( Property pro : vc ) {
				sout.write(pro.name.getBytes());
				Iterator<Map.Entry<String, String>> iter = pro.params.entrySet().iterator();
				while( iter.hasNext() ) {
					Map.Entry<String, String> en = iter.next();
					sout.write( String.format(";%s=%s", en.getKey(), en.getValue()).getBytes() );
				}
				sout.write(':');
				sout.write(pro.value);
				sout.write("\r\n".getBytes());
			}			
			
			sout.write("END:VCARD\r\n".getBytes());
			sout.flush();
		} catch (IOException e) {
			return new byte[0];
		}
		
		return sout.toByteArray();
	}
	
	/**
	 * Unlisted types, such as custom or main, give null; the Property constructor then adds no
	 * TYPE parameter.
	 */
	private static String phoneSubTypeStr( int subType ) {
		String typeStr = null;

		switch(subType) {
		case CommonDataKinds.Phone.TYPE_HOME:  typeStr = "home,voice"; break;
		case CommonDataKinds.Phone.TYPE_WORK: typeStr = "work,voice"; break;
		case CommonDataKinds.Phone.TYPE_FAX_WORK: typeStr = "work,fax"; break;
		case CommonDataKinds.Phone.TYPE_FAX_HOME: typeStr = "home,fax"; break;
		case CommonDataKinds.Phone.TYPE_MOBILE: typeStr = "cell"; break;
		case CommonDataKinds.Phone.TYPE_PAGER: typeStr = "pager"; break;
		case CommonDataKinds.Phone.TYPE_CAR: typeStr = "car"; break;
		case CommonDataKinds.Phone.TYPE_ISDN: typeStr = "isdn"; break;
		case CommonDataKinds.Phone.TYPE_OTHER_FAX: typeStr = "fax"; break;
		}
		
		return typeStr;
	}
	
	/**
	 * Every type other than anniversary, including custom ones, maps to "other".
	 */
	private static String eventSubTypeStr( int subType ) {
		String typeStr = "other";
		if( subType == CommonDataKinds.Event.TYPE_ANNIVERSARY )
			typeStr = "anniversary";
		return typeStr;
	}
	
	/**
	 * Unlisted protocols give null, so the X-IM line is written without a TYPE parameter.
	 */
	private static String imProtocolStr( int proto ) {
		String ret = null;
		switch( proto ) {
		case CommonDataKinds.Im.PROTOCOL_AIM: ret = "aim"; break;
		case CommonDataKinds.Im.PROTOCOL_MSN: ret = "msn"; break;
		case CommonDataKinds.Im.PROTOCOL_YAHOO: ret = "yahoo"; break;
		case CommonDataKinds.Im.PROTOCOL_SKYPE: ret = "skype"; break;
		case CommonDataKinds.Im.PROTOCOL_QQ: ret = "qq"; break;
		case CommonDataKinds.Im.PROTOCOL_GOOGLE_TALK: ret = "googletalk"; break;
		case CommonDataKinds.Im.PROTOCOL_ICQ: ret = "icq"; break;
		case CommonDataKinds.Im.PROTOCOL_JABBER: ret = "jabber"; break;
		case CommonDataKinds.Im.PROTOCOL_NETMEETING: ret = "netmetting"; break;
		}
		
		return ret;
	}
	
	/**
	 * Returns null for unlisted relation types, which leaves out the TYPE parameter.
	 */
	private static String relSubTypeStr( int type ) {
		String ret = null;
		switch( type ) {
		case CommonDataKinds.Relation.TYPE_ASSISTANT: ret = "assistant"; break;
		case CommonDataKinds.Relation.TYPE_BROTHER: ret = "brother"; break;
		case CommonDataKinds.Relation.TYPE_CHILD: ret = "child"; break;
		case CommonDataKinds.Relation.TYPE_DOMESTIC_PARTNER: ret = "dompartner"; break;
		case CommonDataKinds.Relation.TYPE_FATHER: ret = "father"; break;
		case CommonDataKinds.Relation.TYPE_FRIEND: ret = "friend"; break;
		case CommonDataKinds.Relation.TYPE_MANAGER: ret = "manager"; break;
		case CommonDataKinds.Relation.TYPE_MOTHER: ret = "mother"; break;
		case CommonDataKinds.Relation.TYPE_PARENT: ret = "parent"; break;
		case CommonDataKinds.Relation.TYPE_PARTNER: ret = "partner"; break;
		case CommonDataKinds.Relation.TYPE_REFERRED_BY: ret = "ref"; break;
		case CommonDataKinds.Relation.TYPE_RELATIVE: ret = "relative"; break;
		case CommonDataKinds.Relation.TYPE_SISTER: ret = "sister"; break;
		case CommonDataKinds.Relation.TYPE_SPOUSE: ret = "spouse"; break;
		}
		
		return ret;
	}
	
	/**
	 * Anything other than home or work, including other and custom types, is written as "intl".
	 */
	private static String addrSubTypeStr(int subtype) {
		String ret = null;
		switch( subtype ) {
		case CommonDataKinds.StructuredPostal.TYPE_HOME: ret = "home"; break;
		case CommonDataKinds.StructuredPostal.TYPE_WORK: ret = "work"; break;
		default: ret = "intl"; break;
		}
		
		return ret;
	}
	
	private static String websiteSubTypeStr(int subtype) {
		String ret = null;
		switch( subtype ) {
		case CommonDataKinds.Website.TYPE_HOMEPAGE: ret = "homepage"; break;
		case CommonDataKinds.Website.TYPE_BLOG: ret = "blog"; break;
		case CommonDataKinds.Website.TYPE_PROFILE: ret = "profile"; break;
		case CommonDataKinds.Website.TYPE_HOME: ret = "home"; break;
		case CommonDataKinds.Website.TYPE_WORK: ret = "work"; break;
		case CommonDataKinds.Website.TYPE_FTP: ret = "ftp"; break;
		default: ret = "other"; break;
		}
		return ret;
	}
	
	/**
	 * The value is stored as bytes so that already-encoded forms, such as quoted-printable or
	 * Base64, can be put in directly and written unchanged.
	 */
	public static class Property {
		public String name;
		public ParamMap params = new ParamMap();
		public byte[] value;
		
		public Property(String name) {
			this.name = name;
		}
		
		public Property(String name, String value) {
			this(name, value, null, null, null);
		}
		
		public Property(String name, String value, String type) {
			this(name, value, type, null, null);
		}
		
		public Property(String name, String value, String type, String charset) {
			this(name, value, type, charset, null);
		}
		
		/**
		 * A non-empty charset encodes the value in it and records a CHARSET parameter. If that
		 * charset is unsupported, the default charset is used and no CHARSET is recorded. Empty or
		 * null type and encoding add no parameter.
		 */
		public Property(String name, String value, String type, String charset, String encoding) {
			this.name = name;
			if( charset != null && !"".equals(charset) ) {
				try {
					this.value = value.getBytes(charset);
					params.put("CHARSET", charset);
				} catch (UnsupportedEncodingException e) {
					this.value = value.getBytes();
				}
			} else {
				this.value = value.getBytes();
			}
			
			if( type != null && !"".equals(type) ) {
				params.put("TYPE", type);
			}
			
			if( encoding != null && !"".equals(encoding) ) {
				params.put("ENCODING", encoding);
			}
		}
		
		/**
		 * Decodes the value with the CHARSET parameter, if any. ParamMap.get yields "" when it is
		 * absent, and that case uses the default charset.
		 */
		public String toString() {
			String str;
			String charset = params.get("CHARSET");
			if( "".equals(charset) ) {
				str = new String(value);
			} else {
				try {
					str = new String(value, charset);
				} catch ( UnsupportedEncodingException e ) {
					str = new String(value);
				}
			}
			return str;
		}
	
		/**
		 * Splits on each ';' not preceded by a backslash, and a backslash keeps the next character
		 * as is. "a\;b;c" gives ["a;b", "c"], and "a;;b" gives ["a", "", "b"]. A trailing empty
		 * part is dropped, so "a;" gives only ["a"].
		 */
		public ArrayList<String> values() {
			ArrayList<String> lt = new ArrayList<String>();
			String str = toString();
			StringBuilder buf = new StringBuilder();
			
			boolean escaped = false;
			for( char ch : str.toCharArray() ) {
				if( !escaped && ch == '\\' ) {
					escaped = true;
				} else if ( escaped ) {
					escaped = false;
					buf.append(ch);
				} else if ( !escaped && ch == ';' ) {
					lt.add(buf.toString());
					buf = new StringBuilder();
				} else {
					buf.append(ch);
				}
			}
			
			if( buf.length() > 0 ) {
				lt.add(buf.toString());
			}
			
			return lt;
		}
	};
	
	/**
	 * Only get(String) is overridden to return "" for a missing key. A call through a variable
	 * typed as Map, or with an argument typed as Object, still reaches HashMap.get and can return
	 * null.
	 */
	public static class ParamMap extends HashMap<String, String> {
		private static final long serialVersionUID = 4774608598432272308L;

		public String get(String key) {
			String pval = super.get(key);
			if( pval == null )
				pval = "";
			
			return pval;
		}
	};
	
	/**
	 * A linked list, so properties are written in the order they were added.
	 */
	public static class VCard extends LinkedList<Property> {
		private static final long serialVersionUID = -2005820179445593191L;		
	}
	
	/**
	 * VERSION and FN always come first. The numeric kinds in the case labels follow the comments
	 * beside them, and the entities are walked by index over the contact's keys and their lists.
	 */
	public static byte[] contact2Bytes(Contact ct) {
		VCard vc = new VCard();
		
		vc.add( new Property("VERSION", "3.0") );
		
		//summary
		vc.add( new Property("FN", ct.displayName(), null, "UTF-8") );
		
		int ecount = ct.entities.size();
		for( int ei=0; ei<ecount; ++ei ) {
			int mt = ct.entities.keyAt(ei);
			Contact.EntityList eil = ct.entities.valueAt(ei);
			
			for( Contact.Entity en : eil ) {
				Property pro = null;
				
				switch( mt ) {
				case 1: //NAME
					// Writes family;given;middle;prefix;suffix. With family "A", given "B" and the
					// other fields empty, the value is "A;B;;;".
					pro = new Property("N", 
							new StringBuilder(en.getAsString(CommonDataKinds.StructuredName.FAMILY_NAME).replace(";", "\\;"))
								.append(";")
								.append(en.getAsString(CommonDataKinds.StructuredName.GIVEN_NAME).replace(";", "\\;"))
								.append(";")
								.append(en.getAsString(CommonDataKinds.StructuredName.MIDDLE_NAME).replace(";", "\\;"))
								.append(";")
								.append(en.getAsString(CommonDataKinds.StructuredName.PREFIX).replace(";", "\\;"))
								.append(";")
								.append(en.getAsString(CommonDataKinds.StructuredName.SUFFIX).replace(";", "\\;"))
								.toString(), null, "UTF-8" );
			        break;

				case 3: //PHONENUMBER
					// No charset is given, so the number is stored in the default charset and the
					// line has no CHARSET parameter.
					pro = new Property("TEL", en.getAsString(CommonDataKinds.Phone.NUMBER), 
							phoneSubTypeStr(en.getAsInteger(CommonDataKinds.Phone.TYPE)));
					break;
				case 5: //NICKNAME
					pro = new Property("NICKNAME", en.getAsString(CommonDataKinds.Nickname.NAME), null, "UTF-8");
					break;
				case 4: //EMAIL
					pro = new Property("EMAIL", en.getAsString(CommonDataKinds.Email.DATA), "internet");
					break;
				case 6: //EVENT
				{
					// Birthdays become BDAY with no TYPE parameter. Every other event becomes
					// X-EVENT, typed anniversary or other.
					if( CommonDataKinds.Event.TYPE_BIRTHDAY == en.getAsInteger(CommonDataKinds.Event.TYPE) ) {
						pro = new Property("BDAY", Contact.getISODate(en.getAsString(CommonDataKinds.Event.START_DATE)));
					} else {
						pro = new Property("X-EVENT", Contact.getISODate(en.getAsString(CommonDataKinds.Event.START_DATE)), 
								eventSubTypeStr(en.getAsInteger(CommonDataKinds.Event.TYPE)));
					}
				}
					break;
				case 7: //GROUP
					// The group name is read under the key "GroupName", which the Contact entity
					// must carry for groups.
					pro = new Property("CATEGORIES", en.getAsString("GroupName"), null, "UTF-8");
					break;
				case 8: //IM
					pro = new Property("X-IM", en.getAsString(CommonDataKinds.Im.DATA), imProtocolStr(en.getAsInteger(CommonDataKinds.Im.PROTOCOL)), 
							"UTF-8");
					break;
				case 9: //NOTE
				{
					// The note text is encoded to UTF-8 and then to quoted-printable, and the
					// parameters say so. UTF-8 support is required on every Java platform, so the
					// catch is not reached in practice.
					pro = new Property("NOTE");
					pro.params.put("ENCODING", "QUOTED-PRINTABLE");
					pro.params.put("CHARSET", "UTF-8");
					try {
						pro.value = QuotedPrintable.encodeQuotedPrintable(en.getAsString(CommonDataKinds.Note.NOTE).getBytes("UTF-8"));
					} catch (UnsupportedEncodingException e) {

					}
				}
					break;
				case 10: //ORGANIZATION
					// Only company and department are filled, and the trailing ";;" leaves the
					// remaining ORG units empty.
					pro = new Property("ORG", 
							new StringBuilder(en.getAsString(CommonDataKinds.Organization.COMPANY).replace(";", "\\;"))
							.append(";")
							.append(en.getAsString(CommonDataKinds.Organization.DEPARTMENT).replace(";", "\\;"))
							.append(";;")
							.toString(), null, "UTF-8");
					// TITLE is added inside the case, before the ORG property that is added after
					// the switch, so TITLE's line comes first.
					vc.add( new Property("TITLE", en.getAsString(CommonDataKinds.Organization.TITLE), null, "UTF-8") );
					break;
				case 11: //RELATION
					pro = new Property("X-REL", en.getAsString(CommonDataKinds.Relation.NAME), relSubTypeStr(en.getAsInteger(CommonDataKinds.Relation.TYPE)),
							"UTF-8");
					break;
				case 12: //ADDRESS
				{
					// The leading ";;" leaves the first two ADR parts (post office box and
					// extended address) empty. Street, city, region, postcode and country follow
					// and are then quoted-printable encoded as UTF-8.
					pro = new Property("ADR");
					pro.params.put("TYPE", addrSubTypeStr(en.getAsInteger(CommonDataKinds.StructuredPostal.TYPE)));
					pro.params.put("ENCODING", "QUOTED-PRINTABLE");
					pro.params.put("CHARSET", "UTF-8");
					try {
					pro.value = QuotedPrintable.encodeQuotedPrintable(
							new StringBuilder(";;")
								.append(en.getAsString(CommonDataKinds.StructuredPostal.STREET).replace(";", "\\;"))
								.append(";")
								.append(en.getAsString(CommonDataKinds.StructuredPostal.CITY).replace(";", "\\;"))
								.append(";")
								.append(en.getAsString(CommonDataKinds.StructuredPostal.REGION).replace(";", "\\;"))
								.append(";")
								.append(en.getAsString(CommonDataKinds.StructuredPostal.POSTCODE).replace(";", "\\;"))
								.append(";")
								.append(en.getAsString(CommonDataKinds.StructuredPostal.COUNTRY).replace(";", "\\;"))
								.toString()
								.getBytes("UTF-8")
							);
					} catch (UnsupportedEncodingException e) { }
				}
					break;
				case 13: //WEBSITE
					pro = new Property("URL", en.getAsString(CommonDataKinds.Website.URL), websiteSubTypeStr(en.getAsInteger(CommonDataKinds.Website.TYPE)));
					break;
				case 2: //PHOTO
					pro = new Property("PHOTO");
					pro.params.put("ENCODING", "B");
					pro.params.put("TYPE", "JPEG");
					// The 75 has no effect: encodeBase64 always returns the photo as one unbroken
					// Base64 value.
					pro.value = encodeBase64(en.getAsByteArray(CommonDataKinds.Photo.PHOTO), 75);
					break;
				}
				
				// Every entity adds its property here after the switch, including an ORG entity
				// whose TITLE was already added.
				vc.add( pro );
			}
		}
		return vcard2Bytes(vc);
	}
}
