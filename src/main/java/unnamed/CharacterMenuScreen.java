/*
 * Runs a screen where the player moves along a row of unit slots placed on the stage, creates a
 * unit in an empty slot, edits its name, pose, face, body and color, submits or dismisses it, and
 * picks a preset entry that starts a file load. handleInput moves selectedIndex and, on confirm or
 * key presses, opens one of several ChoiceWindow dialogs. Each dialog, the countdown, the lists
 * and the option rows report back through onChange, which dispatches on the source component and
 * then on an event code. units, selectedIndex and unitPositions are shared by most methods, so
 * setUnits and then layoutUnits (or checkEmpty, which calls it) must run before input, drawing or
 * dialogs use them. All text comes from string tables loaded in the constructor and indexed by row
 * and column.
 */
package unnamed;

/**
 * Acts as its own MenuListener: every child component and dialog is given this as listener, so all
 * of their callbacks arrive in onChange.
 */
public class CharacterMenuScreen extends BaseScreen implements MenuListener
{
    /**
     * Static, so it is shared by all instances; each constructor overwrites it from Flags.flagTwo
     * before building its countdown label, and the last screen built decides the value.
     */
    private static int countdownDuration;
    
    private String description;
    /**
     * Grows by GameLoop.frameMs in drawOverlay and drives the arrow bob; it is reset to 0 if it
     * ever turns negative, for example after int overflow.
     */
    private int scrollTick;
    /**
     * One position per slot, indexed in step with units; it stays null until layoutUnits builds
     * it, and selectUnit, assignUnit and moveCameraToUnit all read it.
     */
    protected Vector3[] unitPositions;
    /**
     * The focused slot; handleInput clamps it to 0 through units.length - 1 after each scroll
     * read.
     */
    protected int selectedIndex;
    /**
     * Set when the only slot must be filled or was just dismissed; it sends finishEdit straight to
     * the preset list and lets confirmSelection accept any entry. close clears it.
     */
    protected boolean forceEnd;
    private final int maxSlots;
    /**
     * Width limit passed to truncateToWidth in validateName, and the multiplier for listWidth.
     */
    private final int maxNameLength;
    private final int listWidth;
    /**
     * Maps the face row's cursor to the value stored on the unit; cursor indexes must stay below
     * the table length.
     */
    private final int[] faceValues;
    /**
     * Used instead of faceValues when the unit's pose is not poseValues[0]; it holds the same
     * numbers, so both poses map a cursor to the same face.
     */
    private final int[] altFaceValues;
    private final int[] bodyValues;
    private final int[] colorValues;
    /**
     * Despite its name, layoutUnits reads it as the starting x, y and z of the slot row, not as a
     * color.
     */
    private final Vector3 baseColor;
    protected Creature[] units;
    /**
     * Set by validateName when it had to cut or mask the name; submitName resets it before
     * applying a name and reads it afterwards.
     */
    protected boolean nameInvalid;
    private GameSession gameState;
    /**
     * Rows of ch_menu.txt: rows 0 to 3 are the pose, face, body and color options, row 4 the field
     * labels, row 8 status text pairs, and rows 6, 7 and 9 to 13 dialog messages.
     */
    protected String[][] texts;
    /**
     * The player object from the session; selectUnit and moveCameraToUnit steer its focus target,
     * distance and angles.
     */
    protected Camera camera;
    private final int[] poseValues;
    private PanelBorder screenRect;
    private UnitInfoPanel2 unitPanel;
    protected ListStyle menu;
    private ChoiceWindow submitDialog;
    private ChoiceWindow confirmDialog;
    private ChoiceWindow gameOverDialog;
    private CountdownLabel countdown;
    private ChoiceWindow deleteDialog;
    private ChoiceWindow cancelDialog;
    private ChoiceWindow loginDialog;
    private OptionRow nameField;
    protected OptionRow poseSelector;
    protected OptionRow faceSelector;
    protected OptionRow bodySelector;
    protected OptionRow colorSelector;
    protected SelectionList tabBar;
    protected ScrollingText hintBox;
    protected SelectionList unitList;
    private ListStyle infoMenu;
    /**
     * Rows of ch_mk.txt: row 0 is shown once any slot holds a unit, and row cursor + 1 is shown
     * for the tab bar field under the cursor.
     */
    private String[][] helpTexts;
    
