/*
 * Drives the on-screen side of a battle. The constructor builds three component stages (root,
 * dialog and message), a column of four status bars with a shown and a parked pose, a command bar,
 * an action menu, an optional chat list and a footer of stat labels, then pauses so the bars start
 * parked. Each frame, update advances timers, relays chat input, matches the status bars to the
 * battle's members and renders the stages in a fixed order, while onActive routes input to the
 * root stage. Battle events arrive through onTurnEnd, showTitle, refreshStats and the onChange
 * listener, and open, close and openSubMenu move the bars and hand over to the result screen. The
 * static helpers collectUnits and selectTarget filter units and pick an automatic skill with its
 * targets.
 */
package unnamed;

import java.util.Vector;

public class BattleScreen extends GameScreen implements ComponentChangeListener
{
    /**
     * Set by the constructor to the screen being built and cleared by release, so it points at the
     * live screen in between.
     */
    public static BattleScreen instance;
    public Battle2 battle;
    /**
     * Text rows from ViewStrings set 1, indexed by row then part; row 5 holds the prefixes of the
     * stat and ally lines and row 6 the two placeholder labels the flag joins skip.
     */
    private String[][] strings;
    /**
     * Chat list built only for a positive layout style on a non-square screen; otherwise it stays
     * null, and showMessage only shows HUD text while it is null.
     */
    private Menu minimap;
    private CounterWidget headerPanel;
    /**
     * Copy of battle.count taken on each update; at 2 or more the header counter is shown.
     */
    private int pendingCount;
    /**
     * Top stage holding the header, HUD bar, panels, action menu, command bar and footer; onActive
     * updates it and hands it activation.
     */
    public ComponentContainer rootStage;
    /**
     * Holds the chat list when it is not in the root stage, and later the result screen; only
     * drawOverlay renders it.
     */
    private ComponentContainer dialogStage;
    /**
     * Holds the item menu, the item picker and the text request UI; update renders it each frame
     * after the status bars.
     */
    private ComponentContainer messageStage;
    /**
     * True only when updateLayout chose mode 2; while set, no HUD message is shown or ticked.
     */
    private boolean compactLayout;
    /**
     * Animator over the four PlayerStatusBar children: pose 0 shows them in a block, pose 1 parks
     * them off the panel edge.
     */
    private SlideAnimator columns;
    private TextInputMenu commandBar;
    private BattleMenu actionMenu;
    private TextInput textInput;
    private BaseScreen effectsLayer;
    private ListStyle infoPanel;
    /**
     * Milliseconds until infoPanel hides; -1 means no countdown is running.
     */
    private int closeTimer;
    /**
     * Disabled, partly transparent dialog around labelGrid with the HP, MP, stat and ally rows
     * that refreshStats fills.
     */
    private ChoiceWindow footer;
    private TextLabel[] allyLabels;
    private TextLabel[] statLabels;
    private TextLabel hpLabel;
    private TextLabel mpLabel;
    private ListStyle fadeOverlay;
    private ListStyle notesPanel;
    /**
     * Two-choice popup created on the first key press while the title shows; choice 0 finishes the
     * battle.
     */
    private ChoiceWindow popup;
    /**
     * Icon set 2, loaded by the constructor and unloaded in dispose; entry 5 is given to the chat
     * list renderer and entry 6 to the header counter.
     */
    private Bitmap2[] frames;
    /**
     * Milliseconds until headerPanel hides; reset to 500 on every update where pendingCount is at
     * least 2.
     */
    private int statusTimer;
    /**
     * Set by showTitle during a frame and cleared at the end of update, so the title lasts only
     * while showTitle keeps being called.
     */
    private boolean messageShown;
    /**
     * Carries messageShown into the next frame, so the overlay is revealed once when the title
     * starts and hidden once when it stops.
     */
    private boolean wasMessageShown;
    private TextLabel hudBar;
    /**
     * Milliseconds left of the 5000 ms HUD message started by showMessage.
     */
    private int messageTimer;
    /**
     * Set when the command bar's first entry is chosen; the next onTurnEnd then sends a wait
     * instead of starting a turn.
     */
    private boolean endTurnRequested;
    /**
     * 0 until the first updateLayout, which therefore always lays the widgets out; afterwards 1 or
     * 2.
     */
    private int layoutMode;
    /**
     * Screen height less the part of the top bar the compact layout takes; the basis for every y
     * set by updateLayout.
     */
    private int screenHeight;
    /**
     * Item menu opened by a short key 22 press on channel 4; update reads its choice once it has
     * left its parent.
     */
    private PlayerDialog itemMenu;
    /**
     * Item picker opened by a short key 22 press on channel 5; onChange applies its choice and
     * drops it on event 5.
     */
    private ItemPickerPanel confirmDialog;
    /**
     * 1 while the action menu's list has focus and 0 otherwise, passed to the menu on each update.
     */
    private float fadeAlpha;
    /**
     * Cached by isActive; while true, update does not try to open the command bar.
     */
    private boolean inputBlocked;
    /**
     * Set when a turn ends while paused, so resume starts the turn that was held back.
     */
    private boolean resumeAfterClose;
    /**
     * True when the game loop's logger is enabled; the chat list then goes into the root stage and
     * topBarHeight stays 0.
     */
    private boolean hasMinimap;
    /**
     * Height of the chat area: font height plus 1, times the row count, plus 2 scaled pixels. With
     * font height 12, 3 rows and scaleX(2) returning 2, it is 13 * 3 + 2 = 41.
     */
    public int topBarHeight;
    /**
     * Milliseconds until notesPanel hides; -1 means no countdown is running.
     */
    private int dialogTimer;
    /**
     * Result screen built by openSubMenu; while it is active it holds input and the dialog stage
     * is drawn over the battle.
     */
    private CraftScreen2 subMenu;
    private LinearLayout2 labelGrid;
    /**
     * Index of the chat channel chosen by cycleCursor, used with ChatManager.channelFlagsAlt and
     * channelNamesAlt.
     */
    public int cursorIndex;
    /**
     * Set by pause and cleared by resume; while set, the command bar stays shut and a finished
     * turn waits for resume.
     */
    private boolean paused;
    
