/*
 * Runs event scripts on the field screen. startScript or startScriptFile loads a ScriptModule into
 * a MenuItem context. For a root scene it also saves the field camera, creates a FieldCamera and
 * registers the scene as a game-loop step. Each update first drives child scenes, then steps the
 * script again and again until a waiting gate breaks the loop; the gates cover downloads, queued
 * item, pet or model loads, open windows, dialog text, moves, timers and menus. The context calls
 * onOptionSelected with an opcode, which acts at once, sets a result, or records state that a
 * later gate waits on; opcodes it does not handle go to ScriptHandler. When the script's pc drops
 * below zero, clearState tears down what the run created, and a root scene also restores the
 * camera and player and performs any requested warp.
 */
package unnamed;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.Vector;

/**
 * One scene per running script. Children created by opcode 253 share the game screen and the
 * script module but have a parent, so they skip the camera save, step registration and global
 * restore that only a root scene performs. The parent's update drives its children.
 */
public class ScriptScene extends ConditionalStep implements SelectionListener, MenuListener {
    /**
     * Static instance whose headless flag saveState, restoreState and startScript read, in place
     * of the calling scene's own flag.
     */
    public static ScriptScene instance;
    /**
     * Centred panel built on first use by opcode 275, filled by 275 and 279, hidden by 276, and
     * removed from the root by a root clearState.
     */
    private ListStyle textPanel;
    /**
     * Result kind for the select window being waited on: 0 hands the script the selected index, 1
     * hands it the selected text. Opcodes 33 to 36 and 1342 set it.
     */
    private int mode;
    /**
     * Milliseconds counted by the timer that opcode 236 starts. With timerTotal and countUp it
     * drives the value that updateEffects passes to BgmPlayer.setVolume.
     */
    private int elapsed;
    private boolean countUp;
    /**
     * Camera values captured by saveState when a root script starts. restoreState writes them back
     * to Camera.instance, and restoreCamera copies them into the script's FieldCamera.
     */
    private float savedZoom;
    private float savedPitch;
    private float savedYaw;
    private float savedFov;
    private boolean savedFlagA;
    private boolean savedFlagB;
    private boolean savedFlagC;
    private float savedSpeed;
    /**
     * Set together with timerStart by opcode 263 and by checkLowMemory. While it is set, update
     * stops stepping until TuusinManager.sendCount passes timerStart, then clears it and holds
     * SaveData.INSTANCE again.
     */
    private boolean timerArmed;
    private int timerStart;
    /**
     * Toggled by updateDebug. While set, and no picker menu is open, the direction keys steer
     * debugTarget or the script camera.
     */
    private boolean debugMode;
    /**
     * Creature picked from the debug menu. When it is null, the debug keys steer the script
     * camera.
     */
    private Creature debugTarget;
    private SelectionList debugMenu;
    /**
     * 0 waits for a non-zero selection from menu; 1 waits for the menu's component, a BaseScreen,
     * to reach state 0. Any other value drops the menu at once.
     */
    private int menuWaitMode;
    /**
     * Set by a root clearState and cleared by update once fadeFrames counts down from 8, so it
     * stays true for eight idle frames after a root script ends.
     */
    public boolean skipInput;
    /**
     * Set by opcode 113. A root clearState then calls setAllFlags(true) and clears this flag.
     */
    boolean forceReset;
    /**
     * When set on the shared instance, camera save, restore and copy steps are skipped.
     */
    public boolean headless;
    /**
     * Returned to the script by opcode 1338.
     */
    public boolean refreshPending;
    /**
     * Execution context of the running script. It is non-null exactly while a script runs, which
     * is what update, isActive, startScript and startScriptFile test.
     */
    private MenuItem scriptContext;
    private ScriptModule script;
    /**
     * Set before the stepping loop in update. It is cleared, together with stopRequested, only
     * when the loop exits through the stopRequested branch.
     */
    private boolean ranThisFrame;
    private boolean stopRequested;
    /**
     * Set by opcode 30 and by a started quest in handleChoice. Update then blocks with the dialog
     * arrow shown until confirm is pressed on finished or inactive text.
     */
    private boolean chatPending;
    /**
     * Milliseconds set by opcode 28. Update lowers it by frameMs, clamping at 0, and the script
     * waits while it is positive.
     */
    private int waitTimer;
    /**
     * Idle-frame countdown that a root clearState sets to 8. Once update has no script to run, it
     * decrements the counter and clears skipInput when it reaches 0.
     */
    private int fadeFrames;
    /**
     * Warp flag and label stored by opcodes 178 and 249. A root clearState passes them to
     * WarpHandler when warpId is 0 or more.
     */
    private boolean warpFlag;
    private String warpLabel;
    /**
     * Set by opcode 172 when its argument is false. A root clearState then calls
     * ErrorReporter.leave after releasing its hold.
     */
    private boolean exitRequested;
    /**
     * Set by checkLowMemory when more than 40 commands are buffered, and cleared once the buffer
     * is empty. While set, update re-checks each frame and does not step the script.
     */
    private boolean lowPower = false;
    /**
     * Set by the opcodes that open a screen after releasing SaveData.INSTANCE. When that screen
     * closes, update holds SaveData.INSTANCE again and clears the flag.
     */
    private boolean pendingBlock = false;
    /**
     * Tween that the script waits on (opcodes 100 and 103). Update dropped it once its ticks run
     * out.
     */
    private Tween activeMove = null;
    /**
     * Dialog the script waits on until its finished flag is set. configureTalk and resetTalk store
     * it when called with their last flag true.
     */
    private Callback activeDialog = null;
    /**
     * Colour applied to dialog box text. Opcode 44 sets it from RGB; opcode 45 and startScript
     * reset it to white.
     */
    private int textColor = Display2.WHITE;
    /**
     * Script camera created by a root startScript and set to null by a root clearState. The camera
     * opcodes and updateDebug's movement read it directly.
     */
    private FieldCamera camera = null;
    /**
     * Quest id that waits on the confirm window opened by opcode 70. It is -1 when nothing waits,
     * and handleChoice resets it.
     */
    private int pendingChoice = -1;
    /**
     * Warp destination for the end of the script. It is -1 for no warp; startScript resets it, and
     * opcodes 178 and 249 set it.
     */
    private int warpId = -1;
    /**
     * Window the script waits on. Update reads its result and removes it from the screen once it
     * is no longer active.
     */
    private Component currentScene = null;
    /**
     * Fade overlay made by createWindow. onChange removes it from the root and sets this field to
     * null when it reports action 5.
     */
    private FadeOverlay messageBox = null;
    /**
     * Credits scroller from opcode 211. Update waits until it stops scrolling, then removes it and
     * clears currentScene.
     */
    private ScrollingCredits auxScene = null;
    /**
     * Text input started by opcode 43 or 285. Once it has opened and is done, update stores a
     * non-empty text as the script result.
     */
    private InputWait pendingInput = null;
    /**
     * One Callback per creature, grown one slot at a time by findOrCreateDialog. A root clearState
     * discards the array.
     */
    private Callback[] dialogs = null;
    /**
     * Tween slots. updateEffects nulls the finished ones, and createMove reuses null or finished
     * slots before growing the array.
     */
    private Tween[] moves = null;
    /**
     * Duration of the opcode 236 timer. -1 means no timer; updateEffects sets it back to -1 when
     * elapsed reaches it.
     */
    private int timerTotal = -1;
    /**
     * Set when loadScriptFile must first show the message window. Update waits for that window to
     * reach state 0, then starts downloading pendingScript.
     */
    private boolean pendingScreen = false;
    private String pendingScript = null;
    /**
     * Download whose data update turns into questFile. The script waits while it is non-null.
     */
    private FileDownloadJob pendingLoader = null;
    /**
     * Archive of the current quest and its id. Dialog text, effects, documents and opcodes 54, 58,
     * 269, 1173 and 1184 read from it.
     */
    private ResourceArchive2 questFile = null;
    private int questId = -1;
    /**
     * SpriteAnimations loaded by opcode 231. clearState stops them and empties the vector.
     */
    private Vector playedEffects = new Vector();
    /**
     * Item definitions already resolved. pendingItems holds load requests not yet finished, and
     * pendingOpcode is the item opcode that processItemQueue will run once its items resolve.
     */
    private Vector itemList = new Vector();
    private Vector pendingItems = new Vector();
    private int pendingOpcode = -1;
    /**
     * Parallel vectors: scriptNames at index i names the archive held at index i of scriptFiles.
     * processTalkQueue fills both from finished loads.
     */
    private Vector scriptFiles = new Vector();
    private Vector scriptNames = new Vector();
    /**
     * LoadRequests queued by preloadScript. processTalkQueue moves each one out once its archive
     * is set.
     */
    private Vector pendingLoads = new Vector();
    /**
     * Opcode 93, 94 or 293 waiting for processTalkQueue to build a creature. -1 means none.
     */
    private int pendingDialogOp = -1;
    /**
     * Locale set by opcode 1181 and passed to the model, texture and pet-model loads.
     */
    private int locale = 0;
    /**
     * Pets loaded for this script, the pet loads still pending, and the opcode (268) waiting on
     * them.
     */
    private Vector pets = new Vector();
    private Vector pendingPets = new Vector();
    private int pendingPetOp = -1;
    /**
     * Child scenes created by opcode 253. Update steps them and removes each one whose script has
     * ended.
     */
    private ScriptScene[] children = new ScriptScene[0];
    /**
     * Name given to a child by opcode 253. Opcode 254 removes every child whose name matches.
     */
    public String name = "";
    /**
     * Debug movement step. It cycles 1, 2, 4, 8, 16 and scales the camera, heading and position
     * changes.
     */
    private int moveStep = 16;
    /**
     * Rectangles drawn every frame by updateEffects, one row of six ints each. Opcode 280 adds a
     * row and opcode 281 drops them all.
     */
    private int[][] overlays = (int[][]) null;
    /**
     * Colour stored in each new overlay row. Opcode 282 sets it; it starts as opaque black.
     */
    private int overlayColor = Graphics.rgba(0, 0, 0, 255);
    /**
     * When false (opcode 287), showOverlay and showWait leave currentScene as it is, so the script
     * does not wait for the fade.
     */
    private boolean autoSetScene = true;
    /**
     * Menu the script waits on, set by opcodes 20002 and 20004. menuWaitMode picks what update
     * waits for.
     */
    private ConstMenu menu = null;
    /**
     * Constants equal to the menuWaitMode values 0 and 1. The switch in update uses the literal
     * values.
     */
    private final int menuWaitSelect;
    private final int menuWaitClose;
    /**
     * Input.lastKey captured when a menu selection is made. Opcode 1157 returns it to the script.
     */
    private int lastSelectKey;
    /**
     * Arena request stored by opcodes 1147 and 1152 when the script asks to wait. Update blocks
     * until isDone, then clears it.
     */
    private CommandRecord pendingCommand;
    /**
     * Set by opcode 1198. While it is true, update calls step again within one pass, skipping the
     * waiting gates between steps.
     */
    private boolean repeatStep;
    /**
     * When false, every window that closes clears the title through Dimens.setTitle. startScript
     * and opcode 1199 set it to true.
     */
    private boolean keepCaption;
    /**
     * Set by opcode 1200. Update draws FocusManager.queuedLines each frame until drawQueued
     * returns false.
     */
    private boolean showingQueuedLines;
    /**
     * Frames to skip, set by opcode 20060. Each update spends one frame and breaks before the
     * script steps.
     */
    private int delayFrames;
    /**
     * Strings from table 32. Row 0 is the download notice, row 1 holds the three confirm texts of
     * opcode 70, row 2 the failure notice and row 3 the dialog label.
     */
    private String[][] savedActive;
    private WorldScreen game;
    public ListStyle textPanelAlt;
    public ScrollingText dialogBox;
    /**
     * Null for a root scene. clearState and startScript do their global work only when it is null.
     */
    private ScriptScene parent;

    /**
     * Takes the sub label and the scroll text from the given screen, so every scene on one screen,
     * children included, writes to the same dialog box.
     */
    public ScriptScene(ScriptScene parent, WorldScreen game) {
        this.menuWaitSelect = 0;
        this.menuWaitClose = 1;
        this.lastSelectKey = 0;
        this.pendingCommand = null;
        this.repeatStep = false;
        this.keepCaption = true;
        this.showingQueuedLines = false;
        this.delayFrames = 0;
        this.savedActive = StringTable.getStrings(32);
        this.game = game;
        this.textPanelAlt = game.subLabel;
        this.dialogBox = game.scrollText;
        this.parent = parent;
    }

    /**
     * Linear search of scriptNames that returns the matching archive, or null when no load with
     * that name has finished.
     */
    private FileSource findScriptFile(String name) {
        for (int i = 0; i < this.scriptFiles.size(); ++i) {
            if (((String) this.scriptNames.elementAt(i)).equals(name)) {
                return (FileSource) this.scriptFiles.elementAt(i);
            }
        }

        return null;
    }

