/*
 * Draws a small icon in one of three modes fixed at construction, and is placed by a layout
 * through setters that store its origin, size and flag array. Mode 1 hands the elapsed phase to a
 * swaying renderer, mode 2 fills its box with the colour held in frame, and mode 3 draws up to two
 * halves of an image that slide in and out. Each draw advances phase by the frame time, so the
 * animation moves only while the icon is drawn. Any other mode draws nothing but still advances
 * phase.
 */
package unnamed;

public class AnimatedIcon extends Component implements LayoutTarget {
    public int frame;
    private int[] flags;
    private int mode = 0;
    private int originX = 0;
    private int originY = 0;
    /**
     * Milliseconds of animation accumulated by draw; it falls back to zero if adding the frame
     * time makes it negative.
     */
    private int phase;

    public AnimatedIcon(int mode) {
        this.mode = mode;
        show();
    }

    @Override
    public void setWidth(int width) {
        this.width = width;
    }

    @Override
    public void setSizes(int[] flags) {
        this.flags = flags;
    }

    @Override
    protected void draw(Graphics g) {
        switch (this.mode) {
            case 1:
                BurstRenderer.drawSwayingIcon(this.phase, this.originX, this.originY, this.width, g);
                break;
            case 2:
                g.setColor(this.frame);
                g.fillRect(this.originX, this.originY, this.width, this.height);
                break;
            case 3:
                // cycle runs 0 to 499, so (cycle * 180) / 500 runs 0 to 179 in integer steps; at
                // cycle 250 the sine argument is 90, and offset is minus three times that sine.
                int cycle = this.phase % 500;
                int offset = -(int) (3.0F * MathUtil.sin((cycle * 180) / 500));
                // Bit 1 of flags[0] draws the left half of the image (source x 0, 5 of its 10
                // width) left of centre. Bit 2 draws the right half (source x 5) right of centre,
                // with offset mirrored so the halves move symmetrically. setSizes must have run
                // before a mode 3 draw, or flags[0] throws here.
                if ((this.flags[0] & 1) > 0) {
                    TextUtil.drawScaledImage(g, UiImages.iconSets[12][4], 0 + ((this.originX - (this.width / 2)) + offset), 0 + this.originY, TextUtil.scaleX(5), TextUtil.scaleX(9), 0, 0, 5, 9, 10, 9);
                }
                if ((this.flags[0] & 2) > 0) {
                    TextUtil.drawScaledImage(g, UiImages.iconSets[12][4], ((this.originX + (this.width / 2)) - offset) + 0, 0 + this.originY, TextUtil.scaleX(5), TextUtil.scaleX(9), 5, 0, 5, 9, 10, 9);
                }
                break;
        }
        // Phase advances after drawing, so the first frame is drawn at phase 0.
        this.phase += GameLoop.frameMs;
        if (this.phase < 0) {
            this.phase = 0;
        }
    }

    @Override
    public void setHeight(int height) {
        this.height = height;
    }

    @Override
    public int[] getSize() {
        int[] size = new int[2];
        size[0] = this.width;
        size[1] = this.height;
        return size;
    }

    @Override
    public void setX(int x) {
        this.originX = x;
    }

    @Override
    public void setY(int y) {
        this.originY = y;
    }
}
