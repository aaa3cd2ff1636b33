/*
 * Builds, shows, hides and removes a menu's UI component, adding content setters and a ready flag.
 */
package unnamed;

public interface MenuController extends LayoutTarget {
	void buildComponents();

	void setContent(Object p0);

	void setNames(final String[] p0);

	void setMenuState(int p0);

	void detach();

	void refresh();

	Component getComponent();

	Component getView();

	boolean isReady();
}
