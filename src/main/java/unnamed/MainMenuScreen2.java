/*
 * Runs a menu screen with a main SelectionList, an entry form, a slot list with a popup, a
 * countdown message box and dialogs made through UiBuilder. onChange routes each event by its
 * source component, and either opens a further dialog or starts a saveSlots request whose
 * CallRecord is kept in a field while the shared busy dialog shows. onPaint polls those fields
 * each paint, clears whichever finished, hides the busy dialog and shows a result dialog. Answers
 * from activeDialog are told apart by its delay value, and the values tested are the same numbers
 * passed as layoutType when those dialogs are created here.
 */
package unnamed;

public class MainMenuScreen2 extends ActionWidget implements CursorListener {

	// request objects
	private CallRecord loadRequest;
	/**
	 * Like loadRequest, each CallRecord field holds one outstanding saveSlots request: it is set
	 * when the request starts and set back to null in onPaint once isDone is true, so each result
	 * is handled once.
	 */
	private CallRecord newGameRequest;
	private CallRecord continueRequest;
	private CallRecord saveDataRequest;
	private CallRecord deleteRequest;
	private CallRecord shareRequest;
	private CallRecord renameRequest;
	private CallRecord uploadRequest;
	
	// flags
	private boolean startPending;
	/**
	 * Set when the slot-choice dialog (delay 6) is answered; the next pick in listPanel then drops
	 * that slot instead of opening the popup, and a listPanel event 4 clears it.
	 */
	private boolean awaitingSlot;
	/**
	 * True only when the save came from the delay-4 confirmation as master; a later sync or drop
	 * result then chains into requestShare and clears it.
	 */
	private boolean confirmSave;
	
	/**
	 * Index into the saveSlots entry arrays, set by a pick in listPanel and read by every later
	 * slot message and request.
	 */
	private int selectedSlot;

	/**
	 * Holds "ON" or "OFF", chosen when the popup opens, and is put into the rename success
	 * message.
	 */
	private String toggleText;
	private String[] buttonLabels;
	private ChoiceWindow busyDialog;
	private ChoiceWindow activeDialog;
	private ChoiceWindow errorDialog;
	/**
	 * Added once pendingGame stops saving and removed again on its event 5.
	 */
	private BbsScreen pendingDialog;

   // widgets
	private Button2 spacer = new Button2(0, 0, TextUtil.scaleX(160), 0, Theme.OLIVE, 1);
	private String saveName = null;
	private int lineHeight;
	private int rowHeight;

	/**
	 * Starts at 3 and ends the constructor at 4; onPaint compares the main menu's item count
	 * against it to decide when to rebuild the tabs.
	 */
	private int tabCount;
	private String[][] texts;
	
	private ShopData saveSlots;
	private ProfileData pendingGame;
	
	private SelectionList mainMenu;
	
	private int screenWidth;
	private int screenHeight;

   private TextInput loadInput;
   private TextInput saveInput;
	
	private TextLabel nameField;
	private Spinner choiceOne;
	private Spinner choiceTwo;
	private Spinner choiceThree;
	private TextLabel nameLabel;
	
	private SelectionList confirmMenu;
	private ItemPickerPanel listPanel;
	private TextLabel hintLabel;
	
	private SelectionList popupMenu;
	private CountdownLabel messageBox;
	