    /**
     * Returns a new Callback for the creature. It replaces the creature's existing slot, or takes
     * the first null slot, or grows the array by one slot. Example: with [A, B] full, a call for C
     * grows the array to three slots and writes slot 2.
     */
    private Callback findOrCreateDialog(String text, Creature creature) {
        if (this.dialogs == null) {
            this.dialogs = new Callback[1];
        }

        int slot = -1;

        for (int i = 0; i < this.dialogs.length; ++i) {
            if (this.dialogs[i] != null && this.dialogs[i].creature == creature) {
                slot = i;
                break;
            }
        }

        if (slot < 0) {
            for (int i = 0; i < this.dialogs.length; ++i) {
                if (this.dialogs[i] == null) {
                    slot = i;
                    break;
                }
            }
        }

        if (slot < 0) {
            slot = this.dialogs.length;
            Callback[] grown = new Callback[slot + 1];
            System.arraycopy(this.dialogs, 0, grown, 0, slot);
            this.dialogs = grown;
        }

        // Text comes from the loaded quest archive when there is one, otherwise from the field's
        // text source.
        FileSource source = this.questFile != null ? this.questFile : FieldScene.instance.textSource;
        this.dialogs[slot] = new Callback(creature, text, source);
        return this.dialogs[slot];
    }

    /**
     * Stores a new Tween in the first slot that is null or whose ticks have run out, growing the
     * array by one when none is free. The array starts with two slots.
     */
    private Tween createMove(Creature creature) {
        if (this.moves == null) {
            this.moves = new Tween[2];
        }

        int i;
        // Stops at the first slot that is empty or finished. Running tweens keep their slots.
        for (i = 0; i < this.moves.length && this.moves[i] != null && this.moves[i].remainingTicks > 0; ++i) {
        }

        if (i >= this.moves.length) {
            i = this.moves.length;
            Tween[] grown = new Tween[i + 1];
            System.arraycopy(this.moves, 0, grown, 0, i);
            this.moves = grown;
        }

        this.moves[i] = new Tween(creature);
        return this.moves[i];
    }

    /**
     * Returns the running tween for this creature and mode, or null. The position opcodes pass
     * mode 1; configureTalk and resetTalk pass mode 6 to stop a talk tween.
     */
    private Tween findMove(Creature creature, int mode) {
        if (this.moves != null) {
            for (int i = 0; i < this.moves.length; ++i) {
                if (this.moves[i] != null && this.moves[i].actor == creature && this.moves[i].mode == mode && this.moves[i].remainingTicks > 0) {
                    return this.moves[i];
                }
            }
        }

        return null;
    }

    /**
     * Disposes the child, then builds an array one shorter without it. Callers decrement their
     * loop index so the next child is not skipped.
     */
    private void removeChild(int index) {
        this.children[index].dispose();
        this.children = (ScriptScene[]) ArrayUtil.remove(new ScriptScene[this.children.length - 1], this.children, this.children[index]);
    }

    /**
     * Starts quest id as a mission when flag is 1 and as a quest otherwise. It passes the loaded
     * archive only when questId matches, then reloads the active quest entries.
     */
    private void playSound(int id, int flag) {
        ResourceArchive2 archive = null;
        if (this.questId == id) {
            archive = this.questFile;
        }

        if (flag == 1) {
            QuestManager.instance.startMission(id, archive);
        } else {
            QuestManager.instance.startQuest(id, archive);
        }

        QuestEntry.reloadActiveQuests();
    }

    /**
     * Replaces any current fade box with a new one that shows the given duration and colour. It
     * becomes currentScene unless autoSetScene is off.
     */
    private void showOverlay(int duration, int red, int green, int blue, int alpha) {
        if (this.messageBox != null) {
            this.game.root.removeChild(this.messageBox);
        }

        this.createWindow();
        this.messageBox.setDuration(duration);
        // Packs the colour as ARGB. Because & binds before |, only blue is masked, so the other
        // channels must already lie in 0 to 255. Example: (0, 0, 0, 255) gives opaque black,
        // 0xFF000000.
        this.messageBox.color = alpha << 24 | red << 16 | green << 8 | blue & 0xff;
        this.messageBox.show();
        if (this.autoSetScene) {
            this.currentScene = this.messageBox;
        }
    }

    /**
     * Writes a rectangle into the first free row of overlays, growing the array by a row when
     * needed. Type 0 is filled and any other type is outlined.
     */
    private void addOverlayRect(int x, int y, int width, int height, int type, int color) {
        if (this.overlays == null) {
            this.overlays = new int[2][6];
        }

        int i;
        for (i = 0; i < this.overlays.length && this.overlays[i] != null; ++i) {
        }

        if (i >= this.overlays.length) {
            i = this.overlays.length;
            int[][] grown = new int[i + 1][6];
            System.arraycopy(this.overlays, 0, grown, 0, i);
            this.overlays = grown;
        }

        // Row layout is x, y, width, height, colour, type, which is the order updateEffects reads.
        this.overlays[i][0] = x;
        this.overlays[i][1] = y;
        this.overlays[i][2] = width;
        this.overlays[i][3] = height;
        this.overlays[i][4] = color;
        this.overlays[i][5] = type;
    }

    /**
     * Uses the archive of an active quest when QuestManager already holds its data. Otherwise it
     * starts loading the quest's zip through loadScriptFile, with preload choosing whether the
     * message window is shown first.
     */
    private void loadQuest(int questId, boolean preload) {
        QuestManager list = QuestManager.instance;

        int i = 0;
        while (true) {
            if (i < list.questIds.length) {
                // Skips quests that are inactive or have a different id. Reaching the matching
                // entry without data falls through to the -1 case below.
                if (!list.active[i] || list.questIds[i] != questId) {
                    ++i;
                    continue;
                }

                if (list.questData[i] != null) {
                    this.questId = questId;
                    this.questFile = (ResourceArchive2) list.questData[i];
                    break;
                }
            }

            // Reached when the scan passes the end or the matching quest has no data. -1 tells the
            // code below to load the file.
            i = -1;
            break;
        }

        if (i < 0) {
            this.questId = questId;
            this.loadScriptFile("quest/q" + DigitRenderer.padNumber(questId, 4) + ".zip", preload);
        }

    }

    /**
     * Sets a numeric talk value on the creature's dialog. Opcodes 115 to 117 pass the flag pairs
     * (false, false), (false, true) and (true, false).
     */
    private void configureTalk(Creature creature, int value, boolean flag0, boolean flag1) {
        this.configureTalk(creature, false, value, (String) null, flag0, flag1);
    }

    /**
     * Named-text variant of configureTalk, used by opcodes 121 to 123 with the same flag pairs.
     */
    private void startNamedTalk(Creature creature, String text, boolean flag0, boolean flag1) {
        this.configureTalk(creature, true, 0, text, flag0, flag1);
    }

    /**
     * Gives the creature's dialog either text or a value, stores flag0 on dialog.flag, and, if
     * flag1 is set, makes the script wait until that dialog finishes. It also cuts short any
     * running mode-6 tween for the creature.
     */
    private void configureTalk(Creature creature, boolean useName, int value, String text, boolean flag0, boolean flag1) {
        Callback dialog = this.findDialog(creature);
        if (useName) {
            dialog.setText(text);
        } else {
            dialog.setValue(value);
        }

        dialog.flag = flag0;
        if (flag1) {
            this.activeDialog = dialog;
        }

        Tween move = this.findMove(creature, 6);
        if (move != null) {
            move.remainingTicks = 0;
        }

    }

    /**
     * Optionally resets the creature's dialog, always clears its flag, optionally makes the script
     * wait on it, and stops any running mode-6 tween.
     */
    private void resetTalk(Creature creature, boolean resetDialog, boolean flag) {
        Callback dialog = this.findDialog(creature);
        if (resetDialog) {
            dialog.reset();
        }

        dialog.flag = false;
        if (flag) {
            this.activeDialog = dialog;
        }

        Tween move = this.findMove(creature, 6);
        if (move != null) {
            move.remainingTicks = 0;
        }

    }

    /**
     * Queues a load for a named archive unless one with that name has already finished or a
     * pending request already has its archive. Type 0 loads a model, 1 a texture, 2 a pet by
     * registry id, and 3 a pet model under the path prefix pet/name/name_.
     */
    private void preloadScript(String name, int type) {
        if (this.findScriptFile(name) == null) {
            for (int i = 0; i < this.pendingLoads.size(); ++i) {
                LoadRequest pending = (LoadRequest) this.pendingLoads.elementAt(i);
                if (pending.archive != null && pending.name.equals(name)) {
                    return;
                }
            }

            LoadRequest request = null;
            TuusinManager.instance.reset();
            switch (type) {
                case 0:
                    request = Session.loadModel(name, this.locale);
                    break;
                case 1:
                    request = Session.loadTexture(name, this.locale);
                    break;
                case 2:
                    request = Session.loadPet(PetRegistry.idOf(name));
                    break;
                case 3:
                    request = Session.loadPetModel("pet/" + name + "/" + name + "_", name, this.locale);
                    break;
                default:
                    break;
            }

            // processTalkQueue later moves the request's archive into scriptFiles.
            this.pendingLoads.addElement(request);
        }
    }

    /**
     * With download true, shows the savedActive[0] window first and leaves the download to update
     * once the window closes. Otherwise it starts the download now. Either way update turns the
     * finished data into questFile.
     */
    private void loadScriptFile(String path, boolean download) {
        if (download) {
            this.currentScene = this.game.showMessageWindow(this.savedActive[0], true);
            this.pendingScreen = true;
            this.pendingScript = path;
        } else {
            this.pendingLoader = new FileDownloadJob();
            this.pendingLoader.start(path);
        }

    }

    /**
     * Sets showStatus on party members that are dead or idle, and leaves the rest as they are.
     */
    private void setAllFlags(boolean debugMode) {
        NpcSet party = FieldScene.instance.partyList;

        for (int i = 0; i < party.size(); ++i) {
            Creature creature = party.get(i);
            if (creature.isDead || creature.isIdle) {
                creature.showStatus = debugMode;
            }
        }

    }

    /**
     * A special item fails when the stat block is full or already holds its id. With flag true
     * this only checks. With flag false it also uses the item.
     */
    private boolean checkItem(ItemStack item, boolean flag) {
        // A null stack fails without doing anything.
        if (item == null) {
            return false;
        } else if (item.isSpecialItem()) {
            ItemExtra data = (ItemExtra) item.def;
            if (PlayerStatus.instance.entryCount >= PlayerStatus.instance.maxEntries) {
                return false;
            } else if (PlayerStatus.instance.hasEntry(data.id)) {
                return false;
            } else {
                if (!flag) {
                    BattleUtils.useItemAction(item);
                }

                return true;
            }
        } else {
            // Non-special items always pass. Unless only checking, they are used on the player
            // alone.
            if (!flag) {
                BattleUtils.useItemOnTargets(item, new Creature[]{Player.instance});
            }

            return true;
        }
    }

    /**
     * Merges id and amount pairs by id and asks ItemUtil.canAfford about the totals. Example:
     * ["5","2","7","1","5","3"] gives items 5 and 7 with amounts 5 and 1, and used is 2. A
     * trailing unpaired entry is ignored.
     */
    private boolean rewardItems(String[] entries) {
        ItemDef[] items = new ItemDef[entries.length / 2];
        int[] quantities = new int[entries.length / 2];
        int used = 0;

        for (int i = 0; i < entries.length / 2; ++i) {
            int itemId = Integer.parseInt(entries[i * 2]);
            int amount = Integer.parseInt(entries[i * 2 + 1]);
            // Slots fill from the front, so the first empty slot ends the search and takes the new
            // id.
            for (int j = 0; j < items.length; ++j) {
                if (items[j] != null && items[j].id == itemId) {
                    quantities[j] += amount;
                    break;
                }

                if (items[j] == null) {
                    items[j] = this.findItem(itemId);
                    quantities[j] = amount;
                    ++used;
                    break;
                }
            }
        }

        // Slots fill from the front, so the first used entries hold every distinct id.
        ItemDef[] usedItems = new ItemDef[used];
        int[] usedQuantities = new int[used];
        System.arraycopy(items, 0, usedItems, 0, used);
        System.arraycopy(quantities, 0, usedQuantities, 0, used);
        return ItemUtil.canAfford(usedItems, usedQuantities);
    }

    /**
     * Passes arrays through unchanged. Any other value must be a Vector, and its elements are
     * copied into a new array.
     */
    private static Object[] toObjectArray(Object value) {
        if (value instanceof Object[]) {
            return (Object[]) value;
        } else {
            Vector vector = (Vector) value;
            Object[] array = new Object[vector.size()];
            vector.copyInto(array);
            return array;
        }
    }

    /**
     * Blocks the caller until the archive at path downloads and parses. On a parse failure it logs
     * the error and starts the download again, and it calls Toaster.show with the frame time on
     * every pass.
     */
    private FileSource loadScript(String path) {
        FileDownloadJob job = new FileDownloadJob();
        job.start(path);

        // retries until the archive could be read
        while (true) {
            if (job.isFinished()) {
                try {
                    ResourceArchive2 archive = new ResourceArchive2(job.getData());
                    GameLoop.runGc();
                    return archive;
                } catch (Exception e) {
                    e.printStackTrace();
                    GameLoop.log(Messages.getMessage(418), e);
                    job = new FileDownloadJob();
                    job.start(path);
                }
            }

            Toaster.show(GameLoop.frameMs);
        }
    }

