/*
 * Runs the field HUD: builds a tree of widgets under one root container, drives it once per frame
 * from update, and handles widget events in onChange. The constructor lays out the chat menu, unit
 * info, gauge, party slide panel, mini-map, mail screen, action menu, labels, scrolling text and,
 * in sandbox builds, a badge, then registers itself as the static instance. Each frame, update
 * serves the chat or name text input first; otherwise it shows pending party notices and reacts to
 * keys, then polls outstanding calls, timers, the current target and party slots before rendering.
 * Dialogs live in fields that onChange disposes and nulls on event 5, so they can be opened again;
 * dispose releases the icon sets and clears the static instance.
 */
package unnamed;

import java.util.Vector;

public class WorldScreen extends ConditionalStep implements ComponentListener {

	/**
	 * Chat menu x position from the previous frame, saved at the end of every update and read by
	 * the next constructor to keep the menu on the same side of the screen.
	 */
	private static int lastChatX;

	/**
	 * Set by the constructor and cleared by dispose.
	 */
	public static WorldScreen instance = null;

	/**
	 * Id, arguments and name of the invite shown in inviteWindow; onChange reports the player's
	 * answer with inviteId and passes the two arguments to BattleSlots on accept.
	 */
	private int inviteId;

	private int inviteArgA;

	private int inviteArgB;

	private String inviteName;

	/**
	 * Created when a join request is sent and dropped once joinCall finishes, whatever the result.
	 */
	private ShopData shopData;

	/**
	 * Join dialog for an NPC type in state 1, with its waiting window and pending call; the name
	 * and level range below are copied from NpcSet in openUnitMenu and the range is checked
	 * against the player's level before the request is sent.
	 */
	private ChoiceWindow joinDialog;

	private ChoiceWindow joinWaitWindow;

	private CallRecord joinCall;

	private String joinName;

	private int joinMinLevel;

	private int joinMaxLevel;

	/**
	 * Recruit dialog for an NPC type in state 2, with its waiting window and pending call; works
	 * like the join fields but also needs menuFlagsSet.
	 */
	private ChoiceWindow recruitDialog;

	private ChoiceWindow recruitWaitWindow;

	private CallRecord recruitCall;

	private String recruitName;

	private int recruitMinLevel;

	private int recruitMaxLevel;

	private int recruitSpawnId;

	private ChoiceWindow tipWindow;

	/**
	 * Cleared each update; on any frame where it was not set, update hides tipWindow.
	 */
	private boolean tipKeepVisible;

	/**
	 * Both are countdowns in milliseconds, lowered by GameLoop.frameMs each update; zero or below
	 * means the timer is idle.
	 */
	private int labelHideTime;

	private int labelShowTime;

	/**
	 * Set by each showGoldNotice call and cleared at the end of every update, so the gold notice
	 * stays up only while showGoldNotice keeps being called every frame.
	 */
	private boolean goldNoticeRequested;

	/**
	 * Records that the gold label was resumed, so update pauses it exactly once after requests
	 * stop.
	 */
	private boolean goldNoticeShown;

	/**
	 * Polled in update; when done, a nonzero result code picks one of three messages.
	 */
	private CallRecord resultCall;

	/**
	 * The name dialog uses its delay field as a state: 0 asks for a name, 1 confirms a valid name
	 * and sends it, 10 shows a final message and closes on select.
	 */
	private ChoiceWindow nameDialog;

	/**
	 * Request sent when a name is confirmed; update clears it and shows the outcome once
	 * TuusinManager no longer holds it.
	 */
	private PacketDelegate nameRequest;

	private ChoiceWindow infoDialog;

	private ModuleMenu coreMenu;

	/**
	 * Set by requestRefresh and consumed by update, which opens the core menu only on an idle
	 * frame with nothing focused.
	 */
	private boolean coreMenuRequested;

	/**
	 * Shop menu for special creatures; openUnitMenu creates one only while this is null, and
	 * onChange nulls it on close.
	 */
	private ShopScreen2 listMenu;

	/**
	 * While true, update keeps the current target even when the field reports none; cleared when
	 * the action menu sends event 7.
	 */
	public boolean actionMenuOpen;

	protected MailMenuDialog mailDialog;

	/**
	 * Quest description window opened beside promptWindow by showQuestPrompt; hidden when the
	 * prompt closes.
	 */
	ChoiceWindow questListWindow;

	private ChoiceWindow messageWindow = null;

	private ShopMenu2 shopMenu = null;

	private PlayerDialog playerDialog = null;

	private ItemPickerPanel itemPicker = null;

	private ChoiceWindow noticeWindow = null;

	private ChoiceWindow inviteWindow = null;

	/**
	 * currentTarget is what the gauge shows; overrideTarget, when non-null, replaces FieldScene's
	 * saved unit as the candidate each frame.
	 */
	private Creature currentTarget = null;

	public Creature overrideTarget = null;

	/**
	 * Created lazily by showGoldNotice and opened with open rather than openIn(root), so update
	 * feeds it input and renders it itself, and dispose releases it separately.
	 */
	private ChoiceWindow goldPromptWindow = null;

	/**
	 * Must be true for the menu key to open the mail screen.
	 */
	public boolean inputAllowed = true;

	/**
	 * Result of setMenuFlags; a recruit request is sent only while it is true.
	 */
	private boolean menuFlagsSet = false;

	private final int modeFirst;

	private final int modeSecond;

	protected ChoiceWindow promptWindow;

	/**
	 * False while the HUD is paused through setPaused; the sandbox badge is switched on only while
	 * it is true.
	 */
	private boolean hudVisible;

	/**
	 * First-in first-out list of line arrays; update shows the head whenever no message window is
	 * open.
	 */
	private Vector messages;

	private EventQueue queue;

	/**
	 * Rows of strings from ViewStrings set 0, read as texts[row][column] for status lines and
	 * notices.
	 */
	protected String[][] texts;

	/**
	 * Rows of strings wrapped from ch_menu.txt, used for the name dialog's result texts.
	 */
	protected String[][] menuTexts;

	/**
	 * Parent of the HUD widgets; update calls updateTree and render on it each frame, after the
	 * frame's state changes.
	 */
	public ComponentContainer root;

	private SaveEntry saveEntry;

	public Menu messageMenu;

	public UnitInfoPanel2 unitInfo;

	protected GaugeWidget gaugePanel;

	public SlideAnimator slideAnimator;

	public MiniMapWidget miniMap;

	public BaseMailScreen mailScreen;

	public PokemonActionMenu actionMenu;

	private ListStyle goldLabel;

	public ListStyle messageLabel;

	public ListStyle subLabel;

	/**
	 * Chat line input; while active, update only watches it and skips the idle key handling.
	 */
	private TextInput commandBuffer;

	/**
	 * Name input for the name dialog; while active, onChange ignores that dialog's events.
	 */
	private TextInput requestQueue;

	public ScrollingText scrollText;

	public ScrollingText scrollTextB;

	protected Border badgeFrame;

	protected AnimatedSprite badgeNumber;

