/*
 * Builds an options screen as a main list whose entries, matched by label text, open one of four
 * sub-lists: a three-control list, a settings panel, a panel of bit toggles and a two-choice list.
 * Every control reports to the single onChange, which writes the new state into the shared
 * UiSettings. It often calls markChanged and, when a world screen exists, pushes layout or flag
 * changes to it. countItems must fill menuLabels before anything else in the constructor runs, and
 * subclasses override it and fillIndices to reshape labels and panel rows. update pulls three
 * values back from settings on each call, and refresh unloads icon set 7.
 */
package unnamed;

public class OptionsMenu extends SelectionList implements MenuListener {
    /**
     * Label sections loaded by countItems and indexed here from 0 to 19. Section 2 holds the main
     * entries that onChange compares by text, and entry 0 of section 6 labels every reset row.
     */
    protected String[][] menuLabels;
    private OptionRow skipIntroToggle;
    private Slider musicSlider;
    private Slider effectsSlider;
    private SelectionList topMenu;
    private OptionRow autoSaveToggle;
    private SelectionList soundMenu;
    private Slider musicVolumeSlider;
    private Slider sfxVolumeSlider;
    private Slider voiceVolumeSlider;
    private Slider ambientVolumeSlider;
    private Spinner gammaSlider;
    private OptionRow hintsToggle;
    private OptionRow subtitlesToggle;
    private OptionRow textSpeedSelector;
    private OptionRow aspectRatioToggle;
    private OptionRow fpsToggle;
    private SelectionList displayMenu;
    private OptionRow rumbleToggle;
    private OptionRow blurToggle;
    private OptionRow glowToggle;
    private OptionRow shadowToggle;
    private OptionRow mirrorToggle;
    private OptionRow trailToggle;
    private OptionRow particleToggle;
    private SelectionList backMenu;
    private Bitmap2 image;
    private UiSettings settings;
    /**
     * Stays null when no world screen is passed, and every apply or flag push in onChange checks
     * it first.
     */
    private WorldScreen worldScreen = null;
    private OptionRow masterVolumeSlider;

    /**
     * Heading frames cut from icon set 7. Index 0 frames topMenu, index 1 frames the settings
     * panel and index 2 frames displayMenu.
     */
    private final Border[] layoutBounds;
    private final int menuWidth;
    private final int rowHeight;
    private final int screenHeight;

