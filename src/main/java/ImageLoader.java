/**
 * The purchase behind the trial and continue dialogs. Each step is one paid text message, sent
 * by the phone's message service, which SmsPayment in stubs/ stands in for here. The purchase
 * data in the image is not read.
 */
public class ImageLoader {
	public ImageLoader(GunMidlet midlet, String path) {
	}

	/**
	 * True only when the message of the step went through.
	 */
	public boolean loadStep(int step, boolean confirm) {
		return SmsPayment.send(step);
	}
}