    /**
     * Returns the creature's dialog and creates an empty one when none exists, so callers can use
     * the result without a null check.
     */
    private Callback findDialog(Creature creature) {
        if (this.dialogs != null) {
            for (int i = 0; i < this.dialogs.length; ++i) {
                if (this.dialogs[i] != null && this.dialogs[i].creature == creature) {
                    return this.dialogs[i];
                }
            }
        }

        return this.findOrCreateDialog((String) null, creature);
    }

    /**
     * Handles the confirm opened by opcode 70. Selection 0 starts the pending quest and reopens
     * the dialog box; 1 sets the flag false; any other value leaves the flag alone. Every path
     * clears pendingChoice.
     */
    private void handleChoice(int selection) {
        if (selection == 0) {
            boolean prevStateChanged;
            // Ids 5001 to 6000 start as missions. Other ids start as quests only while
            // QuestManager reports a mission; otherwise a notice is shown and the flag is set
            // false.
            if (5001 <= this.pendingChoice && this.pendingChoice <= 6000) {
                this.playSound(this.pendingChoice, 1);
                prevStateChanged = true;
            } else if (QuestManager.instance.hasMission()) {
                this.playSound(this.pendingChoice, 0);
                prevStateChanged = true;
            } else {
                this.currentScene = this.game.showNotice(this.savedActive[2][0]);
                this.scriptContext.setFlag(false);
                prevStateChanged = false;
            }

            // A started quest shows the dialog box with the savedActive[3][0] label and makes the
            // script wait for confirm through chatPending.
            if (prevStateChanged) {
                this.dialogBox.setText((String) null, this.textColor);
                this.dialogBox.setLabel(this.savedActive[3][0], Display2.titleColor);
                this.dialogBox.show();
                this.chatPending = true;
                this.dialogBox.waiting = true;
                this.scriptContext.setFlag(true);
            }
        } else if (selection == 1) {
            this.scriptContext.setFlag(false);
        }

        this.pendingChoice = -1;
    }

    /**
     * Queues a pet load unless the pet is already known or a request with that id already has its
     * pet.
     */
    private void preloadPet(int id) {
        if (this.findPet(id) == null) {
            for (int i = 0; i < this.pendingPets.size(); ++i) {
                LoadRequest request = (LoadRequest) this.pendingPets.elementAt(i);
                if (request.pet != null && request.id == id) {
                    return;
                }
            }

            TuusinManager.instance.reset();
            this.pendingPets.addElement(Session.loadPet(id));
        }
    }

    /**
     * Looks in this script's pets first, then falls back to PetRegistry.
     */
    private PetData findPet(int id) {
        for (int i = 0; i < this.pets.size(); ++i) {
            PetData pet = (PetData) this.pets.elementAt(i);
            if (id == pet.id) {
                return pet;
            }
        }

        return PetRegistry.instance.find(id);
    }

    /**
     * Captures the field camera and Creature.speedScale so that restoreState can put them back at
     * the end of a root script.
     */
    private void saveState() {
        if (!instance.headless) {
            Camera view = Camera.instance;
            this.savedZoom = view.zoomSetting;
            this.savedPitch = view.pitch;
            this.savedYaw = view.yaw;
            this.savedFov = Camera.instance.fieldOfView;
            this.savedFlagA = view.autoRotate;
            this.savedFlagB = view.followTarget;
            this.savedFlagC = view.clampEnabled;
            this.savedSpeed = Creature.speedScale;
        }
    }

    private void restoreState() {
        if (!instance.headless) {
            Camera view = Camera.instance;
            // Points the camera 1.18 units above the player's position, the same height
            // restoreCamera uses.
            view.target.set(Player.instance.position.getX(), Player.instance.position.getY() + 1.18F, Player.instance.position.getZ());
            view.zoomSetting = this.savedZoom;
            view.pitch = this.savedPitch;
            view.yaw = this.savedYaw;
            Camera.instance.fieldOfView = this.savedFov;
            view.autoRotate = this.savedFlagA;
            view.followTarget = this.savedFlagB;
            view.clampEnabled = this.savedFlagC;
            view.saveState();
            view.lookAt();
            Creature.speedScale = this.savedSpeed;
        }
    }

    /**
     * Resolves an item without a download when it can: from the loaded list, then from the
     * inventory container, then from QuestEntry. Only when none has it does it queue a Session
     * load. Ids already resolved or already pending are skipped.
     */
    private void preloadItem(int itemId) {
        if (this.findItem(itemId) == null) {
            for (int i = 0; i < this.pendingItems.size(); ++i) {
                LoadRequest request = (LoadRequest) this.pendingItems.elementAt(i);
                if (request.item != null && itemId == request.item.id) {
                    return;
                }
            }

            for (int i = 0; i < Game2.instance.container.size(); ++i) {
                if (itemId == Game2.instance.container.getItem(i).def.id) {
                    this.itemList.addElement(Game2.instance.container.getItem(i).def);
                    return;
                }
            }

            ItemDef item = QuestEntry.findItem(itemId);
            if (item != null) {
                this.itemList.addElement(item);
                return;
            }

            this.pendingItems.addElement(Session.loadItem(itemId));
        }
    }

    /**
     * Searches only the items resolved for this script, so ids not yet preloaded return null.
     */
    private ItemDef findItem(int itemId) {
        for (int i = 0; i < this.itemList.size(); ++i) {
            ItemDef item = (ItemDef) this.itemList.elementAt(i);
            if (itemId == item.id) {
                return item;
            }
        }

        return null;
    }

    /**
     * Per-frame work: the debug overlay, the camera, tweens, dialogs, the timer that feeds
     * BgmPlayer.setVolume, and the overlay rectangles. Update calls it every frame a script runs,
     * including the frame its pc goes negative.
     */
    private void updateEffects() {
        this.updateDebug();
        if (!this.headless && this.camera != null) {
            this.camera.refresh();
            this.camera.update(GameLoop.frameMs);
        }

        if (this.moves != null) {
            for (int i = 0; i < this.moves.length; ++i) {
                if (this.moves[i] != null) {
                    this.moves[i].update();
                    // Finished tweens are nulled so that createMove can reuse their slots.
                    if (this.moves[i].remainingTicks <= 0) {
                        this.moves[i] = null;
                    }
                }
            }
        }

        if (this.dialogs != null) {
            for (int i = 0; i < this.dialogs.length; ++i) {
                if (this.dialogs[i] != null) {
                    this.dialogs[i].update();
                }
            }
        }

        // The passed value grows with elapsed when counting up and shrinks when counting down,
        // scaled to layoutWidth. Example: total 1000, elapsed 250 after this frame, layoutWidth
        // 240, counting up gives 250 * 240 / 1000 = 60.
        if (this.timerTotal >= 0) {
            int volume;
            // At the end the timer switches off and sends its final value: the full layoutWidth
            // when counting up, 0 when counting down.
            if (this.elapsed >= this.timerTotal) {
                this.timerTotal = -1;
                if (this.countUp) {
                    volume = GameSettings.instance.layoutWidth;
                } else {
                    volume = 0;
                }
            } else {
                this.elapsed += GameLoop.frameMs;
                int progress = this.countUp ? this.elapsed : this.timerTotal - this.elapsed;
                // A total of 0 sends 0, which keeps the division away from zero.
                if (this.timerTotal > 0) {
                    volume = progress * GameSettings.instance.layoutWidth / this.timerTotal;
                } else {
                    volume = 0;
                }
            }

            BgmPlayer.instance.setVolume(volume);
        }

        if (this.overlays != null) {
            for (int i = 0; i < this.overlays.length; ++i) {
                if (this.overlays[i] != null) {
                    GameLoop.instance.graphics.setColor(this.overlays[i][4]);
                    if (this.overlays[i][5] == 0) {
                        GameLoop.instance.graphics.fillRect(this.overlays[i][0], this.overlays[i][1], this.overlays[i][2], this.overlays[i][3]);
                    } else {
                        GameLoop.instance.graphics.drawRect(this.overlays[i][0], this.overlays[i][1], this.overlays[i][2], this.overlays[i][3]);
                    }
                }
            }
        }

    }

    /**
     * Active only with Flags.flagTwo. Pressing 21 and 22 together toggles debug mode. With
     * the menu closed, 22 doubles the step and 21 opens a creature picker. The direction keys then
     * steer the picked creature or, when none is picked, the scene camera.
     */
    private void updateDebug() {
        // Cleared only when the direction keys ask for no movement.
        boolean moving = true;
        if (Flags.flagTwo) {
            if (Input.instance.isPressed(21) && Input.instance.isPressed(22)) {
                this.debugMode = !this.debugMode;
            }

            if (this.debugMode && this.debugMenu == null) {
                if (Input.instance.isPressed(22)) {
                    // Doubles the step and wraps past 16 back to 1. Starting from 16, the first
                    // press gives 1, then 2, 4, 8 and 16.
                    this.moveStep *= 2;
                    if (this.moveStep > 16) {
                        this.moveStep = 1;
                    }
                }

                // The picker's first entry is a message string rather than a creature label, so
                // choosing it clears debugTarget in onChange.
                if (Input.instance.isPressed(21) && this.debugMenu == null) {
                    Vector creatures = FieldScene.instance.getNpcList();
                    Object[] entries = new Object[creatures.size() + 1];
                    entries[0] = Messages.getMessage(551);

                    for (int i = 0; i < creatures.size(); ++i) {
                        TextLabel label = new TextLabel(((Creature) creatures.elementAt(i)).displayName + ":" + ((Creature) creatures.elementAt(i)).label);
                        label.userData = creatures.elementAt(i);
                        entries[i + 1] = label;
                    }

                    this.debugMenu = new SelectionList(entries, Display2.panelStyle);
                    this.debugMenu.closeOnSelect = true;
                    this.debugMenu.setListener(this);
                    this.game.root.addChild(this.debugMenu);
                    this.debugMenu.show();
                }

                // Vertical keys 4 and 5 move this point, whether it is the picked creature's
                // position or the camera position.
                Vec3 target;
                if (this.debugTarget != null) {
                    if (Input.instance.isHeld(7)) {
                        this.debugTarget.heading += (float) this.moveStep * 1.0F;
                    }

                    if (Input.instance.isHeld(9)) {
                        this.debugTarget.heading -= (float) this.moveStep * 1.0F;
                    }

                    target = this.debugTarget.position;
                    GameLoop.instance.graphics.setColor(Graphics.rgb(0, 255, 255));
                    GameLoop.instance.graphics.drawString(this.debugTarget.displayName + ":" + this.debugTarget.label, 2, 30);
                    GameLoop.instance.graphics.drawString("(" + this.debugTarget.position.getX() + ", " + this.debugTarget.position.getY() + ", " + this.debugTarget.position.getZ() + ")", 2, 45);
                    GameLoop.instance.graphics.drawString(Messages.getMessage(552) + this.debugTarget.heading, 2, 60);
                } else if (this.camera != null) {
                    if (Input.instance.isHeld(1)) {
                        this.camera.pitch += (float) this.moveStep * 1.0F;
                    }

                    if (Input.instance.isHeld(8)) {
                        this.camera.pitch -= (float) this.moveStep * 1.0F;
                    }

                    if (Input.instance.isHeld(7)) {
                        this.camera.yaw += (float) this.moveStep * 1.0F;
                    }

                    if (Input.instance.isHeld(9)) {
                        this.camera.yaw -= (float) this.moveStep * 1.0F;
                    }

                    if (Input.instance.isHeld(10)) {
                        this.camera.zoom += (float) this.moveStep * 0.1F;
                    }

                    if (Input.instance.isHeld(11)) {
                        this.camera.zoom -= (float) this.moveStep * 0.1F;
                    }

                    target = this.camera.position;
                } else {
                    target = null;
                }

                if (target != null) {
                    if (Input.instance.isHeld(4)) {
                        target.setY(target.getY() + (float) this.moveStep * 0.1F);
                    }

                    if (Input.instance.isHeld(5)) {
                        target.setY(target.getY() - (float) this.moveStep * 0.1F);
                    }

                    // The camera yaw is the base direction for movement. Key 19 turns it by 180,
                    // and keys 16 and 18 by plus and minus 90.
                    float angle = this.camera.yaw;
                    // key 17 moves along the camera direction without turning
                    if (!Input.instance.isHeld(17)) {
                        if (Input.instance.isHeld(19)) {
                            angle += 180.0F;
                        } else if (Input.instance.isHeld(16)) {
                            angle += 90.0F;
                        } else if (Input.instance.isHeld(18)) {
                            angle -= 90.0F;
                        } else {
                            moving = false;
                        }
                    }

                    // Steps along the angle by 0.1 times moveStep. Example: yaw 0 with step 16
                    // adds 1.6 to z and nothing to x.
                    if (moving) {
                        target.setX(target.getX() + MathUtil.sin(angle) * 0.1F * (float) this.moveStep);
                        float z = target.getZ();
                        target.setZ(MathUtil.cos(angle) * 0.1F * (float) this.moveStep + z);
                    }
                }

                // Draws the current step size at the top right of the screen.
                GameLoop.instance.graphics.setColor(Graphics.rgb(255, 0, 255));
                String text = ArrayUtil.format(Messages.getMessage(557), "$1", this.moveStep);
                GameLoop.instance.graphics.drawString(text, Display3.getWidth() - Display2.font.stringWidth(text) - 2, Display2.font.getHeight() + 1);
            }
        }

    }

