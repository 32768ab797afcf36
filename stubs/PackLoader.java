import javax.microedition.midlet.MIDlet;

/**
 * Stand-in for the operator's paid-SMS billing, which is not rebuilt here. It sends nothing and
 * reads nothing, and it answers unpaid: every send fails, so the purchase check on the title
 * stays in force. Only a test's own call may set paid.
 */
public final class PackLoader {
	static boolean paid = false;

	public PackLoader(MIDlet midlet, String path) {
	}

	public final boolean send(int index, boolean confirm) {
		return paid;
	}
}