	public WorldScreen(GameLoop loop, String title) {
		this.modeFirst = 1;
		this.modeSecond = 2;
		this.promptWindow = null;
		this.hudVisible = true;

		this.messages = new Vector();
		this.queue = EventQueue.getInstance();
		GameLoop.runGc();
		// Set before applyChannel below, which is called through instance.
		instance = this;
		UiImages.loadIconSet(1);
		Bitmap2[] icons = UiImages.getIconSet(1);
		this.texts = ViewStrings.getStrings(0);
		this.menuTexts = TextUtil.wrapTextRows("ui/txt/ch_menu.txt", ResourceLoader.getInstance());
		this.root = new ComponentContainer();
		this.root.show();
		this.saveEntry = new SaveEntry();
		// When this is false the chat menu spans the screen width less one and sits at x 0.
		boolean landscape = DojaSystem.instance.isLowDetail();
		Font font = Theme.defaultFont;
		MailListRenderer renderer = new MailListRenderer(landscape);
		this.messageMenu = this.createMenu(36, UiSettings.instance.layoutStyle, renderer, font);
		// The chat menu takes key input only on devices without a touch screen.
		this.messageMenu.interactive = !GameLoop.touchScreen;
		this.messageMenu.active = true;
		this.messageMenu.setHidden(true);
		if (!landscape) {
			this.messageMenu.width = Screen2.getWidth() - 1;
		}

		if (!UiSettings.instance.isSupported()) {
			// Without settings support, a landscape chat menu is centred horizontally.
			this.messageMenu.posX = !landscape?0:(Screen2.getWidth() - this.messageMenu.getWidth()) / 2;
		} else {
			// With settings support, a landscape menu returns to the side it was on last time: at
			// or left of the midpoint of the free width it sits at scaleX(1), otherwise against
			// the header on the right. Example with width 240, header 20, menu 100 and scaleX(1)
			// equal to 1: the midpoint is (240-20-100-1-1)/2 = 59, so lastChatX 59 gives x 1 and
			// lastChatX 60 gives x 119.
			this.messageMenu.posX = !landscape?0:(lastChatX <= (Screen2.getWidth() - Theme.headerHeight - this.messageMenu.getWidth() - TextUtil.scaleX(1) - TextUtil.scaleX(1)) / 2?TextUtil.scaleX(1):Screen2.getWidth() - Theme.headerHeight - this.messageMenu.getWidth() - TextUtil.scaleX(1));
		}

		// Bottom-aligned, leaving a gap of scaleX(1).
		this.messageMenu.posY = Screen2.getHeight() - this.messageMenu.getHeight() - TextUtil.scaleX(1);
		ChatManager.instance.setListener(this.messageMenu);
		instance.applyChannel(ChatManager.instance.channelIndex, SaveData2.instance.currentPreset);
		this.unitInfo = new UnitInfoPanel2(loop);
		this.unitInfo.active = true;
		this.unitInfo.setPosition(TextUtil.scaleX(1), TextUtil.scaleX(2));
		this.gaugePanel = new GaugeWidget();
		int centerX = (Screen2.getWidth() - this.gaugePanel.getWidth()) / 2;
		// The gauge is centred but never placed left of scaleX(72). Example with width 240, gauge
		// width 120 and scaleX(72) equal to 72: centre x is 60, so x becomes 72.
		int gaugeX = centerX < TextUtil.scaleX(72)?TextUtil.scaleX(72):centerX;
		this.gaugePanel.setPosition(gaugeX, TextUtil.scaleX(21));
		this.gaugePanel.enabled = false;
		this.gaugePanel.layout();
		this.slideAnimator = new SlideAnimator(2);
		// Six party rows; both keyframes share the same y values, and only the hidden frame shifts
		// each row right by slideWidth. Example with rowHeight 22: rows sit at y 0, 23, 46, 69,
		// 92, 115.
		int[] shownX = new int[6];
		int[] shownY = new int[6];
		int[] hiddenX = new int[6];
		int[] hiddenY = new int[6];
		int slideWidth = TextUtil.scaleX(65);
		int rowHeight = TextUtil.scaleX(22);

		for(int row = 0; row < 6; ++row) {
			hiddenX[row] = slideWidth;
			shownY[row] = hiddenY[row] = (rowHeight + 1) * row;
		}

		// The panel's left edge is slideWidth from the right screen edge, so the hidden frame's
		// offset moves rows past the right edge.
		this.slideAnimator.posX = Screen2.getWidth() - slideWidth;
		this.slideAnimator.posY = TextUtil.scaleX(51);
		this.slideAnimator.setKeyframes(0, shownX, shownY);
		this.slideAnimator.setKeyframes(1, hiddenX, hiddenY);
		// Starts on the hidden keyframe.
		this.slideAnimator.frame = 1;
		this.miniMap = new MiniMapWidget();
		this.miniMap.active = true;
		this.miniMap.setPosition(Screen2.getWidth() - this.miniMap.getWidth() - TextUtil.scaleX(1), TextUtil.scaleX(1));
		this.mailScreen = this.createMailScreen(loop);
		this.actionMenu = this.createHud();
		this.actionMenu.setListener(this);
		this.goldLabel = new ListStyle();
		this.goldLabel.active = false;
		this.messageLabel = new ListStyle(icons[8]);
		this.messageLabel.posY = (Screen2.getHeight() - this.messageLabel.getHeight()) / 2;
		this.messageLabel.layout();
		this.subLabel = new ListStyle(icons[8]);
		this.subLabel.layout();
		this.commandBuffer = new TextInput();
		this.requestQueue = new TextInput();
		this.scrollText = new ScrollingText(36, 3, new MailListRenderer());
		this.scrollText.setPosition(0, Screen2.getHeight() - this.scrollText.getHeight() - 1);
		this.scrollText.enabled = false;
		this.scrollText.scrollSpeed = 96.0F;
		this.scrollText.layout();
		this.scrollTextB = new ScrollingText(36, 4, new MailListRenderer(), font);
		this.scrollTextB.noWrap = true;
		this.scrollTextB.setPosition(0, Screen2.getHeight() - this.scrollTextB.getHeight() - TextUtil.scaleX(1));
		UiImages.loadIconSet(24);
		Bitmap2[] badgeIcons = UiImages.getIconSet(24);
		// Badge frame drawn from a 32 by 32 region of the first icon in set 24.
		this.badgeFrame = new Border(badgeIcons[0], 0, 0, 32, 32, 0, 0, 32, 32, badgeIcons[0].getWidth(), badgeIcons[0].getHeight());
		this.badgeFrame.posX = TextUtil.scaleX(this.unitInfo.x + this.unitInfo.width);
		this.badgeFrame.active = false;
		this.badgeNumber = new AnimatedSprite(5, 5, 0);
		// badgeNumber is placed from the frame's centre before the frame is raised by the number's
		// height and resized, so these steps must stay in this order.
		this.badgeNumber.posX = this.badgeFrame.posX + this.badgeFrame.width / 2 - this.badgeNumber.width;
		this.badgeNumber.posY = this.badgeFrame.posY + this.badgeFrame.height / 2 - this.badgeNumber.height;
		this.badgeFrame.posY -= this.badgeNumber.height;
		this.badgeFrame.height = this.unitInfo.height;
		this.badgeNumber.active = false;
		this.root.addChild(this.messageLabel);
		this.root.addChild(this.messageMenu);
		this.root.addChild(this.unitInfo);
		this.root.addChild(this.miniMap);
		this.root.addChild(this.slideAnimator);
		this.root.addChild(this.gaugePanel);
		this.root.addChild(this.subLabel);
		this.root.addChild(this.mailScreen);
		this.root.addChild(this.actionMenu);
		this.root.addChild(this.goldLabel);
		this.root.addChild(this.scrollTextB);
		this.root.addChild(this.scrollText);
		// The badge widgets join root only in sandbox builds; elsewhere they are created but never
		// added.
		if (Features.sandbox) {
			this.root.addChild(this.badgeFrame);
			this.root.addChild(this.badgeNumber);
		}

		// Starts the screen with an empty chat state.
		ChatManager.instance.clear();
	}

	/**
	 * Handles coreMenu events: 15 resets the field UI state; 5 removes and disposes the menu,
	 * clears chat and resets the UI state, and nulls coreMenu so openCore can build a new one.
	 */
	private void onAlertClosed(int event, int value) {
		if (event == 15) {
			FieldScene.instance.resetUiState();
		} else if (event == 5) {
			this.root.removeChild(this.coreMenu);
			this.coreMenu.dispose();
			this.coreMenu = null;
			ChatManager.instance.clear();
			FieldScene.instance.resetUiState();
		}

	}

	// Channels 3 and 4 show the whisper target's name instead of the channel name.
	private void applyChannel(int channel, String targetName) {
		String channelName = ChatManager.channelNames[channel];
		// A null target name falls back to the channel name even on channels 3 and 4.
		String label = channel != 3 && channel != 4 || targetName == null?channelName:targetName;
		this.messageMenu.setLabel(label, ChatManager.channelTargets[channel]);
	}

	/**
	 * Copies the target's label into the gauge and highlights the gauge only when the target is
	 * not locked; target must be non-null.
	 */
	private void setCurrentTarget(Creature target) {
		this.currentTarget = target;
		this.gaugePanel.label = this.currentTarget.label;
		if (this.currentTarget.isLocked()) {
			this.gaugePanel.highlighted = false;
		} else {
			this.gaugePanel.highlighted = true;
		}

	}

	private void setMenuFlags(int flags) {
		// Shift binds tighter than &, so this tests bit jobStatA[pendingAction] of flags. Example:
		// a stat of 2 with flags 0b0101 gives 4 & 5 = 4, true; with flags 0b0011 it gives 0,
		// false.
		this.menuFlagsSet = (1 << GameConfig.instance.jobStatA[Player.instance.pendingAction] & flags) != 0;
	}

	/**
	 * Opens the core menu only when none is open, registers this screen as its listener and sets
	 * the status line.
	 */
	private void openCore() {
		if (this.coreMenu == null) {
			this.coreMenu = GameLoop.getModuleCache().createModuleMenu(1);
			this.coreMenu.setListener(this);
			this.root.addChild(this.coreMenu);
			this.coreMenu.show();
			Screen2.getInstance().setStatus(0, this.texts[0][1]);
		}

	}

	/**
	 * Starts chat text input; in autoHide mode the request is also given root.
	 */
	private void openSpawnMenu() {
		if (UiSettings.instance.autoHide) {
			this.commandBuffer.request(2, 52, "", this.root);
		} else {
			this.commandBuffer.request(2, 52);
		}
	}

	/**
	 * Idle means no scene steps remain once the active encounter and an existing snapshot are each
	 * discounted by one. Example: 2 steps with an active encounter and a snapshot gives 2 - 1 - 1
	 * = 0, so idle.
	 */
	private boolean isIdle() {
		int count = GameLoop.instance.currentScene.getStepCount();
		if (Encounter.instance.isActive()) {
			--count;
		}

		return (PlayerStatus.instance.hasSnapshot?count - 1:count) == 0;
	}

