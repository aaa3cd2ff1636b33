/*
 * Builds the main menu as a selectable list whose entries come from string group 7, each opening
 * its own panel or dialog. countItems fills labels and secondaryLabels from a list of text ids,
 * and runItem maps a chosen position back to its id by string match. Widgets report through
 * onChange, which also enables menu entries and drives a two-option mode dialog with a stat
 * preview. Event 5 goes to disposeChild, which destroys the widget and clears its field.
 */
package unnamed;

public class MainMenuScreen extends SelectionList implements MenuListener {
	/**
	 * Entry texts in display order; entries are told apart by these strings, not by position.
	 */
	protected String[] labels;
	protected String[] secondaryLabels;
	/**
	 * Row 0 holds entry texts and row 1 tooltips, both indexed by text id; rows 2 to 5 feed the
	 * mode dialog.
	 */
	protected String[][] textRows;
	/**
	 * One percentage per stat; applyWeights copies the table before changing it, so the shared
	 * array stays as declared.
	 */
	private static final byte[] weightsDefault = new byte[]{(byte) 100, (byte) 100, (byte) 85, (byte) 110, (byte) 95, (byte) 110, (byte) 95, (byte) 105, (byte) 120};
	private static final byte[] weightsAlt = new byte[]{(byte) 100, (byte) 100, (byte) 115, (byte) 90, (byte) 105, (byte) 90, (byte) 105, (byte) 95, (byte) 80};
	private StatAllocScreen startButton;
	private EquipmentPanel leftPanel;
	private EquipmentPanel rightPanel;
	private PetEditScreen profileChoice;
	private QuestScreen infoPanel;
	private PartyMainMenu sliderPanel;
	private MainMenuScreen2 textPanel;
	private SelectionList confirmDialog;
	private SkillInfoPanel recordsPanel;
	private MailMenuDialog creditsPanel;
	private StatsPanel previewPanel;
	private ShopScreen2 levelPanel;

	public MainMenuScreen(GameLoop loop, ScrollBar scrollBar, LayoutBounds bounds) {
		// Runs first because the width loop and setItems read the arrays it builds; an override
		// runs here, before its subclass's field initializers.
		countItems();

		int maxWidth = 0;
		for (int idx = 0; idx < labels.length; idx++) {
			int width = TextUtil.scaleY(Theme.defaultFont.stringWidth(labels[idx]));
			if (width > maxWidth) {
				maxWidth = width;
			}
		}
		super.setupWithListener(10, maxWidth, scrollBar, new LayoutBounds(bounds), 0);
		setItems((Object[]) labels);
		setTooltips(secondaryLabels);
		setListener(this);
		setDirections(new boolean[]{true, true, false, false});
	}

	/**
	 * Refills previewPanel.levels and sets each maxLevels entry to the change the chosen table
	 * would make, so previewPanel must exist; variant 1 picks weightsDefault, any other
	 * weightsAlt.
	 */
	private void applyWeights(int variant) {
		ItemUtil.readStats(previewPanel.levels);
		byte[] table;
		if (variant == 1) {
			table = weightsDefault;
		} else {
			table = weightsAlt;
		}
		byte[] scales = new byte[table.length];
		System.arraycopy(table, 0, scales, 0, table.length);
		// For this job value the fourth stat is pinned to 100 percent, which makes its change
		// zero.
		if (GameConfig.instance.jobStatA[IndexKeys.instance.current] == 3) {
			scales[3] = 100;
		}
		for (int k = 0; k < previewPanel.maxLevels.length; k++) {
			// Integer arithmetic truncates: a level of 40 at 150 gives 60 - 40 = 20, while 7 at
			// 150 gives 1050 / 100 = 10, so 3.
			previewPanel.maxLevels[k] = previewPanel.levels[k] * scales[k] / 100 - previewPanel.levels[k];
		}

	}

	/**
	 * Fills ids in display order: 0 to 3, then 12 when the version and page-count check passes,
	 * then 4 to 10, then 11 in sandbox mode, giving 11 to 13 entries.
	 */
	protected void countItems() {
		int[] ids = new int[18];
		ids[0] = 0;
		ids[1] = 1;
		ids[2] = 2;
		ids[3] = 3;
		int p;
		if (ServerProtocol.clientVersion >= 13031421 && SaveData2.instance.pageCount > 0) {
			p = 5;
			ids[4] = 12;
		} else {
			p = 4;
		}
		int p1 = p + 1;
		ids[p] = 4;
		int p2 = p1 + 1;
		ids[p1] = 5;
		int p3 = p2 + 1;
		ids[p2] = 6;
		int p4 = p3 + 1;
		ids[p3] = 7;
		int p5 = p4 + 1;
		ids[p4] = 8;
		int p6 = p5 + 1;
		ids[p5] = 9;
		int p7 = p6 + 1;
		ids[p6] = 10;
		int count;
		if (ServerConfig.sandbox) {
			count = p7 + 1;
			ids[p7] = 11;
		} else {
			count = p7;
		}
		textRows = ViewStrings.getStrings(7);
		labels = new String[count];
		secondaryLabels = new String[count];

		for (int k = 0; k < labels.length; k++) {
			labels[k] = textRows[0][ids[k]];
			secondaryLabels[k] = textRows[1][ids[k]];
		}

	}

