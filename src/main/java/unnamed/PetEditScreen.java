package unnamed;

/**
 * Pet menu screen. Its texts come from a menu file: row 0 holds the entry labels and row i + 1
 * the explanation lines of entry i; the last entry closes the screen and the help file explains
 * the entries. Type 1 and 2 (a profile 53 player) open it from the main menu with its entries;
 * type 0 starts empty, for a subclass or loadFrom to fill; 4 and 5 are a script's menus read from
 * a file (WorldScreen.openDocument, which sets mode), which end with the entry chosen (state 4,
 * result). In the main menu's types the first entry shows the status of the pet that is out
 * (PokemonStatusPanel); another choice is reported to the parent as event 1 with the entry index;
 * closing reports event 5, which makes the parent release it.
 */
public class PetEditScreen extends ChoiceWidget implements CursorListener {
    public int type;
    public int mode;
    protected String[][] menuTexts;
    protected String[] menuLabels;
    protected String[][] menuLabelGroups;
    protected String infoFileName;
    protected MessageDialog messageBox;
    protected ChoiceWindow backButton;
    /** Top of the 240-high band the menu is laid out in. */
    protected int contentTop;

    public PetEditScreen(int type) {
        this.type = type;
        this.infoFileName = "pe_info.txt";
        this.menuTexts = TextUtil.wrapTextRows("ui/txt/pe_menu.txt", ResourceLoader.getInstance());
        this.contentTop = (Screen2.getHeight() - TextUtil.scaleX(240)) / 2;
        this.drawEvenIfCovered = true;
        if (type != 0) {
            this.buildMenu();
            this.messageBox = new MessageDialog(this.menuLabels, this.menuLabelGroups, this.infoFileName, this, this);
        }
        // Up once added, as the storage screen is (a script's menu is not shown otherwise).
        this.active = true;
    }

    /**
     * Takes the menu texts from path instead and builds the menu from them; no help file is shown.
     */
    public void loadFrom(ResourceLoader loader, String path) {
        this.menuTexts = TextUtil.wrapTextRows(path, loader);
        if (this.messageBox != null) {
            this.removeChild(this.messageBox);
        }
        this.buildMenu();
        this.messageBox = new MessageDialog(this.menuLabels, this.menuLabelGroups, null, this, this);
    }

    protected void buildMenu() {
        this.menuLabels = this.menuTexts[0];
        this.menuLabelGroups = new String[this.menuLabels.length][];
        for (int i = 0; i < this.menuLabels.length; ++i) {
            this.menuLabelGroups[i] = this.menuTexts[i + 1];
        }
    }

    /**
     * Rebuilds the labels and puts them on the shown entries.
     */
    protected void refreshMenu() {
        this.buildMenu();
        for (int i = 0; i < this.menuLabels.length && i < this.messageBox.getItemCount(); ++i) {
            ((LabelWindow) this.messageBox.getItem(i)).text = this.menuLabels[i];
        }
        this.messageBox.options = this.menuLabelGroups;
    }

    public void onChange(Component source, int event, int index) {
        this.onCursorEvent(source, event, index);
    }

    public void onCursorEvent(Component source, int event, int index) {
        if (source == this.messageBox) {
            if (event == 1) {
                if (index == this.menuLabels.length - 1) {
                    this.close();
                } else if (this.type >= 4) {
                    // A script's menu ends with the entry chosen.
                    this.state = 4;
                    this.result = index;
                    this.close();
                } else if (this.type != 0 && index == 0 && PetManager.instance.activePets.length > 0) {
                    // The pets' entry shows the status of the pet that is out.
                    GameData.instance.setPets(PetManager.instance.pets, PetManager.instance.petCount);
                    PokemonStatusPanel status = new PokemonStatusPanel(PetManager.instance.activePets[0], PetManager.instance.activePetSlots[0]);
                    this.addChild(status);
                    status.open();
                } else if (this.parent instanceof MenuListener) {
                    ((MenuListener) this.parent).onChange(this, 1, index);
                }
            } else if (event == 4) {
                this.close();
            }
        }
    }

    public void close() {
        if (this.backButton != null) {
            this.backButton.hide();
        }
        this.hide();
        if (this.parent instanceof MenuListener) {
            ((MenuListener) this.parent).onChange(this, 5, 0);
        } else if (this.parent != null) {
            this.parent.removeChild(this);
        }
    }

    @Override
    protected void draw(Graphics g) {
        this.paint(g);
    }

    /**
     * Dims the field inside the menu band.
     */
    protected void paint(Graphics g) {
        g.setColor(Graphics.rgba(0, 0, 0, 128));
        g.fillRect(0, this.contentTop, Screen2.getWidth(), TextUtil.scaleX(240));
    }
}
