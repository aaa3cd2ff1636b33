/*
 * Shows the pages of mail entries held by PlayerSave as a list, plus a detail view for the chosen
 * entry. onChange routes input by its source component and starts PlayerSave work (a load, a save,
 * record creation or a numbered batch), then opens a wait dialog and sets waitingForSave.
 * drawContent polls every frame until hasPendingSave clears. It then either rebuilds the rows or
 * acts on waitDialog.delay: it adjusts a row flag, refreshes after a removal, clears the item line
 * or opens the detail. Record creation is polled separately through pendingRecord.
 */
package unnamed;

public class MailBoxPanel extends BaseScreen implements MenuListener {
	/**
	 * While this is true, drawContent checks hasPendingSave each frame; reloadAfterSave chooses
	 * between rebuilding the rows and the delay-based follow-up.
	 */
	private boolean waitingForSave = false;
	private boolean reloadAfterSave = false;
	// Set when the detail view has been moved or resized; the next frame fits the panel to it.
	private boolean layoutDirty = false;

	/**
	 * Set by the claim confirmation. While it is non-null a second claim is blocked, until
	 * drawContent sees the record complete and loads the entry again.
	 */
	private CallRecord pendingRecord;

	private LabelWindow itemLabel;

	private LabelWindow[] rowButtons;
	private TextLabel bodyLabel;
	private TextLabel pageLabel;
	private ChoiceWindow confirmDialog;

	LabelWindow selectedItem;
	
	private ArrowSelector listSelector;
	private ArrowSelector detailSelector;

	private ChoiceWindow waitDialog;
	private MailCreateDialog createDialog;
	private SelectionList actionPanel;
	
	private Bitmap2[] mailIcons;
	
	/**
	 * Text rows indexed [row][column]; row 4 is the wait message, and rows 1 to 3, 10 and 11 feed
	 * the confirmation dialogs.
	 */
	private String[][] texts = TextUtil.wrapTextRows("ui/txt/mail_box.txt", ResourceLoader.getInstance());

	MailBoxPanel() {
		// The icon set must be loaded before it is read, since createRow takes every icon from
		// mailIcons[0].
		UiImages.loadIconSet(24);
		mailIcons = UiImages.getIconSet(24);

		final int lineHeight = Theme.defaultFont.getHeight();
		
		TextLabel r1c1 = new TextLabel(texts[0][2], lineHeight * 12, lineHeight);
		r1c1.align = 96;

		pageLabel = new TextLabel("", Theme.getLineHeight() * 15, lineHeight);
		pageLabel.align = 96;

		LinearLayout2 r1 = new LinearLayout2(new Object[] { r1c1, pageLabel }, new int[] { TextUtil.scaleX(1) }, 1, 1);

		int marginTop = TextUtil.scaleX(28);
		int marginBottom = TextUtil.scaleX(28);
		ScrollBar dc = new ScrollBar(marginTop, marginBottom);
		
		int x = Theme.panelWidth;
		int height = TextUtil.scaleX(18) * 2;
		
		listSelector = new ArrowSelector(new Object[] { r1 }, 5, dc, x, 0);
		listSelector.footer = null;
		listSelector.contentY = -(r1.getHeight() + TextUtil.scaleX(1));
		listSelector.arrowY = TextUtil.scaleX(-14);
		listSelector.arrowLeft = TextUtil.scaleX(16);
		listSelector.arrowRight = TextUtil.scaleX(25);

		addChild(listSelector);

		listSelector.setListener(this);
		
		listSelector.width = TextUtil.scaleX(20) + x;
		// Leaves room for five rows of 2*scaleX(18) each, plus 11 pixels of padding.
		listSelector.height = height * 5 + 11;

		listSelector.childrenRelative = true;

		listSelector.setPosition((Screen2.getWidth() / 2) - (listSelector.getWidth() / 2), (Screen2.getHeight() / 2) - (listSelector.getHeight() / 2));
		listSelector.setSingleStep(true);

		actionPanel = new SelectionList(new String[] { texts[7][0], texts[8][0] }, UiBuilder.defaultStyle);
		actionPanel.setPosition((Screen2.getWidth() - actionPanel.getWidth()) / 2, (Screen2.getHeight() - actionPanel.getHeight()) / 2);
		actionPanel.setBounds(4, 4, 4, 4);
		actionPanel.setListener(this);
		addChild(actionPanel);

		// rebuildRows writes pageLabel and the selector's items, so it runs after both exist and
		// before activation.
		rebuildRows();

		// Ready for selection
		listSelector.activate();
	}