    /**
     * Keeps an existing fade box, or creates and shows one, then sets its duration and closes it.
     * It becomes currentScene unless autoSetScene is off.
     */
    private void showWait(int duration) {
        if (this.messageBox == null) {
            this.createWindow();
            this.messageBox.show();
        }

        this.messageBox.setDuration(duration);
        this.messageBox.close();
        if (this.autoSetScene) {
            this.currentScene = this.messageBox;
        }
    }

    /**
     * Puts the script camera at the player plus 1.18 in height, with the angles, zoom and field of
     * view that saveState captured or that opcode 146 changed.
     */
    private void restoreCamera() {
        this.camera.position.set(Player.instance.position.getX(), Player.instance.position.getY() + 1.18F, Player.instance.position.getZ());
        this.camera.yaw = this.savedYaw;
        this.camera.pitch = this.savedPitch;
        this.camera.zoom = this.savedZoom;
        this.camera.fov = this.savedFov;
        this.camera.refresh();
    }

    /**
     * Moves finished archive loads into scriptFiles, then builds the creature for pendingDialogOp
     * once argument 0's archive is loaded or no load for it is pending. It returns false while the
     * archive is still loading, and update keeps waiting.
     */
    private boolean processTalkQueue() {
        boolean done = false;
        Enumeration requests = this.pendingLoads.elements();

        while (requests.hasMoreElements()) {
            LoadRequest request = (LoadRequest) requests.nextElement();
            ResourceArchive2 archive = request.archive;
            if (archive != null) {
                this.scriptFiles.addElement(archive);
                this.scriptNames.addElement(request.name);
                this.pendingLoads.removeElement(request);
            }
        }

        String name = this.scriptContext.readString(0);
        boolean loaded = this.findScriptFile(name) != null;
        // set when the file is neither loaded nor still being loaded
        boolean missing;
        // Missing means not loaded and not queued. The creature then falls back to the default
        // loaders below.
        if (!loaded) {
            missing = true;
            for (int i = 0; i < this.pendingLoads.size(); ++i) {
                if (((LoadRequest) this.pendingLoads.elementAt(i)).name.equals(name)) {
                    missing = false;
                    break;
                }
            }
        } else {
            missing = false;
        }

        // Opcode 93 loads a mob, 94 an NPC motion and 293 a pet motion under pet/name/name_, each
        // from the archive when loaded and from the defaults otherwise.
        if (loaded || missing) {
            Creature creature = BattleUtils.createNpc();
            switch (this.pendingDialogOp) {
                case 93:
                    if (missing) {
                        creature.loadDefault(name);
                    } else {
                        creature.loadMob(this.findScriptFile(name), name);
                    }
                    break;
                case 94:
                    if (missing) {
                        creature.loadNpcMotionDefault(name);
                    } else {
                        creature.loadNpcMotion(this.findScriptFile(name), name);
                    }
                    break;
                case 293:
                    String prefix;
                    if (missing) {
                        prefix = "pet/" + name + "/" + name + "_";
                        creature.loadMotion(FileSource.root, prefix, name, true);
                    } else {
                        prefix = "pet/" + name + "/" + name + "_";
                        creature.loadMotion(this.findScriptFile(name), prefix, name, true);
                    }
                    break;
                default:
                    break;
            }

            // The new creature becomes the opcode's result, and clearing the op lets the script
            // continue.
            this.scriptContext.setResult(creature);
            this.pendingDialogOp = -1;
            done = true;
        }

        return done;
    }

    /**
     * Registers finished pet loads with PetRegistry and keeps them for this script. It reports
     * ready once the pet named by argument 0 can be found.
     */
    private boolean processPetQueue() {
        Enumeration requests = this.pendingPets.elements();

        while (requests.hasMoreElements()) {
            LoadRequest request = (LoadRequest) requests.nextElement();
            PetData pet = request.pet;
            if (pet != null) {
                PetRegistry.instance.register(pet);
                this.pets.addElement(pet);
                this.pendingPets.removeElement(request);
            }
        }

        if (this.findPet(PetRegistry.idOf(this.scriptContext.readString(0))) != null) {
            this.pendingPetOp = -1;
            return true;
        } else {
            return false;
        }
    }

    /**
     * Collects finished item loads, then runs the waiting item opcode once its items resolve. It
     * returns false to keep update waiting.
     */
    private boolean processItemQueue() {
        Enumeration requests = this.pendingItems.elements();

        while (requests.hasMoreElements()) {
            LoadRequest request = (LoadRequest) requests.nextElement();
            ItemDef item = request.item;
            if (item != null) {
                this.itemList.addElement(item);
                this.pendingItems.removeElement(request);
            }
        }

        boolean ready;
        // Opcode 188 needs every listed id resolved, and the first miss stops the check. The other
        // opcodes need only the id in argument 0.
        switch (this.pendingOpcode) {
            case 188:
                String[] entries = this.scriptContext.readStrings(0);
                ready = false;

                for (int i = 0; i < entries.length / 2; ++i) {
                    if (this.findItem(Integer.parseInt(entries[i * 2])) != null) {
                        ready = true;
                    } else {
                        ready = false;
                    }

                    if (!ready) {
                        break;
                    }
                }
                break;
            default:
                ready = this.findItem(this.scriptContext.intArg(0)) != null;
                break;
        }

        // 182 and 1192 add items, 183 removes stacks, 187 checks a count, 188 runs rewardItems,
        // 221 and 222 drop or remove items, 277 returns an item's value, and 1190 and 1191 run
        // checkItem.
        if (ready) {
            switch (this.pendingOpcode) {
                case 182:
                    Game2.instance.addItems(this.findItem(this.scriptContext.intArg(0)), this.scriptContext.intArg(1), this.scriptContext.script.questId, true);
                    Sound.instance.play("se_getitem");
                    break;
                case 183:
                    Game2.instance.removeStacks(this.findItem(this.scriptContext.intArg(0)), this.scriptContext.intArg(1), this.scriptContext.script.questId);
                    break;
                case 187:
                    this.scriptContext.setResult(Game2.instance.container.countOf(this.findItem(this.scriptContext.intArg(0))) >= this.scriptContext.intArg(1));
                    break;
                case 188:
                    this.scriptContext.setResult(this.rewardItems(this.scriptContext.readStrings(0)));
                    break;
                case 221:
                    Game2.instance.dropItems(this.findItem(this.scriptContext.intArg(0)), this.scriptContext.intArg(1), this.scriptContext.intArg(2));
                    Sound.instance.play("se_getitem");
                    break;
                case 222:
                    Game2.instance.removeAll(this.findItem(this.scriptContext.intArg(0)), this.scriptContext.intArg(1), this.scriptContext.intArg(2));
                    break;
                case 277:
                    this.scriptContext.setResult(this.findItem(this.scriptContext.intArg(0)).value);
                    break;
                case 1190:
                    ItemStack slot = Game2.instance.container.findById(this.scriptContext.intArg(0));
                    this.scriptContext.setResult(this.checkItem(slot, false));
                    break;
                case 1191:
                    ItemStack equipped = Game2.instance.bankA.findByItemId(this.scriptContext.intArg(0));
                    // A bank stack is only checked; the stack from the container in 1190 is also
                    // used.
                    this.scriptContext.setResult(this.checkItem(equipped, true));
                    break;
                case 1192:
                    Game2.instance.addItems(this.findItem(this.scriptContext.intArg(0)), this.scriptContext.intArg(1), this.scriptContext.script.questId, this.scriptContext.readBool(2));
                    Sound.instance.play("se_getitem");
                    break;
                default:
                    break;
            }

            this.pendingOpcode = -1;
            return true;
        } else {
            return false;
        }
    }

    /**
     * New fade overlay, reported to onChange and attached to the root.
     */
    private void createWindow() {
        this.messageBox = new FadeOverlay();
        this.messageBox.setListener(this);
        this.game.root.addChild(this.messageBox);
    }

    /**
     * Tears down what a run created. Children are cleared and disposed first, effects are stopped,
     * dialog creatures stop talking and all loaded lists are emptied. A root scene then restores
     * the camera, UI, player and pets, releases its hold, and warps when a warp was requested.
     */
    protected void clearState() {
        for (int i = 0; i < this.children.length; ++i) {
            this.children[i].clearState();
            this.children[i].dispose();
        }

        this.children = new ScriptScene[0];
        this.scriptContext = null;
        if (this.playedEffects.size() > 0) {
            for (int i = 0; i < this.playedEffects.size(); ++i) {
                if (this.playedEffects.elementAt(i) instanceof SpriteAnimation) {
                    ((SpriteAnimation) this.playedEffects.elementAt(i)).stop();
                }
            }
            this.playedEffects.removeAllElements();
        }

        this.questFile = null;
        this.questId = -1;
        if (this.messageBox != null) {
            // The fade box itself is not removed here. Dropping keepAlive leaves it to finish and
            // report action 5 to onChange.
            this.messageBox.keepAlive = false;
        }

        if (this.dialogs != null) {
            for (int i = 0; i < this.dialogs.length; ++i) {
                if (this.dialogs[i] != null) {
                    this.dialogs[i].creature.talking = false;
                }
            }
        }

        this.dialogs = null;
        this.moves = null;
        this.scriptFiles.removeAllElements();
        this.scriptNames.removeAllElements();
        this.pendingLoads.removeAllElements();
        this.pets.removeAllElements();
        this.pendingPets.removeAllElements();
        this.itemList.removeAllElements();
        this.pendingItems.removeAllElements();
        EventLog.instance.clear();
        EffectLayer.layers[0].clear();
        // Only the root restores global state, so ending a child script leaves the camera and
        // player untouched.
        if (this.parent == null) {
            this.camera = null;
            Camera.instance.walkable = true;
            this.restoreState();
            this.dialogBox.setText((String) null, this.textColor);
            if (this.textPanelAlt.isShowing()) {
                this.textPanelAlt.setText((String) null);
                this.textPanelAlt.dismiss();
                // Hiding the alt panel also pauses the game, as opcode 51 does.
                this.game.setPaused(true);
            }

            if (this.textPanel != null) {
                this.game.root.removeChild(this.textPanel);
                this.textPanel = null;
            }

            FocusManager.instance.clear();
            Player.instance.showStatus = true;
            Player.instance.health = 100.0F;
            if (this.forceReset) {
                this.forceReset = false;
                this.setAllFlags(true);
            }

            for (int i = 0; i < PetManager.instance.activePets.length; ++i) {
                PetManager.instance.activePets[i].setVisible(true);
            }

            // Releases SaveData.INSTANCE, pairing with the hold made by startScript.
            TuusinManager.instance.release(SaveData.INSTANCE);
            if (this.exitRequested) {
                ErrorReporter.leave();
            }

            // For eight idle frames skipInput stays set; update counts fadeFrames down once no
            // script runs.
            this.fadeFrames = 8;
            this.skipInput = true;
            GameLoop.runGc();
            this.showingQueuedLines = false;
            Session.clear();
            // Warps last, after every other part of the state has been restored.
            if (this.warpId >= 0) {
                WarpHandler.instance.warp(GameLoop.instance, Player.instance, this.warpId, this.warpFlag, this.warpLabel);
            }

        }
    }

    @Override
    public void onChange(Component component, int action, int value) {
        // Action 5 from the fade box or the debug menu detaches it. Action 1 from the debug menu
        // picks the target.
        if (component == this.messageBox && action == 5) {
            this.game.root.removeChild(this.messageBox);
            this.messageBox = null;
        }

        if (component == this.debugMenu) {
            if (action == 1) {
                Object selected = this.debugMenu.getValue();
                if (selected instanceof TextLabel) {
                    this.debugTarget = (Creature) ((TextLabel) selected).userData;
                } else {
                    this.debugTarget = null;
                }
            }

            if (action == 5) {
                this.game.root.removeChild(this.debugMenu);
                this.debugMenu = null;
            }
        }

    }

