/*
 * Supplies the arrow buttons for a toolbar. It builds and caches their images, creates up to four
 * bouncing button sprites, lays them out around an owner component, and keeps the shown sprites in
 * a list that it updates each frame. resolve builds the sprites chosen by a mask, onBatch shows
 * them and adds them to the list, onRemove hides them and takes them out, and onUpdate steps every
 * listed sprite. On platform type 3 the images are loaded from bitmap files; elsewhere they are
 * drawn at run time as a shaded box with the arrow from the panel border image on it.
 */
package unnamed;

import java.lang.reflect.Array;
import java.util.Enumeration;
import java.util.Vector;

public class ToolbarSkin extends ViewHandler {
    /**
     * Created by add on first use, so it stays null until a sprite is added and readers check for
     * that.
     */
    private Vector children;
    private Bitmap2[][] buttonImages;
    private Bitmap2[][] arrowImages;

    /**
     * Layers a gradient fill, a faint light band over the top quarter, two dark inset frames,
     * gradient lines just inside the top and bottom, and a light outer edge brightened along the
     * top and left. The one-pixel gradient line is a temporary image released before returning.
     */
    private Bitmap2 createButtonBackground(int width, int height) {
        Bitmap2 bg = Bitmap2.create(width, height);
        Graphics frag = bg.getGraphics();
        Bitmap2 ln = Bitmap2.create(width - 4, 1);
        Graphics gln = ln.getGraphics();
        TextUtil.drawGradientStops(ln, gln, new int[]{0x202020, 0x808080, 0x202020});
        gln.dispose();
        TextUtil.drawGradientFill(bg, frag, 0x80, 0x80, 0x80, 0x40, 0x40, 0x40);
        frag.setColor(Graphics.rgba(255, 255, 255, 32));
        frag.fillRect(4, 4, width - 4 - 4, height / 4);
        frag.setColor(Graphics.rgb(32, 32, 32));
        frag.drawRect(1, 1, (width - 1) - 2, (height - 1) - 2);
        frag.setColor(Graphics.rgb(64, 64, 64));
        frag.drawRect(2, 2, (width - 1) - 4, (height - 1) - 4);
        frag.drawImage(ln, 2, 2);
        frag.drawImage(ln, 2, height - 3);
        frag.setColor(Graphics.rgb(128, 128, 128));
        frag.drawRect(0, 0, width - 1, height - 1);
        frag.setColor(Graphics.rgb(160, 160, 160));
        frag.drawLine(0, 0, width - 1, 0);
        frag.drawLine(0, 0, 0, height - 1);
        ln.release();
        frag.dispose();
        return bg;
    }

    /**
     * Mode -1 leaves the background without an arrow; on platform type 3 a loaded file replaces
     * the drawn image.
     */
    private Bitmap2 createButtonImage(int width, int height, int mode) {
        if (Platform.getPlatformType() != 3) {
            Bitmap2 bg = createButtonBackground(width, height);
            drawArrow(bg, UiImages.panelBorder, mode);
            return bg;
        }
        return loadArrowImage(mode);
    }

    private void drawArrow(Bitmap2 target, Bitmap2 image, int mode) {
        if (mode != -1) {
            Graphics g = target.getGraphics();
            int h = 12;
            int w = 16;
            // modes 0 and 1 rotate the arrow, so its extents swap
            switch (mode) {
                case 0:
                    g.setTransform(4);
                    w = 12;
                    h = 16;
                    break;
                case 1:
                    g.setTransform(6);
                    w = 12;
                    h = 16;
                    break;
                case 2:
                    // Mode 2 applies transform 1; mode 3 and any other value leave the transform
                    // unset and keep the 16 by 12 box.
                    g.setTransform(1);
                    break;
            }
            // w and h only set the centring offset; the image itself is always passed at the
            // scaled 16 by 12 size.
            w = TextUtil.scaleX(w);
            h = TextUtil.scaleX(h);
            TextUtil.drawScaledImage(g, image, 0 + ((target.getWidth() - w) / 2), 0 + ((target.getHeight() - h) / 2), TextUtil.scaleX(16), TextUtil.scaleX(12), 0, 0, 16, 12, 16, 12);
            g.dispose();
        }
    }

    private Bitmap2 loadArrowImage(int direction) {
        // Directions 0, 1 and 2 pick the _u, _d and _l files; any other direction, 3 included,
        // loads the base file.
        return GameLoop.instance.loadBitmap("ui/img/502" + (direction == 0 ? "_u" : direction == 1 ? "_d" : direction == 2 ? "_l" : ""));
    }

