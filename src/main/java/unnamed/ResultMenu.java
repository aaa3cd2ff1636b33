/*
 * Builds a result menu on top of TitleMenu whose choices become widgets in a UnitListPanel, placed
 * by hand while PlatformBridge.isEnabled2() holds. A TaskQueue runs keyed tasks: id 3 picks a
 * reward on a worker thread, and ids 1 and 2 slide the reward TicketPanel in and out. updateState
 * drives a small state machine: state 0 refreshes the remaining-time text on each update, while
 * states 2 and 3, entered after a RequestQueue request, keep the list disabled until DojaSystem
 * has no loading task and then return to 0. Finished tasks are removed after every update.
 */
package unnamed;

public class ResultMenu extends TitleMenu {

	/**
	 * Package-visible because TimedPopupAction uses its y to compute where the popup slides to.
	 */
	static final Vec2 MARGIN = new Vec2(2.0F, 2.0F);
	/**
	 * The x is used to right-align buttons, and the y (plus MARGIN.y) is the spacing of each
	 * stacked row.
	 */
	private static final Vec2 BUTTON_SIZE = new Vec2(150.0F, 40.0F);

	private ChoiceWindow menuPanel;
	private RewardPanel rewardPanel;
	/**
	 * The shown code only ever sets this to true, in submitScore, and onChoice case 7 branches on
	 * it.
	 */
	private boolean canRetry;
	/**
	 * Tasks are keyed by id: 1 is the show slide, 2 the hide slide and 3 the reward load. Each add
	 * is guarded by getTask, so at most one task per id is queued from here.
	 */
	private TaskQueue taskQueue;

	public ResultMenu(GameLoop app, GameSession session) {
		super(app, session);
		submitScore();
	}

	/**
	 * Called from the constructor. The system keypad stays hidden while isEnabled2() holds and is
	 * shown again in onExit.
	 */
	private void submitScore() {
		ViewHandler.instance.fullscreen = true;
		ViewHandler.instance.paused = true;
		this.canRetry = true;
		// This must exist before addChoice(…, 10) below, because that call starts the reward task
		// on this queue.
		this.taskQueue = new TaskQueue();
		checkDownloads();

		if (PlatformBridge.current().isDevMode()) {
			// Choice 7 and menuPanel are created together here, so when onChoice case 7 calls
			// hideHelp it finds menuPanel set.
			addChoice("", 7);
			routeNext();
		}

		if (PlatformBridge.current().hasExtraConfig()) {
			addChoice("", 8);
		}

		if (PlatformBridge.current().isCheatMode()) {
			addChoice("", 11);
		}

		if (PlatformBridge.isEnabled2()) {
			addChoice(texts[0][2], 9);
		}

		addChoice("", 10);
		background.setRange(0, 1);
		if (PlatformBridge.isEnabled2()) {
			// In this mode addChoice stores each widget at the index equal to its choice id, so
			// these indices are choice ids.
			getMenu().getUnit(2).setVisible(false);
			if (SaveData2.instance.hasBonus) {
				getMenu().getUnit(4).setVisible(false);
				getMenu().getUnit(3).setVisible(false);
				getMenu().getUnit(5).setVisible(false);
			}
			if (Platform.getId() == 3) {
				getMenu().getUnit(9).setVisible(false);
			}
			// Debug is switched back on in onExit when isEnabled2() holds.
			DojaSystem.instance.setDebug(false);

		} else {
			DojaSystem.instance.setDebug(true);
		}

	}

	/**
	 * The icon sits 30 units left of the right edge and 8 above the top. It is added as a child
	 * rather than a menu unit, so it is not a choice.
	 */
	private void checkDownloads() {
		Icon505Widget playButton = new Icon505Widget();
		playButton.init();
		playButton.moveTo(-30.0F + Screen2.getWidth(), -8.0F, 0.0F);
		addChild(new OffsetWidgetWrapper(playButton));
	}