    /**
     * Builds and places every widget, adds them to the stages in a fixed order, and ends paused
     * with the bars at the parked pose until open is called.
     */
    public BattleScreen(
        final GameLoop gameHandler,
        final Battle2 battle) {
            this.itemMenu = null;
            this.confirmDialog = null;
            this.closeTimer = -1;
            this.popup = null;
            this.statusTimer = -1;
            this.dialogTimer = -1;
            this.subMenu = null;
            this.layoutMode = 0;
            BattleScreen.instance = this;
            this.battle = battle;
        GameLoop.gc();
        UiImages.loadIconSet(2);
        this.frames = UiImages.getIconSet(2);
        this.strings = ViewStrings.getStrings(1);
        this.rootStage = new ComponentContainer();
        this.dialogStage = new ComponentContainer();
        this.messageStage = new ComponentContainer();
        int height = Screen2.getHeight();
        int layoutStyle;
        // The chat area exists only for a positive layout style on a screen that is not square.
        if ((layoutStyle = UiSettings.instance.layoutStyle) > 0 && Screen2.getHeight() != Screen2.getWidth()) {
            if (GameLoop.instance.getLogger().isEnabled()) {
                this.hasMinimap = true;
            }
            final MailListRenderer listRenderer;
            if (!this.hasMinimap) {
                // Without the logger the chat area is capped at 6 rows.
                if (layoutStyle > 6 && !this.hasMinimap) {
                    layoutStyle = 6;
                }
                // Half the bar, rounded up, comes off the battle area: a 41-pixel bar takes 21
                // from height.
                this.topBarHeight = (Theme.defaultFont.getHeight() + 1) * layoutStyle + TextUtil.scaleX(2);
                height -= this.topBarHeight / 2 + this.topBarHeight % 2;
                listRenderer = new MailListRenderer(new Bitmap2[] { this.frames[5], null }, false);
            }
            else {
                listRenderer = null;
            }
            (this.minimap = new Menu((Screen2.getWidth() - TextUtil.scaleX(24)) / TextUtil.scaleX(6), layoutStyle, this.topBarHeight, listRenderer)).compactMode = false;
            this.minimap.active = true;
            this.minimap.setPosition(0, Screen2.getHeight() - this.minimap.getHeight());
            ChatManager.instance.setListener(this.minimap);
            this.minimap.setCurrentFlag(UiSettings.instance.windowPosition);
            // Without the logger the chat list lives in the dialog stage; with it, the list joins
            // the root stage further down.
            if (!this.hasMinimap) {
                this.dialogStage.addChild(this.minimap);
                this.dialogStage.show();
            }
        }
        (this.hudBar = new TextLabel("", Screen2.getWidth() - TextUtil.scaleX(8), (Theme.defaultFont.getHeight() + 2) * 2, true, true)).setColors(-1305, -11973369);
        this.hudBar.posX = TextUtil.scaleX(4);
        this.hudBar.active = false;
        ChatWindow.instance.init(UiSettings.instance.layoutStyle);
        this.columns = new SlideAnimator(2);
        final int[] shownX = new int[4];
        final int[] shownY = new int[4];
        final int[] parkedX = new int[4];
        final int[] parkedY = new int[4];
        // Pose 0 is a 2 by 2 block at the panel's right: bars 0 and 2 share the left column and 1
        // and 3 the right one, bars 0 and 1 form the bottom row and 2 and 3 the row above, each
        // step one bar size plus one pixel.
        shownX[3] = Theme.panelWidth - (PlayerStatusBar.barX + 1);
        shownX[2] = shownX[3] - (PlayerStatusBar.barX + 1);
        shownX[0] = shownX[2];
        shownX[1] = shownX[3];
        shownY[0] = (shownY[1] = height - (PlayerStatusBar.barY + 1));
        shownY[2] = (shownY[3] = height - (PlayerStatusBar.barY + 1) * 2);
        // Pose 1 parks every bar at the panel's right edge and the bottom of the battle area.
        for (int i = 0; i < 4; ++i) {
            parkedX[i] = Theme.panelWidth;
            parkedY[i] = height;
        }
        this.columns.setKeyframes(0, shownX, shownY);
        this.columns.setKeyframes(1, parkedX, parkedY);
        final PlayerStatusBar[] statusBars = new PlayerStatusBar[4];
        // Each bar starts at the parked x, matching pose 1, so nothing shows before open.
        for (int j = 0; j < 4; ++j) {
            (statusBars[j] = new PlayerStatusBar()).posX = Theme.panelWidth;
            statusBars[j].posY = height - (PlayerStatusBar.barY + 1);
            statusBars[j].active = true;
            this.columns.addChild(statusBars[j]);
        }
        ((PlayerStatusBar)this.columns.getChild(0)).setPlayer(gameHandler.getPlayer());
        (this.commandBar = new TextInputMenu(this)).setListener(this);
        this.commandBar.prepare();
        // The two bounce sprites exist only while ViewHandler is paused; otherwise effectsLayer
        // stays null and update skips it.
        if (ViewHandler.instance.paused) {
            this.effectsLayer = new BaseScreen();
            final BounceSprite[] sprites = new BounceSprite[2];
            final int padX = TextUtil.scaleX(10);
            final int padY = TextUtil.scaleX(6);
            sprites[0] = GameLoop.getModuleCache().createBounceSpriteFromBitmaps(17, ViewHandler.instance.getSlots(0));
            sprites[0].direction = 0;
            sprites[0].height += sprites[0].amplitude;
            sprites[0].relativePos = true;
            // The hit area reaches padX beyond each side and padY above and below the sprite.
            sprites[0].setHitArea(-padX, -padY, sprites[0].getWidth() + padX * 2, sprites[0].getHeight() + padY * 2);
            sprites[0].prepare();
            sprites[1] = GameLoop.getModuleCache().createBounceSpriteFromBitmaps(19, ViewHandler.instance.getSlots(1));
            sprites[1].direction = 1;
            sprites[1].height += sprites[1].amplitude;
            sprites[1].relativePos = true;
            sprites[1].setHitArea(-padX, -padY, padX * 2 + sprites[1].getWidth(), padY * 2 + sprites[1].getHeight());
            sprites[1].prepare();
            this.effectsLayer.setSprites(sprites);
        }
        (this.actionMenu = new BattleMenu(gameHandler, this, statusBars, this.commandBar, this.effectsLayer)).setListener(this);
        (this.infoPanel = new ListStyle(1, TextUtil.scaleX(140), TextUtil.scaleX(13), new FrameRenderer())).posX = (Screen2.getWidth() - this.infoPanel.getWidth()) / 2;
        this.infoPanel.active = false;
        this.textInput = new TextInput();
        ChatManager.instance.output = this;
        (this.fadeOverlay = new ListStyle()).active = false;
        // The title over a lost battle only shows the count; its popup takes the keys.
        this.fadeOverlay.enabled = false;
        (this.notesPanel = new ListStyle()).active = false;
        (this.headerPanel = new CounterWidget(this.frames[6])).posX = ((Platform.isReady() && GameLoop.instance.getLogger().isEnabled()) ? (Screen2.getWidth() - this.headerPanel.getWidth() - this.commandBar.getWidth() - TextUtil.scaleX(8)) : (Screen2.getWidth() - this.headerPanel.getWidth() - TextUtil.scaleX(8)));
        this.headerPanel.prepare();
        final int labelWidth = Theme.getLineHeight() * 2 * 15;
        // Wrap the longest possible texts once so that enough label rows exist
        String allLabels = "";
        for (int k = 0; k < GameConfig.instance.emotionLabelsA.length; ++k) {
            allLabels += GameConfig.instance.emotionLabelsA[k];
        }
        for (int l = 0; l < GameConfig.instance.categoryLabels.length; ++l) {
            allLabels += GameConfig.instance.categoryLabels[l];
        }
        // These wraps of every label only size the rows; refreshStats later fills the rows with
        // texts built from subsets of the same labels.
        final String[] statLines = TextUtil.wrapText(String.valueOf(this.strings[5][0]) + allLabels, labelWidth);
        final String[] allyLines = TextUtil.wrapText(String.valueOf(this.strings[5][1]) + allLabels, labelWidth);
        // Rows 0 and 1 are HP and MP, followed by the stat rows and then the ally rows.
        final TextLabel[] labels = new TextLabel[statLines.length + 2 + allyLines.length];
        labels[0] = (this.hpLabel = new TextLabel(null, labelWidth, Theme.defaultFont.getHeight()));
        labels[1] = (this.mpLabel = new TextLabel(null, labelWidth, Theme.defaultFont.getHeight()));
        int next = 2;
        this.statLabels = new TextLabel[statLines.length];
        for (int i = 0; i < this.statLabels.length; ++i, ++next) {
            (this.statLabels[i] = new TextLabel(null, labelWidth, Theme.defaultFont.getHeight())).setTextColor(-3205597);
            labels[next] = this.statLabels[i];
        }
        this.allyLabels = new TextLabel[allyLines.length];
        for (int j = 0; j < this.allyLabels.length; ++j, ++next) {
            (this.allyLabels[j] = new TextLabel(null, labelWidth, Theme.defaultFont.getHeight())).setTextColor(-16735767);
            labels[next] = this.allyLabels[j];
        }
        this.labelGrid = new LinearLayout2(labels, new int[] { 2, 2 }, 1, 0);
        (this.footer = UiBuilder.newDialogWithListener(0, 0, this.labelGrid, null)).enabled = false;
        this.footer.setAlpha(192);
        this.footer.posY = 40;
        // Runs with layoutMode still 0, so every widget gets its first position here.
        this.updateLayout();
        this.rootStage.addChild(this.headerPanel);
        // The chat list joins the root stage only when hasMinimap; otherwise it was already placed
        // in the dialog stage.
        if (this.hasMinimap) {
            this.rootStage.addChild(this.minimap);
        }
        this.rootStage.addChild(this.hudBar);
        this.rootStage.addChild(this.infoPanel);
        this.rootStage.addChild(this.notesPanel);
        this.rootStage.addChild(this.fadeOverlay);
        this.rootStage.addChild(this.actionMenu);
        this.rootStage.addChild(this.commandBar);
        this.rootStage.addChild(this.footer);
        this.rootStage.show();
        // pause shows the action menu and applies the parked pose at once.
        this.pause();
    }
    