	/**
	 * Shows the first queued name, then shifts the remaining names left by one and lowers
	 * queueCount. Example: names A, B, C with count 3 become B, C, C with count 2.
	 */
	private void showNextNotice() {
		this.noticeWindow = new ChoiceWindow(0);
		this.noticeWindow.setRenderer(UiBuilder.defaultStyle);
		this.noticeWindow.setListener(this);
		String name = BattleSlots.instance.names[0];
		// For Japanese locales the XX token is put in front of the text; replaceToken then swaps
		// every XX for the name before the text is split into lines at each br tag.
		String text = (TextUtil.isJapaneseLocale()?"XX":"") + this.texts[12][0] + "<br>" + this.texts[12][1];
		this.noticeWindow.setLines(TextUtil.splitString(ArrayUtil.replaceToken(text, "XX", name), "<br>"));
		this.noticeWindow.autoClose = true;
		this.noticeWindow.openIn(this.root);

		for(int index = 0; index + 1 < BattleSlots.instance.queueCount; ++index) {
			BattleSlots.instance.names[index] = BattleSlots.instance.names[index + 1];
		}

		--BattleSlots.instance.queueCount;
	}

	private void showPartyMenu() {
		this.noticeWindow = new ChoiceWindow(0);
		this.noticeWindow.setRenderer(UiBuilder.defaultStyle);
		this.noticeWindow.setListener(this);
		// The party menu text file is wrapped again on every call; only row 3, column 1 is shown.
		String[][] partyTexts = TextUtil.wrapTextRows("ui/txt/party_menu.txt", ResourceLoader.getInstance());
		this.noticeWindow.setText(partyTexts[3][1]);
		this.noticeWindow.autoClose = true;
		this.noticeWindow.openIn(this.root);
	}

	/**
	 * Opens at most one window per call and only while neither noticeWindow nor inviteWindow is
	 * set, so queued notices appear one after another across frames. The branches are tried in
	 * order: a pending notice, a recruit need, no recruits, no party, and otherwise the queued
	 * events are consumed.
	 */
	void showPendingNotices() {
		if (this.noticeWindow == null && this.inviteWindow == null) {
			if (BattleSlots.instance.pendingCount > 0) {
				this.noticeWindow = new ChoiceWindow(0);
				this.noticeWindow.setRenderer(UiBuilder.defaultStyle);
				this.noticeWindow.setListener(this);
				String[] lines = null;
				// Only the first pending notice is read; kinds 0, 1, 2 and 4 have texts, and any
				// other kind opens no window, though the release and flag below still run.
				int kind = BattleSlots.instance.noticeKinds[0];
				String name = BattleSlots.instance.noticeNames[0];
				String text;
				if (kind == 0) {
					text = (TextUtil.isJapaneseLocale()?"XX":"") + this.texts[8][0] + "<br>" + this.texts[8][1];
					lines = TextUtil.splitString(ArrayUtil.replaceToken(text, "XX", name), "<br>");
					SoundManager.instance.playSound("se_notice_yes");
				} else if (kind == 1) {
					text = (TextUtil.isJapaneseLocale()?"XX":"") + this.texts[9][0] + "<br>" + this.texts[9][1];
					lines = TextUtil.splitString(ArrayUtil.replaceToken(text, "XX", name), "<br>");
					// Kind 1 moves the cooldown to 15000 ms past the later of the stored timestamp
					// and now. Example: a stored time of now + 4000 gives now + 19000; a stored
					// time in the past gives now + 15000.
					long timestamp = CooldownTracker.instance.timestamp;
					long now = System.currentTimeMillis();
					long start = timestamp >= now?timestamp:now;
					CooldownTracker.instance.timestamp = start + 15000L;
				} else if (kind == 2) {
					text = (TextUtil.isJapaneseLocale()?"XX":"") + this.texts[10][0] + "<br>" + this.texts[10][1];
					lines = TextUtil.splitString(ArrayUtil.replaceToken(text, "XX", name), "<br>");
				} else if (kind == 4) {
					text = (TextUtil.isJapaneseLocale()?"XX":"") + this.texts[11][0] + "<br>" + this.texts[11][1] + "<br>" + this.texts[11][2];
					lines = TextUtil.splitString(ArrayUtil.replaceToken(text, "XX", name), "<br>");
				}

				if (lines != null) {
					this.noticeWindow.setLines(lines);
					this.noticeWindow.autoClose = true;
					this.noticeWindow.openIn(this.root);
				}

				CooldownTracker.instance.release(BattleSlots.instance.noticeTimeA[0]);
				BattleSlots.instance.setFlag(BattleSlots.instance.noticeFlag[0]);
			} else if (BattleSlots.instance.needsRecruit()) {
				this.showNextNotice();
			} else if (BattleSlots.instance.recruitCount <= 0) {
				// With no recruits, the dungeon is left and the party notice shown only when
				// canRecruit allows it.
				if (BattleSlots.instance.canRecruit()) {
					this.exitDungeon();
					this.showPartyMenu();
				}
			} else if (BattleSlots.instance.partySize <= 0) {
				this.inviteId = BattleSlots.instance.noticeIds[0];
				this.inviteArgA = BattleSlots.instance.noticeArgsA[0];
				this.inviteArgB = BattleSlots.instance.noticeArgsB[0];
				this.inviteName = BattleSlots.instance.noticeStrings[0];
				this.inviteId = BattleSlots.instance.noticeIdsB[0];
				this.inviteName = BattleSlots.instance.noticeStringsB[0];
				String name = this.inviteName;
				this.inviteWindow = new ChoiceWindow(2);
				this.inviteWindow.setRenderer(UiBuilder.defaultStyle);
				this.inviteWindow.setListener(this);
				this.inviteWindow.forceSubmit = true;
				String text = (TextUtil.isJapaneseLocale()?"XX":"") + this.texts[13][0] + "<br>" + this.texts[13][1];
				this.inviteWindow.setLines(TextUtil.splitString(ArrayUtil.replaceToken(text, "XX", name), "<br>"));
				this.inviteWindow.autoClose = true;
				this.inviteWindow.openIn(this.root);
				SoundManager.instance.playSound("se_notice");
			} else {
				this.consumeQueuedEvents();
			}
		}

	}

	/**
	 * Keeps the slide panel's slot widgets in step with BattleSlots: first drops widgets whose
	 * index matches no party member, then updates or adds one widget for each member except the
	 * one whose id equals Player.eventCount. It also runs while widgets remain, so a party
	 * shrinking to one still has its old widgets removed.
	 */
	void syncCardPanels() {
		int partySize = BattleSlots.instance.partySize;
		if (partySize > 1 || this.slideAnimator.getChildCount() > 0) {
			// Slots are sorted before they are matched against the widgets.
			PartySlotSorter.instance.sortSlots();

			for(int child = 0; child < this.slideAnimator.getChildCount(); ++child) {
				PartySlotWidget slot = (PartySlotWidget)this.slideAnimator.getChild(child);
				boolean found = false;

				for(int member = 0; member < partySize; ++member) {
					if (slot.index == BattleSlots.instance.slotIds[member]) {
						found = true;
						break;
					}
				}

				if (!found) {
					this.slideAnimator.removeChild(slot);
				}
			}

			for(int member = 0; member < partySize; ++member) {
				if (BattleSlots.instance.slotIds[member] != Player.eventCount) {
					boolean found = false;

					for(int child = 0; child < this.slideAnimator.getChildCount(); ++child) {
						PartySlotWidget slot = (PartySlotWidget)this.slideAnimator.getChild(child);
						// A dimmed widget with the same index does not count as a match, so a new
						// widget is added for that member.
						if (BattleSlots.instance.slotIds[member] == slot.index && !slot.dimmed) {
							slot.hpRatio = BattleSlots.instance.slotLevels[member];
							slot.mpRatio = BattleSlots.instance.slotHp[member];
							slot.alertVisible = BattleSlots.instance.slotFlags[member];
							slot.nameLabel.setText(BattleSlots.instance.slotNames[member]);
							found = true;
							break;
						}
					}

					if (!found) {
						PartySlotWidget slot = new PartySlotWidget();
						slot.index = BattleSlots.instance.slotIds[member];
						slot.nameLabel.setText(BattleSlots.instance.slotNames[member]);
						slot.hpRatio = BattleSlots.instance.slotLevels[member];
						slot.mpRatio = BattleSlots.instance.slotHp[member];
						slot.alertVisible = BattleSlots.instance.slotFlags[member];
						this.slideAnimator.placeAt(1, slot);
					}
				}
			}
		}

	}

	/**
	 * Turns each recruit entry into an entry of kind 2, using the arguments of the first notice
	 * slot, then removes entry 0; the loop ends only when removeEntry brings recruitCount down to
	 * zero.
	 */
	private void consumeQueuedEvents() {
		while(BattleSlots.instance.recruitCount > 0) {
			BattleSlots.instance.addEntry(2, BattleSlots.instance.noticeArgsA[0], BattleSlots.instance.noticeArgsB[0]);
			BattleSlots.instance.removeEntry(0);
		}

	}

