/*
 * Draws a caption label, a second label holding a fixed symbol 90 units to its right, and two
 * numbers through DigitRenderer. The first number is total minus labelOffset, drawn with
 * labelOffset beside the symbol. The second, 48 units further right, is a delta drawing of total
 * against highlight when highlight is non-zero, and otherwise the same plain number again. The
 * three setters only store values, and render reads them on each draw.
 */
package unnamed;

public class ArrowLabel extends Widget {
	private int	 total;
	private int	 highlight;
	private int labelOffset;
	private TextLabel2[] labels;
	
	public ArrowLabel(String caption) {
		// Index 0 holds the caption and index 1 the symbol; render positions them by that order.
		labels = new TextLabel2[2];
		for (int i = 0; i < labels.length; i++) {
			TextLabel2 label = new TextLabel2();
			label.setAlignH(0);
			label.setAlignV(2);
			labels[i] = label;
		}
		labels[0].setText(caption);
		labels[1].setText("\u2192");
	}
	
	public void setBaseValue(int v) {
		total = v;
	}
	
	@Override
	protected void render(Widget2 gfx) {
		Vec32 pos = getPosition();
		
		labels[0].setPosition(pos.x,       pos.y);
		labels[1].setPosition(pos.x + 90.0F, pos.y);
		for (int i = 0; i < labels.length; i++) {
			labels[i].draw(gfx);
		}
		
		int x;
		int y = (int)(pos.y + -2);
		
		x = (int)(pos.x + 90);
		DigitRenderer.drawNumberPlain(	
				total - labelOffset, 	// value
				labelOffset,  			// offset
				x - 4, y, (Graphics) gfx	// pos
				);

		if (highlight != 0) {
			x += 48;
			DigitRenderer.drawDeltaDefault(	
					total,
					highlight,
					x, y, 		// pos
					true,
					true,
					true,
					(Graphics) gfx
					);
		} else {
			x += 48;
			DigitRenderer.drawNumberPlain(	
					total - labelOffset,
					labelOffset,
					x, y, (Graphics) gfx		// pos
					);
		}
	}
	
	@Override
	public void release() {
		for (int i = 0; i < labels.length; i++) {
			TextLabel2 lbl = labels[i];
			lbl.clearLayout();
		}
	}

	public void setCompareValue(int i) {
		highlight = i;
	}

	@Override
	public void setAlpha(int nextAlpha) {
		for (int i = 0; i < labels.length; i++) {
			labels[i].setAlpha(nextAlpha);
		}
	}

	public void setDeltaValue(int i) {
		labelOffset = i;
	}
}
