/*
 * Static helpers that read and change the player's equipment and ammo held in PlayerData.instance,
 * and check whether items and skills can be used or bought. countItem and removeItem scan the
 * sub-entries of the ammo stack in bank A, and match skills through SkillTable.list. measureMove
 * and measureDrop work as trial runs. Each backs up the banks, changes them, has BattleUtils
 * recalculate Player.instance, and reads nine stats through readStats into a caller-supplied diff
 * array. It then puts the banks back, recalculates again, and restores energy and mp, so callers
 * see only the difference.
 */
package unnamed;

public class ItemUtil {
	// ////////////////////////////////////////////////
	// Inventory and Item related
	// ////////////////////////////////////////////////

	/**
	 * プレイヤーの持っている弾薬から指定された武技に対応している弾数の合計を調べます。
	 * @param waza 武技
	 * @return 弾数（見つからない場合は-1）
	 */
	public static int countItem(Waza waza) {
		// Returns -1 when there is no ammo stack or no matching entry. A matching entry with
		// amount 0 gives 0. For example, matching amounts 3 and 5 give 8. A sum that wraps past
		// the int range and turns negative also gives -1.
		int ammo = -1;
		ItemStack item = PlayerData.instance.bankA.getSlot(KindTable.ammoSlot);

		if (item != null) {
			int count = 0;
			boolean hasStock = false;

			for(int i = 0; i < item.slots.length; i++) {
				// A skillId counts only if it appears in SkillTable.list, and that index is
				// used to look up SkillTable.instance.skills. Matching is by wazaId, not by object.
				int wazaIdx = ArrayUtil.indexOfValue(SkillTable.list, item.slots[i].index);

				// Entries whose index is not in SkillTable.list are skipped. Negative amounts are
				// skipped below.
				if (wazaIdx >= 0) {
					Waza w = SkillTable.instance.skills[wazaIdx];
					int inEquipment = item.slots[i].amount;

					if (w.wazaId == waza.wazaId && inEquipment >= 0) {
						hasStock = true;
						count += inEquipment;
					}
				}
			}

			if (!hasStock || count < 0) {
				ammo = -1;
			} else {
				ammo = count;
			}
		}

		return ammo;
	}

	/**
	 * 装備できないアイテムをスロットに設定し直し、ステータスを再計算します。
	 * @param index インデックス
	 * @param bank バンク
	 */
	public static void discardSlot(int index, ItemSlots bank) {
		// The item's def must be an EquipItem, or the cast below throws. Empty slots and items the
		// player can equip are left alone.
		ItemStack item = bank.getSlot(index);

		if (item != null && !ItemSlots.canEquip((EquipItem)item.def, Player.instance)) {
			bank.setSlot(item, index);
			// The bank's stats are recalculated first, then the player's overall stats.
			BattleUtils.recalcStatsFor(Player.instance, PlayerStatus.instance, bank, true);
			BattleUtils.recalcStats(Player.instance);
		}
	}

	/**
	 * すべてのスロットに対して処理します。
	 * @param bank バンク
	 */
	public static void discardAll(ItemSlots bank) {
		// Loops to PartsManager.instance.slotCount rather than a length taken from the bank.
		for (int i = 0; i < PartsManager.instance.slotCount; i++) {
			discardSlot(i, bank);
		}
	}

	/**
	 * アイテムを指定スロットに装備し、同じ装備と重なる他のスロットのアイテムを消します。
	 * @param bank バンク
	 * @param item アイテム
	 * @param slot スロット
	 */
	public static void moveItem(ItemSlots bank, ItemStack item, int slot) {
		// 武器を装備します。
		bank.setSlot(item, slot);

		// Writes go straight into the bank.slots array. The reference check keeps the stack that
		// was just passed in, and clears any other stack whose def shares an id with it.
		ItemStack[] slots = bank.slots;

		for (int i = 0; i < slots.length; i++) {
			if (slots[i] != item && slots[i] != null && ((EquipItem)slots[i].def).sharesIdWith((EquipItem)item.def)) {
				slots[i] = null;
			}
		}
	}