    public OptionsMenu(GameLoop gameLoop, UiSettings settings, WorldScreen worldScreen, ScrollBar scrollBar, int menuLayout) {
        this.menuWidth = 15;
        this.rowHeight = TextUtil.scaleX(80);
        this.screenHeight = Screen2.getHeight();
        // This has to come first because every later step reads menuLabels. Since it is an
        // overridable hook, a subclass version runs here before that subclass's own constructor
        // body.
        countItems();
        Border headingBg = new Border(UiImages.getIconSet(5)[1], 0, 0, 27, 10, 0, 30, 27, 10, 39, 80);
        // The main list shows the entries of section 2, with section 3 passed as its second label
        // set.
        super.setupList(this.menuLabels[2], scrollBar, headingBg, this.menuLabels[3]);
        this.addListener((MenuListener)this);
        this.setFlags(new boolean[]{true, true, false, false});

        this.settings = UiSettings.instance;
        this.worldScreen = worldScreen;
        GameLoop.runGc();

        // The set is loaded before getIconSet(7) is read here, and refresh unloads it again.
        UiImages.loadIconSet(7);
        image = UiImages.getIconSet(7)[0];

        int[] widths = new int[] {25, 54, 21, 37};
        layoutBounds = new Border[4];
        // Frame i is a strip widths[i] wide and 10 high taken at y = i * 10; for example, frame 1
        // is 54 wide starting at y 10.
        for (int i = 0; i < 4; ++i) {
            layoutBounds[i] = new Border(this.image, 0, 0, widths[i], 10, 0, i * 10, widths[i], 10, 54, 40);
        }

        skipIntroToggle = new OptionRow( menuLabels[7][0], Theme.WHITE, 15, this.menuLabels[1], rowHeight);
        // Cursor 0 stands for visible being true. onChange and update use the same mapping, so the
        // three places stay in agreement.
        skipIntroToggle.setCursor(this.settings.visible?0:1);
        skipIntroToggle.setListener(this);

        // The starting value comes from settings.width, and the topMenu reset branch in onChange
        // sets this control back to 40.
        musicSlider = GameLoop.getModuleCache().createSpriteEntry(this.menuLabels[7][1], 15, rowHeight, this.settings.width, 0, 100, 10);
        musicSlider.setListener(this);

        effectsSlider = GameLoop.getModuleCache().createSpriteEntry(this.menuLabels[7][2], 15, rowHeight, this.settings.height, 0, 100, 10);
        effectsSlider.setListener(this);

        // The reset label always goes last. onChange recognises a reset by comparing the selected
        // value's text with menuLabels[6][0], so that label must differ from every control's value
        // text.
        Object[] renderables2 = {this.skipIntroToggle, this.musicSlider, this.effectsSlider, this.menuLabels[6][0]};

        this.topMenu = new SelectionList(renderables2, scrollBar, new Border(layoutBounds[0]), this.menuLabels[8]);
        this.topMenu.subOffsetY = TextUtil.scaleX(-1);
        this.topMenu.titleOffsetY = TextUtil.scaleX(1);
        // Layout 0 centres the list within the screen height. With height 320, list height 100 and
        // scaleX(8) = 8, this gives (320 - 100) / 2 - 8 = 102. Any other layout pins the list one
        // font line plus 6 scaled units above the bottom.
        if (menuLayout == 0) {
            this.topMenu.originX = (this.screenHeight - this.topMenu.getHeight()) / 2 - TextUtil.scaleX(8);
        }
        else {
            this.topMenu.originX = this.screenHeight - this.topMenu.getHeight() - Theme.defaultFont.getHeight() - TextUtil.scaleX(6);
        }
        this.topMenu.addListener((MenuListener)this);
        this.topMenu.setPadding(4, 8, 3, 0);
        this.topMenu.skipSound = true;
        this.addComponent(this.topMenu);

        this.topMenu.setFlags(new boolean[]{true, true, false, false});

        // The panel's rows and their order come from fillIndices, so a subclass changes what
        // appears here without touching this constructor.
        this.soundMenu = this.buildSettingsPanel(menuLayout, scrollBar);

        this.soundMenu.addListener((MenuListener)this);
        this.addComponent(soundMenu);

        // Each display toggle mirrors one bit of settings.windowPosition, showing cursor 0 when
        // the bit is set and 1 when it is clear. The bits are 1, 4, 32, 16, 2, 8 and 128 in
        // construction order, and onChange writes back the same bit for each toggle.
        this.rumbleToggle = new OptionRow(this.menuLabels[11][0], TextLines.COLOR_WHITE, 15, this.menuLabels[0], rowHeight);
        if ((this.settings.windowPosition & 1) == 0) {
            this.rumbleToggle.setCursor(1);
        }
        this.rumbleToggle.setListener(this);

        this.shadowToggle = new OptionRow(this.menuLabels[11][1], TextLines.COLOR_CYAN, 15, this.menuLabels[0], rowHeight);
        if ((this.settings.windowPosition & 4) == 0) {
            this.shadowToggle.setCursor(1);
        }
        this.shadowToggle.setListener(this);

        this.blurToggle = new OptionRow(this.menuLabels[11][2], TextLines.COLOR_ORANGE, 15, this.menuLabels[0], rowHeight);
        if ((this.settings.windowPosition & 32) == 0) {
            this.blurToggle.setCursor(1);
        }
        this.blurToggle.setListener(this);

        this.glowToggle = new OptionRow(this.menuLabels[11][3], TextLines.COLOR_PINK, 15, this.menuLabels[0], rowHeight);
        if ((this.settings.windowPosition & 16) == 0) {
            this.glowToggle.setCursor(1);
        }
        this.glowToggle.setListener(this);

        this.mirrorToggle = new OptionRow(this.menuLabels[11][4], TextLines.COLOR_YELLOW, 15, this.menuLabels[0], rowHeight);
        if ((this.settings.windowPosition & 2) == 0) {
            this.mirrorToggle.setCursor(1);
        }
        this.mirrorToggle.setListener(this);

        this.trailToggle = new OptionRow(this.menuLabels[11][5], TextLines.COLOR_GREEN, 15, this.menuLabels[0], rowHeight);
        if ((this.settings.windowPosition & 8) == 0) {
            this.trailToggle.setCursor(1);
        }
        this.trailToggle.setListener(this);

        this.particleToggle = new OptionRow(this.menuLabels[11][6], TextLines.COLOR_GRAY, 15, this.menuLabels[0], rowHeight);
        if ((this.settings.windowPosition & 128) == 0) {
            this.particleToggle.setCursor(1);
        }
        this.particleToggle.setListener(this);

        // The list order differs from the bit order: the rows run rumble, shadow, blur, glow,
        // mirror, trail, particle, and then the reset label.
        renderables2 = new Object[]{this.rumbleToggle, this.shadowToggle, this.blurToggle, this.glowToggle,
                this.mirrorToggle, this.trailToggle, this.particleToggle, this.menuLabels[6][0]};

        this.displayMenu = new SelectionList(renderables2, scrollBar, new Border(this.layoutBounds[2]), this.menuLabels[12]);
        this.displayMenu.subOffsetY = TextUtil.scaleX(-1);
        this.displayMenu.titleOffsetY = TextUtil.scaleX(1);
        // This uses the same placement rule as topMenu, computed from this list's own height.
        if (menuLayout == 0) {
            this.displayMenu.originX = (this.screenHeight - this.displayMenu.getHeight()) / 2 - TextUtil.scaleX(8);
        }
        else {
            this.displayMenu.originX = this.screenHeight - this.displayMenu.getHeight() - Theme.defaultFont.getHeight() - TextUtil.scaleX(6);
        }
        this.displayMenu.addListener((MenuListener)this);
        this.displayMenu.setPadding(4, 8, 3, 0);
        this.displayMenu.skipSound = true;
        this.addComponent(this.displayMenu);

        this.displayMenu.setFlags(new boolean[]{true, true, false, false});

        // The list has no border frame; its entries come from section 4 and its second label set
        // from section 5.
        this.backMenu = new SelectionList(this.menuLabels[4], scrollBar, null, this.menuLabels[5]);
        this.backMenu.titleOffsetY = TextUtil.scaleX(1);
        // This uses the same placement rule as topMenu. onChange presets the cursor from
        // settings.autoHide before activating the list.
        if (menuLayout == 0) {
            this.backMenu.originX = (this.screenHeight - this.backMenu.getHeight()) / 2 - TextUtil.scaleX(8);
        }
        else {
            this.backMenu.originX = this.screenHeight - this.backMenu.getHeight() - Theme.defaultFont.getHeight() - TextUtil.scaleX(6);
        }
        this.backMenu.addListener((MenuListener)this);
        this.backMenu.setPadding(4, 8, 3, 0);

        this.addComponent(this.backMenu);
        this.backMenu.setFlags(new boolean[]{true, true, false, false});
    }