	/**
	 * Acts only on a level 2 snapshot: flushes it, resets the status line, and sends a refresh
	 * event when the party has at most one member.
	 */
	private void exitDungeon() {
		if (PlayerStatus.instance.hasSnapshot && PlayerStatus.instance.snapshotLevel == 2) {
			PlayerStatus.instance.flush();
			Screen2.getInstance().setStatus(0, this.texts[0][0]);
			if (BattleSlots.instance.partySize <= 1) {
				BattleUtils.newRefreshEvent();
			}
		}

	}

	/**
	 * The mode is set before the window is added to root and loaded from the path.
	 */
	public Component openDocument(int type, ResourceLoader loader, String path, int mode) {
		PetEditScreen window = new PetEditScreen(type);
		window.mode = mode;
		this.root.addChild(window);
		window.loadFrom(loader, path);
		return window;
	}

	public Component showListPanel(Component window, String title, String subtitle) {
		TextUtil.replaceAll(title == null?this.texts[0][2]:title, subtitle == null?"":subtitle);
		this.root.addChild(window);
		window.show();
		return window;
	}

	/**
	 * Opens menu type 0 with three items; the third is enabled only outside the trial.
	 */
	public GameMenu openEquipment(String name, boolean first, boolean second, boolean locked) {
		TextUtil.replaceAll(this.texts[0][2], "");
		GameMenu menu = new GameMenu(0, name);
		menu.setItemEnabled(new boolean[]{first, second, !TrialCheck.isTrial()});
		menu.musicOn = locked;
		this.root.addChild(menu);
		menu.show();
		return menu;
	}

	/**
	 * This variant enables only two items and passes the extra flags straight to the menu.
	 */
	public GameMenu openEquipment(String name, boolean first, boolean second, boolean locked, boolean skipped, boolean skipped2) {
		TextUtil.replaceAll(this.texts[0][2], "");
		GameMenu menu = new GameMenu(0, name);
		menu.setItemEnabled(new boolean[]{first, second});
		menu.musicOn = locked;
		menu.itemSelected = skipped;
		menu.optionsFlag = skipped2;
		this.root.addChild(menu);
		menu.show();
		return menu;
	}

	/**
	 * Opens menu type 1 with three items; the third is enabled only outside the trial.
	 */
	public GameMenu openStatus(boolean mode, boolean first, boolean second) {
		TextUtil.replaceAll(this.texts[0][2], "");
		GameMenu menu = new GameMenu(1, null);
		menu.setItemEnabled(new boolean[]{first, second, !TrialCheck.isTrial()});
		menu.lockedFlag = mode;
		this.root.addChild(menu);
		menu.show();
		return menu;
	}

	/**
	 * This variant enables only two items and sets the selection, restart and reload flags on the
	 * menu.
	 */
	public GameMenu openStatus(boolean mode, boolean first, boolean second, boolean itemSelected, boolean restart, boolean reload) {
		TextUtil.replaceAll(this.texts[0][2], "");
		GameMenu menu = new GameMenu(1, null);
		menu.setItemEnabled(new boolean[]{first, second});
		menu.lockedFlag = mode;
		menu.itemSelected = itemSelected;
		menu.restartFlag = restart;
		menu.reloadFlag = reload;
		this.root.addChild(menu);
		menu.show();
		return menu;
	}

	public ShopScreen openShop(String shopName, String title, byte kind) {
		TextUtil.replaceAll("", "");
		ShopScreen screen = new ShopScreen(new Shop(shopName, kind), title);
		this.root.addChild(screen);
		screen.show();
		return screen;
	}

	public ShopScreen2 createShopMenu(int id) {
		TextUtil.replaceAll(this.texts[0][2], "");
		// Any nonzero id gives menu mode 1; id 0 gives mode 0.
		ShopScreen2 screen = new ShopScreen2(id != 0?1:0, id);
		this.root.addChild(screen);
		screen.show();
		return screen;
	}

	public SlotReelPanel showImageWindow(String title, String text, int value) {
		SlotReelPanel screen = new SlotReelPanel(title, text, value);
		this.root.addChild(screen);
		screen.show();
		return screen;
	}

	/**
	 * Kept in shopMenu so onChange can remove and dispose it when it closes.
	 */
	public ShopMenu2 showItemSelect(ItemStack item, String title, int value) {
		this.shopMenu = new ShopMenu2(item, title, value);
		this.shopMenu.setListener(this);
		this.root.addChild(this.shopMenu);
		this.shopMenu.show();
		return this.shopMenu;
	}

	public ChoiceWindow showNotice(String text) {
		ChoiceWindow window = new ChoiceWindow();
		window.cooldownTime = 3;
		window.setText(text);
		window.openIn(this.root);
		return window;
	}

	/**
	 * An empty text gives the window no body text; selected chooses the item highlighted first, 0
	 * for the first choice and 1 for the second.
	 */
	public ChoiceWindow showConfirm(String text, String first, String second, int selected) {
		ChoiceWindow window = new ChoiceWindow();
		window.setCursorStyle(1);
		window.setRenderer(UiBuilder.defaultStyle);
		window.cooldownTime = 3;
		window.setText(text.equals("")?null:text);
		window.setItems(new Object[]{first, second});
		// Centred vertically with the height measured after text and items are set.
		window.posY = (Screen2.getHeight() - window.getHeight()) / 2;
		window.openIn(this.root);
		window.selectItem(selected);
		return window;
	}

	public ChoiceWindow showMessageWindow(String[] lines, boolean locked) {
		ChoiceWindow window = new ChoiceWindow();
		window.setCursorStyle(1);
		window.setRenderer(UiBuilder.defaultStyle);
		window.cooldownTime = 3;
		window.inputLocked = locked;
		window.setLines(lines);
		window.openIn(this.root);
		return window;
	}

	/**
	 * Builds a centred list of items; with withTitle the status line also shows texts[0][1].
	 */
	public SelectionList showSelectMenu(Object[] items, boolean withTitle) {
		SelectionList list = new SelectionList(1, UiBuilder.defaultStyle, 1);
		// The script waits until the list closes, which it does once an entry is chosen.
		list.closeOnSelect = true;
		list.titleOpen = withTitle;
		list.setLayout(5, 0, 5, 0);
		list.orientation = 3;
		this.root.addChild(list);
		list.setItems(items);
		// The list was made without items, so its page holds none until it is sized to them.
		list.recalcSize();
		list.setPosition((Screen2.getWidth() - list.getWidth()) / 2, (Screen2.getHeight() - list.getHeight()) / 2);
		list.setFlags(new boolean[]{true, true, false, false});
		list.show();
		if (withTitle) {
			Screen2.getInstance().setStatus(0, this.texts[0][1]);
		}

		return list;
	}

	/**
	 * Factory for the chat menu; subclasses can override it to supply another Menu.
	 */
	protected Menu createMenu(int columns, int layout, Placement placement, Font font) {
		return new Menu(columns, layout, placement, font);
	}

	/**
	 * Points chat output back at this screen's menu and reapplies the channel label for the
	 * current target.
	 */
	public void restoreChat() {
		ChatManager.instance.setListener(this.messageMenu);
		instance.applyChannel(ChatManager.instance.channelIndex, SaveData2.instance.currentPreset);
	}

	public void removeComponent(Component component) {
		this.root.destroyChild(component);
	}