	/**
	 * Creates the choice popup opened by the retry button.
	 */
	private void routeNext() {
		ChoiceWindow helpPopup = GameLoop.getWindowFactory().createChoiceWindow();
		helpPopup.delay = 0;
		helpPopup.setCursorStyle(1);
		helpPopup.setStyle(UiBuilder.defaultStyle);
		helpPopup.cooldownTime = 3;
		helpPopup.setLines(texts[23]);
		helpPopup.setButtonMode(2);
		// Centres the popup vertically, e.g. a screen height of 480 and a popup height of 200 give
		// top = 140.
		helpPopup.top = (Screen2.getHeight() - helpPopup.getHeight()) / 2;
		helpPopup.setDimBackground(true);
		// onUnhandled forwards events whose source is this popup to onMenuEvent.
		helpPopup.setListener((MenuListener) this);
		helpPopup.cancelable = true;
		getMenu().addChild(helpPopup);
		this.menuPanel = helpPopup;
	}

	private void hideHelp() {
		menuPanel.selectItem(0);
		menuPanel.onReset();
	}

	private UnitListPanel getMenu() {

		// The cast holds because createList always builds a UnitListPanel.
		return (UnitListPanel) this.list;
	}

	private void handleRetryTap() {
		updateRewardTimer();

	}

	/**
	 * State 2 waits here until no loading task remains, then refreshes the reward and returns to
	 * state 0, so reward data is fetched again after each request.
	 */
	private void handleRetryTapIdle() {
		if (DojaSystem.instance.hasLoadingTask()) {
			return;
		}
		startRewardTask();
		setState(0);
	}

	private ButtonWidget createLabel(float x, float y, String text) {
		ButtonWidget ciWidget = new ButtonWidget();
		ciWidget.onInputEnd();
		ciWidget.setLabel(text);
		ciWidget.moveTo(x, y, 0.0F);
		// The shared BUTTON_SIZE is passed to setPosition; the row offsets in addChoice depend on
		// its y.
		ciWidget.setPosition(BUTTON_SIZE);
		return ciWidget;
	}

	private void showResultText(boolean retry) {
		String[] ids = new String[] { PlatformBridge.current().getVersionTag(), "", "", "" };
		int mode = 1;
		if (retry) {
			mode = 14;
		}

		RequestQueue.getInstance().request(mode, ids);
	}

	private void handleIdle() {
		if (DojaSystem.instance.hasLoadingTask()) {
			return;
		}
		setState(0);
	}

	/**
	 * Runs on every state-0 update. The panel is hidden first and only shown again if every check
	 * passes and less than a week remains. It waits while task 3 is still queued, because the
	 * worker thread writes reward and timestamp.
	 */
	private void updateRewardTimer() {
		if (rewardPanel == null) {
			return;
		}
		if (!getMenu().isSelected()) {
			return;
		}
		Measure reward = rewardPanel.reward;
		rewardPanel.panel.setVisible(false);
		if (taskQueue.getTask(3) != null) {
			return;
		}
		if (reward == null) {
			return;
		}

		// Remaining seconds are the reward stamp minus the whole seconds elapsed since the fetch,
		// clamped at zero. For example, a stamp of 90000 fetched 3600 s ago leaves 86400.
		long diff = (System.currentTimeMillis() - rewardPanel.timestamp) / 1000;
		long dateDiff = reward.getStamp() - diff;
		dateDiff = Math.max(dateDiff, 0);
		// only shown when less than a week remains
		if (dateDiff < 604800) {
			long duration = 1;
			int mode = 0;

			int[] indices = new int[] { -1, 5, 6, 7, 8, -1 };

			// Picks the largest whole unit. 86400 s gives 1 with mode 0 (days), and 3000 s fails
			// the day and hour tests and gives 50 with mode 2 (minutes). 30 s gives 1 with mode 2
			// instead of 0. Only exactly 0 reaches mode 4, with duration 0.
			duration = dateDiff / (24 * 60 * 60);
			if (duration > 0) {
				mode = 0;
			} else {
				duration = dateDiff / (60 * 60);
				if (duration > 0) {
					mode = 1;
				} else {
					duration = dateDiff / 60;
					if (duration > 0) {
						mode = 2;
					} else {
						if (dateDiff > 0) {
							duration = 1;
							mode = 2;
						} else {
							mode = 4;
							duration = dateDiff;
						}
					}
				}
			}

			rewardPanel.panel.setVisible(true);
			// The reward count indexes this table. pickRewardEvent keeps only counts 1 to 4, which
			// map to messages 5 to 8, so the -1 entries are never used.
			rewardPanel.panel.setSecondText(MessageLog.getMessage(indices[reward.getCount()]));
			// The message chosen by mode is formatted with the pair "$1" and the duration.
			rewardPanel.panel.setFirstText(ArrayUtil.format(MessageLog.getMessage(mode), new String[] { "$1",
					Long.toString(duration) }));
			if (!rewardPanel.popup.shown) {
				showRewardPopup(true);
			}
		}
	}

