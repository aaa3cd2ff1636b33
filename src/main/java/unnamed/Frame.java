/*
 * One nine-patch piece: draw offset and size, texture region in normalized UVs, tint (opaque white
 * by default) and visibility.
 */
package unnamed;

public class Frame {
    public Vec2 offset = new Vec2(0.0F, 0.0F);
    public Vec2 size = new Vec2(0.0F, 0.0F);
    public Vec2 uvOrigin = new Vec2(0.0F, 0.0F);
    public Vec2 uvSize = new Vec2(0.0F, 0.0F);
    public Color color = new Color(255, 255, 255, 255);
    public int flags = 0;
    public Texture texture = null;
    public boolean visible = true;

    public Frame() {
    }
}
