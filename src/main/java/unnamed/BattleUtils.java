/*
 * Runs the player's side of battle and field actions. Builder methods record outgoing commands
 * through CommandBuffer.instance and attach a utils array, and the matching handle…Response method
 * later unpacks that array together with the reply stream to update inventory, points and pets. A
 * second group rebuilds the player's numeric stats and skin from equipment, bank slots, item
 * scripts and per-entry bonus codes. These methods share ScriptHandler.instance,
 * PlayerStatus.instance and the SkillTable statics, so step order matters. Area switches, save
 * restores and equipment changes end by calling recalcStatsWith so the unit reflects the new
 * state.
 */
package unnamed;

import java.io.DataInput;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * Every member is static apart from INSTANCE, so the only state held here is the shared scriptData
 * module that runScriptBytes rewrites on each call.
 */
public class BattleUtils {

	public static final BattleUtils INSTANCE = new BattleUtils();

	// "main" だけを持つ、バイト列スクリプト実行用の共有データ
	public static ScriptModule scriptData = new ScriptModule();
	static {
		// The module has one entry point, "main", starting at offset 0, and no code.
		// runScriptBytes sets code and the end offset before each run and clears code afterwards,
		// so these arrays only need to exist and stay one element long.
		scriptData.args = new Object[0];
		scriptData.argCount = 1;
		scriptData.valueTypes = (new ScriptValue[] {
				ScriptValue.NONE
		});
		scriptData.names = (new String[] {
				"main"
		});
		scriptData.starts = new short[] {
			0
		};
		scriptData.lengths = new short[] {
			0
		};
		scriptData.ends = new short[] {
			0
		};
		scriptData.offsets = (new short[1]);
		scriptData.valueTable = new ScriptValue[1][0];
	}

	/**
	 * Integer percentage of the creature's maxHealth, with maxUses as the percent. For example,
	 * maxUses 25 and maxHealth 200 give 25 * 200 / 100 = 50. The division truncates, so 33 percent
	 * of 10 gives 3. isMeetingRequirement compares mp against this value.
	 */
	public static int scaledByPercent(Waza waza, Creature creature) {
		return waza.maxUses * creature.maxHealth / 100;
	}

	/**
	 * Looks up the course whose id equals the low word of key in the sorted id table. A miss falls
	 * back to course 0 and also replaces key with that course's id, so startTime never keeps an
	 * unknown key. With ids {3, 7, 9}, a low word of 7 gives index 1 and keeps the full key. A low
	 * word of 5 gives index 0 and startTime 3.
	 */
	public static FieldScene loadByKey(long key) {
		int i = 0;
		int id = PacketUtil.lowWordOf(key);
		MapFieldTable courses = MapFieldTable.INSTANCE;
		// The search covers only the first courses.count entries, and it needs them in ascending
		// order. A negative result means the id is absent.
		int found = ArrayUtil.binarySearch(courses.ids, 0, courses.count, id);
		if ( found < 0 ) {
			key = courses.ids[ 0 ];
		} else {
			i = found;
		}
		FieldScene scene = createFromName(courses.keys[ i ]);
		scene.startTime = key;
		return scene;
	}

	/**
	 * Creates the scene and sets it as the loop's nextScene in one step. The caller gets the same
	 * instance, so it can still change fields such as startTime before the switch happens.
	 */
	private static FieldScene createFromName(String name) {
		GameLoop loop = GameLoop.instance;
		FieldScene newScene = new FieldScene(loop, name);
		loop.nextScene = newScene;
		return newScene;
	}

	/**
	 * Queues packet 80 with the payload {isNew ? 1 : 0, value}, but only when isNew is set or the
	 * player's level is at least 135. In every other case nothing is sent and null is returned, so
	 * callers must check for null.
	 */
	public static PacketDelegate sendFlagEvent(boolean isNew, int value) {
		PacketDelegate event = null;
		Player player = Player.instance;
		if (isNew || player.level >= 135) {
			Integer args[] = new Integer[2];
			args[0] = new Integer( isNew ? 1 : 0 );
			args[1] = new Integer(value);
			event = new PacketDelegate(80, args);
			TuusinManager.instance.add(event);
		}
		return event;
	}

	/**
	 * The four args are packed as pets, slot, def, stack, the order handleAttachResponse unpacks
	 * from indexes 0 to 3. The pet handed to recordAttach comes from
	 * PetManager.instance.pets[slot], not from the pets argument.
	 */
	public static PurchaseRequest buildUseAction(PetManager pets, int slot,
			ItemDef def, ItemStack stack) {
		Object args[] = new Object[4];
		args[0] = pets;
		args[1] = new Integer(slot);
		args[2] = def;
		args[3] = stack;
		return CommandBuffer.instance.recordAttach(args, PetManager.instance.pets[slot], stack, def);
	}

	/**
	 * The utils order stack, slotDef, inventoryItem, fee, itemId is the order handleEquipResponse
	 * casts back from args[0] to args[4]. The two ints are boxed because the array holds Objects.
	 */
	public static PurchaseRequest buildEquipAction(ItemStack stack, ItemSlot3 slotDef,
			int fee, ItemStack inventoryItem, int itemId) {
		PurchaseRequest request = CommandBuffer.instance.recordCreate(false, stack, slotDef, inventoryItem, fee, itemId);
		request.utils = (new Object[] {
			stack, slotDef, inventoryItem, new Integer(fee), new Integer(itemId)
		});
		return request;
	}

	/**
	 * Packs pets, the boxed slot and the slot definition's itemList. handleSkillResponse reads
	 * only the first two entries, as PetManager and Integer.
	 */
	public static CommandRecord buildSkillAction(PetManager pets, int slot, AnimationTable slotDef) {
		Object args[] = new Object[3];
		args[0] = pets;
		args[1] = new Integer(slot);
		args[2] = slotDef.itemList;
		return CommandBuffer.instance.recordDays(args, pets.pets[slot]);
	}

	/**
	 * The args order pets, stack, itemId matches undoUnitAction, which casts param[0] to
	 * PetManager, param[1] to ItemStack and param[2] to Integer.
	 */
	public static CommandRecord buildUnitAction(PetManager pets, ItemStack stack, int itemId) {
		Object args[] = new Object[3];
		args[0] = pets;
		args[1] = stack;
		args[2] = new Integer(itemId);
		return CommandBuffer.instance.recordRefInt(args, stack, itemId);
	}

	/**
	 * Forwards every value unchanged to recordFullState. Only pets and attachTargets are kept as
	 * utils, which is the pair restoreDataItems reads back as a PetManager and an int[] of pet
	 * slot numbers.
	 */
	public static CallRecord buildBattleAction(int levelGate, int flags, int isFullMode, int isAlive, byte[] animSideA,
			int body1, byte[] gemA2, int headOverride,
			byte[] attachList, Creature[] targets,
			int[] flagsA, int[] flagsB,
			PetManager pets, int[] attachTargets,
			int targetGate, int mapId, int itemId, int itemCount,
			float textScale3, float damageA,
			float itemScale, float damageB,
			float deltaA, float deltaB, float deltaC,
			float damageC, float bgmLevel) {
	Object args[];
		CallRecord record = CommandBuffer.instance.recordFullState(levelGate, flags, isFullMode, isAlive, animSideA, body1, gemA2, headOverride, attachList, targets, flagsA, flagsB, targetGate, mapId, itemId, itemCount, textScale3, damageA, itemScale, damageB, deltaA, deltaB, deltaC, damageC, bgmLevel);
		args = new Object[2];
		args[0] = pets;
		args[1] = attachTargets;
		record.utils = args;
		return record;
	}

	public static CallRecord buildTradeAction(ItemStack stack, ItemStack inventoryItem,
			int fee, ItemStack craftedItem, boolean isFull, boolean writeHead) {
		// The score computed from stack, inventoryItem and fee is sent as the item id.
		// handleTradeResponse computes it again from the same three utils entries and multiplies
		// it by the returned price.
		int itemId = ItemUtil2.computeScore(stack, inventoryItem, fee);
		// The inventory is synced after the score is taken and before the command is recorded, so
		// the score comes from the state before the sync.
		PlayerState.instance.syncInventory();

		// The first flag is true when either isFull is set or ItemUtil2.initialized is already
		// set.
		CallRecord record = CommandBuffer.instance.recordThreeRefs( isFull
				|| ItemUtil2.initialized, stack, fee, craftedItem, itemId, inventoryItem, writeHead );

		record.utils = (new Object[] {
			stack, inventoryItem, new Integer(fee), craftedItem
		});
		return record;
	}

	/**
	 * Records a crafting or spawn command for row index of the table. When count is 0, the inputs
	 * are gathered from the player's bag by walking each required ingredient and taking stacks in
	 * bag order until the quantity is covered. If any ingredient cannot be covered, a
	 * RuntimeException is thrown before anything is recorded. The utils array holds
	 * table.itemTable, the row id, count, items and amounts, in the order handleSpawnResponse
	 * unpacks.
	 */
	public static NamedRecord buildSpawnAction(MissionTable table, int index, int count,
			ItemStack items[], byte amounts[]) {
		ItemBag bag = PlayerData.instance.container;

		if ( count == 0 ) {
			// The caller's arrays are discarded in this branch. Collection always starts from the
			// shared empty arrays and grows by one element per matching stack.
			items = ItemStack.EMPTY;
			amounts = ArrayUtil.EMPTY_BYTES;
			int iCnt;
			int ingredientsLength = table.filteredIngredientCounts[ index ];
			for ( iCnt = 0; iCnt < ingredientsLength; iCnt++ ) {
				int ingredientId = table.getRequiredItem( index, iCnt ).id;
				int ingredientAmount = table.filteredIngredientQuantities[ index ][ iCnt ];

				for ( int bagIndex = 0; bagIndex < bag.size(); bagIndex++ ) {
					ItemStack bagItem = bag.getItem( bagIndex );
					if ( bagItem.def.id == ingredientId ) {
						// Takes only what is still needed from this stack. For example, if 5 are
						// needed and the bag holds stacks of 3 and 4 of that id, the amounts
						// become {3, 2}.
						int consumeCount = Math.min( bagItem.getCount(), ingredientAmount );
						ItemStack newItems[] = new ItemStack[ items.length + 1 ];
						items = (ItemStack[]) ArrayUtil.appendElement( newItems, items, bagItem );
						// The amount is stored as a byte, so only its low 8 bits survive the cast.
						amounts = ArrayUtil.appendByte( amounts, (byte) consumeCount );
						ingredientAmount -= consumeCount;
						// Stops scanning once the quantity is met, so later stacks of the same id
						// are not touched.
						if ( ingredientAmount == 0 ) {
							break;
						}
					}
				}
				// If the bag held less than the required total, the whole build fails here.
				if ( ingredientAmount > 0 ) {
					throw new RuntimeException();
				}
			}

			// count becomes the number of stacks gathered. This can be more than the number of
			// ingredients when one ingredient spans several stacks.
			count = items.length;
		}

		NamedRecord commandRecord = CommandBuffer.instance.recordNamed(
				table.sourcePath, index, table.filteredKeys[ index ],
				table.filteredIds[ index ], count, items, amounts );
		commandRecord.utils = (new Object[] {
			table.itemTable, new Integer(table.filteredIds[ index ]), new Integer(count), items, amounts
		});
		return commandRecord;
	}

	/**
	 * Builds the upgrade or cast command for one slot of the item set. Player data is flushed
	 * first. The extra itemInSlot is kept only while the skill is below its max level. Each
	 * sub-requirement of the slot is then met greedily from the bag, and a RuntimeException is
	 * thrown if any is short. The nine utils entries are read back by index in handleCastResponse,
	 * where set.getItem(slot) becomes the skill's new definition.
	 */
	public static NamedRecord buildCastAction(ItemSet set, int slot,
			ItemStack skillStack, byte btoOri[][][], ItemStack itemInSlot,
			ItemStack castItem, ItemStack ownerItem) {
		PlayerData.instance.flush();
		boolean belowMaxLevel = skillStack.rank < skillStack.asTool().getMaxLevel();
		PlayerData playerdata = PlayerData.instance;
		ItemStack items[] = ItemStack.EMPTY;
		int amounts[] = ArrayUtil.EMPTY_INTS;
		int fee = set.slots[slot];
		ItemStack item7;
		// At max level item7 is null, so the item in the slot is neither sent nor consumed by the
		// response handler.
		if (!belowMaxLevel) {
			item7 = null;
		} else {
			item7 = itemInSlot;
		}
		int sub = 0;
		// This loop runs once per sub-requirement of the slot, from 0 to getSlotCount(slot) - 1.
		// It exits through the break above, not through the while condition.
		do {
			if (sub >= set.getSlotCount(slot)) {
				break;
			}
			int itemId = set.subIds[slot][sub];
			int count = set.subLevels[slot][sub];
			for (int i = 0; i < playerdata.container.size(); i++) {
				ItemStack bstack = playerdata.container.getItem(i);
				if (bstack.def.id != itemId) {
					continue;
				}
				// Same greedy rule as in buildSpawnAction. Amounts here are ints, so there is no
				// byte truncation.
				int taken = Math.min(bstack.getCount(), count);
				ItemStack newItems[] = new ItemStack[items.length + 1];
				items = (ItemStack[]) ArrayUtil.appendElement(newItems, items,
						bstack);
				amounts = ArrayUtil.appendInt(amounts, taken);
				count -= taken;
				if (count == 0) {
					break;
				}
			}

			// A sub-requirement the bag cannot fully cover aborts the whole cast before recording.
			if (count > 0) {
				throw new RuntimeException();
			}
			sub++;
		} while (true);
		// items.length is passed as the count, so the count always equals the number of stacks
		// gathered across all sub-requirements.
		NamedRecord commandRecord = CommandBuffer.instance.recordCall(ItemUtil2.initialized, slot,
				skillStack, item7, castItem, ownerItem, set.getItem(slot).id,
				fee, items.length, items, amounts);

		commandRecord.utils = (new Object[] {
				skillStack, set.getItem(slot), btoOri, item7, new Integer(fee),
				items, amounts, castItem, ownerItem
		});
		return commandRecord;
	}