	/**
	 * Does nothing before choice 10 has created rewardPanel, or while a load is already queued.
	 */
	private void startRewardTask() {
		if (rewardPanel == null) {
			return;
		}
		if (taskQueue.getTask(3) != null) {
			return;
		}
		taskQueue.add(new RewardLoadTask(this, this), 3);
	}

	private void stopRewardTask() {
		// Joins the worker so pickRewardEvent cannot write into rewardPanel after onExit, which
		// calls this before super.onExit.
		Task task = taskQueue.getTask(3);
		if (task != null) {
			((RewardLoadTask) task).awaitThread();
			taskQueue.removeById(3);
		}
	}

	/**
	 * Thread work: reward selection + timestamp.
	 */
	final void pickRewardEvent() {
		Measure[] modules = PlatformBridge.current().getModules();
		Measure reward = null;
		int[] priorities = null;

		if (modules != null) {
			priorities = new int[] { -1, 1, 2, 3, 4, -1 };
			for (int i = 0; i < modules.length; i++) {
				Measure curReward = modules[i];
				if ((curReward != null) && (priorities[curReward.getCount()] >= 0)) {
					if (reward == null) {
						reward = curReward;
					} else if (reward.getStamp() > curReward.getStamp()) {
						reward = curReward;
					} else if ((reward.getStamp() == curReward.getStamp())
							&& (priorities[reward.getCount()] < priorities[curReward.getCount()])) {
						reward = curReward;
					}
				}
			}
		}
		rewardPanel.reward = reward;
		// Fetch time that updateRewardTimer subtracts elapsed seconds from.
		rewardPanel.timestamp = System.currentTimeMillis();
	}

	private void showStartDialog() {
		RequestQueue.getInstance().request(
				14,
				new String[] { PlatformBridge.current().getPlatformName() + buildSaveKey(), ServerProtocol.requestTag,
						ServerProtocol.userAgent, ServerProtocol.account });
		// Disables the list and slides the popup out until loading finishes.
		setState(2);
	}

	private void showEndDialog() {
		RequestQueue.getInstance().request(
				14,
				new String[] { PlatformBridge.current().getDescription() + buildSaveKey(), ServerProtocol.requestTag,
						ServerProtocol.userAgent, ServerProtocol.account });
		setState(2);
	}

	/**
	 * true queues the show slide (id 1) and false the hide slide (id 2). A slide of the same kind
	 * that is still queued is not queued twice.
	 */
	private void showRewardPopup(boolean down) {
		if (rewardPanel == null) {
			return;
		}
		if (down) {
			if (taskQueue.getTask(1) == null) {
				taskQueue.add(new ShowPopupAction(this, this.rewardPanel), 1);
			}
		} else {

			if (taskQueue.getTask(2) == null) {
				taskQueue.add(new HidePopupAction(this, this.rewardPanel), 2);
			}
		}
	}