	protected void runItem(int i) {
		// Resolves the position to a text id; -1 or an id with no branch opens nothing.
		int key = findKeyIndex(i);
		if (key == 0) {
			attachWidget(startButton = GameLoop.getModuleCache().create(0));
		} else if (key == 1) {
			leftPanel = new EquipmentPanel(0);
			attachWidget(leftPanel);
		} else if (key == 2) {
			rightPanel = new EquipmentPanel(1);
			attachWidget(rightPanel);
		} else if (key == 3) {
			// Opens only with pending action 53 or at least one active pet, and only without arena
			// data; pending action 53 picks mode 2, otherwise mode 1.
			if ((Player.instance.pendingAction == 53 || PetManager.instance.activePets.length > 0) && !ArenaData.hasInstance()) {
				profileChoice = new PetEditScreen(Player.instance.pendingAction == 53 ? 2 : 1);
				attachWidget(profileChoice);
			}
		} else if (key == 4) {
			infoPanel = new QuestScreen();
			attachWidget(infoPanel);
		} else if (key == 5) {
			sliderPanel = new PartyMainMenu();
			sliderPanel.setPosition(originX + width, originY + height - sliderPanel.getHeight());
			sliderPanel.setDirections(new boolean[]{true, true, false, false});
			attachWidget(sliderPanel);
			// Keeps the menu drawn and the backdrop hidden while the panel is open; disposeChild
			// restores both.
			drawEvenIfCovered = true;
			backdropShown = false;
		} else if (key == 6) {
			new PlayerDialog(this, 0, false);
		} else if (key == 7) {
			textPanel = new MainMenuScreen2(originX + width, originY + height);
			attachWidget(textPanel);
			drawEvenIfCovered = true;
			backdropShown = false;
		} else if (key == 8) {
			new ConnectFlow(this);
		} else if (key == 9) {
			GameLoop.runGc();
			UiImages.loadIconSet(17);
			Object[] items = new Object[]{new TextLabel(textRows[2][0], TextUtil.scaleX(99), Theme.defaultFont.getHeight()), new TextLabel(textRows[2][1], TextUtil.scaleX(99), Theme.defaultFont.getHeight())};
			String[] tooltips = textRows[3];
			Bitmap2 icon = UiImages.getIconSet(17)[0];
			LayoutBounds layout = new LayoutBounds(icon, 0, 0, 38, 10, 0, 0, 38, 10, 38, 10);
			confirmDialog = new SelectionList(items, new ScrollBar(), layout, tooltips);
			confirmDialog.subOffsetY = TextUtil.scaleX(-1);
			confirmDialog.setPosition(TextUtil.scaleX(1), (Screen2.getScreenHeight() - confirmDialog.getHeight()) / 2 - TextUtil.scaleX(23));
			// addChild skips attachWidget's listener step, so both listeners are registered by
			// hand here.
			confirmDialog.setListener(this);
			previewPanel = new StatsPanel(UiImages.getIconSet(17)[1]);
			previewPanel.addListener(this);
			previewPanel.setPosition(confirmDialog.originX + TextUtil.scaleX(76), confirmDialog.originY + TextUtil.scaleX(68));
			// The preview and the initial cursor reflect the saved mode, so mode 2 starts on the
			// second entry; a mode not chosen yet (0) previews the first, where the cursor starts.
			applyWeights(Player.instance.waitTime == 2 ? 2 : 1);
			if (Player.instance.waitTime == 2) {
				confirmDialog.setCursor(1);
			}
			addChild(previewPanel);
			addChild(confirmDialog);
			confirmDialog.setDirections(new boolean[]{true, true, false, false});
			// Cleared while the dialog is up; the menu's own event 6 sets it back to true.
			menuReady = false;
			previewPanel.resumeAfterDialog();
			confirmDialog.show();
		} else if (key == 10) {
			GameLoop.runGc();
			UiImages.loadIconSet(16);
			recordsPanel = new SkillInfoPanel();
			recordsPanel.subOffsetY = -1;
			recordsPanel.setPosition(1, (Screen2.getScreenHeight() - recordsPanel.getHeight()) / 2 - TextUtil.scaleX(8));
			recordsPanel.setDirections(new boolean[]{true, true, false, false});
			attachWidget(recordsPanel);
		} else if (key == 11) {
			creditsPanel = new MailMenuDialog();
			attachWidget(creditsPanel);
			drawEvenIfCovered = false;
			backdropShown = false;
		} else if (key == 12) {
			levelPanel = new ShopScreen2(2, Player.instance.comboCount);
			attachWidget(levelPanel);
		}

	}

