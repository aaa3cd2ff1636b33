package unnamed;

/**
 * Window with the details of one monster: name, species, level and hit points. Cancel closes it.
 */
public class MonsterDetailWindow extends UiWindow {
    private MonsterInfo monster;

    public MonsterDetailWindow(int rows) {
        this.width = UiUtil.scale(160);
        this.height = UiUtil.scale(16 + 14 * rows);
        this.modal = true;
        this.applyLayout();
        this.setFadeDuration(300);
    }

    /**
     * Shows monster. time and page are the start of a timed multi-page view, which this window
     * does not have; it always shows the one page.
     */
    public void showMonster(MonsterInfo monster, long time, int page) {
        this.monster = monster;
    }

    @Override
    protected void paint(Graphics g) {
        super.paint(g);
        if (this.monster != null) {
            int alpha = this.fadeAlpha(255);
            g.setColor(UiStyle.textColor(alpha));
            int x = this.posX + UiUtil.scale(8);
            int y = this.contentTop + UiUtil.scale(8) + UiStyle.font.getAscent();
            int line = UiStyle.font.getHeight() + UiUtil.scale(2);
            g.drawString(this.monster.name, x, y);
            g.drawString(GameData.instance.speciesName(this.monster.speciesId), x, y + line);
            g.drawString("Lv " + this.monster.values[0], x, y + line * 2);
            g.drawString("HP " + this.monster.values[1], x, y + line * 3);
        }
    }

    @Override
    protected void handleInput() {
        if (InputState.instance.isCancelPressed()) {
            this.fireEvent(4, 0);
            this.close();
        }
    }
}