	// ////////////////////////////////////////////////
	// Character Status
	// ////////////////////////////////////////////////

	/**
	 * 装備変更によるステータスの変化を取得します。
	 * @param item アイテム
	 * @param slot スロット
	 * @param bank バンク
	 */
	public static void measureMove(ItemStack item, int slot, boolean bank, int[] diff) {
		// diff needs at least nine entries. Shorter or null arrays are left untouched, and
		// otherwise diff is zeroed.
		if (diff == null || diff.length < 9) {
			return;
		}

		// 値をクリアします。
		for (int i = 0; i < diff.length; i++) {
			diff[i] = 0;
		}

		// Returning here, or at the two later early returns, leaves diff all zeros. Nothing has
		// changed yet, so nothing needs restoring.
		if (item == null) {
			return;
		}

		Creature p = Player.instance;
		ItemSlots bankA = PlayerData.instance.bankA;
		ItemSlots bankB = PlayerData.instance.bankB;

		// Saved so the trial leaves the player's current energy and mp as they were.
		int oldEnergy = p.getEnergy();
		int oldMp = p.mp;

		// 現在のステータスを取得します。
		int[] oldDiff = new int[9];
		readStats(oldDiff);

		// Bank A takes a plain setSlot. Bank B goes through moveItem, which also clears other B
		// slots that share the item's id.
		if (!bank) {
			// オリジナルの状態をバックアップします。
			int cur = bankA.indexOfItem(item);
			// An item already in the target slot gives no change, because indexOfItem equals slot.
			if (!ItemSlots.canEquip((EquipItem)item.def, p)) {
				return;
			} else if (cur == slot) {
				return;
			}

			ItemStack[] origA = new ItemStack[PartsManager.instance.slotCount];

			for (int i = 0; i < origA.length; i++) {
				origA[i] = bankA.getSlot(i);
			}

			// 仮の武器を装備します。
			bankA.setSlot(item, slot);
			BattleUtils.recalcStatsWithList(p, PlayerStatus.instance, bankA.toArray(), bankB, false);

			readStats(diff);

			// Each entry becomes trial minus current, in readStats order. For example, maxHp going
			// from 100 to 120 gives diff[0] = 20.
			for (int i = 0; i < diff.length; i++) {
				diff[i] -= oldDiff[i];
			}

			// 元に戻します。
			bankA.copyFrom(origA);
		} else {
			// オリジナルの状態をバックアップします。
			int cur = bankB.indexOfItem(item);
			if (!ItemSlots.canEquip((EquipItem)item.def, p)) {

				return;
			} else if (cur == slot) {
				return;
			}

			ItemStack[] origB = new ItemStack[PartsManager.instance.slotCount];

			for (int i = 0; i < origB.length; i++) {
				origB[i] = bankB.getSlot(i);
			}

			// 仮の武器を装備します。
			moveItem(bankB, item, slot);
			BattleUtils.recalcStatsWithList(p, PlayerStatus.instance, bankA.toArray(), bankB, false);

			readStats(diff);

			for (int i = 0; i < diff.length; i++) {
				diff[i] -= oldDiff[i];
			}

			bankB.copyFrom(origB);
		}

		// After the bank is restored, a recalculation brings the stats back to the real equipment.
		BattleUtils.recalcStatsWithList(p, PlayerStatus.instance, bankA.toArray(), bankB, false);
		p.setEnergy(oldEnergy);
		p.mp = oldMp;
	}

