/*
 * Builds a list of friendly NPCs labelled with their X and Z coordinates. When a new PositionMenu
 * is constructed from that list, it moves the player beside the chosen spot, turns the player, and
 * aims the camera there.
 */
package unnamed;

public class PositionMenu extends MenuList
{
    int count;
    float[] angles;
    
    public PositionMenu() {
        super(1);
        this.angles = new float[40];
        this.count = 0;
        try {
            final Vec3[] positions = new Vec3[40];
            final String[] labels = new String[40];
            this.angles = new float[40];
            this.count = 0;
            // Holds at most 40 entries; if the scan throws, the exception is dropped before
            // allocate runs, so the menu gets no items.
            for (int i = 0; i < NpcSet.instance.size(); ++i) {
                final Creature creature = NpcSet.instance.get(i);
                if (creature.isFriendly()) {
                    positions[this.count] = new Vec3(creature.position);
                    this.angles[this.count] = creature.heading;
                    labels[this.count] = creature.label + "(" + positions[this.count].getX() + "," + positions[this.count].getZ() + ")";
                    ++this.count;
                }
            }
            super.allocate(this.count, this.count);
            for (int j = 0; j < this.count; ++j) {
                super.items[j].data = positions[j];
                super.items[j].label = labels[j];
            }
            this.refresh();
        }
        catch (Exception ex) {}
    }
    
    // Places the player in front of the chosen position and turns the view to it
    public PositionMenu(final MenuList list) {
        this.angles = new float[40];
        this.count = 0;
        final Vec3 vec3 = new Vec3((Vec3)list.items[list.selected].data);
        // A parent that is not a PositionMenu reads this object's fresh all-zero array, so the
        // angle is 0.
        final float angle = (list instanceof PositionMenu) ? ((PositionMenu)list).angles[list.selected] : this.angles[list.selected];
        final float radians = 3.1415927f * angle / 180.0f;
        // Offsets one unit along the heading given in degrees: 90 gives π/2 radians and an offset
        // of about (1, 0, 0), while 0 gives (0, 0, 1).
        vec3.add(new Vec3((float)Math.sin(radians), 0.0f, (float)Math.cos(radians)));
        FieldScene.instance.player.position.set(vec3);
        // Turned half a turn from the stored heading, so 90 becomes -90.
        FieldScene.instance.player.heading = angle - 180.0f;
        FieldScene.instance.view.target.set(vec3);
        FieldScene.instance.view.lookAt();
    }
}
