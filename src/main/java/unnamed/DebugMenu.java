/*
 * Provides an in-game debug menu screen. update watches for input code 24 outside battle and calls
 * openMenu, which pushes a top-level list of tools. handleCommand then dispatches on the label of
 * the chosen entry (args[0]) and on deeper picks (args[1] and on) to toggle globals, edit quest,
 * pet, item and player values, queue records on CommandBuffer or packets on TuusinManager, and
 * push sub-screens. The arena listing is asynchronous: handleCommand stores a pending
 * CommandRecord and sets menuState to 1001, and update builds the result list once that record
 * reports complete. loadPatchData merges a debug archive's items and skills into the global
 * tables.
 */
package unnamed;

import java.io.IOException;
import java.util.Vector;

public class DebugMenu extends Screen {
   /**
    * Held from construction but not read by any method shown here.
    */
   FxList config;
   Camera settings;
   /**
    * Selects the polling branch in update: 1001 waits for the arena request in pendingList, 1000
    * does nothing, and any other value (0 by default) skips both.
    */
   int menuState;
   Creature player;
   /**
    * Request started by the arena lookup. update reads it while menuState is 1001 and clears it
    * after building the list, so the list is pushed once per request.
    */
   CommandRecord pendingList;
   /**
    * Set by openMenu along with secondaryTarget. update passes the player as target and null as
    * secondaryTarget.
    */
   Creature target;
   Creature secondaryTarget;
   /**
    * Set by handleCommand and cleared at the end of every update. While it is set, update skips
    * the check that reopens the menu, so the input that handled a command cannot also reopen the
    * menu.
    */
   boolean busy;
   /**
    * Stays null if the resource listing in the constructor throws, so readers must handle null.
    * The same holds for mobNames.
    */
   public String[] npcNames;
   public String[] mobNames;

   public DebugMenu() {
      // Uses the shared singletons, so a default-built menu acts on the global player, effects
      // list and camera.
      this(Player.instance, FxList.instance, Camera.instance);
   }

   public DebugMenu(Player player, FxList config, Camera settings) {
      super(8);
      this.player = player;
      this.config = config;
      this.settings = settings;
      // nextState is inherited from Screen. Its meaning is defined there.
      this.nextState = 21;
      ResourceLoader loader = ResourceLoader.instance;

      // Any failure while listing "npc/" or "mob/" is swallowed. If the first call throws, neither
      // array is set.
      try {
         this.npcNames = loader.listArray("npc/");
         this.mobNames = loader.listArray("mob/");
      } catch (Exception ignored) {
      }

   }

   /**
    * Gives the localized label for a flag's new state (message 515 for on, 516 for off). The
    * toggle branches append or substitute it into their notices.
    */
   static String onOffLabel(boolean on) {
      return on ? MessageLog.getMessage(515) : MessageLog.getMessage(516);
   }

   /**
    * Returns the non-empty job names in table order. Positions in the result differ from positions
    * in jobNames wherever an empty name was skipped. For example, jobNames {"A","","B"} gives
    * {"A","B"}, with "B" at 1 instead of 2. That is why the job-change branch matches the chosen
    * text rather than its index. The array is regrown by one slot per kept name.
    */
   public static String[] getJobNames() {
      String[] names = new String[0];

      for(int i = 0; i < GameConfig.instance.jobNames.length; ++i) {
         if(!GameConfig.instance.jobNames[i].equals("")) {
            String[] grown = new String[names.length + 1];
            System.arraycopy(names, 0, grown, 0, names.length);
            grown[names.length] = GameConfig.instance.jobNames[i];
            names = grown;
         }
      }

      return names;
   }

   /**
    * Runs once per loop tick. It opens the menu on demand, polls a pending arena request, then
    * clears busy and lets the base Screen update its sub-screens.
    */
   @Override
   public void update(GameLoop loop) {
      if(!this.isTransitioning() && !this.busy) {
         // limit is 1 during battle and 0 otherwise. The next condition also requires no active
         // battle, so the step count is compared against 0 whenever the menu can open.
         int limit = Battle.instance.isActive2() ? 1:0;
         if(loop.currentScene.getStepCount() <= limit && InputState.instance.isDown(24) && !Battle.instance.isActive2()) {
            this.openMenu(loop, this.player, null);
            // Returns before the state switch, busy reset and super.update, so those wait for the
            // next tick.
            return;
         }
      }

      switch(this.menuState) {
      // No action is taken for this state, whether or not the request has completed.
      case 1000:
         if(this.pendingList != null && this.pendingList.isComplete()) {
            ;
         }
         break;
      case 1001:
         // Waits until the arena request finishes. Until then the method falls through each tick
         // and nothing is pushed.
         if(this.pendingList != null && this.pendingList.isComplete()) {
            ArenaRecordMessage arena = ArenaRecordMessage.getInstance();
            String[] lines = new String[arena.getCount()];

            for(int i = 0; i < arena.getCount(); ++i) {
               // Each line is the 1-based rank, the entry's name and its value. For example, entry
               // 0 named "Foo" with value 12 gives "1]Foo( 12 )".
               lines[i] = i + 1 + "]" + arena.getItem(i).name + "( " + arena.getEntryValue(i) + " )";
            }

            this.pushScreen(new MenuList(15, lines));
            // Clearing the request stops this branch from pushing the list again. menuState stays
            // 1001, so a later request is handled the same way.
            this.pendingList = null;
         }
      }

      this.busy = false;
      super.update(loop);
   }

