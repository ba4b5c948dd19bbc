/* Stand-in for the a_vcard library (not served by any registry): the callback interface the parser feeds. */
package a_vcard.android.syncml.pim;

import java.util.List;

/**
 * Receives the parts of a vCard stream in document order.
 */
public interface VBuilder {
	/** Called once before anything else. */
	void start();

	/** Called once at the end of the stream. */
	void end();

	/** BEGIN line of a record, e.g. "VCARD". */
	void startRecord(String type);

	/** END line of a record. */
	void endRecord();

	void startProperty();

	void endProperty();

	/** Group prefix of a property name, e.g. "item1" for "item1.TEL". */
	void propertyGroup(String group);

	/** Property name, upper-cased. */
	void propertyName(String name);

	/** Parameter name, upper-cased ("TYPE" for a bare parameter). */
	void propertyParamType(String paramType);

	/** One value of the current parameter, as written. */
	void propertyParamValue(String paramValue);

	/** Property value split at unescaped ';'. */
	void propertyValues(List<String> values);
}
