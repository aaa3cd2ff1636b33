/*
 * Extends the world screen with touch controls: a virtual stick held in pad, drag-to-turn camera,
 * and taps on the mini map and unit panel. update builds pad on the first frame by moving state
 * from 0 to 1, so the methods that use pad need that frame to have run. onUpdateHook then checks,
 * in order, queued events, stick, camera claim, camera drag, map tap and mail tap against
 * EffectSlot.getSlots(). In language 2, touches starting on pad drive the stick and the others
 * turn the camera; otherwise group 0 touches drive a floating stick and other groups turn the
 * camera.
 */
package unnamed;

public class TargetTracker extends WorldScreen {

   /**
    * Key of the touch turning the camera, -1 when none, followed by where that touch started.
    */
   private int cameraTouchId;
   private int cameraStartX;
   private int cameraStartY;
   /**
    * Key of the touch driving the stick, -1 when none; stickOrigin is the centre its offset is
    * measured from.
    */
   private int stickTouchId;
   private Vec2 stickOrigin;
   /**
    * Unit vector from stickOrigin toward the touch; zero while no touch drives the stick.
    */
   private Vec2 direction;
   private int state;
   private MainMenu pad;
   private WidgetWrapper padWrapper;
   /**
    * Value given to DojaSystem.setDebug on the next update; consumeQueuedEvents clears it and
    * update sets it back to true.
    */
   private boolean saveFlag;
   private ChoiceWindow choiceWindow;
   
   public TargetTracker(final GameLoop clock, final String mapName) {
      super(clock, mapName);
      // The old image in icon set 1 slot 12 is disposed before a newly loaded one replaces it.
      UiImages.iconSets[1][12].dispose();
      UiImages.iconSets[1][12] = GameLoop.instance.loadBitmap("ui/img/roten.tex");
      // Fonts are created only when missing, so fonts already set are kept.
      if (Theme.titleFont == null) {
          Theme.titleFont = Font.create(1896873984, TextUtil.scaleX(10));
      }
      if (Theme.bodyFont == null) {
          Theme.bodyFont = Font.create(1896873984, TextUtil.scaleX(7));
      }
      this.cameraTouchId = -1;
      this.cameraStartX = 0;
      this.cameraStartY = 0;
      this.stickTouchId = -1;
      this.stickOrigin = new Vec2(0.0f, 0.0f);
      this.direction = new Vec2(0.0f, 0.0f);
      this.state = 0;
      this.pad = null;
      this.padWrapper = null;
      this.saveFlag = true;
   }

   private boolean onAlertClosed(final int x, final int y) {
      // Needs pad to exist, which first happens in update.
      return this.pad.hitTest(x, y);
   }

   private void showDialog(final String[] lines) {
      // Does nothing when showQuestPrompt returns true. Otherwise any earlier choice window is
      // disposed, and a new one with delay 1 and this as listener opens in root.
      if (!this.showQuestPrompt()) {
         if (this.choiceWindow != null) {
             this.choiceWindow.dispose();
         }
         this.choiceWindow = new ChoiceWindow(0);
         this.choiceWindow.setLines(lines);
         this.choiceWindow.delay = 1;
         this.choiceWindow.setStyle(UiBuilder.defaultStyle);
         this.choiceWindow.setListener(this);
         this.choiceWindow.openIn(this.root);
      }
   }

   private void isIdle() {
      // Claims the first instant slot with a key for the camera, only in fullscreen with no camera
      // touch held. In language 2 the touch must start off pad; otherwise its group must be
      // non-zero, which leaves group 0 to drivePad.
      if (ViewHandler.instance.fullscreen && this.cameraTouchId < 0) {
         int i = 0;
         while (i < EffectSlot.getSlots().length) {
            final EffectSlot slot = EffectSlot.getSlots()[i];
            if (slot.instant && slot.key >= 0 && (this.exitDungeon() ? !this.onAlertClosed(slot.prevStartX, slot.prevStartY) : slot.group != 0)) {
               this.cameraTouchId = slot.key;
               this.cameraStartX = slot.prevStartX;
               this.cameraStartY = slot.prevStartY;
               return;
            }
            else {
               ++i;
            }
         }
      }
   }