   /**
    * Gives any LetWalkTask in the current step chain back to the player, records the two
    * creatures, and pushes the top-level tool list. handleCommand matches that list's entries by
    * their label text.
    */
   public void openMenu(GameLoop loop, Creature target, Creature secondaryTarget) {
      LetWalkTask walkTask = (LetWalkTask)loop.getStepManager().findStep(LetWalkTask.class);
      if(walkTask != null) {
         walkTask.owner = this.player;
      }

      this.target = target;
      this.secondaryTarget = secondaryTarget;
      // The order of entries here only sets what the user sees. handleCommand identifies each
      // entry by its label, so entries can be reordered without touching the dispatch.
      this.pushScreen(new MenuList(12, new String[]{MessageLog.getMessage(475), MessageLog.getMessage(476), MessageLog.getMessage(477), MessageLog.getMessage(478), MessageLog.getMessage(479), MessageLog.getMessage(480), MessageLog.getMessage(481), MessageLog.getMessage(482), MessageLog.getMessage(483), MessageLog.getMessage(484), MessageLog.getMessage(485), MessageLog.getMessage(486), MessageLog.getMessage(487), MessageLog.getMessage(488), MessageLog.getMessage(489), MessageLog.getMessage(490), MessageLog.getMessage(491), MessageLog.getMessage(492), MessageLog.getMessage(522), MessageLog.getMessage(493), MessageLog.getMessage(494), MessageLog.getMessage(495), MessageLog.getMessage(498), MessageLog.getMessage(499), MessageLog.getMessage(500), MessageLog.getMessage(501), MessageLog.getMessage(502), MessageLog.getMessage(503), MessageLog.getMessage(504), MessageLog.getMessage(505), MessageLog.getMessage(506), MessageLog.getMessage(507), MessageLog.getMessage(508), MessageLog.getMessage(509), MessageLog.getMessage(510), MessageLog.getMessage(511), MessageLog.getMessage(512), MessageLog.getMessage(513), MessageLog.getMessage(514), MessageLog.getMessage(517), MessageLog.getMessage(518), MessageLog.getMessage(519), "PGTest", MessageLog.getMessage(520), MessageLog.getMessage(521), MessageLog.getMessage(496)}));
   }