	/**
	 * 装備品の見た目キーを集め、0 でないものだけを詰めて返す。
	 * バイト列があれば {キー配列, バイト列配列} を返す。
	 *
	 * @param creature
	 */
	public static Object computeStatVector(Creature creature, EquipItem[] itemList, byte[][][][] skinVariants, ItemSlots selection) {
		// Writes into the caller's skinVariants array. Any null entry is filled with the bag's
		// data for that item id, so the array must have at least itemList.length elements.
		ItemBag bag = PlayerData.instance.container;
		if ( skinVariants == null ) {
			skinVariants = new byte[itemList.length][][][];
		}
		for ( int i = 0; i < itemList.length; i++ ) {
			if ( skinVariants[ i ] == null ) {
				skinVariants[ i ] = bag.getDataById( itemList[ i ].id );
			}
		}
		// The ten key slots are indexed by part type. Slots 2, 5 and 6 start with the default
		// hair, face and body. An equipment item with a non-zero primaryId overwrites the slot
		// named by its type, and later items win.
		final int slotCount = 10;
		long resultKeys[] = new long[slotCount];
		byte resultBytes[][][] = skinVariants != null ? new byte[slotCount][][] : null;
		resultKeys[ 2 ] = PartsManager.defaultHair;
		resultKeys[ 5 ] = PartsManager.defaultFace;
		resultKeys[ 6 ] = PartsManager.defaultBody;
		for ( int i = 0; i < itemList.length; i++ ) {
			long primaryId;
			// A zero primaryId leaves the slot's earlier value in place, which is either a default
			// or a key from a previous item.
			if ( (primaryId = itemList[ i ].primaryId) != 0L ) {
				int slotIdx = itemList[ i ].type;
				resultKeys[ slotIdx ] = primaryId;
				if ( skinVariants != null && skinVariants[ i ] != null ) {
					// Only the first variant of each item's byte data is used for its slot.
					resultBytes[ slotIdx ] = skinVariants[ i ][ 0 ];
				}
			}
		}
		// Selected stacks are applied after the equipment list and can override any slot. Each
		// non-zero id lands in the slot that Hasher.typeOf derives from it, so that value must
		// fall within 0 to 9.
		if ( selection != null ) {
			for ( int i = 0; i < selection.size(); i++ ) {
				ItemStack stack = selection.getNth( i );
				EquipItem tool = stack.asTool();
				for ( int j = 0; j < tool.getIdCount(); j++ ) {
					long id = tool.getId( j );
					if ( id != 0L ) {
						int slotIdx = Hasher.typeOf( id );
						resultKeys[ slotIdx ] = id;
						if ( resultBytes != null ) {
							// The byte data for id j is the j-th entry of the stack's map data.
							// When the stack has no map data, the slot's bytes are cleared so an
							// earlier equipment variant is not kept alongside a different key.
							if ( stack.getMapData() != null ) {
								resultBytes[ slotIdx ] = stack.getMapData()[ j ];
							} else {
								resultBytes[ slotIdx ] = null;
							}
						}
					}
				}
			}
		}
		boolean modelMatches = true;
		boolean matches = true;
		// Only a non-zero key in slot 3 can change the two flags. A row of 4 clears modelMatches,
		// and a set flag in the key clears matches.
		if ( resultKeys[ 3 ] != 0L ) {
			modelMatches = Hasher.rowOf( resultKeys[ 3 ] ) != 4;
			matches = !Hasher.hasFlag( resultKeys[ 3 ] );
		}
		// Slot 9 gets the creature's face animation start unless the slot 3 key cleared matches.
		if ( matches ) {
			resultKeys[ 9 ] = PartsManager.getAnimStart( creature.faceId, creature.stage );
		}
		// When modelMatches is false, slots 2 and 4 are emptied so the compaction drops them.
		// Otherwise slot 2 is replaced by the hair animation length, so its earlier default is
		// always overwritten or cleared.
		if ( !modelMatches ) {
			resultKeys[ 2 ] = 0L;
			resultKeys[ 4 ] = 0L;
		} else {
			resultKeys[ 2 ] = PartsManager.getAnimLength( creature.hairId, creature.stage );
		}
		// Two-pass compaction: first count the non-zero keys, then copy them in slot order. For
		// example, with keys only in slots 2, 5, 6 and 9, the result has four keys in that order,
		// and each key's bytes stay at the same position.
		int count = 0;
		for ( int i = 0; i < resultKeys.length; i++ ) {
			if ( resultKeys[ i ] != 0L ) {
				count++;
			}
		}

		long filteredKeys[] = new long[count];
		byte filteredBytes[][][] = resultBytes != null ? new byte[count][][] : null;
		int j = 0;
		for ( int i = 0; i < resultKeys.length; i++ ) {
			if ( resultKeys[ i ] != 0L ) {
				filteredKeys[ j ] = resultKeys[ i ];
				if ( resultBytes != null ) {
					filteredBytes[ j ] = resultBytes[ i ];
				}
				j++;
			}
		}

		// Returns either a bare long[] or a two-element Object[] of keys and bytes.
		// applyEffectsWith and collectStatKeys tell the two shapes apart with instanceof long[].
		return filteredBytes != null ? ((Object) (new Object[] {
			filteredKeys, filteredBytes
		})) : ((Object) (filteredKeys));
	}

	public static void noOp() {
	}

	/**
	 * @param tag
	 */
	public static void queueCommand(int tag) {
		UnitList.current.requestOp( tag );
	}

	/**
	 * 勝敗結果のパラメータ設定
	 *
	 * @param exp
	 * @param money
	 * @param unitXp
	 * @param itemXp
	 * @param itemCount
	 * @param itemName
	 */
	public static void setBattleResult(int exp, int money, int unitXp, long itemXp, int itemCount, String itemName) {
		// Stores the values in the snapshot fields in this order: exp to snapshotLevel, money to
		// snapshotLow, unitXp to snapshotHigh, itemXp to snapshotMode, itemCount to snapshotRate.
		// itemXp is cast to int, so only its low 32 bits are kept. snapshotId grows on every call,
		// as it also does in resetBattleState.
		PlayerStatus status = PlayerStatus.instance;
		status.hasSnapshot = true;
		status.snapshotLevel = exp;
		status.snapshotLow = money;
		status.snapshotHigh = unitXp;
		status.snapshotMode = (int) itemXp;
		status.snapshotRate = itemCount;
		status.snapshotName = itemName;
		status.snapshotId++;
	}

	/**
	 * 各属性のボーナス値加算
	 *
	 * @param field
	 * @param param
	 */
	public static void applyStatBonus(int field, int param, Creature creature) {
		// Adds param to one bonus target chosen by field. Codes 100 and 151–160 go to groupA, 101
		// and 161–170 to groupB, 103 and 171–180 to groupC, 71 to mpBonus, 190 to rateBonus and
		// 1100 to extraRate. The per-stat tables are written only in row 0 of the handler, and
		// codes outside the listed sets change nothing. invert is always true, so each flagMask
		// call below receives param > 0.
		boolean invert = true;
		ScriptHandler handler = ScriptHandler.instance;
		PlayerStatus status = PlayerStatus.instance;
		if ( field == 100 ) {
			status.groupA += param;
		} else {
			if ( field == 151 ) {
				status.groupA += param;
			} else {
				if ( field == 152 ) {
					status.groupA += param;
				} else {
					if ( field == 153 ) {
						status.groupA += param;
					} else {
						if ( field == 154 ) {
							status.groupA += param;
						} else {
							if ( field == 155 ) {
								status.groupA += param;
							} else {
								if ( field == 156 ) {
									status.groupA += param;
								} else {
									if ( field == 157 ) {
										status.groupA += param;
									} else {
										if ( field == 158 ) {
											status.groupA += param;
										} else {
											if ( field == 159 ) {
												status.groupA += param;
											} else {
												if ( field == 160 ) {
													status.groupA += param;
												} else {
													if ( field == 101 ) {
														status.groupB += param;
													} else {
														if ( field == 161 ) {
															status.groupB += param;
														} else {
															if ( field == 162 ) {
																status.groupB += param;
															} else {
																if ( field == 163 ) {
																	status.groupB += param;
																} else {
																	if ( field == 164 ) {
																		status.groupB += param;
																	} else {
																		if ( field == 165 ) {
																			status.groupB += param;
																		} else {
																			if ( field == 166 ) {
																				status.groupB += param;
																			} else {
																				if ( field == 167 ) {
																					status.groupB += param;
																				} else {
																					if ( field == 168 ) {
																						status.groupB += param;
																					} else {
																						if ( field == 169 ) {
																							status.groupB += param;
																						} else {
																							if ( field == 170 ) {
																								status.groupB += param;
																							} else {
																								if ( field == 103 ) {
																									status.groupC += param;
																								} else {
																									if ( field == 171 ) {
																										status.groupC += param;
																									} else {
																										if ( field == 172 ) {
																											status.groupC += param;
																										} else {
																											if ( field == 173 ) {
																												status.groupC += param;
																											} else {
																												if ( field == 174 ) {
																													status.groupC += param;
																												} else {
																													if ( field == 175 ) {
																														status.groupC += param;
																													} else {
																														if ( field == 176 ) {
																															status.groupC += param;
																														} else {
																															if ( field == 177 ) {
																																status.groupC += param;
																															} else {
																																if ( field == 178 ) {
																																	status.groupC += param;
																																} else {
																																	if ( field == 179 ) {
																																		status.groupC += param;
																																	} else {
																																		if ( field == 180 ) {
																																			status.groupC += param;
																																		} else {
																																			if ( field == 71 ) {
																																				status.mpBonus += param;
																																			} else {
																																				if ( field == 190 ) {
																																					status.rateBonus += param;
																																				} else {
																																					if ( field == 102 ) {
																																						// Code 102 adds the creature's base level on top of
																																						// param, not just param.
																																						status.hpBonus += creature.getBaseLevel() + param;
																																					} else {
																																						// Codes 1–9 and 1001–1009 both add param unchanged
																																						// to statBonus[0][code - 1] or [code - 1001]. In
																																						// this method the two ranges behave the same.
																																						if ( field == 1 ) {
																																							handler.statBonus[ 0 ][ 0 ] += param;
																																						} else {
																																							if ( field == 1001 ) {
																																								handler.statBonus[ 0 ][ 0 ] += param;
																																							} else {
																																								if ( field == 2 ) {
																																									handler.statBonus[ 0 ][ 1 ] += param;
																																								} else {
																																									if ( field == 1002 ) {
																																										handler.statBonus[ 0 ][ 1 ] += param;
																																									} else {
																																										if ( field == 3 ) {
																																											handler.statBonus[ 0 ][ 2 ] += param;
																																										} else {
																																											if ( field == 1003 ) {
																																												handler.statBonus[ 0 ][ 2 ] += param;
																																											} else {
																																												if ( field == 4 ) {
																																													handler.statBonus[ 0 ][ 3 ] += param;
																																												} else {
																																													if ( field == 1004 ) {
																																														handler.statBonus[ 0 ][ 3 ] += param;
																																													} else {
																																														if ( field == 5 ) {
																																															handler.statBonus[ 0 ][ 4 ] += param;
																																														} else {
																																															if ( field == 1005 ) {
																																																handler.statBonus[ 0 ][ 4 ] += param;
																																															} else {
																																																if ( field == 6 ) {
																																																	handler.statBonus[ 0 ][ 5 ] += param;
																																																} else {
																																																	if ( field == 1006 ) {
																																																		handler.statBonus[ 0 ][ 5 ] += param;
																																																	} else {
																																																		if ( field == 7 ) {
																																																			handler.statBonus[ 0 ][ 6 ] += param;
																																																		} else {
																																																			if ( field == 1007 ) {
																																																				handler.statBonus[ 0 ][ 6 ] += param;
																																																			} else {
																																																				if ( field == 8 ) {
																																																					handler.statBonus[ 0 ][ 7 ] += param;
																																																				} else {
																																																					if ( field == 1008 ) {
																																																						handler.statBonus[ 0 ][ 7 ] += param;
																																																					} else {
																																																						if ( field == 9 ) {
																																																							handler.statBonus[ 0 ][ 8 ] += param;
																																																						} else {
																																																							if ( field == 1009 ) {
																																																								handler.statBonus[ 0 ][ 8 ] += param;
																																																							} else {
																																																								// Codes 10–18 map to mpBonus index code - 10, and
																																																								// 22–30 map to skillBonus index code - 22. Codes
																																																								// 19–21 and 31–33 map in reverse, so 19 writes index
																																																								// 2 and 21 writes index 0.
																																																								if ( 10 <= field && field < 19 ) {
																																																									handler.mpBonus[ 0 ][ field - 10 ] += param;
																																																								} else {
																																																									if ( 19 <= field && field < 22 ) {
																																																										handler.spBonus[ 0 ][ (2 - (field - 19)) ] += param;
																																																									} else {
																																																										if ( 22 <= field && field < 31 ) {
																																																											handler.skillBonus[ 0 ][ field - 22 ] += param;
																																																										} else {
																																																											if ( 31 <= field && field < 34 ) {
																																																												handler.hpBonus[ 0 ][ (2 - (field - 31)) ] += param;
																																																											} else {
																																																												if ( 34 <= field && field < 43 ) {
																																																													// Codes 34–42 and 43–45 OR a single flag bit into
																																																													// the buff masks. Because of the OR, a repeated code
																																																													// cannot clear a bit that an earlier entry set.
																																																													handler.buffMaskA[ 0 ] |= ArrayUtil.flagMask( field - 34, (param > 0) ? invert : false );
																																																												} else {
																																																													if ( 43 <= field && field < 46 ) {
																																																														handler.buffMaskB[ 0 ] |= ArrayUtil.flagMask( field - 43, (param > 0) ? invert : false );
																																																													} else {
																																																														if ( 46 <= field && field < 55 ) {
																																																															// Codes 46–54 address status index code - 46. The
																																																															// level bonus is level / 10 with a floor of 10:
																																																															// level 35 gives 10, and level 150 gives 15.
																																																															int s = field - 46;
																																																															int lvbonus = creature.level / 10;
																																																															if ( lvbonus < 10 ) {
																																																																lvbonus = 10;
																																																															}
																																																															// For example, slotLevels[s] = 4, param = 3 and a
																																																															// level bonus of 15 add 4 * 3 + 15 = 27.
																																																															handler.counterA[ 0 ][ s ] += creature.slotLevels[ s ] * param + lvbonus;
																																																															// Two codes also feed a second status: 47 adds the
																																																															// same kind of bonus to index 5, and 51 adds it to
																																																															// index 1. Codes 55 and 56 fall through every branch
																																																															// and change nothing.
																																																															if ( 47 == field ) {
																																																																handler.counterA[ 0 ][ 5 ] += lvbonus + creature.slotLevels[ 5 ] * param;
																																																															} else {
																																																																if ( 51 == field ) {
																																																																	handler.counterA[ 0 ][ 1 ] += lvbonus + creature.slotLevels[ 1 ] * param;
																																																																}
																																																															}
																																																														} else {
																																																															if ( 57 <= field && field < 66 ) {
																																																																handler.extraStat[ 0 ][ field - 57 ] += param;
																																																															} else {
																																																																if ( field == 1100 ) {
																																																																	status.extraRate += param;
																																																																}
																																																															}
																																																														}
																																																													}
																																																												}
																																																											}
																																																										}
																																																									}
																																																								}
																																																							}
																																																						}
																																																					}
																																																				}
																																																			}
																																																		}
																																																	}
																																																}
																																															}
																																														}
																																													}
																																												}
																																											}
																																										}
																																									}
																																								}
																																							}
																																						}
																																					}
																																				}
																																			}
																																		}
																																	}
																																}
																															}
																														}
																													}
																												}
																											}
																										}
																									}
																								}
																							}
																						}
																					}
																				}
																			}
																		}
																	}
																}
															}
														}
													}
												}
											}
										}
									}
								}
							}
						}
					}
				}
			}
		}
	}