    /**
     * Builds every component up front and wires this screen as listener. The panel, menus,
     * countdown, tab bar, hint box and lists are added as children, while the ChoiceWindow dialogs
     * are kept aside and opened on demand with open(this).
     */
    public CharacterMenuScreen(GameSession state)
    {
        super();
        this.maxSlots = 6;
        this.maxNameLength = 10;
        // With a line height of 16, for example, the option columns are 160 wide.
        this.listWidth = Display2.getLineHeight() * this.maxNameLength;
        this.faceValues = new int[] { 3, 1, 2, 4, 9, 5 };
        this.altFaceValues = new int[] { 3, 1, 2, 4, 9, 5 };
        this.bodyValues = new int[] { 2, 0, 1, 7, 13, 5 };
        this.colorValues = new int[] { 1, 0, 2 };
        this.baseColor = new Vector3(35.0F, 13.0F, 113.0F);
        this.units = null;
        this.nameInvalid = false;
        this.gameState = state;
        this.texts = Dimens.loadStringTable("ui/txt/ch_menu.txt", FileSource.getInstance());
        this.setDelay(300);
        this.camera = state.getPlayer();
        this.poseValues = new int[] { 0, 1 };
        this.screenRect = new PanelBorder();
        this.unitPanel = this.createPanel();
        this.unitPanel.active = true;
        this.unitPanel.setPosition(Dimens.scaleX(1), Dimens.scaleX(2));
        this.addChild(this.unitPanel);
        this.unitPanel.activate();
        this.menu = this.createMenu(this.screenRect);
        this.menu.setText(this.texts[6][4]);
        this.menu.setPosition((Display3.getWidth() - this.menu.getWidth()) / 2, (Display3.getHeight() - this.menu.getHeight()) / 2);
        this.menu.enabled = false;
        this.menu.style = 1;
        this.menu.activate();
        this.addChild(this.menu);
        // Factory dialogs use button mode 2 and share screenRect as border; gameOverDialog is
        // built directly in mode 0 with a single message.
        this.submitDialog = GameLoop.getFactory().create();
        this.submitDialog.setButtonMode(2);
        this.submitDialog.setBorder(this.screenRect);
        this.submitDialog.setLine(this.texts[6][1]);
        this.submitDialog.setDimBackground(true);
        this.submitDialog.setListener((MenuListener) this);
        this.submitDialog.cancelable = true;
        this.confirmDialog = GameLoop.getFactory().create();
        this.confirmDialog.setButtonMode(2);
        this.confirmDialog.setDimBackground(true);
        this.confirmDialog.setBorder(this.screenRect);
        this.confirmDialog.setListener((MenuListener) this);
        this.confirmDialog.cancelable = true;
        this.gameOverDialog = new ChoiceWindow(0, this.texts[6][2]);
        this.gameOverDialog.setListener((MenuListener) this);
        this.gameOverDialog.cancelable = true;
        // Writes the static field, so it also changes the duration used by any other instance
        // built later.
        if(Flags.flagTwo)
            CharacterMenuScreen.countdownDuration = 1000;
        else
            CharacterMenuScreen.countdownDuration = 60000;
        this.countdown = new CountdownLabel(CharacterMenuScreen.countdownDuration, this.screenRect);
        this.countdown.setText(this.texts[6][3]);
        this.countdown.setPosition((Display3.getWidth() - this.countdown.getWidth()) / 2, (Display3.getHeight() - this.countdown.getHeight()) / 2);
        this.countdown.setListener(this);
        this.countdown.activate();
        this.addChild(this.countdown);
        this.deleteDialog = GameLoop.getFactory().create();
        this.deleteDialog.setButtonMode(2);
        this.deleteDialog.setDimBackground(true);
        this.deleteDialog.setBorder(this.screenRect);
        this.deleteDialog.setListener((MenuListener) this);
        this.deleteDialog.cancelable = true;
        this.cancelDialog = GameLoop.getFactory().create();
        this.cancelDialog.setButtonMode(2);
        this.cancelDialog.setBorder(this.screenRect);
        this.cancelDialog.setLine(this.texts[6][5]);
        this.cancelDialog.setDimBackground(true);
        this.cancelDialog.setListener((MenuListener) this);
        this.cancelDialog.cancelable = true;
        PanelBorder loginBorder = new PanelBorder();
        loginBorder.setBounds(Dimens.scaleX(8), Dimens.scaleX(8), Dimens.scaleX(32), Dimens.scaleX(32));
        this.loginDialog = GameLoop.getFactory().create();
        this.loginDialog.setBorder(loginBorder);
        this.loginDialog.setListener((MenuListener) this);
        this.loginDialog.setAlpha(255);
        // The label column is as wide as the longest of the five field labels, with a
        // minimum of 6, plus one.
        int labelWidth = 6;
        
        for(int i = 0; i < 5; ++i)
        {
            if(labelWidth < this.texts[4][i].length())
                labelWidth = this.texts[4][i].length();
        }
        
        // The extra one leaves a gap after the longest label; labels of 4, 8, 5, 3 and 7
        // characters give a width of 9.
        ++labelWidth;
        // The name row has a single option, the current name, which enterName, applyName and
        // assignUnit replace.
        this.nameField = new OptionRow(this.texts[4][0], labelWidth, new String[] { "" }, this.listWidth);
        this.nameField.active2 = true;
        this.nameField.setListener(this);
        // The pose row is only six lines wide, narrower than the other rows.
        this.poseSelector = new OptionRow(this.texts[4][1], labelWidth, this.texts[0], Display2.getLineHeight() * 6);
        this.poseSelector.setListener(this);
        this.faceSelector = new OptionRow(this.texts[4][2], labelWidth, this.texts[1], this.listWidth);
        this.faceSelector.setListener(this);
        this.bodySelector = new OptionRow(this.texts[4][3], labelWidth, this.texts[2], this.listWidth);
        this.bodySelector.setListener(this);
        this.colorSelector = new OptionRow(this.texts[4][4], labelWidth, this.texts[3], this.listWidth);
        this.colorSelector.setListener(this);
        // The order of fields here fixes the tab bar cursor, so helpTexts rows 1 to 5 must follow
        // name, pose, face, body and color.
        this.tabBar = this.createTabs(new Object[] { this.nameField, this.poseSelector, this.faceSelector, this.bodySelector, this.colorSelector }, new ScrollBar(), null, null);
        this.tabBar.skipSound = true;
        this.tabBar.drawEvenIfCovered = true;
        this.tabBar.setPosition(Dimens.scaleX(1), (Display3.getHeight() - this.tabBar.getHeight()) / 2 - Dimens.scaleX(32));
        this.tabBar.setListener(this);
        this.addChild(this.tabBar);
        this.hintBox = this.createBox(36, 3, new MenuStyle());
        this.hintBox.setPosition(0, Display3.getHeight() - this.hintBox.getHeight() - Dimens.scaleX(1));
        this.hintBox.enabled = false;
        this.hintBox.scrollSpeed = 96.0F;
        this.addChild(this.hintBox);
        // presetIndex is used as a count of saved presets; refreshList later writes presetIds to
        // each entry's level and presetFlags to its showLevel.
        ListEntryItem[] entries = new ListEntryItem[ConfigStore.instance.presetIndex];
        
        for(int i = 0; i < entries.length; ++i)
        {
            SaveData2 data = ConfigStore.instance;
            entries[i] = new ListEntryItem(this.formatUnitLabel(data, i), data.presetTitles[i], data.presetIds[i], data.presetFlags[i]);
        }
        
        int visibleRows;
        
        // Rows shown are the entry count capped at maxSlots: 9 presets show 6 rows, 2 presets show
        // 2, and with no presets the list gets 0 rows.
        if((visibleRows = entries.length) > this.maxSlots)
            visibleRows = this.maxSlots;
        
        PanelBorder listBorder = new PanelBorder();
        listBorder.setBounds(Dimens.scaleX(6), Dimens.scaleX(4), Dimens.scaleX(32), Dimens.scaleX(28));
        this.unitList = this.createList(entries, visibleRows, 1, Dimens.scaleX(2), listBorder, 0);
        this.unitList.setListener(this);
        this.unitList.setPosition((Display3.getWidth() - this.unitList.getWidth()) / 2, (Display3.getHeight() - this.unitList.getHeight()) / 2);
        this.unitList.skipSound = true;
        this.unitList.setMargin(5, 0, 5, 0);
        this.addChild(this.unitList);
        PanelBorder infoBorder = new PanelBorder();
        infoBorder.setBounds(Dimens.scaleX(6), Dimens.scaleX(6), Dimens.scaleX(64), Dimens.scaleX(64));
        this.infoMenu = this.createMenu(infoBorder);
        this.infoMenu.setText(StringTable.getStrings(22)[1][0]);
        this.infoMenu.setListener(this);
        // With unitList centred, its top is at half the height minus half its height, so this y
        // places the bottom of infoMenu 8 scaled units above that top.
        this.infoMenu.setPosition((Display3.getWidth() - this.infoMenu.getWidth()) / 2, Display3.getHeight() / 2 - this.infoMenu.getHeight() - this.unitList.getHeight() / 2 - Dimens.scaleX(8));
        this.infoMenu.activate();
        this.infoMenu.setMargin(5, 0, 5, 0);
        this.addChild(this.infoMenu);
        this.helpTexts = Dimens.loadStringTable("ui/txt/ch_mk.txt", FileSource.getInstance());
    }
    