	private void onMenuEvent(int event, int param) {
		if (event == 1) {
			// Only acts when the popup has no delay and item 0 is current.
			if ((menuPanel.delay == 0) && (menuPanel.getIndex() == 0)) {
				showResultText(false);
			}
		} else if (event == 5) {
			SoundManager.instance.play("se_cancel2");
		}
	}

	@Override
	protected void onChoice(int id) {
		switch (id) {
		case 7:
			SoundManager.instance.play("se_submit2");
			if (this.canRetry) {
				hideHelp();

			} else {
				showResultText(false);
			}
			break;
		case 8:
			SoundManager.instance.play("se_submit2");
			// State 3 waits for loading like state 2, but does not slide the popup or refresh the
			// reward.
			RequestQueue.getInstance().request(16, null);
			setState(3);
			break;
		case 9:
			SoundManager.instance.play("se_submit2");
			ErrorReporter.send();
			break;
		case 10:
			SoundManager.instance.play("se_submit2");
			showStartDialog();
			break;
		case 11:
			SoundManager.instance.play("se_submit2");
			showEndDialog();
			break;
		default:
			// Ids without a case here go to TitleMenu. In isEnabled2() mode every nonzero id plays
			// the submit sound, and id 2 clears drawEvenIfCovered, which onBack sets again.
			if (PlatformBridge.isEnabled2()) {
				if (id != 0) {
					SoundManager.instance.play("se_submit2");
				}
				if (id == 2) {
					this.getMenu().drawEvenIfCovered = false;
				}
			}
			super.onChoice(id);
			break;
		}
	}

	@Override
	protected void showMessage(String message) {
		RequestQueue.getInstance().request(
				14,
				new String[] { ServerProtocol.userAgent + message, ServerProtocol.requestTag,
						ServerProtocol.userAgent, ServerProtocol.account });
		setState(2);
	}