    /**
     * Reverses toSliderIndex by turning a cursor back into a stored speed: 0 gives 2, 1 gives 3
     * and 2 gives 1. For example, speed 3 becomes cursor 1 and then 3 again. Any other cursor
     * yields 0, and buildSettingsPanel replaces that with 2 the next time it runs.
     */
    private int mapSliderValue(int sliderIndex) {
        switch (sliderIndex) {
            case 0: {
                return 2;
            }
            case 1: {
                return 3;
            }
            case 2: {
                return 1;
            }
            default: {
                return 0;
            }
        }
    }

    /**
     * Fills a 13-slot table in which each fixed slot pairs a control with its left label, and slot
     * 9 holds the reset label. fillIndices picks which slots appear and in what order, and slot 9
     * is always appended last. The reordered labels are written back into menuLabels[10] itself,
     * so that shared array changes.
     */
    private SelectionList buildSettingsPanel(int menuLayout, ScrollBar scrollBar) {
        Object[][] container = new Object[13][2];
        String[] headings = this.menuLabels[9];
        String[] leftLabels = this.menuLabels[10];
        // Label width starts at 15 and grows to the widest heading's text weight plus 1. For
        // example, a heading of weight 20 makes every row 21 wide.
        int maxLabelWidth = 15;
        // Only the first twelve headings are measured, so section 9 needs at least that many
        // entries.
        for (int i = 0; i < 12; ++i) {
            int labelWidth = TextUtil.textWeight(headings[i]) + 1;
            if (labelWidth > maxLabelWidth) {
                maxLabelWidth = labelWidth;
            }
        }

        masterVolumeSlider = new OptionRow(headings[0], maxLabelWidth, this.menuLabels[14], rowHeight);
        masterVolumeSlider.setCursor(settings.layoutMode);
        masterVolumeSlider.setListener(this);
        container[0][0] = masterVolumeSlider;
        container[0][1] = leftLabels[0];
        musicVolumeSlider = GameLoop.getModuleCache().createSpriteEntry(headings[1], maxLabelWidth, rowHeight, settings.layoutWidth, 0, 4, 1);
        musicVolumeSlider.setListener(this);
        container[1][0] = musicVolumeSlider;
        container[1][1] = leftLabels[1];
        sfxVolumeSlider = GameLoop.getModuleCache().createSpriteEntry(headings[2], maxLabelWidth, rowHeight, settings.layoutHeight, 0, 4, 1);
        sfxVolumeSlider.setListener(this);
        container[2][0] = sfxVolumeSlider;
        container[2][1] = leftLabels[2];
        voiceVolumeSlider = GameLoop.getModuleCache().createSpriteEntry(headings[3], maxLabelWidth, rowHeight, settings.layoutX, 0, 4, 1);
        voiceVolumeSlider.setListener(this);
        container[3][0] = voiceVolumeSlider;
        container[3][1] = leftLabels[3];
        ambientVolumeSlider = GameLoop.getModuleCache().createSpriteEntry(headings[4], maxLabelWidth, rowHeight, settings.layoutY, 0, 4, 1);
        ambientVolumeSlider.setListener(this);
        container[4][0] = ambientVolumeSlider;
        container[4][1] = leftLabels[4];
        gammaSlider = new Spinner(headings[5], maxLabelWidth, rowHeight, settings.layoutStyle, 0, 15, 1, 0, 2);
        gammaSlider.setListener(this);
        container[5][0] = gammaSlider;
        container[5][1] = leftLabels[5];
        hintsToggle = new OptionRow(headings[6], maxLabelWidth, this.menuLabels[13], rowHeight);
        hintsToggle.setCursor(settings.layoutLevel);
        hintsToggle.setListener(this);
        container[6][0] = hintsToggle;
        container[6][1] = leftLabels[6];
        subtitlesToggle = new OptionRow(headings[7], maxLabelWidth, this.menuLabels[15], rowHeight);
        subtitlesToggle.setCursor(settings.scrollPosition);
        subtitlesToggle.setListener(this);
        container[7][0] = subtitlesToggle;
        container[7][1] = leftLabels[7];
        textSpeedSelector = new OptionRow(headings[8], maxLabelWidth, this.menuLabels[16], rowHeight);

        // A stored speed of zero or below is replaced by 2 and written back into settings, so the
        // shown cursor and the stored value agree.
        if(settings.scrollSpeed <= 0)
            settings.scrollSpeed = 2;
        // The default speed of 2 maps to cursor 0.
        textSpeedSelector.setCursor(toSliderIndex(settings.scrollSpeed));
        textSpeedSelector.setListener(this);
        container[8][0] = textSpeedSelector;
        container[8][1] = leftLabels[8];
        aspectRatioToggle = new OptionRow(headings[9], maxLabelWidth, this.menuLabels[17], rowHeight);
        aspectRatioToggle.setCursor(settings.getFontSize());
        aspectRatioToggle.setListener(this);
        // Slots 10 and 11 are filled here, while slot 9 is kept for the reset label and set after
        // the last control.
        container[10][0] = aspectRatioToggle;
        container[10][1] = leftLabels[10];
        fpsToggle = new OptionRow(headings[10], maxLabelWidth, this.menuLabels[18], rowHeight);
        fpsToggle.setCursor(settings.getLanguage());
        fpsToggle.setListener(this);
        container[11][0] = fpsToggle;
        container[11][1] = leftLabels[11];
        autoSaveToggle = new OptionRow(headings[11], maxLabelWidth, this.menuLabels[19], rowHeight);
        autoSaveToggle.setCursor(settings.isEnabled() ? 1 : 0);
        autoSaveToggle.setListener(this);
        container[12][0] = autoSaveToggle;
        container[12][1] = leftLabels[12];
        container[9][0] = this.menuLabels[6][0];
        container[9][1] = leftLabels[9];

        // With the base hook the order is 0 to 6, then 12, then 9, which makes nine rows. The
        // extended hook adds 7, 8, 10 and 11 before 9, so all 13 slots appear.
        int[] indices = new int[13];
        int count = this.fillIndices(indices);
        indices[count] = 9;

        Object[] renderables = new Object[count + 1];
        // Each label is read from the table, which already holds every label reference.
        // Overwriting leftLabels in place therefore loses none of them, even when a later slot's
        // label moves to an earlier position.
        for (int i = 0; i < renderables.length; ++i) {
            int index = indices[i];
            renderables[i] = container[index][0];
            leftLabels[i] = (String)container[index][1];
        }

        SelectionList panel = new SelectionList(renderables, 6, scrollBar, new Border(layoutBounds[1]), leftLabels);
        panel.subOffsetY = TextUtil.scaleX(-1);
        panel.titleOffsetY = TextUtil.scaleX(1);
        if (menuLayout == 0) {
            panel.originX = (this.screenHeight - panel.getHeight()) / 2 - TextUtil.scaleX(8);
        } else {
            // Unlike the other lists, bottom placement here leaves room for two font lines instead
            // of one.
            panel.originX = this.screenHeight - panel.getHeight() - Theme.defaultFont.getHeight() * 2 - TextUtil.scaleX(6);
        }
        panel.setPadding(4, 8, 3, 0);
        panel.skipSound = true;
        panel.setFlags(new boolean[]{true, true, false, false});
        return panel;
    }