	/**
	 * 「装備を剥がして」ステータスのチェックをします。
	 * @param o アイテム
	 * @param bank バンク
	 */
	public static void measureDrop(Object o, boolean bank, int[] diff) {
		// Only a null o clears diff. An object that is neither an ItemStack nor an EquipItem
		// returns with diff unchanged.
		if (diff == null || diff.length < 9) {
			return;
		} else if (o == null) {
			// 値をクリアします。
			for (int i = 0; i < diff.length; i++) {
				diff[i] = 0;
			}

			return;
		}

		ItemStack item = null;
		EquipItem equip = null;

		if (o instanceof ItemStack) {
			// アイテムの場合。
			item = (ItemStack)o;
			equip = (EquipItem)item.def;
		} else if (o instanceof EquipItem) {
			// 装備の場合。
			equip = (EquipItem)o;
		} else {
			// その他
			return;
		}

		Creature p = Player.instance;
		ItemSlots bankA = PlayerData.instance.bankA;
		ItemSlots bankB = PlayerData.instance.bankB;

		int oldEnergy = p.getEnergy();
		int oldMp = p.mp;

		// オリジナルの状態をバックアップします。
		ItemStack[] origA = new ItemStack[PartsManager.instance.slotCount];
		ItemStack[] origB = new ItemStack[PartsManager.instance.slotCount];

		for (int i = 0; i < origA.length; i++) {
			origA[i] = bankA.getSlot(i);
			origB[i] = bankB.getSlot(i);
		}

		// いったん装備を全てはずします。
		bankA.copyFrom(new ItemStack[PartsManager.instance.slotCount]);
		bankB.copyFrom(new ItemStack[PartsManager.instance.slotCount]);

		BattleUtils.recalcStatsWithList(p, PlayerStatus.instance, bankA.toArray(), bankB, false);

		int[] oldDiff = new int[9];
		readStats(oldDiff);

		// The measured item is then applied alone. The diff is its standalone contribution, not a
		// change against the current gear.
		if (item != null) {
			// アイテムを装備します。
			ItemStack[] temp = new ItemStack[PartsManager.instance.slotCount];

			// The item goes into the slot index that KindTable maps from its equip type. Every
			// other slot stays null.
			temp[KindTable.valueForKey(equip.type)] = item;

			if (!bank) {
				bankA.copyFrom(temp);
			} else {
				bankB.copyFrom(temp);
			}

			BattleUtils.recalcFull(p, PlayerStatus.instance, bankA.toArray(), bankB, false, false, false, true);
		} else if (equip != null) {
			// 装備を適用します。
			EquipItem[] temp = new EquipItem[] { equip };

			// Reached only when o was an EquipItem. It is passed as a one-entry list in place of
			// bank A.
			BattleUtils.recalcFull(p, PlayerStatus.instance, temp, bankB, false, false, false, true);
		}

		int[] newDiff = new int[9];
		readStats(newDiff);

		for (int i = 0; i < diff.length; i++) {
			diff[i] = newDiff[i] - oldDiff[i];
		}

		// 元に戻します。
		bankA.copyFrom(origA);
		bankB.copyFrom(origB);

		BattleUtils.recalcStatsWithList(p, PlayerStatus.instance, bankA.toArray(), bankB, false);
		p.setEnergy(oldEnergy);
		p.mp = oldMp;
	}

	/**
	 * Fills indices 0 to 8 in a fixed order that the diff arrays of measureMove and measureDrop
	 * follow. stats must have at least nine entries.
	 */
	public static void readStats(int[] stats) {
		Creature p = Player.instance;

		stats[0] = p.maxHp;
		stats[1] = p.maxMp;
		stats[2] = p.mdef;
		stats[3] = p.hp;
		stats[4] = p.def;
		stats[5] = p.matk;
		stats[6] = p.atk;
		stats[7] = p.spd;
		stats[8] = p.mspd;
	}

	/**
	 * Searches bank A, then bank B, over slotCount slots each, matching def.id. Returns false if
	 * neither bank holds the id.
	 */
	public static boolean hasItem(int itemId){

		boolean b = false;
		ItemStack item = null;

		//A
		for(int i=0; i<PartsManager.instance.slotCount; i++){
			item = PlayerData.instance.bankA.getSlot(i);
			if(item != null && item.def.id == itemId){
				return true;
			}
		}

		//B
		for(int i=0; i<PartsManager.instance.slotCount; i++){
			item = PlayerData.instance.bankB.getSlot(i);
			if(item != null && item.def.id == itemId){
				return true;
			}
		}

		return b;
	}

