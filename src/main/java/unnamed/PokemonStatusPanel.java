/*
 * Modal status window for one creature and its party record, redrawn from live values on every
 * paint. paint copies the creature's nine stats into currentStats, then draws three sections, each
 * at its own origin. These are a summary with name, HP and MP bars and experience, a stat table
 * whose modifiers switch between bonus and growth each second, and a rate column with base rates
 * beside it. The constructor loads icon set 9 and builds the two bar bitmaps, which dispose
 * releases; Cancel closes the window.
 */
package unnamed;

public class PokemonStatusPanel extends UiWindow implements UiListener
{

    /**
     * headerColor fills the experience track. highlightColor draws growth modifiers and the rank
     * name without the fade alpha.
     */
    private static final int headerColor = Graphics.rgb(77, 111, 118);
    private static final int highlightColor = Graphics.rgb(255, 165, 0);
    // maps each displayed stat row to its modifier slot
    private static final int statOrder[] = {
        0, 1, 2, 4, 3, 5, 6, 7, 8
    };
    /**
     * Panel is 234 scaled units wide and centred on screen; every section is placed relative to
     * panelX.
     */
    private final int panelWidth;
    private final int panelX;
    /**
     * Both arrays hold nine slots in copyStats order, and currentStats is refilled on every paint.
     */
    private int previousStats[];
    private int currentStats[];
    private final int barWidth;
    private final int barHeight;
    /**
     * Bar animation state handed to KindTable.drawTargetList and replaced by its return value on
     * each paint; it starts at -1.
     */
    private int animState;
    private Creature battler;
    private MonsterInfo pokemon;
    private Bitmap2 iconSprites[];
    /**
     * hpBarSprite draws the HP bar and expBarSprite the MP bar. Each is barWidth by barHeight, and
     * each keeps a Graphics open until dispose.
     */
    private Bitmap2 hpBarSprite;
    private Graphics hpBarBuffer;
    private Bitmap2 expBarSprite;
    private Graphics expBarBuffer;
    private String labels[][];

    public PokemonStatusPanel(Creature battler, int partyIndex)
    {
        panelWidth = UiUtil.scale(234);
        panelX = (Screen.width() - panelWidth) / 2;
        previousStats = new int[9];
        currentStats = new int[9];
        barWidth = UiUtil.scale(73);
        barHeight = UiUtil.scale(5);
        animState = -1;
        this.battler = battler;
        // The party record supplies name, species and rates, while the creature supplies live HP,
        // MP and level.
        pokemon = GameData.instance.party[partyIndex];
        GameContext.releaseMemory();
        UiImages.loadIconSet(9);
        iconSprites = UiImages.getIconSet(9);
        // Both bars are filled once from different stop tables; paint then only crops them to the
        // current width.
        hpBarSprite = Bitmap2.create(barWidth, barHeight);
        hpBarBuffer = hpBarSprite.getGraphics();
        UiUtil.fillSprite(hpBarSprite, hpBarBuffer, KindTable.defaultStops);
        expBarSprite = Bitmap2.create(barWidth, barHeight);
        expBarBuffer = expBarSprite.getGraphics();
        UiUtil.fillSprite(expBarSprite, expBarBuffer, KindTable.altStops);
        titleBar = new TitleBar(new Label(""), UiUtil.scale(10));
        titleBar.attach(this);
        modal = true;
        applyLayout();
        setFadeDuration(300);
        setPadding(6, 0, 6, 0);
        // Rows 0, 1 and 2 of the status text feed the summary, the stat table and the rate column.
        labels = UiUtil.loadTextTable("ui/txt/pe_status.txt", Language.current());
        GameData.instance.loadNames(Language.current());
    }