    // Returns the cleaned name or null when nothing is left; shows a notice when the input had to be changed.
    private String validateName(String input)
    {
        if(input == null || input.length() <= 0)
            return null;
        // The three passes run in this order; the check below compares the output of the last two.
        String normalized = NameValidator.instance.normalize(input);
        String filtered = NameValidator.sanitize(normalized);
        String result = NameValidator.filter(filtered);
        boolean invalidChars;
        
        // The input counts as clean only if masking the NG words changed nothing and isValid
        // accepts the sanitized text. Otherwise the masked form is kept and flagged.
        if(result.equals(filtered) && NameValidator.isValid(filtered))
        {
            result = filtered;
            invalidChars = false;
        }
        else
            invalidChars = true;
        
        // Truncation runs after masking, so a masked name can still be cut; when both apply, the
        // too-long notice wins.
        String truncated = Dimens.truncateToWidth(result, this.maxNameLength);
        boolean tooLong;
        
        if(!truncated.equals(result))
        {
            result = truncated;
            tooLong = true;
        }
        else
            tooLong = false;
        
        // Only one notice opens, and either one marks the name invalid for submitName.
        if(tooLong)
        {
            (new ChoiceWindow(0, this.texts[13][1])).open(this);
            this.nameInvalid = true;
        }
        else if(invalidChars)
        {
            (new ChoiceWindow(0, this.texts[13][2])).open(this);
            this.nameInvalid = true;
        }
        
        // Input that cleans down to nothing gives null, so callers keep the old label.
        return result.length() > 0 ? result : null;
    }
    
    /**
     * Opened on confirm when the selected unit has pathEnd above 0; the cursor starts on the first
     * button, and choosing it makes onChange call submitName.
     */
    protected void openCancelDialog()
    {
        Sound.instance.play("se_submit2");
        this.cancelDialog.open(this);
        this.cancelDialog.selectItem(0);
        this.menu.deactivate();
        Dimens.showStatus("", "");
    }
    