    /**
     * Picks a random skill for player and a target list for it. The targets are appended to
     * targets, and the skill's wazaId is returned. It returns -1 without touching targets when
     * units holds no idle, living, non-stunned unit.
     */
    public static int selectTarget(final Vector targets, final Vector units, final Creature player, final Waza[] skills, final boolean autoTarget) {
        int id = -1;
        if (collectUnits(units, false, true, true, false).length > 0) {
            final Vector candidates = new Vector();
            // The player always offers skills[0] plus each later skill ItemUtil.canEquip accepts
            // in buy mode; an active pet offers each skill whose startState its base level has
            // reached, with flag 1 set and its requirement met.
            if (player == Player.instance) {
                candidates.addElement(skills[0]);
                for (int i = 1; i < skills.length; ++i) {
                    if (ItemUtil.canEquip(skills[i], CraftScreen.MODE_BUY, null)) {
                        candidates.addElement(skills[i]);
                    }
                }
            }
            else if (ArrayUtil.indexOf(PetManager.instance.activePets, player) != -1) {
                for (int j = 0; j < skills.length; ++j) {
                    if (player.getBaseLevel() >= skills[j].startState && skills[j].isFlag1() && BattleUtils.isMeetingRequirement(skills[j], player)) {
                        candidates.addElement(skills[j]);
                    }
                }
            }
            // One candidate is drawn at random by index.
            final Waza waza = (Waza)candidates.elementAt(TextUtil.randomInt(candidates.size()));
            boolean physicalOrSpecial = false;
            Creature[] chosen;
            // Hidden skills take groups: magic ones TargetSelector.pickRandom's choice among all
            // non-stunned units, skills both physical and special every non-stunned unit, and the
            // rest all idle or all non-idle non-stunned units on a coin flip.
            if (waza.hidden) {
                if (waza.isMagicType()) {
                    chosen = TargetSelector.pickRandom(collectUnits(units, true, true, true, true), true);
                }
                else if (waza.isPhysicalType() && waza.isSpecialType()) {
                    chosen = collectUnits(units, true, true, true, true);
                }
                else {
                    final boolean idle = TextUtil.randomInt(2) == 0;
                    chosen = collectUnits(units, !idle, idle, true, true);
                }
            }
            else {
                pickTargets: {
                    if (waza.isStatusType()) {
                        if (waza.isPhysicalType()) {
                            physicalOrSpecial = true;
                        }
                        if (waza.isSpecialType()) {
                            physicalOrSpecial = true;
                        }
                        // A status skill that is neither physical nor special targets its user;
                        // every other visible skill takes one random unit from units, whatever
                        // its state.
                        if (!physicalOrSpecial) {
                            chosen = new Creature[] { player };
                            break pickTargets;
                        }
                    }
                    chosen = new Creature[] { (Creature)units.elementAt(TextUtil.randomInt(units.size())) };
                }
            }
            for (int l = 0; l < chosen.length; ++l) {
                targets.addElement(chosen[l]);
            }
            id = waza.wazaId;
        }
        return id;
    }
    
    /**
     * Concatenates the labels whose bit i is set in flags, skipping the two placeholder labels. Java
     * masks the shift count to 5 bits, so only the first 32 labels get distinct bits.
     */
    private String joinFlagged(final int flags, final String[] labels) {
        String joined = "";
        for (int i = 0; i < labels.length; ++i) {
            if (!labels[i].equals(this.strings[6][0])) {
                if (!labels[i].equals(this.strings[6][1])) {
                    if ((1 << i & flags) != 0x0) {
                        joined = String.valueOf(joined) + labels[i];
                    }
                }
            }
        }
        return joined;
    }
    
