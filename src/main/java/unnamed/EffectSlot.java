/*
 * Tracks up to two touch effects driven by packed event codes. applyRgb picks a slot by key and
 * records where the touch started, then each tick moves that pending state into the public flags
 * for one update. A slot whose flags all drop is reset to key -1 and is free again, while hitTest
 * and find read the shared array that getSlots creates lazily.
 */
package unnamed;

public class EffectSlot {
   /**
    * Shared by all static methods and null until getSlots or the first applyRgb, so readers check
    * for null.
    */
   private static EffectSlot[] slots;
   private boolean pendingDecay;
   private boolean pendingDelayed;
   private boolean pendingSustained;
   private int decayStartX;
   private int sustainedOriginX;
   public int endX;
   private int delayedOriginY;
   public int prevStartY;
   public boolean active;
   public boolean decaying;
   public int group;
   public boolean sustained;
   public boolean delayed;
   private int delayedOriginX;
   public boolean expired;
   private int decayStartY = -1;
   public int prevStartX;
   public int startX;
   public int endY;
   private int sustainedOriginY;
   public int delayedStartY;
   public int delayedStartX;
   public int startY;
   public int sustainedStartY;
   public int key;
   /**
    * Milliseconds left before a decaying slot next reports expired.
    */
   private int countdown;
   public boolean instant;
   public int sustainedStartX;

   public EffectSlot() {
      // -1 marks each position and the key as unset; a key below zero is what applyRgb treats as a
      // free slot.
      this.prevStartX = this.prevStartY = this.key = this.group = this.startX = this.startY = -1;
      this.decayStartX = -1;
      this.decayStartY = -1;
      this.delayedStartX = this.delayedStartY = -1;
      this.delayedOriginX = this.delayedOriginY = -1;
      this.sustainedStartX = this.sustainedStartY = -1;
      this.sustainedOriginX = this.sustainedOriginY = -1;
      this.endX = this.endY = -1;
   }

   /**
    * Acts only on a smartphone when val is 64 and input exists. addr packs group, key and event
    * kind in its three low bytes: for 0x010203 the group is 1, the key 2 and the kind 3.
    */
   public static void applyRgb(int val, int addr) {
      if (Platform.isSmartphone() && val == 64 && InputState.instance != null) {
         int r = addr >> 16 & 255;
         int g = addr >> 8 & 255;
         int b = addr & 255;
         if (slots == null) {
            getSlots();
         }

         int free = -1;

         int i;
         // Stops at the slot already holding this key; otherwise it remembers the first free slot
         // seen before the end.
         for(i = 0; i < slots.length; ++i) {
            if (slots[i].key == g) {
               break;
            }

            if (free < 0 && slots[i].key < 0) {
               free = i;
            }
         }

         // With no match and no free slot, i becomes -1 and the event is dropped.
         i = i < slots.length ? i : free;
         if (i >= 0) {
            slots[i].setup(r, g, b);
         }

      }
   }

   /**
    * True when any active slot's start position contains pt, as judged by TextUtil.containsPoint.
    */
   public static boolean hitTest(int[] pt) {
      boolean hit = false;
      if (slots != null) {
         for(int i = 0; i < slots.length; ++i) {
            if (slots[i].active && TextUtil.containsPoint(slots[i].startX, slots[i].startY, pt)) {
               hit = true;
               break;
            }
         }
      }

      return hit;
   }

   public static EffectSlot find(int key) {
      EffectSlot slot = null;
      // Negative keys return null, so a free slot's -1 key is never matched.
      if (slots != null && key >= 0) {
         for(int i = 0; i < slots.length; ++i) {
            if (slots[i].key == key) {
               slot = slots[i];
               break;
            }
         }
      }

      return slot;
   }

   public static EffectSlot[] getSlots() {
      if (slots == null) {
         slots = new EffectSlot[2];

         for(int i = 0; i < slots.length; ++i) {
            slots[i] = new EffectSlot();
         }
      }

      return slots;
   }

   /**
    * Updates every slot with the elapsed dt, then notifies the view handler; m passes through
    * unchanged.
    */
   public static int tick(int m, int dt) {
      if (Platform.isSmartphone()) {
         if (slots != null) {
            for(int i = 0; i < slots.length; ++i) {
               if (slots[i] != null) {
                  slots[i].update(dt);
               }
            }
         }

         ViewHandler.instance.onUpdate();
      }

      return m;
   }

   private void update(int dt) {
      // Pending flags and positions from setup become visible here and are cleared at the end, so
      // each event shows for a single tick.
      this.instant = this.pendingDecay;
      this.prevStartX = this.decayStartX;
      this.prevStartY = this.decayStartY;
      this.delayed = this.pendingDelayed;
      this.delayedStartX = this.delayedOriginX;
      this.delayedStartY = this.delayedOriginY;
      this.sustained = this.pendingSustained;
      this.sustainedStartX = this.sustainedOriginX;
      this.sustainedStartY = this.sustainedOriginY;
      this.expired = false;
      if (!this.delayed) {
         if (this.instant) {
            this.expired = true;
            // An instant event arms the countdown at 1000; with dt 250 a decaying slot then
            // reaches 0 on its fourth tick, reports expired and re-arms at 100.
            this.countdown = 1000;
         } else if (this.decaying) {
            this.countdown -= dt;
            if (this.countdown <= 0) {
               this.expired = true;
               this.countdown = 100;
            }
         }
      }

      // decaying is not cleared here, so a decaying slot stays active until a delayed event sets
      // it false.
      this.active = this.delayed || this.instant || this.sustained || this.decaying;
      if (!this.active) {
         // Clearing the key lets applyRgb reuse the slot.
         this.key = this.group = this.startX = this.startY = -1;
      }

      this.pendingDelayed = this.pendingDecay = this.pendingSustained = false;
   }

   private void setup(int group, int key, int flags) {
      this.key = key;
      this.group = group;
      this.endX = this.startX = TouchInjector.getX();
      this.endY = this.startY = TouchInjector.getY();
      // The event kind decides which pending state records the start position
      switch (flags) {
         case 0:
         case 5:
            this.pendingDecay = true;
            this.decayStartX = this.startX;
            this.decayStartY = this.startY;
            this.decaying = true;
            break;
         case 1:
         case 3:
         case 6:
            this.pendingDelayed = true;
            this.delayedOriginX = this.startX;
            this.delayedOriginY = this.startY;
            this.decaying = false;
            this.endY = -1;
            this.endX = -1;
            break;
         case 2:
            this.pendingSustained = true;
            this.sustainedOriginX = this.startX;
            this.sustainedOriginY = this.startY;
            break;
         // Kinds outside 0 to 6 still take the key and position but set no pending state.
         default:
            break;
      }
   }
}