    private void drawSummary(int x, int y, Graphics g, int alpha)
    {
        // All coordinates below are relative to (x, y), which becomes the origin.
        g.setOrigin(x, y);
        g.setColor(UiStyle.lineColor(alpha));
        UiUtil.drawLine(g, 0, 0, 0, 72);
        UiUtil.drawLine(g, 0, 0, 221, 0);
        UiUtil.drawLine(g, 0, 72, 221, 72);
        UiUtil.drawSprite(g, iconSprites[2], 222, 0, 13, 73, 0, 0, 13, 73, 13, 73);
        UiUtil.drawSprite(g, iconSprites[5], 4, 35, 16, 10, 0, 0, 16, 10, 32, 10);
        UiUtil.drawSprite(g, iconSprites[5], 4, 45, 16, 10, 16, 0, 16, 10, 32, 10);
        UiUtil.drawSprite(g, iconSprites[6], 4, 63, 22, 8, 0, 4, 22, 8, 81, 12);
        g.setColor(UiStyle.textColor(alpha));
        UiUtil.drawText(g, labels[0][0], 3, 13);
        UiUtil.drawText(g, labels[0][1], 112, 13);
        UiUtil.drawText(g, labels[0][2], 3, 29);
        UiUtil.drawText(g, labels[0][3], 111, 29);
        UiUtil.drawText(g, labels[0][4], 171, 29);
        g.setColor(UiStyle.textColor(alpha));
        UiUtil.drawText(g, pokemon.name, 33, 13);
        NumberRenderer.drawNumber(pokemon.values[0], UiUtil.scale(145), UiUtil.scale(13), 4, 1, g);
        UiUtil.drawText(g, String.valueOf(GameData.instance.kindNumber(pokemon.getKind())), 207, 29);
        String s = GameData.instance.speciesName(pokemon.speciesId);
        UiUtil.drawText(g, s, 33, 29);
        // A plus level is drawn in the accent colour right after the species name, placed by
        // measuring the name; plus level 2 prints "+2".
        if(pokemon.plusLevel > 0)
        {
            String s1 = (new StringBuilder()).append("+").append(pokemon.plusLevel).toString();
            g.setColor(UiStyle.accentColor(alpha));
            int offset = UiUtil.scale(33);
            g.drawString(s1, offset + UiUtil.scaleText(UiStyle.font.stringWidth(s)), UiUtil.scale(29));
            g.setColor(UiStyle.textColor(alpha));
        }
        // drawTargetList may redraw the HP bitmap through its buffer; the state it returns is kept
        // for the next frame.
        animState = KindTable.drawTargetList(battler, animState, hpBarSprite, hpBarBuffer);
        // Widths are proportional, limited to 0..barWidth, and any non-zero value shows at least
        // one unit. With barWidth 73, 1 HP of 500 gives 0 and is raised to 1, while 600 of 500
        // gives 87 and is cut to 73.
        int hpWidth = barWidth * battler.getHp() / battler.maxHp;
        int mpWidth = barWidth * battler.mp / battler.maxMp;
        if(battler.getHp() > 0 && hpWidth <= 0)
            hpWidth = 1;
        if(battler.mp > 0 && mpWidth <= 0)
            mpWidth = 1;
        hpWidth = hpWidth >= 0 ? ((hpWidth <= barWidth) ? hpWidth : barWidth) : 0;
        mpWidth = mpWidth >= 0 ? ((mpWidth <= barWidth) ? mpWidth : barWidth) : 0;
        hpBarSprite.setAlpha(alpha);
        g.drawSprite(hpBarSprite, UiUtil.scale(19), UiUtil.scale(38), 0, 0, hpWidth, barHeight);
        expBarSprite.setAlpha(alpha);
        g.drawSprite(expBarSprite, UiUtil.scale(19), UiUtil.scale(48), 0, 0, mpWidth, barHeight);
        // drawRatio returns the width it drew, and the slash and current value are placed left of
        // it, so the block moves with the number sizes.
        int hpTextWidth = NumberRenderer.drawRatio(currentStats[0], previousStats[0], UiUtil.scale(91), UiUtil.scale(42), g);
        NumberRenderer.drawSlash(UiUtil.scale(85) - hpTextWidth, UiUtil.scale(36), 0, g);
        NumberRenderer.drawValue(battler.getHp(), 0, UiUtil.scale(84) - hpTextWidth, UiUtil.scale(42), g);
        int mpTextWidth = NumberRenderer.drawRatio(currentStats[1], previousStats[1], UiUtil.scale(91), UiUtil.scale(52), g);
        NumberRenderer.drawSlash(UiUtil.scale(85) - mpTextWidth, UiUtil.scale(46), 0, g);
        NumberRenderer.drawValue(battler.mp, 0, UiUtil.scale(84) - mpTextWidth, UiUtil.scale(52), g);
        g.setColor(headerColor);
        UiUtil.fillRect(g, 26, 65, 82, 5);
        // Experience shows only below the maximum level. The 82-wide track fills exp * 82 /
        // nextExp, at least 1 when exp is positive and at most 81; 150 of 300 gives 41. The amount
        // still needed is printed, never below 0.
        if(battler.level < PlayerStatus.maxLevel)
        {
            int exp = pokemon.values[2];
            int nextExp = GameContext.instance.expForLevel(battler.level, 0, 0);
            int fill = (exp * 82) / nextExp;
            if(fill <= 0 && exp > 0)
                fill = 1;
            if(fill >= 82)
                fill = 81;
            UiUtil.drawSpriteRaw(g, iconSprites[6], UiUtil.scale(27), UiUtil.scale(66), UiUtil.scale(fill), UiUtil.scale(4), 0, 0, fill, 4, 81, 12);
            int remaining = nextExp - exp;
            if(remaining < 0)
                remaining = 0;
            int textWidth = NumberRenderer.drawNumber(remaining, UiUtil.scale(108), UiUtil.scale(66), 0, 1, g);
            UiUtil.drawSpriteRaw(g, iconSprites[6], UiUtil.scale(86) - textWidth, UiUtil.scale(60), UiUtil.scale(21), UiUtil.scale(6), 22, 4, 21, 6, 81, 12);
        }
    }