    /**
     * Among entries that are neither flagged in flags nor one of the two placeholder labels in
     * strings[6], finds the lowest value and returns the labels that hold it. In state, 0 means
     * nothing seen yet, 1 means all values seen so far are equal, 2 means at least two differ. For
     * values [3, 1, 1, 5] with no flags, the labels at indexes 1 and 2 are returned; for [2, 2, 2]
     * the result is "". The label array must be at least as long as the value array.
     */
    private String joinLowestUnflagged(final int[] values, final int flags, final String[] labels) {
        int state = 0;
        int lowest = 0;
        String joined = "";
        for (int i = 0; i < values.length; ++i) {
            if (!labels[i].equals(this.strings[6][0])) {
                if (!labels[i].equals(this.strings[6][1])) {
                    if ((1 << i & flags) == 0x0) {
                        if (state == 0) {
                            state = 1;
                            lowest = values[i];
                        }
                        else if (values[i] != lowest) {
                            // Once two values differ the state stays 2, while lowest keeps falling
                            // as smaller values appear.
                            if (values[i] < lowest) {
                                lowest = values[i];
                            }
                            state = 2;
                        }
                    }
                }
            }
        }
        // Only listed when the unflagged values differ
        if (state == 2) {
            for (int k = 0; k < values.length; ++k) {
                if (!labels[k].equals(this.strings[6][0])) {
                    if (!labels[k].equals(this.strings[6][1])) {
                        if ((1 << k & flags) == 0x0) {
                            if (values[k] == lowest) {
                                joined = String.valueOf(joined) + labels[k];
                            }
                        }
                    }
                }
            }
        }
        return joined;
    }
    
    /**
     * The flags pick which units pass. nonIdle keeps non-idle units, idle keeps idle ones, alive
     * keeps living ones and dead keeps dead ones. Stunned units never pass. The result is a new
     * array, empty when nothing matches.
     */
    public static Creature[] collectUnits(final Vector units, final boolean nonIdle, final boolean idle, final boolean alive, final boolean dead) {
        final Vector matched = new Vector();
        for (int i = 0; i < units.size(); ++i) {
            final Creature creature = (Creature)units.elementAt(i);
            if (!creature.isStunned) {
                // Passing both idle and nonIdle keeps units in either state; passing neither keeps
                // none.
                if ((idle && creature.isIdle) || (nonIdle && !creature.isIdle)) {
                    if ((alive && !creature.isDead) || (dead && creature.isDead)) {
                        matched.addElement(creature);
                    }
                }
            }
        }
        final Creature[] array = new Creature[matched.size()];
        matched.copyInto(array);
        return array;
    }
    
    /**
     * Chooses mode 2, the compact layout, only when the battle is over on a portrait screen with a
     * positive layout style, else mode 1, and places the widgets again only when the mode changes.
     * With GL graphics the whole top bar comes off the height and nothing is offset; otherwise
     * half the bar, rounded up, is both removed and used as the top offset.
     */
    private void updateLayout() {
        this.compactLayout = false;
        int mode;
        if (Battle.instance.isOver && Screen2.getHeight() > Screen2.getWidth()) {
            if (UiSettings.instance.layoutStyle > 0) {
                this.compactLayout = true;
                mode = 2;
            }
            else {
                mode = 1;
            }
        }
        else {
            mode = 1;
        }
        if (mode != this.layoutMode) {
            this.layoutMode = mode;
            this.screenHeight = Screen2.getHeight();
            int topOffset;
            if (this.compactLayout) {
                if (GameLoop.useGlGraphics) {
                    this.screenHeight -= this.topBarHeight;
                    topOffset = 0;
                }
                else {
                    topOffset = this.topBarHeight / 2 + this.topBarHeight % 2;
                    this.screenHeight -= topOffset;
                }
            }
            else {
                topOffset = 0;
            }
            // The action menu is laid out first because the command bar is placed 15 scaled pixels
            // above it.
            this.actionMenu.layoutButtons(this.screenHeight);
            this.commandBar.posY = this.actionMenu.posY - this.commandBar.getHeight() - TextUtil.scaleX(15);
            this.infoPanel.posY = topOffset + TextUtil.scaleX(1);
            this.hudBar.posY = this.screenHeight - TextUtil.scaleX(124);
            this.headerPanel.posY = this.screenHeight - (PlayerStatusBar.barY + 1) * 2 - this.headerPanel.getHeight() - TextUtil.scaleX(4);
            // Rewrites the pose keyframes from the constructor for the new height, keeping the
            // same 2 by 2 block and parking row.
            this.columns.yOffsets[0][0] = (this.columns.yOffsets[0][1] = this.screenHeight - (PlayerStatusBar.barY + 1));
            this.columns.yOffsets[0][2] = (this.columns.yOffsets[0][3] = this.screenHeight - (PlayerStatusBar.barY + 1) * 2);
            for (int i = 0; i < 4; ++i) {
                this.columns.yOffsets[1][i] = this.screenHeight;
            }
            // The chat list sits above the action menu and the command bar, overlapping them by 4
            // scaled pixels.
            if (this.hasMinimap) {
                this.minimap.setPosition(TextUtil.scaleX(2), Screen2.getHeight() - this.actionMenu.getHeight() - this.commandBar.getHeight() - this.minimap.getHeight() + TextUtil.scaleX(4));
            }
        }
    }
    
    /**
     * Draws an energy bar for each living, idle, targetable member while battle.isActive2 holds,
     * but only when the footer is visible or the unit's trail is active. Each bar is a dark olive
     * box 36 by 4 scaled pixels centred on the unit's screenX, with a gradient fill inset by one
     * scaled pixel; under GL the units are shifted up by topBarHeight.
     */
    private void drawUnitOverlays() {
        if (this.battle.isActive2()) {
            final int barWidth = TextUtil.scaleX(36);
            final int barHeight = TextUtil.scaleX(4);
            final Vector units = this.battle.getMembers();
            for (int i = 0; i < units.size(); ++i) {
                final Creature creature = (Creature)units.elementAt(i);
                if (!creature.isDead) {
                    if (creature.isIdle) {
                        if (creature.isTargetable()) {
                            if (this.footer.isVisible() || (!this.footer.isVisible() && creature.trail.isActive)) {
                                final int x = creature.screenX - barWidth / 2;
                                final int baseY = creature.screenY + (GameLoop.useGlGraphics ? (-this.topBarHeight) : 0);
                                // Only idle units reach this point, so the bar sits 26 scaled
                                // pixels below the unit.
                                final int y = creature.isIdle ? (baseY + TextUtil.scaleX(26)) : (baseY - creature.nameOffsetY);
                                GameLoop.instance.graphics.setColor(Theme.DARK_OLIVE);
                                GameLoop.instance.graphics.fillRect(x, y, barWidth, barHeight);
                                TextUtil.drawGradientBar(creature.getEnergy(), creature.maxHp, x + TextUtil.scaleX(1), y + TextUtil.scaleX(1), barWidth - TextUtil.scaleX(2), barHeight - TextUtil.scaleX(2), 192, 128, 32, GameLoop.instance.graphics);
                            }
                        }
                    }
                }
            }
        }
    }
    
