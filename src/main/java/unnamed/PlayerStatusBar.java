/*
 * Draws a translucent player status panel: a background sprite, health and mana bars, their
 * numbers, and skill and wait icons. The bars are pre-painted gradient bitmaps cropped to the
 * current fraction, and a red trailing segment drains down toward current health. Each draw reads
 * the player set by setPlayer; while that is null only the background is drawn. The fill bitmaps
 * are repainted through KindTable.drawTargetList at most every 100 ms, and dispose releases them.
 */
package unnamed;

public class PlayerStatusBar extends Component {
    public static final int barX = Dimens.scale(0x59);
    public static final int barY = Dimens.scale(0x1f);
    private Creature player = null;
    private static final int barWidth = Dimens.scale(0x3a);
    private static final int barHeight = Dimens.scale(3);
    /**
     * State value that is passed to drawTargetList and replaced by its result on each repaint.
     */
    private int fillState = -1;
    /**
     * Counts down by frame time; it starts at 0 so the first draw repaints the fills.
     */
    private int fillTimer = 0;
    /**
     * Health value shown in red; it starts at 0, so the first draw raises it straight to current
     * health.
     */
    private int displayedHealth;
    /**
     * One-shot flag cleared after a single draw, so a caller must set it every frame to keep the
     * pulse going.
     */
    public boolean flashing;
    private Bitmap2 background;

    private Bitmap2 skillIcon;
    private Bitmap2 elementIcon;

    private Bitmap2 healthFill;
    private Graphics healthFillCanvas;
    private Bitmap2 manaFill;
    private Graphics manaFillCanvas;

    public PlayerStatusBar() {
        this.enabled = false;
        this.width = PlayerStatusBar.barX;
        this.height = PlayerStatusBar.barY;
        this.setAlpha(0x7f);

        this.background = UiImages.iconSets[2][1];

        this.skillIcon = UiImages.iconSets[2][3];
        this.elementIcon = UiImages.iconSets[2][4];

        // The gradients are painted once at full bar width; draw crops them rather than rescaling.
        this.healthFill = Bitmap2.create(barWidth, barHeight);
        this.healthFillCanvas = this.healthFill.getGraphics();
        Dimens.paintBar(this.healthFill, this.healthFillCanvas, KindTable.defaultStops);
        this.manaFill = Bitmap2.create(barWidth, barHeight);
        this.manaFillCanvas = this.manaFill.getGraphics();
        Dimens.paintBar(this.manaFill, this.manaFillCanvas, KindTable.altStops);
    }

    public void setPlayer(Creature player) {
        this.player = player;
    }