	@Override
	protected void addChoice(String title, int id) {

		switch (id) {
		case 0:
			if (PlatformBridge.isEnabled2()) {
				GameStartTitle gameTitle = new GameStartTitle();
				gameTitle.init();
				// Horizontally centred, with its top at mid-height.
				gameTitle.moveTo((Screen2.getWidth() * 0.5F - gameTitle.getSize().x * 0.5F), (Screen2.getHeight() * 0.5F), 0.0F);

				getMenu().setUnit(gameTitle, id);
			} else {
				super.addChoice(title, id);
			}
			break;
		case 1:
			if (PlatformBridge.isEnabled2()) {
				ButtonWidget cardButton = createLabel(Screen2.getWidth() - BUTTON_SIZE.x - MARGIN.x, Screen2.getHeight()
						- BUTTON_SIZE.y * 6.0F - MARGIN.y * 6.0F, title);
				getMenu().setUnit(cardButton, id);
			} else {
				super.addChoice(title, id);
			}
			break;
		case 2:
			if (PlatformBridge.isEnabled2()) {
				ButtonWidget cardButton = createLabel(Screen2.getWidth() - BUTTON_SIZE.x - MARGIN.x, Screen2.getHeight()
						- BUTTON_SIZE.y * 4.0F - MARGIN.y * 4.0F, title);
				getMenu().setUnit(cardButton, id);
			} else {
				super.addChoice(title, id);
			}
			break;
		case 3:
			if (PlatformBridge.isEnabled2()) {
				ButtonWidget cardButton = createLabel(Screen2.getWidth() - BUTTON_SIZE.x - MARGIN.x, Screen2.getHeight()
						- BUTTON_SIZE.y * 3.0F - MARGIN.y * 3.0F, title);
				getMenu().setUnit(cardButton, id);
			} else {
				super.addChoice(title, id);
			}
			break;
		case 4:
			if (PlatformBridge.isEnabled2()) {
				ButtonWidget cardButton = createLabel(Screen2.getWidth() - BUTTON_SIZE.x - MARGIN.x, Screen2.getHeight()
						- BUTTON_SIZE.y * 2.0F - MARGIN.y * 2.0F, title);
				getMenu().setUnit(cardButton, id);
			} else {
				super.addChoice(title, id);
			}
			break;
		case 5:
			if (PlatformBridge.isEnabled2()) {
				ButtonWidget cardButton = createLabel(Screen2.getWidth() - BUTTON_SIZE.x - MARGIN.x, Screen2.getHeight()
						- BUTTON_SIZE.y * 1.0F - MARGIN.y * 1.0F, title);
				getMenu().setUnit(cardButton, id);
			} else {
				super.addChoice(title, id);
			}
			break;
		case 6:
			if (PlatformBridge.isEnabled2()) {
				ButtonWidget cardButton = createLabel(Screen2.getWidth() - BUTTON_SIZE.x - MARGIN.x, Screen2.getHeight()
						- BUTTON_SIZE.y * 5.0F - MARGIN.y * 5.0F, title);
				getMenu().setUnit(cardButton, id);
			} else {
				super.addChoice(title, id);
			}
			break;
		case 7:
			int i = id;

			if (!PlatformBridge.isEnabled2()) {
				// Without isEnabled2(), super first registers a placeholder choice, and the widget
				// goes to the list position that choice received, not to index 7.
				i = getChoiceCount();
				super.addChoice(null, 7);
			}
			Icon503Widget iconWidget = new Icon503Widget();
			iconWidget.init();
			// Top-right corner, inset by MARGIN.
			iconWidget.moveTo(Screen2.getWidth() - iconWidget.getSize().x - MARGIN.x, MARGIN.y, 0.0F);
			getMenu().setUnit(iconWidget, i);
			break;
		case 8:
			int j = id;
			if (!PlatformBridge.isEnabled2()) {
				j = getChoiceCount();
				super.addChoice(null, 8);
			}
			Icon504Widget iconWidget2 = new Icon504Widget();
			iconWidget2.init();
			iconWidget2.moveTo(MARGIN.x, MARGIN.y, 0.0F);
			getMenu().setUnit(iconWidget2, j);
			break;
		case 9:
			if (PlatformBridge.isEnabled2()) {
				ButtonWidget button = createLabel(MARGIN.x, Screen2.getHeight() - BUTTON_SIZE.y * 1.0f - MARGIN.y * 1.0f,
						title);
				getMenu().setUnit(button, id);
			} else {
				super.addChoice(title, id);
			}
			break;
		case 10:
			int k = id;
			if (!PlatformBridge.isEnabled2()) {
				k = getChoiceCount();
				super.addChoice(null, 10);
			}
			TicketPanel ciWidget3 = new TicketPanel();
			ciWidget3.init();
			// Starts 14 below the bottom edge, the same start point TimedPopupAction uses, and
			// stays invisible until updateRewardTimer shows it.
			ciWidget3.moveTo((0.0F), (Screen2.getHeight() + 14.0F), 0.0F);
			ciWidget3.setVisible(false);
			getMenu().setUnit(ciWidget3, k);
			// rewardPanel stays null until this choice is added, which is why reward methods check
			// it first.
			this.rewardPanel = new RewardPanel(this, ciWidget3);
			startRewardTask();
			break;
		case 11:
			int m = id;
			if (!PlatformBridge.isEnabled2()) {
				m = getChoiceCount();
				super.addChoice(null, 11);
			}
			AffiliateIconWidget imageWidget3 = new AffiliateIconWidget();
			imageWidget3.init();

			// x = 2 + 64 + 2 = 68, to the right of the choice 8 icon at x 2.
			imageWidget3.moveTo(MARGIN.x + 64.0F + MARGIN.x * 1.0F, MARGIN.y, 0.0F);
			getMenu().setUnit(imageWidget3, m);
			break;

		default:
			super.addChoice(title, id);
			break;

		}

	}

