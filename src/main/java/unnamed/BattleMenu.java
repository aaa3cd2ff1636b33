/*
 * A battle turn-command panel. The constructor builds a scroll list with one icon frame per label,
 * plus three sub-panels and a target selector, all added as children that report back through
 * onChange. startTurn enables and shows the list. Picking an entry either opens a child panel or
 * sends a battle command and calls closeAndReset, which runs endTurn and then notifies listeners
 * with code 5. draw runs every frame: it recomputes the disabled entries from player and battle
 * state, animates a vertical slide, and paints a points gauge whose colour steps through
 * gradientColors every 100 points.
 */
package unnamed;

public class BattleMenu extends BaseScreen implements MenuListener {
  /**
   * One colour per gauge stage, indexed by Battle.points / 100 in draw. With seven entries the
   * index stays in range while points stay at or below 700.
   */
  private static final int[] gradientColors;
  /**
   * Opacity from 0 to 1 for the second icon layer. setFadeAlpha caps it at 1 but sets no lower
   * bound.
   */
  private float fadeAlpha;

  /**
   * Set to 255 by startTurn and halved each frame by draw (255, 127, 63, ...), so the flash fades
   * out within eight frames.
   */
  private int flashAlpha;

  /**
   * True when bankA has no OPTION_KIND slot; draw then leaves entry 1's disabled flag as
   * refreshOptionState set it.
   */
  private boolean optionLocked;

  private int[] polyXs;

  private int[] polyYs;

  private final int maxSlide;

  /**
   * Vertical slide in unscaled units: 0 is fully shown, 12 is fully hidden.
   */
  private int slideOffset;

  private BattleScreen stage;

  private Bitmap2[] sprites;

  private String[][] labels;

  private String[] itemNames;

  private ScrollMenu menuList;

  private CraftScreen useButton;

  private CraftScreen dropButton;

  private ItemMenu moveButton;

  private TargetSelector inventoryList;

  private BaseScreen parentMenu;

  /**
   * Used after every command that finishes the turn, so children are hidden before listeners hear
   * code 5.
   */
  private void closeAndReset() {
    endTurn();
    notifyListeners(5, -1);
  }

  private void refreshOptionState() {
    // Writes into menuList.disabledFlags, so it may only run after the constructor has created
    // that array.
    if (Game2.instance.bankA.getSlot(OptionKeys.OPTION_KIND) == null) {
      menuList.disabledFlags[1] = true;
      optionLocked = true;
    } else {
      menuList.disabledFlags[1] = false;
      optionLocked = false;
    }
  }

  public void setFadeAlpha(float alpha) {
    fadeAlpha = alpha;
    if (fadeAlpha > 1.0F)
      fadeAlpha = 1.0F;
  }

  static {
    gradientColors = new int[] { Graphics.packRgb(0, 255, 63), Graphics.packRgb(255, 191, 0), Graphics.packRgb(255, 0, 0), Graphics.packRgb(0, 0, 255), Graphics.packRgb(255, 255, 255), Graphics.packRgb(235, 110, 165), Graphics.packRgb(160, 216, 239) };
  }

