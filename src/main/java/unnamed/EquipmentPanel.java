/*
 * Shows an equipment screen: a category list of items, a model view, a 3x3 grid and a detail box
 * for the hovered item. Mode 0 lists items of kind 1 and places picks into bankA; mode 1 lists
 * kind 2 and moves picks into bankB. The constructor builds the list and loads icon set 10, which
 * dispose unloads again. onChange reacts to list events by refilling the list, filling
 * hoveredItem, slotLevels and slotIds, or equipping a pick. draw then polls a pending pick, eases
 * the model offsets and paints from those shared arrays.
 */
package unnamed;

public class EquipmentPanel extends ActionWidget implements CursorListener {
	/**
	 * Target offsets for the keyC and keyH categories; draw eases only the first three entries of
	 * the current offsets toward the target.
	 */
	private static final float[] highlightOffsets = {
			2.0F, -0.08F, -0.4F, 10.0F, 0
	};
	private static final float[] defaultOffsets = {
			4.0F, 0, 0, 10.0F, 10.0F
	};
	private String lastDescription;
	/**
	 * The item picked by event 1; kept so that draw can equip it once it becomes usable.
	 */
	private ItemStack selectedItem;
	/**
	 * Category type id of the pick, taken from currentTypeId and used by tryEquip as the slot.
	 */
	private int selectedSlot;
	private StatusScreen detailDialog;
	private ChoiceWindow confirmDialog;
	private final int screenWidth;
	private final int panelHeight;
	private final int panelX;
	private ItemStack hoveredItem;
	/**
	 * The hovered item's keys, joined and wrapped; left unchanged when the selection becomes
	 * empty, but drawn only while hoveredItem is set.
	 */
	private String[] hoveredItemLines;
	/**
	 * Filled by measureMove; drawn by drawGrid3x3 together with slotTypes, which readStats fills,
	 * nine cells each.
	 */
	private int[] slotIds;
	private int[] slotTypes;
	/**
	 * Filled by measureDrop; drawDetails shows only entries 3, 4, 6 and 7.
	 */
	private int[] slotLevels;
	/**
	 * Index 1 starts at -1 while both targets hold 0 there, so the model drifts into place after
	 * opening.
	 */
	private float[] currentOffsets;
	private float[] targetOffsets;
	private String[] wrappedLines;
	// set while waiting for the selected item to become usable before equipping it
	private boolean pendingOpen;
	private final int columnCount;
	private final int rowCount;
	private int mode;
	private Creature itemHandler;
	private String[][] tabLabels;
	private Bitmap2[] sprites;
	private Bitmap2 leftFrame;
	private Graphics leftCanvas;
	private Bitmap2 rightFrame;
	private Graphics rightCanvas;
	private String[] itemNames;
	private int[] itemTypeIds;
	private ArrowSelector itemList;