	public MainMenuScreen2(int screenWidth, int screenHeight) {
		
		// The order below matters: texts must be loaded before the spinners and refreshTabs read
		// them, and mainMenu, screenWidth and screenHeight must be set before refreshTabs fills
		// and positions the menu.
		this.lineHeight = Theme.defaultFont.getHeight();
      this.rowHeight = Theme.getLineHeight();
		
		tabCount = 3;
		texts = TextUtil.wrapTextRows("ui/txt/gu_menu.txt", ResourceLoader.getInstance());
		saveSlots = new ShopData();
		pendingGame = new ProfileData();
		
		mainMenu = new SelectionList(null, Theme.session, null, null);
		mainMenu.setListener(this);
		addChild(mainMenu);
		this.screenWidth = screenWidth;
		this.screenHeight = screenHeight;
		
      refreshTabs();
		mainMenu.setDirections(new boolean[] {true, true, false, false});

      loadInput = new TextInput();
      saveInput = new TextInput();
		
		nameField = new TextLabel(null, TextUtil.scaleX(200), TextUtil.scaleX(32));
		
		GaugeRenderer frame = new GaugeRenderer();
		frame.setBounds(TextUtil.scaleX(4), TextUtil.scaleX(4), TextUtil.scaleX(4), TextUtil.scaleX(4));
		nameField.setRenderer(frame);
		nameField.setAlpha(63);
		nameField.highlighted = true;
		nameField.enabled = true;
		
		choiceOne = new Spinner(texts[0x1][0], 20, TextUtil.scaleX(40), 1, 1, PlayerStatus.maxLevel, 1, 0, 3);
		choiceOne.highlighted = true;
		choiceTwo = new Spinner(texts[0x1][1], 20, TextUtil.scaleX(40), 1, 1, PlayerStatus.maxLevel, 1, 0, 3);
		choiceTwo.highlighted = true;
		choiceThree = new Spinner(texts[0x1][2], 20, TextUtil.scaleX(40), 1, 1, 99, 1, 0, 3);
		choiceThree.highlighted = true;
		
		nameField.posX = TextUtil.scaleX(4);
		choiceOne.posX = TextUtil.scaleX(24);
		choiceTwo.posX = TextUtil.scaleX(24);
		choiceThree.posX = TextUtil.scaleX(24);
		nameField.posY = TextUtil.scaleX(32);
		choiceOne.posY = TextUtil.scaleX(0x54);
		choiceTwo.posY = TextUtil.scaleX(0x61);
		choiceThree.posY = TextUtil.scaleX(0x6e);
		
		nameLabel = new TextLabel("", nameField.getWidth() + TextUtil.scaleX(8), TextUtil.scaleX(12));
		nameLabel.align = 96;
		
		TextLabel question = new TextLabel(texts[0x1][3]);
		TextLabel answer = new TextLabel(texts[0x1][4]);
		
		Object[] headerItems = {nameLabel, question, answer};
		LinearLayout2 header = new LinearLayout2(headerItems, new int[] {TextUtil.scaleX(4), TextUtil.scaleX(40)}, 1, 1);
		
		confirmMenu = new SelectionList(new Component[] {nameField, choiceOne, choiceTwo, choiceThree});
		confirmMenu.setListener(this);
		confirmMenu.setRenderer(new ScrollBar());
		confirmMenu.setHeader(header);
		confirmMenu.subOffsetY = TextUtil.scaleX(-83);
		confirmMenu.cursorStyle = 2;
		confirmMenu.width = TextUtil.scaleX(216);
		confirmMenu.height = TextUtil.scaleX(130);
		// Centres the form; e.g. a screen 240 wide with a form 216 wide gives x = (240 - 216) / 2
		// = 12.
		confirmMenu.setPosition((Screen2.getWidth() - confirmMenu.getWidth()) / 2, (Screen2.getHeight() - confirmMenu.getHeight()) / 2);
		addChild(confirmMenu);
		
		listPanel = new ItemPickerPanel();
		listPanel.setListener(this);
		addChild(listPanel);
		
		// 0x1a is 26, so the hint is scaleX(26) times the theme line height wide; with scaleX(26)
		// = 26 and a line height of 2 that is 52.
		int hintWidth = TextUtil.scaleX(0x1a) * rowHeight;
		hintLabel = new TextLabel("", hintWidth, lineHeight);
		
		Object[] popupItems = {hintLabel, texts[0x1][5]};
		popupMenu = new SelectionList(popupItems, Theme.session);
		popupMenu.setListener(this);
		// The popup is a child of listPanel rather than of this screen, and it is positioned under
		// the list when opened.
		listPanel.addChild(popupMenu);
		
		messageBox = new CountdownLabel(10000, UiBuilder.defaultStyle);
		messageBox.setListener(this);
		messageBox.setAlpha(255);
		messageBox.start();
		addChild(messageBox);
		
		// Raised to 4 once the menu is built; onPaint treats a menu of 4 or fewer items as needing
		// a rebuild for a master, and 5 or more for anyone else.
		tabCount = 4;
	}
	
	/** Helper to create and configure dialogs */
	private ChoiceWindow createDialog(int style, int layoutType, Object subject) {
		return UiBuilder.newDialog(style, layoutType, subject, this, this);
	}
	