  public BattleMenu(GameLoop logger, BattleScreen battleScreen, PlayerStatusBar[] statusBars, TextInputMenu textInput, BaseScreen parent) {
    // Outline of the gauge polygon in unscaled units. Both arrays are scaled in place below and
    // must keep the same length, since the loop indexes both by polyXs.length.
    this.polyXs = new int[] { 0, 24, 45, 56, 72, 62, 0 };
    this.polyYs = new int[] { 0, 1, 12, 23, 47, 57, 15 };
    this.maxSlide = 12;
    this.slideOffset = 0;
    this.stage = battleScreen;
    this.sprites = UiImages.getIconSet(2);
    this.labels = StringTable.getStrings(4);
    // labels[1] names the list entries; labels[0] holds the prompts onChange shows.
    this.itemNames = this.labels[1];
    this.width = Dimens.scaleX(83);
    this.height = Dimens.scaleX(64);
    for (int oi = 0; oi < this.polyXs.length; oi++) {
      this.polyXs[oi] = Dimens.scaleX(this.polyXs[oi]);
      this.polyYs[oi] = Dimens.scaleX(this.polyYs[oi]);
    }
    this.enabled = false;
    this.drawEvenIfCovered = true;
    setDelay(500);
    int mx = Dimens.scaleX(8);
    // Places the list 18 unscaled units above the panel's bottom edge.
    int my = this.height - Dimens.scaleX(18);
    int n = this.itemNames.length;
    // icon row in the sprite sheet for each menu entry
    int[] order = { 0, 1, 5, 3, 4, 2 };
    Border[] frames = new Border[n];
    for (int top = 0; top < n; top++)
      frames[top] = new Border(this.sprites[2], 0, 0, 16, 16, 0, 16 * order[top], 16, 16, 16, 128);
    this.menuList = new ScrollMenu(frames, this.itemNames);
    this.menuList.relativePos = true;
    this.menuList.disabledFlags = new boolean[n];
    refreshOptionState();
    this.menuList.setPosition(mx, my);
    this.menuList.addListener(this);
    this.menuList.setParent(textInput);
    this.menuList.layout();
    addComponent(this.menuList);
    this.useButton = new CraftScreen(CraftScreen.MODE_ITEM, battleScreen, statusBars);
    this.useButton.anchorX = 1;
    this.useButton.addListener(this);
    addComponent(this.useButton);
    this.dropButton = new CraftScreen(CraftScreen.MODE_SELL, battleScreen, statusBars);
    this.dropButton.anchorX = 1;
    this.dropButton.addListener(this);
    addComponent(this.dropButton);
    this.moveButton = GameLoop.getFactory().createBattlePanelWith(1, Game2.instance.container, logger, battleScreen, statusBars);
    this.moveButton.anchorX = 1;
    this.moveButton.addListener(this);
    // hidden until its entry shows it, as the skill panels start
    this.moveButton.suspend();
    addComponent(this.moveButton);
    this.inventoryList = new TargetSelector(logger, battleScreen.battle, statusBars);
    this.inventoryList.addListener(this);
    // -1 means no target chosen. onChange sets it to 0 only when a target exists and acts on a
    // selection only while it is 0.
    this.inventoryList.targetIndex = -1;
    addComponent(this.inventoryList);
    // Needs all four children built, since it sets each one's cursor.
    resetCursors();
    this.parentMenu = parent;
    if (parent != null)
      parent.layout();
  }

  /**
   * Puts the panel's bottom at aY and lifts the three sub-panels above it by their own height plus
   * a fixed gap. It then places the parent's two marker sprites relative to the new anchor, the
   * second 32 units below the first.
   */
  public void layoutButtons(int aY) {
    this.anchorY = aY - this.height;
    this.useButton.anchorY = this.anchorY - this.useButton.getHeight() - Dimens.scaleX(58);
    this.dropButton.anchorY = this.anchorY - this.dropButton.getHeight() - Dimens.scaleX(58);
    this.moveButton.anchorY = this.anchorY - this.moveButton.getHeight() - Dimens.scaleX(72);
    if (this.parentMenu != null) {
      BounceSprite[] markers = this.parentMenu.getSprites();
      markers[0].setPosition(this.anchorX + Dimens.scaleX(56), this.anchorY + Dimens.scaleX(8));
      markers[1].setPosition(markers[0].anchorX, markers[0].anchorY + Dimens.scaleX(32));
    }
  }

  @Override
  public void onChange(Component source, int i, int k) {
    if (source == this.menuList) {
      if (i == 1)
        if (k == 0) {
          // Entry 0 loads the skill for SkillTable.maskBits into the selector; if no target
          // qualifies, nothing opens and the list stays as it is.
          this.inventoryList.applyActionFlags(SkillTable.instance.
              getById(SkillTable.maskBits));
          if (this.inventoryList.countTargets() > 0) {
            this.inventoryList.targetIndex = 0;
            this.inventoryList.show();
            Display3.instance().showMessage(0, this.labels[0][2]);
          }
        } else if (k == 1) {
          this.useButton.show();
          Display3.instance().showMessage(0, this.labels[0][1]);
        } else if (k == 2) {
          this.dropButton.show();
          Display3.instance().showMessage(0, this.labels[0][1]);
        } else if (k == 3) {
          // Entries 3 and 5 send their command and end the turn at once, with no sub-panel.
          this.stage.battle.sendPrepare();
          closeAndReset();
        } else if (k == 4) {
          // The bag's items as they are now, with the tiles its rows draw (its close puts them
          // away): nothing else fills the list.
          SpriteCache.loadTileSheets();
          this.moveButton.fillList(this.moveButton.tabIndex);
          this.moveButton.show();
          Display3.instance().showMessage(0, this.labels[0][1]);
        } else if (k == 5) {
          this.stage.battle.sendWait();
          closeAndReset();
        }
    } else if (source == this.useButton || source == this.dropButton ||
        source == this.moveButton) {
      // Code 7 from a sub-panel means its action went through, so the turn closes; code 4 only
      // restores the prompt.
      if (i == 7) {
        closeAndReset();
        Display3.instance().showMessage(0, this.labels[0][0]);
      } else if (i == 4) {
        Display3.instance().showMessage(0, this.labels[0][0]);
      }
    } else if (source == this.inventoryList) {
      if (i == 1) {
        // Targets are read before hide so the selection is taken while the selector is still open.
        Creature[] targets = this.inventoryList.getSelectedTargets();
        this.inventoryList.hide();
        if (targets != null && this.inventoryList.targetIndex == 0) {
          closeAndReset();
          // In mode 0, setSlot3 runs before the roll, and a successful roll swaps the queued slot
          // from maskBits to lastBits.
          int slotId = SkillTable.maskBits;
          if (this.inventoryList.getMode() == 0) {
            ScriptHandler.instance.setSlot3();
            if (ScriptHandler.instance.rollChance(GameSettings.instance, targets[0], 0))
              slotId = SkillTable.lastBits;
          }
          this.stage.battle.queueSkill(slotId, targets);
          Display3.instance().showMessage(0, this.labels[0][0]);
          // Sent after closeAndReset's code 5, so listeners see the turn end before this notice.
          notifyListeners(1, 0);
        }
      } else if (i == 4) {
        this.inventoryList.hide();
        Display3.instance().showMessage(0, this.labels[0][0]);
      }
    }
  }