	// ////////////////////////////////////////////////
	// Others
	// ////////////////////////////////////////////////

	// アイテムが装備であるかを調べます。
	public static boolean isEquipment(ItemDef item) {
		// Only EquipItem defs of the weapon, shield, head, body or accessory kind count.
		if (item instanceof EquipItem) {
			int type = ((EquipItem)item).type;

			if (type == KindTable.weaponKind || type == KindTable.shieldKind ||
					type == KindTable.headKind || type == KindTable.bodyKind ||
					type == KindTable.accessoryKind) {
				return true;
			}
		}

		return false;
	}

	//item can be used ?
	public static boolean canUse(ItemDef item, int fccMode, String[] message) {
		String errorMsg;

		// When spare6 is set, nothing can be used and no message is given.
		if (PlayerStatus.instance.spare6) {
			errorMsg = null;
		} else if (item instanceof ItemExtra) {
			// ItemExtra is usable only in mode 0.
			if (fccMode == 0) {
				return true;
			}
			errorMsg = null;
		} else if (item.isNoted()) {
			// A noted item is cast to Equipment, so it must be one.
			Equipment v = (Equipment) item;

			if (!v.hasBit(Player.instance.pendingAction)) {
				errorMsg = MessageLog.getMessage(410);
			} else if (Player.instance.level < v.state) {
				// 適性レベルが足りない。
				errorMsg = MessageLog.getMessage(411);
			} else if (Player.instance.gender == 0 && v.isStandard()
					|| Player.instance.gender == 1 && v.isSeasonal()) {
				if (fccMode == 0 && !v.allowsPrimaryMode()) {
					errorMsg = MessageLog.getMessage(412);
				} else if (fccMode != 1 || v.allowsSecondaryMode()) {
					return true;
				} else {
					errorMsg = MessageLog.getMessage(413);
				}
			} else {
				errorMsg = null;
			}
		} else {
			errorMsg = null;
		}

		// message[0] is written only on failure with a message, and only if message is non-null.
		if (errorMsg != null && message != null) {
			message[0] = errorMsg;
		}
		return false;
	}

	/**
	 * 武技を使用できるかどうかを取得します。<br>
	 *
	 * @param waza 武技
	 * @param type タイプ
	 * @param message メッセージ
	 * @return 武技を使用できるかどうか
	 */
	public static boolean canEquip(Waza waza, int type, String[] message) {
		String errMsg = null;
		boolean result = false;

		// Checks run in a fixed order, and the first one that fails picks the message.
		if (!waza.hasUnlockedFlag(Player.instance)) {
			result = false;
			errMsg = MessageLog.getMessage(410);
		} else if (Player.instance.level < waza.startState) {
			// 適性レベルが足りない。
			result = false;
			errMsg = MessageLog.getMessage(411);
		} else if (type == CraftScreen.MODE_VIEW
				&& waza.isFlag2() == false) {
			result = false;
			errMsg = MessageLog.getMessage(412);
		} else if (type == CraftScreen.MODE_BUY
				&& waza.isFlag1() == false) {
			result = false;
			errMsg = MessageLog.getMessage(413);
		} else if (PlayerStatus.instance.spare6) {
			result = false;
			errMsg = MessageLog.getMessage(414);
		} else if (!BattleUtils.isMeetingRequirement(waza, Player.instance)) {
			// 習得条件が足りない。
			result = false;
			errMsg = MessageLog.getMessage(415);
		} else {
			// 弾数が0でなければ使用できます。
			result = countItem(waza) != 0;
		}

		if (errMsg != null) {
			if (message != null) {
				message[0] = errMsg;
			}
		}

		return result;
	}