	public EquipmentPanel(int mode){
		screenWidth = Screen2.getWidth();
		panelHeight = TextUtil.scaleX(240);
		// Centers an area of scaled width 240; if scaleX(240) is 240 on a 480-wide screen, panelX
		// is 120.
		panelX = (screenWidth - panelHeight) / 2;
		hoveredItem = null;
		hoveredItemLines = null;
		slotIds = new int[9];
		slotTypes = new int[9];
		slotLevels = new int[9];
		currentOffsets = new float[] {
				4.0F, -1.0F, 0.0F, 10.0F, 10.0F
		};
		targetOffsets = defaultOffsets;
		wrappedLines = new String[2];
		pendingOpen = false;
		columnCount = 0x49;
		rowCount = 5;
		this.mode = mode;
		itemHandler = Player.instance;
		tabLabels = ViewStrings.getStrings(10);
		GameLoop.runGc();
		UiImages.loadIconSet(10);
		sprites = UiImages.getIconSet(10);
		leftFrame = Bitmap2.create(columnCount, rowCount);
		leftCanvas = leftFrame.getGraphics();
		TextUtil.drawGradientStops(leftFrame, leftCanvas, KindTable.defaultStops);
		rightFrame = Bitmap2.create(columnCount, rowCount);
		rightCanvas = rightFrame.getGraphics();
		TextUtil.drawGradientStops(rightFrame, rightCanvas, KindTable.altStops);
		Border border = new Border(sprites[0], 0, 0, 37, 13, 0, 0, 37, 13, 37, 13);
		frame = new EquipFrame(border, TextUtil.scaleX(11));
		frame.setOwner(this);
		drawEvenIfCovered = true;
		show();
		setWidth(300);
		setPadding(6, 0, 6, 0);
		SpriteCache.loadTileSheets();
		// Mode 0 gets seven categories ending in keyG; otherwise six, ending in keyH, with names
		// from a different label row.
		if(mode == 0) {
			itemNames = tabLabels[2];
			itemTypeIds = (new int[] {
				KindTable.keyA, KindTable.keyB, KindTable.keyC, KindTable.keyD, KindTable.keyE, KindTable.keyF, KindTable.keyG
			});
		}
		else {
			itemNames = tabLabels[3];
			itemTypeIds = (new int[] {
				KindTable.keyA, KindTable.keyB, KindTable.keyC, KindTable.keyD, KindTable.keyE, KindTable.keyH
			});
		}
		itemList = new ArrowSelector(itemNames, 6, new EntryRenderer(), TextUtil.scaleX(145), 2);
		itemList.arrowRight += 5;
		// Right-aligns the list inside the centered area: the screen width minus the left margin
		// and the list width, one pixel in.
		itemList.setPosition((screenWidth - panelX - itemList.getWidth()) - 1, marginTop + 7);
		itemList.setWidth(200);
		itemList.setPadding(6, 0, 6, 0);
		itemList.setListener(this);
		itemList.drawEvenIfCovered = true;
		itemList.wrap = true;
		addChild(itemList);
		// The list, which its open transition leaves waiting, takes the panel's input.
		itemList.activate();
		itemList.setIndex(0);
		// Loads the grid cells before the first draw; in mode 0 the equipped bankA items are also
		// applied to the player.
		ItemUtil.readStats(slotTypes);
		if(mode == 0) {
			refreshEquipped();
		}
	}

	/**
	 * Rebuilds the list for one category. The key is resolved to a type id, then every bag item of
	 * the mode's kind and that type is added as an ItemSlot with its count hidden.
	 */
	private void refreshItemList(int index){
		itemList.clearItems();
		int typeId = KindTable.valueForKey(itemTypeIds[index]);
		ItemBag bag = PlayerData.instance.container;
		for(int idx = 0; idx < bag.size(); idx++) {
			ItemStack item = bag.getItem(idx);
			if((mode == 0 && KindTable.kindOf(item.def) == 1 || mode == 1 && KindTable.kindOf(item.def) == 2) && ((EquipItem)item.def).type == typeId) {
				ItemSlot slot = new ItemSlot(item, TextUtil.scaleX(129), TextUtil.scaleX(12));
				slot.showCount = false;
				itemList.add((Object)slot);
			}
		}
	}