    /**
     * Builds a two-line prompt from texts row 10, with the unit's label put in for each XX; in the
     * Japanese locale an XX is also placed at the start of the second line, so the name leads it.
     * The selected slot must hold a unit, and the template must split into at least two lines on
     * <br>. Setting delay to 0 here contrasts with the 1 set when the countdown finishes.
     */
    protected void openConfirmDialog()
    {
        String[] lines = Dimens.splitString(ArrayUtil.replaceAll(this.texts[10][0] + "<br>" + (Dimens.isJapaneseLocale() ? "XX" : "") + this.texts[10][1], "XX", this.units[this.selectedIndex].label), "<br>");
        this.confirmDialog.setLinesFitted(new String[] { lines[0], lines[1] });
        this.confirmDialog.setButtonMode(2);
        this.confirmDialog.delay = 0;
        this.confirmDialog.open(this);
        Sound.instance.play("se_submit2");
    }
    
    /**
     * Reads the name row's option, passes it through gameState.translate and validateName, and
     * writes the result to both the unit and the row only when something survives; otherwise the
     * unit keeps its label.
     */
    protected void applyName()
    {
        String name;
        String raw = this.gameState.translate(this.nameField.getSelected().toString());
        
        if((name = this.validateName(raw)) != null && name.length() > 0)
        {
            this.units[this.selectedIndex].label = name;
            this.nameField.setOptions(new String[] { name });
        }
        
    }
    
    /**
     * The name is typed in the platform's text entry, which starts from the name shown.
     */
    protected void enterName()
    {
        this.nameField.setOptions(new String[] { Prompt.instance.readString(this.nameField.getSelected().toString()) });
        // The typed text is stored first, so if validation rejects it the row still shows what was
        // typed while the unit keeps its old label.
        this.applyName();
    }
    
    /**
     * Clears the label before applyName, so a rejected name leaves it empty and the emptiness
     * check below catches it; the old label is restored on every failure. For placeUnit, a result
     * of 0 is success, 2 increments saveVersion, and any other value shows a general failure
     * message.
     */
    protected void submitName()
    {
        boolean accepted;
        String previousLabel = this.units[this.selectedIndex].label;
        this.units[this.selectedIndex].label = "";
        this.nameInvalid = false;
        this.applyName();
        
        if(!this.nameInvalid)
        {
            String label = this.units[this.selectedIndex].label;
            int result;
            if (!label.equals("") && NameValidator.isValid(label)) {
                ChoiceWindow resultWindow = new ChoiceWindow(0, this.texts[12][0]);
                resultWindow.open(this);
                // The wait window opens before placeUnit runs, and its text is then replaced with
                // the outcome.
                result = this.gameState.placeUnit(this.selectedIndex, this.units[this.selectedIndex]);
                if (result == 0) {
                    resultWindow.setText(this.texts[12][5]);
                    accepted = true;
                } else if (result == 2) {
                    ++this.gameState.saveVersion;
                    resultWindow.setText(this.texts[12][2]);
                    Dimens.showStatus(this.texts[8][3], this.texts[8][4]);
                    accepted = false;
                } else {
                    resultWindow.setText(this.texts[12][6]);
                    Dimens.showStatus(this.texts[8][3], this.texts[8][4]);
                    accepted = false;
                }
            } else {
                (new ChoiceWindow(0, this.texts[13][3])).open(this);
                Dimens.showStatus(this.texts[8][3], this.texts[8][4]);
                accepted = false;
            }
        }
        else
            accepted = false;
        
        // Resetting pathEnd to 0 makes the next confirm on this slot open the info list instead of
        // the cancel dialog.
        if(accepted)
            this.units[this.selectedIndex].pathEnd = 0;
        else
            this.units[this.selectedIndex].label = previousLabel;
        
    }
    
    /**
     * Prefixes a one-based slot number padded to two digits: index 0 gives 01:name and index 11
     * gives 12:name, while index 99 gives 100:name because the tens part reaches 10.
     */
    protected String formatUnitLabel(SaveData2 config, int index)
    {
        return String.valueOf((index + 1) / 10) + String.valueOf((index + 1) % 10) + ":" + config.presetNames[index];
    }
    
    /**
     * Protected, so a subclass can override it to build a different list; createTabs, createBox,
     * createMenu and createPanel follow the same pattern.
     */
    protected SelectionList createList(Object[] items, int rows, int columns, int spacing, Placement painter, int style)
    {
        return new SelectionList(items, rows, columns, spacing, painter, style);
    }
    
    protected SelectionList createTabs(Object[] items, Placement painter, Component owner, String[] labels)
    {
        return new SelectionList(items, painter, owner, labels);
    }
    
    protected ScrollingText createBox(int columns, int rows, Placement painter)
    {
        return new ScrollingText(columns, rows, painter);
    }
    
    /**
     * Shows the unit panel for a filled slot or the menu for an empty one, sets the matching
     * status pair, and aims the camera at a point 0.8 above the slot at distance 3, pitch -10 and
     * yaw 180. unitPositions must already be built.
     */
    protected void selectUnit(int index)
    {
        this.selectedIndex = index;
        
        // Deactivated only while it is shown.
        if(!this.menu.isVisible())
            this.menu.deactivate();
        
        if(this.units[index] != null)
        {
            this.unitPanel.setUnit(this.units[index]);
            this.unitPanel.reveal();
            Dimens.showStatus(this.texts[8][0], this.texts[8][1]);
        }
        else
        {
            if(!this.unitPanel.isVisible())
                this.unitPanel.deactivate();

            this.menu.reveal();
            Dimens.showStatus(this.texts[8][0], this.texts[8][4]);
        }
        
        this.camera.focusCreature.setTargetPosition(this.unitPositions[this.selectedIndex].getX(),
                this.unitPositions[this.selectedIndex].getY() + 0.8F,
                this.unitPositions[this.selectedIndex].getZ());
        this.camera.distance = 3.0F;
        this.camera.pitch = -10.0F;
        this.camera.yaw = 180.0F;
        
        // lift 0 undoes the 10 that moveCameraToUnit sets while editing.
        if(this.units[this.selectedIndex] != null)
            this.units[this.selectedIndex].lift = 0.0F;
    }
    