	public static void showMessage(int msgId, String msg) {
		// The dialog is given msgId, msg and an empty third string, and is attached to the world
		// screen's root, so it shows over the current screen.
		WorldScreen.instance.root.addChild( new PlayerDialog( msgId, msg, "" ) );
	}

	/**
	 * Moves the player to a new area stage. The old stage is appended to the save's history and
	 * the save's version is bumped. The new stage is applied to the player and config, and its
	 * mode bonus and entry table are added. If the old stage is an ancestor of the new one, its
	 * unlocked nodes carry over. Stats are then rebuilt, an optional effect is spawned, and the
	 * stage is recorded.
	 */
	public static void switchPhase(int stage, boolean seStart) {
		Player unit = Player.instance;
		PlayerData playerdata = PlayerData.instance;
		IndexKeys config = IndexKeys.instance;
		SaveData2 dispDlg = SaveData2.instance;
		FxList event = FxList.instance;

		int previousStage = unit.pendingAction;

		// The history append must come before pendingAction is overwritten, since it reads the old
		// value.
		dispDlg.extraSlots = ArrayUtil.appendInt( dispDlg.extraSlots, unit.pendingAction );
		dispDlg.versionCode++;

		unit.pendingAction = stage;
		config.setArea( stage );

		// This reads the value just assigned, so the player data is reset only when the new stage
		// is 1.
		if ( Player.instance.pendingAction == 1 ) {
			playerdata.reset();
		}

		// The job bonus for the stage is added to mode cumulatively, so each switch adds to it.
		playerdata.mode += GameConfig.instance.jobStatE[ stage ];

		// The new entry must exist before the carry-over below marks nodes in it.
		CoreNodeTable container = playerdata.addEntry( stage );

		// 上位エリアから来た場合は解放状態を引き継ぐ
		if ( previousStage != 1 && ArrayUtil.indexOf( buildParentChain( stage ), previousStage ) >= 0 ) {
			CoreNodeTable link = playerdata.findEntry( previousStage );
			for ( int i = 0; i < link.nodeCount; i++ ) {
				if ( link.unlocked[ i ] ) {
					// Nodes are matched by core id, not by position, because the two tables can
					// list nodes at different indexes.
					container.markUnlocked( container.indexOfCore( link.ids[ i ] ) );
				}
			}

			// The parent's entry is dropped only after its unlocked flags have been copied.
			playerdata.removeEntry( previousStage );
		}

		recalcStatsWith( unit, true );

		if ( seStart ) {
			event.spawn( GameConfig.effectIdA, unit );
		}
		CommandBuffer.instance.recordByteOnly( stage );
	}

	/**
	 * The random seed is the current time in milliseconds truncated to int. The same seed goes to
	 * the state machine and to the recorded command, so both sides share it. The loop runs once,
	 * so only creatures[0] is recorded and the array must not be empty.
	 */
	public static void runTurn(int wazaIndex, Creature creatures[]) {
		Player unit = Player.instance;
		int rand = (int) System.currentTimeMillis();
		Encounter.instance.prepare( unit );
		unit.stateMachine.startFor( wazaIndex, creatures, rand, true );
		for ( int i = 0; i < 1; i++ ) {
			long val = creatures[ i ].comboCount;
			// On protocol versions at or above the threshold, special creatures are identified by
			// timestamp instead of comboCount.
			if ( ServerProtocol.clientVersion >= 13031433 && creatures[ i ].isSpecial() ) {
				val = creatures[ i ].getTimestamp();
			}
			CommandBuffer.instance.recordShortLong( wazaIndex, val, rand );
		}
	}

	public static void moveTo(long key, float angleDeg, Vec3 ofs, boolean doMove) {
		// The area is activated first and pendingReset set after it. The TuusinManager queue is
		// emptied, so any packets still queued are dropped on a move.
		MapArea.instance.activate( key, angleDeg, ofs );
		MapArea.instance.pendingReset = doMove;
		TuusinManager.instance.clear();
	}

	public static void setMapPosition(long key, Vec3 ofs) {
		// The full key is kept in the save's timeoutMs, but only its low word is recorded with the
		// three coordinates.
		SaveData2.instance.timeoutMs = key;

		SaveData2.instance.textRenderer.set( ofs );

		CommandBuffer.instance.recordVector3( PacketUtil.lowWordOf( key ), ofs.getX(), ofs.getY(), ofs.getZ() );
	}

	/**
	 * @param menuFrame
	 */
	public static void showIntro(ComponentContainer menuFrame) {
		UiBuilder.showIntro();
	}

	public static void showItemLimit(ItemStack beacon) {
		// Below the start level a WaitDialog shows message 365 with the beacon. Otherwise a
		// confirm dialog shows message 366 with "$1" replaced by the start level.
		if ( PlayerStatus.instance.entryCount < PlayerStatus.startLevel ) {
			new WaitDialog(
					null,
					WorldScreen.instance.root,
					MessageLog.getMessage( 365 ),
					1, beacon
					);
		} else {
			String text = ArrayUtil.replaceTag(
					MessageLog.getMessage( 366 ),
					"$1", PlayerStatus.startLevel
			);
			ConfirmDialog.show( -1, WorldScreen.instance.root, text );
		}
	}

	/**
	 * @param itemStack
	 * @param first
	 * @param second
	 */
	public static void addItemAmount(ItemStack itemStack, int first, int second) {
		ItemSlots bankA = PlayerData.instance.bankA;
		// Swaps the two slot positions on the stack. purchaseCount is then bumped and the skill
		// selection is rebuilt from bank A before the change is recorded.
		itemStack.swapSlots( first, second );

		itemStack.purchaseCount++;
		updateSelectionLists( bankA.toArray() );
		CommandBuffer.instance.recordRefArray( itemStack );
	}

	/**
	 * アイテムへのコア装着。ポイント消費、アイテム削減
	 *
	 * @param itemStack
	 * @param inventoryItem
	 * @param slot
	 * @param fee
	 * @param removeItem
	 */
	public static void equipItem(ItemStack itemStack, ItemStack inventoryItem, ItemSlot3 slot[], int fee, boolean removeItem) {
		// Adds the core item's definition as a new slot on itemStack. Both limits are checked
		// before any state changes, so a thrown RuntimeException leaves inventory and points
		// untouched.
		PlayerData playerdata = PlayerData.instance;
		Player unit = Player.instance;

		ItemSlot3 slotDef = (ItemSlot3) inventoryItem.def;

		// The stack may hold at most 8 slots after the addition. A stack with 7 slots accepts one
		// more, and one with 8 throws "tooManyAmountCore".
		if ((itemStack.slots.length + 1) > 8) {
			throw new RuntimeException( "tooManyAmountCore" );
		}
		// The weight is the new core's level plus the levels of every entry in the slot array. For
		// example, levels 3 + 2 + 4 = 9 pass only if getWeight() is at least 9.
		int weight = slotDef.level;
		for (int i = 0; i < slot.length; i++) {
			weight += slot[ i ].level;
		}

		if ( weight > itemStack.getWeight() ) {
			throw new RuntimeException( "tooManySlotCore" );
		}

		// The definition's own slot is used when it has one and the inventory item has no index.
		// In every other case the inventory item's index is used.
		int idx = (slotDef.slot >= 0 && inventoryItem.index < 0) ? slotDef.slot : inventoryItem.index;
		itemStack.addSlot( slotDef.id, idx );

		itemStack.purchaseCount++;

		// One core is taken from the container and the fee is charged before recording.
		// recalcStatsWith then applies the new slot to the player.
		playerdata.container.removeCount( inventoryItem, 1 );
		PlayerData.instance.subtractPoints( fee );
		CommandBuffer.instance.recordTwoRefsFlag( itemStack, inventoryItem, removeItem );
		recalcStatsWith( unit, true );
	}

	public static void useItemOnTargets(ItemStack stack, Creature targets[]) {
		Player unit = Player.instance;
		// Unlike runTurn, the seed here comes from the shared random generator. The attempt is
		// skipped when the player is not enabled, and the queue is reset only when it goes ahead.
		int rand = ArrayUtil.random.nextInt();
		Encounter.instance.prepare( unit );

		if ( unit.enabled ) {
			TuusinManager.instance.reset();
			tryUseItem( stack, targets, rand );
		}
	}

	public static void addItemsToMap(ItemList bag, Vector courseDataList) {
		// Moves every course layout into the bag and removes those courses from the vector.
		// Courses without a layout stay in the vector.
		for (int i = 0; i < courseDataList.size(); i++) {
			CourseData course = (CourseData) courseDataList.elementAt( i );
			if ( course.layout == null ) {
				continue;
			}

			bag.addItem( course.layout );
			// Stepping i back after the removal keeps the element that shifted into this index
			// from being skipped.
			courseDataList.removeElementAt( i );
			i--;
		}
	}

	/**
	 * NPC 設定ファイルの読み込み。
	 *
	 * @param npcs
	 * @param loader
	 * @param filename
	 */
	public static void loadNpcList(NpcSet npcs, ResourceLoader loader, String filename) {
		// Reads an NPC CSV file. Each row becomes an NpcBehavior added to npcs. A missing file
		// adds nothing. Any exception is logged with message 35 and ends the load, but rows
		// already added stay in npcs. The script column is resolved against the directory that
		// basePathOf returns for filename.
		String s = AssetReader.basePathOf( filename );
		try {
			if ( loader.exists( filename ) ) {
				CsvReader p = new CsvReader( loader, filename, AssetReader.charset );
				while ( p.nextRow() ) {
					NpcBehavior npc = new NpcBehavior();
					npc.heading = p.get( "向き" );
					npc.position.setX( p.get( "x" ) );
					// A missing y column keeps the NPC's current y, while x and z are read with
					// get.
					npc.position.setY( p.getFloatOr( "y", npc.position.getY() ) );
					npc.position.setZ( p.get( "z" ) );
					npc.label = p.getOr( "表示名", "" );
					npc.skillName = p.getOr( "アイコン種別", "" );
					String val = p.getText( "見た目" );
					// The appearance value picks its loader by a four-character prefix. "eff:"
					// hashes the rest as an effect name and sets stepSize to 1. "mob/" and "npc/"
					// strip the prefix. Any other value is used whole as an NPC motion name.
					if ( val.startsWith( "eff:" ) ) {
						npc.skillId = FxRegistry.hashName( val.substring( 4 ) );
						npc.stepSize = 1.0F;
					} else if ( val.startsWith( "mob/" ) ) {
						npc.loadMob( loader, val.substring( 4 ) );
					} else if ( val.startsWith( "npc/" ) ) {
						npc.loadNpcMotion( loader, val.substring( 4 ) );
					} else {
						npc.loadNpcMotion( loader, val );
					}

					npc.displayName = p.getText( "識別名" );
					if ( p.hasValue( "スクリプト" ) ) {
						// title is set only when the script column has a value, so tryTalk sees
						// the NPC as able to talk only in that case.
						npc.title = s + p.getText( "スクリプト" );
					}
					npcs.add( npc );
				}

			}
		} catch ( Exception me ) {
			GameLoop.logError( MessageLog.getMessage( 35 ), me );
		}
	}

	public static void recalcStats(Creature unit) {
		// Applies only the skin from bank A's load array, using the flags from the first empty
		// bank index. Numeric stats are not recomputed here.
		applyEffects( unit, PlayerData.instance.bankA.toLoadArray(), ItemUtil2.findEmptyIndex( PlayerData.instance.bankA ), PlayerData.instance.bankB );
	}