	/**
	 * Dispatches by which owned widget sent the event. Event 1 is treated as a choice and reads
	 * the window's selection; event 5 is treated as a close, after which the window is disposed
	 * and its field nulled so it can be created again.
	 */
	@Override
	public void onChange(Component source, int event, int value) {
		boolean closeNameDialog = false;
		if (source == this.inviteWindow) {
			if (event == 1) {
				// Selection 0 accepts: adds an entry with the invite arguments, sets the slot,
				// reports answer 0 and consumes queued recruits. Selection 1 reports answer 1.
				if (this.inviteWindow.getSelection() == 0) {
					SoundManager.instance.playSound("se_notice_yes");
					BattleSlots.instance.addEntry(0, this.inviteArgA, this.inviteArgB);
					BattleSlots.instance.setSlot(this.inviteId);
					BattleUtils.newEventWithArgs(this.inviteId, 0);
					this.consumeQueuedEvents();
				} else if (this.inviteWindow.getSelection() == 1) {
					SoundManager.instance.playSound("se_cancel1");
					BattleUtils.newEventWithArgs(this.inviteId, 1);
				}
			} else if (event == 5) {
				this.inviteWindow.dispose();
				this.inviteWindow = null;
			}
		} else if (source == this.noticeWindow) {
			if (event == 5) {
				this.noticeWindow.dispose();
				this.noticeWindow = null;
			}
		} else if (source == this.joinDialog) {
			if (event == 1) {
				if (this.joinDialog.getSelection() == 0) {
					// The join is sent only when the player's level lies in the inclusive range;
					// otherwise texts[7] is shown. Example: range 10 to 20 sends at level 20 and
					// refuses at level 21.
					if (Player.instance.level >= this.joinMinLevel && this.joinMaxLevel >= Player.instance.level) {
						this.shopData = new ShopData();
						this.joinWaitWindow = UiBuilder.newDialog(0, 0, this.texts[5][0], this.root, this);
						this.joinWaitWindow.inputLocked = true;
						TuusinManager.instance.reset();
						// The waiting window stays locked until update sees joinCall finish.
						this.joinCall = this.shopData.requestSelect(this.joinDialog.delay);
					} else {
						this.showMessage(this.texts[7]);
					}
				}
			} else if (event == 5) {
				this.joinDialog.dispose();
				this.joinDialog = null;
			}
		} else if (source == this.recruitDialog) {
			if (event == 1) {
				if (this.recruitDialog.getSelection() == 0) {
					int level = Player.instance.level;
					// Besides the inclusive level range, a recruit also needs menuFlagsSet from
					// setMenuFlags.
					if (this.menuFlagsSet && level >= this.recruitMinLevel && level <= this.recruitMaxLevel) {
						this.recruitWaitWindow = UiBuilder.newDialog(0, 0, this.texts[5][0], this.root, this);
						this.recruitWaitWindow.inputLocked = true;
						TuusinManager.instance.reset();
						this.recruitCall = BattleUtils.newNotifyEvent(this.recruitDialog.delay);
					} else {
						this.showMessage(this.texts[7]);
					}
				}
			} else if (event == 5) {
				this.recruitDialog.dispose();
				this.recruitDialog = null;
			}
		} else if (source == this.messageWindow) {
			if (event == 5) {
				this.messageWindow.dispose();
				this.messageWindow = null;
			}
		} else if (source == this.promptWindow) {
			// With value 0, choice 0 sends the default notice and choice 1 opens the quest prompt;
			// with value 1, choice 1 closes the prompt.
			if (event == 1) {
				if (value == 0) {
					if (this.promptWindow.getSelection() == 0) {
						this.showDefaultNotice();
					} else if (this.promptWindow.getSelection() == 1) {
						this.showQuestPrompt();
					}
				} else if (value == 1 && this.promptWindow.getSelection() == 1) {
					this.promptWindow.dispose();
					this.promptWindow = null;
				}
			} else if (event == 5) {
				this.promptWindow.dispose();
				this.promptWindow = null;
				// Closing the prompt also hides the quest list opened beside it.
				if (this.questListWindow != null) {
					this.questListWindow.hide();
				}
			}
		} else if (source == this.tipWindow) {
			if (event == 5) {
				this.tipWindow.dispose();
				this.tipWindow = null;
			}
		} else if (source == this.goldPromptWindow) {
			// Only choice 0 resumes the field screen.
			if (event == 1 && this.goldPromptWindow.getSelection() == 0) {
				FieldScene.instance.onResumeScreen();
			}
		} else if (source == this.shopMenu) {
			if (event == 5 && this.shopMenu != null) {
				this.root.removeChild(this.shopMenu);
				this.shopMenu.dispose();
				this.shopMenu = null;
				ChatManager.instance.clear();
			}
		} else if (source == this.actionMenu) {
			if (event == 7) {
				this.actionMenuOpen = false;
			}
		} else if (source == this.itemPicker) {
			if (event == 1) {
				int selectedId = this.itemPicker.selectedId();
				// The pick applies only when its id differs from Player.instance.comboCount and
				// the cursor is on an item; it sets the chat target and label, starts chat input
				// and hides the picker.
				if (selectedId != Player.instance.comboCount && this.itemPicker.getCursorItem() != null) {
					SaveData2.instance.stage = selectedId;
					SaveData2.instance.currentPreset = this.itemPicker.selectedName();
					instance.applyChannel(ChatManager.instance.channelIndex, SaveData2.instance.currentPreset);
					this.openSpawnMenu();
					this.itemPicker.hide();
				}
			} else if (event == 5) {
				this.root.destroyChild(this.itemPicker);
				this.itemPicker = null;
			}
		} else if (source == this.mailDialog) {
			if (event == 5) {
				this.root.destroyChild(this.mailDialog);
				this.mailDialog = null;
				Screen2.getInstance().setStatus(0, this.texts[0][0]);
			}
		} else if (source == this.nameDialog) {
			if (event == 1) {
				// Ignored while the name text input is active.
				if (!this.requestQueue.active) {
					if (this.nameDialog.getSelection() == 0) {
						// In state 0, choice 0 starts name input; in state 1 it locks the dialog
						// and sends the name request. Any other choice moves to state 10 and makes
						// the dialog close on select.
						if (this.nameDialog.delay == 0) {
							this.requestQueue.request(2, 10);
						} else if (this.nameDialog.delay == 1) {
							this.nameDialog.inputLocked = true;
							this.nameRequest = this.saveEntry.createRequest();
						}
					} else {
						this.nameDialog.closeOnSelect = true;
						this.nameDialog.delay = 10;
					}
				}
			} else if (event == 5 && !this.requestQueue.active) {
				// A close in state 1 with a request pending reopens the dialog locked and animated
				// as a waiting notice; without a request, or in state 10, the dialog is removed.
				if (this.nameDialog.delay == 1) {
					if (this.nameRequest != null) {
						this.nameDialog.setButtonMode(0);
						this.nameDialog.setText(this.texts[1][0]);
						this.nameDialog.inputLocked = true;
						this.nameDialog.animated = true;
						this.nameDialog.show();
					} else {
						closeNameDialog = true;
					}
				} else if (this.nameDialog.delay == 10) {
					closeNameDialog = true;
				}

				if (closeNameDialog) {
					this.root.removeChild(this.nameDialog);
					this.nameDialog.dispose();
					this.nameDialog = null;
				}
			}
		} else if (source == this.coreMenu) {
			this.onAlertClosed(event, value);
		} else if (source == this.listMenu) {
			// Handled the same way as the core menu: 15 resets the UI state, 5 removes the menu,
			// clears chat and resets the UI state.
			if (event == 15) {
				FieldScene.instance.resetUiState();
			} else if (event == 5) {
				this.root.removeChild(this.listMenu);
				this.listMenu.dispose();
				this.listMenu = null;
				ChatManager.instance.clear();
				FieldScene.instance.resetUiState();
			}
		} else if (source == this.infoDialog && event == 5) {
			this.root.removeChild(this.infoDialog);
			this.infoDialog.dispose();
			this.infoDialog = null;
		}

	}

	/**
	 * Does nothing while a name dialog is open. Mode 0 starts in state 0 to ask for a name; any
	 * other mode starts in state 10 with a one-button message.
	 */
	public void showRecruitOffer(ItemStack item, int mode) {
		if (this.nameDialog == null) {
			this.saveEntry.setup(mode, item);
			this.nameDialog = GameLoop.getModuleCache().createChoiceWindow();
			this.nameDialog.setRenderer(UiBuilder.defaultStyle);
			this.nameDialog.closeOnSelect = false;
			this.nameDialog.setButtonMode(2);
			if (mode == 0) {
				this.nameDialog.setText(Messages.getMessage(467));
				this.nameDialog.delay = 0;
			} else {
				this.nameDialog.setButtonMode(1);
				this.nameDialog.setText(Messages.getMessage(470));
				this.nameDialog.delay = 10;
			}

			this.nameDialog.setListener(this);
			this.root.addChild(this.nameDialog);
			this.nameDialog.show();
		}

	}

	/**
	 * Chooses the menu for a creature: an NPC type in state 1 opens the join dialog, state 2 the
	 * recruit dialog, a special creature the shop menu, and any other creature the action menu. An
	 * NPC type in another state opens nothing.
	 */
	public void openUnitMenu(Creature creature) {
		int index = NpcSet.instance.indexOfType(creature.comboCount);
		if (index >= 0) {
			if (NpcSet.instance.states[index] == 1) {
				this.joinName = creature.label;
				this.joinMinLevel = NpcSet.instance.typeIds[index];
				this.joinMaxLevel = NpcSet.instance.hitpoints[index];
				LinearLayout2 content = MainMenuScreen2.buildInfoPanel(NpcSet.instance.tags[index], NpcSet.instance.names[index], this.joinMinLevel, this.joinMaxLevel, NpcSet.instance.spawnIds[index], this.texts[4][0]);
				this.joinDialog = UiBuilder.newDialog(2, creature.comboCount, content, this.root, this);
				if (!Flags.flagTwo) {
					this.joinDialog.autoClose = true;
				}
			} else if (NpcSet.instance.states[index] == 2) {
				this.recruitName = creature.label;
				this.recruitMinLevel = NpcSet.instance.typeIds[index];
				this.recruitMaxLevel = NpcSet.instance.hitpoints[index];
				this.recruitSpawnId = NpcSet.instance.spawnIds[index];
				byte teams = NpcSet.instance.teams[index];
				// The four low bits of teams become four 0 or 1 arguments. Example: teams 0b1010
				// gives 0, 1, 0, 1.
				LinearLayout2 content = PartyMenu2.buildPartyWindow(NpcSet.instance.names[index], this.recruitMinLevel, this.recruitMaxLevel, this.recruitSpawnId, teams & 1, (teams & 2) >> 1, (teams & 4) >> 2, (teams & 8) >> 3, 1);
				this.recruitDialog = UiBuilder.newDialog(2, creature.comboCount, content, this.root, this);
				if (!Flags.flagTwo) {
					this.recruitDialog.autoClose = true;
				}

				this.setMenuFlags(teams);
			}
		} else if (creature.isSpecial()) {
			if (this.listMenu == null) {
				this.listMenu = this.createShopMenu(creature.comboCount);
				this.listMenu.setListener(this);
			}
		} else {
			this.actionMenu.openFor(creature);
			SoundManager.instance.playSound("se_open");
			this.actionMenuOpen = true;
		}
	}

