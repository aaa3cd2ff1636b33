/*
 * Shows a centred party window holding a table with one row per BattleSlots entry. Each row
 * combines a name label, a shared background frame, an animated sprite and an info label. The rows
 * are filled in sorted order from BattleSlots on every draw, and the draw also adds column
 * headings and divider lines. Input during activation closes the window, and choiceList events
 * either close it or reset and close it.
 */
package unnamed;

public class PartyMenu extends ActionWidget implements MenuListener {

	private int[] columnWidths;
	private String[][] partyText;
	private Border rowBackground;
	private SelectionList partyTable;
	private ChoiceWindow choiceList;
	private CallRecord selectedResult;

	public PartyMenu() {
		// These column widths are shared by every row's layout, and each row passes them along
		// with its four items.
		this.columnWidths = new int[]
                { TextUtil.scaleX(5), TextUtil.scaleX(0), TextUtil.scaleX(5) };
        this.addListener((MenuListener)this);
		partyText = TextUtil.wrapTextRows("ui/txt/party_menu.txt", ResourceLoader.getInstance());
		width = TextUtil.scaleX(236);
		height = (Theme.defaultFont.getHeight() * 5) + TextUtil.scaleX(16);
		// The window's alpha is taken from the top byte of the default colour; for example,
		// 0xCC000000 gives 204.
		setAlpha(Theme.getDefaultRaw() >>> 24);
		PanelBorder border = new PanelBorder();
		border.setBounds(TextUtil.scaleX(4), TextUtil.scaleX(4), TextUtil.scaleX(20), TextUtil.scaleX(20));
		this.setRenderer(border);
		setPosition((Screen2.getWidth() - width) / 2, (Screen2.getHeight() - height) / 2);
		setPadding(4, 1, 2, 0);
		setDelay(300);
		drawEvenIfCovered = false;
		rowBackground = new Border(UiImages.infoIcon, 0, 0, 13, 8, 0, 0, 13, 8, 13, 16);
		// The initial row count is fixed at construction, but refreshRows rebuilds all rows
		// whenever the count changes.
		LinearLayout2[] rowItems = new LinearLayout2[BattleSlots.instance.count];
		for (int i = 0; i < BattleSlots.instance.count; ++i) {
			rowItems[i] = createRow();
		}
		ListStyle headerStyle = new ListStyle();
		headerStyle.setText(MessageLog.getMessage(392));
		partyTable = new SelectionList(rowItems, null);
		partyTable.marginRight = TextUtil.scaleX(3);
		partyTable.skipSound = true;
		// The table and header positions rely on posX and posY set by setPosition above, so this
		// has to come after it.
		partyTable.setPosition(posX + (width - partyTable.getWidth()) / 2, posY + TextUtil.scaleX(18));
		headerStyle.setPosition(posX + (width - partyTable.getWidth()) / 2, posY + TextUtil.scaleX(18));
		partyTable.setHeader(headerStyle);
        partyTable.addListener((MenuListener)this);
		partyTable.setPadding(-1, 0, -1, 0);
		partyTable.activate();
		refreshRows();
	}

	private LinearLayout2 createRow() {
        TextLabel nameLabel = new TextLabel("", TextUtil.scaleX(60), TextUtil.scaleX(12));
        AnimatedSprite sprite = new AnimatedSprite(3);
        TextLabel infoLabel = new TextLabel("", TextUtil.scaleX(96), TextUtil.scaleX(12));
        Object[] renderables = { nameLabel, rowBackground, sprite, infoLabel };
		return new LinearLayout2(renderables, columnWidths);
	}

	/**
	 * Rebuilds every row when the slot count no longer matches the table. Each row i then shows
	 * the member at sortedIndex[i], so for example sortedIndex {2, 0, 1} puts member 2 first. Item
	 * 1 is the shared background and is never written.
	 */
	private void refreshRows() {
        BattleSlots partyMembers = BattleSlots.instance;
        if (partyMembers.count != partyTable.getItemCount()) {
			partyTable.clearItems();
			for (int i = 0; i < BattleSlots.instance.count; ++i) {
				partyTable.add((Object)createRow());
			}
		}
		for (int i = 0; i < BattleSlots.instance.count; ++i) {
			int index = PartySlotSorter.instance.sortedIndex[i];

			LinearLayout2 rowItems = (LinearLayout2)partyTable.getItem(i);
			((TextLabel)rowItems.getItem(0)).setText(partyMembers.names[index]);
			((AnimatedSprite)rowItems.getItem(2)).setFrameIndex(partyMembers.frames[index]);
			((TextLabel)rowItems.getItem(3)).setText(GameConfig.instance.jobDescs[partyMembers.jobIndices[index]]);
		}
	}