    /**
     * Ignored while a script is running. A root scene closes the mail screen if it is selected,
     * resets the dialog box, saves the camera, locks walking, creates the script camera and
     * registers itself with the step manager, so that update runs each frame.
     */
    public void startScript(ScriptModule file, String entry, Object[] extra) {
        if (this.scriptContext == null) {
            this.scriptContext = new MenuItem();
            this.script = file;
            this.scriptContext.setArgs(extra);
            this.scriptContext.init(this, null, this.script, entry);
            this.warpId = -1;
            // Clears the warp state left over from an earlier run.
            this.warpLabel = "";
            if (this.parent == null) {
                if (this.game.root.getSelectedChild() == this.game.mailScreen) {
                    this.game.mailScreen.close();
                }

                this.textColor = Display2.WHITE;
                this.dialogBox.setText((String) null, this.textColor);
                this.dialogBox.clear();
                this.dialogBox.scrollSpeed = 2.0F;
                this.keepCaption = true;
                this.saveState();
                Creature.speedScale = Creature.defaultSpeedScale;
                Camera.instance.walkable = false;
                this.camera = new FieldCamera();
                // The new camera copies the saved view unless the shared instance is headless.
                if (!instance.headless) {
                    this.restoreCamera();
                }

                Player.instance.setFrame(Player.instance.resolveName("Idle Normal"));
                // Held until clearState releases it. Opened screens release it and hold it again
                // around their lifetime through pendingBlock.
                TuusinManager.instance.hold(SaveData.INSTANCE);
                // Children are not registered and run only inside their parent's update.
                GameLoop.instance.getStepManager().addStep(this);
            }
        }

    }

    /**
     * Steps children, counts down the wait timer, then loops. Each pass checks the waiting gates
     * in a fixed order and, if none breaks, runs one script step and loops again, so several steps
     * can run in one frame. After the loop it draws queued lines, runs updateEffects and checks
     * for low memory.
     */
    @Override
    public void update(GameLoop loop) {
        if (this.scriptContext != null) {
            for (int i = 0; i < this.children.length; ++i) {
                this.children[i].update(loop);
                // A child whose script ended is removed, and i is decremented so the shifted next
                // child is not skipped.
                if (!this.children[i].isActive()) {
                    this.removeChild(i);
                    --i;
                }
            }

            if (this.waitTimer > 0) {
                this.waitTimer -= GameLoop.frameMs;
                if (this.waitTimer < 0) {
                    this.waitTimer = 0;
                }
            }

            this.ranThisFrame = true;

            while (true) {
                // A negative pc means the script ended. Effects get one last update before
                // clearState tears everything down.
                if (this.scriptContext.pc < 0) {
                    this.updateEffects();
                    this.clearState();
                    break;
                }

                // Gates in order: the network timer, queued model, pet and item loads, the pending
                // download, dialog box text, the arena command, frame delay, menu, current window,
                // move, dialog, confirm, wait timer, text input and low memory.
                if (!this.stopRequested) {
                    if (this.timerArmed) {
                        // Waits until the send count passes the value stored when the timer was
                        // armed.
                        if (TuusinManager.instance.sendCount <= this.timerStart) {
                            break;
                        }

                        this.timerArmed = false;
                        TuusinManager.instance.hold(SaveData.INSTANCE);
                    } else if (this.pendingDialogOp >= 0) {
                        if (!this.processTalkQueue()) {
                            break;
                        }
                    } else if (this.pendingPetOp >= 0) {
                        if (!this.processPetQueue()) {
                            break;
                        }
                    } else if (this.pendingOpcode >= 0) {
                        if (!this.processItemQueue()) {
                            break;
                        }
                    } else {
                        // Waits for the notice window to reach state 0 before starting the
                        // download.
                        if (this.pendingScreen) {
                            if (((BaseScreen) this.currentScene).getState() == 0) {
                                this.pendingLoader = new FileDownloadJob();
                                this.pendingLoader.start(this.pendingScript);
                                this.pendingScript = null;
                                this.pendingScreen = false;
                            }
                            break;
                        }

                        if (this.pendingLoader != null) {
                            if (this.pendingLoader.isFinished()) {
                                try {
                                    this.questFile = new ResourceArchive2(this.pendingLoader.getData());
                                    this.pendingLoader = null;
                                    GameLoop.runGc();
                                } catch (Exception e) {
                                    GameLoop.log(Messages.getMessage(417), e);
                                    // On a parse failure the same URL is fetched again, and the
                                    // script keeps waiting.
                                    this.pendingLoader.start(this.pendingLoader.url);
                                }

                                // Closes whatever window was shown during the download.
                                if (this.currentScene != null) {
                                    this.currentScene.close();
                                }
                            }
                            break;
                        }

                        // Text that is still playing in the dialog box holds the script.
                        if (this.dialogBox.active && this.dialogBox.getState() != 0) {
                            break;
                        }

                        if (this.pendingCommand != null) {
                            if (!this.pendingCommand.isDone()) {
                                break;
                            }

                            this.pendingCommand = null;
                        } else {
                            if (this.delayFrames > 0) {
                                --this.delayFrames;
                                break;
                            }

                            if (this.menu != null) {
                                switch (this.menuWaitMode) {
                                    case 0:
                                        // A selection of 0 means none yet, so the script keeps
                                        // waiting.
                                        int selection = this.menu.getSelection();
                                        if (selection != 0) {
                                            this.lastSelectKey = Input.instance.lastKey;
                                            this.scriptContext.select(selection);
                                            this.menu = null;
                                        }
                                        break;
                                    case 1:
                                        if (((BaseScreen) this.menu.getComponent()).getState() == 0) {
                                            this.menu = null;
                                        }
                                        break;
                                    default:
                                        this.menu = null;
                                        break;
                                }
                                break;
                            }

                            if (this.currentScene != null) {
                                if (this.auxScene != null) {
                                    if (!this.auxScene.isScrolling()) {
                                        this.game.root.removeChild(this.auxScene);
                                        this.auxScene = null;
                                        this.currentScene = null;
                                    }
                                    break;
                                }

                                // A closed fade box releases the script without further handling.
                                if (this.messageBox != null && this.messageBox.getState() == 0 && this.currentScene == this.messageBox) {
                                    this.currentScene = null;
                                    break;
                                }

                                if (this.currentScene instanceof SelectWindow) {
                                    SelectWindow window = (SelectWindow) this.currentScene;
                                    window.getSelectedIndex();
                                    // The window counts as closed when it is inactive, or when it
                                    // is a BaseScreen whose state is not 2.
                                    boolean closed = !(this.currentScene.active && (!(this.currentScene instanceof BaseScreen) || ((BaseScreen) this.currentScene).getState() != 2));
                                    int selection = window.getSelectedIndex();
                                    // Acts once something is selected or the window has closed.
                                    // The ChoiceWindow path maps 0 and 1 to true and false unless
                                    // opcode 70 is waiting.
                                    if (selection != -1 || closed) {
                                        if (window instanceof ChoiceWindow) {
                                            if (this.pendingChoice >= 0) {
                                                this.handleChoice(selection);
                                            } else if (selection == 0) {
                                                this.scriptContext.setFlag(true);
                                            } else if (selection == 1) {
                                                this.scriptContext.setFlag(false);
                                            }
                                        } else if (this.mode == 0) {
                                            this.scriptContext.select(selection);
                                        } else {
                                            String value = (String) window.getSelectedValue();
                                            String text = value == null ? "" : value;
                                            this.scriptContext.submitText(text);
                                        }
                                    }
                                } else if (this.currentScene instanceof ChoiceSource) {
                                    ChoiceSource source = (ChoiceSource) this.currentScene;
                                    this.scriptContext.submitText((String) source.getValue());
                                }

                                // Once the window is inactive its final result is written, the
                                // screen hold is restored when pendingBlock is set, and the window
                                // is removed.
                                if (!this.currentScene.active) {
                                    if (this.currentScene instanceof ChoiceWidget) {
                                        ChoiceWidget widget = (ChoiceWidget) this.currentScene;
                                        if (widget.state == 4) {
                                            this.scriptContext.select(widget.result);
                                        }
                                    }

                                    // A list of mode 1 has passed its text, which stands.
                                    if (this.currentScene instanceof SelectionList && this.mode == 0) {
                                        SelectionList list = (SelectionList) this.currentScene;
                                        this.scriptContext.setResult(list.getIndex());
                                    }

                                    // Holds SaveData.INSTANCE again, pairing with the release made
                                    // by the opcode that opened this screen.
                                    if (this.pendingBlock) {
                                        TuusinManager.instance.hold(SaveData.INSTANCE);
                                        this.pendingBlock = false;
                                    }

                                    if (!this.keepCaption) {
                                        Dimens.setTitle("", "");
                                    }

                                    this.game.removeComponent(this.currentScene);
                                    this.currentScene = null;
                                }
                                break;
                            }

                            // A blocking move holds the script until its ticks run out.
                            if (this.activeMove != null) {
                                if (this.activeMove.remainingTicks <= 0) {
                                    this.activeMove = null;
                                }
                                break;
                            }

                            if (this.activeDialog != null) {
                                if (!this.activeDialog.finished) {
                                    break;
                                }

                                this.activeDialog = null;
                            } else {
                                if (this.chatPending) {
                                    this.dialogBox.showArrow = true;
                                    if (Input.instance.isConfirmPressed() && (this.dialogBox.isFinished() || !this.dialogBox.active)) {
                                        this.dialogBox.showArrow = false;
                                        this.chatPending = false;
                                        // advance returning false plays the chat sound.
                                        if (!this.dialogBox.advance()) {
                                            Sound.instance.play("se_chat");
                                        }
                                    }
                                    break;
                                }

                                if (this.waitTimer > 0) {
                                    break;
                                }

                                if (this.pendingInput != null && this.pendingInput.opened) {
                                    if (this.pendingInput.done) {
                                        String text = this.pendingInput.getText();
                                        if (text != null && text.length() > 0) {
                                            this.scriptContext.setResult(text);
                                        }

                                        this.pendingInput = null;
                                    }
                                    break;
                                }

                                // Re-checks the command buffer. While it stays above the threshold
                                // the script does not step; once it drains, the hold is restored.
                                if (this.lowPower) {
                                    this.checkLowMemory();
                                    if (this.lowPower) {
                                        break;
                                    }

                                    TuusinManager.instance.hold(SaveData.INSTANCE);
                                }
                            }
                        }
                    }

                    // Runs one step, or several while repeatStep is set, then loops back to the
                    // gates. An exception is logged with the script position and the loop goes on.
                    try {
                        do {
                            this.scriptContext.step();
                        } while (this.repeatStep);
                        continue;
                    } catch (Exception e) {
                        GameLoop.log(Messages.getMessage(419) + ":" + DataUtil.getLowWord() + "-" + this.scriptContext.getPosition(), e);
                        continue;
                    }
                }

                // Reached only when stopRequested is set. It ends this frame's stepping and clears
                // both flags.
                this.ranThisFrame = false;
                this.stopRequested = false;
                break;
            }

            // Lines stay queued until drawQueued reports there is nothing left to draw.
            if (this.showingQueuedLines && !FocusManager.instance.drawQueued(FocusManager.queuedLines, Dimens.scale(48), 1, GameLoop.instance.graphics)) {
                FocusManager.queuedLines = null;
                this.showingQueuedLines = false;
            }

            this.updateEffects();
            this.checkLowMemory();
        } else {
            // With no script, counts the idle frames after a root script ends. Example: 8 frames
            // after clearState, skipInput turns false.
            if (this.fadeFrames > 0) {
                --this.fadeFrames;
                if (this.fadeFrames <= 0) {
                    this.skipInput = false;
                }
            }

        }
    }

    @Override
    public void onActive(GameLoop loop, InputState input) {
    }

    /**
     * Ignored while a script runs. For a path such as quest/q0012/script.txt, the quest id comes
     * from the text between the first slash plus two and the last slash (0012, so 12). The module
     * named after the last slash, with .txt replaced by .bin, loads from the active quest's data
     * or a blocking download. Other paths load from the field's text source.
     */
    public void startScriptFile(String entries, String extra, Object[] args) {
        if (this.scriptContext == null) {
            ScriptModule file;
            if (entries.startsWith("quest/")) {
                int questId = Integer.parseInt(entries.substring(entries.indexOf(47) + 2, entries.lastIndexOf(47)));
                QuestManager list = QuestManager.instance;

                int index;
                for (index = 0; index < list.questIds.length; ++index) {
                    if (list.active[index] && list.questIds[index] == questId) {
                        break;
                    }
                }

                if (index >= list.questIds.length) {
                    index = -1;
                }

                // Uses the quest archive already held by QuestManager when the quest is active and
                // loaded. Otherwise loadScript blocks until the zip downloads.
                FileSource source = index >= 0 && list.questData[index] != null ? (FileSource) list.questData[index] : this.loadScript("quest/q" + DigitRenderer.padNumber(questId, 4) + ".zip");
                file = ScriptModule.load(source, ArrayUtil.replace(entries.substring(entries.lastIndexOf(47) + 1, entries.length()), ".txt", ".bin"));
                file.questId = questId;
            } else {
                file = ScriptModule.load(FieldScene.instance.textSource, ArrayUtil.replace(entries, ".txt", ".bin"));
            }

            this.startScript(file, extra, args);
        }

    }

