/*
 * Registered into the panel's web view as a JavaScript interface; it holds only a reference back
 * to the panel.
 */
package unnamed;

class JsBridge {
	final WebPanel owner;
	public JsBridge(WebPanel webPanel) {
		owner = webPanel;
	}
}