	@Override
	protected void updateState() {
		switch (getState()) {
		case 0:
			handleRetryTap();
			break;
		case 2:
			handleRetryTapIdle();
			break;
		case 3:
			handleIdle();
			break;

		default:
			super.updateState();
			break;
		}

		// Removing finished tasks every update frees ids such as 3, which lets updateRewardTimer
		// and later adds go ahead.
		this.taskQueue.removeFinished();
	}

	@Override
	protected void setState(int newState) {
		// Leaving state 2 or 3 re-enables the list, which takes the input back from the title's
		// other windows, and entering either disables it. Entering 2 also slides the reward popup
		// out.
		switch (getState()) {
		case 2:
			getMenu().enabled = (true);
			getMenu().select();
			break;
		case 3:
			getMenu().enabled = (true);
			getMenu().select();
			break;
		default:
			break;
		}

		// The leaving branch reads the old state before this call, and the entering branch reads
		// the new one after it.
		super.setState(newState);
		switch (getState()) {
		case 2:
			getMenu().enabled = (false);
			showRewardPopup(false);
			break;
		case 3:
			getMenu().enabled = (false);
			break;
		default:
			break;
		}
	}

	@Override
	protected void onUnhandled(Component source, int event, int param) {
		if (source == menuPanel) {
			onMenuEvent(event, param);
		}
	}

	@Override
	protected void showAlert(String message) {
		RequestQueue.getInstance().request(
				14,
				new String[] { ServerProtocol.requestTag + message, ServerProtocol.requestTag,
						ServerProtocol.userAgent, ServerProtocol.account });
		setState(2);
	}

	@Override
	protected CharacterMenuScreen createSubmenu(GameSession session) {
		return new InventoryScreen(session);
	}

	@Override
	protected SelectionList createList(int id, int x, Placement placement, int mode) {
		return new UnitListPanel(id, x, placement, mode);
	}

	@Override
	protected void loadImages() {
		// Written before super.loadImages so the change is in place when that runs.
		if (GameLoop.instance.getLogger().isEnabled()) {
			UiImages.iconIds[4][0] = 10000;
		}
		super.loadImages();
	}

	@Override
	protected void loadTexts() {
		super.loadTexts();

		// Runs after super.loadTexts so the copied entry is already loaded. texts[0][2] is the
		// label of choice 9 in submitScore.
		texts[1][3] = texts[1][7];
		if (Platform.getId() == 3) {

			texts[0][2] = "";
		}

	}

	@Override
	public void onExit() {
		// The reward thread is joined before the parent's teardown.
		stopRewardTask();
		super.onExit();
		if (PlatformBridge.isEnabled2()) {
			DojaSystem.instance.setDebug(true);
		}
	}

	@Override
	protected void showRanking() {
		RequestQueue.getInstance().request(
				14,
				new String[] { ServerProtocol.sessionId, ServerProtocol.requestTag, ServerProtocol.userAgent,
						ServerProtocol.account });
		setState(2);
	}

	@Override
	protected void showHelp() {
		RequestQueue.getInstance().request(
				14,
				new String[] { ServerProtocol.password, ServerProtocol.requestTag, ServerProtocol.userAgent,
						ServerProtocol.account });
		setState(2);
	}

	@Override
	protected void onBack() {
		if (PlatformBridge.isEnabled2()) {
			// In isEnabled2() mode, onBack sets the flag and onCancel clears it, as onChoice id 2
			// also does.
			getMenu().drawEvenIfCovered = (true);
		}
	}

	@Override
	protected void onCancel() {
		if (PlatformBridge.isEnabled2()) {
			getMenu().drawEvenIfCovered = (false);
		}
	}

}
