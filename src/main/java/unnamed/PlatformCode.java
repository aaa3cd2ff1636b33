package unnamed;

/**
 * The device's platform name, as the system reports it ("microedition.platform").
 */
public class PlatformCode {
	public static final String code = System.getProperty("microedition.platform", "");
}