    /**
     * Dispatches one opcode from the script. Most cases act at once or set a result. Cases that
     * open windows, start blocking moves or queue loads leave state that a later update waits on.
     * Unhandled opcodes go to ScriptHandler, whose answer is returned.
     */
    @Override
    public boolean onOptionSelected(MenuItem context, int opcode, int extra) {
        boolean handled = true;
        switch (opcode) {
            // Wait in milliseconds, counted down by update.
            case 28:
                this.waitTimer = context.intArg(0);
                break;
            case 29:
                this.dialogBox.setLabel(context.readString(0), this.textColor);
                this.dialogBox.show();
                break;
            case 30:
                this.chatPending = true;
                this.dialogBox.waiting = true;
                break;
            case 31:
                this.dialogBox.clear();
                break;
            case 32:
                this.dialogBox.close();
                break;
            case 33:
                // Opcodes 33 to 36 open a select menu. 33 and 35 return the index, 34 and 36 the
                // text, and the second argument of showSelectMenu differs between the pairs. The
                // default result stands if nothing is chosen.
                this.currentScene = this.game.showSelectMenu((Object[]) context.readStrings(0), true);
                this.mode = 0;
                context.setResult(-1);
                break;
            case 34:
                this.currentScene = this.game.showSelectMenu((Object[]) context.readStrings(0), true);
                this.mode = 1;
                context.setResult("");
                break;
            case 35:
                this.currentScene = this.game.showSelectMenu((Object[]) context.readStrings(0), false);
                this.mode = 0;
                context.setResult(-1);
                break;
            case 36:
                this.currentScene = this.game.showSelectMenu((Object[]) context.readStrings(0), false);
                this.mode = 1;
                context.setResult("");
                break;
            case 39:
                // A confirm window. The false result stands until update sees a choice, and opcode
                // 40 takes its last argument from the script.
                this.currentScene = this.game.showConfirm(context.readString(0), context.readString(1), context.readString(2), 1);
                context.setResult(false);
                break;
            case 40:
                this.currentScene = this.game.showConfirm(context.readString(0), context.readString(1), context.readString(2), context.intArg(3));
                context.setResult(false);
                break;
            case 41:
                this.currentScene = this.game.showNotice(context.readString(0));
                break;
            case 42:
                this.currentScene = this.game.showMessageWindow(context.readStrings(0), false);
                break;
            case 43:
                // Starts text input with the given default result. Update replaces the result with
                // a non-empty entered text.
                this.pendingInput = new InputWait();
                this.pendingInput.begin(2, 52);
                context.setResult(context.readString(0));
                break;
            case 44:
                // Affects only text set later.
                this.textColor = Graphics.rgb(context.intArg(0), context.intArg(1), context.intArg(2));
                break;
            case 45:
                this.textColor = Display2.WHITE;
                // Reapplies the current text in white.
                this.dialogBox.setText(this.dialogBox.getText(), this.textColor);
                break;
            case 46:
                this.dialogBox.setText(context.readString(0), this.textColor);
                break;
            case 47:
                this.dialogBox.setText((String) null, this.textColor);
                break;
            case 48:
                this.game.messageLabel.display();
                FocusManager.instance.clear();
                break;
            case 49:
                this.game.messageLabel.dismiss();
                Dimens.setTitle("", "");
                break;
            case 50:
                // Showing the alt panel unpauses the game and clears the title; hiding it in 51
                // pauses the game again.
                this.textPanelAlt.setText(context.readString(0));
                this.textPanelAlt.display();
                this.game.setPaused(false);
                Dimens.setTitle("", "");
                break;
            case 51:
                this.textPanelAlt.dismiss();
                this.game.setPaused(true);
                break;
            case 54:
                // Loads script.bin from the quest archive and tags it with the quest id.
                ScriptModule questScript = ScriptModule.load(this.questFile, ArrayUtil.replace("script.txt", ".txt", ".bin"));
                questScript.questId = this.questId;
                context.setResult(questScript);
                break;
            case 55:
                this.loadQuest(context.intArg(0), context.readBool(1));
                break;
            case 57:
                this.questId = -1;
                this.loadScriptFile(context.readString(0), context.readBool(1));
                break;
            case 58:
                try {
                    // Reads a quest archive file as text in StreamUtil.ENCODING. An unsupported
                    // encoding yields an empty string.
                    context.setResult(new String(Dimens.readBytes(this.questFile, context.readString(0)), StreamUtil.ENCODING));
                } catch (UnsupportedEncodingException e) {
                    context.setResult("");
                }
                break;
            case 61:
                this.playSound(context.intArg(0), 0);
                break;
            case 65:
                this.playSound(context.intArg(0), 1);
                EventLog.instance.refresh();
                break;
            case 70:
                // Stores the quest id and opens the confirm built from savedActive[1].
                // handleChoice starts the quest on yes.
                this.pendingChoice = context.intArg(0);
                this.currentScene = this.game.showConfirm(this.savedActive[1][0], this.savedActive[1][1], this.savedActive[1][2], 1);
                context.setResult(false);
                break;
            case 93:
                // 93 and 94 defer creature creation until processTalkQueue finds the archive named
                // in argument 0 loaded or not queued.
                this.pendingDialogOp = 93;
                break;
            case 94:
                this.pendingDialogOp = 94;
                break;
            case 98: {
                // Cancels a running mode-1 tween, then places the creature at (x, 0, z).
                Creature creature = (Creature) context.readObject(0);
                Tween move = this.findMove(creature, 1);
                if (move != null) {
                    move.remainingTicks = 0;
                }

                Tween.applyPosition(creature, new Vec3(context.floatArg(1), 0.0F, context.floatArg(2)), false);
                break;
            }
            case 99: {
                Creature creature = (Creature) context.readObject(0);
                // Moves the creature on the ground plane, keeping its height, over argument 3. 100
                // does the same and also makes the script wait.
                this.createMove(creature).moveTo(new Vec3(context.floatArg(1), creature.position.getY(), context.floatArg(2)), context.intArg(3), true, true);
                break;
            }
            case 100: {
                Creature creature = (Creature) context.readObject(0);
                Tween move = this.createMove(creature);
                move.moveTo(new Vec3(context.floatArg(1), creature.position.getY(), context.floatArg(2)), context.intArg(3), true, true);
                this.activeMove = move;
                break;
            }
            case 101: {
                Creature creature = (Creature) context.readObject(0);
                // Cancels a running mode-1 tween, then places the creature at a vector, with the
                // flag passed through.
                Tween move = this.findMove(creature, 1);
                if (move != null) {
                    move.remainingTicks = 0;
                }

                Tween.applyPosition(creature, (Vec3) context.readObject(1), context.readBool(2));
                break;
            }
            case 102:
                // Starts a move to a vector. 103 additionally makes the script wait for it.
                this.createMove((Creature) context.readObject(0)).moveTo((Vec3) context.readObject(1), context.intArg(2), context.readBool(3), context.readBool(4));
                break;
            case 103: {
                Tween move = this.createMove((Creature) context.readObject(0));
                move.moveTo((Vec3) context.readObject(1), context.intArg(2), context.readBool(3), context.readBool(4));
                this.activeMove = move;
                break;
            }
            case 104: {
                Tween move = this.findMove((Creature) context.readObject(0), 1);
                if (move != null) {
                    move.remainingTicks = 0;
                }
                break;
            }
            case 105:
                // True while a mode-1 tween is running for the creature.
                context.setResult(this.findMove((Creature) context.readObject(0), 1) != null);
                break;
            case 106:
                ((Creature) context.readObject(0)).heading = context.floatArg(1);
                break;
            case 107:
                ((Creature) context.readObject(0)).heading += context.floatArg(1);
                break;
            case 108: {
                Tween move = this.createMove((Creature) context.readObject(0));
                // Turns toward an absolute heading by adding Dimens.angleDiff of the current and
                // target heading to the current heading, over argument 2. 109 turns by a relative
                // amount.
                move.turnTo(move.actor.heading + Dimens.angleDiff(move.actor.heading, context.floatArg(1)), context.intArg(2));
                break;
            }
            case 109: {
                Creature creature = (Creature) context.readObject(0);
                this.createMove(creature).turnTo(creature.heading + context.floatArg(1), context.intArg(2));
                break;
            }
            case 110:
                context.setResult(((Creature) context.readObject(0)).heading);
                break;
            case 111:
                // Plays an animation through a new tween slot.
                this.createMove((Creature) context.readObject(0)).animate(context.intArg(1), context.intArg(2));
                break;
            case 112:
                ((Creature) context.readObject(0)).showStatus = context.readBool(1);
                break;
            case 113:
                // Sets forceReset first, so this call hides the status of dead or idle party
                // members, and the root clearState shows it again.
                this.forceReset = true;
                this.setAllFlags(!this.forceReset);
                break;
            case 114:
                // Creates, or replaces, the creature's dialog with the given text.
                this.findOrCreateDialog(context.readString(0), (Creature) context.readObject(1));
                break;
            case 115:
                this.configureTalk((Creature) context.readObject(0), context.intArg(1), false, false);
                break;
            case 116:
                this.configureTalk((Creature) context.readObject(0), context.intArg(1), false, true);
                break;
            case 117:
                this.configureTalk((Creature) context.readObject(0), context.intArg(1), true, false);
                break;
            case 119:
                this.resetTalk((Creature) context.readObject(0), context.readBool(1), true);
            case 118:
                this.resetTalk((Creature) context.readObject(0), context.readBool(1), false);
                break;
            case 120:
                // Queues a value on the creature's dialog without changing what it shows now. 124
                // queues text.
                this.findDialog((Creature) context.readObject(0)).queueValue(context.intArg(1));
                break;
            case 121:
                this.startNamedTalk((Creature) context.readObject(0), context.readString(1), false, false);
                break;
            case 122:
                this.startNamedTalk((Creature) context.readObject(0), context.readString(1), false, true);
                break;
            case 123:
                this.startNamedTalk((Creature) context.readObject(0), context.readString(1), true, false);
                break;
            case 124:
                this.findDialog((Creature) context.readObject(0)).queueText(context.readString(1));
                break;
            case 125:
                // Stops all camera animation, then sets the view from the position in argument 0
                // and the target in argument 1.
                this.camera.stopAll();
                this.camera.setView((Vec3) context.readObject(0), (Vec3) context.readObject(1));
                break;
            case 126: {
                this.camera.stopAll();
                // Both animations share one duration, so position and target arrive together.
                int ticks = context.intArg(2);
                this.camera.moveTargetTo((Vec3) context.readObject(1), ticks);
                this.camera.movePositionTo((Vec3) context.readObject(0), ticks);
                break;
            }
            case 127:
                context.setResult(this.camera.position);
                break;
            case 128:
                context.setResult(this.camera.getTarget());
                break;
            case 129:
                context.setResult(this.camera.yaw);
                break;
            case 130:
                context.setResult(this.camera.pitch);
                break;
            case 131:
                context.setResult(this.camera.zoom);
                break;
            case 132:
                context.setResult(this.camera.fov);
                break;
            case 133:
                this.camera.position.set((Vec3) context.readObject(0));
                // Zeroing the ticks stops any animation of that value. Opcodes 134 to 138 do the
                // same for the target and the four angles.
                this.camera.positionTicks = 0;
                break;
            case 134:
                this.camera.setTarget((Vec3) context.readObject(0));
                this.camera.targetTicks = 0;
                break;
            case 135:
                this.camera.yaw = context.floatArg(0);
                this.camera.angleTicks[0] = 0;
                break;
            case 136:
                this.camera.pitch = context.floatArg(0);
                this.camera.angleTicks[1] = 0;
                break;
            case 137:
                this.camera.zoom = context.floatArg(0);
                this.camera.angleTicks[2] = 0;
                break;
            case 138:
                this.camera.fov = context.floatArg(0);
                this.camera.angleTicks[3] = 0;
                break;
            case 139:
                this.camera.moveTargetTo((Vec3) context.readObject(0), context.intArg(1));
                break;
            case 140:
                this.camera.movePositionTo((Vec3) context.readObject(0), context.intArg(1));
                break;
            case 141:
                // Angle indexes 0 to 3 match yaw, pitch, zoom and field of view, as in opcodes 135
                // to 138.
                this.camera.animateAngle(0, context.floatArg(0), context.intArg(1));
                break;
            case 142:
                this.camera.animateAngle(1, context.floatArg(0), context.intArg(1));
                break;
            case 143:
                this.camera.animateAngle(2, context.floatArg(0), context.intArg(1));
                break;
            case 144:
                this.camera.animateAngle(3, context.floatArg(0), context.intArg(1));
                break;
            case 145:
                this.camera.refresh();
                break;
            case 146:
                // Makes the current yaw the one restoreCamera uses.
                this.savedYaw = this.camera.yaw;
                break;
            case 147:
                this.restoreCamera();
                break;
            case 160:
                // 160 and 162 fade with showWait; 161 and 163 show an overlay in a colour, 161
                // with opaque black.
                this.showWait(500);
                break;
            case 161:
                this.showOverlay(500, 0, 0, 0, 255);
                break;
            case 162:
                this.showWait(context.intArg(0));
                break;
            case 163:
                this.showOverlay(context.intArg(0), context.intArg(1), context.intArg(2), context.intArg(3), context.intArg(4));
                break;
            case 172:
                // True leaves at once; false only records the request for the root clearState.
                if (context.readBool(0)) {
                    ErrorReporter.leaveNow();
                    break;
                }

                this.exitRequested = true;
                break;
            case 177:
                this.currentScene = this.game.showItemSelect((ItemStack) null, context.readString(0), context.intArg(1));
                context.setResult(false);
                break;
            case 178:
                // 178 stores a warp with an empty label; 249 also takes a label.
                this.warpId = context.intArg(0);
                this.warpFlag = context.readBool(1);
                this.warpLabel = "";
                break;
            case 182:
            case 183:
            case 187:
            case 221:
            case 222:
            case 277:
            case 1190:
            case 1191:
            case 1192:
                // These opcodes fall through to 243 and preload argument 0. processItemQueue runs
                // them once the item resolves.
                this.pendingOpcode = opcode;
            case 243:
                this.preloadItem(context.intArg(0));
                break;
            case 188: {
                // Preloads every id in the pairs list; processItemQueue then calls rewardItems.
                this.pendingOpcode = 188;
                String[] entries = context.readStrings(0);

                for (int i = 0; i < entries.length / 2; ++i) {
                    this.preloadItem(Integer.parseInt(entries[i * 2]));
                }
                break;
            }
            case 192:
                // Each screen opcode releases SaveData.INSTANCE and sets pendingBlock, so update
                // holds it again when the screen closes.
                this.pendingBlock = true;
                TuusinManager.instance.release(SaveData.INSTANCE);
                this.currentScene = this.game.openShop(context.readString(0), context.readString(1), (byte) 0);
                break;
            case 193:
                this.pendingBlock = true;
                TuusinManager.instance.release(SaveData.INSTANCE);
                this.currentScene = this.game.openSellShop(context.readString(0), context.readString(1), (byte) 0);
                break;
            case 194:
                this.pendingBlock = true;
                TuusinManager.instance.release(SaveData.INSTANCE);
                this.currentScene = this.game.openStorage(context.readString(0));
                break;
            case 195:
                this.pendingBlock = true;
                TuusinManager.instance.release(SaveData.INSTANCE);
                this.currentScene = this.game.openScreen(context.readString(0), 0);
                break;
            case 196:
                this.pendingBlock = true;
                TuusinManager.instance.release(SaveData.INSTANCE);
                this.currentScene = this.game.openEquipment(context.readString(0), true, true, true);
                break;
            case 197:
                this.pendingBlock = true;
                TuusinManager.instance.release(SaveData.INSTANCE);
                this.currentScene = this.game.openStatus(false, true, true);
                break;
            case 198:
                this.pendingBlock = true;
                TuusinManager.instance.release(SaveData.INSTANCE);
                this.currentScene = this.game.createMenuScreen();
                break;
            case 199:
                this.pendingBlock = true;
                TuusinManager.instance.release(SaveData.INSTANCE);
                this.currentScene = this.game.openSaveScreen(0);
                break;
            case 209:
                this.pendingBlock = true;
                TuusinManager.instance.release(SaveData.INSTANCE);
                this.currentScene = this.game.openEquipment(context.readString(0), context.readBool(1), context.readBool(2), context.readBool(3));
                break;
            case 210:
                this.pendingBlock = true;
                TuusinManager.instance.release(SaveData.INSTANCE);
                this.currentScene = this.game.openStatus(context.readBool(0), context.readBool(1), context.readBool(2));
                break;
            case 211:
                // The credits scroller becomes currentScene, and update waits until it stops
                // scrolling.
                this.auxScene = new ScrollingCredits();
                this.auxScene.setText(context.readString(0));
                this.auxScene.setListener(this);
                this.game.root.addChild(this.auxScene);
                this.currentScene = this.auxScene;
                this.auxScene.show();
                break;
            case 217:
                Game2.instance.addWithLog(context.intArg(0), context.script.questId);
                break;
            case 218:
                Game2.instance.refundPoints(context.intArg(0), context.intArg(1));
                break;
            case 219:
                Game2.instance.subtractWithLog(context.intArg(0), context.script.questId);
                break;
            case 220:
                Game2.instance.deductWithLog(context.intArg(0), context.intArg(1));
                break;
            case 225:
                this.createMove((Creature) context.readObject(0)).jumpTo((Vec3) context.readObject(1), context.floatArg(2), context.floatArg(3), context.floatArg(4), context.intArg(5), context.readBool(6), context.readBool(7));
                break;
            case 226:
                this.currentScene = this.game.showImageWindow(context.readString(0), context.readString(1), context.intArg(2));
                break;
            case 228:
                // Timed shake with its duration. 1130 shakes without a duration until 1131 stops
                // it.
                this.camera.shakeDuration = context.intArg(0);
                this.camera.shakeX = context.floatArg(1);
                this.camera.shakeY = context.floatArg(2);
                break;
            case 230:
                this.createMove((Creature) context.readObject(0)).moveHeight(context.floatArg(1), context.intArg(2));
                break;
            case 231: {
                // Loads an effect from the quest archive and records it so that clearState can
                // stop it.
                SpriteAnimation speaker = (SpriteAnimation) EffectLoader.load(this.questFile, context.readString(0));
                this.playedEffects.addElement(speaker);
                context.setResult(speaker);
                break;
            }
            case 232:
                ((Creature) context.readObject(0)).playEffect((SpriteAnimation) context.readObject(1));
                break;
            // Resets the creature and gives it a fresh empty dialog in place of the old one.
            case 233:
                ((Creature) context.readObject(0)).reset();

                for (int i = 0; this.dialogs != null && i < this.dialogs.length; ++i) {
                    if (this.dialogs[i].creature == (Creature) context.readObject(0)) {
                        this.dialogs[i] = null;
                        this.findOrCreateDialog((String) null, (Creature) context.readObject(0));
                        break;
                    }
                }
                break;
            case 236:
                // Restarts the timer from zero with the given total and direction.
                this.elapsed = 0;
                this.timerTotal = context.intArg(0);
                this.countUp = context.readBool(1);
                break;
            case 237:
                this.findDialog((Creature) context.readObject(0)).offset = context.intArg(1);
                break;
            case 238:
                this.findDialog((Creature) context.readObject(0)).duration = context.intArg(1);
                break;
            case 239:
                this.findDialog((Creature) context.readObject(0)).setVisible(context.readBool(1));
                break;
            case 240: {
                // Spawns the named pet at a position, then sets the heading of the slot it landed
                // in. A negative index means no slot, and the angle is skipped.
                int index = PetSpawner.instance.spawn(this.findPet(PetRegistry.idOf(context.readString(0))), (Vec3) context.readObject(1));
                if (index >= 0) {
                    PetSpawner.instance.angles[index] = context.floatArg(2);
                }
                break;
            }
            case 241:
                this.pendingBlock = true;
                TuusinManager.instance.release(SaveData.INSTANCE);
                this.currentScene = this.game.openScreen(context.readString(0), 1);
                break;
            case 242:
                this.pendingBlock = true;
                TuusinManager.instance.release(SaveData.INSTANCE);
                this.currentScene = this.game.openRecipeScreen(context.readString(0));
                break;
            case 244:
                this.pendingBlock = true;
                TuusinManager.instance.release(SaveData.INSTANCE);
                this.currentScene = this.game.createEmptyMenu();
                break;
            case 248:
                // A tween that waits on the creature's dialog for the given time.
                this.createMove((Creature) context.readObject(0)).waitFor(this.findDialog((Creature) context.readObject(0)), context.intArg(1));
                break;
            case 249:
                this.warpId = context.intArg(0);
                this.warpFlag = context.readBool(1);
                this.warpLabel = context.readString(2);
                break;
            case 253: {
                // Child scene with the same module, starting at the given entry with the arguments
                // converted to an array. The parent's update drives it from then on.
                ScriptScene child = new ScriptScene(this, this.game);
                child.name = context.readString(0);
                this.children = (ScriptScene[]) ArrayUtil.insert(new ScriptScene[this.children.length + 1], this.children, child);
                child.startScript(this.script, context.readString(1), toObjectArray(context.readObject(2)));
                break;
            }
            case 254:
                // Removes every child whose name matches; i is decremented so the shifted next
                // child is checked.
                for (int i = 0; i < this.children.length; ++i) {
                    if (this.children[i].name.equals(context.readString(0))) {
                        this.removeChild(i);
                        --i;
                    }
                }
                break;
            case 255: {
                this.pendingBlock = true;
                TuusinManager.instance.release(SaveData.INSTANCE);
                // Opens a document; paths under quest/ are looked up in the quest archive. The -1
                // result stands until the list closes.
                String path = context.readString(0);
                FileSource source;
                if (path.startsWith("quest/")) {
                    // The quest archive names its files without the quest's directory.
                    path = path.substring(path.lastIndexOf(47) + 1, path.length());
                    source = this.questFile;
                } else {
                    source = FieldScene.instance.textSource;
                }

                this.currentScene = this.game.openDocument(4, source, path, -1);
                context.setResult(-1);
                break;
            }
            case 256: {
                this.pendingBlock = true;
                TuusinManager.instance.release(SaveData.INSTANCE);
                String path = context.readString(0);
                FileSource source;
                if (path.startsWith("quest/")) {
                    path = path.substring(path.lastIndexOf(47) + 1, path.length());
                    source = this.questFile;
                } else {
                    source = FieldScene.instance.textSource;
                }

                this.currentScene = this.game.openDocument(5, source, path, context.intArg(1));
                break;
            }
            case 258:
                ((Creature) context.readObject(0)).setVisible(context.readBool(1));
                break;
            case 259:
                // 259, 260 and 292 queue model, texture and pet-model archives; 261 queues a pet
                // by registry id.
                this.preloadScript(context.readString(0), 0);
                break;
            case 260:
                this.preloadScript(context.readString(0), 1);
                break;
            case 261:
                this.preloadPet(PetRegistry.idOf(context.readString(0)));
                break;
            case 262:
                this.findDialog((Creature) context.readObject(0)).autoClose = context.readBool(1);
                break;
            case 263:
                // Arms the same network wait that checkLowMemory uses: update blocks until the
                // send count passes its current value.
                TuusinManager.instance.reset();
                TuusinManager.instance.release(SaveData.INSTANCE);
                this.timerStart = TuusinManager.instance.sendCount;
                this.timerArmed = true;
                break;
            case 265:
                ((Creature) context.readObject(0)).setBlocking(context.readBool(1));
                break;
            case 266:
                this.createMove((Creature) context.readObject(0)).runTo((Vec3) context.readObject(1), context.intArg(2), context.floatArg(3), context.readBool(4), context.readBool(5));
                break;
            case 268:
                // Waits in processPetQueue until the pet named in argument 0 is known.
                this.pendingPetOp = 268;
                break;
            case 269:
                context.setResult(this.questFile);
                break;
            case 271:
                try {
                    // Loads a sound from the given source; mode 0 loops it, others play it once.
                    // I/O errors are logged and the script continues.
                    int soundId = Sound.instance.load((FileSource) context.readObject(3), context.readString(0));
                    if (context.intArg(1) == 0) {
                        Sound.instance.playLoop(soundId, context.intArg(2));
                    } else {
                        Sound.instance.play(soundId, context.intArg(2));
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    GameLoop.log(Messages.getMessage(418), e);
                }
                break;
            case 274:
                this.dialogBox.scrollSpeed = context.intArg(0);
                break;
            case 275:
                // Built on first use, centred vertically. Example: screen 240 and panel 40 give y
                // = 100.
                if (this.textPanel == null) {
                    this.textPanel = new ListStyle(UiImages.getIconSet(1)[8]);
                    this.textPanel.y = (Display3.getHeight() - this.textPanel.getHeight()) / 2;
                    this.textPanel.layout();
                    this.game.root.addChild(this.textPanel);
                }

                this.textPanel.setText(context.readString(0));
                this.textPanel.display();
                break;
            case 276:
                this.textPanel.dismiss();
                break;
            case 279:
                this.textPanel.setText(context.readString(0));
                break;
            case 280:
                // Adds a rectangle in the current overlayColor.
                this.addOverlayRect(context.intArg(0), context.intArg(1), context.intArg(2), context.intArg(3), context.intArg(4), this.overlayColor);
                break;
            case 281:
                this.overlays = (int[][]) null;
                break;
            case 282:
                this.overlayColor = Graphics.rgba(context.intArg(0), context.intArg(1), context.intArg(2), context.intArg(3));
                break;
            case 285:
                // Like 43, with the first argument of begin taken from the script.
                this.pendingInput = new InputWait();
                this.pendingInput.begin(context.intArg(1), 52);
                context.setResult(context.readString(0));
                break;
            case 287:
                // Lets the script fade without waiting on it.
                this.autoSetScene = context.readBool(0);
                break;
            case 292:
                this.preloadScript(context.readString(0), 3);
                break;
            case 293:
                // Deferred pet-motion creature, built by processTalkQueue.
                this.pendingDialogOp = 293;
                break;
            case 295:
                ((Creature) context.readObject(0)).stepSize = context.floatArg(1);
                break;
            case 1100:
                PetSpawner.instance.setEnabled(context.readBool(0));
                break;
            case 1103:
                break;
            case 1106:
                RequestQueue.getInstance().send(15, new String[]{context.readString(0), "", "", ""});
                break;
            case 1107:
                // Loads a module from ResourceManager's resources; 1173 loads from the quest
                // archive.
                context.setResult(ScriptModule.load(ResourceManager.instance.getResources(), ArrayUtil.replace(context.readString(0), ".txt", ".bin")));
                break;
            case 1108:
                // 1108 to 1110 read, set and clear the module's vars, with 1109 parsing its string
                // in base 10.
                context.setResult(this.script.vars.get(context.intArg(0)));
                break;
            case 1109:
                this.script.vars.set(ArrayUtil.parse(context.readString(0), 10));
                break;
            case 1110:
                this.script.vars.clear();
                break;
            case 1111: {
                // Splits the text at each <br> tag and shows the lines in the dialog box.
                String[] lines = Dimens.split(context.readString(0), "<br>");
                this.dialogBox.setMessages(lines, this.textColor);
                this.dialogBox.show();
                break;
            }
            case 1114:
                context.setResult(this.dialogBox.getText());
                break;
            case 1126: {
                Component component = GameLoop.getFactory().create(17, context.readString(0), context.intArg(1), context.intArg(2), context.intArg(3), context.intArg(4));
                WorldScreen.instance.root.addChild(component);
                component.show();
                break;
            }
            case 1130:
                this.camera.shakeX = context.floatArg(0);
                this.camera.shakeY = context.floatArg(1);
                this.camera.shaking = true;
                break;
            case 1131:
                this.camera.shaking = false;
                break;
            case 1132:
                ArenaData.getInstance().setCoreValues(context.intArg(0), context.intArg(1), context.intArg(2), context.intArg(3), context.intArg(4), context.intArg(5));
                // Sets the arena core values, then calls recordFromBuffer.
                CommandBuffer.instance.recordFromBuffer();
                break;
            case 1147:
                // With argument 2 true the script waits for the slot request; argument 0 resets
                // the message instance first. 1152 works the same way for target requests.
                if (context.readBool(0)) {
                    ArenaRecordMessage.resetInstance();
                }

                if (context.readBool(2)) {
                    this.pendingCommand = ArenaRecordMessage.getInstance().requestSlot(context.intArg(1));
                    break;
                }

                ArenaRecordMessage.getInstance().requestSlot(context.intArg(1));
                break;
            case 1152:
                if (context.readBool(1)) {
                    this.pendingCommand = ArenaRecordMessage.getInstance().requestTarget(context.intArg(0));
                    break;
                }

                ArenaRecordMessage.getInstance().requestTarget(context.intArg(0));
                break;
            case 1157:
                context.setResult(this.lastSelectKey);
                break;
            case 1159:
                WorldScreen.instance.showTimedMessage(context.readString(0), context.intArg(1));
                break;
            case 1169:
                Game2.instance.flush();
                break;
            case 1170:
                this.pendingBlock = true;
                TuusinManager.instance.release(SaveData.INSTANCE);
                this.currentScene = this.game.openShop(context.readString(0), context.readString(1), (byte) context.intArg(2));
                break;
            case 1171:
                this.pendingBlock = true;
                TuusinManager.instance.release(SaveData.INSTANCE);
                this.currentScene = this.game.openSellShop(context.readString(0), context.readString(1), (byte) context.intArg(2));
                break;
            case 1173:
                context.setResult(ScriptModule.load(this.questFile, ArrayUtil.replace(context.readString(0), ".txt", ".bin")));
                break;
            case 1174:
                this.pendingBlock = true;
                TuusinManager.instance.release(SaveData.INSTANCE);
                this.currentScene = this.game.openEquipment(context.readString(0), true, true, true, context.readBool(1), context.readBool(2));
                break;
            case 1175:
                this.pendingBlock = true;
                TuusinManager.instance.release(SaveData.INSTANCE);
                this.currentScene = this.game.openStatus(false, true, true, context.readBool(0), context.readBool(1), false);
                break;
            case 1181:
                this.locale = context.intArg(0);
                break;
            case 1184:
                try {
                    context.setResult(this.questFile.exists(context.readString(0)));
                } catch (Exception e) {
                    context.setResult(false);
                }
                break;
            case 1186:
                this.dialogBox.autoAdvance = context.readBool(0);
                break;
            case 1187:
                // 1187 pins the dialog box to the top. 1188 centres it: with screen 240 and box
                // 60, y = 120 - 30 - Dimens.scale(1). 1189 places it at the bottom.
                this.dialogBox.setAlign(64);
                this.dialogBox.y = 0;
                break;
            case 1188:
                this.dialogBox.setAlign(0);
                this.dialogBox.y = Display3.getHeight() / 2 - this.dialogBox.getHeight() / 2 - Dimens.scale(1);
                break;
            case 1189:
                this.dialogBox.setAlign(0);
                this.dialogBox.y = Display3.getHeight() - this.dialogBox.getHeight() - Dimens.scale(1);
                break;
            case 1198:
                // While true, update steps again with no gate checks in between.
                this.repeatStep = context.readBool(0);
                break;
            case 1199:
                this.keepCaption = true;
                break;
            case 1200:
                // Queues lines for FocusManager; update draws them each frame until they are done.
                FocusManager.queue(context.readStrings(1), context.readBool(0));
                this.showingQueuedLines = true;
                break;
            case 1201:
                ArenaRankingMessage.getInstance().requestRanking(context.intArg(0), context.intArg(1));
                break;
            case 1212:
                context.setResult(FieldScene.instance.textSource);
                break;
            case 1215:
                CommandBuffer.instance.drop(context.intArg(0));
                break;
            case 1222:
                ((Creature) context.readObject(0)).setMotionIndex(context.intArg(1));
                break;
            case 1225:
                WorldScreen.instance.requestRefresh();
                break;
            case 1333:
                this.pendingBlock = true;
                TuusinManager.instance.release(SaveData.INSTANCE);
                this.currentScene = this.game.createShopMenu(context.intArg(0));
                break;
            case 1337:
                TuusinManager.instance.add(new PacketDelegate(130, null));
                break;
            case 1338:
                context.setResult(this.refreshPending);
                break;
            case 1341:
                this.pendingBlock = true;
                TuusinManager.instance.release(SaveData.INSTANCE);
                this.currentScene = this.game.openStatus(false, true, true, context.readBool(0), context.readBool(1), context.readBool(2));
                break;
            case 1342: {
                this.pendingBlock = true;
                TuusinManager.instance.release(SaveData.INSTANCE);
                // The script's menu (made by 20001, labelled by 20005), or a new one of the type given.
                ConstMenu listMenu = context.readObject(0) instanceof ConstMenu ? (ConstMenu) context.readObject(0) : new ConstMenu(context.intArg(0));
                listMenu.buildComponents();
                this.currentScene = this.game.showListPanel(listMenu.getComponent(), null, null);
                SelectionList panel = (SelectionList) this.currentScene;
                // The script gets the index of the entry chosen, which closes the panel.
                panel.closeOnSelect = true;
                this.mode = 0;
                // Places the panel relative to the middle of the screen. Example: height 240 gives
                // Dimens.scale(153) - 120, or scale(114) - 120 in low detail.
                int offset = -Display3.getHeight() / 2;
                PanelLayout.setOffset(panel, Dimens.scale(DojaSystem.instance.isLowDetail() ? 114 : 153) + offset);
                break;
            }
            case 20001:
                // Returns a new menu of the given type; the script builds it with the 2000x
                // opcodes.
                context.setResult(new ConstMenu(context.intArg(0)));
                break;
            case 20002:
                // Update waits until the menu reports a non-zero selection and passes it to the
                // script.
                this.menu = ConstMenu.from(context.readObject(0));
                this.menuWaitMode = 0;
                context.setResult(0);
                break;
            case 20003:
                context.setResult(ConstMenu.from(context.readObject(0)).getItem(context.intArg(1)));
                break;
            case 20004:
                // Sets the menu state; if argument 2 is true, update waits until the menu's screen
                // reaches state 0.
                UiScriptCast.cast(context.readObject(0)).setMenuState(context.intArg(1));
                if (context.readBool(2)) {
                    this.menu = ConstMenu.from(context.readObject(0));
                    this.menuWaitMode = 1;
                }
                break;
            case 20005:
                ConstMenu.from(context.readObject(0)).setLabels(context.readStrings(1));
                break;
            case 20006:
                // Adds a menu's or label's component, or a plain Component, to the menu in
                // argument 0.
                if (context.readObject(1) instanceof ConstMenu) {
                    ((ConstMenu) context.readObject(0)).add(((ConstMenu) context.readObject(1)).getComponent());
                    break;
                }

                if (context.readObject(1) instanceof ConstLabel) {
                    ((ConstMenu) context.readObject(0)).add(((ConstLabel) context.readObject(1)).getComponent());
                    break;
                }

                if (context.readObject(1) instanceof Component) {
                    ((ConstMenu) context.readObject(0)).add((Component) context.readObject(1));
                }
                break;
            case 20009:
                ((LayoutTarget) context.readObject(0)).setX(context.intArg(1));
                break;
            case 20010:
                ((LayoutTarget) context.readObject(0)).setY(context.intArg(1));
                break;
            case 20013:
                ((LayoutTarget) context.readObject(0)).setWidth(context.intArg(1));
                break;
            case 20014:
                ((LayoutTarget) context.readObject(0)).setHeight(context.intArg(1));
                break;
            case 20018:
                context.setResult(ConstMenu.from(context.readObject(0)).getIndex());
                break;
            case 20019:
                try {
                    context.setResult(FileSource.root.load(context.readString(0)));
                } catch (IOException e) {
                    e.printStackTrace();
                    context.setResult((Object) null);
                }
                break;
            case 20033: {
                // Argument 1 may be an array or a Vector of labels. Each label is replaced by its
                // child before they are added; 20038 replaces the menu's items the same way.
                Object[] labels = toObjectArray(context.readObject(1));

                for (int i = 0; i < labels.length; ++i) {
                    labels[i] = ((ConstLabel) labels[i]).getChild();
                }

                ((ConstMenu) context.readObject(0)).addAll(labels);
                break;
            }
            case 20035:
                ConstMenu.from(context.readObject(0)).setSelectedIndex(context.intArg(1));
                break;
            case 20037:
                context.setResult(ConstMenu.from(context.readObject(0)).getItemCount());
                break;
            case 20038: {
                Object[] labels = toObjectArray(context.readObject(1));

                for (int i = 0; i < labels.length; ++i) {
                    labels[i] = ((ConstLabel) labels[i]).getChild();
                }

                ((ConstMenu) context.readObject(0)).setItems(labels);
                break;
            }
            case 20060:
                // Update skips this many frames before stepping again.
                this.delayFrames = context.intArg(0);
                break;
            case 20062:
                context.setResult(((LinearLayout2) context.readObject(0)).getItem(context.intArg(1)));
                break;
            default:
                // The handler's answer tells the context whether the opcode was recognised.
                handled = ScriptHandler.instance.onOptionSelected(context, opcode, extra);
                break;
        }

        return handled;
    }

    @Override
    public boolean onPreview(MenuItem context, Object value, int mode) {
        // onPreview, onDrop and onDragOver pass straight to ScriptHandler.
        return ScriptHandler.instance.onPreview(context, value, mode);
    }

    /**
     * Enters low-power mode when more than 40 commands are buffered: it arms the network wait and
     * stops stepping. It leaves the mode once the buffer is empty. Example: 41 commands arm the
     * wait; at 0 the flag clears and update holds SaveData.INSTANCE again.
     */
    public void checkLowMemory() {
        if (CommandBuffer.instance.getCount() > 40 && !this.lowPower) {
            TuusinManager.instance.reset();
            TuusinManager.instance.release(SaveData.INSTANCE);
            this.timerStart = TuusinManager.instance.sendCount;
            this.timerArmed = true;
            this.lowPower = true;
        } else if (this.lowPower && CommandBuffer.instance.getCount() <= 0) {
            this.lowPower = false;
        }

    }

    @Override
    public boolean onDrop(MenuItem context, Object value, int entries) {
        return ScriptHandler.instance.onDrop(context, value, entries);
    }

    /**
     * Runs the garbage collector after the parent's dispose.
     */
    @Override
    public void dispose() {
        super.dispose();
        GameLoop.runGc();
    }

    @Override
    public boolean onDragOver(MenuItem context, Object value, int mode) {
        return ScriptHandler.instance.onDragOver(context, value, mode);
    }

    /**
     * True exactly while a script context exists, whatever ranThisFrame holds. The parent removes
     * a child once this turns false.
     */
    @Override
    public boolean isActive() {
        return this.scriptContext != null ? (this.ranThisFrame ? this.ranThisFrame : true) : false;
    }
}
