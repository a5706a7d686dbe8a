// Stands in for the SMS and mail gateway of the backend: what it "sends" is kept here for tests and the start.
package backend;

import java.util.HashMap;
import java.util.Map;

public class Sms {
	private static final Map<String, String> codes = new HashMap<String, String>();
	private static final Map<String, String> texts = new HashMap<String, String>();

	/** Records a message to a phone number or mail address; code may be null. */
	static synchronized void send(String to, String code, String text) {
		if (code != null) {
			codes.put(to, code);
		}
		texts.put(to, text);
		System.out.println("[sms] " + to + ": " + text);
	}

	/** The last verification code sent to this phone number or mail address, or null. */
	public static synchronized String last(String to) {
		return codes.get(to);
	}

	/** The text of the last message sent to this phone number or mail address, or null. */
	public static synchronized String lastText(String to) {
		return texts.get(to);
	}
}