	private ChoiceWindow showMessage(int code, int style, Object content) {
		return UiBuilder.newDialog(code, style, content, this, this);
	}

	/**
	 * Every icon is a cut from the same sheet. The 32x32 icon uses source y 32 when flag bit 1 is
	 * set and 0 otherwise, and setRowFlags switches the three 20x20 markers at source y 64, 84 and
	 * 104.
	 */
	private LabelWindow createRow(String[] lines, int flags, BorderedBackgroundRenderer renderer, int x, int y) {
		// Row icons
		Object[] icons = new Object[] {
			new LayoutBounds(mailIcons[0], 0, TextUtil.scaleX(-15), 32, 32, 0, (flags & 0x1) != 0 ? 1 * 32 : 0, 32, 32, mailIcons[0].getWidth(), mailIcons[0].getHeight()),
			new LayoutBounds(mailIcons[0], TextUtil.scaleX(-16), TextUtil.scaleX(-16), 20, 20, 0, 64, 20, 20, mailIcons[0].getWidth(), mailIcons[0].getHeight()),
			new LayoutBounds(mailIcons[0], TextUtil.scaleX(4), TextUtil.scaleX(2), 20, 20, 0, 84, 20, 20, mailIcons[0].getWidth(), mailIcons[0].getHeight()),
			new LayoutBounds(mailIcons[0], TextUtil.scaleX(4), TextUtil.scaleX(-16), 20, 20, 0, 104, 20, 20, mailIcons[0].getWidth(), mailIcons[0].getHeight())
		};

		// Row itself
		LabelWindow row = new LabelWindow(null, lines, icons, Theme.panelWidth);
		row.setRenderer(renderer);
		row.posX = x;
		row.posY = y;
		row.focused = true;
		row.height = TextUtil.scaleX(18) * 2;
		row.marginLeft = TextUtil.scaleX(-16);
		row.marginBottom = TextUtil.scaleX(16);
		setRowFlags(row, flags);

		return row;
	}

	// Shows the wait dialog unless one is already open
	private void showMessage(int code) {
		if (waitDialog == null || waitDialog.isClosed()) {
			waitDialog = showMessage(0, code, texts[4]);
			waitDialog.inputLocked = true;
			waitDialog.animated = true;
		}
	}

	// Flag bits 2, 4 and 8 toggle the row's marker icons
	private void setRowFlags(LabelWindow row, int flags) {
		((LayoutBounds) row.rightItems[1]).active = (flags & 2) != 0;
		((LayoutBounds) row.rightItems[2]).active = (flags & 4) != 0;
		((LayoutBounds) row.rightItems[3]).active = (flags & 8) != 0;
	}

