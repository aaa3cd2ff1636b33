package unnamed;

/**
 * Settings the host activity gives the system when it sets it up.
 */
public class DojaHost extends RendererConfig {
	/** Shows the option list key on the virtual keypad together with the digit keys. */
	public boolean selectOptionsEnabled;

	public DojaHost(String basePath) {
		this.basePath = basePath;
	}
}