    /**
     * Maps a stored speed to a selector cursor: 1 gives 2, 2 gives 0 and 3 gives 1. Anything else
     * gives 0, the same cursor as speed 2.
     */
    private int toSliderIndex(int speed) {
        switch (speed) {
            case 1: {
                return 2;
            }
            case 2: {
                return 0;
            }
            case 3: {
                return 1;
            }
            default: {
                return 0;
            }
        }
    }

    /**
     * Called from the superclass path of the constructor before any other field is set up. The
     * base version loads every label section at once.
     */
    protected void countItems() {
        this.menuLabels = TextUtil.wrapTextRows("ui/txt/op_menu.txt", ResourceLoader.getInstance());
    }

    // Fills the row order of the settings panel and returns the row count; the reset row is appended by the caller.
    protected int fillIndices(int[] array) {
        array[0] = 0;
        array[1] = 1;
        array[2] = 2;
        array[3] = 3;
        array[4] = 4;
        array[5] = 5;
        array[6] = 6;
        // Slot 12 follows slot 6 directly, and slots 7, 8, 10 and 11 are left for overrides to
        // append after these eight.
        array[7] = 12;
        return 8;
    }

    /**
     * Branches on which widget sent the event, comparing by identity. Most controls store their
     * new value in settings and call markChanged, but gamma, hints, subtitles, text speed, the
     * display toggles and the back list only store their values.
     */
    @Override
    public void onChange(Component widget, int selectionType, int selectedIndex) {
        if (widget == this) {
            // Type 1 is treated as choosing an entry. Type 5 saves the configuration and then
            // sends a close event.
            if (selectionType == 1) {
                String selectedMenu = this.getValue().toString();
                // The selected text is checked against section 2 entries in order. When a subclass
                // shortens that section, one of the earlier checks matches and the chain stops
                // before any later index is read.
                if (selectedMenu.equals(this.menuLabels[2][0])) {
                    this.topMenu.activate();
                }
                else if (selectedMenu.equals(this.menuLabels[2][1])) {
                    this.soundMenu.activate();
                }
                else if (selectedMenu.equals(this.menuLabels[2][2])) {
                    this.displayMenu.activate();
                }
                else if (selectedMenu.equals(this.menuLabels[2][3])) {
                    BattleUtils.showIntro(this);
                }
                else if (selectedMenu.equals(this.menuLabels[2][4])) {
                    // The back list's cursor reflects autoHide, with 1 for true and 0 for false.
                    // The back-list branch below writes the chosen index back the same way.
                    if (settings.autoHide) {
                        this.backMenu.setCursor(1);
                    }
                    else {
                        this.backMenu.setCursor(0);
                    }
                    this.backMenu.activate();
                }
            }
            else if (selectionType == 5) {
                GameLoop.instance.saveConfig();
                BattleUtils.newCloseEvent();
            }
        }else if (widget == backMenu) {
            if (selectionType == 1) {
                if (backMenu.getIndex() == 0) {
                    settings.autoHide = false;
                } else {
                    settings.autoHide = true;
                }
                backMenu.deactivate();
            }
        }
        else if (widget == this.topMenu) {
            // This only fires when the confirmed row is the reset label. The widgets are set to
            // fixed values rather than read back, but update() re-syncs them from settings on its
            // next call anyway.
            if (selectionType == 1 && this.topMenu.getValue().toString().equals(this.menuLabels[6][0])) {
                SoundManager.instance.play("se_submit2");
                this.settings.resetSize();
                this.skipIntroToggle.setCursor(0);
                this.musicSlider.setValue(40);
                this.effectsSlider.setValue(40);
                GameLoop.instance.markChanged();
            }
        }
        else if (widget == this.skipIntroToggle) {
            // Cursor 0 means visible, which matches the mapping used at construction and in
            // update.
            settings.visible = this.skipIntroToggle.getCursor() == 0;
            GameLoop.instance.markChanged();
        }
        else if (widget == this.musicSlider) {
            settings.width = this.musicSlider.getValue();
            GameLoop.instance.markChanged();
        }
        else if (widget == this.effectsSlider) {
            settings.height = this.effectsSlider.getValue();
            GameLoop.instance.markChanged();
        }
        else if (widget == this.soundMenu) {
            // After resetLayout, most controls are refreshed from the restored settings. The
            // subtitles, text speed and auto-save cursors are instead set to fixed positions: 0,
            // the cursor for speed 2 (which is 0), and 1.
            if (selectionType == 1 && this.soundMenu.getValue().toString().equals(this.menuLabels[6][0])) {
                SoundManager.instance.play("se_submit2");
                settings.resetLayout();
                masterVolumeSlider.setCursor(settings.layoutMode);
                musicVolumeSlider.setValue(settings.layoutWidth);
                sfxVolumeSlider.setValue(settings.layoutHeight);
                voiceVolumeSlider.setValue(settings.layoutX);
                ambientVolumeSlider.setValue(settings.layoutY);
                gammaSlider.setIndex(settings.layoutStyle);
                // The world screen is optional. When it is absent, the new layout is only stored
                // and nothing is applied on screen.
                if (this.worldScreen != null) {
                    settings.applyLayout(this.worldScreen.messageMenu);
                }
                hintsToggle.setCursor(settings.layoutLevel);
                if (this.worldScreen != null) {
                    settings.applyWindow(this.worldScreen);
                }
                subtitlesToggle.setCursor(0);
                textSpeedSelector.setCursor(toSliderIndex(2));
                aspectRatioToggle.setCursor(this.settings.getFontSize());
                fpsToggle.setCursor(this.settings.getLanguage());
                autoSaveToggle.setCursor(1);
                GameLoop.instance.markChanged();
            }
        }
        else if (widget == masterVolumeSlider) {
            settings.layoutMode = masterVolumeSlider.getCursor();
            GameLoop.instance.markChanged();
        }
        else if (widget == musicVolumeSlider) {
            settings.layoutWidth = musicVolumeSlider.getValue();
            GameLoop.instance.markChanged();
        }
        else if (widget == sfxVolumeSlider) {
            settings.layoutHeight = sfxVolumeSlider.getValue();
            GameLoop.instance.markChanged();
        }
        else if (widget == voiceVolumeSlider) {
            settings.layoutX = voiceVolumeSlider.getValue();
            GameLoop.instance.markChanged();
        }
        else if (widget == ambientVolumeSlider) {
            settings.layoutY = ambientVolumeSlider.getValue();
            GameLoop.instance.markChanged();
        }
        else if (widget == this.gammaSlider) {
            settings.layoutStyle = this.gammaSlider.getIndex();
            if (this.worldScreen != null) {
                settings.applyLayout(this.worldScreen.messageMenu);
            }
        }else if (widget == this.hintsToggle) {
            settings.layoutLevel = this.hintsToggle.getCursor();
            if (this.worldScreen != null) {
                settings.applyWindow(this.worldScreen);
            }
        }else if (widget == this.subtitlesToggle) {
            settings.scrollPosition = this.subtitlesToggle.getCursor();
        }
        else if (widget == this.textSpeedSelector) {
            // The cursor is converted back into a stored speed so that toSliderIndex can restore
            // it; cursor 1, for example, stores 3.
            settings.scrollSpeed = mapSliderValue(this.textSpeedSelector.getCursor());
        }
        else if (widget == this.aspectRatioToggle) {
            settings.setFontSize(this.aspectRatioToggle.getCursor());
            GameLoop.instance.markChanged();
        }
        else if (widget == this.fpsToggle) {
            settings.setLanguage(this.fpsToggle.getCursor());
            GameLoop.instance.markChanged();
        }
        else if (widget == this.autoSaveToggle) {
            settings.setEnabled(this.autoSaveToggle.getCursor() != 0);
            GameLoop.instance.markChanged();
        }
        else if (widget == this.displayMenu) {
            if (selectionType == 1 && this.displayMenu.getValue().toString().equals(this.menuLabels[6][0])) {
                SoundManager.instance.play("se_submit2");
                // The value -1 has every bit set in two's complement, so every toggle's bit reads
                // as enabled, which matches the cursor-0 positions set below.
                settings.windowPosition = -1;
                rumbleToggle.setCursor(0);
                blurToggle.setCursor(0);
                glowToggle.setCursor(0);
                shadowToggle.setCursor(0);
                mirrorToggle.setCursor(0);
                trailToggle.setCursor(0);
                particleToggle.setCursor(0);
                if (this.worldScreen != null) {
                    worldScreen.messageMenu.setCurrentFlag(this.settings.windowPosition);
                }
            }
        }
        else if (widget == this.rumbleToggle) {
            // Cursor 0 sets bit 1, and any other cursor clears it with the mask -2 (all bits
            // except bit 0). For example, a value of 7 becomes 6. Each toggle branch below follows
            // this pattern with its own bit.
            if (this.rumbleToggle.getCursor() == 0) {
                settings.windowPosition |= 1;
            }
            else {
                settings.windowPosition &= -2;
            }
            if (this.worldScreen != null) {
                worldScreen.messageMenu.setCurrentFlag(settings.windowPosition);
            }
        }
        else if (widget == this.blurToggle) {
            if (this.blurToggle.getCursor() == 0) {
                settings.windowPosition |= 32;
            }
            else {
                settings.windowPosition &= -33;
            }
            if (this.worldScreen != null) {
                worldScreen.messageMenu.setCurrentFlag(settings.windowPosition);
            }
        }
        else if (widget == this.glowToggle) {
            if (this.glowToggle.getCursor() == 0) {
                settings.windowPosition |= 16;
            }
            else {
                settings.windowPosition &= -17;
            }
            if (this.worldScreen != null) {
                worldScreen.messageMenu.setCurrentFlag(settings.windowPosition);
            }
        }
        else if (widget == this.shadowToggle) {
            if (this.shadowToggle.getCursor() == 0) {
                settings.windowPosition |= 4;
            }
            else {
                settings.windowPosition &= -5;
            }
            if (this.worldScreen != null) {
                worldScreen.messageMenu.setCurrentFlag(settings.windowPosition);
            }
        }
        else if (widget == this.mirrorToggle) {
            if (this.mirrorToggle.getCursor() == 0) {
                settings.windowPosition |= 2;
            }
            else {
                settings.windowPosition &= -3;
            }
            if (this.worldScreen != null) {
                worldScreen.messageMenu.setCurrentFlag(settings.windowPosition);
            }
        }
        else if (widget == this.trailToggle) {
            if (this.trailToggle.getCursor() == 0) {
                settings.windowPosition |= 8;
            }
            else {
                settings.windowPosition &= -9;
            }
            if (this.worldScreen != null) {
                worldScreen.messageMenu.setCurrentFlag(settings.windowPosition);
            }
        }
        else if (widget == this.particleToggle) {
            if (this.particleToggle.getCursor() == 0) {
                settings.windowPosition |= 128;
            }
            else {
                settings.windowPosition &= -129;
            }
            if (this.worldScreen != null) {
                worldScreen.messageMenu.setCurrentFlag(settings.windowPosition);
            }
        }
    }

    @Override
    public void update() {
        // Resyncs the three controls from settings before the base update, so changes made to
        // settings elsewhere show up here. For example, visible being false forces cursor 1.
        if ((this.skipIntroToggle.getCursor() == 0) != this.settings.visible) {
            this.skipIntroToggle.setCursor((!this.settings.visible ? 1 : 0));
        }
        if (this.musicSlider.getValue() != this.settings.width) {
            this.musicSlider.setValue(this.settings.width);
        }
        if (this.effectsSlider.getValue() != this.settings.height) {
            this.effectsSlider.setValue(this.settings.height);
        }
        super.update();
    }

    /**
     * Releases icon set 7, which the constructor loaded, once the base refresh has run, and then
     * asks for a garbage collection.
     */
    @Override
    public void refresh() {
        super.refresh();
        UiImages.unloadIconSet(7);
        GameLoop.runGc();
    }
}
