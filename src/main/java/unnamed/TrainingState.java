/*
 * Holds one pet's training state in public fields, reset to defaults on construction.
 * distributeTraining spends the pool in stats[1] on stats 3 to 7 by weighted random choice.
 * addPoints clamps points to 0..2500 and logs each change, while the other methods derive counts
 * and remaining time from the fields. distributeTraining and addPoints both increment
 * PetManager.instance.changeCount.
 */
package unnamed;

public class TrainingState {
   public long timestamp;
   public byte modeFlags;
   public int stage;
   public String name;
   public int[] stats;
   public boolean enabled;
   public byte kind;
   public int total;
   public String tag;
   public int points;
   public int capacity;
   public int cooldown;
   public int rank;
   public int step;
   public byte phase;
   public int index;
   public String note;
   public int remainingSeconds;
   public int speed;
   public byte quality;
   public int[] reservedSlots;
   public int[] extraSlots;
   public EquipItem primaryCharm;
   public EquipItem secondaryCharm;
   public EquipItem tertiaryCharm;
   public byte spareFlag;
   public int[] pendingIds;
   public int offset;
   public int multiplier;
   public int bonus;
   public int tier;
   public float[] weights;
   public int[] counts;

   public TrainingState() {
      this.reset();
   }

   private void reset() {
      this.timestamp = 0L;
      this.modeFlags = 0;
      this.stage = 0;
      this.name = "";
      // Ten entries. Index 1 is the spendable pool, and indices 3 to 7 are the stats that
      // distributeTraining raises.
      this.stats = new int[10];

      for(int i = 0; i < this.stats.length; ++i) {
         this.stats[i] = 0;
      }

      this.enabled = false;
      this.kind = 0;
      this.total = 0;
      this.tag = "";
      this.points = 0;
      this.capacity = 0;
      this.cooldown = 0;
      this.rank = 0;
      this.step = 0;
      this.phase = 0;
      this.index = 0;
      this.note = "";
      this.remainingSeconds = 0;
      this.speed = 0;
      this.quality = 0;
      this.reservedSlots = null;
      this.extraSlots = null;
      this.primaryCharm = null;
      this.secondaryCharm = null;
      this.tertiaryCharm = null;
      this.spareFlag = 0;
      this.pendingIds = null;
      this.offset = 0;
      // The multiplier defaults to 1, unlike the other numeric fields, which default to 0.
      this.multiplier = 1;
      this.bonus = 0;
      this.tier = 0;
      this.weights = new float[9];
      this.counts = new int[9];
   }

   public void distributeTraining() {
      // Raises stats one at a time by a weighted random pick until no stat is affordable.
      while(true) {
         // Raising a stat costs halfExpStep of its current value plus 9. A stat is a candidate
         // only while the pool in stats[1] covers that cost.
         int halfStr = PlayerStatus.halfExpStep(this.stats[5] + 8 + 1);
         int halfVit = PlayerStatus.halfExpStep(this.stats[6] + 8 + 1);
         int halfInt = PlayerStatus.halfExpStep(this.stats[3] + 8 + 1);
         int halfDex = PlayerStatus.halfExpStep(this.stats[4] + 8 + 1);
         int halfAgi = PlayerStatus.halfExpStep(this.stats[7] + 8 + 1);
         int statWeightStr = 0;
         int statWeightVit = 0;
         int statWeightInt = 0;
         int statWeightDex = 0;
         int statWeightAgi = 0;
         int trtLeft = 0;
         if (this.stats[1] >= halfInt) {
            statWeightInt = PetManager.instance.getStat(this.stage, 3);
            trtLeft += statWeightInt;
         }

         if (this.stats[1] >= halfDex) {
            statWeightDex = PetManager.instance.getStat(this.stage, 4);
            trtLeft += statWeightDex;
         }

         if (this.stats[1] >= halfStr) {
            statWeightStr = PetManager.instance.getStat(this.stage, 5);
            trtLeft += statWeightStr;
         }

         if (this.stats[1] >= halfVit) {
            statWeightVit = PetManager.instance.getStat(this.stage, 6);
            trtLeft += statWeightVit;
         }

         if (this.stats[1] >= halfAgi) {
            statWeightAgi = PetManager.instance.getStat(this.stage, 7);
            trtLeft += statWeightAgi;
         }

         int roll = ArrayUtil.randomInt(trtLeft);
         // The loop ends, bumping changeCount once, when no stat is affordable or every affordable
         // stat has weight 0.
         if (trtLeft == 0) {
            PetManager.instance.changeCount++;
            return;
         }

         // The roll is tested against cumulative weights in the order stats 5, 6, 3, 4, 7. For
         // example, with weights 2, 0, 3, 0, 1 in that order and a roll of 4: 4-2=2, 2-0=2, then
         // 2-3<0, so stat 3 rises and its cost leaves the pool.
         if ((roll -= statWeightStr) < 0) {
            this.stats[1] -= halfStr;
            ++this.stats[5];
         } else if ((roll -= statWeightVit) < 0) {
            this.stats[1] -= halfVit;
            ++this.stats[6];
         } else if ((roll -= statWeightInt) < 0) {
            this.stats[1] -= halfInt;
            ++this.stats[3];
         } else if ((roll -= statWeightDex) < 0) {
            this.stats[1] -= halfDex;
            ++this.stats[4];
         } else if ((roll -= statWeightAgi) < 0) {
            this.stats[1] -= halfAgi;
            ++this.stats[7];
         }
      }
   }

   public void addPoints(int points) {
      int backup = this.points;
      // For example, 2400 + 300 is clamped to 2500, giving a diff of 100, which is logged as
      // "+100". A negative diff carries its own minus sign.
      this.points = ArrayUtil.clamp(this.points + points, 0, 2500);
      int diff = this.points - backup;
      // Channel 19 receives the timestamp, the signed change and the new total, separated by tabs.
      TraceLog.shared.append(19,
            "" + this.timestamp + "\t" + (diff >= 0 ? "+" : "") + diff + "\t" + this.points);
      PetManager.instance.updateMaxRate();
      ++PetManager.instance.changeCount;
   }

   public int getEffectivePoints() {
      // Adds PetManager.minHappiness only while Player.instance.pendingAction equals 53.
      int up = Player.instance.pendingAction == 53 ? PetManager.minHappiness : 0;
      return this.points + up;
   }

   public int countAttachedCharms() {
      int count = 0;
      if (this.primaryCharm != null) {
         ++count;
      }

      if (this.secondaryCharm != null) {
         ++count;
      }

      if (this.tertiaryCharm != null) {
         ++count;
      }

      return count;
   }

   public boolean isActive() {
      // Any nonzero value counts as active, including a negative one.
      return this.remainingSeconds != 0;
   }

   public int getRemainingTime() {
      // The local seconds are divided by 60 with integer division before the subtraction, and the
      // result is floored at 0. For example, 100 and 3000 give 100 - 50 = 50.
      return Math.max(0, this.remainingSeconds - SaveData2.instance.getLocalSeconds() / 60);
   }
}