	/**
	 * Draws the detail box at x, y: a frame and side image always, and, only while an item is
	 * hovered, its icon, four level values, two mask flags, its required level, its key lines and
	 * its wrapped options text.
	 */
	private void drawDetails(int x, int y, int alpha, Graphics canvas){
		canvas.translate(x, y);
		canvas.setColor(Theme.getSageWithAlpha(alpha));
		TextUtil.drawRect(canvas, 0, 0, 0, 77);
		TextUtil.drawRect(canvas,  0, 0, 222, 0);
		TextUtil.drawRect(canvas,  0, 77, 222, 77);
		TextUtil.drawScaledImageAt(canvas, sprites[2], 223, 0, 14, 78, 0, 0, 14, 78, 14, 78);
		if(hoveredItem != null) {
			EquipItem equip = (EquipItem)hoveredItem.def;
			canvas.setColor(Theme.getForestWithAlpha(alpha));
			TextUtil.drawRect(canvas,  8, 16, 205, 16);
			TextUtil.drawRect(canvas,  8, 46, 205, 46);
			Border border = SpriteCache.getIconTile(equip.type, equip.members);
			border.posX = posX + 3;
			border.posY = posY + 3;
			border.setAlpha(alpha);
			border.render(canvas);
			TextUtil.drawScaledImageAt(canvas, sprites[7], 20, 4, 16, 10, 0, 30, 16, 10, 16, 90);
			DigitRenderer.drawNumberDefault(slotLevels[3], TextUtil.scaleX(47), TextUtil.scaleX(6), 0, 0, canvas);
			TextUtil.drawScaledImageAt(canvas, sprites[7], 70, 4, 16, 10, 0, 40, 16, 10, 16, 90);
			DigitRenderer.drawNumberDefault(slotLevels[4], TextUtil.scaleX(97), TextUtil.scaleX(6), 0, 0, canvas);
			TextUtil.drawScaledImageAt(canvas, sprites[7], 120, 4, 16, 10, 0, 60, 16, 10, 16, 90);
			DigitRenderer.drawNumberDefault(slotLevels[6], TextUtil.scaleX(147), TextUtil.scaleX(6), 0, 0, canvas);
			TextUtil.drawScaledImageAt(canvas, sprites[7], 170, 4, 16, 10, 0, 70, 16, 10, 16, 90);
			DigitRenderer.drawNumberDefault(slotLevels[7], TextUtil.scaleX(197), TextUtil.scaleX(6), 0, 0, canvas);
			TextUtil.drawScaledImageAt(canvas, sprites[6], 4, 21, 39, 10, 0, 30, 39, 10, 39, 130);
			EquipItem equipCopy = (EquipItem)hoveredItem.def;
			// Bit 1 of equipMask picks the image row at 70, otherwise the one at 80; bit 2 does
			// the same for the second flag.
			int offsetA = (equipCopy.equipMask & 1) != 0? 70 : 80;
			TextUtil.drawScaledImageAt(canvas, sprites[6], 47, 21, 8, 10, 0, offsetA, 8, 10, 39, 130);
			int offsetB = (equipCopy.equipMask & 2) != 0? 70 : 80;
			TextUtil.drawScaledImageAt(canvas, sprites[6], 57, 21, 9, 10, 16, offsetB, 9, 10, 39, 130);
			DigitRenderer.drawCounter(TextUtil.scaleX(72), TextUtil.scaleX(23), 4, canvas);
			TextUtil.drawScaledImageAt(canvas, sprites[6], 47, 31, 11, 10, 0, 60, 11, 10, 39, 130);
			DigitRenderer.drawNumberFlagged(equipCopy.requiredLevel, TextUtil.scaleX(59), TextUtil.scaleX(35), 0, 0, false, canvas);
			if(hoveredItemLines != null) {
				canvas.setColor(Theme.getWhiteWithAlpha(alpha));
				for(int row = 0; row < hoveredItemLines.length; row++) {
					TextUtil.drawTextLine(canvas, hoveredItemLines[row], 80, row * 12 + 20);
				}
			}
			drawWrappedText(hoveredItem.def.options, alpha, canvas);
		}
		return;
	}

	/**
	 * Stores the item only if the player can equip it, or if it already sits in that slot of bankA
	 * or bankB. After storing, stats are recalculated and the grid arrays are refreshed so the
	 * next draw shows the change.
	 */
	private void tryEquip(ItemStack item, int slot){
		if(ItemSlots.canEquip((EquipItem)item.def, itemHandler)
		|| PlayerData.instance.bankA.getSlot(slot) == item
		|| PlayerData.instance.bankB.getSlot(slot) == item) {
			SoundManager.instance.play("se_submit2");
			if(mode == 0) {
				PlayerData.instance.bankA.setSlot(item, slot);
				refreshEquipped();
			}
			else {
				ItemUtil.moveItem(PlayerData.instance.bankB, item, slot);
				BattleUtils.recalcStats(itemHandler);
			}
			BattleUtils.recalcStatsWithList(itemHandler, PlayerStatus.instance, PlayerData.instance.bankA.toArray(), PlayerData.instance.bankB, true);
			ItemUtil.readStats(slotTypes);
			// Measures the hovered item, not the stored one, against the current category.
			ItemUtil.measureMove(hoveredItem, currentTypeId(), mode == 1, slotIds);
		}
		return;
	}

