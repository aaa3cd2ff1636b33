/*
 * Holds one decoded event. Type 0 sets targetId and the position fields, and type 1 sets value.
 */
package unnamed;

class QueuedEvent {
   int type;
   int targetId;
   float posX;
   float posY;
   float posZ;
   int value;
   final EventQueue owner;

   QueuedEvent(EventQueue eq) {
      this.owner = eq;
   }
}
