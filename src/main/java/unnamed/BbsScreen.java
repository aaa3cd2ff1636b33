/*
 * Shows a paged list of entries, each with a name, title and wrapped description, and lets the
 * user write a new text, replace an entry's text or confirm the options menu's second action.
 * Input arrives in onChange from the list, the options menu and the result dialog. It fills fields
 * of the shared ProfileData, starts a request through createLoadNode or createSaveNode, and raises
 * the busy, reloadPending and pendingRefresh flags. Each frame draw waits for that work to finish,
 * reads readFormat to choose an error dialog, a hidden list or a rebuilt list, and then clears the
 * flags. Text typed into TextInput is also collected in draw and turned into a confirmation
 * dialog.
 */
package unnamed;

public class BbsScreen extends BaseScreen implements MenuListener
{
	private LabelWindow menu;
	private ChoiceWindow choiceMenu;
	private TextLabel pathLabel;
	private ChoiceWindow statusDialog;
	private ChoiceWindow resultDialog;
	private ArrowSelector listBox = null;
	private TextLabel[] itemLabels = null;
	/**
	 * These three flags gate onChange, which ignores input while any of them is set. busy means a
	 * request started with createLoadNode is running, and reloadPending means a page requested
	 * with createSaveNode is awaited. pendingRefresh is set alongside either one until draw has
	 * handled the result.
	 */
	private boolean pendingRefresh = false;
	private boolean reloadPending = false;
	private boolean busy = false;
	/**
	 * Picks the confirmation shown for typed text: 0 for text started from list index 0, and 1 for
	 * replacing the description of bbsState.pendingSlot.
	 */
	private int pendingAction = 0;
	/**
	 * Rows of screen text, read by row index. Row 0 holds the status line, the header caption and
	 * the menu label; rows 1 to 8 feed the dialogs and the options menu.
	 */
	private String[][] messages = TextUtil.wrapTextRows("ui/txt/bbs_list.txt", ResourceLoader.getInstance());
	private ProfileData bbsState;
	private TextInput textInput;

	/**
	 * Shows the default status line and builds the list at once from whatever bbsState already
	 * holds.
	 */
	BbsScreen(ProfileData bbsState)
	{
		this.bbsState = bbsState;
		this.textInput = new TextInput();
		Screen2.getInstance().setStatus(1, this.messages[0][0]);
		this.buildList();
	}

	private ChoiceWindow createDialog(int kind, int index, Object data)
	{
		return UiBuilder.newDialog(kind, index, data, this, this);
	}

	/**
	 * Steps the page by the sign of delta and wraps at both ends. With pageCount 3, page 1 and
	 * delta -1 give page 3, and page 3 and delta 1 give page 1; a zero delta changes nothing.
	 */
	private void changePage(int delta)
	{
		int page = this.bbsState.page;
		if (delta < 0)
		{
			if (page > 1)
			{
				--page;
			}
			else
			{
				page = this.bbsState.pageCount;
			}
		}
		else if (delta > 0)
		{
			if (page < this.bbsState.pageCount)
			{
				++page;
			}
			else
			{
				page = 1;
			}
		}

		// Only a real change requests a page, so with pageCount 1 both directions land back on
		// page 1 and nothing happens.
		if (page != this.bbsState.page)
		{
			this.bbsState.page = page;
			// The request starts first; then the status dialog opens and the flags make draw wait
			// for the page before it calls buildList.
			this.bbsState.createSaveNode();
			this.showStatusDialog();
			this.pendingRefresh = true;
			this.reloadPending = true;
		}
	}

	/**
	 * Reuses a status dialog that is still open, so repeated requests do not stack several on
	 * screen. The dialog takes no input and stays until draw hides it.
	 */
	private void showStatusDialog()
	{
		if (this.statusDialog == null || this.statusDialog.isClosed())
		{
			this.statusDialog = this.createDialog(0, 0, this.messages[6]);
			this.statusDialog.inputLocked = true;
			this.statusDialog.animated = true;
		}
	}

