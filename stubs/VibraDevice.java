/*
 * Stand-in for a handset's vibrator: MicroEmulator's own device has none. This is its default
 * device with a vibrate that prints the duration and reports success. Passed with --device.
 */
import org.microemu.device.j2se.J2SEDevice;

public class VibraDevice extends J2SEDevice {
	public boolean vibrate(int duration) {
		System.out.println("vibrate " + duration);
		return true;
	}
}