	public static void recalcStatsFor(Creature unit, PlayerStatus status, ItemSlots selection, boolean forceEffects) {
		// Uses bank B as the script slots and runs every phase of recalcFull.
		recalcStatsWithList( unit, status, selection.toArray(), PlayerData.instance.bankB, forceEffects );
	}

	public static void recalcStatsWithList(Creature unit, PlayerStatus status, Object eqpList[], ItemSlots slots, boolean forceEffects) {
		// All three optional phases are switched on: equipment base points, entry codes, and
		// clamping.
		recalcFull( unit, status, eqpList, slots, forceEffects, true, true, true );
	}

	/**
	 * Rebuilds the unit's stats from scratch, in this order: skill-table defaults; reset and
	 * baseline percentages; copying base points; derived stats from config formulas; equipment
	 * stats and item scripts; mark percentages and entry codes; handler rows 0, 1 and 5; mount
	 * adjustments; clamping; and the selection lists. The order matters. For example,
	 * removeStatBonus percentages use the derived stats before handler rows are added.
	 */
	public static void recalcFull(Creature unit, PlayerStatus status, Object eqpList[], ItemSlots slots, boolean forceEffects, boolean ignoreB1, boolean ignoreB3, boolean ignoreB5) {
		IndexKeys config = IndexKeys.instance;
		ScriptHandler handler = ScriptHandler.instance;
		GameConfig vutil = GameConfig.instance;

		// Defaults before the equipment scan. maskBits and lastBits start at 22 and the extra
		// skill list comes from config. updateSelectionLists later checks these ids against the
		// skill table.
		SkillTable.maskBits = 22;
		SkillTable.lastBits = 22;
		SkillTable.extraCount = config.skillCount;
		SkillTable.extraIds = config.skillIds;
		SkillTable.extra = config.skillList;
		// The first equipped item of type 4 sets both bit counts from its subType, and the break
		// leaves later type-4 items ignored.
		for (int i = 0; i < eqpList.length; i++) {
			EquipItem item = (eqpList[ i ] instanceof ItemStack) ? ((ItemStack) eqpList[ i ]).asTool() : (EquipItem) eqpList[ i ];
			if ( item.type != 4 ) {
				continue;
			}

			SkillTable.maskBits = ItemUtil2.Arr.maskBitsTable[ item.subType ];
			SkillTable.lastBits = ItemUtil2.Arr.lastBitsTable[ item.subType ];
			break;
		}

		// The job value is floored at 1 before scaling. A value of 0 or 1 gives 100, and 3 gives
		// 300.
		Battle.maxGainPercent = Math.max( 1, vutil.jobStatF[ config.classIndex ] ) * 100;

		resetStats( unit );
		// The group, rate and extra percentages restart at 100, and entry codes add to or subtract
		// from that. For example, an entry adding 10 to groupA leaves 110.
		status.groupA = 100;
		status.groupB = 100;
		status.groupC = 100;
		status.rateBonus = 100;
		status.hpBonus = 0;
		status.mpBonus = 0;
		status.extraRate = 100;
		// Five base point totals are copied into the unit fields that the formulas below read as
		// point pools.
		unit.spawnCount = status.magicAttackStat;
		unit.attackCooldown = status.magicDefenseStat;
		unit.moveSpeed = status.attackStat;
		unit.turnRate = status.defenseStat;
		unit.chargeLevel = status.hitStat;
		for ( int c = 0; c < 5; c++ ) {
			unit.attackModes[ c ] = 0;
		}

		// Each equipped stack adds its five values to the point pools. Its getOrder() is stored in
		// attackModes at the position of its type in {0, 1, 3, 5, 6}. A stack whose type is not in
		// that list sets no mode.
		if ( ignoreB1 ) {
			final int slotsId[] = {
				0, 1, 3, 5, 6
			};
			for ( int i = 0; i < eqpList.length; i++ ) {
				if ( eqpList[ i ] instanceof ItemStack ) {
					ItemStack staff = (ItemStack) eqpList[ i ];
					unit.spawnCount += staff.getValue( 0 );
					unit.attackCooldown += staff.getValue( 1 );
					unit.moveSpeed += staff.getValue( 2 );
					unit.turnRate += staff.getValue( 3 );
					unit.chargeLevel += staff.getValue( 4 );
					for ( int c = 0; c < 5; c++ ) {
						if ( staff.asTool().type == slotsId[ c ] ) {
							unit.attackModes[ c ] = staff.getOrder();
							break;
						}
					}

				}
			}
		}
		// Each derived stat is base + (level - 1) * per-level scale + points * per-point value,
		// truncated to int. For example, base 50, level 11, scale 5, 4 points at 3 each give 50 +
		// 50 + 12 = 112.
		int lvbonu = unit.level - 1;
		unit.maxHp = (int) ((config.baseEnergy + (lvbonu * vutil.hpScale)) + (unit.spawnCount * config.energyPerPoint));
		unit.maxMp = (int) ((config.baseMp + (lvbonu * vutil.mpScale)) + (unit.attackCooldown * config.mpPerPoint));

		// actionCount is 1 only when maskBits is still 22 after the equipment scan. clampStats
		// raises a 0 back to 1 when that phase runs.
		unit.actionCount = SkillTable.maskBits == 22 ? 1 : 0;
		unit.hp = (int) ((config.baseAttack + (lvbonu * vutil.strScale)) + (unit.moveSpeed * config.attackPerPoint));
		unit.def = (int) ((config.baseMagicAttack + (lvbonu * vutil.defScale)) + (unit.spawnCount * config.magicAttackPerPoint));
		unit.atk = (int) ((config.baseDefense + (lvbonu * vutil.mstrScale)) + (unit.turnRate * config.defensePerPoint));
		unit.spd = (int) ((config.baseMagicDefense + (lvbonu * vutil.mdefScale)) + (unit.attackCooldown * config.magicDefensePerPoint));
		unit.matk = (int) ((config.baseEvasion + (lvbonu * vutil.hitScale)) + (unit.chargeLevel * config.evasionPerPoint));
		unit.mdef = (int) ((config.baseLuck + (lvbonu * vutil.avoidScale)) + (unit.chargeLevel * config.luckPerPoint));
		unit.crit = (int) ((config.baseSpeed + (lvbonu * vutil.luckScale)) + (unit.chargeLevel * config.speedPerPoint));
		// The path target copies the stats at this point, before any equipment, script or entry
		// bonus is added.
		if ( unit.pathTarget != null ) {
			unit.pathTarget.active = true;
			unit.pathTarget.statBlock.copyFrom( unit );
		}

		// A script exception is logged with message 31 and skips the rest of the script passes.
		// The mark, entry and modifier steps below still run.
		try {
			handler.resetToSlot0();
			for (int i = 0; i < eqpList.length; i++) {
				EquipItem tool = (eqpList[ i ] instanceof ItemStack) ? ((ItemStack) eqpList[ i ]).asTool() : (EquipItem) eqpList[ i ];
				float diff = 1.0F;
				// Stat additions are scaled by damageScale[order] only when the stack's order lies
				// strictly between 0 and the table length. Plain EquipItem entries and other
				// orders use a factor of 1.
				if ( eqpList[ i ] instanceof ItemStack && ((ItemStack) eqpList[ i ]).order > 0 && ((ItemStack) eqpList[ i ]).order < GameConfig.damageScale.length ) {
					diff = GameConfig.damageScale[ ((ItemStack) eqpList[ i ]).order ];
				}
				handler.statBonus[ 0 ][ 2 ] += tool.statA * diff;
				handler.statBonus[ 0 ][ 4 ] += tool.statB * diff;
				handler.statBonus[ 0 ][ 3 ] += tool.statC * diff;
				handler.statBonus[ 0 ][ 5 ] += tool.statD * diff;
				// selectedSlot is set to the equipment index before that item's script runs.
				handler.selectedSlot = i;
				if ( tool.rawData != null ) {
					runScriptBytes( handler, tool.rawData, unit, null );
				}
			}

			// Bank-slot items contribute only through their scripts. Their statA to statD are not
			// added.
			if ( slots != null ) {
				for (int i = 0; i < slots.size(); i++) {
					EquipItem tool = slots.getNth( i ).asTool();
					if ( tool.rawData != null ) {
						runScriptBytes( handler, tool.rawData, unit, null );
					}
				}
			}

			// Slots are cleared before the status item scripts run, so those scripts do not see
			// the equipment slot context.
			handler.clearSlots();

			for (int i = 0; i < status.itemList.size(); i++) {
				Waza scrdata = (Waza) status.itemList.elementAt( i );
				if ( scrdata.animData3 == null ) {
					continue;
				}

				runScriptBytes( handler, scrdata.animData3, unit, null );
			}
		} catch ( Exception exc ) {
			GameLoop.logError( MessageLog.getMessage( 31 ), exc );
		}

		// Each stack adds statA * mark / 100 to hp and statC * mark / 100 to atk. For example,
		// statA 40 with mark 25 adds 10. Its first extra entry pairs of code and value then go
		// through applyStatBonus.
		for (int i = 0; i < eqpList.length; i++) {
			if ( eqpList[ i ] instanceof ItemStack ) {
				ItemStack itemStack = (ItemStack) eqpList[ i ];
				unit.hp += ((itemStack.asTool().statA * itemStack.mark) / 100);
				unit.atk += ((itemStack.asTool().statC * itemStack.mark) / 100);
				for (int s = 0; s < itemStack.extra; s++) {
					applyStatBonus( itemStack.hits[ s ], itemStack.sizes[ s ], unit );
				}
			}
		}

		// The handler is reset before the status entry codes are applied through removeStatBonus,
		// which writes row 5.
		if ( ignoreB3 ) {
			handler.reset();
			for (int i = 0; i < status.entryCount; i++) {
				removeStatBonus( status.entryCodes[ i ], status.entryCounts[ i ], unit );
			}
		}

		// The loop applies handler rows 0, 1 and 5, in that order.
		for (int i = 0; i < 3; i++) {
			addModifiers( unit, handler, i == 0 ? 0 : (i == 1 ? 1 : 5) );
		}

		// Mount adjustments apply only while mounted and when the loop's actionCount exceeds 1.
		// waitTime 1 and 2 apply opposite multiplier sets and change rank by +1 or -1. For
		// example, atk 200 becomes 190 under waitTime 1 and 210 under waitTime 2.
		if ( unit.isMounted ) {
			if ( GameLoop.instance.actionCount > 1 ) {
				// Stages 48 to 63 divide by 16 to give 3, and for them the hp multiplier is
				// skipped.
				boolean isFlying = (unit.pendingAction / 16) == 3;
				if ( unit.waitTime == 1 ) {
					if ( !isFlying ) {
						unit.hp = (int) (unit.hp * 1.1F);
					}
					unit.atk = (int) (unit.atk * 0.95F);
					unit.def = (int) (unit.def * 0.95F);
					unit.spd = (int) (unit.spd * 1.05F);
					unit.crit = (int) (unit.crit * 1.2F);
					unit.mdef = (int) (unit.mdef * 0.85F);
					unit.matk = (int) (unit.matk * 1.1F);
					unit.rank++;
				} else if ( unit.waitTime == 2 ) {
					if ( !isFlying ) {
						unit.hp = (int) (unit.hp * 0.9F);
					}
					unit.atk = (int) (unit.atk * 1.05F);
					unit.def = (int) (unit.def * 1.05F);
					unit.spd = (int) (unit.spd * 0.95F);
					unit.crit = (int) (unit.crit * 0.8F);
					unit.mdef = (int) (unit.mdef * 1.15F);
					unit.matk = (int) (unit.matk * 0.9F);
					unit.rank--;
				}
			}
		}
		if ( ignoreB5 ) {
			clampStats( unit );
		}
		if ( forceEffects ) {
			updateSelectionLists( eqpList );
		}
	}

	/**
	 * Adds row i of every handler table to the unit. statBonus indexes 0 to 8 map to maxHp, maxMp,
	 * hp, atk, def, spd, crit, mdef and matk. The masks are ORed, so bits only accumulate. Row 0
	 * also gets the cross-row counter bonus below.
	 */
	public static void addModifiers(Creature unit, ScriptHandler handler, int i) {
		unit.hp += handler.statBonus[ i ][ 2 ];
		unit.mdef += handler.statBonus[ i ][ 7 ];
		unit.def += handler.statBonus[ i ][ 4 ];
		unit.matk += handler.statBonus[ i ][ 8 ];
		unit.crit += handler.statBonus[ i ][ 6 ];
		unit.atk += handler.statBonus[ i ][ 3 ];
		unit.spd += handler.statBonus[ i ][ 5 ];
		unit.maxHp += handler.statBonus[ i ][ 0 ];
		unit.maxMp += handler.statBonus[ i ][ 1 ];
		unit.critRate += handler.slotStatA[ i ];
		unit.secondaryRate += handler.slotStatB[ i ];
		unit.bonusC += handler.slotCounterA[ i ];
		unit.elemA |= handler.buffMaskA[ i ];
		unit.elemB |= handler.buffMaskB[ i ];
		for (int s = 0; s < 9; s++) {
			unit.baseStats[ s ] += handler.skillBonus[ i ][ s ];
			unit.bonusStats[ s ] += handler.mpBonus[ i ][ s ];
		}
		for (int s = 0; s < 3; s++) {
			unit.baseTraits[ s ] += handler.hpBonus[ i ][ s ];
			unit.bonusTraits[ s ] += handler.spBonus[ i ][ s ];
		}
		for (int s = 0; s < GameConfig.statusCount; s++) {
			unit.slotLevels[ s ] += handler.counterA[ i ][ s ];
			unit.slotBonus[ s ] += handler.extraStat[ i ][ s ];
		}

		// For each status s and each row x with a positive counterB value, that value is added
		// once to slotLevels[s] if some other row y has a positive counterAll value for s. A row
		// that is the only positive one for s adds nothing.
		if ( i == 0 ) {
			for (int s = 0; s < GameConfig.statusCount; s++) {
				for (int x = 0; x < 9; x++) {
					if ( 0 < handler.counterB[ x ][ s ] ) {
						for (int y = 0; y < 9; y++) {
							if ( x != y && 0 < handler.counterAll[ y ][ s ] ) {
								System.out.println( "pc.st_resist_badStS[i]: " + unit.slotLevels[ s ] + "  vutil.ctResConditionBonus[site_num][i]: " + handler.counterB[ x ][ s ] );
								unit.slotLevels[ s ] += handler.counterB[ x ][ s ];
								break;
							}
						}
					}
				}
			}
		}
		unit.extra += handler.slotExtra[ i ];
	}