    /**
     * Slot order is maxHp, maxMp, hp, atk, def, spd, crit, mdef, matk; drawStats shows slot i on
     * row i.
     */
    private void copyStats(int stats[], Creature creature)
    {
        stats[0] = creature.maxHp;
        stats[1] = creature.maxMp;
        stats[2] = creature.hp;
        stats[3] = creature.atk;
        stats[4] = creature.def;
        stats[5] = creature.spd;
        stats[6] = creature.crit;
        stats[7] = creature.mdef;
        stats[8] = creature.matk;
    }

    /**
     * One row per labels[1] entry, 14 units apart from y 14. Rows index currentStats and statOrder
     * directly, so labels[1] may hold at most nine entries.
     */
    private void drawStats(int x, int y, Graphics g, int alpha)
    {
        g.setOrigin(x, y);
        g.setColor(UiStyle.panelColor(alpha));
        UiUtil.fillRect(g, 0, 0, 135, 129);
        g.setColor(UiStyle.textColor(alpha));
        for(int row = 0; row < labels[1].length; row++)
        {
            UiUtil.drawText(g, labels[1][row], 3, row * 14 + 14);
            NumberRenderer.drawNumber(currentStats[row], UiUtil.scale(64), UiUtil.scale(row * 14 + 14), 4, 1, g);
            // bonus and growth modifiers alternate every second; older versions have none
            if(System.currentTimeMillis() / 1000L % 2L == 0L)
            {
                // A bonus shows signed in parentheses, so -3 becomes "(-3)". Zero shows nothing,
                // and clients below 13031434 always use zero.
                int bonus = GameClient.clientVersion < 13031434 ? 0 : pokemon.statBonus[statOrder[row]];
                if(bonus != 0)
                {
                    String s = (new StringBuilder()).append("(").append(bonus >= 0 ? "+" : "-").append(Math.abs(bonus)).append(")").toString();
                    g.setColor(UiStyle.accentColor(alpha));
                    UiUtil.drawText(g, s, 64, row * 14 + 14);
                    g.setColor(UiStyle.textColor(alpha));
                }
                // Skipping the growth text means only one modifier is shown per second.
                continue;
            }
            // Growth is cut toward zero for the text, so 2.7 shows "(+2)" and -2.7 shows "(-2)";
            // 0.5 passes the non-zero test and shows "(+0)".
            float growth = GameClient.clientVersion < 13031434 ? 0.0F : pokemon.statGrowth[statOrder[row]];
            if(growth != 0.0F)
            {
                String s1 = (new StringBuilder()).append("(").append(growth < 0.0F ? "-" : "+").append(Math.abs((int)growth)).append(")").toString();
                g.setColor(highlightColor);
                UiUtil.drawText(g, s1, 64, row * 14 + 14);
                g.setColor(UiStyle.textColor(alpha));
            }
        }

    }