    /**
     * With autoHide the request is made on the message stage and that stage is shown; otherwise
     * the shorter request form is used.
     */
    private void showHint() {
        if (UiSettings.instance.autoHide) {
            this.textInput.request(2, 52, "", this.messageStage);
            this.messageStage.show();
        }
        else {
            this.textInput.request(2, 52);
        }
    }
    
    /**
     * Opens the command bar on a confirm press only when nothing else holds input: not paused,
     * menu not locked, no title shown, no active result screen, bar closed, and no item menu or
     * picker. The result tells onActive whether to end the action menu's turn.
     */
    private boolean tryOpenMenu() {
        boolean opened = true;
        if (!InputState.instance.isConfirmed() || this.paused || PlayerStatus.instance.menuLocked || this.messageShown || (this.subMenu != null && this.subMenu.active) || !this.commandBar.isClosed() || this.itemMenu != null || this.confirmDialog != null) {
            opened = false;
        }
        else {
            this.commandBar.show();
            Screen2.getInstance().setText(0, this.strings[0][1]);
            SoundManager.instance.play("se_open");
        }
        return opened;
    }
    
    /**
     * Keeps the status bars in step with the battle's members: it first frees bars 1 to 3 whose
     * unit is stunned or gone, then fills empty bars with non-idle, non-stunned members from a
     * start index before the player. Does nothing for a null or empty member list.
     */
    private void syncSlots() {
        final Vector units = this.battle.getMembers();
        if (units != null && units.size() > 0) {
            // Free slots whose unit is stunned or no longer in the battle
            for (int slot = this.columns.getChildCount() - 1; slot > 0; --slot) {
                final PlayerStatusBar playerStatusBar = (PlayerStatusBar)this.columns.getChild(slot);
                final Creature player = playerStatusBar.getPlayer();
                boolean present = false;
                if (player != null && !player.isStunned) {
                    for (int i = 0; i < units.size(); ++i) {
                        if (units.elementAt(i).equals(player)) {
                            present = true;
                            break;
                        }
                    }
                }
                if (!present) {
                    playerStatusBar.setPlayer((Creature)null);
                }
            }
            // Start far enough before the player that the remaining slots end at the player
            int start = 0;
        findStart:
            for (int j = 0; j < units.size(); ++j) {
                if ((Creature)units.elementAt(j) != Player.instance) {
                    continue;
                }
                // Three bars besides the player's are left, so the third qualifying member before
                // the player is the start. For members [A, B, C, D, P], all non-idle, the walk
                // meets D, C, then B, and start is 1; with fewer than three such members start
                // stays 0.
                int childCount = this.columns.getChildCount() - 1;
                for (int k = j - 1; k >= 0; --k) {
                    final Creature creature = (Creature)units.elementAt(k);
                    if (!creature.isIdle && !creature.isStunned) {
                        if (--childCount <= 0) {
                            start = k;
                            break findStart;
                        }
                    }
                }
                break;
            }
            // Members already on a bar are skipped and each other one takes the first empty bar,
            // so once all four bars are full, later members get none.
            for (; start < units.size(); ++start) {
                final Creature unit = (Creature)units.elementAt(start);
                if (!unit.isIdle && !unit.isStunned) {
                    boolean shown = false;
                    for (int slot = 0; slot < this.columns.getChildCount(); ++slot) {
                        final Creature barUnit = ((PlayerStatusBar)this.columns.getChild(slot)).getPlayer();
                        if (barUnit != null && barUnit.equals(unit)) {
                            shown = true;
                            break;
                        }
                    }
                    if (!shown) {
                        for (int slot = 0; slot < this.columns.getChildCount(); ++slot) {
                            final PlayerStatusBar bar = (PlayerStatusBar)this.columns.getChild(slot);
                            if (bar.getPlayer() == null) {
                                bar.setPlayer(unit);
                                break;
                            }
                        }
                    }
                }
            }
        }
    }
    
    /**
     * While the player's menu is locked, the action is chosen automatically: if the action menu is
     * idle, the list is the skill for SkillTable.maskBits followed by each skill of
     * SkillTable.emptyTable, selectTarget picks from it, and a non-negative id is queued with its
     * targets. The pending action is always cancelled and true returned, so onActive skips normal
     * input.
     */
    private boolean handleSpecialAction() {
        boolean handled = false;
        if (PlayerStatus.instance.menuLocked) {
            this.commandBar.resetSelection();
            if (this.actionMenu.isIdle()) {
                final Waza[] skills = new Waza[SkillTable.emptyTable.size + 1];
                skills[0] = SkillTable.instance.getById(SkillTable.maskBits);
                for (int i = 0; i < SkillTable.emptyTable.size; ++i) {
                    skills[i + 1] = SkillTable.emptyTable.skills[i];
                }
                final Vector targets = new Vector();
                final int skillId = selectTarget(targets, this.battle.getMembers(), Player.instance, skills, PlayerStatus.instance.autoTarget);
                if (skillId >= 0) {
                    final Creature[] targetArray = new Creature[targets.size()];
                    targets.copyInto(targetArray);
                    this.battle.queueSkill(skillId, targetArray);
                }
            }
            this.cancelAction();
            handled = true;
        }
        return handled;
    }
    
    /**
     * Clears the pause; a turn that ended while paused is started before the menu reset, and the
     * bars move to pose 0 as in open.
     */
    public void resume() {
        this.paused = false;
        if (this.resumeAfterClose) {
            this.actionMenu.startTurn();
            this.actionMenu.reset();
            this.resumeAfterClose = false;
        }
        else {
            this.actionMenu.reset();
        }
        this.columns.moveToFront(0);
        ChatManager.instance.showHelpAndInfo();
    }
    
    /**
     * Called on each frame the title should stay. The text is built from row 1 with index put in
     * for XX: in a Japanese locale XX sits between the two halves, otherwise the halves join
     * directly. The overlay is centred just above mid-screen and revealed only on the first frame.
     * A key press creates the cancelable popup once, under the overlay, and shows it while nothing
     * in it is selected.
     */
    public void showTitle(int index) {
        this.fadeOverlay.setText(ArrayUtil.replace(String.valueOf(this.strings[1][0]) + (TextUtil.isJapaneseLocale() ? "XX" : "") + this.strings[1][1], "XX", index));
        this.fadeOverlay.setPosition((Screen2.getWidth() - this.fadeOverlay.getWidth()) / 2, Screen2.getHeight() / 2 - this.fadeOverlay.getHeight());
        if (!this.wasMessageShown) {
            this.fadeOverlay.reveal();
        }
        this.messageShown = true;
        if (InputState.instance.isAnyPressed()) {
            if (this.popup == null) {
                (this.popup = new ChoiceWindow(2)).cancelable = true;
                this.popup.setText(this.strings[2][0]);
                // index is reused as the popup's x; the title text is already set.
                index = (Screen2.getWidth() - this.popup.getWidth()) / 2;
                this.popup.setPosition(index, this.fadeOverlay.posY + this.fadeOverlay.getHeight() + TextUtil.scaleX(4));
                this.popup.setListener(this);
                this.popup.open();
            }
            if (!this.popup.isSelected()) {
                this.popup.show();
            }
        }
    }
    