   /**
    * Handles one input event for this screen and its sub-screens. Without an action, input is
    * passed to the base class for navigation. With an action, the branch is chosen by the label of
    * the top-level entry in args[0], then by the sub-selections in args[1] and beyond. Any
    * exception inside the action branches, such as a non-numeric prompt entry or an out-of-range
    * index, is logged through GameLoop.logError rather than thrown.
    */
   @Override
   public void handleCommand(GameLoop loop, InputState input) {
      Prompt.instance.print(MessageLog.getMessage(523));
      // Marks that a command was handled, so the next update does not reopen the menu.
      this.busy = true;
      if(!input.hasAction()) {
         super.handleCommand(loop, input);
         // After navigation in mode 1, the entry selected under the item with label 524 is ticked.
         if(this.mode == 1 && this.args[0].matches(MessageLog.getMessage(524))) {
            this.args[0].selectedEntry().checked = true;
         }

      } else {
         try {
            int value;
            if(this.args[0].matches(MessageLog.getMessage(477))) {
               // Flips the flag and reports the new state using onOffLabel.
               ScreenshotTaker.instance.flag = !ScreenshotTaker.instance.flag;
               ErrorReporter.show(onOffLabel(ScreenshotTaker.instance.flag) + "になった");
            } else if(this.args[0].matches(MessageLog.getMessage(478))) {
               // The prompts default to -1, so a negative result means nothing was entered and the
               // branch does nothing. In platform mode 2 the input is read through
               // readIntWithLimit with the same default.
               value = Platform.getMode() != 2?Prompt.instance.readInt(-1):Prompt.instance.readIntWithLimit(-1, 2);
               if(value >= 0) {
                  QuestManager quests = QuestManager.instance;
                  // Ends any running mission quest before the phase changes. A mission id of 0
                  // means there is none.
                  if(quests.getMissionQuest() != 0) {
                     quests.endMission(quests.getMissionQuest());
                  }

                  quests.setPhase(value);
                  // Rebuilds the active quest entries so they reflect the new phase.
                  QuestEntry.reloadActiveQuests();
               }
            } else if(this.args[0].matches(MessageLog.getMessage(479))) {
               value = Platform.getMode() != 2?Prompt.instance.readInt(-1):Prompt.instance.readIntWithLimit(-1, 2);
               if(value >= 0) {
                  QuestManager.instance.setFlag(value, true);
               }
            } else if(this.args[0].matches(MessageLog.getMessage(480))) {
               // Sets quest counter 28 to 0 and confirms with a notice.
               QuestManager.instance.setCounter(28, 0);
               ErrorReporter.show(MessageLog.getMessage(525));
            } else if(this.args[0].matches(MessageLog.getMessage(481))) {
               PetManager pets = PetManager.instance;
               // Pet tools. Each pattern below is one element longer than its parent, so the
               // branches follow how deep the user has gone into the pet submenus, with null
               // matching any pick at that level.
               if(this.matchesArgs((String)null)) {
                  this.pushScreen(new MenuList(new String[]{MessageLog.getMessage(526), MessageLog.getMessage(527), MessageLog.getMessage(528), MessageLog.getMessage(529)}));
               } else if(this.matchesArgs(new Object[]{null, MessageLog.getMessage(527)})) {
                  ItemBag container = PlayerData.instance.container;
                  // Lists inventory items in the effectRangeL range as candidates. An empty result
                  // shows a notice instead of an empty menu.
                  ItemStack[] candidates = container.findInRange(GameConfig.effectRangeL);
                  if(candidates.length == 0) {
                     ErrorReporter.show(MessageLog.getMessage(545));
                  } else {
                     this.pushScreen(new MenuList(8, candidates));
                  }
               } else if(this.matchesArgs(new Object[]{null, MessageLog.getMessage(527), null})) {
                  value = -1;

                  // first slot that has no bonded pet
                  for(int slot = 0; slot < PetManager.petSlots; ++slot) {
                     // findByBond returns a negative value when the slot has no bonded pet. For
                     // example, with slots 0 and 1 taken and slot 2 free, value becomes 2. If no
                     // slot is free, value stays -1.
                     int bond = PetManager.instance.findByBond(slot);
                     if(bond < 0) {
                        value = slot;
                        break;
                     }
                  }

                  // The picked candidate is the ItemStack stored as the entry's data by the
                  // MenuList pushed above.
                  ItemStack selected = (ItemStack)this.currentMenu().selectedEntry().data;
                  if(value < 0) {
                     ErrorReporter.show(MessageLog.getMessage(546));
                  } else {
                     BattleUtils.buildUnitAction(pets, selected, value);
                  }

                  // Closes the menu whether or not a slot was found, and returns before the shared
                  // branches below.
                  this.closeMenu();
                  return;
               }

               if(this.matchesArgs(new Object[]{null, MessageLog.getMessage(529)})) {
                  // Only slot 0 is stored, and only when it holds a pet.
                  if(pets.activePets[0] != null) {
                     pets.storePet(0, true);
                  }
               } else {
                  MenuList notice;
                  if(this.matchesArgs(new Object[]{null, MessageLog.getMessage(528)})) {
                     if(pets.activePets[0] != null) {
                        // Reapplies stats for the pet in active slot 0, using its recorded slot
                        // index. The notice's nextState of -1 is set after it is pushed.
                        pets.applyStats(pets.activePets[0], pets.activePetSlots[0]);
                        notice = new MenuList(new String[]{MessageLog.getMessage(530)});
                        this.pushScreen(notice);
                        notice.nextState = -1;
                     }
                  } else if(this.matchesArgs(new Object[]{null, MessageLog.getMessage(528), null})) {
                     // Reached after the user answers the notice pushed above. The pet in active
                     // slot 0 is cast to Creature and bound to the player.
                     pets.bindToPlayer((Creature)pets.activePets[0]);
                     this.closeMenu();
                  } else if(this.matchesArgs(new Object[]{null, MessageLog.getMessage(526)})) {
                     // Lists only the first petCount entries, so the submenu index is also an
                     // index into pets.pets.
                     String[] names = new String[pets.petCount];

                     // Assumes pets.pets holds at least petCount entries.
                     for(int i = 0; i < names.length; ++i) {
                        names[i] = pets.pets[i].name;
                     }

                     // value is the name count, passed to MenuList along with the names.
                     value = names.length;
                     this.pushScreen(new MenuList(names, value));
                  } else if(this.matchesArgs(new Object[]{null, MessageLog.getMessage(526), null})) {
                     // Per-pet action list for the pet chosen at level 2. Each action's label
                     // below selects its branch at level 4.
                     this.pushScreen(new MenuList(new String[]{MessageLog.getMessage(531), MessageLog.getMessage(532), MessageLog.getMessage(533), MessageLog.getMessage(534), MessageLog.getMessage(535), MessageLog.getMessage(576), MessageLog.getMessage(536), MessageLog.getMessage(537)}));
                  } else {
                     int index;
                     if(this.matchesArgs(new Object[]{null, MessageLog.getMessage(526), null, MessageLog.getMessage(531)})) {
                        // args[2].index is the pet picked from the name list above. Every per-pet
                        // action below uses it as an index into pets.pets.
                        pets.summonPetSlot(this.args[2].index);
                     } else if(this.matchesArgs(new Object[]{null, MessageLog.getMessage(526), null, MessageLog.getMessage(532)})) {
                        value = this.args[2].index;
                        // Shows the pet's name, first stat and points.
                        ErrorReporter.showList(new String[]{MessageLog.getMessage(569) + pets.pets[value].name, MessageLog.getMessage(570) + pets.pets[value].stats[0], MessageLog.getMessage(571) + pets.pets[value].points});
                     } else if(this.matchesArgs(new Object[]{null, MessageLog.getMessage(526), null, MessageLog.getMessage(533)})) {
                        value = this.args[2].index;
                        // usePetFood takes the pet id, not the list index.
                        long id = pets.pets[value].timestamp;
                        pets.usePetFood(id, null);
                        notice = new MenuList(new String[]{MessageLog.getMessage(538)});
                        this.pushScreen(notice);
                        // Sets nextState to -1 on the notice just pushed, as the other notices do.
                        notice.nextState = -1;
                     } else if(this.matchesArgs(new Object[]{null, MessageLog.getMessage(526), null, MessageLog.getMessage(533), null})) {
                        this.closeMenu();
                        pets.resetPetState(0L);
                        ErrorReporter.show(MessageLog.getMessage(547));
                     } else if(this.matchesArgs(new Object[]{null, MessageLog.getMessage(526), null, MessageLog.getMessage(534)})) {
                        index = this.args[2].index;
                        // The prompt defaults to the current value, so confirming unchanged input
                        // keeps it. changeCount counts each manual edit.
                        pets.pets[index].points = Prompt.instance.readInt(pets.pets[index].points);
                        // Stat reapply only happens when the edited pet is the one firstPetIndex
                        // reports. The change is then recorded with state code 0.
                        ++pets.changeCount;
                        if(index == pets.firstPetIndex()) {
                           pets.applyStats(pets.activePets[0], index);
                        }

                        CommandBuffer.instance.recordAttachState(pets.pets[index], 0);
                     } else if(this.matchesArgs(new Object[]{null, MessageLog.getMessage(526), null, MessageLog.getMessage(535)})) {
                        index = this.args[2].index;
                        // Removes the pet by its timestamp id, not by its list index.
                        pets.removePet(pets.pets[index].timestamp);
                     } else if(this.matchesArgs(new Object[]{null, MessageLog.getMessage(526), null, MessageLog.getMessage(576)})) {
                        index = this.args[2].index;
                        // The prompt starts from the current name. The inventory item with id
                        // 17003 is passed to startNaming along with the new name.
                        String newName = Prompt.instance.readString(pets.pets[index].name);
                        ItemStack renameItem = PlayerData.instance.container.getById(17003);
                        pets.startNaming(pets.pets[index].timestamp, renameItem, newName);
                     } else if(this.matchesArgs(new Object[]{null, MessageLog.getMessage(526), null, MessageLog.getMessage(536)})) {
                        index = this.args[2].index;
                        // Sets capacity to 0 and records the change with state code 1. The
                        // cooldown branch below records with code 0.
                        pets.pets[index].capacity = 0;
                        ++pets.changeCount;
                        CommandBuffer.instance.recordAttachState(pets.pets[index], 1);
                        ErrorReporter.show(MessageLog.getMessage(548));
                     } else if(this.matchesArgs(new Object[]{null, MessageLog.getMessage(526), null, MessageLog.getMessage(537)})) {
                        index = this.args[2].index;
                        pets.pets[index].cooldown = 0;
                        ++pets.changeCount;
                        CommandBuffer.instance.recordAttachState(pets.pets[index], 0);
                        ErrorReporter.show(MessageLog.getMessage(549));
                     } else {
                        // Any other depth in the pet path goes back to base navigation.
                        super.handleCommand(loop, input);
                     }
                  }
               }
            } else if(this.args[0].matches(MessageLog.getMessage(485))) {
               Player.instance.isVisibleOnMap = !Player.instance.isVisibleOnMap;
               // Substitutes the on/off label for "$1" in message 572.
               ErrorReporter.show(ArrayUtil.format(MessageLog.getMessage(572), "$1", onOffLabel(Player.instance.isVisibleOnMap)));
               // Resets mode after the toggle, as the scale editor below also does.
               this.mode = 0;
            } else if(this.args[0].matches(MessageLog.getMessage(482))) {
               // The prompt default is 1.5, not the current value, so confirming without editing
               // sets the scale to 1.5.
               GameConfig.defaultScale = Prompt.instance.readFloat(1.5F);
               this.mode = 0;
            } else if(this.args[0].startsWith(MessageLog.getMessage(483)) || this.args[0].startsWith(MessageLog.getMessage(484))) {
               value = Prompt.instance.readInt(0);
               if(value != 0) {
                  Battle.instance.setOutcome(loop, this.player, value, this.args[0].startsWith(MessageLog.getMessage(484)), "");
                  this.mode = 0;
               }
            } else if(this.args[0].matches(MessageLog.getMessage(486))) {
               // Switches to GameLoop.skillTable, the merged table that loadPatchData builds. It
               // sets the flag that stops the load entry from loading again, and resets every
               // skill so none keeps state from before the switch.
               GameLoop.patchLoaded = true;
               SkillTable.base = GameLoop.skillTable;
               Player.instance.renderMode = GameLoop.skillTable;
               SkillTable overlay = SkillTable.base;

               for(int i = 0; i < overlay.size; ++i) {
                  overlay.skills[i].reset();
               }

               BattleUtils.updateSelectionLists(new Object[0]);
               ErrorReporter.show(MessageLog.getMessage(486));
            } else if(this.args[0].matches(MessageLog.getMessage(487))) {
               // Only after confirmation. A negative entry cancels. Otherwise the value is
               // recorded once on CommandBuffer and then written to every weapon in the inventory.
               if(ErrorReporter.confirm(MessageLog.getMessage(539))) {
                  value = Prompt.instance.readInt(-1);
                  if(value >= 0) {
                     ItemBag container = PlayerData.instance.container;
                     CommandBuffer.instance.recordByteOp(value);

                     for(int i = 0; i < container.size(); ++i) {
                        ItemStack item = container.getItem(i);
                        if(item.isWeapon()) {
                           item.bonus = value;
                           // version is raised on each changed weapon, so a weapon set to its
                           // existing value still counts as changed.
                           ++item.version;
                        }
                     }

                     ErrorReporter.show(ArrayUtil.format(MessageLog.getMessage(555), "$1", value));
                  }
               }
            } else if(this.args[0].matches(MessageLog.getMessage(502))) {
               // The prompt defaults to the current cooldown, so confirming unchanged input keeps
               // it. The same pattern is used by the next three editors.
               ItemListMenu.cooldown = Prompt.instance.readInt(ItemListMenu.cooldown);
               ErrorReporter.show(ArrayUtil.format(MessageLog.getMessage(556), "$1", ItemListMenu.cooldown));
            } else if(this.args[0].matches(MessageLog.getMessage(488))) {
               ItemUtil2.initialized = !ItemUtil2.initialized;
               ErrorReporter.show(ArrayUtil.format(MessageLog.getMessage(573), "$1", onOffLabel(ItemUtil2.initialized)));
            } else if(this.args[0].matches(MessageLog.getMessage(489))) {
               // Reads and writes the value through PacketUtil's accessors and reports what
               // getMiddleByte returns after the write.
               PacketUtil.setMiddleByte(Prompt.instance.readInt(PacketUtil.getMiddleByte()));
               ErrorReporter.show(ArrayUtil.format(MessageLog.getMessage(574), "$1", PacketUtil.getMiddleByte()));
            } else if(this.args[0].matches(MessageLog.getMessage(490))) {
               Battle.maxGainPercent = Prompt.instance.readInt(Battle.maxGainPercent);
               ErrorReporter.show(ArrayUtil.format(MessageLog.getMessage(575), "$1", Battle.maxGainPercent));
            } else if(this.args[0].matches(MessageLog.getMessage(492))) {
               if(ErrorReporter.confirm(MessageLog.getMessage(540))) {
                  // Asks for confirmation before calling resetToFirstArea(true).
                  BattleUtils.resetToFirstArea(true);
               }
            } else if(this.args[0].matches(MessageLog.getMessage(522))) {
               // A null result from sendFlagEvent is reported as "Failed". Any other result is
               // silent.
               if(BattleUtils.sendFlagEvent(false, 1) == null) {
                  ErrorReporter.show("Failed");
               }
            } else if(this.args[0].matches(MessageLog.getMessage(493))) {
               if(this.mode == 1) {
                  this.pushScreen(new SkillTargetMenu());
               } else {
                  super.handleCommand(loop, input);
               }
            } else if(this.args[0].matches(MessageLog.getMessage(495))) {
               // The first element is a header line. Each set flag then follows as its decimal
               // number, in ascending order. For example, with flags 3 and 7 set, the list is the
               // header, "3", "7".
               Vector flagList = new Vector();
               flagList.addElement(MessageLog.getMessage(541));
               QuestManager quests = QuestManager.instance;

               for(int flag = 0; flag < quests.flagCount; ++flag) {
                  if(quests.isFlagSet(flag)) {
                     flagList.addElement("" + flag);
                  }
               }

               ErrorReporter.showList(flagList);
            } else if(this.args[0].matches(MessageLog.getMessage(494))) {
               // Clears every quest flag after confirmation, reloads the active quests so they see
               // the cleared flags, and logs a line.
               if(ErrorReporter.confirm(MessageLog.getMessage(542))) {
                  QuestManager.instance.clearFlags();
                  QuestEntry.reloadActiveQuests();
                  GameLoop.logLine(MessageLog.getMessage(543));
               }
            } else if(this.args[0].matches(MessageLog.getMessage(496))) {
               // Screen-opening tools act only in mode 1. In any other mode the input goes to base
               // navigation. The same pattern repeats for the item list entries below.
               if(this.mode == 1) {
                  this.pushScreen(new ItemEditorPlaceholder());
               } else {
                  super.handleCommand(loop, input);
               }
            } else if(this.args[0].matches(MessageLog.getMessage(517))) {
               if(this.mode == 1) {
                  this.pushScreen(new PositionEditor());
               } else {
                  super.handleCommand(loop, input);
               }
            } else if(this.args[0].matches(MessageLog.getMessage(518))) {
               // A negative entry cancels. Any other value is recorded as an int on CommandBuffer.
               value = Prompt.instance.readInt(-1);
               if(value >= 0) {
                  CommandBuffer.instance.recordIntValue(value);
               }
            } else if(this.args[0].matches(MessageLog.getMessage(500))) {
               // The prompt starts from the current points, so confirming unchanged input writes
               // the same value back.
               PlayerData.instance.setPoints(Prompt.instance.readInt(PlayerData.instance.getPoints()));
            } else if(this.args[0].matches(MessageLog.getMessage(501))) {
               // The prompt starts from the current bonus. The value entered is passed to
               // applyChange with code 8.
               PlayerData.instance.applyChange(Prompt.instance.readInt(PlayerData.instance.getBonus()), 8);
            } else if(this.args[0].matches(MessageLog.getMessage(503))) {
               if(this.mode == 1) {
                  String shopName = Prompt.instance.readLine();
                  // A null line or one of a single character opens nothing.
                  if(shopName != null && shopName.length() > 1) {
                     // The shop is built from the alias item list that loadPatchData replaces, so
                     // it shows patch items once they have been loaded.
                     this.pushScreen(new ItemListMenu(new Shop(ItemUtil2.instance.itemBankAlias, shopName)));
                  }
               } else {
                  super.handleCommand(loop, input);
               }
            } else if(this.args[0].matches(MessageLog.getMessage(504))) {
               if(this.mode == 1) {
                  // Each of the following entries opens an item list for one GameConfig effect
                  // range. Only the range differs between them.
                  this.pushScreen(new ItemListMenu(GameConfig.effectRangeE));
               } else {
                  super.handleCommand(loop, input);
               }
            } else if(this.args[0].matches(MessageLog.getMessage(505))) {
               if(this.mode == 1) {
                  this.pushScreen(new ItemListMenu(GameConfig.effectRangeF));
               } else {
                  super.handleCommand(loop, input);
               }
            } else if(this.args[0].matches(MessageLog.getMessage(506))) {
               if(this.mode == 1) {
                  this.pushScreen(new ItemListMenu(GameConfig.effectRangeG));
               } else {
                  super.handleCommand(loop, input);
               }
            } else if(this.args[0].matches(MessageLog.getMessage(507))) {
               if(this.mode == 1) {
                  this.pushScreen(new ItemListMenu(GameConfig.effectRangeH));
               } else {
                  super.handleCommand(loop, input);
               }
            } else if(this.args[0].matches(MessageLog.getMessage(508))) {
               if(this.mode == 1) {
                  this.pushScreen(new ItemListMenu(GameConfig.effectRangeD));
               } else {
                  super.handleCommand(loop, input);
               }
            } else if(this.args[0].matches(MessageLog.getMessage(509))) {
               if(this.mode == 1) {
                  this.pushScreen(new ItemListMenu(GameConfig.effectRangeA));
               } else {
                  super.handleCommand(loop, input);
               }
            } else if(this.args[0].matches(MessageLog.getMessage(510))) {
               if(this.mode == 1) {
                  this.pushScreen(new ItemListMenu(GameConfig.effectRangeL));
               } else {
                  super.handleCommand(loop, input);
               }
            } else if(this.args[0].matches(MessageLog.getMessage(512))) {
               if(this.mode == 1) {
                  this.pushScreen(new ItemListMenu(GameConfig.effectRangeK));
               } else {
                  super.handleCommand(loop, input);
               }
            } else if(this.args[0].matches(MessageLog.getMessage(513))) {
               if(this.mode == 1) {
                  this.pushScreen(new ItemListMenu(GameConfig.effectRangeI));
               } else {
                  super.handleCommand(loop, input);
               }
            } else if(this.args[0].matches(MessageLog.getMessage(514))) {
               if(this.mode == 1) {
                  this.pushScreen(new ItemListMenu(GameConfig.effectRanges));
               } else {
                  super.handleCommand(loop, input);
               }
            } else if(this.args[0].matches(MessageLog.getMessage(511))) {
               if(this.mode == 1) {
                  this.pushScreen(new ItemListMenu(GameConfig.effectRangeJ));
               } else {
                  super.handleCommand(loop, input);
               }
            } else if(this.args[0].matches(MessageLog.getMessage(498))) {
               if(this.mode == 1) {
                  this.pushScreen(new ItemEditor(PlayerStatus.instance));
               } else {
                  super.handleCommand(loop, input);
               }
            } else if(this.args[0].matches(MessageLog.getMessage(499))) {
               if(this.mode == 1) {
                  // An empty activePets array shows a notice. Otherwise the slot entered,
                  // defaulting to 0, is mapped to a pet index before the editor opens.
                  if(PetManager.instance.activePets.length == 0) {
                     ErrorReporter.show(MessageLog.getMessage(544));
                  } else {
                     this.pushScreen(new ItemEditor(PetManager.instance, PetManager.instance.slotToPetIndex(Prompt.instance.readInt(0))));
                  }
               } else {
                  super.handleCommand(loop, input);
               }
            } else if(this.args[0].matches(MessageLog.getMessage(475))) {
               // When chatSpam is switched off, four empty chat messages are sent on channel 7.
               GameLoop.chatSpam = !GameLoop.chatSpam;
               if(!GameLoop.chatSpam) {
                  for(int i = 0; i < 4; ++i) {
                     ChatManager.instance.send("", 7);
                  }
               }
            } else if(this.args[0].matches(MessageLog.getMessage(476))) {
               // Flipped with no notice shown.
               GameLoop.verboseLog = !GameLoop.verboseLog;
            } else if(this.args[0].matches(MessageLog.getMessage(491))) {
               // On the first pick the job list from getJobNames is pushed. On the second, the
               // chosen name is validated and applied.
               if(!this.matchesArgs((String)null)) {
                  int jobIndex = 0;

                  // Every path through the labeled block sets allowed before leaving it: a rule
                  // failure or a missing name sets false, and passing all checks sets true with
                  // jobIndex.
                  boolean allowed;
                  search: {
                     for(int candidate = 0; candidate < GameConfig.instance.jobNames.length; ++candidate) {
                        // Matches by name, because getJobNames skips empty names and its indices
                        // may not line up with jobNames.
                        if(this.args[1].text().equals(GameConfig.instance.jobNames[candidate])) {
                           int current = Player.instance.pendingAction;
                           // Candidate 1 skips every rule below and is always allowed.
                           if(candidate != 1) {
                              // The rules read the jobStat arrays. Two jobs with jobStatD 1 cannot
                              // switch to each other. Moving to or from a jobStatD-1 job needs the
                              // other job's jobStatB to be at least 3. Otherwise the candidate's
                              // jobStatC must equal the current job. For example, current 4 and
                              // candidate 7 with jobStatC[7] = 4 and neither D flag set is
                              // allowed.
                              if(GameConfig.instance.jobStatD[current] == 1 && GameConfig.instance.jobStatD[candidate] == 1) {
                                 ErrorReporter.show("can not change jobs special job each other.");
                                 allowed = false;
                                 break search;
                              }

                              if(GameConfig.instance.jobStatD[candidate] == 1) {
                                 if(GameConfig.instance.jobStatB[current] < 3) {
                                    ErrorReporter.show("Can change jobs to special job It is jobs over the next three.");
                                    allowed = false;
                                    break search;
                                 }
                              } else if(GameConfig.instance.jobStatD[current] == 1) {
                                 if(GameConfig.instance.jobStatB[candidate] < 3) {
                                    ErrorReporter.show("Can change jobs from special job It is jobs over the next three.");
                                    allowed = false;
                                    break search;
                                 }
                              } else if(GameConfig.instance.jobStatC[candidate] != current) {
                                 ErrorReporter.show("The job change is not allowed.");
                                 allowed = false;
                                 break search;
                              }
                           }

                           jobIndex = candidate;
                           allowed = true;
                           break search;
                        }
                     }

                     // no job with the chosen name
                     allowed = false;
                  }

                  if(allowed) {
                     // Only runs when every check passed, with the index of the matched name.
                     BattleUtils.switchPhase(jobIndex, true);
                  }

                  return;
               }

               this.pushScreen(new MenuList(12, getJobNames()));
            } else if(this.args[0].matches(MessageLog.getMessage(519))) {
               CommandBuffer.instance.recordReturn();
            } else if(this.args[0].matches(MessageLog.getMessage(520))) {
               // First pick pushes the position menu. On the next pick a PositionMenu is built
               // from args[1] and dropped, then the menu is refreshed.
               if(this.args[1] == null) {
                  this.pushScreen(new PositionMenu());
               } else if(this.args[2] == null) {
                  new PositionMenu(this.args[1]);
                  this.refreshMenu();
               }
            } else if(this.args[0].matches(MessageLog.getMessage(521))) {
               // Loads the patch data unless patchLoaded is already set. Only the 486 entry sets
               // that flag, so choosing this entry again before then loads the archive again. An
               // IOException is caught and logged by the surrounding try.
               if(!GameLoop.patchLoaded) {
                  this.loadPatchData();
               }
            } else if(this.args[0].matches("PGTest")) {
               // Entries of the test submenu. Each one below is matched against args[1] by the
               // same literal text.
               String[] items = new String[]{"TestShouts", "Get item for core", "ペット遠征即時帰還", "動的フィールドの取得", "動的フィールドへの移動", "現在位置保存", "保存フィールドへ移動", "保存IDを99に変更", "保存IDを0に戻す", "レイドフィールド移動可否通信を行う", "動的フィールド取得２", "他キャラフラグ取得", "等級再抽選", "TestGrade", "闘技場ポスト参照"};
               if(this.matchesArgs((String)null)) {
                  this.pushScreen(new MenuList(items));
               } else if(this.args[1].matches("TestShouts")) {
                  // Reads a line and passes it to requestLabel with 0 and 10.
                  ChatLog.instance.requestLabel(0, Prompt.instance.readLine(), 10);
               } else if(this.args[1].matches("Get item for core")) {
                  // Three levels deep. The board menu is pushed for the first two picks. On the
                  // third, one is built from args[3] and its index and then dropped.
                  if(this.args[2] == null) {
                     this.pushScreen(new BoardMenu(null, 0));
                  } else if(this.args[3] == null) {
                     this.pushScreen(new BoardMenu(this.args[2], this.args[2].index));
                  } else if(this.args[4] == null) {
                     new BoardMenu(this.args[3], this.args[3].index);
                  }
               } else if(this.args[1].matches("ペット遠征即時帰還")) {
                  PetManager.instance.tickCondition(0);
               } else if(this.args[1].matches("動的フィールドの取得")) {
                  TuusinManager.instance.add(new PacketDelegate(120, null));
               } else if(this.args[1].matches("動的フィールド取得２")) {
                  value = Prompt.instance.readInt(0);
                  // Sends packet 121 with arguments 0 and the number entered.
                  Integer[] packetArgs = new Integer[]{new Integer(0), new Integer(value)};
                  TuusinManager.instance.add(new PacketDelegate(121, packetArgs));
               } else if(this.args[1].matches("動的フィールドへの移動")) {
                  // Loads using the id PacketDelegate last stored in currentId, so the fetch above
                  // has to finish first.
                  BattleUtils.loadByKey((long)PacketDelegate.currentId);
               } else if(this.args[1].matches("現在位置保存")) {
                  // These four entries record short-int operations 0, 1 and 2 with 99, or 2 with
                  // 0, which match their labels.
                  CommandBuffer.instance.recordShortInt(0, 99);
               } else if(this.args[1].matches("保存フィールドへ移動")) {
                  CommandBuffer.instance.recordShortInt(1, 99);
                  this.refreshMenu();
               } else if(this.args[1].matches("保存IDを99に変更")) {
                  CommandBuffer.instance.recordShortInt(2, 99);
                  this.refreshMenu();
               } else if(this.args[1].matches("保存IDを0に戻す")) {
                  CommandBuffer.instance.recordShortInt(2, 0);
                  this.refreshMenu();
               } else if(this.args[1].matches("レイドフィールド移動可否通信を行う")) {
                  TuusinManager.instance.add(new PacketDelegate(130, null));
               } else if(this.args[1].matches("他キャラフラグ取得")) {
                  TuusinManager.instance.add(new PacketDelegate(73, null));
               } else if(this.args[1].matches("等級再抽選")) {
                  if(this.args[2] == null) {
                     // Lists items in the effectRangeM range. An empty result shows a notice
                     // instead.
                     ItemStack[] candidates = PlayerData.instance.container.findInRange(GameConfig.effectRangeM);
                     if(candidates.length == 0) {
                        ErrorReporter.show(MessageLog.getMessage(545));
                     } else {
                        this.pushScreen(new MenuList(8, candidates));
                     }
                  } else if(this.args[3] == null) {
                     // Uses the inventory item with id 17020. The record carries the chosen item's
                     // uid, and the chosen stack is attached as utils. One unit of the 17020 item
                     // is then removed.
                     ItemStack rerollItem = PlayerData.instance.container.getById(17020);
                     ItemStack selected = (ItemStack)this.args[2].selectedEntry().data;
                     CommandBuffer.instance.recordLongAndRef(selected.uid, rerollItem).utils = new Object[]{selected};
                     PlayerData.instance.removeFromBank(rerollItem, 1);
                     this.refreshMenu();
                  }
               } else if(this.args[1].matches("TestGrade")) {
                  if(this.args[2] == null) {
                     // Unlike the reroll entry, this pushes the list even when no item matches.
                     this.pushScreen(new MenuList(8, PlayerData.instance.container.findInRange(GameConfig.effectRangeM)));
                  } else if(this.args[3] == null) {
                     this.pushScreen(new MenuList(new String[]{"Common", "Uncommon", "Rare", "SuperRare", "Legend", "God"}));
                     ItemStack selected = (ItemStack)this.args[2].selectedEntry().data;
                     // args[3] is now the grade list just pushed, and it starts at the item's
                     // current order.
                     this.args[3].index = selected.getOrder();
                  } else {
                     ItemStack selected = (ItemStack)this.args[2].selectedEntry().data;
                     // The picked grade's index becomes the item's order, values 0 to 4 are all
                     // set to 255, and the container is refreshed.
                     selected.setOrder(this.args[3].index);

                     for(int i = 0; i < 5; ++i) {
                        selected.setValue(i, 255);
                     }

                     PlayerData.instance.container.refresh();
                  }
               } else if(this.args[1].matches("闘技場ポスト参照")) {
                  ArenaRecordMessage arena = ArenaRecordMessage.getInstance();
                  if(this.args[2] == null) {
                     // The slot is read as text and parsed. A non-numeric entry throws
                     // NumberFormatException, which the outer catch logs. Setting menuState to
                     // 1001 makes update build the list when the request completes.
                     this.pendingList = arena.requestSlot(Integer.valueOf(Prompt.instance.readString("0")).intValue());
                     this.menuState = 1001;
                  } else if(this.args[3] == null) {
                     int[] ids = new int[1];
                     short[] counts = new short[1];
                     // The rank picked from that list is used as the id, and the entry's current
                     // value as its count, both passed as single-element arrays. Any pending
                     // request is then dropped.
                     ids[0] = this.args[2].index;
                     counts[0] = (short)arena.getEntryValue(ids[0]);
                     arena.setIdsAndCounts(ids, counts);
                     this.pendingList = null;
                     this.refreshMenu();
                  }
               }
            }
         } catch (Exception ex) {
            GameLoop.logError("", ex);
         }

      }
   }