	/**
	 * Builds the detail for the cursor row, reusing its lines in a new row at 0,0. The item order
	 * sets the indices onChange checks: kind 0 gives row, body, button (index 2 is the button),
	 * and kind 1 gives row, item line, body (index 1 is the item line).
	 */
	private void showDetail(String[] r0) {
		BorderedBackgroundRenderer pr = new BorderedBackgroundRenderer();

		int flags = PlayerSave.instance.types[listSelector.getCursorIndex()];
		selectedItem = createRow(r0, flags, pr, 0, 0);

		int height = TextUtil.scaleX(17);
		// Detail header
		LabelWindow g1c0 = new LabelWindow(null, texts[0][4], null, TextUtil.scaleX(48));
		g1c0.setRenderer(pr);
		g1c0.posY = 0;
		g1c0.posX = 0;
		g1c0.focused = true;
		g1c0.height = height;

		// Example: an item named Herb with count 3 reads Herbx3, and a count of 0 leaves the line
		// empty.
		String b = PlayerSave.instance.itemCount > 0 ? PlayerSave.instance.item.def.name + "x" + PlayerSave.instance.itemCount
				: "";
		int x = Theme.panelWidth;
		itemLabel = new LabelWindow(null, b, null, x - g1c0.width - TextUtil.scaleX(10));
		itemLabel.setRenderer(pr);
		itemLabel.posY = selectedItem.posY + selectedItem.height + 3;
		itemLabel.posX = g1c0.width + TextUtil.scaleX(10);
		itemLabel.focused = true;
		itemLabel.available = true;
		itemLabel.height = g1c0.height;

		bodyLabel = new TextLabel("", selectedItem.width, TextUtil.scaleX(104) + TextUtil.scaleX(8));
		GaugeRenderer r = new GaugeRenderer();
		r.setBounds(TextUtil.scaleX(4), TextUtil.scaleX(4), TextUtil.scaleX(4), TextUtil.scaleX(4));
		bodyLabel.setRenderer(r);
		bodyLabel.setAlpha(0x3F);
		bodyLabel.highlighted = true;
		bodyLabel.enabled = true;
		bodyLabel.maxLines = 8;
		
		// With kind 1 the body sits under the item line; otherwise it sits directly under the row.
		if (PlayerSave.instance.kind == 1) {
			bodyLabel.posY = itemLabel.height + itemLabel.posY + 5;
		} else {
			bodyLabel.posY = selectedItem.height + selectedItem.posY + 5;
		}
		bodyLabel.posX = 0;
		bodyLabel.marginBottom = TextUtil.scaleX(6);
		bodyLabel.marginRight = TextUtil.scaleX(12);
		bodyLabel.setText(PlayerSave.instance.text);

		height = TextUtil.scaleX(18);

		LabelWindow g1c2 = new LabelWindow(null, texts[0][3], null, height * 2);
		g1c2.setRenderer(pr);
		g1c2.posX = (Theme.panelWidth / 2) - (g1c2.getWidth() / 2);
		g1c2.focused = true;
		g1c2.enabled = true;
		g1c2.height = height;
		g1c2.spacing = -1;

		int lineHeight = Theme.defaultFont.getHeight();
		TextLabel r1c1 = new TextLabel(texts[0][2], lineHeight * 12, lineHeight);
		r1c1.align = 96;

		TextLabel r2c1 = new TextLabel(PlayerSave.instance.offset + "/" + PlayerSave.instance.storedFlag, Theme.getLineHeight() * 15,
				lineHeight);
		r2c1.align = 96;

		LinearLayout2 r1 = new LinearLayout2(new Object[] { r1c1, r2c1 }, new int[] { TextUtil.scaleX(1) }, 1, 1);

		int marginTop = TextUtil.scaleX(28);
		int marginBottom = TextUtil.scaleX(28);
		ScrollBar dc = new ScrollBar(marginTop, marginBottom);
		
		// The width comes from the first list row, so at least one row must exist.
		x = rowButtons[0].width;

		detailSelector = new ArrowSelector(new Object[] { r1 }, 5, dc, x, -1);
		addChild(detailSelector);
		detailSelector.setListener(this);
		detailSelector.childrenRelative = true;

		if (PlayerSave.instance.kind == 1) {
			detailSelector.footer = g1c0;
			detailSelector.extraOffsetY = itemLabel.posY;
			detailSelector.extraOffsetX = 1;
			// The height sums the parts shown, plus the same 11 pixels of padding the list uses.
			detailSelector.height = selectedItem.height + itemLabel.height + bodyLabel.height + 11;
		} else {
			detailSelector.height = selectedItem.height + bodyLabel.height + 11;
		}

		detailSelector.width = TextUtil.scaleX(10) + x;
		detailSelector.contentY = -(r1.getHeight() + TextUtil.scaleX(1));
		detailSelector.arrowY = TextUtil.scaleX(-14);
		detailSelector.setPosition(Theme.panelX, (Screen2.getHeight() / 2) - (detailSelector.getHeight() / 2));

		layoutDirty = true;
		// Centres the button vertically in the gap panel below the selector.
		g1c2.posY = detailSelector.posY + detailSelector.height + (marginBottom / 2) - (g1c2.height / 2);

		if (PlayerSave.instance.kind == 0) {
			detailSelector.setItems(new Object[] { selectedItem, bodyLabel, g1c2 });
		} else if (PlayerSave.instance.kind == 1) {
			detailSelector.setItems(new Object[] { selectedItem, itemLabel, bodyLabel });
		}

		// Clearing available blocks the claim branch in onChange.
		if (ArenaData.hasInstance()) {
			itemLabel.available = false;
			g1c0.available = false;
		}

		// The list is hidden while the detail covers it; list event 11 turns its drawing back on.
		listSelector.drawEvenIfCovered = false;
		detailSelector.activate();
	}