    /**
     * Routes changes by source. Event 5 from the action menu cancels; from the command bar, event
     * 1 with index 0 requests the end of turn and event 5 restores hint 0; popup choice 0 finishes
     * the battle. From the picker, event 1 applies a choice that differs from the player's
     * comboCount and has a description, and event 5 removes and drops the picker.
     */
    @Override
    public void onChange(final Component component, final int event, final int index) {
        if (component == this.actionMenu) {
            if (event == 5) {
                this.cancelAction();
            }
        }
        else if (component == this.commandBar) {
            if (event == 1) {
                if (index == 0) {
                    this.endTurnRequested = true;
                    this.cancelAction();
                }
            }
            else if (event == 5) {
                Screen2.getInstance().setText(0, this.strings[0][0]);
            }
        }
        else if (component == this.popup) {
            if (event == 1 && this.popup.getIndex() == 0) {
                this.battle.finish();
            }
        }
        else if (component == this.confirmDialog) {
            if (event == 1) {
                final int selectedId = this.confirmDialog.selectedId();
                if (selectedId != Player.instance.comboCount && this.confirmDialog.selectedDescription() != null) {
                    SaveData2.instance.stage = selectedId;
                    SaveData2.instance.currentPreset = this.confirmDialog.selectedName();
                    ChatManager.instance.send(ArrayUtil.replace(String.valueOf(this.strings[4][0]) + (TextUtil.isJapaneseLocale() ? "XX" : "") + this.strings[4][1], "XX", SaveData2.instance.currentPreset), 8);
                    this.showHint();
                    this.confirmDialog.deactivate();
                }
            }
            else if (event == 5) {
                this.messageStage.removeChild(this.confirmDialog);
                this.confirmDialog = null;
            }
        }
    }
    
    /**
     * Fills the footer for creature: the stat line names the labels holding its lowest unflagged
     * bonus values, the ally line the labels whose bit is set in elemA and elemB. At stage 1 both
     * HP and MP show message 209; otherwise HP is energy over maxHp and MP is message 209 for an
     * idle creature or mp over maxMp. A visible footer is revealed again.
     */
    public void refreshStats(final Creature creature) {
        final String[] statLines = TextUtil.wrapText(String.valueOf(this.strings[5][0]) + this.joinLowestUnflagged(creature.bonusStats, creature.elemA, GameConfig.instance.emotionLabelsA) + this.joinLowestUnflagged(creature.bonusTraits, creature.elemB, GameConfig.instance.categoryLabels), this.hpLabel.width);
        final String[] allyLines = TextUtil.wrapText(String.valueOf(this.strings[5][1]) + this.joinFlagged(creature.elemA, GameConfig.instance.emotionLabelsA) + this.joinFlagged(creature.elemB, GameConfig.instance.categoryLabels), this.hpLabel.width);
        if (creature.stage != 1) {
            this.hpLabel.setText("HP " + creature.getEnergy() + "/" + creature.maxHp);
            this.mpLabel.setText("MP " + (creature.isIdle ? MessageLog.getMessage(209) : (String.valueOf(creature.mp) + "/" + creature.maxMp)));
        }
        else {
            this.hpLabel.setText("HP " + MessageLog.getMessage(209));
            this.mpLabel.setText("MP " + MessageLog.getMessage(209));
        }
        for (int i = 0; i < statLines.length; ++i) {
            this.statLabels[i].setText(statLines[i]);
        }
        for (int j = 0; j < allyLines.length; ++j) {
            this.allyLabels[j].setText(allyLines[j]);
        }
        if (this.footer.isVisible()) {
            this.footer.reveal();
        }
    }
    
    /**
     * Acts only while an idle, living, non-stunned member remains. A requested end of turn sends a
     * wait and clears the request; otherwise the next turn starts now, or on resume when paused.
     */
    public void onTurnEnd(final Creature leader, final Creature enemy) {
        if (collectUnits(this.battle.getMembers(), false, true, true, false).length > 0) {
            if (this.endTurnRequested) {
                this.battle.sendWait();
                this.endTurnRequested = false;
            }
            else if (!this.paused) {
                this.actionMenu.startTurn();
            }
            else {
                this.resumeAfterClose = true;
            }
        }
    }
    
