/*
 * Lists the entries held in PlayerStatus, with names and wrapped descriptions read from a CSV
 * table, and shows their remaining time. Each paintItems call first re-syncs with PlayerStatus
 * through countItems, which reloads rows only when the count or an entry code has changed. Moving
 * the cursor fills the two detail boxes and switches the tooltip to the summary layout, and
 * paintItems rewrites the time summary every frame.
 */
package unnamed;

import java.io.IOException;

public class SkillInfoPanel extends SelectionList implements MenuListener {

	private final int rowWidth = Theme.getLineHeight() * 38;
	
	private String[][] texts;
	
	private int[] ids;	
	private String[] labels;
	private String[][] rowDetails;
	private int[] costs; 

	private TextLabel summaryBox;
	private TextLabel[] slotBoxes;
	private LinearLayout2 layout;
	
	public SkillInfoPanel() {
		texts = ViewStrings.getStrings(15);
		
		// Common setup
		setupWithListener(7, Theme.getLineHeight() * 16, new ScrollBar(), new LayoutBounds(UiImages.iconSets[16][0], 0, 0, 57, 10, 0, 0, 57, 10,
				57, 10), 2);
		setListener(this);
		
		// Placeholder
		ids = new int[0];
		this.setTooltip(texts[0][0]);
		
		// Expanded slots summary
		summaryBox = new TextLabel(null, this.rowWidth, Theme.defaultFont.getHeight());
		summaryBox.setTextColor(-8353);
		slotBoxes = new TextLabel[2];
		slotBoxes[0] = new TextLabel(null, this.rowWidth, Theme.defaultFont.getHeight());
		slotBoxes[1] = new TextLabel(null, this.rowWidth, Theme.defaultFont.getHeight());
		
		layout = new LinearLayout2(new Object[] { summaryBox, slotBoxes[0], slotBoxes[1] }, null, 1, 0);
		
		countItems();
	}
	
	/**
	 * Runs every frame from paintItems, so the code comparison decides whether the CSV is read
	 * again.
	 */
	private void countItems() {
		boolean refreshRequired = false;

		// Copy information into local storage for processing
		int entryCount = PlayerStatus.instance.entryCount;
		int[] entryCodes = new int[entryCount];

		for (int i = 0; i < PlayerStatus.instance.entryCount; i++) {
			entryCodes[i] = PlayerStatus.instance.entryCodes[i];
		}

		// Compare lengths
		if (entryCount != ids.length) {
			refreshRequired = true;
			ids = new int[entryCount];
			labels = new String[entryCount];
			rowDetails = new String[entryCount][];
			costs = new int[entryCount];
		}

		// Compare remaining fields
		for (int i = 0; i < ids.length; i++) {
			if (entryCodes[i] != ids[i]) {
				refreshRequired = true;
				break;
			}
		}

		if (refreshRequired) {
			int index = getCursorIndex();
			
			// Copy values
			for (int i = 0; i < ids.length; i++) {
				ids[i] = entryCodes[i];
				costs[i] = PlayerStatus.instance.entryCounts[i];
				// Labels and details are cleared first, so entries missing from the CSV end up
				// null.
				labels[i] = null;
				rowDetails[i] = null;
			}

			fitToScreen();
			
			// Add labels
			clearItems();
			for (int i = 0; i < ids.length; i++) {
				add((Object) labels[i]);
			}
			
			// Reset index
			if (entryCount <= 0) {
				this.setupWithTooltip((Component) null);
				this.setTooltip(texts[0][0]);
			} else {
				// The cursor is kept where possible: index 5 with 3 entries becomes 2, and a
				// negative index becomes 0.
				if (index >= 0) {
					if (index >= entryCount) index = entryCount - 1;
				} else {
					index = 0;
				}
				setCursor(index);
			}
		}
	}