	/**
	 * Loads the map, applies the UI settings to this screen and shows the message after 1000 ms
	 * through the label timers.
	 */
	public void loadAndShow(ResourceLoader loader, String path, String message) {
		this.miniMap.setMap(loader, path, message);
		UiSettings.instance.apply(this);
		this.showTimedMessage(message, 1000);
	}

	@Override
	public void update(GameLoop loop) {
		// Chat input takes priority: while it is active no notices, key handling or snapshot
		// checks run, but the call polling and rendering below still do.
		if (this.commandBuffer.active) {
			// A running battle cancels chat input only in autoHide mode.
			if (Battle.instance.isActive() && UiSettings.instance.autoHide) {
				this.commandBuffer.cancel();
			}

			// Non-empty text is sent to the current chat target with the stored scale; chat is
			// cleared either way.
			if (this.commandBuffer.done) {
				String text = this.commandBuffer.takeResult();
				if (text != null && text.length() > 0) {
					ChatSender.instance.send(SaveData2.instance.stage, text, SaveData2.instance.scale);
				}

				ChatManager.instance.clear();
			}
		} else if (this.requestQueue.active) {
			if (this.requestQueue.done) {
				String input = this.requestQueue.takeResult();
				// An invalid name moves to state 10 with one of two error texts, picked by whether
				// the normalized name is empty; a valid name is stored and the dialog moves to
				// state 1 to confirm it.
				String name = this.saveEntry.normalizeName(input);
				if (this.saveEntry.invalid) {
					this.nameDialog.delay = 10;
					this.nameDialog.setButtonMode(1);
					this.nameDialog.closeOnSelect = true;
					if (name != null && name.length() > 0) {
						this.nameDialog.setText(this.menuTexts[13][2]);
					} else {
						this.nameDialog.setText(this.menuTexts[13][3]);
					}
				} else {
					this.saveEntry.name = name;
					this.nameDialog.delay = 1;
					this.nameDialog.setText(ArrayUtil.replaceToken(Messages.getMessage(468), "$Name", this.saveEntry.name));
				}

				this.nameDialog.show();
			}
		} else {
			// During a battle only exitDungeon runs, and the return skips the rest of update for
			// this frame, rendering included.
			if (Battle.instance.isActive()) {
				this.exitDungeon();
				return;
			}

			if (this.isIdle() && (ScriptScene.instance == null || !ScriptScene.instance.isActive())) {
				this.showPendingNotices();
				// Theme.flagSet holds whether anything had focus at the end of the previous
				// update; key handling waits until nothing does.
				if (!Theme.flagSet) {
					if (this.coreMenuRequested) {
						this.coreMenuRequested = false;
						this.openCore();
					} else if (!Platform.isRetail() && ArrayUtil.isAtStep(InputState.instance.holdDuration(22), 1000, GameLoop.frameMs)) {
						UiSettings.instance.autoHide = !UiSettings.instance.autoHide;
						ChatManager.instance.showHelp();
					} else if (InputState.instance.isReleased(22) && InputState.instance.pressDuration(22) < 1000) {
						// On channel 3 with stage 0 a player picker opens, on channel 4 with stage
						// 0 the item picker, otherwise chat input starts.
						if (ChatManager.instance.channelIndex == 3 && SaveData2.instance.stage == 0) {
							this.playerDialog = new PlayerDialog(this.root, 1, false);
						} else if (ChatManager.instance.channelIndex == 4 && SaveData2.instance.stage == 0) {
							this.itemPicker = new ItemPickerPanel();
							this.itemPicker.setListener(this);
							this.root.addChild(this.itemPicker);
							this.itemPicker.open();
						} else {
							this.openSpawnMenu();
						}
					} else if (InputState.instance.isMenuPressed() && this.inputAllowed && !PlayerStatus.instance.hasSnapshot && !SaveData2.instance.isEnabled() && !Player.instance.isDead) {
						this.mailScreen.show();
						SoundManager.instance.playSound("se_open");
						GameLoop.instance.currentScene.addStep(this);
					}

					// With a snapshot, level 1 is flushed on cancel, when the player is neither
					// leader nor has the open flag, or when totalExp is 0 or less; level 2 leaves
					// the dungeon on cancel, or flushes when totalExp runs out or attackStat is at
					// most the party size.
					if (PlayerStatus.instance.hasSnapshot) {
						Screen2.getInstance().setStatus(0, this.texts[0][3]);
						if (PlayerStatus.instance.snapshotLevel == 1) {
							boolean isLeader = BattleSlots.instance.leaderId == Player.instance.comboCount;
							boolean isOpen = (PlayerStatus.instance.flags & 1) != 0;
							if (InputState.instance.isCancelPressed() || !isLeader && !isOpen || PlayerStatus.instance.totalExp <= 0) {
								PlayerStatus.instance.flush();
								Screen2.getInstance().setStatus(0, this.texts[0][0]);
							}
						} else if (PlayerStatus.instance.snapshotLevel == 2) {
							if (InputState.instance.isCancelPressed()) {
								this.exitDungeon();
							} else if (PlayerStatus.instance.totalExp <= 0 || PlayerStatus.instance.attackStat <= BattleSlots.instance.partySize) {
								PlayerStatus.instance.flush();
								Screen2.getInstance().setStatus(0, this.texts[0][0]);
							}
						}
					}

					// Shown while turnCount is 0 or less and the quest phase is at least 5002;
					// each showing raises turnCount by one, so starting from 0 it shows once.
					if (SaveData2.instance.turnCount <= 0 && QuestManager.instance.getPhase() >= 5002) {
						this.showChoiceMessage(new String[]{Messages.getMessage(448), Messages.getMessage(449)});
						SaveData2.instance.turnCount++;
					}

					this.onUpdateHook();
				}
			} else if (ScriptScene.instance != null && ScriptScene.instance.isActive()) {
				this.exitDungeon();
			}
		}

		// Result 0 shows the success text with joinName and lets it close itself; any other code
		// shows texts[7]. shopData is released in both cases.
		if (this.joinCall != null && this.joinCall.isDone()) {
			int result = this.joinCall.getResultCode();
			this.joinCall = null;
			this.joinWaitWindow.hide();
			if (result == 0) {
				String text = (TextUtil.isJapaneseLocale()?"XX":"") + this.texts[6][0] + "<br>" + this.texts[6][1];
				this.showMessage(TextUtil.splitString(ArrayUtil.replaceToken(text, "XX", this.joinName), "<br>"));
				this.messageWindow.autoClose = true;
			} else {
				this.showMessage(this.texts[7]);
			}

			this.shopData = null;
		}

		// Same handling as the join result, using the recruit texts and recruitName.
		if (this.recruitCall != null && this.recruitCall.isDone()) {
			int result = this.recruitCall.getResultCode();
			this.recruitCall = null;
			this.recruitWaitWindow.hide();
			if (result == 0) {
				String text = (TextUtil.isJapaneseLocale()?"XX":"") + this.texts[14][0] + "<br>" + this.texts[14][1];
				this.showMessage(TextUtil.splitString(ArrayUtil.replaceToken(text, "XX", this.recruitName), "<br>"));
				this.messageWindow.autoClose = true;
			} else {
				this.showMessage(this.texts[7]);
			}
		}

		// Result 0 shows nothing; 201 and 202 have their own messages and any other code a general
		// one.
		if (this.resultCall != null && this.resultCall.isDone()) {
			int result = this.resultCall.getResultCode();
			this.resultCall = null;
			if (result != 0) {
				if (result == 201) {
					this.showMessage(new String[]{Messages.getMessage(399)});
				} else if (result == 202) {
					this.showMessage(new String[]{Messages.getMessage(400)});
				} else {
					this.showMessage(new String[]{Messages.getMessage(401)});
				}
			}
		}

		// A player dialog with no parent has been closed; a nonzero selectedId becomes the chat
		// target before the dialog is disposed.
		if (this.playerDialog != null && this.playerDialog.parent == null) {
			if (this.playerDialog.selectedId != 0) {
				SaveData2.instance.stage = this.playerDialog.selectedId;
				SaveData2.instance.currentPreset = this.playerDialog.selectedName;
				instance.applyChannel(ChatManager.instance.channelIndex, SaveData2.instance.currentPreset);
				this.openSpawnMenu();
			}

			this.playerDialog.dispose();
			this.playerDialog = null;
		}

		// The message label is shown after the show delay and hidden 1500 ms later.
		if (this.labelShowTime > 0) {
			// The countdown can pass below zero by part of a frame; the label resumes on the frame
			// it crosses.
			this.labelShowTime -= GameLoop.frameMs;
			if (this.labelShowTime <= 0) {
				this.messageLabel.resume();
				this.labelHideTime = 1500;
			}
		}

		if (this.labelHideTime > 0) {
			this.labelHideTime -= GameLoop.frameMs;
			if (this.labelHideTime <= 0) {
				this.messageLabel.pause();
			}
		}

		// The candidate target is overrideTarget when set, else FieldScene's saved unit.
		Creature target;
		if (this.overrideTarget != null) {
			target = this.overrideTarget;
		} else {
			target = FieldScene.instance.savedUnit;
		}

		// Candidates with an empty label are ignored; losing the target pauses the gauge only
		// while the action menu is closed.
		if (this.currentTarget == null) {
			if (target != null && !target.label.equals("")) {
				this.setCurrentTarget(target);
				this.gaugePanel.resume();
			}
		} else if (target == null) {
			if (!this.actionMenuOpen) {
				this.currentTarget = null;
				this.gaugePanel.pause();
			}
		} else if (target != this.currentTarget && !target.label.equals("")) {
			this.setCurrentTarget(target);
		}

		this.syncCardPanels();
		if (Features.sandbox && SaveData2.instance.badgeHidden) {
			this.badgeNumber.active = false;
			this.badgeFrame.active = false;
		}

		// Once TuusinManager no longer holds the name request, the dialog moves to state 10 and
		// shows a result: one text for type 10, another for a negative type, otherwise message 469
		// with the name.
		if (this.nameRequest != null && !TuusinManager.instance.contains(this.nameRequest)) {
			this.nameRequest = null;
			this.nameDialog.delay = 10;
			this.nameDialog.setButtonMode(1);
			this.nameDialog.inputLocked = false;
			this.nameDialog.animated = false;
			this.nameDialog.closeOnSelect = true;
			if (this.saveEntry.type == 10) {
				this.nameDialog.setText(this.menuTexts[12][2]);
			} else if (this.saveEntry.type < 0) {
				this.nameDialog.setText(this.texts[12][6]);
			} else {
				this.nameDialog.setText(ArrayUtil.replaceToken(Messages.getMessage(469), "$Name", this.saveEntry.name));
			}

			this.nameDialog.show();
		}

		// Tree update and render come after every state change above, so this frame draws them.
		this.root.updateTree();
		this.root.render(loop.graphics);
		// The sandbox badge follows PlayerSave.fadeTimer: off at 0 or below, otherwise on while
		// the HUD is visible and not scrolling, with the timer as its frame index. Root has
		// already rendered, so these changes show from the next frame.
		if (Features.sandbox) {
			if (PlayerSave.instance.fadeTimer <= 0) {
				if (this.badgeNumber.active) {
					this.badgeNumber.active = false;
				}

				if (this.badgeFrame.active) {
					this.badgeFrame.active = false;
				}
			} else {
				if (this.hudVisible && !this.badgeNumber.active && !SaveData2.instance.scrolling) {
					this.badgeNumber.active = true;
				}

				if (this.hudVisible && !this.badgeFrame.active && !SaveData2.instance.scrolling) {
					this.badgeFrame.active = true;
				}

				this.badgeNumber.setFrameIndex(PlayerSave.instance.fadeTimer);
			}
		}

		ViewHandler.instance.onRender(loop.graphics);
		// While requests keep coming, the gold prompt gets its input here because it is outside
		// root; once they stop, the label is paused once and the prompt hidden.
		if (this.goldNoticeRequested) {
			this.goldNoticeShown = true;
			if (this.goldPromptWindow != null && this.goldPromptWindow.active) {
				this.goldPromptWindow.handleInput();
				Screen2.getInstance().setStatus(0, this.texts[0][1]);
			} else {
				Screen2.getInstance().setStatus(0, this.texts[0][4]);
			}
		} else {
			if (this.goldNoticeShown) {
				this.goldNoticeShown = false;
				this.goldLabel.pause();
			}

			if (this.goldPromptWindow != null && this.goldPromptWindow.active) {
				this.goldPromptWindow.hide();
			}
		}

		this.goldNoticeRequested = false;
		if (this.goldPromptWindow != null) {
			// Rendered after root, so it draws over the HUD.
			this.goldPromptWindow.render(loop.graphics);
		}

		if (this.tipKeepVisible) {
			this.tipKeepVisible = false;
		} else if (this.tipWindow != null) {
			this.tipWindow.hide();
		}

		// Chat lines are drawn only when nothing has focus and no ScriptScene is active. A missing
		// ScriptScene counts as inactive.
		if (this.root.getDeepestSelected() == null && (ScriptScene.instance == null || !ScriptScene.instance.isActive())) {
			// Queued multi-line chat takes precedence unless a prompt is showing, and is dropped
			// once drawLines returns false; with nothing queued the single chat line is drawn, or
			// the level label when drawLine returns false.
			if (ChatManager.queuedLines != null && (this.promptWindow == null || !this.promptWindow.active)) {
				if (!ChatManager.instance.drawLines(ChatManager.queuedLines, TextUtil.scaleX(48), 1, loop.graphics)) {
					ChatManager.queuedLines = null;
				}
			} else if (!ChatManager.instance.drawLine(TextUtil.scaleX(48), loop.graphics)) {
				LevelLabel.draw(TextUtil.scaleX(48), loop.graphics);
			}
		}

		// Only one queued message shows at a time; the next waits until onChange nulls
		// messageWindow on close.
		if (this.messages.size() > 0 && this.messageWindow == null) {
			this.showMessage((String[])this.messages.elementAt(0));
			this.messages.removeElementAt(0);
		}

		this.queue.update(loop);
		// Screenshot ticking pauses while chat input is active.
		if (!this.commandBuffer.active) {
			ScreenshotTaker.instance.tick();
		}

		// Read on the next frame by the key handling, setPaused and isActive.
		Theme.flagSet = this.root.getDeepestSelected() != null;
		lastChatX = this.messageMenu.posX;
	}

