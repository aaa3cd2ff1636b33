package unnamed;

/**
 * The device as the DoJa layer names it: microedition.platform, which initSystem sets to "ap"
 * on Android and which names the handset (e.g. "N903i") elsewhere.
 */
public class DeviceInfo {
	public static final String model = System.getProperty("microedition.platform", "");
}