    @Override
    public void onChange(Component source, int event, int value)
    {
        if(source == this.unitList)
        {
            if(event == 1)
                this.confirmSelection(value);
            else if(event == 4)
                this.onSelectionCancelled(value);
        }
        else if(source == this.loginDialog)
        {
            if(event == 14)
            {
                // Loads using the selected unit's comboCount and the description stored by
                // confirmSelection. Result 0 hides the dialog and changes the screen state; any
                // other result is logged and shown together with its code.
                int result = this.gameState.loadFile(this.units[this.selectedIndex].comboCount, this.description);
                
                if(result == 0)
                {
                    this.loginDialog.hide();
                    this.setState(7, 0);
                }
                else
                {
                    String message = "LoginErr:" + result;
                    GameLoop.log(message);
                    Dimens.showStatus(this.texts[8][2], "");
                    // Unlocks input and switches to button mode 1 so the error can be dismissed,
                    // then reloads the list entries from ConfigStore.
                    this.loginDialog.inputLocked = false;
                    this.loginDialog.setButtonMode(1);
                    this.loginDialog.setDimBackground(true);
                    this.loginDialog.setLines(new String[] { this.texts[9][1], message });
                    this.refreshList(value);
                }
            }
            else if(event == 5 && this.loginDialog.delay == 1)
                this.cancel();
        }
        else if(source == this.submitDialog)
        {
            if(event == 1)
            {
                // The first button creates a unit in the empty slot; the second only restores the
                // status text.
                if(this.submitDialog.getIndex() == 0)
                    this.assignUnit();
                else if(this.submitDialog.getIndex() == 1)
                    Dimens.showStatus(this.texts[8][0], this.texts[8][4]);
            }
            else if(event == 5 && this.submitDialog.getIndex() != 0)
                this.menu.reveal();
        }
        else if(source == this.confirmDialog)
        {
            if(event == 1)
            {
                // openConfirmDialog sets delay 0 and the finished countdown sets delay 1, matching
                // these two value branches: the first starts the countdown and the second calls
                // tryDismiss.
                if(value == 0)
                {
                    if(this.confirmDialog.getIndex() == 0)
                    {
                        this.countdown.show();
                        Dimens.showStatus(this.texts[8][3], "");
                    }
                }
                else if(value == 1)
                {
                    if(this.confirmDialog.getIndex() == 0)
                        this.tryDismiss();
                    else
                        Dimens.showStatus(this.texts[8][0], this.texts[8][1]);
                }
            }
        }
        else if(source == this.countdown)
        {
            if(event == 7)
            {
                // Uses the same template handling as openConfirmDialog, with the message taken
                // from texts row 11.
                String[] lines = Dimens.splitString(ArrayUtil.replaceAll(this.texts[11][0] + "<br>" + (Dimens.isJapaneseLocale() ? "XX" : "") + this.texts[11][1], "XX", this.units[this.selectedIndex].label), "<br>");
                this.confirmDialog.setLinesFitted(new String[] { lines[0], lines[1] });
                this.confirmDialog.delay = 1;
                this.confirmDialog.open(this);
            }
            else if(event == 4)
                Dimens.showStatus(this.texts[8][0], this.texts[8][1]);
        }
        else if(source == this.gameOverDialog)
        {
            if(event == 5)
                this.menu.reveal();
        }
        else if(source == this.cancelDialog)
        {
            if(event == 1)
            {
                // The first button commits the edited name through submitName.
                if(this.cancelDialog.getIndex() == 0)
                    this.submitName();
                else if(this.cancelDialog.getIndex() == 1)
                    Dimens.showStatus(this.texts[8][0], this.texts[8][4]);
            }
        }
        else if(source == this.deleteDialog)
        {
            if(event == 1)
            {
                if(this.deleteDialog.getIndex() == 0)
                {
                    String name;
                    
                    // Uses the same name check and placeUnit outcomes as submitName, but success
                    // ends editing through finishEdit and nothing is rolled back on failure; with
                    // a single slot, the wait window is hidden instead of showing a message.
                    if(!(name = this.units[this.selectedIndex].label).equals("") && NameValidator.isValid(name))
                    {
                        ChoiceWindow resultWindow = new ChoiceWindow(0, this.texts[12][0]);
                        resultWindow.open(this);
                        int placeResult = this.gameState.placeUnit(this.selectedIndex, this.units[this.selectedIndex]);

                        if(placeResult == 0)
                        {
                            if(this.units.length > 1)
                                resultWindow.setText(this.texts[12][1]);
                            else
                                resultWindow.hide();

                            this.finishEdit(value);
                        }
                        else if(placeResult == 2)
                        {
                            ++this.gameState.saveVersion;
                            resultWindow.setText(this.texts[12][2]);
                            Dimens.showStatus(this.texts[8][3], this.texts[8][4]);
                        }
                        else
                        {
                            resultWindow.setText(this.texts[12][3]);
                            Dimens.showStatus(this.texts[8][3], this.texts[8][4]);
                        }
                    }
                    else
                    {
                        (new ChoiceWindow(0, this.texts[13][3])).open(this);
                        Dimens.showStatus(this.texts[8][3], this.texts[8][4]);
                    }
                }
                else if(this.deleteDialog.getIndex() == 1)
                    Dimens.showStatus(this.texts[8][3], this.texts[8][4]);
            }
        }
        else if(source == this.tabBar)
        {
            // Events 2 and 11 refresh the hint for the field under the cursor. Event 5 clears the
            // hints and adds row 0 back only if some slot still holds a unit, returning at the
            // first filled slot so the row is added once.
            if(event != 2 && event != 11)
            {
                if(event == 5)
                {
                    this.hintBox.clear();
                    
                    for(int i = 0; i < this.units.length; ++i)
                    {
                        if(this.units[i] != null)
                        {
                            this.hintBox.appendLines(this.helpTexts[0], Display2.WHITE);
                            return;
                        }
                    }
                    
                }
                else
                {
                    if(event == 4)
                        this.removeUnit(value);
                    else if(event == 9)
                        this.showDeleteDialog(value);
                    else if(event == 1)
                        this.onPageChanged(value);
                }
            }
            else
            {
                // Cursor 0 to 4 maps to helpTexts rows 1 to 5.
                int cursor = this.tabBar.getCursorIndex();
                this.hintBox.clear();
                this.hintBox.appendLines(this.helpTexts[cursor + 1], Display2.WHITE);
            }
        }
        else if(source == this.nameField)
        {
            // Each option row reports its new cursor index, which the setter uses to index its
            // value table.
            if(event == 1)
                this.enterName();
        }
        else if(source == this.poseSelector)
        {
            if(event == 2)
                this.applyPose(value);
        }
        else if(source == this.faceSelector)
        {
            if(event == 2)
                this.setFaceStyle(value);
        }
        else if(source == this.bodySelector)
        {
            if(event == 2)
                this.setBodyStyle(value);
        }
        else if(source == this.colorSelector && event == 2)
            this.setColorStyle(value);
        
    }
    