	/**
	 * Replaces the list's rows with one row per PlayerSave entry, each 38 scaled units below the
	 * previous one, and refreshes the page label as offset/storedFlag.
	 */
	private void rebuildRows() {
		BorderedBackgroundRenderer pr = new BorderedBackgroundRenderer();

		// Display new items
		if (rowButtons != null) {
			listSelector.removeItem((Object) rowButtons);
			rowButtons = null;
		}
		rowButtons = new LabelWindow[PlayerSave.instance.entryCount];
		for (int i = 0; i < PlayerSave.instance.entryCount; i++) {
			rowButtons[i] = createRow(new String[] { texts[0][0] + PlayerSave.instance.names[i],
					texts[0][1] + PlayerSave.instance.tags[i] }, PlayerSave.instance.types[i], pr,
					TextUtil.scaleX(10), TextUtil.scaleX(i * 38));
		}
		listSelector.setItems(rowButtons);

		// Set page
		pageLabel.setText(PlayerSave.instance.offset + "/" + PlayerSave.instance.storedFlag);
		// The paging arrows stay visible whenever there is more than one page.
		listSelector.alwaysArrows = PlayerSave.instance.storedFlag > 1 ? true : false;
	}

	/**
	 * Loads the cursor entry. Without reloadAfterSave, drawContent follows up through the delay
	 * branches, and the last of them opens the detail view.
	 */
	private void saveSelection() {
		PlayerSave.instance.slot = listSelector.getCursorIndex();
		PlayerSave.instance.createLoadNode();
		showMessage(0);
		waitingForSave = true;
	}

	/**
	 * Saves, then rebuilds the rows once the save clears.
	 */
	private void requestRefresh() {
		PlayerSave.instance.createSaveNode();
		showMessage(0);
		waitingForSave = true;
		reloadAfterSave = true;
	}