	/**
	 * Rebuilds the list content from bbsState on every call. The list box, its menu and pathLabel
	 * are created only on the first call and reused afterwards. Labels from the previous page are
	 * removed first so that pages do not pile up.
	 */
	private void buildList()
	{
		MinimalModalBackgroundRenderer border = new MinimalModalBackgroundRenderer();
		int lineHeight = Theme.defaultFont.getHeight();
		TextLabel commentLabel = new TextLabel(this.messages[0][1], lineHeight * 12, lineHeight + 8);
		commentLabel.align = 96;
		commentLabel.marginLeft = 8;

		if (this.pathLabel == null)
		{
			this.pathLabel = new TextLabel(this.bbsState.page + "/" + this.bbsState.pageCount, Theme.getLineHeight() * 15, lineHeight);
			this.pathLabel.align = 96;
		}

		LinearLayout2 layout = new LinearLayout2(new Object[]{commentLabel, this.pathLabel}, new int[]{TextUtil.scaleX(1)}, 1, 1);
		int scrollWidth = TextUtil.scaleX(28);
		int scrollHeight = TextUtil.scaleX(28);
		ScrollBar scrollBar = new ScrollBar(scrollWidth, scrollHeight);
		int listWidth = Theme.panelWidth;
		int rowSpan = TextUtil.scaleX(18) * 4;
		if (this.itemLabels != null)
		{
			for (int index = 0; index < this.itemLabels.length; ++index)
			{
				this.listBox.removeItem(this.itemLabels[index]);
			}
		}

		this.itemLabels = null;
		// One slot per entry. A slot stays null when its entry is skipped below, and the add loop
		// further down checks for that.
		this.itemLabels = new TextLabel[this.bbsState.entryCount];
		GaugeRenderer bounds = new GaugeRenderer();
		bounds.setMargins(TextUtil.scaleX(4), TextUtil.scaleX(4), TextUtil.scaleX(4), TextUtil.scaleX(4));
		if (!GameLoop.instance.getLogger().isWideLayout())
		{
			// Narrow layouts get a wider list; wide layouts instead trim each label by scaleX(10)
			// further down.
			listWidth += TextUtil.scaleX(20);
		}
		for (int index = 0; index < this.bbsState.entryCount; ++index)
		{
			// Entries are built only when names exists and is not empty. In that case names,
			// titles and descriptions must each hold at least entryCount items.
			if (this.bbsState.names != null && this.bbsState.names.length > 0 && this.bbsState.names[index] != null)
			{
				String wrapped = "";
				// Each wrapped line is followed by a carriage return, so the lines "ab" and "cd"
				// become "ab\rcd\r".
				String[] lines = TextUtil.wrapText(this.bbsState.descriptions[index], TextUtil.scaleX(192));
				for (int j = 0; j < lines.length; ++j)
				{
					String next = wrapped + lines[j];
					wrapped = next + "\r";
				}
				// The label text is the name, four spaces, the title, a line break, then the
				// wrapped description.
				this.itemLabels[index] = new TextLabel(this.bbsState.names[index] + "    " + this.bbsState.titles[index] + "\r" + wrapped, listWidth, TextUtil.scaleX(65) + TextUtil.scaleX(8));
				this.itemLabels[index].setAlpha(63);
				this.itemLabels[index].highlighted = true;
				this.itemLabels[index].enabled = true;
				this.itemLabels[index].marginBottom = TextUtil.scaleX(6);
				this.itemLabels[index].marginRight = TextUtil.scaleX(24);
				this.itemLabels[index].align = 96;
				if (GameLoop.instance.getLogger().isWideLayout())
				{
					this.itemLabels[index].width = listWidth - TextUtil.scaleX(10);
				}
				// Rows are stacked by index, height plus 9 apart, so with a height of 80 entry 2
				// sits at y 178.
				this.itemLabels[index].setY((this.itemLabels[index].height + 13 - 4) * index);
			}
		}
		if (this.listBox == null)
		{
			// The header layout, holding the caption and the page counter, is the list's first
			// item.
			this.listBox = new ArrowSelector(new Object[]{layout}, 5, scrollBar, listWidth, 0);
			this.addChild(this.listBox);
			this.listBox.setListener(this);
			this.menu = new LabelWindow(null, this.messages[0][2], null, TextUtil.scaleX(18) * 4);
			this.menu.setRenderer(border);
			this.menu.focused = true;
			this.menu.spacing = Platform.isAllowed()? TextUtil.scaleX(5): TextUtil.scaleX(7);
			this.listBox.arrowX = -(layout.getWidth() + TextUtil.scaleX(1));
			this.listBox.arrowY = TextUtil.scaleX(-14);
			this.listBox.width = listWidth;
			// The height is two row spans plus 11; when scaleX(18) returns 18, rowSpan is 72 and
			// the height is 155.
			this.listBox.height = rowSpan * 2 + 11;
			this.listBox.childrenRelative = true;
			// Centres the list on the screen. The menu's position below is taken from the list's
			// posY and height, so it must be set after this.
			this.listBox.setPosition(Screen2.getWidth() / 2 - this.listBox.getWidth() / 2, Screen2.getHeight() / 2 - this.listBox.getHeight() / 2);
			this.menu.posX = listWidth / 2 - this.menu.width / 2;
			this.menu.posY = this.listBox.posY + this.listBox.height + scrollHeight / 2 - this.menu.height / 2;
			if (!GameLoop.instance.getLogger().isWideLayout())
			{
				this.listBox.arrowLeft = TextUtil.scaleX(7);
			}
			else
			{
				this.listBox.arrowLeft = 0;
			}
			this.listBox.add(this.menu);
			// The new list, which its open transition readies, comes up with the screen and takes
			// its input.
			this.listBox.show();
		}

		for (int index = 0; index < this.bbsState.entryCount; ++index)
		{
			if (this.itemLabels != null && this.itemLabels[index] != null)
			{
				this.listBox.add(this.itemLabels[index]);
			}
		}

		// Page arrows stay on only when there is more than one page.
		this.listBox.alwaysArrows = this.bbsState.pageCount > 1;
		this.pathLabel.setText(this.bbsState.page + "/" + this.bbsState.pageCount);
		// Brings back a list that draw hid, for example after readFormat 9, when a later rebuild
		// happens.
		if (!this.listBox.active)
		{
			this.listBox.show();
		}
	}