    /**
     * Must be called before layoutUnits; the array reference is kept rather than copied, so slot
     * changes made here are visible to the caller.
     */
    public void setUnits(Creature[] units)
    {
        this.units = units;
    }
    
    @Override
    public void layoutUnits()
    {
        int startIndex = 0;
        float x = this.baseColor.getX();
        float y = this.baseColor.getY();
        float z = this.baseColor.getZ();
        HeightSampler stage = this.gameState.getStage();
        this.unitPositions = new Vector3[this.units.length];
        
        for (int pos = 0; pos < this.units.length; ++pos) {
            float angle;
            if (pos < 6) {
                angle = 0.0F;
            } else {
                angle = 310.0F;
            }
            x += MathUtil.cos(angle) * 2.0F;
            z += MathUtil.sin(angle) * 2.0F;
            y = stage.sampleHeightWithDefault(x, y, z, y);
            y += 0.2F;
            this.unitPositions[pos] = new Vector3(x, y, z);
        }
        
        // Passes each existing unit its slot position through setHeading and records the first
        // filled slot; selection starts there, or at slot 0 when every slot is empty.
        int firstIndex = -1;
        
        for(int i = 0; i < this.units.length; ++i)
            if(this.units[i] != null)
            {
                this.units[i].setHeading(this.unitPositions[i]);
                
                if(firstIndex == -1)
                    firstIndex = i;
            }
        
        if(firstIndex != -1)
        {
            this.hintBox.appendLines(this.helpTexts[0], Display2.WHITE);
            startIndex = firstIndex;
        }
        
        // selectUnit sets the camera target and angles before camera.init is called.
        this.selectUnit(startIndex);
        this.camera.init();
        super.layoutUnits();
        this.hintBox.activate();
    }
    
    @Override
    protected void drawOverlay(Graphics gfx)
    {
        int bounce = -((int)(4.0F * MathUtil.sin(this.scrollTick % 500 * 180 / 500)));
        
        if(this.selectedIndex > 0)
        {
            gfx.setAlpha(1);
            UiImages.drawBorder(gfx, Display2.panelX + Dimens.scaleX(4) - Dimens.scaleX(bounce), Display3.getHeight() / 2 - Dimens.scaleX(6));
            gfx.setAlpha(0);
        }
        
        if(this.selectedIndex < this.units.length - 1)
        {
            int rightX = Display2.panelRight - Dimens.scaleX(4) - Dimens.scaleX(16);
            UiImages.drawBorder(gfx, Dimens.scaleX(bounce) + rightX, Display3.getHeight() / 2 - Dimens.scaleX(6));
        }
        
        // Advancing by frame time keeps the bob speed independent of frame rate.
        this.scrollTick += GameLoop.frameMs;
        
        if(this.scrollTick < 0)
            this.scrollTick = 0;
        
    }
    
    protected ListStyle createMenu(Placement painter)
    {
        return new ListStyle(painter);
    }
    
    /**
     * Clears the selected slot: restart is called on the unit before its reference is dropped, and
     * selectUnit then shows the empty slot.
     */
    protected void removeUnit(int index)
    {
        this.units[this.selectedIndex].restart();
        this.units[this.selectedIndex] = null;
        this.selectUnit(this.selectedIndex);
        Dimens.showStatus(this.texts[8][0], this.texts[8][4]);
    }
    