	/**
	 * Reads every CSV row and, for each id equal to column 0, takes the label from column 1 and
	 * the wrapped detail from column 2.
	 */
	private void fitToScreen() {
		GameLoop.runGc();

		// Load all skill entries
		CsvReader reader = null;
		try {
			reader = new CsvReader(ResourceLoader.getInstance(), "ui/txt/kouka_type.csv");
			while (reader.hasNextRow()) {
				int type = reader.readInt(0);

				// Handle matching entries
				for (int i = 0; i < ids.length; i++) {
					if (type == ids[i]) {
						// Load label
						labels[i] = reader.readString(1);
						
						// Load detail
						rowDetails[i] = TextUtil.wrapText(reader.readString(2), rowWidth, true);
						if (rowDetails[i] != null) {
							for (int j = 0; j < rowDetails[i].length; j++) {
								// Placeholders: with a cost of 150, XXX becomes 50 and YYY becomes
								// 150.
								rowDetails[i][j] = TextUtil.replaceAll(rowDetails[i][j], "XXX", String.valueOf(costs[i] - 100));
								if (rowDetails[i][j].indexOf("YYY") != -1) {
									rowDetails[i][j] = TextUtil.replaceAll(rowDetails[i][j], "YYY", String.valueOf(costs[i]));
								}
							}
						}
					}
				}
			}
		} catch (RuntimeException e) {
			// The error is printed and swallowed. Rows read before it keep their new values, and
			// the rest stay null.
			e.printStackTrace();
		} finally {
			if (reader != null) {
				try {
					reader.close();
					GameLoop.runGc();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	@Override
	public void onChange(Component item, int eventCode, int newIndex) {
		if (item == this && eventCode == 2) {
			if (PlayerStatus.instance.entryCount > 0) {
				int i;
				
				int index = getCursorIndex();
				// Both boxes are cleared before filling, so a shorter detail leaves no earlier
				// line behind.
				for (i = 0; i < slotBoxes.length; i++) {
					slotBoxes[i].setText((String)null);
				}
				for (i = 0; rowDetails[index] != null && i < rowDetails[index].length; i++) {
					slotBoxes[i].setText(rowDetails[index][i]);
				}
				this.setupWithTooltip(layout);
				this.setTooltip((String)null);
			}
		}
	}
	
	/**
	 * The list draws its rows itself (SelectionList.draw), so the entries and the time left are
	 * brought up to date before it does.
	 */
	@Override
	protected void draw(Graphics g) {
		paintItems(g);
		super.draw(g);
	}

	@Override
	protected void paintItems(Graphics g) {
		countItems();
		
		// Update the expiration summary
		if (getCursorIndex() >= 0) {
			// Calculate expiration time
			long diff = (PlayerStatus.instance.entryTimes[getCursorIndex()] - (SaveData2.instance.timestamp - 1)) / 1000 / 60;
			int days = (int)(diff / 60 / 24);
			int hours = (int)((diff / 60) % 24);
			int mins = (int)(diff % 60);

			String summaryText = texts[1][0] + "<br>" +
					(TextUtil.isJapaneseLocale() ? "XX" : "") + texts[1][1] + "<br>" +
					(TextUtil.isJapaneseLocale() ? "XX" : "") + texts[1][2] + "<br>" +
					(TextUtil.isJapaneseLocale() ? "XX" : "") + texts[1][3];
			
			summaryText = ArrayUtil.replaceEach(summaryText, new String[] { "XX", String.valueOf(days), "XX", String.valueOf(hours), "XX", String.valueOf(mins) });

			// Split summary into lines
			String[] parts = TextUtil.splitString(summaryText, "<br>");
			
			// Build new text
			String newString = parts[0];
			// The day and hour lines are dropped when zero, though the hour line stays whenever
			// days are shown; the first and last lines always stay.
			if (days > 0) newString += parts[1];
			if (hours > 0 || days > 0) newString += parts[2];
			newString += parts[3];

			// Show text
			summaryBox.setText(newString);
		}

		super.paintItems(g);
	}
	
	@Override
	public void onActivate() {
		super.onActivate();
		
		// Release icons
		UiImages.unloadIconSet(16);
		GameLoop.runGc();
	}
}