	/**
	 * Wraps only when the text differs from the last call, so each frame reuses the cached lines;
	 * null or empty text draws nothing. The color argument is an alpha passed to the theme.
	 */
	private void drawWrappedText(String text, int color, Graphics canvas){
		if(text != null && text.length() > 0) {
			if(!text.equals(lastDescription)) {
				lastDescription = text;
				wrappedLines = TextUtil.wrapText(text, Theme.getLineHeight() * 36, true);
			}
			canvas.setColor(Theme.getWhiteWithAlpha(color));
			int offset = TextUtil.scaleX(-2);
			for(int idx = 0; idx < wrappedLines.length; idx++) {
				canvas.drawString(wrappedLines[idx], TextUtil.scaleX(5), TextUtil.scaleX(53) + Theme.defaultFont.getHeight() * idx + Theme.defaultFont.getAscent() + offset);
			}
		}
		return;
	}

	private int currentTypeId(){
		// The list's fitToScreen value serves as the category index, so it must stay below the
		// seven or six type ids.
		return itemTypeIds[itemList.fitToScreen()];
	}

	private void refreshEquipped(){
		// Reapplies the bankA items to the player, with the index of bankA's first empty entry.
		EquipItem[] bankItems = PlayerData.instance.bankA.toLoadArray();
		int emptyIndex = ItemUtil2.findEmptyIndex(PlayerData.instance.bankA);
		BattleUtils.applyEffects(itemHandler, bankItems, emptyIndex, null);
		return;
	}

	@Override
	public void onChange(Component source, int event, int arg) {
		if(source == itemList){
			if(event == 2) {	//selection changed
				// An empty selection clears hoveredItem, so the measures below are taken with
				// null.
				ItemSlot slot = (ItemSlot)itemList.getItem(arg);
				if(slot != null) {
					hoveredItem = slot.getItem();
					String[] parts = IndexKeys.keysOf((EquipItem)hoveredItem.def);
					String joined = "";
					for(int p = 0; p < parts.length; p++) {
						joined = joined + parts[p];
					}
					// Parts are joined without separators and wrapped to 24 line heights in width.
					hoveredItemLines = TextUtil.wrapText(joined, Theme.getLineHeight() * 12 * 2);
				}
				else {
					hoveredItem = null;
				}
				ItemUtil.measureDrop(hoveredItem, mode == 1, slotLevels);
				ItemUtil.measureMove(hoveredItem, currentTypeId(), mode == 1, slotIds);
			}
			else if(event == 10) {	//list changed
				refreshItemList(itemList.fitToScreen());
				// A category with no items must not keep the previous category's hovered item or
				// grid values.
				if(itemList.getItemCount() <= 0) {
					hoveredItem = null;
					ItemUtil.measureMove(hoveredItem, currentTypeId(), mode == 1, slotIds);
				}
				int typeId = currentTypeId();
				// The keyC and keyH types switch the model view to the highlight offsets;
				// every other type uses the defaults.
				if(typeId == KindTable.keyC || typeId == KindTable.keyH) {
					targetOffsets = highlightOffsets;
				}
				else {
					targetOffsets = defaultOffsets;
				}
				// The status hint is shown only when mode 0 has a hovered item, since the detail
				// dialog opens only then.
				if(hoveredItem != null && mode == 0) {
					Screen2.getInstance().setStatus(1, tabLabels[0][0]);
				}
				else {
					Screen2.getInstance().setStatus(1, "");
				}
			}
			else if(event == 9) {	//open item details
				// The null check keeps a single detail dialog; its close event (5) disposes it and
				// clears the field so another can open.
				if(hoveredItem != null && mode == 0 && detailDialog == null) {
					detailDialog = new StatusScreen(hoveredItem, currentTypeId());
					detailDialog.setListener(this);
					itemList.addChild(detailDialog);
					detailDialog.update();
				}
			}
			else if(event == 1) {
				// The cast assumes the list has an ItemSlot at arg.
				selectedItem = ((ItemSlot)itemList.getItem(arg)).getItem();
				selectedSlot = currentTypeId();
				if(ItemUtil2.isUsable(selectedItem)) {
					tryEquip(selectedItem, selectedSlot);
				}
				else {
					// Not usable yet: a locked dialog waits, and draw equips the item once
					// isUsable turns true.
					pendingOpen = true;
					confirmDialog = UiBuilder.newDialog(0, 0, tabLabels[1][0], this, this);
					confirmDialog.inputLocked = true;
					TuusinManager.instance.reset();
					PlayerData.instance.stored = selectedItem.def.id;
				}
			}
			else if(event == 4) {
				close();
				Screen2.getInstance().setStatus(1, "");
				BattleUtils.recalcStats(itemHandler);
			}
		}
		else if(source == detailDialog) {
			if(event == 5) {
				detailDialog.dispose();
				detailDialog = null;
			}
		}
		return;
	}