    @Override
    protected void handleInput()
    {
        int previous = this.selectedIndex;
        this.readScroll();
        
        if(this.selectedIndex < 0)
            this.selectedIndex = 0;
        else if(this.selectedIndex >= this.units.length)
            this.selectedIndex = this.units.length - 1;
        
        if(this.selectedIndex != previous)
        {
            this.selectUnit(this.selectedIndex);
            Sound.instance.play("se_cursor2");
        }
        else if(Input.instance.isConfirmed())
        {
            if(this.units[this.selectedIndex] != null)
            {
                if(this.units[this.selectedIndex].pathEnd > 0)
                    this.openCancelDialog();
                else
                    this.showInfo();
            }
            else
                this.showNoUnit();
        }
        else if(Input.instance.isCancelled())
            this.cancel();
        else if(Input.instance.isPressed(22) && this.units[this.selectedIndex] != null)
            this.openConfirmDialog();
        else if(Input.instance.isPressed(22) && this.units[this.selectedIndex] == null)
            this.showNoUnit();
        
    }
    
    /**
     * Lays out the slots and, when there is a single slot and it is empty, sets forceEnd and goes
     * straight to creating a unit there.
     */
    public void checkEmpty()
    {
        this.layoutUnits();
        
        if(this.units.length < 2 && this.units[this.selectedIndex] == null)
        {
            this.forceEnd = true;
            this.menu.activate();
            this.assignUnit();
        }
        
    }
    
    protected void onPageChanged(int page)
    {
    }

    /**
     * Anchors the dialog 8 scaled units below the tab bar and opens it on the tab bar rather than
     * on the screen.
     */
    protected void showDeleteDialog(int index) {
        this.deleteDialog.setLine(this.texts[13][0]);
        this.deleteDialog.anchorY = this.tabBar.posY + this.tabBar.getHeight() + Dimens.scaleX(8);
        this.deleteDialog.open(this.tabBar);
        Sound.instance.play("se_submit2");
        Dimens.showStatus("", "");
    }

    /**
     * Creates a fresh unit in the selected slot from the session, resets the four option rows and
     * writes the matching table values so rows and unit agree; face cursor 1 pairs with
     * faceValues[1]. It then opens the tab bar for editing and moves the camera in.
     * gameState.removeUnit is called after the look is set, as each style setter also does.
     */
    protected void assignUnit() {
        this.units[this.selectedIndex] = this.gameState.createGutsPose();
        this.units[this.selectedIndex].setHeading(this.unitPositions[this.selectedIndex]);
        this.nameField.setOptions(new String[]{this.units[this.selectedIndex].label});
        this.poseSelector.setCursor(0);
        this.faceSelector.setCursor(1);
        this.bodySelector.setCursor(0);
        this.colorSelector.setCursor(0);
        this.units[this.selectedIndex].pose = this.poseValues[0];
        this.units[this.selectedIndex].face = this.faceValues[1];
        this.units[this.selectedIndex].body = this.bodyValues[0];
        this.units[this.selectedIndex].color = this.colorValues[0];
        this.units[this.selectedIndex].pendingAction = 1;
        this.gameState.removeUnit(this.units[this.selectedIndex]);
        this.tabBar.recalcSize();
        this.tabBar.activate();
        this.moveCameraToUnit();
        Dimens.showStatus(this.texts[8][3], this.texts[8][4]);
    }

    /**
     * With forceEnd, selects each preset entry in turn until one has showLevel set and a level
     * below 100; the selection stays on that entry, or on the last one if none qualifies, and
     * confirmSelection works on it. Otherwise the view returns to the current slot.
     */
    protected void finishEdit(int index) {
        this.tabBar.deactivate();

        if (this.forceEnd) {
            for (int i = 0; i < this.unitList.getItemCount(); ++i) {
                this.unitList.setSelectedIndex(i);
                ListEntryItem entry = (ListEntryItem) this.unitList.getValue();

                if (entry.showLevel && entry.level < 100) {
                    break;
                }
            }

            this.confirmSelection(index);
        } else {
            this.selectUnit(this.selectedIndex);
        }

        Dimens.showStatus(this.texts[8][0], this.texts[8][1]);
    }
    
    @Override
    public void dispose()
    {
        super.dispose();
        this.submitDialog.dispose();
        this.deleteDialog.dispose();
        this.cancelDialog.dispose();
        this.confirmDialog.dispose();
        this.gameOverDialog.dispose();
        this.unitList.dispose();
        this.loginDialog.dispose();
    }
    
    /**
     * Stores the table value for the chosen cursor, calls trySelect with a fixed name and sets
     * state 1. The face is not reapplied, so it keeps the table chosen when the face row last
     * changed.
     */
    protected void applyPose(int index)
    {
        this.units[this.selectedIndex].pose = this.poseValues[index];
        this.gameState.removeUnit(this.units[this.selectedIndex]);
        this.units[this.selectedIndex].trySelect("Guts Pose");
        this.units[this.selectedIndex].setState(1);
    }
    
    /**
     * Moves the target 0.6 along negative x and 0.9 up, with a shallower pitch than selectUnit,
     * and sets lift 10 on the unit; selectUnit sets lift back to 0.
     */
    protected void moveCameraToUnit()
    {
        this.camera.focusCreature.setTargetPosition(this.unitPositions[this.selectedIndex].getX() - 0.6F,
                this.unitPositions[this.selectedIndex].getY() + 0.9F,
                this.unitPositions[this.selectedIndex].getZ());
        this.camera.pitch = -5.0F;
        
        if(this.units[this.selectedIndex] != null)
            this.units[this.selectedIndex].lift = 10.0F;
    }
    