	@Override
	public void onChange(Component component, int eventCode, int newIndex) {
		if (component == listSelector) {
			if (eventCode == 10) {
				// Paging wraps: with 3 pages, stepping back from page 1 gives 3 and stepping
				// forward from page 3 gives 1. A step of 0 changes nothing, and only an actual
				// page change triggers a save and reload.
				if (PlayerSave.instance.storedFlag > 1) {
					int page = PlayerSave.instance.offset;
					int step = listSelector.getStep();

					if (step < 0) {
						if (page > 1) {
							page--;
						} else {
							page = PlayerSave.instance.storedFlag;
						}
					} else if (step > 0) {
						if (page < PlayerSave.instance.storedFlag) {
							page++;
						} else {
							page = 1;
						}
					}

					if (page != PlayerSave.instance.offset) {
						PlayerSave.instance.offset = page;
						PlayerSave.instance.createSaveNode();
						showMessage(0);
						waitingForSave = true;
						reloadAfterSave = true;
					}
				}
			} else if (eventCode == 1) {
				saveSelection();
			} else if (eventCode == 5) {
				// Play animations
				listSelector.close();

				// Exit
				deactivate();
				close();
				Screen2.current().show(1, "");
			} else if (eventCode == 11) {
				listSelector.drawEvenIfCovered = true;
				if (ServerProtocol.clientVersion >= 13031446) {
					Screen2.current().show(1, texts[6][0]);
				}
			} else if (eventCode == 9) {
				if (ServerProtocol.clientVersion >= 13031446) {
					Sound.instance.play("se_submit2");
					// List input stays off until the action panel sends event 5.
					listSelector.inputEnabled = false;

					// Both actions are disabled and then only one is re-enabled: item 1 when the
					// cursor entry has flag bit 8, item 0 otherwise. With no entries both stay
					// off.
					actionPanel.setItemEnabled(0, false);
					actionPanel.setItemEnabled(1, false);
					if (PlayerSave.instance.entryCount > 0) {
						actionPanel.setItemEnabled((PlayerSave.instance.types[listSelector.getCursorIndex()] & 8) != 0 ? 1 : 0, true);
					}

					actionPanel.activate();
				}
			}
		} else if (component == detailSelector) {
			if (eventCode == 1) {
				// Index 2 is the button only in the kind 0 layout that showDetail builds.
				if (newIndex == 2 && PlayerSave.instance.kind == 0) {
					// Extract text values
					String b1 = selectedItem.lines[1];
					String b2 = bodyLabel.getText();

					// Strip the prefix up to the colon
					b1 = b1.substring(b1.indexOf(":") + 1);
					b1 = TextUtil.truncateToWidth(texts[5][0] + b1, 24);
					b2 = TextUtil.truncateToWidth(texts[5][1] + b2, 72 * 4);

					// Extract senders
					String sender = selectedItem.lines[0];
					sender = sender.substring(sender.indexOf(":") + 1);
					PlayerSave.instance.rank = PlayerSave.instance.storedSize;
					createDialog = new MailCreateDialog(b1, b2, sender, "", true);
					
					addChild(createDialog);
					createDialog.activate();
				} else if (newIndex == 1 && itemLabel.available && itemLabel.text != null && TextFilter.instance.clean(itemLabel.text).length() > 0) {
					ItemStack o = PlayerSave.instance.item;
					// Without room for the whole count, an error dialog opens instead of the
					// confirmation.
					boolean hasRoom = PlayerData.instance.container.hasRoomFor(o.def, PlayerSave.instance.itemCount);

					if (hasRoom) {
						confirmDialog = showMessage(2, 2, texts[1]);
					} else {
						confirmDialog = showMessage(0, 1, texts[2]);
					}
				}
			} else if (eventCode == 5) {
				detailSelector.close();
			} else if (eventCode == 4) {
				requestRefresh();
			} else if (eventCode == 15) {
				Screen2.current().show(1, "");
			} else if (eventCode == 11) {
				if (ServerProtocol.clientVersion >= 13031446) {
					Screen2.current().show(1, texts[9][0]);
				}
			} else if (eventCode == 9) {
				if (ServerProtocol.clientVersion >= 13031446) {
					Sound.instance.play("se_submit2");
					
					// Uses slot, the entry stored by saveSelection, rather than the list cursor.
					if ((PlayerSave.instance.types[PlayerSave.instance.slot] & 8) != 0) {
						confirmDialog = showMessage(1, 7, texts[11]);
					} else {
						confirmDialog = showMessage(2, 3, texts[10]);
					}
					confirmDialog.setDimBackground(true);
				}
			}
		} else if (component == confirmDialog) {
			if (eventCode == 1) {
				// Only choice 0 acts. Delay 2 creates a record for the list index, and delay 3
				// starts batch 2 for the stored slot.
				if (confirmDialog.delay == 2) {
					if (confirmDialog.getIndex() == 0 && pendingRecord == null) {
						pendingRecord = PlayerSave.instance.createRecord(listSelector.getIndex());
						showMessage(0);
					}
				} else if (confirmDialog.delay == 3) {
					if (confirmDialog.getIndex() == 0) {
						PlayerSave.instance.startBatch(2, new long[] { PlayerSave.instance.ids[PlayerSave.instance.slot] });
						showMessage(4);
						waitingForSave = true;
					}
				}
			}
		} else if (component == actionPanel) {
			// Closing the action panel gives input back to the list.
			if (eventCode == 5) {
				listSelector.inputEnabled = true;
			} else if (eventCode == 1) {
				if (newIndex == 0) {
					actionPanel.deactivate();
					PlayerSave.instance.startBatch(0, new long[] { PlayerSave.instance.ids[listSelector.getCursorIndex()] });
					showMessage(5);
					waitingForSave = true;
				} else if (newIndex == 1) {
					actionPanel.deactivate();
					PlayerSave.instance.startBatch(1, new long[] { PlayerSave.instance.ids[listSelector.getCursorIndex()] });
					showMessage(6);
					waitingForSave = true;
				}
			}
		}
	}