	@Override
	public void onActive(GameLoop loop, InputState input) {
		// Activates root only outside battle, and while chat input is active only in autoHide
		// mode.
		if (!Battle.instance.isActive() && (!this.commandBuffer.active || UiSettings.instance.autoHide)) {
			this.root.activate();
		}

	}

	/**
	 * Null or empty text is ignored; otherwise the text changes now and the label shows after
	 * delay milliseconds. Calling again before it shows restarts the delay.
	 */
	public void showTimedMessage(String text, int delay) {
		if (text != null && !text.equals("")) {
			this.messageLabel.setText(text);
			this.labelShowTime = delay;
		}

	}

	/**
	 * true resumes the HUD widgets and false pauses them; the sandbox badge follows hudVisible and
	 * the fade timer as in update.
	 */
	public void setPaused(boolean active) {
		if (active) {
			this.unitInfo.resume();
			this.slideAnimator.moveToFront(0);
			this.messageMenu.resume();
			this.miniMap.resume();
			if (Features.sandbox) {
				this.hudVisible = true;
				if (PlayerSave.instance.fadeTimer <= 0) {
					if (this.badgeNumber.active) {
						this.badgeNumber.active = false;
					}

					if (this.badgeFrame.active) {
						this.badgeFrame.active = false;
					}
				} else {
					if (this.hudVisible && !this.badgeNumber.active) {
						this.badgeNumber.active = true;
					}

					if (this.hudVisible && !this.badgeFrame.active) {
						this.badgeFrame.active = true;
					}

					this.badgeNumber.setFrameIndex(PlayerSave.instance.fadeTimer);
				}
			}

			// Chat is cleared on resume only when nothing had focus last frame.
			if (!Theme.flagSet) {
				ChatManager.instance.clear();
			}
		} else {
			this.unitInfo.pause();
			this.slideAnimator.moveToFront(1);
			this.messageMenu.pause();
			this.miniMap.pause();
			if (Features.sandbox) {
				this.hudVisible = false;
				if (this.badgeNumber.active) {
					this.badgeNumber.active = false;
				}

				if (this.badgeFrame.active) {
					this.badgeFrame.active = false;
				}
			}
		}

	}

	/**
	 * Shown one at a time by update.
	 */
	public void queueMessage(String[] lines) {
		this.messages.addElement(lines);
	}

	public Component openSaveScreen(int id) {
		TextUtil.replaceAll(this.texts[0][2], "");
		GachaMenu menu = GameLoop.getModuleCache().createGachaMenu(id);
		this.root.addChild(menu);
		menu.show();
		return menu;
	}

	public EquipShopScreen openScreen(String title, int value) {
		TextUtil.replaceAll(this.texts[0][2], "");
		EquipShopScreen screen = new EquipShopScreen(title, value);
		this.root.addChild(screen);
		screen.show();
		return screen;
	}

	public EquipShopScreen openSellShop(String shopName, String title, byte kind) {
		TextUtil.replaceAll("", "");
		EquipShopScreen screen = new EquipShopScreen(new Shop(shopName, kind), title);
		this.root.addChild(screen);
		screen.show();
		return screen;
	}

	public ShopScreen openStorage(String title) {
		TextUtil.replaceAll(this.texts[0][2], "");
		ShopScreen screen = new ShopScreen(title);
		this.root.addChild(screen);
		screen.show();
		return screen;
	}

