/*
 * Draws one line of text as a textured quad and rebuilds the text texture lazily. setText marks
 * the label dirty when the string changes. The next draw then has the widget render the text into
 * the layout texture, sizes the quad from that texture and the widget's alpha, and applies the
 * alignment offset. Alignment setters recompute the offset at once from the last measured size,
 * and clearLayout frees the texture so the next draw rebuilds it.
 */
package unnamed;

public class TextLabel2 {

    private String text;
    private Texture layout;
    private Vec2 position;
    private Color color;
    private int alignH;
    private int alignV;
    private Vec2 offset;
    private Vec2 innerSize;
    private Vec2 fullSize;
    private float opacity;
    private boolean dirty;

    public TextLabel2() {
        text = "";
        layout = new Texture();
        position = new Vec2(0.0f, 0.0f);
        color = new Color(255, 255, 255, 255);
        alignH = 0;
        alignV = 0;
        offset = new Vec2(0.0f, 0.0f);
        innerSize = new Vec2(0.0f, 0.0f);
        fullSize = new Vec2(0.0f, 0.0f);
        opacity = 0.0f;
        dirty = false;
    }

    /**
     * Alignment 0 anchors at position, 1 centres on it and 2 ends at it; other values leave the
     * previous offset. For example, innerSize.x of 100 with alignH 1 gives offset.x of -50.
     */
    private void updateOffset() {
        if (alignH == 0) {
            offset.x = 0.0f;
        }
        else
        if (alignH == 1) {
            offset.x = 0.0f - (innerSize.x * 0.5f);
        }
        else
        if (alignH == 2) {
            offset.x = 0.0f - innerSize.x;
        }

        if (alignV == 0) {
            offset.y = 0.0f;
        }
        else
        if (alignV == 1) {
            offset.y = 0.0f - (innerSize.y * 0.5f);
        }
        else
        if (alignV == 2) {
            offset.y = 0.0f - innerSize.y;
        }
    }

    /**
     * The inner size is the texture size minus 4, while the full size is the whole texture; both
     * are scaled by alpha. For example, a 68-pixel-wide texture at alpha 0.5 gives an inner width
     * of 32 and a full width of 34. Returns false, leaving the old sizes, if the widget produced
     * no texture.
     */
    protected boolean updateLayout(Widget2 widget) {
        layout.release();
        widget.loadTexture(text, layout);

        if (!layout.isCreated()) {
            return false;
        }

        float alpha = widget.getAlpha();
        innerSize.x = (layout.getWidth() - 4) * alpha;
        innerSize.y = (layout.getHeight() - 4) * alpha;
        fullSize.x = layout.getWidth() * alpha;
        fullSize.y = layout.getHeight() * alpha;
        opacity = alpha * widget.getZOrder();
        updateOffset();

        return true;
    }

    /**
     * When the rebuild fails, dirty stays set and nothing is drawn, so the rebuild is retried on
     * the next draw.
     */
    public void draw(Widget2 widget) {
        if (dirty) {
            if (!updateLayout(widget)) {
                return;
            }
            dirty = false;
        }
        renderSprite(widget);
    }

    /**
     * The corner is truncated to whole pixels. The quad uses the full texture size and the whole
     * texture range 0 to 1, tinted by the packed colour.
     */
    protected void renderSprite(Widget2 widget) {
        layout.bind(0);
        widget.drawQuad(
            (int) (position.x + offset.x),
            (int) (position.y + offset.y),
            fullSize.x, fullSize.y,
            0.0f, 0.0f, 1.0f, 1.0f,
            color.toPacked()
        );
        layout.unbind(0);
    }

    /**
     * Null is treated as empty text. Only a real change marks the label dirty, so repeatedly
     * setting the same text costs no rebuild.
     */
    public void setText(String newText) {
        if (newText == null) {
            newText = "";
        }
        if (!text.equals(newText)) {
            dirty = true;
        }
        text = newText;
    }

    public void setPosition(float x, float y) {
        position.x = x;
        position.y = y;
    }

    public void setColor(int r, int g, int b) {
        color.setRgb(r, g, b);
    }

    public void setAlpha(int alpha) {
        color.alpha = alpha;
    }

    public int getAlignH() {
        return alignH;
    }

    /**
     * Before the first layout innerSize is zero, so the offset stays zero until updateLayout
     * measures the text.
     */
    public void setAlignH(int alignH) {
        if (this.alignH != alignH) {
            this.alignH = alignH;
            updateOffset();
        }
    }

    public int getAlignV() {
        return alignV;
    }

    public void setAlignV(int alignV) {
        if (this.alignV != alignV) {
            this.alignV = alignV;
            updateOffset();
        }
    }

    public void clearLayout() {
        layout.release();
        dirty = true;
    }

    /**
     * Inner width truncated to int; it is 0 until a layout has been built.
     */
    public int getWidth() {
        return (int) innerSize.x;
    }

    protected Vec2 getPosition() {
        return position;
    }

    protected Color getColor() {
        return color;
    }

    protected Vec2 getOffset() {
        return offset;
    }

    protected Vec2 getFullSize() {
        return fullSize;
    }

    protected Texture getLayout() {
        return layout;
    }

    protected float getOpacity() {
        return opacity;
    }
}