	@Override
	public void update(){
		super.update();
		itemList.update();
		return;
	}

	@Override
	protected void draw(Graphics canvas){
		// Runs before painting so that a pending equip finishing this frame is already shown.
		if(pendingOpen && ItemUtil2.isUsable(selectedItem)) {
			pendingOpen = false;
			confirmDialog.close();
			tryEquip(selectedItem, selectedSlot);
		}
		int alpha = applyAlpha(255);
		itemList.setAlpha(alpha);
		for(int idx = 0; idx < sprites.length; idx++) {
			sprites[idx].setAlpha(alpha);
		}
		UiImages.buttonBase.setAlpha(alpha);
		setAlpha(alpha);
		frame.paint(this, canvas);
		if(getPhase() == 0) {
			// Only the first three offsets ease; each frame closes a share of frameMs*2/300 of the
			// gap. At 30 ms that is 0.2, so 4 toward 2 becomes 3.6, and a gap under 0.01 snaps to
			// the target.
			for(int idx = 0; idx < currentOffsets.length - 2; idx++) {
				currentOffsets[idx] += ((float)targetOffsets[idx] - currentOffsets[idx]) * GameLoop.frameMs * 2.0F / 3.0F / 100F;
				if(Math.abs(targetOffsets[idx] - currentOffsets[idx]) < 0.01F) {
					currentOffsets[idx] = targetOffsets[idx];
				}
			}
			BurstRenderer.drawModelView(itemHandler, itemHandler.resolveName("Equipment"), panelX, marginTop - TextUtil.scaleX(10), TextUtil.scaleX(94), TextUtil.scaleX(156), 1.0F, currentOffsets[0], currentOffsets[1], currentOffsets[2], currentOffsets[3], currentOffsets[4], canvas);
		}
		BurstRenderer.drawGrid3x3(slotTypes, slotIds, null, true, panelX + TextUtil.scaleX(76), marginTop + TextUtil.scaleX(111), sprites[7], canvas, alpha);
		drawDetails(panelX + TextUtil.scaleX(2), marginTop + TextUtil.scaleX(146), alpha, canvas);
		canvas.translate(0, 0);
		UiImages.buttonBase.setAlpha(255);
		return;
	}

	@Override
	public void dispose(){
		// Frees the tiles, icon set 10 and both gradient bitmaps; draw must not run afterwards,
		// since sprites is then null.
		SpriteCache.unloadTiles();
		sprites = null;
		UiImages.unloadIconSet(10);
		leftCanvas.release();
		leftCanvas = null;
		leftFrame.dispose();
		leftFrame = null;
		rightCanvas.release();
		rightCanvas = null;
		rightFrame.dispose();
		rightFrame = null;
		GameLoop.runGc();
		return;
	}
}