   private void showNextNotice() {
      // The camera touch is released when its slot is gone or no longer decaying; while held, the
      // drag from its start point turns the camera.
      if (this.cameraTouchId >= 0) {
         if (EffectSlot.find(this.cameraTouchId) == null) {
            this.cameraTouchId = -1;
         }
         else {
            final int dragTrim = 8;
            for (int i = 0; i < EffectSlot.getSlots().length; ++i) {
               final EffectSlot slot = EffectSlot.getSlots()[i];
               if (this.cameraTouchId == slot.key) {
                  if (slot.decaying) {
                     float dragX = (float)(slot.endX - this.cameraStartX);
                     // Drags within 12 pixels are ignored; larger ones lose 8 and are capped at
                     // 48, so 30 becomes 22. With frameMs 50, yaw drops by 22 * 400 / 48 / 100,
                     // about 1.83 degrees, that frame.
                     if (Math.abs(dragX) > 12) {
                        if (dragX > 0.0f) {
                           dragX -= dragTrim;
                        }
                        if (dragX < 0.0f) {
                           dragX += dragTrim;
                        }
                        if (dragX > 48) {
                           dragX = 48;
                        }
                        if (dragX < -48) {
                           dragX = -48;
                        }
                        Camera.instance.yaw = (-(dragX * (GameLoop.frameMs * 8.0f) / 48 / 100.0f) + Camera.instance.yaw) % 360.0f;
                     }
                     float dragY = (float)(slot.endY - this.cameraStartY);
                     // Vertical drag uses the same 12 and 8 but caps at 64. A drag of 100 becomes
                     // 64, which with frameMs 50 adds 4 degrees, and pitch is then held between
                     // maxPitch - 20 and maxPitch.
                     if (Math.abs(dragY) > 12) {
                        if (dragY > 0.0f) {
                           dragY -= dragTrim;
                        }
                        if (dragY < 0.0f) {
                           dragY += dragTrim;
                        }
                        if (dragY > 64) {
                           dragY = 64;
                        }
                        if (dragY < -64) {
                           dragY = -64;
                        }
                        float pitch;
                        if ((pitch = (dragY * (GameLoop.frameMs * 8.0f) / 64 / 100.0f + Camera.instance.pitch) % 360.0f) > Camera.maxPitch) {
                           pitch = Camera.maxPitch;
                        }
                        final float minPitch = Camera.maxPitch + -20;
                        if (minPitch > pitch) {
                           pitch = minPitch;
                        }
                        Camera.instance.pitch = pitch;
                     }
                  }
                  else {
                     this.cameraTouchId = -1;
                  }
               }
            }
         }
      }
   }

   /**
    * A tap in the map area cycles the layout: small gives 2, medium gives 3, anything else gives
    * 1. The map is then right-aligned and slideAnimator is placed 2 scaled pixels below it.
    */
   private void showPartyMenu() {
      // Runs only in fullscreen with ResourceLabelProvider available and a touch inside the map
      // rectangle; the cycle runs once for each delayed slot.
      if (ViewHandler.instance.fullscreen && ResourceLabelProvider.isAvailable() && EffectSlot.hitTest(new int[] { this.miniMap.posX, this.miniMap.posY, this.miniMap.width, this.miniMap.height })) {
         for (int i = 0; i < EffectSlot.getSlots().length; ++i) {
            if (EffectSlot.getSlots()[i].delayed) {
               if (this.miniMap.width == MiniMapWidget.ZOOM_SMALL) {
                  UiSettings.instance.layoutLevel = 2;
               }
               else if (this.miniMap.width == MiniMapWidget.ZOOM_MEDIUM) {
                  UiSettings.instance.layoutLevel = 3;
               }
               else {
                  UiSettings.instance.layoutLevel = 1;
               }
               this.miniMap.setZoom(UiSettings.instance.layoutLevel);
               this.miniMap.posX = Screen2.getWidth() - this.miniMap.getWidth() - TextUtil.scaleX(1);
               this.slideAnimator.posY = this.miniMap.posY + this.miniMap.getHeight() + TextUtil.scaleX(2);
            }
         }
      }
   }