    /**
     * Runs once per frame: lay out, handle chat keys and text input, settle closed dialogs, tick
     * the timers and the title, update the header counter, sync the status bars, then draw. Input
     * here is checked before rendering so a dialog opened this frame is drawn in the same frame.
     */
    @Override
    public void update(final GameLoop gameLoop) {
        this.updateLayout();
        this.messageStage.activate();
        // Finished text is sent on the current stage with the cursor's channel flags; an empty
        // result is dropped.
        if (this.textInput.active) {
            if (this.textInput.done) {
                final String text = this.textInput.takeResult();
                if (text != null && text.length() > 0) {
                    ChatSender.instance.send(SaveData2.instance.stage, text, this.getCurrentCursorFrame());
                }
                ChatManager.instance.showHelp();
            }
        }
        else if (!Platform.isReady() && (this.subMenu == null || !this.subMenu.active) && BattleUtils.matchesLevel(InputState.instance.getHoldTime(22), 1000)) {
            // Toggled when the platform is not ready and BattleUtils.matchesLevel accepts key 22's
            // hold time against 1000 ms.
            UiSettings.instance.autoHide = !UiSettings.instance.autoHide;
            ChatManager.instance.showHelp();
        }
        else if (InputState.instance.wasReleased(22) && InputState.instance.getLastHoldTime(22) < 1000 && !this.textInput.active && (this.subMenu == null || !this.subMenu.active) && !this.actionMenu.isOptionLocked() && this.itemMenu == null && this.confirmDialog == null) {
            // A short key 22 press with no dialog open: on stage 0, channel 4 opens the item menu
            // and channel 5 the picker; any other case opens the text hint.
            if (this.cursorIndex == 4 && SaveData2.instance.stage == 0) {
                this.itemMenu = new PlayerDialog(this.messageStage, 1, false);
                this.messageStage.show();
            }
            else if (this.cursorIndex == 5 && SaveData2.instance.stage == 0) {
                (this.confirmDialog = new ItemPickerPanel()).setListener(this);
                this.messageStage.addChild(this.confirmDialog);
                this.messageStage.show();
                this.confirmDialog.countItems();
            }
            else {
                this.showHint();
            }
        }
        else if (!this.inputBlocked) {
            // Only when isActive left input unblocked does update try to open the command bar.
            this.tryOpenMenu();
        }
        // The item menu closes by leaving its parent; a non-zero choice becomes the stage and
        // preset and is announced in chat before the menu is dropped.
        if (this.itemMenu != null && this.itemMenu.parent == null) {
            if (this.itemMenu.selectedId != 0) {
                SaveData2.instance.stage = this.itemMenu.selectedId;
                SaveData2.instance.currentPreset = this.itemMenu.selectedName;
                ChatManager.instance.send(ArrayUtil.replace(String.valueOf(this.strings[4][0]) + (TextUtil.isJapaneseLocale() ? "XX" : "") + this.strings[4][1], "XX", SaveData2.instance.currentPreset), 8);
                this.showHint();
            }
            this.itemMenu.refresh();
            this.itemMenu = null;
        }
        // Each countdown subtracts the frame time; the panel hides on the frame it reaches zero or
        // below.
        if (this.dialogTimer >= 0) {
            this.dialogTimer -= GameLoop.frameMs;
            if (this.dialogTimer <= 0) {
                this.notesPanel.hide();
                this.dialogTimer = -1;
            }
        }
        if (this.closeTimer >= 0) {
            this.closeTimer -= GameLoop.frameMs;
            if (this.closeTimer <= 0) {
                this.infoPanel.hide();
                this.closeTimer = -1;
            }
        }
        // While showTitle ran this frame the popup, if active, takes activation unless a chat
        // dialog is open, and the hint follows it; the first frame without showTitle hides the
        // overlay and deactivates the popup.
        if (this.messageShown) {
            this.wasMessageShown = true;
            if (this.popup == null || !this.popup.active) {
                Screen2.getInstance().setText(0, this.strings[0][2]);
            }
            else {
                if (this.itemMenu == null && this.confirmDialog == null) {
                    this.popup.activate();
                }
                Screen2.getInstance().setText(0, this.strings[0][1]);
            }
        }
        else {
            if (this.wasMessageShown) {
                this.wasMessageShown = false;
                this.fadeOverlay.hide();
            }
            if (this.popup != null && this.popup.active) {
                this.popup.deactivate();
            }
        }
        // Reset every frame, so showTitle has to be called again to keep the title up.
        this.messageShown = false;
        if (this.popup != null) {
            this.popup.render(gameLoop.graphics);
        }
        if (this.messageTimer > 0 && !this.compactLayout) {
            // Fade in over the first and out over the last 500 ms
            if (this.messageTimer <= 500) {
                final int fadeOut = this.messageTimer * 90 / 500;
                this.hudBar.setAlpha((int)(255.0f * MathUtil.smooth(fadeOut)));
            }
            // The message runs 5000 ms. 100 ms after showMessage, elapsed is 100 and 18 goes to
            // smooth; with 250 ms left, 45 goes to smooth.
            final int elapsed = 5000 - this.messageTimer;
            if (elapsed < 500) {
                final int fadeIn = elapsed * 90 / 500;
                this.hudBar.setAlpha((int)(MathUtil.smooth(fadeIn) * 255.0f));
            }
            this.messageTimer -= GameLoop.frameMs;
            // The HUD bar is drawn only while SaveData2 is not ready or the screenshot flag is
            // set; the timer runs down either way.
            if (!SaveData2.instance.ready || ScreenshotTaker.instance.flag) {
                this.hudBar.active = true;
            }
            else {
                this.hudBar.active = false;
            }
        }
        else {
            this.hudBar.active = false;
        }
        // The counter shows while battle.count is 2 or more and hides 500 ms after it drops below.
        this.pendingCount = this.battle.count;
        final int rank = Battle.instance.getRank();
        if (this.pendingCount >= 2) {
            this.headerPanel.setValue(this.pendingCount, rank);
            this.statusTimer = 500;
            if (this.headerPanel.isVisible()) {
                this.headerPanel.reveal();
            }
        }
        if (this.statusTimer > 0) {
            this.statusTimer -= GameLoop.frameMs;
            if (this.statusTimer <= 0) {
                this.headerPanel.hide();
            }
        }
        // The action menu's fade follows list focus, full while the list is focused.
        if (this.actionMenu.isFocusedOnList()) {
            this.fadeAlpha = 1.0f;
        }
        else {
            this.fadeAlpha = 0.0f;
        }
        this.actionMenu.setFadeAlpha(this.fadeAlpha);
        this.syncSlots();
        if (this.subMenu != null && this.subMenu.active) {
            this.dialogStage.activate();
        }
        this.drawUnitOverlays();
        // Drawn in this order: root stage, status bars, effects, message stage, then ViewHandler;
        // while the result screen is active and the battle is over, drawOverlay adds the dialog
        // stage.
        this.rootStage.render(gameLoop.graphics);
        this.columns.render(gameLoop.graphics);
        if (this.effectsLayer != null) {
            this.effectsLayer.render(gameLoop.graphics);
        }
        this.messageStage.render(gameLoop.graphics);
        ViewHandler.instance.onRender(gameLoop.graphics);
        if (this.subMenu != null && this.subMenu.active) {
            if (Battle.instance.isOver) {
                this.drawOverlay();
            }
        }
        else {
            // Otherwise the chat line is drawn below half the top bar, with BurstRenderer's level
            // label when ChatManager draws nothing.
            if (!ChatManager.instance.drawLine(TextUtil.scaleX(28) + this.topBarHeight / 2, gameLoop.graphics)) {
                BurstRenderer.drawLevelLabel(TextUtil.scaleX(28) + this.topBarHeight / 2, gameLoop.graphics);
            }
            if (!this.textInput.active && !Battle.instance.isOver) {
                ScreenshotTaker.instance.tick();
            }
        }
    }
    
    @Override
    public void onActive(final GameLoop gameLoop, final InputState inputState) {
        // The stage's own steps run first, as the field's root does, so a target list shown by this
        // frame's confirm reads the keys from the next frame; a confirm they took opens no command bar.
        final boolean focusedOnList = this.actionMenu.isFocusedOnList();
        this.rootStage.updateTree();
        // A locked menu or active text input skips the rest for this frame.
        if (!this.handleSpecialAction() && !this.textInput.active) {
            // The command bar opens only when the list had focus both before and after the stage
            // update; opening it ends the action menu's turn.
            if (focusedOnList && this.actionMenu.isFocusedOnList() && this.tryOpenMenu()) {
                this.actionMenu.endTurn();
            }
            // With autoEnd set, the action menu's turn is ended on every frame.
            if (PlayerStatus.instance.autoEnd) {
                this.actionMenu.endTurn();
            }
            // The root stage takes activation unless paused without the command bar selected, the
            // result screen is active, or the message stage holds a selection.
            if ((!this.paused || this.commandBar.isSelected()) && (this.subMenu == null || !this.subMenu.active) && this.messageStage.getDeepestSelected() == null) {
                this.rootStage.activate();
            }
        }
    }
    
