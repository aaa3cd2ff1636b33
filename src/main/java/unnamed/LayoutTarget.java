/*
 * Size and position setters, plus a size query, for a laid-out element.
 */
package unnamed;

public interface LayoutTarget {
	void setWidth(int p0);

	void setSizes(int[] p0);

	void setHeight(int p0);

	int[] getSize();

	void setX(int p0);

	void setY(int p0);
}
