/* Stand-in for the a_vcard library (not served by any registry): thrown for input that is no vCard. */
package a_vcard.android.syncml.pim.vcard;

/**
 * Signals malformed vCard input.
 */
public class VCardException extends Exception {
	private static final long serialVersionUID = 1L;

	public VCardException(String message) {
		super(message);
	}
}