	@Override
	public void onChange(Component source, int event, int value) {
		if (source == this) {
			if (event == 1) {
				// value is the selected position, which runItem maps to a text id.
				runItem(value);
			} else if (event == 6) {
				// Event 6 disables entries by text id: the pet entry when nothing allows it, entry
				// 11 in sandbox while scrolling, and entries 3 and 12 while arena data exists.
				if (Player.instance.pendingAction != 53 && PetManager.instance.activePets.length == 0) {
					setItemEnabled(findLabelIndex(3), false);
				}

				if (ServerConfig.sandbox && SaveData2.instance.scrolling) {
					setItemEnabled(findLabelIndex(11), false);
				}

				if (ArenaData.hasInstance()) {
					setItemEnabled(findLabelIndex(3), false);
					setItemEnabled(findLabelIndex(12), false);
				}

				menuReady = true;
			}
		} else if (source == confirmDialog) {
			if (event == 1) {
				// Selection commits the mode: the first entry stores 1 and the second 2, each with
				// its own message from textRows 4 or 5.
				if (confirmDialog.getIndex() == 0) {
					Player.instance.waitTime = 1;
					WorldScreen.instance.showMessage(textRows[4]);
				} else {
					Player.instance.waitTime = 2;
					WorldScreen.instance.showMessage(textRows[5]);
				}

				confirmDialog.deactivate();
				previewPanel.hide();
			} else if (event == 2) {
				// Cursor movement re-runs applyWeights, so the preview follows the highlighted
				// entry before anything is committed.
				if (confirmDialog.getCursorIndex() == 0) {
					applyWeights(1);
				} else {
					applyWeights(2);
				}
			} else if (event == 4) {
				previewPanel.hide();
			}
		} else if (source == sliderPanel || source == textPanel) {
			if (event == 1) {
				drawEvenIfCovered = false;
			} else if (event == 6) {
				if (!drawEvenIfCovered && isInteractive()) {
					drawEvenIfCovered = true;
					resumeAfterDialog();
				}
			} else if (event == 7) {
				// Event 7 is passed on to this menu's own listeners with value 0 before the layout
				// is refreshed.
				notifyListeners(event, 0);
				refreshLayout();
			}
		} else if (source == creditsPanel) {
			if (event == 1) {
				drawEvenIfCovered = false;
			} else if (event == 6) {
				if (drawEvenIfCovered && !isInteractive()) {
					drawEvenIfCovered = false;
				}
			} else if (event == 7) {
				notifyListeners(event, 0);
				refreshLayout();
			}
		}

		if (event == 5) {
			disposeChild(source);
		}
	}

	protected void attachWidget(NotifyingComponent widget) {
		// Registers this menu as the listener, so the widget's events, including event 5, reach
		// onChange.
		widget.addListener(this);
		addChild(widget);
		widget.show();
	}

	protected void disposeChild(Component child) {
		// Each branch destroys the child and nulls its field; the overlay branches also set
		// backdropShown back to true.
		if (child == startButton) {
			destroyChild(startButton);
			startButton = null;
			Screen2.getInstance().setText(1, "");
		} else if (child == leftPanel) {
			destroyChild(leftPanel);
			leftPanel = null;
		} else if (child == rightPanel) {
			destroyChild(rightPanel);
			rightPanel = null;
		} else if (child == profileChoice) {
			destroyChild(profileChoice);
			profileChoice = null;
		} else if (child == infoPanel) {
			destroyChild(infoPanel);
			infoPanel = null;
		} else if (child == sliderPanel) {
			destroyChild(sliderPanel);
			sliderPanel = null;
			drawEvenIfCovered = false;
			backdropShown = true;
		} else if (child == textPanel) {
			destroyChild(textPanel);
			textPanel = null;
			drawEvenIfCovered = false;
			backdropShown = true;
		} else if (child == confirmDialog) {
			destroyChild(confirmDialog);
			confirmDialog = null;
		} else if (child == previewPanel) {
			destroyChild(previewPanel);
			previewPanel = null;
			UiImages.unloadIconSet(17);
		} else if (child == recordsPanel) {
			destroyChild(recordsPanel);
			recordsPanel = null;
		} else if (child == creditsPanel) {
			destroyChild(creditsPanel);
			creditsPanel = null;
			backdropShown = true;
		} else if (child == levelPanel) {
			destroyChild(levelPanel);
			levelPanel = null;
		}

	}

	/**
	 * Maps a text id to its current position in labels, or -1 when that entry is not shown.
	 */
	protected int findLabelIndex(int i) {
		int v;
		for (v = 0; v < labels.length; v++) {
			if (labels[v].equals(textRows[0][i])) {
				return v;
			}
		}

		v = -1;
		return v;
	}

	/**
	 * Maps a position back to the first text id with the same string, or -1; equal strings resolve
	 * to the lower id.
	 */
	protected int findKeyIndex(int i) {
		int v;
		for (v = 0; v < textRows[0].length; v++) {
			if (textRows[0][v].equals(labels[i])) {
				return v;
			}
		}

		v = -1;
		return v;
	}
}