	/** Static method to build confirmation dialog layout */
	public static LinearLayout2 buildInfoPanel(String saveName, String desc, int level, int difficulty, int flags, String prompt) {
		// Only the first two wrapped lines are kept, and missing lines stay empty; e.g. three
		// wrapped lines drop the third, and one line leaves d[1] as "".
		String[] w = TextUtil.wrapText(desc, TextUtil.scaleX(192));
		String[] d = {"", ""};
		int numDesc = Math.min(w.length, d.length);
		for (int i = 0; i < numDesc; i++) {
			d[i] = w[i];
		}
		
		String[] content = {
			saveName,
			"",
			MessageLog.getMessage(0x183),
			d[0],
			d[1],
			"",
			"\u30fb" + MessageLog.getMessage(0x1cc) + "\u3000" + level + Theme.waveDash + difficulty,
			"",
			ArrayUtil.replaceAll(MessageLog.getMessage(0x184), "$Num", "" + flags),
			"",
			prompt
		};
		
		TextLabel contentLabel = new TextLabel(content);
		contentLabel.align = 96;
		
		// A new separator is made here because the method is static and cannot reach the instance
		// field.
		Button2 spacer = new Button2(0, 0, TextUtil.scaleX(160), 0, Theme.OLIVE, 1);
		Object[] items = {MessageLog.getMessage(0x185), spacer, contentLabel, spacer};
		
		return new LinearLayout2(items, new int[] {TextUtil.scaleX(3), TextUtil.scaleX(5), TextUtil.scaleX(3), TextUtil.scaleX(5)}, 1, 1);
	}
	
	/** Shows a message dialog for a request result code */
	private void showMessage(int errorCode, String[] customText, int errorNum) {
		// Custom text wins over the code; with Flags.flagTwo a clone gets ":" and the number
		// appended to its last line, e.g. "Failed" becomes "Failed:15".
		String[] msgText = null;
		
		if (customText != null) {
			if (Flags.flagTwo) {
				// copy so the shared text table is not modified
				customText = customText.clone();
				int lastIdx = customText.length - 1;
				customText[lastIdx] += ":" + errorNum;
			}
			msgText = customText;
		} else if (errorCode == 0xb) {
			msgText = texts[0x2];
		} else if (errorCode == 0xf) {
			// In the Japanese locale an "XX" is put in front so the slot name comes first; "XX" is
			// then replaced by the name of the selected slot and the result is split on <br> into
			// two lines.
			String name = ArrayUtil.replaceAll(
				(TextUtil.isJapaneseLocale() ? "XX" : "") + texts[0x3][0] + "<br>" + texts[0x3][1],
				"XX",
				saveSlots.entryNames[selectedSlot]
			);
			String[] parts = TextUtil.splitString(name, "<br>");
			msgText = new String[] {parts[0], parts[1]};
		} else if (errorCode == 200) {
			msgText = texts[0x4];
		} else {
			msgText = texts[0x5];
		}
		
		// The dialog is not stored, so its events match none of the sources that onChange checks.
		createDialog(0, 0, msgText);  // Create dialog
	}
	
	/** Updates menu items based on player state */
	private void refreshTabs() {
		// The player counts as master when jobId equals Player.instance.comboCount, and only then
		// gets a fifth item; menu index 1 shows texts[0][4], so the indices used in onChange do
		// not follow the text order.
		boolean isMaster = PlayerStatus.instance.jobId == Player.instance.comboCount;
		int count = isMaster ? 5 : 4;
		buttonLabels = new String[count];
		
		buttonLabels[0] = texts[0x0][0];
		buttonLabels[1] = texts[0x0][4];
		buttonLabels[2] = texts[0x0][1];
		buttonLabels[3] = texts[0x0][2];
		if (isMaster) {
			buttonLabels[4] = texts[0x0][3];
		}
		
		// The tooltips are reordered to match the labels: entry 1 takes the original entry 4, and
		// entries from 2 on take the original entry i - 1; e.g. [a,b,c,d,e] becomes [a,e,b,c,d].
		// Entry 4 must exist.
		String[] tooltips = new String[texts[0x1d].length];
		System.arraycopy(texts[0x1d], 0, tooltips, 0, texts[0x1d].length);
		
		tooltips[1] = tooltips[4];
		for (int i = 0; i < tooltips.length; i++) {
			if (i > 1) {
				tooltips[i] = texts[0x1d][i - 1];
			}
		}
		
		mainMenu.resetItems(buttonLabels);
		mainMenu.setTooltips(tooltips);
		
		// The menu is placed at x = screenWidth with its bottom edge on screenHeight.
		mainMenu.setPosition(screenWidth, screenHeight - mainMenu.getHeight());
	}
	
	/** Creates and displays busy indicator dialog */
	private void ensureBusyDialog() {
		// An open busy dialog is reused, so requests that chain into one another share it until a
		// result hides it.
		if (busyDialog == null || busyDialog.isClosed()) {
			busyDialog = createDialog(0, 0, texts[0x1][6]);
			busyDialog.inputLocked = true;
			busyDialog.animated = true;
		}
	}

	
	/**
	 * The result is handled by the shareRequest branch of onPaint.
	 */
	private void requestShare() {
		ensureBusyDialog();
		TuusinManager.instance.reset();
		
		shareRequest = saveSlots.requestDelete(0);
	}
	