	public static void recalcStatsWith(Creature unit, boolean forceEffects) {
		// Uses the live status, bank A as equipment and bank B as script slots, with every phase
		// of recalcFull enabled.
		recalcStatsWithList( unit, PlayerStatus.instance, PlayerData.instance.bankA.toArray(), PlayerData.instance.bankB, forceEffects );
	}

	public static void applyEffects(Creature creature, EquipItem stack[], int flags, ItemSlots selection) {
		// Passing null variants makes computeStatVector look each item's byte data up in the bag.
		applyEffectsWith( creature, stack, null, flags, selection );
	}

	public static void applyEffectsWith(Creature creature, EquipItem stack[], byte state[][][][], int flags, ItemSlots selection) {
		// Unpacks both return shapes from computeStatVector. mode is set before the skin is
		// applied. A skin error string is logged rather than thrown.
		Object result = computeStatVector( creature, stack, state, selection );
		long keys[] = result instanceof long[] ? (long[]) result : (long[]) ((Object[]) result)[ 0 ];
		byte scrData[][][] = null;
		if ( !(result instanceof long[]) ) {
			scrData = (byte[][][]) ((Object[]) result)[ 1 ];
		}
		creature.mode = flags;
		String error;
		if ( ( error = PartsManager.instance.applySkinWithBytes( creature, keys, scrData )) != null ) {
			GameLoop.logError(error);
		}
	}

	// 装備・受信処理の応答を反映する
	public static void handleEquipResponse(PurchaseRequest request, Object args[], DataInput input) throws java.io.IOException {
		// The four reply fields are read first, in order: long uid, an int that is discarded, an
		// unsigned byte count, and an int index. A short stream therefore fails before any state
		// changes. When uid is non-zero, one new stack of the slot definition is added and must
		// match the server's uid and count, or a RuntimeException is thrown. The request completes
		// with true only in that case.
		Player unit = Player.instance;
		PlayerData playerdata = PlayerData.instance;
		ItemStack stack = (ItemStack) args[ 0 ];
		ItemSlot3 slotDef = (ItemSlot3) args[ 1 ];
		ItemStack inventoryItem = (ItemStack) args[ 2 ];
		int fee = (Integer) args[ 3 ];
		int itemId = (Integer) args[ 4 ];
		long uid = input.readLong();
		input.readInt();
		int count = input.readUnsignedByte();
		int index = input.readInt();
		playerdata.subtractPoints( fee );
		if ( inventoryItem != null ) {
			playerdata.removeChecked( inventoryItem, 1 );
		}
		// The slot is removed by itemId, the fifth utils entry, after the fee and the optional
		// inventory item are taken.
		stack.removeSlot( itemId );
		stack.purchaseCount++;
		if ( uid != 0L ) {
			ItemStack added = playerdata.container.addNewStack( slotDef, 1 );
			added.index = index;
			if ( added.uid != uid || added.getCount() != count ) {
				throw new RuntimeException();
			}
		}
		recalcStatsWith( unit, true );
		request.complete( uid != 0L );
	}

	public static void handleSkillResponse(CommandRecord record, Object args[], DataInput input) throws java.io.IOException {
		PetManager pets = (PetManager) args[ 0 ];
		int slot = (Integer) args[ 1 ];
		// Refreshes the pet in the given slot from the stream, keeping its current mode flags, and
		// passes 1 and the player's label to readPet.
		pets.readPet( slot, input, pets.pets[ slot ].modeFlags, 1, Player.instance.label );
		record.complete();
	}

	/**
	 * Reads result, returned count, price and new mark in that order before changing anything.
	 * Points are charged at score * price, so score 3 with price 50 costs 150. When result is 0
	 * the upgrade is applied: the core's count and exp are appended as the next hits and sizes
	 * entry, extra grows by one, and for type-0 tools the mark is replaced.
	 */
	public static void handleTradeResponse(CallRecord record, Object args[], DataInput input) throws java.io.IOException {
		int returnedFlag = 0;
		ItemStack stack = (ItemStack) args[ 0 ];
		ItemStack inventoryItem = (ItemStack) args[ 1 ];
		int fee = (Integer) args[ 2 ];
		ItemStack craftedItem = (ItemStack) args[ 3 ];
		int score = ItemUtil2.computeScore( stack, inventoryItem, fee );
		PlayerData playerdata = PlayerData.instance;
		int result = input.readUnsignedByte();
		int returned = input.readUnsignedByte();
		int price = input.readInt();
		if ( returned > 0 ) {
			returnedFlag = 1;
		}
		int newMark = input.readUnsignedByte();
		playerdata.subtractPoints( score * price );
		if ( craftedItem != null ) {
			playerdata.container.removeCount( craftedItem, 1 );
			GameLoop.instance.logMessage( ArrayUtil.replaceTag( MessageLog.getMessage( 369 ), "$ItemName", craftedItem.getLabel() ), 8 );
		}
		// Returned items leave the bag whatever the result. The message is 370 when result is 0
		// and 371 otherwise.
		if ( returnedFlag != 0 ) {
			playerdata.container.removeCount( inventoryItem, returned );
			String s = result == 0 ? ArrayUtil.replaceTag( MessageLog.getMessage( 370 ), "$ItemName", inventoryItem.getLabel() )
					: ArrayUtil.replaceTag( MessageLog.getMessage( 371 ), "$ItemName", inventoryItem.getLabel() );
			GameLoop.instance.postText( 8, s );
		}
		if ( result == 0 ) {
			ItemSlot3 def = (ItemSlot3) inventoryItem.def;
			int next = stack.extra;
			stack.hits[ next ] = def.count;
			stack.sizes[ next ] = def.exp;
			stack.extra++;
			stack.purchaseCount++;
			if ( stack.asTool().type == 0 ) {
				stack.mark = newMark;
			}
		}
		record.complete( result );
	}

	/**
	 * Applies a cast or upgrade reply. The fields read depend on protocol version: one boolean
	 * always; above the first threshold a has-order boolean and an optional order byte; above the
	 * second a rank and five values. Gathered stacks and optional items are then consumed with log
	 * messages. The fee is charged and the new definition and map data are set. The record
	 * completes with {upgraded flag, order, getOrder()}.
	 */
	public static void handleCastResponse(NamedRecord record, Object args[], DataInput input) throws java.io.IOException {
		PlayerData playerdata = PlayerData.instance;
		ItemStack skillStack = (ItemStack) args[ 0 ];
		ItemDef newDef = (ItemDef) args[ 1 ];
		byte mapData[][][] = (byte[][][]) args[ 2 ];
		ItemStack itemInSlot = (ItemStack) args[ 3 ];
		int fee = (Integer) args[ 4 ];
		ItemStack items[] = (ItemStack[]) args[ 5 ];
		int amounts[] = (int[]) args[ 6 ];
		ItemStack castItem = (ItemStack) args[ 7 ];
		ItemStack ownerItem = (ItemStack) args[ 8 ];
		boolean upgraded = input.readBoolean();
		boolean hasOrder = false;
		// order defaults to the stack's current value, so older protocols and replies without an
		// order leave it unchanged.
		int order = skillStack.order;
		if ( ServerProtocol.clientVersion >= 13031442 ) {
			hasOrder = input.readBoolean();
			if ( hasOrder ) {
				order = input.readByte();
			}
		}
		if ( ServerProtocol.clientVersion >= 14012300 ) {
			skillStack.rank = input.readUnsignedByte();
			for ( int i = 0; i < 5; i++ ) {
				skillStack.setValue( i, input.readUnsignedByte() );
			}
		}
		for ( int i = 0; i < items.length; i++ ) {
			playerdata.container.removeCount( items[ i ], amounts[ i ] );
		}
		if ( itemInSlot != null ) {
			playerdata.container.removeCount( itemInSlot, 1 );
			GameLoop.instance.logMessage( ArrayUtil.replaceTag( MessageLog.getMessage( 368 ), "$ItemName", itemInSlot.getLabel() ), 8 );
		}
		if ( castItem != null ) {
			playerdata.container.removeCount( castItem, 1 );
			GameLoop.instance.logMessage( ArrayUtil.replaceTag( MessageLog.getMessage( 368 ), "$ItemName", castItem.getLabel() ), 8 );
		}
		if ( ownerItem != null ) {
			playerdata.container.removeCount( ownerItem, 1 );
			GameLoop.instance.logMessage( ArrayUtil.replaceTag( MessageLog.getMessage( 368 ), "$ItemName", ownerItem.getLabel() ), 8 );
		}
		playerdata.subtractPoints( fee );
		skillStack.def = newDef;
		skillStack.setMapData( mapData );
		skillStack.purchaseCount++;
		if ( upgraded ) {
			// The upgrade increment is applied after any rank read from the stream, so the final
			// rank is the server's rank plus one.
			skillStack.rank++;
		}
		if ( hasOrder ) {
			skillStack.order = order;
		}
		// extra and mark reset to 0, which drops every upgrade entry and the mark percentage
		// applied in recalcFull.
		skillStack.extra = 0;
		skillStack.mark = 0;
		record.complete( new Object[] {
			new Integer( upgraded ? 1 : 0 ), new Integer( skillStack.order ), new Integer( skillStack.getOrder() )
		} );
	}

	public static void runScript(ScriptHandler handler, ScriptModule data, Creature source, Creature target, String startName) {
		// source becomes the leader and target the partner for the duration of the run. finally
		// clears both even when the script throws, so no unit reference outlives the call.
		try {
			handler.partnerUnit = target;
			handler.leaderUnit = source;
			MenuItem.scriptRunner.execute( handler, data, startName );
		} finally {
			handler.partnerUnit = null;
			handler.leaderUnit = null;
		}
	}

	public static void runScriptBytes(ScriptHandler handler, byte state[], Creature source, BattleAction2 baction) {
		// The shared module is repointed at these bytes for the run, ending at the array's length.
		// The next call overwrites it, and finally clears the code. When a battle action is given,
		// its owner is the script's source and the source argument becomes the partner.
		ScriptModule data = scriptData;
		data.code = state;
		data.lengths[ 0 ] = 0;
		data.ends[ 0 ] = (short) state.length;
		handler.battle = baction;
		try {
			runScript( handler, data, baction != null ? baction.owner : source, source, "main" );
		} finally {
			scriptData.code = null;
			handler.battle = null;
			handler.forcedHits = null;
		}
	}

	/**
	 * Finds the pet whose timestamp equals the leading uid by linear search. The pet record is
	 * read only when a match exists. A trailing int follows, and a UTF string is read only when
	 * that int is non-zero. Both are passed to finishPendingItem.
	 */
	public static void readPetUpdate(DataInput input) throws java.io.IOException {
		PetManager pets = PetManager.instance;
		long uid = input.readLong();
		int index = 0;
		while ( true ) {
			if ( index >= pets.petCount ) {
				index = -1;
				break;
			}
			if ( pets.pets[ index ].timestamp == uid ) {
				break;
			}
			index++;
		}
		if ( index >= 0 ) {
			pets.readPet( index, input, pets.pets[ index ].modeFlags, 0, "" );
		}
		int value = input.readInt();
		pets.finishPendingItem( value, value != 0 ? input.readUTF() : "" );
	}

	public static void readSavePosition(DataInputStream stream) throws java.io.IOException {
		// Type 0 and type 2 carry no payload. Type 1 carries an int key and three floats and moves
		// there without setting a pending reset. Any other type raises an Error with the type in
		// its message.
		short type = stream.readShort();
		switch ( type ) {
			case 0:
			case 2:
				break;
			case 1:
				{
					int key = stream.readInt();
					float x = stream.readFloat();
					float y = stream.readFloat();
					float z = stream.readFloat();
					moveTo( key, 0.0F, new Vec3( x, y, z ), false );
					break;
				}
			default:
				throw new Error( "SavePositon Err cmd_type" + type );
		}
	}

	public static void showNotice(String text, int kind) {
		NoticeBoard.instance.post( text, kind );
	}

	// エリアを初期状態(1)に戻す
	public static void resetToFirstArea(boolean seStart) {
		// Unlike switchPhase, this clears the stage history instead of appending to it. No job
		// mode bonus is added and no parent nodes are inherited. The player data is reset and
		// entry 1 is recreated.
		Player unit = Player.instance;
		PlayerData playerdata = PlayerData.instance;
		IndexKeys config = IndexKeys.instance;
		SaveData2 dispDlg = SaveData2.instance;
		FxList event = FxList.instance;
		dispDlg.extraSlots = new int[0];
		dispDlg.versionCode++;
		playerdata.reset();
		playerdata.addEntry( 1 );
		unit.pendingAction = 1;
		config.setArea( 1 );
		recalcStatsWith( unit, true );
		if ( seStart ) {
			event.spawn( GameConfig.effectIdA, unit );
		}
		CommandBuffer.instance.recordByteOnly( 1 );
	}

