/*
 * Buffers events decoded from a data stream and replays them one per update call while
 * Battle.instance.isActive2() is false. readEvent reads a type and its payload into a QueuedEvent,
 * appends it and then checks the packet's end marker. update dispatches the head of the queue and
 * removes it. Callers share the queue through the lazily created instance.
 */
package unnamed;

import java.io.DataInput;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

public class EventQueue {
   private static EventQueue instance = null;
   private Vector pending = new Vector();

   private EventQueue() {
   }

   public static EventQueue getInstance() {
      if (instance == null) {
         instance = new EventQueue();
      }

      return instance;
   }

   public int getCount() {
      return this.pending.size();
   }

   private void dispatch(QueuedEvent event) {
      // Type 0 moves the target to the stored position, type 1 records the value as a command, and
      // any other type does nothing.
      switch(event.type) {
      case 0:
         Vec3 position = new Vec3(event.posX, event.posY, event.posZ);
         BattleUtils.moveTo(event.targetId, 0.0F, position, false);
         break;
      case 1:
         CommandBuffer.instance.recordShortInt(1, event.value);
      }

   }

   public void update(GameLoop gameLoop) {
      // Handles at most one element per call, so a backlog of three events needs three calls.
      if (!Battle.instance.isActive2() && this.pending.size() > 0) {
         if (this.pending.elementAt(0) instanceof QueuedEvent) {
            this.dispatch((QueuedEvent)this.pending.elementAt(0));
            this.pending.removeElementAt(0);
         } else {
            // Elements that are not QueuedEvent are dropped without being dispatched.
            this.pending.removeElementAt(0);
         }
      }

   }

   public void readEvent(DataInputStream in) throws IOException {
      int eventType = in.readInt();
      QueuedEvent event = new QueuedEvent(this);
      event.type = eventType;
      // A type 0 payload is an int target id followed by three floats x, y, z, and a type 1
      // payload is one int. Any other type reads no payload but is still queued.
      switch(eventType) {
      case 0:
         int targetId = in.readInt();
         float posX = in.readFloat();
         float posY = in.readFloat();
         float posZ = in.readFloat();
         event.posX = posX;
         event.posY = posY;
         event.posZ = posZ;
         event.targetId = targetId;
         break;
      case 1:
         event.value = in.readInt();
      }

      this.pending.addElement(event);
      // The end-marker check runs after the event is appended, so an event stays queued even when
      // this check throws.
      PacketUtil.checkEndMarker((DataInput) in);
   }
}