    @Override
    public void onUpdate() {
        if (this.children == null || this.children.size() <= 0) {
            return;
        }
        for (Enumeration i = this.children.elements(); i.hasMoreElements(); ) {
            ((BounceSprite) i.nextElement()).update();
        }
    }

    @Override
    public void onEvent(BounceSprite e) {
        if (this.children != null) {
            // Repeats until no copy remains, so a sprite added more than once is fully removed.
            while (this.children.removeElement(e)) {
            }
        }
    }

    @Override
    public void onRender(Graphics graphics) {
        BurstRenderer.drawBursts(graphics);
    }

    @Override
    public void onBatch(BounceSprite[] events) {
        if (events != null) {
            for (int i = 0; i < events.length; i++) {
                events[i].show();
                add(events[i]);
            }
        }
    }

    @Override
    public BounceSprite[] resolve(boolean[] mask, int[][] offsets, int mode, Component owner) {
        // Positions 0 to 3 of all match the mask positions, and count tracks how many are built so
        // the result holds only those.
        BounceSprite[] all = new BounceSprite[4];
        int count = 0;
        int iconSize = TextUtil.scaleX(28);
        // The images are built once and cached. Every button gets a tinted copy of its own image
        // as its second image.
        if (this.buttonImages == null) {
            this.buttonImages = (Bitmap2[][]) Array.newInstance(Bitmap2.class, new int[]{4, 2});
            for (int i = 0; i < this.buttonImages.length; i++) {
                this.buttonImages[i][0] = createButtonImage(iconSize, iconSize, i);
                if (i == 0) {
                    this.buttonImages[i][1] = TextUtil.tintCopy(this.buttonImages[i][0], 0x80FFFF);
                } else {
                    this.buttonImages[i][1] = TextUtil.tintCopy(this.buttonImages[i][0], 0x80FFFF);
                }
            }
        }
        for (int i = 0; i < all.length; i++) {
            if (mask[i]) {
                // Mask positions 0, 1, 2 and 3 become sprite types 17, 19, 16 and 18, which
                // createSprite maps back to the up, down, left and right arrows, matching the
                // image built for each position.
                switch (i) {
                    case 0:
                        all[i] = GameLoop.getModuleCache().createBounceSpriteFromBitmaps(17, this.buttonImages[i]);
                        break;
                    case 1:
                        all[i] = GameLoop.getModuleCache().createBounceSpriteFromBitmaps(19, this.buttonImages[i]);
                        break;
                    case 2:
                        all[i] = GameLoop.getModuleCache().createBounceSpriteFromBitmaps(16, this.buttonImages[i]);
                        break;
                    case 3:
                        all[i] = GameLoop.getModuleCache().createBounceSpriteFromBitmaps(18, this.buttonImages[i]);
                        break;
                }
                all[i].width = iconSize;
                all[i].height = iconSize;
                // Each margin is half the leftover space; it is zero here because the images were
                // built at iconSize.
                all[i].marginRight = (all[i].width - this.buttonImages[i][0].getWidth()) / 2;
                all[i].marginLeft = (all[i].height - this.buttonImages[i][0].getHeight()) / 2;
                all[i].setHitArea(0, 0, all[i].width, all[i].height);
                all[i].layout();
                count++;
            }
        }
        // an owner that is empty or covers the whole screen gets a bottom bar, others get buttons beside it
        if (mode == 0) {
            // A null owner picks mode 1, whose layout is then skipped, leaving positions to the
            // offsets.
            if (owner == null || ((owner.getWidth() > 0 || owner.getHeight() > 0) && (owner.getWidth() < Screen2.getWidth() || owner.getHeight() < Screen2.getHeight()))) {
                mode = 1;
            } else {
                mode = 2;
            }
        }
        if (mode == 2) {
            // scale is the top edge of the bar, centring each button in a 40-unit strip at the
            // bottom of the screen; with iconSize 28 it is screen height minus 34.
            int scale = Screen2.getHeight() - (40 - iconSize) / 2 - iconSize;
            int cx = 0;
            int sep = 0;
            // The bar runs left, up, down, right. gap is indexed by bar position, so a button is
            // preceded by 8, 4 or 8 units only when an earlier one was placed.
            int[] reorder = {2, 0, 1, 3};
            int[] gap = {0, 8, 4, 8};
            for (int i = 0; i < all.length; i++) {
                if (mask[reorder[i]]) {
                    cx += sep != 0 ? gap[i] : 0;
                    all[reorder[i]].setPosition(cx, scale);
                    cx += all[reorder[i]].width;
                    sep = 1;
                }
            }
            // cx is now the row's width, so shifting every sprite by half the remaining screen
            // width centres the row.
            int offset = (Screen2.getWidth() - cx) / 2;
            for (int i = 0; i < all.length; i++) {
                if (mask[i]) {
                    all[i].posX += offset;
                }
            }
        } else if (mode == 1 && owner != null) {
            int w = owner.getWidth();
            int h = owner.getHeight();
            // Up and down sit 2 units right of the owner, at its top and bottom edges; left and
            // right sit 2 units below it, on either side of its centre.
            int x = w + 2;
            if (mask[0]) {
                all[0].setPosition(x, 0);
            }
            if (mask[1]) {
                all[1].setPosition(x, h - all[1].height);
            }
            // If up and down overlap, a SelectionList with a tooltip keeps down at the bottom and
            // puts up just above it; otherwise down starts at the owner's mid-height and up sits 2
            // units above it.
            if (mask[0] && mask[1] && all[0].posY + all[0].height > all[1].posY) {
                if ((owner instanceof SelectionList) && ((SelectionList) owner).tooltip != null) {
                    all[0].posY = (all[1].posY - 2) - all[0].height;
                } else {
                    all[1].posY = (h + 2) / 2;
                    all[0].posY = (all[1].posY - all[0].height) - 2;
                }
            }
            int y = h + 2;
            int cx = w / 2;
            if (mask[2]) {
                all[2].setPosition((cx - 2) - all[2].width, y);
            }
            if (mask[3]) {
                all[3].setPosition(cx + 2, y);
            }
            for (int i = 0; i < all.length; i++) {
                if (mask[i]) {
                    // Only the beside-owner layout sets these two flags; the bar layout leaves
                    // them unset.
                    all[i].relativePos = true;
                    all[i].fitToScreen = true;
                }
            }
        }
        // Caller offsets override any layout for the slots they give, read as x then y.
        for (int i = 0; i < all.length; i++) {
            if (mask[i] && offsets != null && offsets[i] != null) {
                all[i].setPosition(offsets[i][0], offsets[i][1]);
            }
        }
        // Packs the built sprites in mask order; with mask {true, false, true, false} the result
        // is the up sprite and then the left sprite.
        BounceSprite[] filtered = new BounceSprite[count];
        int idx = 0;
        for (int i = 0; i < all.length; i++) {
            if (mask[i]) {
                filtered[idx] = all[i];
                idx++;
            }
        }
        return filtered;
    }