	// 装備中スキルと未ロードのスキルを一覧に振り分ける
	public static void updateSelectionLists(Object eqpList[]) {
		// When the skill table is not ready, this rebuilds which skills are wanted. Selected ids
		// are the unique slot indexes of equipped stacks. Missing ids are maskBits, lastBits when
		// it differs, and every extra id, with the first two added only when the base table lacks
		// them. Entries beyond the base table are then trimmed, and each list is pruned to what is
		// still unloaded. refreshSelection runs in either case.
		int i = 0;
		SaveData2 save = SaveData2.instance;
		save.selectedIds.removeAllElements();
		save.missingIds.removeAllElements();
		if ( !SkillTable.ready ) {
			for ( int n = 0; n < eqpList.length; n++ ) {
				if ( eqpList[ n ] instanceof ItemStack ) {
					ItemStack stack = (ItemStack) eqpList[ n ];
					for ( int c = 0; c < stack.slots.length; c++ ) {
						Integer id = new Integer( stack.slots[ c ].index );
						if ( !save.selectedIds.contains( id ) ) {
							save.selectedIds.addElement( id );
						}
					}
				}
			}
			if ( SkillTable.base.findById( SkillTable.maskBits ) == null ) {
				Vector missing = save.missingIds;
				Integer id = new Integer( SkillTable.maskBits );
				if ( !missing.contains( id ) ) {
					save.missingIds.addElement( id );
				}
			}
			if ( SkillTable.lastBits != SkillTable.maskBits && SkillTable.base.findById( SkillTable.lastBits ) == null ) {
				Vector missing = save.missingIds;
				Integer id = new Integer( SkillTable.lastBits );
				if ( !missing.contains( id ) ) {
					save.missingIds.addElement( id );
				}
			}
			for ( int n = 0; n < SkillTable.extraCount; n++ ) {
				Integer id = new Integer( SkillTable.extraIds[ n ] );
				if ( !save.missingIds.contains( id ) ) {
					save.missingIds.addElement( id );
				}
			}
			SkillTable.selectedIds = new int[save.selectedIds.size()];
			for ( int n = 0; n < save.selectedIds.size(); n++ ) {
				SkillTable.selectedIds[ n ] = (Integer) save.selectedIds.elementAt( n );
			}
			// On first use, every base skill is appended to the instance table with a placeholder
			// at the same index of SkillTable.list. list and instance are always added to and
			// removed from together, so their indexes stay aligned.
			if ( SkillTable.instance.size == 0 ) {
				for ( ; i < SkillTable.base.size; i++ ) {
					SkillTable.list.addElement( ArrayUtil.PLACEHOLDER );
					SkillTable.instance.add( SkillTable.base.skills[ i ] );
				}
			}
			// Walking down from the end keeps removals from shifting unvisited entries. Base
			// entries below base.size are never removed.
			for ( int n = SkillTable.instance.size - 1; n >= SkillTable.base.size; n-- ) {
				int skillId = SkillTable.instance.skills[ n ].wazaId;
				Object o = SkillTable.list.elementAt( n );
				// A loaded entry is dropped when its list key is no longer selected. A placeholder
				// entry is dropped when its skill id is not in the missing list.
				if ( !o.equals( ArrayUtil.PLACEHOLDER ) ? !save.selectedIds.contains( o ) : ArrayUtil.indexOfValue( save.missingIds, skillId ) < 0 ) {
					SkillTable.list.removeElementAt( n );
					SkillTable.instance.removeAt( n );
				}
			}
			// After these two passes, selectedIds holds only ids not yet in the list and
			// missingIds only ids not yet in the instance table.
			for ( int n = save.selectedIds.size() - 1; n >= 0; n-- ) {
				Object o = save.selectedIds.elementAt( n );
				if ( SkillTable.list.contains( o ) ) {
					save.selectedIds.removeElementAt( n );
				}
			}
			for ( int n = save.missingIds.size() - 1; n >= 0; n-- ) {
				int id = (Integer) save.missingIds.elementAt( n );
				if ( SkillTable.instance.findById( id ) != null ) {
					save.missingIds.removeElementAt( n );
				}
			}
		}
		refreshSelection();
	}

	/**
	 * @param param
	 * @param in
	 */
	public static void restoreDataItems(Object param[], DataInput in) throws java.io.IOException {
		// On protocol versions at or above the threshold, a signed byte count is followed by that
		// many pet records, read into slotNumbers in order. A count above 127 reads as negative
		// and reads no pets. Older protocols send one boolean and at most one record, for the
		// first slot.
		PetManager pets = (PetManager) param[ 0 ];
		int slotNumbers[] = (int[]) param[ 1 ];
		if ( ServerProtocol.clientVersion >= 13031420 ) {
			int count = in.readByte();
			for ( int i = 0; i < count; i++ ) {
				pets.readPet( slotNumbers[ i ], in, pets.pets[ slotNumbers[ i ] ].modeFlags, 1, "" );
				// Stats are applied only when the refreshed pet is currently active.
				int activeIndex = pets.findActiveIndex( pets.pets[ slotNumbers[ i ] ].timestamp );
				if ( activeIndex != -1 ) {
					pets.applyStats( pets.activePets[ activeIndex ], slotNumbers[ i ] );
				}
			}

		} else {
			boolean hasRecord = in.readBoolean();
			if ( hasRecord ) {
				pets.readPet( slotNumbers[ 0 ], in, pets.pets[ slotNumbers[ 0 ] ].modeFlags, 1, "" );
				if ( pets.activePets.length > 0 ) {
					pets.applyStats( pets.activePets[ 0 ], slotNumbers[ 0 ] );
				}
			}
		}
	}

	/**
	 * @param param
	 * @param in
	 */
	public static void restoreSave(Object param[], DataInputStream in) throws java.io.IOException {
		// param holds the checksum and text recorded by useItemAction. With tag 0, the container
		// checksum is taken before the container is re-read from the stream, then compared to the
		// recorded one. A mismatch in checksum, session id or id counter raises an Error with
		// message 376 after the new data is already loaded. The item's log text is removed, stats
		// are rebuilt, and message 377 is logged when the tag or flag is non-zero.
		PlayerStatus status = PlayerStatus.instance;
		PlayerData playerdata = PlayerData.instance;
		ItemBag container = PlayerData.instance.container;
		long checksum = (Long) param[ 0 ];
		String filename = (String) param[ 1 ];
		int tag = PacketUtil.readUByte( in );
		int flag = 0;
		if ( tag == 0 ) {
			long crc = playerdata.container.checksum();
			flag = in.readUnsignedByte();
			int sessionId = in.readInt();
			int idCounter = in.readInt();
			PacketUtil.checkEndMarker( in );
			container.readFrom( in, false );
			status.readEntries( in );
			PlayerData.instance.syncBanks();
			if ( crc != checksum ) {
				throw new Error( MessageLog.getMessage( 376 ) );
			}
			if ( sessionId != playerdata.sessionId || idCounter != playerdata.idCounter ) {
				throw new Error( MessageLog.getMessage( 376 ) );
			}
		}
		PacketUtil.checkEndMarker( in );
		TextLog.instance.texts.removeElement( filename );
		recalcStatsWith( Player.instance, true );
		if ( tag != 0 || flag != 0 ) {
			GameLoop.logInfo( MessageLog.getMessage( 377 ) );
		}
	}

	public static boolean matchesLevel(int level, int requiredLevel) {
		// Delegates to ArrayUtil.isAtStep with the loop's frame length as the third argument.
		return ArrayUtil.isAtStep( level, requiredLevel, GameLoop.frameMs );
	}

	/**
	 * @param stack
	 * @param targets
	 * @param rand
	 */
	public static boolean tryUseItem(ItemStack stack, Creature targets[], int rand) {
		// Returns false and changes nothing when the state machine rejects the start. Otherwise
		// the skill script runs once per entry of targets, against the action's target at that
		// index. A failing target is logged and the loop moves on. handler.stage is cleared in
		// finally. One item is removed from the bank and recorded only when no script requested a
		// warp.
		boolean ok = false;
		BattleAction2 action = Player.instance.stateMachine;
		ScriptHandler handler = ScriptHandler.instance;
		if ( action.startFor( stack.asSkill().index, targets, rand, true ) ) {
			handler.stage = stack;
			handler.warpRequested = false;
			try {
				int i = 0;
				do {
					if ( i >= targets.length ) {
						break;
					}
					if ( stack.asSkill().rawData != null ) {
						try {
							handler.setSlot4();
							runScriptBytes( handler, stack.asSkill().rawData, action.targets[ i ], action );
							action.setTargetValue( i, 0 );
						} catch ( Exception e ) {
							GameLoop.logError( MessageLog.getMessage( 31 ), e );
						}
					}
					i++;
				} while ( true );
			} finally {
				handler.stage = null;
			}
			action.chargeItem = stack;
			action.wazaName = stack.def.name;
			if ( handler.warpRequested ) {
				action.usesItem = false;
			} else {
				action.usesItem = false;
				PlayerData.instance.removeFromBank( stack, 1 );
				// The loop runs once, so only targets[0] is recorded and targets must not be
				// empty. It uses the same timestamp rule as runTurn.
				for ( int i = 0; i < 1; i++ ) {
					long val = targets[ i ].comboCount;
					if ( ServerProtocol.clientVersion >= 13031433 && targets[ i ].isSpecial() ) {
						val = targets[ i ].getTimestamp();
					}
					CommandBuffer.instance.recordRefLong( stack, val, rand );
				}

			}
			ok = true;
		}
		return ok;
	}

	/**
	 * @param unit
	 * @param def
	 * @param target
	 * @param rand
	 */
	public static boolean tryCastSkill(Creature unit, ItemDef def, Creature target, int rand) {
		// Same script loop as tryUseItem, but with a single target and the action's own target
		// count. Nothing is consumed or recorded, and handler.stage is not set.
		boolean ok = false;
		Equipment skillItem = (Equipment) def;
		BattleAction2 action = unit.stateMachine;
		if ( action.startFor( skillItem.index, new Creature[] {
			target
		}, rand, true ) ) {
			action.wazaName = skillItem.name;
			for ( int i = 0; i < action.getTargetCount(); i++ ) {
				if ( skillItem.rawData != null ) {
					try {
						ScriptHandler.instance.setSlot4();
						runScriptBytes( ScriptHandler.instance, skillItem.rawData, action.targets[ i ], action );
						action.setTargetValue( i, 0 );
					} catch ( Exception e ) {
						GameLoop.logError( MessageLog.getMessage( 31 ), e );
					}
				}
			}
			ok = true;
		}
		return ok;
	}

	/**
	 * NPC の title が空か画面が処理中なら会話を始めず false を返す。
	 *
	 * @param gameLoop
	 * @param baseTarget
	 */
	public static boolean tryTalk(GameLoop gameLoop, Creature baseTarget) {
		boolean isTalk = true;
		Creature pl = gameLoop.getPlayer();
		if ( baseTarget.title.length() > 0 && !WorldScreen.instance.isActive() ) {
			// The NPC and the player are turned to face each other before the on_npc script
			// starts, with the NPC as its only argument.
			baseTarget.setHeading( pl.position );
			pl.setHeading( baseTarget.position );
			ScriptScene.instance.startScriptFile( baseTarget.title,
					"on_npc", (new Object[] { baseTarget }) );
		} else {
			isTalk = false;
		}
		return isTalk;
	}

	public static long[] collectStatKeys(Creature unit, EquipItem eqpList[], ItemSlots selection) {
		// Returns only the keys. Byte variants are still looked up in the bag, because
		// computeStatVector fills them in when none are given.
		Object result = computeStatVector( unit, eqpList, null, selection );
		return result instanceof long[] ? (long[]) result : (long[]) ((Object[]) result)[ 0 ];
	}

	/**
	 * Makes entry index of list the only selected id and rebuilds the selection from it.
	 */
	public static void selectFromList(Object list[], int index) {
		// list[index] must be an Integer, or the cast throws.
		SkillTable.selectedIds = new int[] { ( (Integer) list[ index ] ).intValue() };
		refreshSelection();
	}

	public static void refreshSelection() {
		// When the table is ready, the filtered table becomes the full instance table itself, not
		// a copy.
		if ( SkillTable.ready ) {
			SkillTable.emptyTable = SkillTable.instance;
		} else {
			int i;
			SkillTable.emptyTable.clear();
			// Each selected id is looked up in SkillTable.list, and the skill at the same index of
			// the instance table is added. Ids not in the list are skipped.
			for (i = 0; i < SkillTable.selectedIds.length; i++) {
				int index = ArrayUtil.indexOfValue( SkillTable.list, SkillTable.selectedIds[ i ] );
				if ( index >= 0 ) {
					Waza skill = SkillTable.instance.skills[ index ];
					SkillTable.emptyTable.add( skill );
				}
			}
			// With the flag set, every base skill whose id lies in [50000, 51000) is also added,
			// after the selected ones.
			if ( Flags.flagTwo ) {
				SkillTable technics = SkillTable.base;
				for (i = 0; i < technics.size; i++) {
					Waza skill = technics.skills[ i ];
					if ( 50000 <= skill.wazaId && skill.wazaId < 51000 ) {
						SkillTable.emptyTable.add( skill );
					}
				}
			}
		}
	}

	public static void applyItemOnTarget(int target, int exp) {
		// Grants exp and records it with the final flag set to true. applyItemAndRecord does the
		// same with false.
		PlayerStatus.instance.addExp( Player.instance, exp );
		CommandBuffer.instance.recordBlock( target, 0, exp, null, 0, true );
	}

