/*
 * Adds one extra entry to the main menu when PlatformBridge.isEnabled2() is true: countItems
 * inserts its label at position 1, runItem opens module 1 for it, and disposeChild drops that
 * widget, while all other entries fall through to MainMenuScreen.
 */
package unnamed;

public class ExtendedMainMenuScreen extends MainMenuScreen {
	/**
	 * Has no initializer because countItems sets it inside the superclass constructor, and an
	 * initializer would run afterwards and reset it.
	 */
	private String extraLabel;
	private StatAllocScreen extraButton = null;

	public ExtendedMainMenuScreen(GameLoop loop, ScrollBar scrollBar, LayoutBounds bounds) {
		super(loop, scrollBar, bounds);
	}

	@Override
	protected void countItems() {
		super.countItems();
		if (PlatformBridge.isEnabled2()) {
			extraLabel = textRows[0][16];
			String[] newLabels = new String[labels.length + 1];
			System.arraycopy(labels, 0, newLabels, 0, 1);
			// Moves entries 1 onward up by one, so [A, B, C] becomes [A, extra, B, C].
			System.arraycopy(labels, 1, newLabels, 2, labels.length - 1);
			newLabels[1] = extraLabel;
			labels = newLabels;
			String[] newSecondary = new String[secondaryLabels.length + 1];
			System.arraycopy(secondaryLabels, 0, newSecondary, 0, 1);
			System.arraycopy(secondaryLabels, 1, newSecondary, 2, secondaryLabels.length - 1);
			newSecondary[0] = textRows[1][17];
			newSecondary[1] = textRows[1][16];
			secondaryLabels = newSecondary;
		}

	}

	@Override
	protected void runItem(int i) {
		if (labels[i].equals(extraLabel)) {
			attachWidget(extraButton = GameLoop.getModuleCache().create(1));
		} else {
			super.runItem(i);
		}

	}

	@Override
	protected void disposeChild(Component child) {
		if (child == extraButton) {
			destroyChild(extraButton);
			extraButton = null;
		} else {
			super.disposeChild(child);
		}

	}
}