	/**
	 * 購入のシミュレートをします。
	 * @param prices 値段
	 * @param quantities 数量
	 */
	public static boolean canAfford(ItemDef[] prices, int[] quantities) {
		// Checks bag space, not money. It works out whether the requested quantities fit into the
		// container's free slots. prices and quantities are parallel arrays.
		boolean canAfford = false;
		int pouchFree = 0;
		ItemBag inventory = PlayerData.instance.container;
		int trialCreatedSlots = 0;
		int currentlyReservedAmount = 0;
		int slotDene = 0;

		pouchFree = inventory.freeSlots();

		// ////////////////////////////////////////////////
		// 事前に持ち物と、必要数を自由空間のリストに登録します。
		// ////////////////////////////////////////////////

		for (int i = 0; i < prices.length; i++) {
			// 売ってないものであったり、必要数が０を下回ってる場合は処理の対象外とします。
			if (prices[i] == null || quantities[i] <= 0) {
				continue;
			}

			currentlyReservedAmount = 0;
			// Counts the stacks of this id already in the bag.
			for (int j = 0; j < inventory.size(); j++) {
				if (inventory.getItem(j).def.id == prices[i].id) {
					currentlyReservedAmount += 1;
				}
			}

			// Room left in existing stacks is stacks times stackLimit minus held. For example, 2
			// stacks with limit 10 holding 15 leave room for 5.
			trialCreatedSlots = currentlyReservedAmount
			* prices[i].stackLimit
			- inventory.countOf(prices[i]);

			trialCreatedSlots = quantities[i] - trialCreatedSlots;
			if (trialCreatedSlots > 0) {
				// New slots are the shortfall divided by stackLimit, rounded up. Buying 27 against
				// room for 5 leaves 22, which needs 3 slots.
				slotDene = trialCreatedSlots / prices[i].stackLimit;
				if ((trialCreatedSlots % prices[i].stackLimit) != 0) {
					slotDene += 1;
				}
				pouchFree -= slotDene;
			}
			// Stops as soon as free space goes negative, because the result can only be false from
			// then on.
			if (pouchFree < 0) {
				break;
			}
		}

		if (pouchFree >= 0) {
			canAfford = true;
		}

		return canAfford;
	}

	/**
	 * プレイヤーの持っている弾薬から指定された武技に対応している最小の弾数のものを1個消する。
	 * @param waza 消する武技
	 */
	public static void removeItem(Waza waza) {
		ItemStack item = PlayerData.instance.bankA.getSlot(KindTable.ammoSlot);

		if (item != null) {
			int lowest = -1;

			// Picks the matching entry with the smallest positive amount. On ties the earliest is
			// kept, since the comparison is strict.
			for(int i = 0; i < item.slots.length; i++) {
				int wazaIdx = ArrayUtil.indexOfValue(SkillTable.list, item.slots[i].index);

				if (wazaIdx >= 0) {
					Waza w = SkillTable.instance.skills[wazaIdx];
					int inEquipment = item.slots[i].amount;

					if (w.wazaId == waza.wazaId && inEquipment > 0) {
						if (lowest < 0) {
							lowest = i;
						} else {
							if (inEquipment < item.slots[lowest].amount) {
								lowest = i;
							}
						}
					}
				}
			}

			if (lowest >= 0) {
				item.slots[lowest].amount--;
				if (item.slots[lowest].amount == 0) {
					// 0になったら消します。
					item.removeSlot(lowest);

					// 改めて、弾数が0になったことを通知します。
					GameLoop.instance.showMessage(ArrayUtil.replace(MessageLog.getMessage(466), "$1", waza.name));

					// 弾数が0になった場合、武技リストからも消します。
					if (ItemUtil.countItem(waza) <= 0) {
						for (int i = 0; i < SkillTable.emptyTable.size; i++) {
							if (SkillTable.emptyTable.skills[i].wazaId == waza.wazaId) {
								SkillTable.emptyTable.removeAt(i);
								break;
							}
						}
					}
				}
			}
		}
	}
}