    /**
     * An arrow button image of the given size. Keys 16 to 19 are the same arrows as the sprite
     * types in resolve: left, up, right and down.
     */
    @Override
    public Bitmap2 createSprite(int key, int width, int height) {
        // Key 17 gives index 1 and arrow mode 0, the up arrow; keys outside 16 to 19 throw
        // ArrayIndexOutOfBoundsException.
        return createButtonImage(width, height, new int[]{2, 0, 3, 1}[key - 16]);
    }

    @Override
    public Bitmap2[] getSlots(int slot) {
        // Builds the bare arrow pair for each slot on first request and reuses it afterwards.
        // Slots follow the arrow modes 0 up, 1 down, 2 left and 3 right; a slot above 3 throws.
        int w = 16;
        int h = 12;
        if (this.arrowImages == null) {
            this.arrowImages = new Bitmap2[4][];
        }
        if (this.arrowImages[slot] == null) {
            this.arrowImages[slot] = new Bitmap2[2];
            // Up and down arrows are rotated, so their box is 12 wide and 16 high.
            if (slot == 0 || slot == 1) {
                w = 12;
                h = 16;
            }
            w = TextUtil.scaleX(w);
            h = TextUtil.scaleX(h);
            Bitmap2 img;
            if (Platform.getPlatformType() != 3) {
                img = Bitmap2.create(w, h);
                drawArrow(img, UiImages.panelBorder, slot);
                // With no button background drawn, the image uses Theme.GREEN as its key colour
                // with transparency on.
                img.setKeyColor(Theme.GREEN);
                img.setTransparent(true);
            } else {
                img = loadArrowImage(slot);
            }
            this.arrowImages[slot][0] = img;
            // As for the full buttons, the second image is the 0x80FFFF tinted copy.
            this.arrowImages[slot][1] = TextUtil.tintCopy(img, 0x80FFFF);
        }
        return this.arrowImages[slot];
    }

    public void add(BounceSprite child) {
        if (this.children == null) {
            this.children = new Vector();
        }
        this.children.addElement(child);
    }

    @Override
    public void onRemove(BounceSprite[] targets) {
        if (targets != null) {
            for (int i = 0; i < targets.length; i++) {
                targets[i].hide();
                onEvent(targets[i]);
            }
        }
    }
}
