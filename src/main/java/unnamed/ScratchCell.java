/*
 * Frame with four corner colours, starting opaque white, that CardScratch fades and writes to mesh
 * vertices 0 to 3.
 */
package unnamed;

class ScratchCell extends Frame {
	public Color[] colors;
	final ZellCard owner;
	
	public ScratchCell(ZellCard dest) {
		super();
		owner  = dest;
		colors = new Color[4];
		for (int i = 0; i < colors.length; i++) {
			colors[i] = new Color(0xFF, 0xFF, 0xFF, 0xFF);
		}
	}
}