	/** Resets the entry form to its default state */
	private void resetForm() {
		nameLabel.setText(saveName);
		nameField.setText("");
		choiceOne.setIndex(PlayerStatus.maxLevel);
		choiceTwo.setIndex(1);
		choiceThree.setIndex(1);
		
		confirmMenu.setCursor(0);
		confirmMenu.activate();
	}

	private void requestSaveData() {
		ensureBusyDialog();
		TuusinManager.instance.reset();
		saveDataRequest = saveSlots.requestSync();
	}
	
	@Override
	public void onChange(Component source, int event, int index) {
	
		if (source == mainMenu) {
		
			if (event == 1) {
				
				// Before the game has started (phase 0) this opens a dialog that stays open after
				// a selection; its answer (delay 2) starts name entry. Otherwise a sync runs and
				// its success resets the form.
				if (index == 0) {
					
					if (PlayerStatus.instance.phase == 0) {
						activeDialog = createDialog(0, 2, texts[0x16]);
						activeDialog.closeOnSelect = false;
						activeDialog.cancelable = true;
					} else {
						ensureBusyDialog();
						TuusinManager.instance.reset();
						newGameRequest = saveSlots.requestSync();
					}
					
				} else if (index == 2) {
				
					ensureBusyDialog();
					TuusinManager.instance.reset();
					continueRequest = saveSlots.requestSync();
					
				} else if (index == 3) {
					
					// The local texts shadows the field, so the field is reached as this.texts.
					// With 3 lines numTabs is 4: slots 0 to 2 hold the lines with offsets
					// scaleX(0..2), slot 3 stays null with offset scaleX(5), and slot 4 holds the
					// spacer with offset scaleX(3).
					int numTabs = texts[0x17].length + 1;
					Object[] texts = new Object[numTabs + 1];
					int[] offsets = new int[numTabs + 1];
					
					for (int i = 0; i < this.texts[0x17].length; i++) {
						texts[i] = this.texts[0x17][i];
						offsets[i] = TextUtil.scaleX(i);
					}
					
					texts[numTabs] = spacer;
					offsets[numTabs - 1] = TextUtil.scaleX(5);
					offsets[numTabs] = TextUtil.scaleX(3);

					LinearLayout2 layout = new LinearLayout2(texts, offsets, 1, 1);
					activeDialog = createDialog(2, 4, layout);
					activeDialog.cancelable = true;
					
				} else if (index == 4) {
					
					// Index 4 exists only for a master menu; this save does not chain into a share
					// afterwards.
					confirmSave = false;
					requestSaveData();
					
				} else if (index == 1) {
				
					// The save node is built here, and onPaint waits for pendingGame.isSaving to
					// turn false before opening the BBS screen.
					ensureBusyDialog();
					TuusinManager.instance.reset();
					
					pendingGame.page = 1;
					pendingGame.createSaveNode();
					
					startPending = true;
				}
				// This runs for every index picked, including ones that only open a dialog.
				mainMenu.refreshLayout();
				notifyListeners(1, 0);
				
			} else if (event == 5) {
			
				notifyListeners(5, 0);
				// onUpdate sets chatOpen back to false on each update unless Flags.flagTwo is set.
				ScreenshotTaker.instance.chatOpen = true;
				
			} else if (event == 6) {
			
				notifyListeners(6, 0);
			}
			
		} else if (source == errorDialog) {
		
			// errorDialog is the name confirmation built in onPaint; answer 0 closes the dialog
			// that started name entry and requests that name.
			if (event == 1 && errorDialog.getIndex() == 0) {
				activeDialog.hide();
				
				ensureBusyDialog();
				TuusinManager.instance.reset();
				loadRequest = saveSlots.requestByName(saveName);
			}
		
		} else if (source == confirmMenu) {
		
			if (event == 1) {
				if (confirmMenu.getCursorIndex() >= 0) {
					
					// Row 0 is the name field and opens text entry, whose result onPaint writes
					// into nameField; any other row opens the summary with choiceTwo as level,
					// choiceOne as difficulty and choiceThree as flags.
					if (confirmMenu.getCursorIndex() == 0) {
						saveInput.start(2, 64);
					} else {
						LinearLayout2 infoPanel = buildInfoPanel(
							saveName,
							nameField.getText(),
							choiceTwo.getIndex(),
							choiceOne.getIndex(),
							choiceThree.getIndex(),
							texts[0x18][0]
						);
						activeDialog = createDialog(2, 5, infoPanel);
					}
				}
			} else if (event == 2) {
			
				Object cursor = confirmMenu.getCursorItem();
				
				// keep the two range spinners from crossing each other
				if (cursor == choiceOne) {
					// Each bound is updated only while the cursor is on that spinner; e.g. with
					// choiceTwo at 10, moving choiceOne sets its min to 10.
					choiceOne.min = choiceTwo.getIndex();
				}
				
				if (cursor == choiceTwo) {
					choiceTwo.max = choiceOne.getIndex();
				}
			}
			
		} else if (source == listPanel) {
		
			if (event == 1) {
			
				// Only a master acts on picks, and a slot whose id equals comboCount is ignored.
				if (PlayerStatus.instance.jobId == Player.instance.comboCount) {
					selectedSlot = listPanel.selectedIndex();
					
					if (saveSlots.entryIds[selectedSlot] != Player.instance.comboCount) {
						if (awaitingSlot) {
							awaitingSlot = false;
						
							ensureBusyDialog();
							TuusinManager.instance.reset();
							deleteRequest = saveSlots.requestDrop(saveSlots.entryIds[selectedSlot]);
							
							listPanel.hide();
							
						} else {
							toggleText = "ON";
							// Bit 0 set shows "OFF", clear shows "ON".
							if ((saveSlots.entryFlags[selectedSlot] & 1) != 0) {
								toggleText = "OFF";
							}
							hintLabel.setText(texts[0x19][0] + toggleText);
							popupMenu.setPosition(listPanel.posX, listPanel.posY + listPanel.getHeight());
							popupMenu.activate();
						}
					}
				}
				
			} else if (event == 4) {
				awaitingSlot = false;
			}
			
		} else if (source == popupMenu) {
		
			if (event == 1) {
				if (index == 0) {
					// Put away, not hidden, so that the next pick's activate opens it again.
					popupMenu.deactivate();
					
					ensureBusyDialog();
					TuusinManager.instance.reset();
					// Sends true when bit 0 is currently clear, so the value sent is the flipped
					// flag that onPaint applies locally on success.
					renameRequest = saveSlots.requestFlag(saveSlots.entryIds[selectedSlot], (saveSlots.entryFlags[selectedSlot] & 1) == 0);
					
				} else if (index == 1) {
					// Index 1 asks for confirmation with the slot's name; the delay-8 answer then
					// starts the countdown message box.
					String[] msg = TextUtil.splitString(
						ArrayUtil.replaceAll(
							(TextUtil.isJapaneseLocale() ? "XX" : "") + this.texts[0x1a][0] + "<br>" + this.texts[0x1a][1],
							"XX",
							saveSlots.entryNames[selectedSlot]
						),
						"<br>"
					);
					
					Object[] items = {msg[0], msg[1], spacer};

					LinearLayout2 layout = new LinearLayout2(items, new int[] {TextUtil.scaleX(1), TextUtil.scaleX(5), TextUtil.scaleX(3)}, 1, 1);
					activeDialog = createDialog(2, 8, layout);
					activeDialog.cancelable = true;
				}
			}
			
		} else if (source == messageBox) {
		
			// Event 7 from the countdown box leads to the delay-9 confirmation, which sends the
			// upload.
			if (event == 7) {
			
				String[] content = TextUtil.splitString(
					this.texts[0x1b][0]
					+ "<br>"
					+ ArrayUtil.replaceAll(
						(TextUtil.isJapaneseLocale() ? "XX" : "") + this.texts[0x1b][1] + "<br>" + this.texts[0x1b][2],
						"XX",
						saveSlots.entryNames[selectedSlot]
					),
					"<br>"
				);
				
				Object[] layoutItems = {
					content[0],
					spacer,
					content[1],
					content[2],
					spacer,
				};

				LinearLayout2 layout = new LinearLayout2(layoutItems, new int[] {TextUtil.scaleX(5), TextUtil.scaleX(4), TextUtil.scaleX(1), TextUtil.scaleX(5), TextUtil.scaleX(3)}, 1, 1);
				activeDialog = createDialog(2, 9, layout);
				activeDialog.cancelable = true;
			}
			
		} else if (source == activeDialog) {
		
			if (event == 1) {
				if (activeDialog.delay == 2) {
					loadInput.start(2, 0xe);
				} else if (activeDialog.delay == 3) {
					resetForm();
				} else if (activeDialog.delay == 5) {
					if (activeDialog.getIndex() == 0) {
						PlayerStatus.instance.reportEvent(choiceTwo.getIndex(), choiceOne.getIndex(), -1L, choiceThree.getIndex(), nameField.getText());
						
						confirmMenu.hide();
						// Setting delay to 1 makes this dialog's later event 5 notify listeners
						// with 7 and finish the main menu.
						activeDialog.delay = 1;
					}
				} else if (activeDialog.delay == 4) {
				
					if (activeDialog.getIndex() == 0) {
						// A master saves first, and confirmSave makes a later result chain into
						// the share; other players share at once.
						if (PlayerStatus.instance.jobId == Player.instance.comboCount) {
							confirmSave = true;
							requestSaveData();
						} else {
							requestShare();
						}
					}
					
				} else if (activeDialog.delay == 6) {
				
					// Arms the slot drop before the list is filled, so the next pick drops a slot.
					awaitingSlot = true;
					listPanel.setResults(saveSlots);
				
				} else if (activeDialog.delay == 7) {
				
					// This dialog follows a successful drop, so a master coming from the delay-4
					// path shares only after a slot has been removed.
					if (confirmSave) {
						confirmSave = false;
						requestShare();
					}
					
				} else if (activeDialog.delay == 8) {
				
					if (activeDialog.getIndex() == 0) {
					
						String[] msg = TextUtil.splitString(
							ArrayUtil.replaceAll(
								(TextUtil.isJapaneseLocale() ? "XX" : "") + this.texts[0x1c][0] + "<br>" + this.texts[0x1c][1],
								"XX",
								saveSlots.entryNames[selectedSlot]
							),
							"<br>"
						);
						
						messageBox.setLines(new String[] {msg[0], msg[1]});
						// Centred like the form, using the box size after the new lines are set.
						messageBox.setPosition((Screen2.getWidth() - messageBox.getWidth()) / 2, (Screen2.getHeight() - messageBox.getHeight()) / 2);
						messageBox.show();
					}
					
				} else if (activeDialog.delay == 9) {
					if (activeDialog.getIndex() == 0) {
						ensureBusyDialog();
						TuusinManager.instance.reset();
						uploadRequest = saveSlots.requestAmount(saveSlots.entryIds[selectedSlot], PlayerStatus.instance.phase);
					}
				}
				
			}
			
			else if (event == 5) {
				if (activeDialog.delay == 1) {
					notifyListeners(7, 0);
					mainMenu.finish();
				}
			}
			
		} else if (source == pendingDialog) {
			if (event == 5) {
				// Clearing the field keeps later events from being matched to a removed screen.
				removeChild(pendingDialog);
				pendingDialog = null;
			}
		}
	}
	