  @Override
  protected void draw(Graphics g) {
    // Entry 1 follows useHeld unless locked, entry 4 follows moveHeld, and entry 2 needs at least
    // 100 points and no useHeld. A panel that is open is hidden when its entry becomes disabled.
    if (!this.optionLocked)
      if (PlayerStatus.instance.useHeld) {
        this.menuList.disabledFlags[1] = true;
        if (this.useButton.active)
          this.useButton.hide();
      } else {
        this.menuList.disabledFlags[1] = false;
      }
    if (PlayerStatus.instance.moveHeld) {
      this.menuList.disabledFlags[4] = true;
      if (this.moveButton.active)
        this.moveButton.hide();
    } else {
      this.menuList.disabledFlags[4] = false;
    }
    if (Battle.points >= 100 && !PlayerStatus.instance.useHeld) {
      this.menuList.disabledFlags[2] = false;
    } else {
      this.menuList.disabledFlags[2] = true;
      if (this.dropButton.active)
        this.dropButton.hide();
    }
    // slide the panel in while enabled, out while disabled
    if (this.enabled && this.slideOffset != 0) {
      // Slide-in removes a third each frame and snaps once the step is 1 or less: 12, 8, 6, 4, 0.
      int step = this.slideOffset / 3;
      if (step <= 1) {
        this.slideOffset = 0;
      } else {
        this.slideOffset -= step;
      }
    } else if (!this.enabled && this.slideOffset != 12) {
      // Slide-out closes half the remaining gap each frame: 0, 6, 9, then it snaps to 12.
      int dy = (12 - this.slideOffset) / 2;
      if (dy <= 1) {
        this.slideOffset = 12;
      } else {
        this.slideOffset += dy;
      }
    }
    // The cast requires draw to receive a TintedGraphics.
    TintedGraphics tg = (TintedGraphics)g;
    g.translate(this.posX + Dimens.scaleX(-12), this.posY + Dimens.scaleX(this.slideOffset));
    tg.setTint(1, 63, 63);
    Dimens.drawScaledImageAt(g, this.sprites[8], 14, 2, 57, 52, 0, 0, 57, 52, 57, 52);
    // gauge: every 100 points is one full stage, the remainder fills the bar
    int totalPoints = Battle.points;
    int stage = totalPoints / 100;
    int pct = totalPoints % 100;
    // An exact multiple shows the previous stage full rather than the next one empty: 250 gives
    // stage 2 at 50%, while 200 gives stage 1 at 100%.
    if (totalPoints >= 100 && pct == 0) {
      stage--;
      pct = 100;
    }
    // For example, pct 1 gives 57 * 1 / 100 = 0, which is raised to 1 so any progress shows at
    // least one pixel.
    int fillPx = 57 * pct / 100;
    if (pct > 0 && fillPx == 0) {
      fillPx = 1;
    } else if (pct < 100 && fillPx == 57) {
      fillPx--;
    }
    int sliceW = (totalPoints >= 100) ? 57 : fillPx;
    tg.setTint(0, 191, 0);
    // Draws the rightmost sliceW columns, so the bar fills from right to left.
    Dimens.drawScaledImageAt(g, this.sprites[8], 57 - sliceW + 2 + 12, 2, sliceW, 52, 57 - sliceW, 0, sliceW, 52, 57, 52);
    int brightness = 0;
    if (totalPoints >= 100) {
      // Repeats every second, with x running from 0 to 179 across it.
      long ms = System.currentTimeMillis();
      ms %= 1000L;
      long x = 180L * ms / 1000L;
      brightness = (int)(128.0F * MathUtil.pulse(x) + 0.0F);
      tg.setTint(1, brightness, 255);
      Dimens.drawScaledImageAt(g, this.sprites[8], 57 - sliceW + 2 + 12, 2, sliceW, 52, 57 - sliceW, 0, sliceW, 52, 57, 52);
    }
    // With under 100 points, brightness stays 0 and the polygon tint is 127.
    tg.setTint(1, brightness / 2 + 127, 159);
    // The previous stage's colour fills the unfilled left part of the polygon and the current
    // stage's colour fills the right.
    if (stage >= 1 && pct < 100) {
      g.clipRect(Dimens.scaleX(14), Dimens.scaleX(2), Dimens.scaleX(57 - fillPx), Dimens.scaleX(52));
      g.setColor(gradientColors[stage - 1]);
      g.fillPolygon(this.polyXs, this.polyYs, this.polyXs.length);
    }
    if (pct > 0) {
      g.clipRect(Dimens.scaleX(57 - fillPx + 2 + 12), Dimens.scaleX(2), Dimens.scaleX(fillPx), Dimens.scaleX(52));
      g.setColor(gradientColors[stage]);
      g.fillPolygon(this.polyXs, this.polyYs, this.polyXs.length);
      g.restoreClip();
    }
    tg.setTint(0, 255, 0);
    Dimens.drawScaledImage(g, this.sprites[0], 0, 0, this.width, this.height, 0, 0, 83, 64, 83, 138);
    // Redrawn at the same x but without slideOffset, so the icon below does not slide with the
    // panel.
    g.translate(this.posX + Dimens.scaleX(-12), this.posY);
    int iconY = this.height - Dimens.scaleX(40);
    Dimens.drawScaledImage(g, this.sprites[0], 0, iconY, Dimens.scaleX(40), Dimens.scaleX(40), 0, 64, 40, 40, 83, 138);
    // The sprite is shared by other draws here, so its alpha is reset to 255 right after.
    this.sprites[0].setAlpha((int)(255.0F * this.fadeAlpha));
    Dimens.drawScaledImage(g, this.sprites[0], 0, iconY, Dimens.scaleX(40), Dimens.scaleX(40), 40, 64, 40, 40, 83, 138);
    this.sprites[0].setAlpha(255);
    if (this.flashAlpha > 0) {
      tg.setTint(1, this.flashAlpha, 255);
      Dimens.drawScaledImage(g, this.sprites[0], 0, iconY, Dimens.scaleX(40), Dimens.scaleX(40), 0, 64, 40, 40, 83, 138);
      tg.setTint(0, 255, 0);
      this.flashAlpha /= 2;
    }
    g.translate(0, 0);
    // In phase 0, the parent runs while the list has nothing selected and stops once it does.
    if (this.parentMenu != null) {
      if (!this.menuList.isSelected() &&
          this.parentMenu.getPhase() == 0 &&
          !this.parentMenu.isRunning())
        this.parentMenu.start();
      if (this.menuList.isSelected() &&
          this.parentMenu.getPhase() == 0 &&
          this.parentMenu.isRunning())
        this.parentMenu.stop();
    }
  }