	/**
	 * Applies a status entry code to row 5 of the handler, using v = param - 100, so 100 means no
	 * change. Most codes add v where applyStatBonus adds param. Codes 1–9 add v percent of the
	 * unit's current stat, and 1001–1009 add param unchanged. recalcFull calls this before the
	 * handler rows are added, so the percentages use the unbuffed stats.
	 */
	public static void removeStatBonus(int eIdx, int param, Creature unit) {
		boolean invert = true;
		int v = param - 100;
		ScriptHandler handler = ScriptHandler.instance;
		PlayerStatus status = PlayerStatus.instance;
		if ( eIdx == 100 ) {
			status.groupA += v;
		} else {
			if ( eIdx == 151 ) {
				status.groupA += v;
			} else {
				if ( eIdx == 152 ) {
					status.groupA += v;
				} else {
					if ( eIdx == 153 ) {
						status.groupA += v;
					} else {
						if ( eIdx == 154 ) {
							status.groupA += v;
						} else {
							if ( eIdx == 155 ) {
								status.groupA += v;
							} else {
								if ( eIdx == 156 ) {
									status.groupA += v;
								} else {
									if ( eIdx == 157 ) {
										status.groupA += v;
									} else {
										if ( eIdx == 158 ) {
											status.groupA += v;
										} else {
											if ( eIdx == 159 ) {
												status.groupA += v;
											} else {
												if ( eIdx == 160 ) {
													status.groupA += v;
												} else {
													if ( eIdx == 101 ) {
														status.groupB += v;
													} else {
														if ( eIdx == 161 ) {
															status.groupB += v;
														} else {
															if ( eIdx == 162 ) {
																status.groupB += v;
															} else {
																if ( eIdx == 163 ) {
																	status.groupB += v;
																} else {
																	if ( eIdx == 164 ) {
																		status.groupB += v;
																	} else {
																		if ( eIdx == 165 ) {
																			status.groupB += v;
																		} else {
																			if ( eIdx == 166 ) {
																				status.groupB += v;
																			} else {
																				if ( eIdx == 167 ) {
																					status.groupB += v;
																				} else {
																					if ( eIdx == 168 ) {
																						status.groupB += v;
																					} else {
																						if ( eIdx == 169 ) {
																							status.groupB += v;
																						} else {
																							if ( eIdx == 170 ) {
																								status.groupB += v;
																							} else {
																								if ( eIdx == 103 ) {
																									status.groupC += v;
																								} else {
																									if ( eIdx == 171 ) {
																										status.groupC += v;
																									} else {
																										if ( eIdx == 172 ) {
																											status.groupC += v;
																										} else {
																											if ( eIdx == 173 ) {
																												status.groupC += v;
																											} else {
																												if ( eIdx == 174 ) {
																													status.groupC += v;
																												} else {
																													if ( eIdx == 175 ) {
																														status.groupC += v;
																													} else {
																														if ( eIdx == 176 ) {
																															status.groupC += v;
																														} else {
																															if ( eIdx == 177 ) {
																																status.groupC += v;
																															} else {
																																if ( eIdx == 178 ) {
																																	status.groupC += v;
																																} else {
																																	if ( eIdx == 179 ) {
																																		status.groupC += v;
																																	} else {
																																		if ( eIdx == 180 ) {
																																			status.groupC += v;
																																		} else {
																																			if ( eIdx == 71 ) {
																																				status.mpBonus += param;
																																			} else {
																																				if ( eIdx == 190 ) {
																																					status.rateBonus += v;
																																				} else {
																																					if ( eIdx == 102 ) {
																																						status.hpBonus += unit.getBaseLevel() + param;
																																					} else {
																																						if ( eIdx == 1 ) {
																																							// For example, param 120 with maxHp 500 gives v = 20
																																							// and adds 20 * 500 / 100 = 100. A param of 80
																																							// subtracts 100.
																																							handler.statBonus[ 5 ][ 0 ] += (v * unit.maxHp) / 100;
																																						} else {
																																							if ( eIdx == 1001 ) {
																																								handler.statBonus[ 5 ][ 0 ] += param;
																																							} else {
																																								if ( eIdx == 2 ) {
																																									handler.statBonus[ 5 ][ 1 ] += (v * unit.maxMp) / 100;
																																								} else {
																																									if ( eIdx == 1002 ) {
																																										handler.statBonus[ 5 ][ 1 ] += param;
																																									} else {
																																										if ( eIdx == 3 ) {
																																											handler.statBonus[ 5 ][ 2 ] += (v * unit.hp) / 100;
																																										} else {
																																											if ( eIdx == 1003 ) {
																																												handler.statBonus[ 5 ][ 2 ] += param;
																																											} else {
																																												if ( eIdx == 4 ) {
																																													handler.statBonus[ 5 ][ 3 ] += (v * unit.atk) / 100;
																																												} else {
																																													if ( eIdx == 1004 ) {
																																														handler.statBonus[ 5 ][ 3 ] += param;
																																													} else {
																																														if ( eIdx == 5 ) {
																																															handler.statBonus[ 5 ][ 4 ] += (v * unit.def) / 100;
																																														} else {
																																															if ( eIdx == 1005 ) {
																																																handler.statBonus[ 5 ][ 4 ] += param;
																																															} else {
																																																if ( eIdx == 6 ) {
																																																	handler.statBonus[ 5 ][ 5 ] += (v * unit.spd) / 100;
																																																} else {
																																																	if ( eIdx == 1006 ) {
																																																		handler.statBonus[ 5 ][ 5 ] += param;
																																																	} else {
																																																		if ( eIdx == 7 ) {
																																																			handler.statBonus[ 5 ][ 6 ] += (v * unit.crit) / 100;
																																																		} else {
																																																			if ( eIdx == 1007 ) {
																																																				handler.statBonus[ 5 ][ 6 ] += param;
																																																			} else {
																																																				if ( eIdx == 8 ) {
																																																					handler.statBonus[ 5 ][ 7 ] += (v * unit.mdef) / 100;
																																																				} else {
																																																					if ( eIdx == 1008 ) {
																																																						handler.statBonus[ 5 ][ 7 ] += param;
																																																					} else {
																																																						if ( eIdx == 9 ) {
																																																							handler.statBonus[ 5 ][ 8 ] += (v * unit.matk) / 100;
																																																						} else {
																																																							if ( eIdx == 1009 ) {
																																																								handler.statBonus[ 5 ][ 8 ] += param;
																																																							} else {
																																																								if ( 10 <= eIdx && eIdx < 19 ) {
																																																									handler.mpBonus[ 5 ][ eIdx - 10 ] += v;
																																																								} else {
																																																									if ( 19 <= eIdx && eIdx < 22 ) {
																																																										handler.spBonus[ 5 ][ (2 - (eIdx - 19)) ] += v;
																																																									} else {
																																																										if ( 22 <= eIdx && eIdx < 31 ) {
																																																											handler.skillBonus[ 5 ][ eIdx - 22 ] += v;
																																																										} else {
																																																											if ( 31 <= eIdx && eIdx < 34 ) {
																																																												handler.hpBonus[ 5 ][ (2 - (eIdx - 31)) ] += v;
																																																											} else {
																																																												if ( 34 <= eIdx && eIdx < 43 ) {
																																																													handler.buffMaskA[ 5 ] |= ArrayUtil.flagMask( eIdx - 34, (param > 0) ? invert : false );
																																																												} else {
																																																													if ( 43 <= eIdx && eIdx < 46 ) {
																																																														handler.buffMaskB[ 5 ] |= ArrayUtil.flagMask( eIdx - 43, (param > 0) ? invert : false );
																																																													} else {
																																																														if ( 46 <= eIdx && eIdx < 55 ) {
																																																															int s = eIdx - 46;
																																																															int lvbonus = unit.level / 10;
																																																															if ( lvbonus < 10 ) {
																																																																lvbonus = 10;
																																																															}
																																																															// This assigns rather than adds. The new row-5 value
																																																															// is the absolute row-0 value, plus the old row-5
																																																															// value, plus slotLevels[s] * v / 100, plus the
																																																															// level bonus. For example, row 0 = -5, row 5 = 2,
																																																															// slotLevels 50, v 20 and a bonus of 10 give 5 + 2 +
																																																															// 10 + 10 = 27.
																																																															handler.counterA[ 5 ][ s ] = Math.abs( handler.counterA[ 0 ][ s ] ) + handler.counterA[ 5 ][ s ] + unit.slotLevels[ s ] * v / 100 + lvbonus;
																																																															if ( 47 == eIdx ) {
																																																																handler.counterA[ 5 ][ 5 ] = lvbonus + ( Math.abs( handler.counterA[ 0 ][ 5 ] ) + handler.counterA[ 5 ][ 5 ] + v* unit.slotLevels[ 5 ] / 100 );
																																																															}
																																																														} else {
																																																															if ( 57 <= eIdx && eIdx < 66 ) {
																																																																handler.extraStat[ 5 ][ eIdx - 57 ] += v;
																																																															} else {
																																																																if ( eIdx == 1100 ) {
																																																																	status.extraRate += v;
																																																																}
																																																															}
																																																														}
																																																													}
																																																												}
																																																											}
																																																										}
																																																									}
																																																								}
																																																							}
																																																						}
																																																					}
																																																				}
																																																			}
																																																		}
																																																	}
																																																}
																																															}
																																														}
																																													}
																																												}
																																											}
																																										}
																																									}
																																								}
																																							}
																																						}
																																					}
																																				}
																																			}
																																		}
																																	}
																																}
																															}
																														}
																													}
																												}
																											}
																										}
																									}
																								}
																							}
																						}
																					}
																				}
																			}
																		}
																	}
																}
															}
														}
													}
												}
											}
										}
									}
								}
							}
						}
					}
				}
			}
		}
	}

	public static void consumeItem(ItemStack stack) throws java.io.IOException {
		// Charges the stack's count in points. It then advances order and version, clears extra
		// and mark, and records the points left after the charge.
		int price = ItemUtil2.getCount( stack );
		PlayerData.instance.subtractPoints( price );
		stack.order++;
		stack.version++;
		stack.extra = 0;
		stack.mark = 0;
		int fee = PlayerData.instance.getPoints();
		CommandBuffer.instance.recordRefIntLong( stack, fee );
	}

	public static void resetStats(Creature unit) {
		// Zeros the per-stat arrays and flags that the handler rows add into. maxHealth returns to
		// 100 and rank to 5, the baseline that mount adjustments and clampStats (1 to 20) work
		// from.
		ArrayUtil.clearRange( unit.baseStats, 0, 9 );
		ArrayUtil.clearRange( unit.baseTraits, 0, 3 );
		ArrayUtil.clearRange( unit.bonusStats, 0, 9 );
		ArrayUtil.clearRange( unit.bonusTraits, 0, 3 );
		ArrayUtil.clearRange( unit.slotLevels, 0, GameConfig.statusCount );
		ArrayUtil.clearRange( unit.slotBonus, 0, GameConfig.statusCount );
		unit.bonusC = 0;
		unit.critRate = 0;
		unit.secondaryRate = 0;
		unit.elemA = 0;
		unit.elemB = 0;
		unit.maxHealth = 100;
		unit.rank = 5;
		unit.extra = 0;
	}

	/**
	 * Finds def.id among the first quality entries of the pet's reserved slots. That entry is
	 * removed and quality shrinks by one. The reply carries a uid, a discarded int and a count.
	 * The consumed stack is traced either way. When uid is non-zero, one new stack of def is added
	 * and must match the reply, or a RuntimeException is thrown.
	 */
	public static void handleAttachResponse(PurchaseRequest request, Object args[], DataInput input) throws java.io.IOException {
		PetManager pets = (PetManager) args[ 0 ];
		int slot = (Integer) args[ 1 ];
		ItemDef def = (ItemDef) args[ 2 ];
		ItemStack stack = (ItemStack) args[ 3 ];
		int index = ArrayUtil.indexOfRange( pets.pets[ slot ].reservedSlots, 0, pets.pets[ slot ].quality, def.id );
		long uid = input.readLong();
		input.readInt();
		int count = input.readUnsignedByte();
		ArrayUtil.removeAt( pets.pets[ slot ].reservedSlots, 0, pets.pets[ slot ].quality, index );
		pets.pets[ slot ].quality--;
		pets.changeCount++;
		if ( stack != null ) {
			PlayerData.instance.container.removeCount( stack, 1 );
			TraceLog.shared.logEntryWithFlag( 28, stack, -1, 0, uid == 0L ? "0" : "1", "", false );
		}
		if ( uid != 0L ) {
			ItemStack added = PlayerData.instance.container.addNewStack( def, 1 );
			TraceLog.shared.logEntryWithFlag( 28, added, 1, 0, "", "", false );
			if ( added.uid != uid || added.getCount() != count ) {
				throw new RuntimeException();
			}
		}
		TraceLog.shared.advanceFrame();
		// Stats for the slot are applied to the first active pet for which petIndexOf returns a
		// valid index, then the loop stops.
		for ( int i = 0; i < pets.activePets.length; i++ ) {
			if ( pets.petIndexOf( i ) != -1 ) {
				pets.applyStats( pets.activePets[ i ], slot );
				break;
			}
		}
		request.complete( uid != 0L );
	}

	/**
	 * The quest event fires with the pet's kind and name before the reply is read. Each returned
	 * item then arrives as a uid, a definition id and an unsigned amount. Each is logged and
	 * added, and a uid that differs from the new stack's uid throws. A trailing boolean says
	 * whether an updated pet record follows.
	 */
	public static void handleExpeditionResponse(CallRecord record, Object args[], DataInput input) throws java.io.IOException {
		PetManager pets = (PetManager) args[ 0 ];
		int slot = (Integer) args[ 1 ];
		ItemList table = (ItemList) args[ 2 ];
		QuestManager.instance.fireEvent( "on_ensei_return", new Object[] {
			new Integer( pets.pets[ slot ].kind ), pets.pets[ slot ].name
		} );
		ItemBag bag = PlayerData.instance.container;
		int count = input.readUnsignedByte();
		for ( int i = 0; i < count; i++ ) {
			long uid = input.readLong();
			ItemDef def = table.getItem( input.readInt() );
			int amount = input.readUnsignedByte();
			GameLoop.instance.addLog( ArrayUtil.replaceTag( MessageLog.getMessage( 374 ), "$ItemName", def.name ) );
			if ( bag.addNewStack( def, amount ).uid != uid ) {
				throw new RuntimeException();
			}
		}
		if ( input.readBoolean() ) {
			pets.readPet( slot, input, pets.pets[ slot ].modeFlags, 0, "" );
		}
		record.complete( count );
	}