	/**
	 * Builds a fresh options menu on each call, using the items of messages row 7. Its events come
	 * back to onChange as choiceMenu.
	 */
	private void showOptionsMenu()
	{
		this.choiceMenu = this.createDialog(3, 0, null);
		this.choiceMenu.setItems((Object[])this.messages[7]);
	}

	@Override
	public void onChange(Component component, int code, int value)
	{
		// Holds the value that flag takes below when PlayerStatus.instance.jobId equals
		// Player.instance.comboCount.
		int one = 1;
		// Any event that arrives while a request or reload is running is dropped, so a second
		// request cannot start before draw clears the flags.
		if (!busy && !this.reloadPending && !this.pendingRefresh)
		{
			if (component == this.listBox)
			{
				// Code 12 carries the paging direction in value; a list with a single page ignores
				// it.
				if (code == 12 && value != 0)
				{
					if (this.bbsState.pageCount > 1)
					{
						this.changePage(value);
					}
				}
				else if (code == 1)
				{
					// At list index 0, code 1 starts text input for a new text with pendingAction
					// 0, unless input is already open. Any other index opens the options menu.
					if (this.listBox.getIndex() == 0)
					{
						if (!this.textInput.active)
						{
							this.pendingAction = 0;
							this.textInput.open(2, 128, "", null);
						}
					}
					else if (this.listBox.getIndex() != 0)
					{
						Screen2.getInstance().setStatus(1, "");
						this.showOptionsMenu();
					}
				}
				else if (code == 2)
				{
					// Code 2 only updates the status line: empty at index 0, the default hint
					// everywhere else.
					if (this.listBox.getIndex() == 0)
					{
						Screen2.getInstance().setStatus(1, "");
					}
					else
					{
						Screen2.getInstance().setStatus(1, this.messages[0][0]);
					}
				}
				else if (code == 9)
				{
					// Code 9 also opens the options menu, but never at index 0.
					if (this.listBox.getIndex() != 0)
					{
						Screen2.getInstance().setStatus(1, "");
						this.showOptionsMenu();
					}
				}
				else if (code == 5)
				{
					// Code 5 reports state 5 to this screen's listeners and clears the status
					// line.
					this.setState(5, 0);
					Screen2.getInstance().setStatus(1, "");
				}
			}
			else if (component == this.resultDialog)
			{
				// The value cases line up with the second argument this screen gives createDialog
				// for resultDialog: 0 for the new-text confirmation, 1 for the replacement text, 2
				// for the options menu's second action. Index 0 in each case confirms.
				if (value == 0)
				{
					if (code == 1)
					{
						if (this.resultDialog.getIndex() == 0)
						{
							// A new text resets lastStamp to 0 and jumps to page 1, so the list
							// shown afterwards starts from the first page.
							this.bbsState.kind = 0;
							this.bbsState.type = Player.eventCount;
							this.bbsState.lastStamp = 0L;
							this.bbsState.page = 1;
							this.bbsState.createLoadNode();
							this.showStatusDialog();
							this.pendingRefresh = true;
							this.busy = true;
						}
						else
						{
							// Any other choice reopens input prefilled with the last accepted
							// text. pendingAction is left unchanged, so the retry leads to the
							// same confirmation.
							this.textInput.open(2, 128, this.bbsState.lastLabel, null);
						}
					}
				}
				else if (value == 1)
				{
					if (code == 1)
					{
						if (this.resultDialog.getIndex() == 0)
						{
							this.bbsState.kind = 1;
							this.bbsState.type = Player.eventCount;
							// Uses the slot stored when the options menu was confirmed and sends
							// that slot's timestamp with the request.
							this.bbsState.lastStamp = this.bbsState.timestamps[this.bbsState.pendingSlot];
							this.bbsState.createLoadNode();
							this.showStatusDialog();
							this.pendingRefresh = true;
							this.busy = true;
						}
						else
						{
							this.textInput.open(2, 128, this.bbsState.lastLabel, null);
						}
					}
				}
				else if (value == 2)
				{
					if (this.resultDialog.getIndex() == 0)
					{
						// Here the slot is taken again from the list cursor, minus 1, so a cursor
						// at 3 gives slot 2.
						this.bbsState.pendingSlot = this.listBox.getCursorIndex() - 1;
						this.bbsState.kind = 2;
						this.bbsState.type = Player.eventCount;
						this.bbsState.lastStamp = this.bbsState.timestamps[this.bbsState.pendingSlot];
						this.bbsState.lastLabel = "";
						this.bbsState.createLoadNode();
						this.showStatusDialog();
						this.pendingRefresh = true;
						this.busy = true;
					}
					// The status line is restored whichever choice was made.
					Screen2.getInstance().setStatus(1, this.messages[0][0]);
				}
			}
			else if (component == this.choiceMenu)
			{
				// The list's choice is taken back once it is activated again, so the entry the
				// dialogs are about is the one under its cursor.
				if (code == 1)
				{
					if (this.choiceMenu.getIndex() == 0)
					{
						// Editing needs a cursor past index 0, and that slot's levels entry must
						// equal Player.eventCount; for example, cursor 3 checks levels[2].
						// Otherwise the text of row 1 is shown.
						if (this.listBox.getCursorIndex() > 0 && this.bbsState.levels[this.listBox.getCursorIndex() - 1] == Player.eventCount)
						{
							this.bbsState.pendingSlot = this.listBox.getCursorIndex() - 1;
							if (!this.textInput.active)
							{
								this.pendingAction = 1;
								this.textInput.open(2, 128, this.bbsState.descriptions[this.bbsState.pendingSlot], null);
							}
						}
						else
						{
							this.createDialog(0, 0, this.messages[1]);
						}
					}
					else if (this.choiceMenu.getIndex() == 1)
					{
						// flag is 1 for the guild's master (jobId), who may delete any entry.
						int flag = PlayerStatus.instance.jobId != Player.instance.comboCount ? 0 : one;
						// The second action passes for any slot when flag is 1. Otherwise the same
						// levels check applies, and row 3 is shown on failure.
						if (this.listBox.getCursorIndex() > 0 && (this.bbsState.levels[this.listBox.getCursorIndex() - 1] == Player.eventCount || flag != 0))
						{
							this.resultDialog = this.createDialog(2, 2, this.messages[2]);
						}
						else
						{
							this.createDialog(0, 0, this.messages[3]);
						}
					}
				}
				else if (code == 8)
				{
					// Code 8 closes the menu and restores the status line.
					Screen2.getInstance().setStatus(1, this.messages[0][0]);
					this.choiceMenu.hide();
				}
			}
		}
	}