    @Override
    protected void draw(Graphics g) {
        g.translate(super.posX, super.posY);
        this.background.setAlpha(this.getAlpha());
        Dimens.drawScaledImage(g, this.background, 0, 0, this.width, this.height, 0, 0, 0x59, 0x1f, 0x68, 0x1f);
        if (this.player == null) {
            g.translate(0, 0);
            return;
        }
        UiImages.buttonBase.setAlpha(255);
        if (this.flashing) {
            // pulse the overlay alpha once per second
            long flashRate = 180L * (System.currentTimeMillis() % 1000L) / 1000L;
            // flashRate runs from 0 to 179 across each second, giving flashAlpha 64 at the start
            // of each second, when sin of 0 is 0.
            int flashAlpha = (int) (128F * MathUtil.sin(flashRate) + 64F);
            TintedGraphics tg = (TintedGraphics) g;
            tg.setBlend(1, 255, flashAlpha);
            Dimens.drawScaledImage(g, this.background, 0, 0, this.width, this.height, 0, 0, 0x59, 0x1f, 0x68, 0x1f);
            tg.setBlend(0, 255, 0);
            this.flashing = false;
        }

        this.fillTimer -= GameLoop.frameMs;
        if (this.fillTimer <= 0) {
            this.fillState = KindTable.drawTargetList(this.player, this.fillState, this.healthFill, this.healthFillCanvas);
            this.fillTimer = 100;
        }
        // maxHp and maxMp must be non-zero; for example, with barWidth 58, 1 HP of 100 gives width
        // 0, which is raised to 1 so a living player never shows an empty bar.
        int currentHealthWidth = barWidth * this.player.getEnergy() / this.player.maxHp;
        int currentManaWidth = barWidth * this.player.mp / this.player.maxMp;
        if ((this.player.getEnergy() > 0) && (currentHealthWidth <= 0)) currentHealthWidth = 1;
        if ((this.player.mp > 0) && (currentManaWidth <= 0)) currentManaWidth = 1;

        // Losses drain about one pixel of bar per frame (maxHp 580 with barWidth 58 gives 10 HP
        // per frame); gains jump at once.
        if (this.displayedHealth > this.player.getEnergy()) {
            int lossStep = this.player.maxHp / barWidth;
            if (lossStep <= 0) lossStep = 1;
            this.displayedHealth -= lossStep;
        } else if (this.displayedHealth < this.player.getEnergy()) {
            this.displayedHealth = this.player.getEnergy();
        }

        int displayedHpWidth = barWidth * this.displayedHealth / this.player.maxHp;
        if ((this.displayedHealth > 0) && (displayedHpWidth <= 0)) displayedHpWidth = 1;

        // Clamping keeps every crop within the fill bitmaps, even when values exceed their maxima
        // or go negative.
        if (currentHealthWidth < 0) currentHealthWidth = 0;
        else if (currentHealthWidth > barWidth) currentHealthWidth = barWidth;

        if (currentManaWidth < 0) currentManaWidth = 0;
        else if (currentManaWidth > barWidth) currentManaWidth = barWidth;

        if (displayedHpWidth < 0) displayedHpWidth = 0;
        else if (displayedHpWidth > barWidth) displayedHpWidth = barWidth;

        // The red fill is drawn only when the trailing width exceeds the current width; the health
        // fill drawn over it leaves just the lost part red.
        if (displayedHpWidth > currentHealthWidth) {
            g.setColor(Graphics.rgb(255, 0, 0));
            g.fillRect(Dimens.scale(30), Dimens.scale(18), displayedHpWidth, barHeight);
        }
        this.background.setAlpha(255);
        g.drawRegion(this.healthFill, Dimens.scale(30), Dimens.scale(18), 0, 0, currentHealthWidth, barHeight);
        g.drawRegion(this.manaFill, Dimens.scale(30), Dimens.scale(26), 0, 0, currentManaWidth, barHeight);
        DigitRenderer.drawTitle(this.player.getEnergy(), Dimens.scale(86), Dimens.scale(20), g);
        DigitRenderer.drawTitle(this.player.mp, Dimens.scale(86), Dimens.scale(28), g);
        Dimens.drawScaledImageAt(g, this.background,
                14,
                0xe,
                0xe,
                8,
                0x59,
                0,
                0xe,
                8,
                0x68,
                0x1f);
        Dimens.drawScaledImageAt(g, this.background,
                14,
                0x17,
                15,
                8,
                0x59,
                8,
                0xf,
                8,
                0x68,
                0x1f);

        g.setColor(Display2.WHITE);
        // The player's label is drawn only while the config store is not ready or the debug flag
        // is set.
        if (!ConfigStore.instance.ready || Debug.instance.flag)
            g.drawString(this.player.label, Dimens.scale(18), Dimens.scale(1) + Display2.defaultFont.getLineHeight());

        if (this.player.stateMachine.isRunning() && this.player.stateMachine.getWaza() != null) {
            int skillType = this.player.stateMachine.getWaza().wazaId;
            // wazaId picks the row of the skill sheet: 9, 8 and 7 map to rows 3, 2 and 4, other
            // ids below 100 to row 0 and the rest to row 1; each row is 12 pixels tall.
            int element = (skillType == 9) ? 3 : ((skillType == 8) ? 2 : ((skillType == 7) ? 4 : ((skillType < 100) ? 0 : 1)));
            Dimens.drawScaledImageAt(g, this.skillIcon,
                    1,   // x
                    2,   // y
                    12,  // width
                    12,  // height
                    0, element * 12, 12, 12,
                    12, 60);
        }

        if (BattleSlots.instance.count > 0) {
            // Shown only when the battle slots are in use; waitTime 2 selects the second row of
            // the sheet.
            int element = (this.player.waitTime == 2) ? 1 : 0;
            Dimens.drawScaledImageAt(g, this.elementIcon,
                    1,    // x
                    16,   // y
                    12,   // width
                    12,   // height
                    0, element * 12, 12, 12,
                    12, 24);
        }

        g.translate(0, 0);
    }

    public Creature getPlayer() {
        return this.player;
    }

    @Override
    public void dispose() {
        // Each canvas is disposed before its bitmap is released, and the references are cleared.
        this.healthFillCanvas.dispose();
        this.healthFillCanvas = null;
        this.healthFill.release();
        this.healthFill = null;
        this.manaFillCanvas.dispose();
        this.manaFillCanvas = null;
        this.manaFill.release();
        this.manaFill = null;
        GameLoop.runGc();
    }
}