	@Override
	public void onChange(Component source, int action, int selectedIndex) {
        // Action 8 closes both windows. Action 1 on the first choice resets TuusinManager, keeps
        // the refresh event and then closes; on the second choice it only closes.
        if (source == choiceList) {
            if (action == 8) {
                choiceList.deactivate();
                deactivate();
            }
            else if (action == 1) {
                if (choiceList.getIndex() == 0) {
                    TuusinManager.instance.reset();
                    selectedResult = BattleUtils.newRefreshEvent();
                    choiceList.deactivate();
                    deactivate();
                }else if (choiceList.getIndex() == 1) {
                    choiceList.deactivate();
                    deactivate();
                }
            }
        }
	}

    @Override
    protected void draw(Graphics g) {
        ResourceArchive.drawBackground(this, g);
		// Rows are refreshed on every draw, so names blanked below come back on a later frame once
		// the condition is false.
		refreshRows();
		ListStyle headerStyle = new ListStyle();
		headerStyle.setText(MessageLog.getMessage(392));
		partyTable.setPosition(posX + (width - partyTable.getWidth()) / 2, posY + TextUtil.scaleX(18));
		headerStyle.setWidth(partyTable.getWidth());
		headerStyle.align = 1;
		headerStyle.setPosition(posX + (width - partyTable.getWidth()) / 2, posY - TextUtil.scaleX(12));
		partyTable.setHeader(headerStyle);
		// Names are cleared whenever the save data is ready and the screenshot flag is off, while
		// the sprite and info columns stay visible.
		if (SaveData2.instance.ready && !ScreenshotTaker.instance.flag) {
			for (int i = 0; i < partyTable.getItemCount(); ++i) {
				((TextLabel)((LinearLayout2)partyTable.getItem(i)).getItem(0)).setText("");
			}
		}
		partyTable.render(g);
		// Headings start 30 scaled units past the table content, then 60 and 96 further on. Paired
		// divider lines sit at left + 64 and 66, then 98 and 100, running from 15 scaled units
		// down to 4 above the bottom.
		g.translate(posX, posY);
		String[] textRows =
                { MessageLog.getMessage(393), MessageLog.getMessage(460), MessageLog.getMessage(394) };
		int x = partyTable.contentX + TextUtil.scaleX(30);
		int y = TextUtil.scaleX(3) + Theme.defaultFont.getAscent();
		g.setColor(Theme.WHITE);
		g.drawString(textRows[0], x, y);
		g.drawString(textRows[1], x + TextUtil.scaleX(60), y);
		g.drawString(textRows[2], x + TextUtil.scaleX(60) + TextUtil.scaleX(36), y);
		int topMargin = TextUtil.scaleX(15);
		int bottom = height - TextUtil.scaleX(4);
		g.setColor(Theme.FOREST);
		int left = marginRight;
		int right = width - marginBottom;
		g.drawLine(left, topMargin, right, topMargin);
		x = left + TextUtil.scaleX(64);
		g.drawLine(x, topMargin, x, bottom);
		x += TextUtil.scaleX(2);
		g.drawLine(x, topMargin, x, bottom);
		x += TextUtil.scaleX(32);
		g.drawLine(x, topMargin, x, bottom);
		x += TextUtil.scaleX(2);
		g.drawLine(x, topMargin, x, bottom);
		g.translate(0, 0);
	}

	/**
	 * Updates the table on every activation call, and a press sends event 4 and closes the window.
	 */
	@Override
	protected void onActivate() {
		partyTable.update();
		if (InputState.instance.isPressed()) {
			sendEvent(4, 0);
			deactivate();
		}
	}

}