	protected BaseMailScreen createMailScreen(GameLoop loop) {
		return new BaseMailScreen(loop, this);
	}

	/**
	 * Any open message window is disposed and replaced, so only the latest message is visible.
	 */
	public void showMessage(String[] lines) {
		if (this.messageWindow != null) {
			this.messageWindow.dispose();
		}

		this.messageWindow = new ChoiceWindow(0);
		this.messageWindow.setRenderer(UiBuilder.defaultStyle);
		this.messageWindow.setLines(lines);
		this.messageWindow.setListener(this);
		this.messageWindow.openIn(this.root);
	}

	/**
	 * Shows only the first active quest: the prompt holds a heading and the quest title, and a
	 * list window below it holds the description, one blank line and one action item. Returns
	 * false when there is no active quest, but the old prompt has still been replaced by a new one
	 * that is not opened.
	 */
	public boolean showQuestPrompt() {
		boolean shown = false;
		QuestEntry[] quests = QuestEntry.activeQuests;
		if (this.promptWindow != null) {
			this.promptWindow.dispose();
		}

		this.promptWindow = new ChoiceWindow(0);
		this.promptWindow.delay = 1;
		this.promptWindow.setRenderer(UiBuilder.defaultStyle);
		if (quests[0] != null) {
			// One slot more than the description. Example: a 3-line description gives 4 lines, the
			// last one blank.
			String[] lines = new String[quests[0].getDescription().length + 1];

			for(int index = 0; index < lines.length; ++index) {
				if (index < quests[0].getDescription().length) {
					lines[index] = quests[0].getDescription()[index];
				}
			}

			lines[quests[0].getDescription().length] = "";
			this.questListWindow = new ChoiceWindow(0, lines);
			this.promptWindow.setLines(new String[]{Messages.getMessage(463), "\u300e" + quests[0].title + "\u300f"});
			this.promptWindow.setListener(this);
			// The prompt sits above the screen middle by the list's height, and the list starts
			// directly below the prompt.
			this.promptWindow.posY = Screen2.getHeight() / 2 - this.questListWindow.getHeight();
			this.questListWindow.setListener(this);
			this.questListWindow.posY = this.promptWindow.getHeight() + this.promptWindow.getY();
			// Retail builds show message 454 as the action item, others 464.
			String label = Platform.isRetail()?Messages.getMessage(454):Messages.getMessage(464);
			this.questListWindow.setItems((Object[])new String[]{label});
			this.questListWindow.layout = 1;
			this.questListWindow.setCursorStyle(1);
			this.questListWindow.openIn(this.root);
			this.promptWindow.openIn(this.root);
			shown = true;
		}

		return shown;
	}

	public Component openRecipeScreen(String title) {
		TextUtil.replaceAll(this.texts[0][2], "");
		RcMenuScreen screen = new RcMenuScreen(title);
		this.root.addChild(screen);
		screen.show();
		return screen;
	}

	@Override
	public void dispose() {
		// The gold prompt is not in root, so it is disposed separately before the icon sets are
		// unloaded and instance is cleared.
		this.root.dispose();
		if (this.goldPromptWindow != null) {
			this.goldPromptWindow.dispose();
		}

		UiImages.unloadIconSet(1);
		UiImages.unloadIconSet(24);
		instance = null;
		GameLoop.runGc();
	}

	/**
	 * Switching channel clears the chat target, stage 0 and no preset, so the label shows the
	 * channel name; the scale comes from the channel's flag.
	 */
	public void changeScreen(int channel) {
		ChatManager.instance.channelIndex = channel;
		SaveData2.instance.scale = ChatManager.channelFlags[channel];
		SaveData2.instance.stage = 0;
		SaveData2.instance.currentPreset = null;
		this.applyChannel(channel, SaveData2.instance.currentPreset);
	}

	/**
	 * Replaces any prompt with a two-button window in state 0 and highlights the first choice;
	 * onChange reads its selection.
	 */
	public void showChoiceMessage(String[] lines) {
		if (this.promptWindow != null) {
			this.promptWindow.dispose();
		}

		this.promptWindow = new ChoiceWindow();
		this.promptWindow.setButtonMode(2);
		this.promptWindow.setRenderer(UiBuilder.defaultStyle);
		this.promptWindow.setLines(lines);
		this.promptWindow.setListener(this);
		this.promptWindow.openIn(this.root);
		this.promptWindow.delay = 0;
		this.promptWindow.selectItem(0);
	}

	public MenuScreen2 createMenuScreen() {
		TextUtil.replaceAll(this.texts[0][2], "");
		MenuScreen2 screen = new MenuScreen2();
		this.root.addChild(screen);
		screen.show();
		return screen;
	}

	/**
	 * Must be called every frame the notice should stay, because update clears the request each
	 * frame. The label resumes only on the first frame; pressing cancel opens, or shows again, a
	 * two-choice prompt below it.
	 */
	public void showGoldNotice(int amount) {
		// For Japanese locales the XX token sits between the two text parts; replaceToken swaps it
		// for the amount.
		this.goldLabel.setText(ArrayUtil.replaceToken(this.texts[2][0] + (TextUtil.isJapaneseLocale()?"XX":"") + this.texts[2][1], "XX", amount));
		this.goldLabel.setPosition((Screen2.getWidth() - this.goldLabel.getWidth()) / 2, Screen2.getHeight() / 2 - this.goldLabel.getHeight());
		if (!this.goldNoticeShown) {
			this.goldLabel.resume();
		}

		this.goldNoticeRequested = true;
		if (InputState.instance.isCancelPressed()) {
			if (this.goldPromptWindow == null) {
				this.goldPromptWindow = new ChoiceWindow(2);
				this.goldPromptWindow.cancelable = true;
				this.goldPromptWindow.setText(this.texts[3][0]);
				this.goldPromptWindow.setPosition((Screen2.getWidth() - this.goldPromptWindow.getWidth()) / 2, this.goldLabel.posY + this.goldLabel.getHeight() + TextUtil.scaleX(4));
				this.goldPromptWindow.setListener(this);
				this.goldPromptWindow.open();
			}

			if (!this.goldPromptWindow.isShowing()) {
				this.goldPromptWindow.show();
			}
		}

	}

	public Component createEmptyMenu() {
		TextUtil.replaceAll(this.texts[0][2], "");
		PetEditScreen screen = new PetEditScreen(0);
		this.root.addChild(screen);
		screen.show();
		return screen;
	}

	/**
	 * Only one info dialog at a time; onChange removes and disposes it on close.
	 */
	public void showTutorialPrompt() {
		if (this.infoDialog == null) {
			this.infoDialog = GameLoop.getModuleCache().createChoiceWindow();
			this.infoDialog.setRenderer(UiBuilder.defaultStyle);
			this.infoDialog.setButtonMode(0);
			this.infoDialog.closeOnSelect = true;
			this.infoDialog.setText(Messages.getMessage(474));
			this.infoDialog.setListener(this);
			this.root.addChild(this.infoDialog);
			this.infoDialog.show();
		}

	}

	/**
	 * Deferred: update opens the core menu on the next idle frame with nothing focused.
	 */
	public void requestRefresh() {
		this.coreMenuRequested = true;
	}

	// Moves to the next chat channel, skipping channels that are not available.
	public void advanceCursorAction() {
		if (this.playerDialog == null && ChatManager.instance != null) {
			SoundManager.instance.playSound("se_cursor2");
			int channel = ChatManager.instance.channelIndex;
			// With a chat target set, stage not 0, the channel does not advance; changeScreen then
			// only clears the target.
			if (SaveData2.instance.stage == 0) {
				++channel;
			}

			// These checks run in order, so a single call can skip several channels. Example: from
			// 3 with entryCount 0, the value goes to 4, then 5, then 6. Any value past the last
			// channel wraps to 0.
			if (channel == 1 && BattleSlots.instance.partySize <= 1) {
				++channel;
			}

			if (channel == 4 && PlayerStatus.instance.entryCount == 0) {
				++channel;
			}

			if (channel == 5 && PlayerStatus.instance.entryCount == 0) {
				++channel;
			}

			this.changeScreen(channel >= ChatManager.channelNames.length?0:channel);
		}

	}

	/**
	 * Empty hook run at the end of each idle frame's key handling; subclasses can override it.
	 */
	protected void onUpdateHook() {
	}

	/**
	 * Factory for the action menu; subclasses can override it.
	 */
	protected PokemonActionMenu createHud() {
		return new PokemonActionMenu();
	}

	@Override
	public boolean isActive() {
		// False during battle; true while chat input is active or a snapshot exists; otherwise
		// whether anything had focus at the end of the last frame.
		return Battle.instance.isActive()?false:!this.commandBuffer.active && !PlayerStatus.instance.hasSnapshot?Theme.flagSet:true;
	}

	/**
	 * Enqueues a request of type 1 carrying the protocol password and three empty fields.
	 */
	protected void showDefaultNotice() {
		RequestQueue.getInstance().enqueue(1, new String[]{ServerProtocol.password, "", "", ""});
	}
}
