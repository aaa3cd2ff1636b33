/*
 * Builds a display order for the battle slots into sortedIndex, with the leader at position 0 and
 * the other members after it in ascending value. It fills slotValue in that same order. One shared
 * instance is created when the class loads.
 */
package unnamed;

public class PartySlotSorter {   
    public static PartySlotSorter instance;
    public static  final int[] colors  = new int[]{
     0xFFFFFF, 0xFFF882, 0xF280C0,  0xB3D465
    };
    
    public int[] sortedIndex;
    
    public int[] slotValue;
    
    static {
     instance = new PartySlotSorter();
    }
  
   public PartySlotSorter() {  
    sortedIndex = new  int[4];
     slotValue = new  int[4];
   }
   
   
    // Puts the leader first and orders the other members by their value.
    public void sortSlots() { 
        BattleSlots slots = BattleSlots.instance; 
      int slotsN  = slots.count;
      if (slotsN > 0) {
            // The arrays only grow; with fewer slots, entries past count keep their old contents.
            if (slotsN > sortedIndex.length) {
                sortedIndex = new int[slotsN];
               slotValue = new int[slotsN];
            } 

            int index = 1;
            int leaderTime  =  0;
           for (int n =0; n<slotsN; ++n) {
               if (slots.isLeader(n) == true) {
                  sortedIndex[0] = n;
                  leaderTime = slots.values[n];
            } else {
                sortedIndex[index] = n;
                 index++;
               }
            }

           if (slotsN >= 2) {
               for (int k=  1; k <slotsN;k++) {
                  for (int j =  1 ;   j <slotsN - 1 ;j++) {
                      if (slots.values[sortedIndex[j]] >slots.values[sortedIndex[j+1]])
                            {
                        int swap = sortedIndex[j];
                       sortedIndex[j] = sortedIndex[j + 1];
                        sortedIndex[j+1] = swap;
                 }
                  }
               }
            }

            // Example: three slots where slot 1 leads with value 50, slot 0 has 30 and slot 2 has
            // 0. Sorting gives sortedIndex 1, 2, 0, and slotValue becomes 0, 50, 30.
            slotValue[0] = 0;
           // members without a value of their own take the leader's
           for (int k =  1;  k < slotsN; ++k)  {
              int temp = slots.values[sortedIndex[k]];
             if (temp == 0)  {
                 slotValue[k] = leaderTime;
                } else {
                 slotValue[k] = temp;
             }
            }
       } 
    }
}