    private void drawRates(int x, int y, Graphics g, int alpha)
    {
        // A rank above 1 adds a 14-unit line at the top for the rank name, moving the frame bottom
        // and every row down by 14.
        int offset = pokemon.rank <= 1 ? 0 : 14;
        g.setOrigin(x, y);
        g.setColor(UiStyle.lineColor(alpha));
        UiUtil.drawLine(g, 0, 0, 0, offset + 104);
        UiUtil.drawLine(g, 0, 0, 84, 0);
        UiUtil.drawLine(g, 0, offset + 104, 84, offset + 104);
        UiUtil.drawSprite(g, iconSprites[3], 85, 0, 14, offset + 105, 0, 0, 14, offset + 105, 14, offset + 105);
        if(pokemon.rank > 1)
            UiUtil.drawLine(g, 4, 14, 88, offset);
        UiUtil.drawLine(g, 4, offset + 14, 88, offset + 14);
        if(pokemon.rank > 1)
        {
            g.setColor(highlightColor);
            String s = GameData.instance.rankName(pokemon.rank);
            // Titles are centred on x 46 by subtracting half their scaled width.
            g.drawString(s, UiUtil.scale(46) - UiUtil.scaleText(UiStyle.font.stringWidth(s)) / 2, UiUtil.scale(2) + UiStyle.font.ascent());
        }
        g.setColor(UiStyle.textColor(alpha));
        g.drawString(labels[2][0], UiUtil.scale(46) - UiUtil.scaleText(UiStyle.font.stringWidth(labels[2][0])) / 2, UiUtil.scale(offset + 2) + UiStyle.font.ascent());
        // Rate rows start at offset + 28, 18 apart, matching the five value rows below. values[3]
        // to values[7] go at x 46, and the species' base rates for the same indices go at x 74.
        for(int row = 1; row < labels[2].length; row++)
        {
            UiUtil.drawText(g, labels[2][row], 4, offset + 28 + (row - 1) * 18);
            UiUtil.drawText(g, "%", 74, offset + 28 + (row - 1) * 18);
        }

        NumberRenderer.drawNumber(pokemon.values[3], UiUtil.scale(46), UiUtil.scale(offset + 28), 4, 1, g);
        NumberRenderer.drawNumber(pokemon.values[4], UiUtil.scale(46), UiUtil.scale(offset + 46), 4, 1, g);
        NumberRenderer.drawNumber(pokemon.values[5], UiUtil.scale(46), UiUtil.scale(offset + 64), 4, 1, g);
        NumberRenderer.drawNumber(pokemon.values[6], UiUtil.scale(46), UiUtil.scale(offset + 82), 4, 1, g);
        NumberRenderer.drawNumber(pokemon.values[7], UiUtil.scale(46), UiUtil.scale(offset + 100), 4, 1, g);
        NumberRenderer.drawNumber(GameData.instance.baseRate(pokemon.speciesId, 3), UiUtil.scale(74), UiUtil.scale(offset + 28), 4, 1, g);
        NumberRenderer.drawNumber(GameData.instance.baseRate(pokemon.speciesId, 4), UiUtil.scale(74), UiUtil.scale(offset + 46), 4, 1, g);
        NumberRenderer.drawNumber(GameData.instance.baseRate(pokemon.speciesId, 5), UiUtil.scale(74), UiUtil.scale(offset + 64), 4, 1, g);
        NumberRenderer.drawNumber(GameData.instance.baseRate(pokemon.speciesId, 6), UiUtil.scale(74), UiUtil.scale(offset + 82), 4, 1, g);
        NumberRenderer.drawNumber(GameData.instance.baseRate(pokemon.speciesId, 7), UiUtil.scale(74), UiUtil.scale(offset + 100), 4, 1, g);
    }

    @Override
    public void onUiEvent(UiComponent source, int type, int value)
    {
    }

    @Override
    protected void paint(Graphics g)
    {
        // The fade alpha goes to every icon sprite and to the shared button base, which is set
        // back to 255 at the end.
        int alpha = fadeAlpha(255);
        for(int j = 0; j < iconSprites.length; j++)
            iconSprites[j].setAlpha(alpha);

        UiImages.buttonBase.setAlpha(alpha);
        // Stats are copied before drawing so each frame shows current values.
        copyStats(currentStats, battler);
        drawFrame(alpha);
        titleBar.draw(this, g);
        // The summary sits 2 units below the content top; stats and rates share a row 77 units
        // down, with rates 137 units to the right.
        drawSummary(panelX, contentTop + UiUtil.scale(2), g, alpha);
        drawStats(panelX, contentTop + UiUtil.scale(77), g, alpha);
        drawRates(panelX + UiUtil.scale(137), contentTop + UiUtil.scale(77), g, alpha);
        // Each section leaves its origin set, so it is reset for later drawing.
        g.setOrigin(0, 0);
        UiImages.buttonBase.setAlpha(255);
    }

    @Override
    protected void update()
    {
        // Cancel is the only input this window reacts to.
        if(Input.instance.isCancelPressed())
            close();
    }

    @Override
    public void dispose()
    {
        super.dispose();
        iconSprites = null;
        // Matches UiImages.loadIconSet(9) in the constructor.
        UiImages.unloadIconSet(9);
        // Each Graphics is disposed before its bitmap and then nulled. Memory is released last, as
        // the constructor did before loading.
        hpBarBuffer.dispose();
        hpBarBuffer = null;
        hpBarSprite.dispose();
        hpBarSprite = null;
        expBarBuffer.dispose();
        expBarBuffer = null;
        expBarSprite.dispose();
        expBarSprite = null;
        GameContext.releaseMemory();
    }
}