   /**
    * A tap on the character's status panel, which the sandbox build marks with the count of
    * unread mail, opens a mail dialog. It is polled while no screen holds the input.
    */
   private void openMailOnTap() {
      // A new dialog, with this as its listener, is created and added to root for each delayed
      // slot; unitInfo must be active.
      if (ViewHandler.instance.fullscreen && ResourceLabelProvider.isAvailable() && this.unitInfo.active && EffectSlot.hitTest(new int[] { this.unitInfo.posX, this.unitInfo.posY, this.unitInfo.width, this.unitInfo.height })) {
         for (int i = 0; i < EffectSlot.getSlots().length; ++i) {
            if (EffectSlot.getSlots()[i].delayed) {
               this.mailDialog = new MailMenuDialog();
               this.mailDialog.setListener(this);
               this.root.addChild(this.mailDialog);
               this.mailDialog.show();
               Screen2.getInstance().show(0, this.texts[0][2]);
            }
         }
      }
   }

   private void drivePad() {
      // Claims and follows the stick touch, only in fullscreen with UiSettings.isEnabled().
      if (ViewHandler.instance.fullscreen && UiSettings.instance.isEnabled()) {
         if (this.stickTouchId < 0) {
            int i = 0;
            while (i < EffectSlot.getSlots().length) {
               final EffectSlot slot = EffectSlot.getSlots()[i];
               if (slot.instant) {
                  if (this.exitDungeon()) {
                     if (!this.onAlertClosed(slot.prevStartX, slot.prevStartY)) {
                        ++i;
                        continue;
                     }
                     // padWrapper is removed from root and added back before the claim. The stick
                     // centre becomes pad's own position, not the touch point.
                     this.root.removeChild(this.padWrapper);
                     this.root.addChild(this.padWrapper);
                     this.stickOrigin.x = this.pad.getPosition().x;
                     this.stickOrigin.y = this.pad.getPosition().y;
                  }
                  else if (slot.group == 0) {
                     // Outside language 2 the stick is centred where the touch began, so it
                     // floats.
                     this.stickOrigin.x = (float)slot.prevStartX;
                     this.stickOrigin.y = (float)slot.prevStartY;
                  }
                  else {
                     ++i;
                     continue;
                  }
                  // The pad claims the touch only in the two cases above, which also set the
                  // centre.
                  this.stickTouchId = slot.key;
                  return;
               }
               else {
                  ++i;
               }
            }
         }
         else {
            boolean lost = false;
            search: {
               if (EffectSlot.find(this.stickTouchId) != null) {
                  for (int j = 0; j < EffectSlot.getSlots().length; ++j) {
                     final EffectSlot slot2 = EffectSlot.getSlots()[j];
                     if (this.stickTouchId == slot2.key) {
                        if (slot2.decaying) {
                           // direction takes the full offset, but the knob is pulled back to the
                           // radius, half of pad's width. With radius 50 and offset (60, 80),
                           // length 100 gives knob (30, 40) and direction (0.6, 0.8).
                           final Vec2 offset = new Vec2((float)(slot2.endX - this.stickOrigin.x), (float)(slot2.endY - this.stickOrigin.y));
                           final float radius = this.pad.getSize().x * 0.5f;
                           final float length = offset.length();
                           this.direction.x = offset.x;
                           this.direction.y = offset.y;
                           this.direction.normalize();
                           if (length > radius) {
                              offset.x = radius / length * offset.x;
                              offset.y = radius / length * offset.y;
                           }
                           this.pad.setOffset(offset.x, offset.y);
                           lost = false;
                           break search;
                        }
                        lost = true;
                        break search;
                     }
                  }
                  // find saw the key but this scan did not, so the touch is kept and nothing moves
                  // this frame.
                  lost = false;
               }
               else {
                  lost = true;
               }
            }
            // A lost touch clears direction and recentres the knob.
            if (lost) {
               this.stickTouchId = -1;
               this.direction.x = 0.0f;
               this.direction.y = 0.0f;
               this.pad.setOffset(0.0f, 0.0f);
           }
         }
      }
   }