	@Override
	public void onUpdate() {
		super.onUpdate();
		// The main menu is taken up again once no dialog or list of this screen holds the input;
		// while it or another one does, the input goes to that one alone.
		if (getSelectedChild() == null) {
			mainMenu.activate();
		}
		
		if (!Flags.flagTwo) {
			ScreenshotTaker.instance.chatOpen = false;
		}
	}
	
	@Override
	protected void onPaint(Graphics g) {
		// The name is normalized, sanitized and filtered; if filtering changed the sanitized text,
		// or it is not valid, an error shows and nothing is sent.
		if (loadInput.ready && loadInput.done) {
			String inputText = loadInput.takeText();
			if (inputText != null) {
				inputText = NameValidator.instance.normalize(inputText);
				String sanitized = NameValidator.instance.sanitize(inputText);
				saveName = NameValidator.filter(sanitized);
				
				if (!saveName.equals(sanitized) || !NameValidator.isValid(sanitized)) {
					createDialog(0, 0, texts[0x6]);
				} else {
					inputText = saveName;
					// Truncation to width 0xe (14) can shorten the name; a null or empty result
					// shows no dialog, and a shortened one adds texts[7][0] as a notice line.
					saveName = TextUtil.truncateToWidth(inputText, 0xe);
					
					if (saveName != null && saveName.length() > 0) {
						String[] textLabels;
						if (!saveName.equals(inputText)) {
							textLabels = new String[] {
								"",
								texts[7][0],
								""
							};
						} else {
							textLabels = new String[] {""};
						}
						
						TextLabel textLabel = new TextLabel(textLabels);
						textLabel.align = 96;
						LinearLayout2 layout = new LinearLayout2(
							new Object[] {saveName, textLabel, texts[8][0], spacer},
							new int[] {TextUtil.scaleX(0), TextUtil.scaleX(0), TextUtil.scaleX(6), TextUtil.scaleX(3)},
							1, 1
						);
						
						// Answer 0 on this dialog sends requestByName in onChange.
						errorDialog = createDialog(2, 0, layout);
					}
				}
			}
		}
		
		// Unlike the load name, the form name gets no validity check: it is normalized, filtered,
		// truncated to width 64 and shown in nameField.
		if (saveInput.ready && saveInput.done) {
			String saveNameInput = saveInput.takeText();
			if (saveNameInput != null) {
				saveNameInput = NameValidator.instance.normalize(saveNameInput);
				String filteredName = NameValidator.filter(saveNameInput);
				
				saveNameInput = TextUtil.truncateToWidth(filteredName, 64);
				nameField.setText(saveNameInput);
			}
		}

		String[] succMsg;
		// Requests are polled in an else-if chain, so at most one result is handled per paint, in
		// field order; any other finished request waits for a later paint.
		if (loadRequest != null && loadRequest.isDone()) {
			int result = loadRequest.getResult();
			loadRequest = null;
			busyDialog.hide();
			
			if (result == 0) {
				succMsg = new String[] {saveName + texts[0x9][0], texts[0x9][1]};
				// The delay-3 answer resets the form for a new entry.
				activeDialog = createDialog(0, 3, succMsg);
			} else {
				// 200 gets the shared texts[4] message, and every other failure gets texts[0xa],
				// with the code appended under Flags.flagTwo.
				if (result == 200) {
					showMessage(result, null, result);
				} else {
					showMessage(result, texts[0xa], result);
				}
			}
			
		} else if (newGameRequest != null && newGameRequest.isDone()) {
			int result = newGameRequest.getResult();
			newGameRequest = null;
			busyDialog.hide();
			
			if (result == 0) {
				// The save name comes from the sync result before the form shows it.
				saveName = saveSlots.name;
				resetForm();
			} else {
				showMessage(result, null, result);
			}
			
		} else if (continueRequest != null && continueRequest.isDone()) {
			int result = continueRequest.getResult();
			continueRequest = null;
			busyDialog.hide();
			
			if (result == 0) {
				listPanel.setResults(saveSlots);
			} else {
				showMessage(result, null, result);
			}
			
		} else if (saveDataRequest != null && saveDataRequest.isDone()) {
			int result = saveDataRequest.getResult();
			saveDataRequest = null;
			
			if (result == 0) {
				// More than one entry opens the slot-choice dialog (delay 6) and keeps confirmSave
				// for the later drop; when confirmSave chains into requestShare instead, the busy
				// dialog stays open and requestShare reuses it.
				if (saveSlots.entryCount > 1) {
					busyDialog.hide();
					activeDialog = createDialog(0, 6, texts[0xb]);
					activeDialog.cancelable = true;
				} else if (confirmSave) {
					confirmSave = false;
					requestShare();
				} else {
					busyDialog.hide();
					createDialog(0, 0, texts[0xc]);
				}
			} else {
				busyDialog.hide();
				showMessage(result, null, result);
			}
			
		} else if (deleteRequest != null && deleteRequest.isDone()) {
			int result = deleteRequest.getResult();
			deleteRequest = null;
			busyDialog.hide();
			
			if (result == 0) {
				// Only the second line gets the Japanese-locale "XX" prefix; the slot name fills
				// the placeholder before the three lines are split.
				succMsg = TextUtil.splitString(
					ArrayUtil.replaceAll(
						this.texts[0xd][0]
						+ "<br>"
						+ (TextUtil.isJapaneseLocale() ? "XX" : "")
						+ this.texts[0xd][1]
						+ "<br>"
						+ this.texts[0xd][2],
						"XX",
						saveSlots.entryNames[selectedSlot]
					),
					"<br>"
				);
				
				activeDialog = createDialog(0, 7, new String[] {succMsg[0], succMsg[1], succMsg[2]});
			} else if (result == 15) {
				showMessage(result, null, result);
			} else {
				showMessage(result, texts[0xe], result);
			}
			
		} else if (shareRequest != null && shareRequest.isDone()) {
			int result = shareRequest.getResult();
			shareRequest = null;
			busyDialog.hide();
			
			if (result == 0) {
				createDialog(0, 0, texts[0xf]);
			} else if (result == 11) {
				showMessage(result, null, result);
			} else {
				showMessage(result, texts[0x10], result);
			}
			
		} else if (renameRequest != null && renameRequest.isDone()) {
			int result = renameRequest.getResult();
			renameRequest = null;
			busyDialog.hide();
			
			if (result == 0) {
				// Two "XX" replacements are passed, the slot name and then toggleText, for the two
				// placeholders built above.
				succMsg = TextUtil.splitString(
					ArrayUtil.replaceAll(
						(TextUtil.isJapaneseLocale() ? "XX" : "")
						+ this.texts[0x11][0]
						+ "<br>"
						+ this.texts[0x11][1]
						+ "<br>"
						+ (TextUtil.isJapaneseLocale() ? "XX" : "")
						+ this.texts[0x11][2],
						new String[] {
							"XX", saveSlots.entryNames[selectedSlot],
							"XX", toggleText,
						}
					),
					"<br>"
				);
				
				String[] lines = {succMsg[0], succMsg[1], succMsg[2]};
				createDialog(0, 0, lines);
				// Bit 0 is flipped and the other bits are kept, matching the value just sent.
				saveSlots.entryFlags[selectedSlot] = (byte)(saveSlots.entryFlags[selectedSlot] ^ 1);
				
			} else if (result == 15) {
				showMessage(result, null, result);
			} else {
				showMessage(result, texts[0x12], result);
			}
			
		} else if (uploadRequest != null && uploadRequest.isDone()) {
		
			int result = uploadRequest.getResult();
			uploadRequest = null;
			busyDialog.hide();
			
			if (result == 0) {
				// A successful upload closes both the popup and the slot list before the result
				// shows.
				popupMenu.deactivate();
				listPanel.hide();
				
				succMsg = TextUtil.splitString(
					ArrayUtil.replaceAll(
						(TextUtil.isJapaneseLocale() ? "XX" : "")
						+ this.texts[0x13][0]
						+ "<br>"
						+ this.texts[0x13][1]
						+ "<br>"
						+ this.texts[0x13][2],
						"XX",
						saveSlots.entryNames[selectedSlot]
					),
					"<br>"
				);
				
				TextLabel title = new TextLabel(new String[] {succMsg[0], succMsg[1], succMsg[2]});
				title.align = 96;
				TextLabel message = new TextLabel(this.texts[0x14]);
				message.align = 96;
				message.setTextColor(-3205597);
				
				LinearLayout2 layout = new LinearLayout2(
					new Object[] {title, message},
					new int[] {TextUtil.scaleX(8)},
					1, 1
				);
				
				createDialog(0, 0, layout);
				
			} else if (result == 15) {
				showMessage(result, null, result);
			} else {
				// Other failures show a custom message that names the slot, with the code appended
				// under Flags.flagTwo.
				succMsg = TextUtil.splitString(
					ArrayUtil.replaceAll(
						(TextUtil.isJapaneseLocale() ? "XX" : "") + this.texts[0x15][0] + "<br>" + this.texts[0x15][1],
						"XX",
						saveSlots.entryNames[selectedSlot]
					),
					"<br>"
				);
				
				showMessage(result, new String[] {succMsg[0], succMsg[1]}, result);
			}

		} else if (startPending && !pendingGame.isSaving()) {
		
			// The flag is cleared first so the BBS screen opens only once.
			startPending = false;
			busyDialog.hide();
			pendingDialog = new BbsScreen(pendingGame);
			pendingDialog.setListener(this);
			addChild(pendingDialog);
			pendingDialog.show();
		}
		
		boolean started = PlayerStatus.instance.phase != 0;
		boolean isMaster = PlayerStatus.instance.jobId == Player.instance.comboCount;
		boolean flagSet = (PlayerStatus.instance.flags & 1) != 0;
		boolean scrolling = SaveData2.instance.scrolling;
		
		// rebuild the tabs when the item count no longer matches the player's role
		if (isMaster && mainMenu.getItemCount() <= tabCount || !isMaster && mainMenu.getItemCount() >= tabCount + 1) {
			refreshTabs();
		}
		
		// Item 0 is enabled before the game starts, for a master, or when bit 0 of the status
		// flags is set; items 2 and 3 need a started game, and item 1 also needs scrolling to be
		// off.
		mainMenu.setItemEnabled(0, !started || isMaster || flagSet);
		mainMenu.setItemEnabled(2, started);
		mainMenu.setItemEnabled(3, started);
		mainMenu.setItemEnabled(1, started && !scrolling);
		
		super.onPaint(g);
	}
	
	@Override
	public void handleCancel() {
		// Cancel is ignored while either text input is ready, so it cannot close the screen during
		// name entry.
		if (!loadInput.ready && !saveInput.ready) {
			super.handleCancel();
		}
	}
}