	@Override
	protected void draw(Graphics graphics)
	{
		// Polled every frame. It advances the request started in onChange or changePage; when no
		// request is pending, it collects finished text input.
		if (this.pendingRefresh)
		{
			if (this.reloadPending)
			{
				// Waits until saving is over; readFormat then decides the outcome.
				if (!this.bbsState.isSaving())
				{
					// readFormat 1, 3 or 8 shows the text of row 4 and drops the reload without
					// rebuilding.
					if (this.bbsState.readFormat == 1 || this.bbsState.readFormat == 3 || this.bbsState.readFormat == 8)
					{
						this.createDialog(0, 0, this.messages[4]);
						this.pendingRefresh = false;
						this.reloadPending = false;
						if (this.statusDialog != null && !this.statusDialog.isClosed())
						{
							this.statusDialog.hide();
						}
					}
					else if (this.bbsState.readFormat == 9)
					{
						// readFormat 9 hides the whole list and clears the status line instead of
						// rebuilding.
						if (this.statusDialog != null && !this.statusDialog.isClosed())
						{
							this.statusDialog.hide();
						}
						this.pendingRefresh = false;
						this.busy = false;
						this.listBox.hide();
						Screen2.getInstance().setStatus(1, "");
					}
					else if (this.bbsState.page > this.bbsState.pageCount)
					{
						// A page past the new pageCount, such as page 4 of 3, is reset to 1 and
						// fetched again. The flags stay set, so the following frames wait once
						// more.
						this.bbsState.page = 1;
						this.bbsState.createSaveNode();
						this.pendingRefresh = true;
						this.reloadPending = true;
					}
					else
					{
						// On success the list is rebuilt from the fetched data, then input is
						// released and the status dialog is hidden.
						this.buildList();
						this.pendingRefresh = false;
						this.reloadPending = false;
						if (this.statusDialog != null && !this.statusDialog.isClosed())
						{
							this.statusDialog.hide();
						}
					}
				}
			}
			else if (this.busy)
			{
				// Waits for the load started in onChange; the error case and the readFormat 9 case
				// work as in the branch above.
				if (!this.bbsState.isLoading())
				{
					if (this.bbsState.readFormat == 1 || this.bbsState.readFormat == 3 || this.bbsState.readFormat == 8)
					{
						this.createDialog(0, 0, this.messages[4]);
						this.pendingRefresh = false;
						this.busy = false;
						if (this.statusDialog != null && !this.statusDialog.isClosed())
						{
							this.statusDialog.hide();
						}
					}
					else if (this.bbsState.readFormat == 9)
					{
						if (this.statusDialog != null && !this.statusDialog.isClosed())
						{
							this.statusDialog.hide();
						}
						this.pendingRefresh = false;
						this.busy = false;
						this.listBox.hide();
						Screen2.getInstance().setStatus(1, "");
					}
					else
					{
						// On success the current page is fetched next. The page goes back to 1 if
						// it is now past pageCount, and the flags move from busy to reloadPending
						// so that the branch above finishes the job.
						if (this.bbsState.page > this.bbsState.pageCount)
						{
							this.bbsState.page = 1;
						}
						this.bbsState.createSaveNode();
						this.pendingRefresh = true;
						this.reloadPending = true;
						this.busy = false;
						// readFormat 10 adds the message of row 8 on top of the normal reload.
						if (this.bbsState.readFormat == 10)
						{
							this.createDialog(0, 0, this.messages[8]);
						}
					}
				}
			}
			else
			{
				// This branch runs with neither busy nor reloadPending set. The status dialog
				// closes, and any readFormat other than 0 opens row 4 as resultDialog with index
				// 1.
				if (this.statusDialog != null && !this.statusDialog.isClosed())
				{
					this.statusDialog.hide();
				}
				if (this.bbsState.readFormat == 0)
				{
					this.pendingRefresh = false;
				}
				else
				{
					this.resultDialog = this.createDialog(0, 1, this.messages[4]);
					this.pendingRefresh = false;
				}
			}
		}
		else if (this.textInput.active && this.textInput.done)
		{
			// take runs only once input reports done; a null result opens nothing.
			String input = this.textInput.take();
			if (input != null)
			{
				// The text is escaped, converted and cut to a width of 128. It must leave
				// something after check; otherwise messages[5][2] is shown.
				String encoded = NameValidator.convert(NameValidator.instance.escape(input));
				String truncated = TextUtil.truncateToWidth(encoded, 128);
				if (truncated != null && NameValidator.instance.check(truncated).length() > 0)
				{
					// Kept so that a retry from the confirmation dialog reopens input with this
					// text.
					this.bbsState.lastLabel = truncated;
					// The wrapped lines are joined back with nothing between them.
					String[] lines = TextUtil.wrapText(truncated, 192);
					String joined = "";
					for (int i = 0; i < lines.length; ++i)
					{
						joined = joined + lines[i];
					}
					TextLabel label;
					// pendingAction 0 puts messages[5][0] before the text and 1 puts
					// messages[5][1], each followed by two line breaks.
					if (this.pendingAction == 0)
					{
						label = new TextLabel(this.messages[5][0] + "\r\r" + joined, TextUtil.scaleX(192), TextUtil.scaleX(78) + TextUtil.scaleX(8));
						label.align = 96;
						this.resultDialog = this.createDialog(2, 0, label);
					}
					else if (this.pendingAction == 1)
					{
						label = new TextLabel(this.messages[5][1] + "\r\r" + joined, TextUtil.scaleX(192), TextUtil.scaleX(78) + TextUtil.scaleX(8));
						label.align = 96;
						this.resultDialog = this.createDialog(2, 1, label);
					}
					Screen2.getInstance().setStatus(1, this.messages[0][0]);
				}
				else
				{
					this.resultDialog = this.createDialog(0, -1, this.messages[5][2]);
				}
			}
		}
	}

	@Override
	public void activate()
	{
		// While text input is open the list gets no activation, so keys cannot start list actions
		// behind it.
		if (!this.textInput.active)
		{
			super.activate();
		}
	}
}
