/*
 * Slides its children toward per-pose slot positions, given as offsets from the container's own
 * position, by one step each draw. A child at index i heads to slot i of currentPose; removeChild
 * instead queues the child with its index and moves it toward its slot in pose frame, destroying
 * it only once it arrives. Poses read by draw, placeAt or applyPose need offsets from setKeyframes
 * first, since the arrays start null.
 */
package unnamed;

import java.util.Vector;

public class SlideAnimator extends ComponentContainer
{
    public int frame;
    private int currentPose;
    /**
     * Children queued for removal, parallel to targetIndices, which holds each one's slot index.
     */
    private Vector movers;
    private Vector targetIndices;
    public int[][] xOffsets;
    public int[][] yOffsets;
    
    public SlideAnimator(final int poses) {
        this.movers = new Vector();
        this.targetIndices = new Vector();
        // One offset array per pose, each null until setKeyframes fills it.
        this.xOffsets = new int[poses][];
        this.yOffsets = new int[poses][];
        this.enabled = false;
        this.active = true;
    }
    
    // moves the component one step toward its slot in the given pose; true once it has arrived
    private boolean stepToward(final Component component, final int pose, final int index) {
        boolean xReached;
        // A slot index beyond the offsets counts as already reached on that axis.
        if (index < this.xOffsets[pose].length) {
            final int targetX = this.xOffsets[pose][index] + this.posX;
            if (component.posX != targetX) {
                // The x step scales with GameLoop.frameMs; with a gap of 300 and frameMs 50 it is
                // 300 * 50 * 2 / 3 / 100 = 100.
                final int step = (targetX - component.posX) * GameLoop.frameMs * 2 / 3 / 100;
                if (-1 <= step && step <= 1) {
                    component.posX = targetX;
                }
                else {
                    component.posX = step + component.posX;
                }
            }
            xReached = component.posX == targetX;
        }
        else {
            xReached = true;
        }
        boolean yReached;
        if (index < this.yOffsets[pose].length) {
            final int targetY = this.yOffsets[pose][index] + this.posY;
            if (component.posY != targetY) {
                // The y step is two thirds of the gap whatever the frame time: a gap of 30 closes
                // by 20, then 6, then 2, then 1, and a step within one pixel snaps to the target.
                final int step = (targetY - component.posY) * 2 / 3;
                if (-1 <= step && step <= 1) {
                    component.posY = targetY;
                }
                else {
                    component.posY = step + component.posY;
                }
            }
            yReached = component.posY == targetY;
        }
        else {
            yReached = true;
        }
        return xReached && yReached;
    }
    
    /**
     * Only changes the pose; children slide there on later draws.
     */
    public void moveToFront(final int currentPose) {
        this.currentPose = currentPose;
    }
    
    /**
     * Adds the child and puts it directly on its slot, using the pose's last slot when its index
     * is past the end.
     */
    public void placeAt(final int pose, final Component component) {
        super.addChild(component);
        int index = this.findIndex(component);
        if (index >= this.xOffsets[pose].length) {
            index = this.xOffsets[pose].length - 1;
        }
        component.posX = this.xOffsets[pose][index] + this.posX;
        component.posY = this.yOffsets[pose][index] + this.posY;
    }
    
    public void setKeyframes(final int pose, final int[] xs, final int[] ys) {
        // Poses outside the array are ignored.
        if (pose <= this.xOffsets.length - 1) {
            this.xOffsets[pose] = xs;
            this.yOffsets[pose] = ys;
        }
    }
    
    @Override
    public void removeChild(final Component component) {
        // Removal is deferred: the child keeps its slot index and is destroyed by draw once it has
        // arrived.
        this.movers.addElement(component);
        this.targetIndices.addElement(new Integer(this.findIndex(component)));
    }
    
    @Override
    protected void draw(final Graphics graphics) {
        // Children still present step toward currentPose at their own index; queued ones are
        // handled below.
        for (int i = 0; i < this.getChildCount(); ++i) {
            if (!this.movers.contains(this.getChild(i))) {
                this.stepToward(this.getChild(i), this.currentPose, i);
            }
        }
        // Walks backwards so that removing an entry does not skip the next one.
        for (int j = this.movers.size() - 1; j >= 0; --j) {
            final Component component = (Component)this.movers.elementAt(j);
            final int targetIndex = (Integer)this.targetIndices.elementAt(j);
            if (this.stepToward(component, this.frame, targetIndex)) {
                this.movers.removeElementAt(j);
                this.targetIndices.removeElementAt(j);
                super.destroyChild(component);
            }
        }
    }
    
    /**
     * Snaps every child to its slot in the new pose without sliding.
     */
    public void applyPose(final int currentPose) {
        this.currentPose = currentPose;
        for (int i = 0; i < this.getChildCount(); ++i) {
            final Component child = this.getChild(i);
            if (i < this.xOffsets[this.currentPose].length) {
                child.posX = this.xOffsets[this.currentPose][i] + this.posX;
            }
            if (i < this.yOffsets[this.currentPose].length) {
                child.posY = this.yOffsets[this.currentPose][i] + this.posY;
            }
        }
    }
}