   private void consumeQueuedEvents() {
      // In language 2, this makes the next update pass false to setDebug and enables pad unless
      // SaveData2.instance.ready is set.
      if (this.exitDungeon()) {
         this.saveFlag = false;
         if (!SaveData2.instance.ready) {
            this.pad.setEnabled(true);
         }
      }
   }

   private boolean exitDungeon() {
      // True when UiSettings reports language 2; every language-2 branch in this class reads it.
      return UiSettings.instance.getLanguage() == 2;
   }

   @Override
   protected Menu createMenu(final int columns, final int layout, final Placement placement, final Font font) {
      return new FlagPanel(columns, layout, placement, font);
   }

   @Override
   public void update(final GameLoop gameLoop) {
      switch (this.state) {
         case 0: {
            this.openRecruitMenu();
            break;
         }
         case 1: {
            // From the second frame on, update applies saveFlag, resets it to true and disables
            // pad; consumeQueuedEvents can then clear the flag and enable pad again in language 2.
            DojaSystem.instance.setDebug(this.saveFlag);
            this.saveFlag = true;
            this.pad.setEnabled(false);
            break;
         }
      }
      super.update(gameLoop);
   }

   @Override
   public void setPaused(final boolean active) {
      super.setPaused(active);
      // The pad is active only in language-2 mode and only while active is true.
      this.pad.setEnabled(this.exitDungeon() && active);
   }

   @Override
   protected BaseMailScreen createMailScreen(final GameLoop gameLoop) {
      return new ExtendedMailScreen(gameLoop, this);
   }

   @Override
   public void dispose() {
      // Restores setDebug(true) before pad is released and dropped.
      DojaSystem.instance.setDebug(true);
      this.pad.release();
      this.pad = null;
      super.dispose();
   }

   @Override
   public MenuScreen2 createMenuScreen() {
      TextUtil.setStatusText(this.texts[0][2], "");
      final ShopMenu menu = new ShopMenu();
      this.root.addChild(menu);
      menu.show();
      return menu;
   }

   @Override
   public Component createEmptyMenu() {
      TextUtil.setStatusText(this.texts[0][2], "");
      final BannerShopScreen editor = new BannerShopScreen(0);
      this.root.addChild(editor);
      editor.show();
      return editor;
   }
   
   @Override
   protected void onUpdateHook() {
      this.consumeQueuedEvents();
      this.drivePad();
      this.isIdle();
      this.showNextNotice();
      this.showPartyMenu();
      this.openMailOnTap();
   }

   @Override
   protected PokemonActionMenu createHud() {
      return new DefaultActionMenu();
   }

   @Override
   protected void showDefaultNotice() {
      RequestQueue.getInstance().submit(14, new String[] { ServerProtocol.password, "", "", "" });
      this.showDialog(new String[] { MessageLog.getMessage(454) });
   }

   public Vec2 showAdvancePrompt() {
      // Returns the field itself, which drivePad updates in place, so a caller holding it sees
      // each frame's direction.
      return this.direction;
   }

   protected void openRecruitMenu() {
      this.pad = new MainMenu();
      this.pad.init();
      this.pad.setAlignX(1);
      this.pad.setAlignY(1);
      // pad's centre sits half its size plus 80 pixels in from the left and bottom edges, or 40
      // when the logger is enabled and UiSettings.isSupported() is false.
      this.pad.setPosition(this.pad.getSize().x * 0.5f + 0.0f + 80.0f, Screen2.getHeight() - this.pad.getSize().y * 0.5f - 80.0f, 0.0f);
      if (GameLoop.instance.getLogger().isEnabled() && !UiSettings.instance.isSupported()) {
         this.pad.setPosition(this.pad.getSize().x * 0.5f + 40.0f, (float)(Screen2.getHeight() - this.pad.getSize().y * 0.5f - 40.0f), 0.0f);
      }
      // pad starts disabled until setPaused or consumeQueuedEvents enables it; state 1 keeps
      // update from building a second pad.
      this.pad.setEnabled(false);
      this.padWrapper = new WidgetWrapper(this.pad);
      this.root.addChild(this.padWrapper);
      this.state = 1;
   }
}