	/**
	 * The reply's definition id picks the product, with 0 meaning no product. The second utils
	 * entry is charged as points and every gathered stack is consumed either way. The record
	 * completes with {def, total} or null.
	 */
	public static void handleSpawnResponse(NamedRecord record, Object args[], DataInput input) throws java.io.IOException {
		ItemList table = (ItemList) args[ 0 ];
		int fee = (Integer) args[ 1 ];
		int count = (Integer) args[ 2 ];
		ItemStack items[] = (ItemStack[]) args[ 3 ];
		byte amounts[] = (byte[]) args[ 4 ];
		ItemBag bag = PlayerData.instance.container;
		int defId = input.readInt();
		int total = input.readUnsignedByte();
		ItemDef def;
		if ( defId != 0 ) {
			def = table.getItem( defId );
		} else {
			def = null;
		}
		PlayerData.instance.subtractPoints( fee );
		for ( int i = 0; i < count; i++ ) {
			bag.removeCount( items[ i ], amounts[ i ] );
		}
		if ( def != null ) {
			int chunk;
			// The product is added in chunks of at most maxAddable per call. For example, a total
			// of 250 with room for 99 per stack adds 99, 99 and then 52.
			for ( int left = total; left > 0; left -= chunk ) {
				chunk = bag.maxAddable( def, left );
				bag.addNewStack( def, chunk );
			}
			GameLoop.instance.addLog( ArrayUtil.replaceTags( MessageLog.getMessage( 372 ), new String[] {
				"$ItemName", def.name, "$AllNum", "" + total
			} ) );
		} else {
			GameLoop.instance.showLog( MessageLog.getMessage( 373 ) );
		}
		record.complete( def != null ? new Object[] {
			def, new Integer( total )
		} : null );
	}

	public static void setDisplayActive(boolean active) {
		DisplayOptions.instance.active = active;
	}

	/**
	 * @param param
	 * @param data
	 * @throws java.io.IOException
	 */
	public static void undoUnitAction(Object param[], DataInput data) throws java.io.IOException {
		// Removes the whole stack given in param, then reads a pet record into the slot at the
		// current petCount. The post-increment makes that slot part of the list before it is read.
		// The third param entry is passed where readPet takes its mode flags.
		PetManager pets = (PetManager) param[ 0 ];
		ItemStack itemStack = (ItemStack) param[ 1 ];
		int slotNumber = (Integer) param[ 2 ];
		if ( itemStack != null ) {
			PlayerData.instance.container.removeCount( itemStack, itemStack.getCount() );
		}
		pets.readPet( pets.petCount++, data, slotNumber, 0, "" );
		pets.loadPetData();
	}

	/**
	 * @param param
	 * @param in
	 * @throws java.io.IOException
	 */
	public static void undoSaveLoad(Object param[], DataInputStream in) throws java.io.IOException {
		// Same checks as the tag-0 path of restoreSave. The checksum is taken before the container
		// is re-read and compared after. The second int is read and discarded rather than
		// compared. No trailing end marker is read and no log text is removed.
		PlayerData playerdata = PlayerData.instance;
		ItemBag container = PlayerData.instance.container;
		long checksum = (Long) param[ 0 ];
		long crc = playerdata.container.checksum();
		int sessionId = in.readInt();
		in.readInt();
		PacketUtil.checkEndMarker( in );
		container.readFrom( in, false );
		PlayerData.instance.syncBanks();
		if ( crc != checksum ) {
			throw new Error( MessageLog.getMessage( 376 ) );
		}
		if ( sessionId != playerdata.sessionId ) {
			throw new Error( MessageLog.getMessage( 376 ) );
		}
		recalcStatsWith( Player.instance, true );
	}

	public static boolean isMeetingRequirement(Waza waza, Creature unit) {
		// True when mp covers the percentage from scaledByPercent. For example, maxUses 10 and
		// maxHealth 300 require at least 30 mp.
		return unit.mp >= scaledByPercent( waza, unit );
	}

	/**
	 * 上位の ID をたどり、根から順に並べた配列を返す。
	 *
	 * @param mid
	 */
	public static int[] buildParentChain(int mid) {
		// The chain is built by prepending, so each parent goes in front of its child. It stops at
		// a parent of 0 or less, or at 1. For example, if jobStatC maps 7 to 4, 4 to 2 and 2 to 1,
		// the result is {2, 4, 7}. The table must not form a cycle, or this loop never ends.
		int ids[] = new int[] {
				mid
		};
		do {
			mid = GameConfig.instance.jobStatC[ mid ];
			if ( mid <= 0 || mid == 1 ) {
				break;
			}
			int temp[] = new int[ids.length + 1];
			System.arraycopy( ids, 0, temp, 1, ids.length );
			ids = temp;
			ids[ 0 ] = mid;
		} while ( true );
		return ids;
	}

	/**
	 * @param p
	 */
	public static RecordEntry newNotifyEvent(int p) {
		// retryCount is incremented first, and its new value becomes the entry's id. The kind is
		// 30 and p is the first argument. The entry is queued wrapped in packet 15, as in
		// newEventWithArgs and newRefreshEvent.
		RecordEntry de = new RecordEntry(((SaveData2.instance.retryCount = SaveData2.instance.retryCount + 1)), 30, p, 0, 0);
		PacketDelegate ce = new PacketDelegate(15, de);
		TuusinManager.instance.add(ce);
		return de;
	}

	/**
	 * アイテムを1個使用する。
	 *
	 * @param stack
	 */
	public static CallRecord useItemAction(ItemStack stack) {
		// Fails with an Error unless the player data is clear. The log text is message 375
		// followed by the item name, and it is stored only when no script scene is active. The
		// checksum is taken after one item is removed. restoreSave and undoSaveLoad compare
		// against that value as param[0], and restoreSave removes the text as param[1].
		if ( !PlayerData.instance.isClear()) {
			throw new Error( "use_item_err" );
		}
		FxList.instance.spawn( GameConfig.effectIdC, Player.instance );
		String worldName = MessageLog.getMessage( 375 ) + stack.def.name;
		if ( !ScriptScene.instance.isActive() ) {
			TextLog.instance.texts.addElement( worldName );
		}
		PlayerData.instance.container.removeCount( stack, 1 );
		long checksum = PlayerData.instance.container.checksum();
		CallRecord record = CommandBuffer.instance.recordTransform( stack );
		record.utils = (new Object[] {
			new Long( checksum ), new String( worldName )
		});
		return record;
	}

	public static void resetView() {
		ErrorReporter.flush();
	}

	/** Puts the data store on the app's files, with a download cache that holds nothing yet. */
	public static void initCache() {
		FileDataStore.resetStore();
	}

	public static void applyItemAndRecord(int cmds, int exp) {
		PlayerStatus.instance.addExp( Player.instance, exp );
		CommandBuffer.instance.recordBlock( cmds, 0, exp, null, 0, false );
	}

	/**
	 * ステータスの下限・上限を規制する。
	 *
	 * @param unit
	 */
	public static void clampStats(Creature unit) {
		// Stats are floored at 0 and max pools at 1. Energy and mp are then capped to the new
		// maxima. actionCount is floored at 1, rank is clamped to 1–20, and every trait and bonus
		// array entry is clamped to ±30000.
		unit.hp = Math.max( 0, unit.hp );
		unit.mdef = Math.max( 0, unit.mdef );
		unit.def = Math.max( 0, unit.def );
		unit.matk = Math.max( 0, unit.matk );
		unit.crit = Math.max( 0, unit.crit );
		unit.atk = Math.max( 0, unit.atk );
		unit.spd = Math.max( 0, unit.spd );
		unit.maxHp = Math.max( 1, unit.maxHp );
		unit.maxMp = Math.max( 1, unit.maxMp );
		unit.setEnergy( Math.min( unit.getEnergy(), unit.maxHp ) );
		unit.mp = Math.min( unit.mp, unit.maxMp );
		unit.actionCount = Math.max( 1, unit.actionCount );
		unit.rank = ArrayUtil.clamp( unit.rank, 1, 20 );
		for ( int r = 0; r < 9; r++ ) {
			unit.baseStats[ r ] = ArrayUtil.clamp( unit.baseStats[ r ], -30000, 30000 );
			unit.bonusStats[ r ] = ArrayUtil.clamp( unit.bonusStats[ r ], -30000, 30000 );
		}
		for ( int r = 0; r < 3; r++ ) {
			unit.baseTraits[ r ] = ArrayUtil.clamp( unit.baseTraits[ r ], -30000, 30000 );
			unit.bonusTraits[ r ] = ArrayUtil.clamp( unit.bonusTraits[ r ], -30000, 30000 );
		}
	}

	public static RecordEntry newEventWithArgs(int a, int b) {
		// Same pattern as newNotifyEvent, with kind 34 and both a and b in the entry.
		RecordEntry de = new RecordEntry(((SaveData2.instance.retryCount = SaveData2.instance.retryCount + 1)), 34, a, b, 0);
		PacketDelegate ce = new PacketDelegate(15, de);
		TuusinManager.instance.add(ce);
		return de;
	}

	public static PacketDelegate newCloseEvent() {
		// Queues packet 90 with no payload and returns it, so the caller can later remove it.
		PacketDelegate ce = new PacketDelegate( 90, null );
		TuusinManager.instance.add( ce );
		return ce;
	}

	public static Creature createNpc() {
		// The new NPC is visible on the map, labelled "NPC" and registered in the shared set
		// before it is returned.
		Creature npc = new NpcBehavior();
		npc.isVisibleOnMap = true;
		npc.label = "NPC";
		NpcSet.instance.add( npc );
		return npc;
	}

	public static void clearBattleEntities() {
		NpcSet npcs = NpcSet.instance;
		for (int i = 0; i < npcs.size(); i++) {
			Creature unit = npcs.get( i );
			// The && binds tighter than ||. A unit is removed when it can die, when it shows
			// status, or when it is special and has no matching active pet. The index steps back
			// after each removal, so the next unit is checked at the same index.
			if ( unit.canDie() || unit.showStatus || unit.isSpecial() && PetManager.instance.findActiveIndex( unit.getTimestamp() ) == -1 ) {
				unit.isStunned = true;
				npcs.removeStep( unit );
				i--;
			}
		}
		// The set is cleared after the selective pass. Active pets are hidden, and the three field
		// commands leave the queue, which is what isLocked detects.
		npcs.clear();
		for (int i = 0; i < PetManager.instance.activePets.length; i++) {
			PetManager.instance.activePets[ i ].setVisible(false);
		}
		TuusinManager manager = TuusinManager.instance;
		manager.remove( FieldScene.instance.itemCommand );
		manager.remove( FieldScene.instance.charCommand );
		manager.remove( FieldScene.instance.partyCommand );
	}

	public static void restoreEntities() {
		TuusinManager manager = TuusinManager.instance;
		for (int i = 0; i < PetManager.instance.activePets.length; i++) {
			PetManager.instance.activePets[ i ].setVisible(true);
		}
		// Each command is re-added only when missing, so repeated calls queue no duplicates. Only
		// itemCommand is null-checked.
		if ( FieldScene.instance.itemCommand != null && !manager.contains( FieldScene.instance.itemCommand ) ) {
			manager.add( FieldScene.instance.itemCommand );
		}
		if ( !manager.contains( FieldScene.instance.charCommand ) ) {
			manager.add( FieldScene.instance.charCommand );
		}
		if ( !manager.contains( FieldScene.instance.partyCommand ) ) {
			manager.add( FieldScene.instance.partyCommand );
		}
	}

	public static boolean isLocked() {
		// True from the time clearBattleEntities removes charCommand until restoreEntities adds it
		// back.
		return !TuusinManager.instance.contains( FieldScene.instance.charCommand );
	}

	public static void showDialog() {
		// Only removes SaveData.INSTANCE from the queue. showDialogIfNeeded adds it back when
		// missing.
		TuusinManager.instance.remove( SaveData.INSTANCE );
	}

	public static void showDialogIfNeeded() {
		TuusinManager manager = TuusinManager.instance;
		if ( !manager.contains( SaveData.INSTANCE ) ) {
			manager.add( SaveData.INSTANCE );
		}
	}

	public static void giveStartingItems() {
		// Entry 1 must already exist, as resetToFirstArea creates it. Two fixed core ids are
		// unlocked in it and operation 100 is recorded.
		CoreNodeTable storage = PlayerData.instance.findEntry( 1 );
		storage.markUnlocked( storage.indexOfCore( 110001 ) );
		storage.markUnlocked( storage.indexOfCore( 160001 ) );
		CommandBuffer.instance.recordOp( 100 );
	}

	public static RecordEntry newRefreshEvent() {
		RecordEntry de = new RecordEntry(((SaveData2.instance.retryCount = SaveData2.instance.retryCount + 1)), 31, 0, 0, 0);
		PacketDelegate ce = new PacketDelegate( 15, de );
		TuusinManager.instance.add( ce );
		return de;
	}

	/**
	 * Mutes or unmutes both the music and the sound effects.
	 */
	public static void setMuted(boolean muted) {
		// The music player may be absent and is null-checked. The sound manager instance is
		// assumed to exist.
		if ( BgmPlayer.instance != null ) {
			BgmPlayer.instance.setEnabled( !muted );
		}
		SoundManager.instance.enabled = !muted;
	}

	public static void resetBattleState() {
		// Clears the battle snapshot but still increments snapshotId, so this is also counted as a
		// change, as with setBattleResult.
		PlayerStatus status = PlayerStatus.instance;
		status.snapshotLevel = 0;
		status.hasSnapshot = false;
		status.snapshotName = null;
		status.snapshotId++;
	}
}