    /**
     * Starts the 5000 ms HUD message at full alpha; ignored in the compact layout or whenever the
     * chat list was built.
     */
    public void showMessage(final String text) {
        if (!this.compactLayout && this.minimap == null) {
            this.hudBar.setText(text);
            this.hudBar.setAlpha(255);
            this.hudBar.active = true;
            this.messageTimer = 5000;
        }
    }
    
    /**
     * Shows text in the info panel until update has counted closeTimer milliseconds down; 0 hides
     * it on the next update and a negative value leaves it up.
     */
    public void showMessageFor(final String text, final int closeTimer) {
        this.infoPanel.setText(text);
        this.infoPanel.reveal();
        this.closeTimer = closeTimer;
    }
    
    /**
     * Blocks the command bar and sets the bars to pose 1 at once with applyPose, where open and
     * resume use moveToFront.
     */
    public void pause() {
        this.paused = true;
        this.actionMenu.show();
        this.columns.applyPose(1);
    }
    
    /**
     * Frees the widgets of every stage and the popup, unloads icon sets 2 and 3 (3 is loaded by
     * openSubMenu) and releases the chat window set up in the constructor.
     */
    @Override
    public void dispose() {
        this.columns.refresh();
        this.rootStage.refresh();
        this.dialogStage.refresh();
        this.messageStage.refresh();
        if (this.popup != null) {
            this.popup.dispose();
            this.popup = null;
        }
        UiImages.unloadIconSet(2);
        UiImages.unloadIconSet(3);
        GameLoop.gc();
        ChatWindow.instance.release();
    }
    
    /**
     * The battle begins: the status bars, made at the parked pose 1, slide in to pose 0.
     */
    public void open() {
        this.columns.moveToFront(0);
    }
    
    /**
     * The battle is over: the turn's menus close, the status bars slide back to pose 1 and the
     * result panel opens, which pays the battle out (Battle.settle) when it is done with.
     */
    public void close() {
        this.actionMenu.endTurn();
        this.columns.moveToFront(1);
        this.openSubMenu();
    }
    
    /**
     * The screen is done with: it stops being the battle screen and the chat's battle output.
     */
    public void release() {
        ChatManager.instance.output = null;
        BattleScreen.instance = null;
    }
    
    /**
     * Hands the screen to CraftScreen2 for this battle: pending text input is cancelled and its
     * result taken, and the message stage stops taking input.
     */
    public void openSubMenu() {
        if (this.textInput.active) {
            this.textInput.cancel();
            this.textInput.takeResult();
        }
        this.messageStage.deactivate();
        ScreenshotTaker.instance.enabled = true;
        GameLoop.gc();
        // Icon set 3 is loaded before BattleResultPanel is built, and the item tiles its loot
        // list's rows draw (an item list closed in the battle put them away).
        UiImages.loadIconSet(3);
        SpriteCache.loadTileSheets();
        this.subMenu = new CraftScreen2(this.battle);
        this.dialogStage.addChild(this.subMenu);
        this.dialogStage.show();
        this.subMenu.show();
        TextUtil.replaceAll("", "");
    }
    
    /**
     * Clears the command selection, ends the action menu's turn and drops the list fade.
     */
    public void cancelAction() {
        this.commandBar.resetSelection();
        this.actionMenu.endTurn();
        this.fadeAlpha = 0.0f;
    }
    
    /**
     * Channel flags for the current cursor index, sent with each chat text.
     */
    public int getCurrentCursorFrame() {
        return ChatManager.channelFlagsAlt[this.cursorIndex];
    }
    
    public void drawOverlay() {
        this.dialogStage.render(GameLoop.instance.graphics);
        ViewHandler.instance.onRender(GameLoop.instance.graphics);
        if (!this.textInput.active) {
            ScreenshotTaker.instance.tick();
        }
    }
    
    /**
     * Moves to the next chat channel and announces it. The step is taken only on stage 0; since
     * the stage is reset to 0 below, the next call advances. Channel 2 needs more than one member
     * and channels 5 and 6 a non-zero group: from 4 with group 0 the index goes 5, 6, 7, then
     * wraps to 0 if 7 reaches the channel count.
     */
    public void cycleCursor() {
        if (this.itemMenu == null && this.confirmDialog == null) {
            SoundManager.instance.play("se_cursor2");
            int cursorIndex = this.cursorIndex;
            if (SaveData2.instance.stage == 0) {
                ++cursorIndex;
            }
            if (cursorIndex == 2 && BattleSlots.instance.memberCount <= 1) {
                ++cursorIndex;
            }
            if (cursorIndex == 5 && PlayerStatus.instance.groupId == 0) {
                ++cursorIndex;
            }
            if (cursorIndex == 6 && PlayerStatus.instance.groupId == 0) {
                ++cursorIndex;
            }
            if (cursorIndex >= ChatManager.channelNamesAlt.length) {
                cursorIndex = 0;
            }
            ChatManager.instance.send(ArrayUtil.replace(String.valueOf(this.strings[3][0]) + (TextUtil.isJapaneseLocale() ? "XX" : "") + this.strings[3][1], "XX", ChatManager.channelNamesAlt[cursorIndex]), 8);
            SaveData2.instance.stage = 0;
            SaveData2.instance.currentPreset = null;
            this.cursorIndex = cursorIndex;
        }
    }
    
    /**
     * True while the action menu is the root stage's selected child and idle.
     */
    public boolean isAwaitingAction() {
        return this.rootStage.getSelectedChild() == this.actionMenu && this.actionMenu.isIdle();
    }
    
    public void ensureFooter() {
        if (!this.footer.isVisible()) {
            this.footer.hide();
        }
    }
    
    /**
     * Returns true while text input is active, unless autoHide is on; otherwise reports whether
     * the root or dialog stage has a selected descendant and stores that in inputBlocked for
     * update.
     */
    @Override
    public boolean isActive() {
        boolean blocked = true;
        if (!this.textInput.active || UiSettings.instance.autoHide) {
            if (this.rootStage.getDeepestSelected() == null && this.dialogStage.getDeepestSelected() == null) {
                this.inputBlocked = false;
            }
            else {
                this.inputBlocked = true;
            }
            blocked = this.inputBlocked;
        }
        return blocked;
    }
}
