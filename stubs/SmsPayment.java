/**
 * Stand-in for the phone's paid text-message service, which cannot be had here. It sends
 * nothing and answers unpaid; only a test's own call to setPaid makes it answer paid.
 */
public final class SmsPayment {
	private static boolean paid = false;

	private SmsPayment() {
	}

	public static void setPaid(boolean value) {
		paid = value;
	}

	/**
	 * True when the message of the step was sent and paid for.
	 */
	public static boolean send(int step) {
		return paid;
	}
}