    /**
     * Shows a wait window and asks the session to apply the change. On success the unit is
     * restarted and removed, forceEnd is set when only one slot exists, and the notice opens;
     * closing it brings the menu back. On failure the window shows texts row 7, column 1 instead.
     */
    protected void tryDismiss()
    {
        ChoiceWindow resultWindow = new ChoiceWindow(0, this.texts[7][0]);
        resultWindow.open(this);
        
        if(this.gameState.applyUnitChange(this.units[this.selectedIndex]))
        {
            this.units[this.selectedIndex].restart();
            this.units[this.selectedIndex] = null;

            if (this.units.length == 1) {
                this.forceEnd = true;
            }

            this.units[this.selectedIndex] = null;
            this.unitPanel.deactivate();
            resultWindow.hide();
            this.gameOverDialog.open(this);
            Dimens.showStatus(this.texts[8][0], this.texts[8][4]);
        }
        else
        {
            resultWindow.setText(this.texts[7][1]);
            resultWindow.open(this);
            Dimens.showStatus(this.texts[8][0], this.texts[8][1]);
        }
        
    }
    
    protected UnitInfoPanel2 createPanel()
    {
        return new UnitInfoPanel2();
    }
    
    /**
     * Sets enabled to false, moves to state 4 and closes; close also clears forceEnd and
     * deactivates the hints.
     */
    protected void cancel()
    {
        this.enabled = false;
        this.setState(4, 0);
        this.close();
        Sound.instance.play("se_cancel2");
    }
    
    /**
     * The face table follows the current pose: poseValues[0], which is 0, uses faceValues, and any
     * other pose uses altFaceValues.
     */
    protected void setFaceStyle(int index)
    {
        if(this.units[this.selectedIndex].pose == this.poseValues[0])
            this.units[this.selectedIndex].face = this.faceValues[index];
        else
            this.units[this.selectedIndex].face = this.altFaceValues[index];
        
        this.gameState.removeUnit(this.units[this.selectedIndex]);
    }
    
    protected void setBodyStyle(int index)
    {
        this.units[this.selectedIndex].body = this.bodyValues[index];
        this.gameState.removeUnit(this.units[this.selectedIndex]);
    }
    
    protected void setColorStyle(int index)
    {
        this.units[this.selectedIndex].color = this.colorValues[index];
        this.gameState.removeUnit(this.units[this.selectedIndex]);
    }
    
    /**
     * Proceeds only for an entry with showLevel set and a level below 100, or for any entry under
     * forceEnd. It stores the entry's description for loadFile and opens the login dialog with
     * input locked, using delay 1 under forceEnd so that cancelling there leaves the screen.
     */
    protected void confirmSelection(int index)
    {
        if(this.unitList.getValue() != null)
        {
            ListEntryItem entry = (ListEntryItem)this.unitList.getValue();

            if (entry.showLevel && entry.level < 100 || this.forceEnd) {
                this.description = entry.description;
                Sound.instance.play("se_submit1");
                Dimens.showStatus("", "");
                this.loginDialog.setButtonMode(0);
                this.loginDialog.setLine(this.texts[9][0]);
                this.loginDialog.inputLocked = true;
                this.loginDialog.delay = this.forceEnd ? 1 : 0;
                this.loginDialog.open(this);
            }
        }
        
    }
    
    protected void onSelectionCancelled(int index)
    {
        Dimens.showStatus(this.texts[8][0], this.texts[8][1]);
        this.infoMenu.hide();
        this.unitList.deactivate();
    }
    
    @Override
    public void close()
    {
        super.close();
        this.forceEnd = false;
        
        if(!this.unitPanel.isVisible())
            this.unitPanel.deactivate();
        
        this.hintBox.deactivate();
    }
    
    /**
     * Rewrites entries in place from ConfigStore; entries at or beyond presetIndex keep their text
     * but have showLevel cleared, so confirmSelection rejects them unless forceEnd is set.
     */
    protected void refreshList(int index)
    {
        SaveData2 data = ConfigStore.instance;
        
        for(int i = 0; i < this.unitList.getItemCount(); ++i)
        {
            ListEntryItem entry = (ListEntryItem)this.unitList.getItem(i);
            
            if(i < data.presetIndex)
            {
                entry.name = this.formatUnitLabel(data, i);
                entry.level = data.presetIds[i];
                entry.showLevel = data.presetFlags[i];
            }
            else
                entry.showLevel = false;
        }
        
    }
    
    /**
     * The result may fall outside the slot range; handleInput clamps it afterwards.
     */
    protected void readScroll()
    {
        this.selectedIndex += Input.instance.readDirection();
    }
    
    /**
     * Activating unitList lets its confirm and cancel events reach onChange, where they lead to
     * confirmSelection or onSelectionCancelled.
     */
    protected void showInfo()
    {
        this.infoMenu.show();
        this.unitList.activate();
        Dimens.showStatus(this.texts[8][2], "");
    }
    
    /**
     * Offers to create a unit in the empty slot; the first button makes onChange call assignUnit.
     */
    protected void showNoUnit()
    {
        Sound.instance.play("se_submit2");
        this.submitDialog.open(this);
        this.submitDialog.selectItem(0);
        this.menu.deactivate();
        Dimens.showStatus("", "");
    }
}
