/*
 * Turns the events of a vCard parser into Contact objects, one per record, and hands each one to a
 * callback. The parser calls startRecord, then for each property calls propertyName, any pairs of
 * propertyParamType and propertyParamValue, then propertyValues and endProperty, and finally calls
 * endRecord. Between these calls the builder keeps the current record, the current property and
 * the pending parameter in fields, so one instance can follow only one stream of events at a time.
 * propertyValues decodes the raw value into bytes and endProperty adds the property to the card.
 * endRecord maps each property name it knows to an Entity in the Contact's numbered entity lists.
 */
package com.dalmenix.contactssync;

import a_vcard.android.syncml.pim.VBuilder;

import android.content.Context;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Event;
import android.provider.ContactsContract.CommonDataKinds.Im;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Relation;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.CommonDataKinds.Website;
import android.util.Log;

import com.dalmenix.contactssync.Contact.Entity;
import com.dalmenix.contactssync.VCardInfoBuilder.Property;
import com.dalmenix.contactssync.VCardInfoBuilder.VCard;
import com.shcandroid.base64.Base64Decoder;
import com.shcandroid.security.Security;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class VCardParserBuilder implements VBuilder {

    /**
     * Receives the Contact built by endRecord, once per record, after all of that record's
     * properties have been mapped.
     */
    public interface OnHandleVCard {
	public void handle(Contact ct);
    }

    /**
     * Card for the record in progress. It is null before startRecord and after endRecord, so
     * endProperty drops any property that arrives outside a record.
     */
    private VCard m_curCard;
    /**
     * Property between propertyName and endProperty. The parameter and value methods only write
     * into it while it is non-null.
     */
    private Property m_curPro;
    /**
     * Name of the parameter whose values are still being gathered. It is written into
     * m_curPro.params only when the next parameter starts or when propertyValues arrives.
     */
    private String m_curParam;
    /**
     * Values gathered so far for m_curParam, joined with commas.
     */
    private StringBuilder m_curParamVal;
    private Context m_context;
    private OnHandleVCard m_onHandleVCard;
    private GroupMgr m_groupMgr;

    /**
     * The GroupMgr is built once here from the context, and endRecord reuses it to turn each
     * CATEGORIES value into a group id.
     */
    public VCardParserBuilder(Context context, OnHandleVCard onHandleVCard) {
	this.m_context = context;
	this.m_groupMgr = new GroupMgr(m_context);
	this.m_onHandleVCard = onHandleVCard;
    }

    @Override
    public void start() {
    }

    @Override
    public void startRecord(String type) {
	// A fresh card for each record; nothing carries over, because endRecord cleared the previous
	// card.
	m_curCard = new VCard();
    }

    @Override
    public void startProperty() {

    }

    @Override
    public void propertyGroup(String group) {
    }

    @Override
    public void propertyName(String name) {
	// Replaces m_curPro, so a property that never reached endProperty is dropped here.
	m_curPro = new Property(name);
    }

    @Override
    public void propertyParamType(String pname) {
	// Flushes the previous parameter before starting the next one, so each name maps to the values
	// gathered since its own call. A repeated name overwrites the earlier entry in params.
	if (m_curPro != null && m_curParam != null && m_curParamVal != null) {
	    m_curPro.params.put(m_curParam, m_curParamVal.toString());
	}
	m_curParam = pname;
	m_curParamVal = new StringBuilder();
    }

    @Override
    public void propertyParamValue(String pval) {
	if (m_curParamVal != null) {
	    // Several values of one parameter are joined with commas: TYPE with the values home and
	    // voice becomes "home,voice", which is the exact string endRecord tests for TEL.
	    if (m_curParamVal.length() > 0) {
		m_curParamVal.append(',');
	    }
	    m_curParamVal.append(pval);
	}
    }

    @Override
    public void propertyValues(List<String> vals) {
	// The last parameter has no propertyParamType after it, so it is flushed here. Clearing both
	// fields afterwards keeps it from leaking into the next property.
	if (m_curPro != null && m_curParam != null && m_curParamVal != null) {
	    m_curPro.params.put(m_curParam, m_curParamVal.toString());
	}
	m_curParam = null;
	m_curParamVal = null;
	if (m_curPro != null) {
	    int size = vals.size();
	    try {
		// With no values, m_curPro.value is not assigned at all.
		if (size > 0) {
		    // ENCODING is read after the flush above, so it is still seen when it was the last
		    // parameter given.
		    String encoding = m_curPro.params.get("ENCODING");
		    ByteArrayOutputStream sout = new ByteArrayOutputStream();

		    // Base64 uses only the first value. CR, LF and spaces are removed first so that folded
		    // lines decode as one string; any further values are ignored.
		    if ("B".equals(encoding) || "BASE64".equals(encoding)) {
			sout.write(Base64Decoder.decode(vals.get(0)
				.replaceAll("[\r\n ]", "")));
		    } else {
			boolean bfirst = true;
			for (String s : vals) {
			    // A literal ';' inside a value is escaped as "\;" so it stays distinct from the
			    // ';' written between values: the values Doe and Jo;hn give the bytes Doe;Jo\;hn.
			    String v = s.replace(";", "\\;");
			    if (!bfirst) {
				sout.write(';');
			    } else {
				bfirst = false;
			    }
			    // Quoted-printable soft breaks, an '=' followed by CR or LF, are removed before
			    // decoding, so a value folded over several lines decodes as one.
			    if ("QUOTED-PRINTABLE".equals(encoding)) {
				sout.write(QuotedPrintable.decodeQuotedPrintable(
					v.replaceAll("=[\r\n]+", "")
						.getBytes("iso-8859-1")));
			    } else {
				// ISO-8859-1 turns each char below 256 into one byte of the same value, so the
				// text reaches the byte array unchanged by any multi-byte encoding.
				sout.write(v.getBytes("iso-8859-1"));
			    }
			}
		    }
		    sout.flush();
		    // Stored as bytes rather than a string; endRecord reads them back through pro.values()
		    // and pro.toString().
		    m_curPro.value = sout.toByteArray();
		}
	    } catch (IOException e) {
	    }
	}
    }

    @Override
    public void endProperty() {
	// Only a property seen inside a record is kept. Clearing m_curPro means a stray propertyValues
	// call afterwards does nothing.
	if (m_curCard != null & m_curPro != null) {
	    m_curCard.add(m_curPro);
	}
	m_curPro = null;
    }

    @Override
    public void endRecord() {
	if (m_curCard != null) {
	    // Properties are handled in card order and names are matched case-sensitively; any other
	    // name is skipped. Lists that collect several entries keep that order, while the shared
	    // ORG and TITLE entity ends up holding the last value written.
	    Contact ct = new Contact(0, 0);
            for (Property pro : m_curCard) {
                if ("N".equals(pro.name)) {
                    // The components of N are copied in order into data3, data2, data5, data4 and
                    // data6. Missing trailing components are simply not set.
                    Entity ent = new Entity(0, 0);

                    ArrayList<String> vals = pro.values();
                    int len = vals.size();
                    if (len > 0) {
                        ent.vals.put("data3", vals.get(0));
                    }
                    if (len > 1) {
                        ent.vals.put("data2", vals.get(1));
                    }
                    if (len > 2) {
                        ent.vals.put("data5", vals.get(2));
                    }
                    if (len > 3) {
                        ent.vals.put("data4", vals.get(3));
                    }
                    if (len > 4) {
                        ent.vals.put("data6", vals.get(4));
                    }
                    ct.entities.get(1).add(ent);
                } else if ("PHOTO".equals(pro.name)) {
                    // A PHOTO with no decoded value adds nothing. The photo bytes go into data15,
                    // and the result of Security.encodeMD5 on the same bytes goes into extVals
                    // under PhotoHash.
                    if (pro.value != null) {
                        Entity ent = new Entity(0, 0);
                        ent.vals.put("data15", pro.value);
                        ent.extVals.put("PhotoHash", Security.encodeMD5(pro.value));
                        ct.entities.get(2).add(ent);
                    }
                } else if ("TEL".equals(pro.name)) {
                    Entity ent = new Entity(0, 0);
                    ent.vals.put("data1", pro.toString());
                    // TYPE is matched as the whole comma-joined string, so order matters:
                    // "voice,home" falls through to the default. An unmatched or missing TYPE
                    // gives Phone.TYPE_MOBILE, the same as cell.
                    String type = pro.params.get("TYPE");
                    if ("home,voice".equals(type)) {
                        ent.vals.put("data2", Phone.TYPE_HOME);
                    } else if ("cell".equals(type)) {
                        ent.vals.put("data2", Phone.TYPE_MOBILE);
                    } else if ("work,voice".equals(type)) {
                        ent.vals.put("data2", Phone.TYPE_WORK);
                    } else if ("work,fax".equals(type)) {
                        ent.vals.put("data2", Phone.TYPE_FAX_WORK);
                    } else if ("home,fax".equals(type)) {
                        ent.vals.put("data2", Phone.TYPE_FAX_HOME);
                    } else if ("pager".equals(type)) {
                        ent.vals.put("data2", Phone.TYPE_PAGER);
                    } else if ("car".equals(type)) {
                        ent.vals.put("data2", Phone.TYPE_CAR);
                    } else if ("isdn".equals(type)) {
                        ent.vals.put("data2", Phone.TYPE_ISDN);
                    } else if ("fax".equals(type)) {
                        ent.vals.put("data2", Phone.TYPE_OTHER_FAX);
                    } else {
                        ent.vals.put("data2", Phone.TYPE_MOBILE);
                    }
                    ct.entities.get(3).add(ent);
                } else if ("EMAIL".equals(pro.name)) {
                    Entity ent = new Entity(0, 0);
                    ent.vals.put("data1", pro.toString());
                    // Every email gets Email.TYPE_HOME, whatever its TYPE parameter says.
                    ent.vals.put("data2", Email.TYPE_HOME);
                    ct.entities.get(4).add(ent);
                } else if ("NICKNAME".equals(pro.name)) {
                    Entity ent = new Entity(0, 0);
                    ent.vals.put("data1", pro.toString());
                    ct.entities.get(5).add(ent);
                } else if ("BDAY".equals(pro.name)) {
                    // When Contact.fromISODate returns null, the birthday is dropped. A parsed
                    // date is written back as yyyy-MM-dd with Locale.US so that the digits stay
                    // ASCII.
                    Date dt = Contact.fromISODate(pro.toString());
                    if (dt != null) {
                        Entity ent = new Entity(0, 0);
                        ent.vals.put("data2", Event.TYPE_BIRTHDAY);
                        ent.vals.put("data1", new SimpleDateFormat("yyyy-MM-dd",
                                Locale.US).format(dt));
                        ct.entities.get(6).add(ent);
                    }
                } else if ("X-EVENT".equals(pro.name)) {
                    Date dt = Contact.fromISODate(pro.toString());
                    if (dt != null) {
                        Entity ent = new Entity(0, 0);
                        ent.vals.put("data1", new SimpleDateFormat("yyyy-MM-dd",
                                Locale.US).format(dt));
                        String type = pro.params.get("TYPE");
                        // Only TYPE anniversary is recognized; any other value, or no TYPE at all,
                        // becomes Event.TYPE_OTHER.
                        if ("anniversary".equals(type)) {
                            ent.vals.put("data2", Event.TYPE_ANNIVERSARY);
                        } else {
                            ent.vals.put("data2", Event.TYPE_OTHER);
                        }
                        ct.entities.get(6).add(ent);
                    }
                } else if ("CATEGORIES".equals(pro.name)) {
                    String groupName = pro.toString();
                    try {
                        // The group is looked up by name and created when absent. If that throws,
                        // the error is logged and only this category is skipped; the rest of the
                        // card is still mapped.
                        long groupId = m_groupMgr.getGroupIdOrAdd(groupName);
                        Entity ent = new Entity(0, 0);
                        ent.vals.put("data1", groupId);
                        ent.extVals.put("GroupName", groupName);
                        ct.entities.get(7).add(ent);
                    } catch (Exception e) {
                        Log.e(getClass().getName(), "", e);
                    }
                } else if ("X-IM".equals(pro.name)) {
                    Entity ent = new Entity(0, 0);
                    // data2 is always Im.TYPE_HOME. data5 is set only for a listed protocol, so
                    // any other TYPE leaves the entry without a protocol.
                    ent.vals.put("data2", Im.TYPE_HOME);
                    ent.vals.put("data1", pro.toString());
                    String protocol = pro.params.get("TYPE");
                    if ("aim".equals(protocol)) {
                        ent.vals.put("data5", Im.PROTOCOL_AIM);
                    } else if ("msn".equals(protocol)) {
                        ent.vals.put("data5", Im.PROTOCOL_MSN);
                    } else if ("yahoo".equals(protocol)) {
                        ent.vals.put("data5", Im.PROTOCOL_YAHOO);
                    } else if ("skype".equals(protocol)) {
                        ent.vals.put("data5", Im.PROTOCOL_SKYPE);
                    } else if ("qq".equals(protocol)) {
                        ent.vals.put("data5", Im.PROTOCOL_QQ);
                    } else if ("googletalk".equals(protocol)) {
                        ent.vals.put("data5", Im.PROTOCOL_GOOGLE_TALK);
                    } else if ("icq".equals(protocol)) {
                        ent.vals.put("data5", Im.PROTOCOL_ICQ);
                    } else if ("jabber".equals(protocol)) {
                        ent.vals.put("data5", Im.PROTOCOL_JABBER);
                    } else if ("netmetting".equals(protocol)) {
                        ent.vals.put("data5", Im.PROTOCOL_NETMEETING);
                    }
                    ct.entities.get(8).add(ent);
                } else if ("NOTE".equals(pro.name)) {
                    Entity ent = new Entity(0, 0);
                    ent.vals.put("data1", pro.toString());
                    ct.entities.get(9).add(ent);
                } else if ("ORG".equals(pro.name)) {
                    // ORG and TITLE share one entity, created by whichever of them comes first.
                    // ORG fills data1 and data5 from its first two components and TITLE fills
                    // data4; a second ORG overwrites the fields the first one set.
                    if (ct.entities.get(10).size() == 0) {
                        ct.entities.get(10).add(new Entity(0, 0));
                    }
                    Entity ent = ct.entities.get(10).get(0);
                    ArrayList<String> vals = pro.values();
                    int len = vals.size();
                    if (len > 0) {
                        ent.vals.put("data1", vals.get(0));
                    }
                    if (len > 1) {
                        ent.vals.put("data5", vals.get(1));
                    }
                } else if ("TITLE".equals(pro.name)) {
                    if (ct.entities.get(10).size() == 0) {
                        ct.entities.get(10).add(new Entity(0, 0));
                    }
                    Entity ent = ct.entities.get(10).get(0);
                    ent.vals.put("data4", pro.toString());
                } else if ("X-REL".equals(pro.name)) {
                    Entity ent = new Entity(0, 0);
                    ent.vals.put("data1", pro.toString());
                    String type = pro.params.get("TYPE");
                    // An unlisted or missing TYPE leaves data2 unset instead of choosing a
                    // default.
                    if ("assistant".equals(type)) {
                        ent.vals.put("data2", Relation.TYPE_ASSISTANT);
                    } else if ("brother".equals(type)) {
                        ent.vals.put("data2", Relation.TYPE_BROTHER);
                    } else if ("child".equals(type)) {
                        ent.vals.put("data2", Relation.TYPE_CHILD);
                    } else if ("dompartner".equals(type)) {
                        ent.vals.put("data2", Relation.TYPE_DOMESTIC_PARTNER);
                    } else if ("father".equals(type)) {
                        ent.vals.put("data2", Relation.TYPE_FATHER);
                    } else if ("friend".equals(type)) {
                        ent.vals.put("data2", Relation.TYPE_FRIEND);
                    } else if ("manager".equals(type)) {
                        ent.vals.put("data2", Relation.TYPE_MANAGER);
                    } else if ("mother".equals(type)) {
                        ent.vals.put("data2", Relation.TYPE_MOTHER);
                    } else if ("parent".equals(type)) {
                        ent.vals.put("data2", Relation.TYPE_PARENT);
                    } else if ("partner".equals(type)) {
                        ent.vals.put("data2", Relation.TYPE_PARTNER);
                    } else if ("ref".equals(type)) {
                        ent.vals.put("data2", Relation.TYPE_REFERRED_BY);
                    } else if ("relative".equals(type)) {
                        ent.vals.put("data2", Relation.TYPE_RELATIVE);
                    } else if ("sister".equals(type)) {
                        ent.vals.put("data2", Relation.TYPE_SISTER);
                    } else if ("spouse".equals(type)) {
                        ent.vals.put("data2", Relation.TYPE_SPOUSE);
                    }
                    ct.entities.get(11).add(ent);
                } else if ("ADR".equals(pro.name)) {
                    Entity ent = new Entity(0, 0);
                    // Components 0 and 1 are not copied; components 2 to 6 go to data4, data7,
                    // data8, data9 and data10. An address with the three components a, b and c
                    // sets only data4, from c.
                    ArrayList<String> vals = pro.values();
                    int len = vals.size();
                    if (len > 2) {
                        ent.vals.put("data4", vals.get(2));
                    }
                    if (len > 3) {
                        ent.vals.put("data7", vals.get(3));
                    }
                    if (len > 4) {
                        ent.vals.put("data8", vals.get(4));
                    }
                    if (len > 5) {
                        ent.vals.put("data9", vals.get(5));
                    }
                    if (len > 6) {
                        ent.vals.put("data10", vals.get(6));
                    }
                    String type = pro.params.get("TYPE");
                    // home and work map directly; anything else, including no TYPE, becomes
                    // TYPE_OTHER.
                    if ("home".equals(type)) {
                        ent.vals.put("data2", StructuredPostal.TYPE_HOME);
                    } else if ("work".equals(type)) {
                        ent.vals.put("data2", StructuredPostal.TYPE_WORK);
                    } else {
                        ent.vals.put("data2", StructuredPostal.TYPE_OTHER);
                    }
                    ct.entities.get(12).add(ent);
                } else if ("URL".equals(pro.name)) {
                    Entity ent = new Entity(0, 0);
                    ent.vals.put("data1", pro.toString());
                    String type = pro.params.get("TYPE");
                    // An unmatched or missing TYPE falls back to Website.TYPE_OTHER.
                    if ("homepage".equals(type)) {
                        ent.vals.put("data2", Website.TYPE_HOMEPAGE);
                    } else if ("blog".equals(type)) {
                        ent.vals.put("data2", Website.TYPE_BLOG);
                    } else if ("profile".equals(type)) {
                        ent.vals.put("data2", Website.TYPE_PROFILE);
                    } else if ("home".equals(type)) {
                        ent.vals.put("data2", Website.TYPE_HOME);
                    } else if ("work".equals(type)) {
                        ent.vals.put("data2", Website.TYPE_WORK);
                    } else if ("ftp".equals(type)) {
                        ent.vals.put("data2", Website.TYPE_FTP);
                    } else {
                        ent.vals.put("data2", Website.TYPE_OTHER);
                    }
                    ct.entities.get(13).add(ent);
                }
            }
	    // Called once per record, even when none of its properties matched a name above.
	    m_onHandleVCard.handle(ct);
	}
	// Cleared so that properties outside a record are dropped and a second endRecord hands nothing
	// on.
	m_curCard = null;
    }

    @Override
    public void end() {
    }
}