	@Override
	protected void drawContent(Graphics g) {
		if (layoutDirty) {
			layoutDirty = false;
			layout();
		}
		// Wait for saving
		if (waitingForSave) {
			if (reloadAfterSave) {
				// Reload
				if (!PlayerSave.instance.hasPendingSave()) {
					if (waitDialog != null && !waitDialog.isClosed()) {
						waitDialog.dismiss();
					}
					rebuildRows();
					waitingForSave = false;
					reloadAfterSave = false;
				}
			} else {
				if (!PlayerSave.instance.hasPendingSave()) {
					if (waitDialog != null && !waitDialog.isClosed()) {
						waitDialog.dismiss();
					}
					waitingForSave = false;

					// A formatVersion of 0 is taken as success; any other value shows the failure
					// text.
					if (PlayerSave.instance.formatVersion == 0) {
						if (waitDialog.delay == 4) {
							// Example: offset 3 with an entryCount of 1 becomes 2 before
							// requestRefresh runs.
							if (PlayerSave.instance.offset > 1 && PlayerSave.instance.entryCount <= 1) {
								// Go back a page if this one will be empty
								PlayerSave.instance.offset--;
							}
							requestRefresh();
							detailSelector.deactivate();
						} else if (waitDialog.delay == 5) {
							// Bit 8 is set here and cleared in the next branch, and the row's
							// markers are refreshed to match.
							PlayerSave.instance.types[listSelector.getCursorIndex()] |= 8;
							setRowFlags(rowButtons[listSelector.getCursorIndex()], PlayerSave.instance.types[listSelector.getCursorIndex()]);
						} else if (waitDialog.delay == 6) {
							PlayerSave.instance.types[listSelector.getCursorIndex()] &= ~0x8;
							setRowFlags(rowButtons[listSelector.getCursorIndex()], PlayerSave.instance.types[listSelector.getCursorIndex()]);
						} else if (detailSelector != null && detailSelector.active) {
							itemLabel.text = "";
						} else {
							showDetail(rowButtons[listSelector.getCursorIndex()].lines);
						}
					} else {
						// Show failure
						confirmDialog = showMessage(0, 1, texts[3]);
						confirmDialog.setDimBackground(true);
					}
				}
			}
		}

		// The record is polled each frame; once it is complete, the selected entry is loaded
		// again.
		if (pendingRecord != null) {
			if (pendingRecord.isComplete()) {
				pendingRecord = null;
				saveSelection();
			}
		}
	}
}