   /**
    * Builds the debug item list and the merged skill table from the archive "patch_dbg.jar". GC
    * runs are interleaved with the loads. Nothing is switched over here: the 486 entry later
    * points SkillTable.base at the merged table. IOException propagates to the caller.
    */
   public void loadPatchData() throws IOException {
      GameLoop.runGc();
      ResourceArchive2 archive = new ResourceArchive2(AssetReader.open(DefaultFileSource.instance, "patch_dbg.jar"));
      GameLoop.runGc();
      // Replaces the alias list outright and loads every entry under "item/". Shops opened later
      // use the new list.
      ItemUtil2.instance.itemBankAlias = new ItemList();
      ItemUtil2.instance.itemBankAlias.loadAll(archive, "item/");
      SkillTable patchSkills = new SkillTable(archive, "waza/core_skill_data.bin", "waza/core_skill_effect.bin");
      GameLoop.skillTable = new SkillTable();
      // The merged table holds base skills first and patch skills after them. For example, 300
      // base and 20 patch skills give size 320, with the patch skills at indices 300 to 319.
      GameLoop.skillTable.size = patchSkills.size + SkillTable.base.size;
      GameLoop.skillTable.skills = new Waza[GameLoop.skillTable.size];
      // base skills first, patch skills appended after them
      System.arraycopy(SkillTable.base.skills, 0, GameLoop.skillTable.skills, 0, SkillTable.base.size);
      System.arraycopy(patchSkills.skills, 0, GameLoop.skillTable.skills, SkillTable.base.size, patchSkills.size);
      GameLoop.runGc();
   }

   /**
    * Nothing to release. This screen holds no resources of its own.
    */
   @Override
   public void dispose() {
   }
}