  /**
   * Each turn starts with the cursors of the turn menu and of its item lists on the first entry.
   */
  private void resetCursors() {
    this.menuList.setCursor(0);
    this.useButton.setCursor(0);
    this.dropButton.setCursor(0);
    this.moveButton.setCursor(0);
  }

  public void startTurn() {
    this.enabled = true;
    resetCursors();
    this.menuList.show();
    this.flashAlpha = 255;
    Sound.instance.play("se_turn");
  }

  public void endTurn() {
    this.enabled = false;
    if (this.inventoryList.active)
      this.inventoryList.hide();
    if (this.useButton.active)
      this.useButton.hide();
    if (this.dropButton.active)
      this.dropButton.hide();
    if (this.moveButton.active)
      this.moveButton.hide();
    // A collapsed list is expanded rather than hidden.
    if (!this.menuList.isCollapsed()) {
      this.menuList.hide();
    } else {
      this.menuList.expand();
    }
  }

  /**
   * The list keeps the focus while the menu takes no keys (a turn ended while it was opening
   * leaves it expanded), so confirm goes to the command bar, as tryOpenMenu wants nothing else
   * holding the input.
   */
  public boolean isFocusedOnList() {
    return (!this.enabled && getSelectedChild() == this.menuList);
  }

  public boolean isOptionLocked() {
    return this.optionLocked;
  }

  /**
   * True while the list is open and nothing in it is selected.
   */
  public boolean isIdle() {
    return (!this.menuList.isCollapsed() && this.menuList.getSelectionCount() == 0);
  }
}
