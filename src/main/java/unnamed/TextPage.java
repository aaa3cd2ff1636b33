package unnamed;

/**
 * Cache of rendered text images. A page keeps up to capacity strings; the oldest is dropped when
 * a new one does not fit. width is the widest text the page is meant for, in screen units, and
 * height the pixel scale of the surface it serves.
 */
public class TextPage {
    private final int capacity;
    private final int width;
    private final int height;
    private final String[] texts;
    private final Font[] fonts;
    private final Bitmap2[] images;
    // index of the slot filled next; slots are reused in the order they were filled
    private int next;

    public TextPage(int capacity, int width, int height) {
        this.capacity = capacity;
        this.width = width;
        this.height = height;
        this.texts = new String[capacity];
        this.fonts = new Font[capacity];
        this.images = new Bitmap2[capacity];
    }

    public int getWidth() {
        return this.width;
    }

    public int getHeight() {
        return this.height;
    }

    /**
     * The cached image of text in font, or null.
     */
    public Bitmap2 lookup(String text, Font font) {
        for (int i = 0; i < this.capacity; i++) {
            if (this.images[i] != null && this.fonts[i] == font && text.equals(this.texts[i])) {
                return this.images[i];
            }
        }
        return null;
    }

    /**
     * Draws text in white on a clear image and caches it in place of the oldest entry.
     */
    public Bitmap2 render(String text, Font font) {
        int textWidth = Math.max(1, font.stringWidth(text));
        int textHeight = Math.max(1, font.getHeight());
        Bitmap2 image = Bitmap2.create(textWidth, textHeight);
        Graphics g = image.getGraphics();
        g.setFont(font);
        g.setColor(Graphics.rgb(255, 255, 255));
        g.drawString(text, 0, font.getAscent());
        g.dispose();
        if (this.images[this.next] != null) {
            this.images[this.next].release();
        }
        this.texts[this.next] = text;
        this.fonts[this.next] = font;
        this.images[this.next] = image;
        this.next = (this.next + 1) % this.capacity;
        return image;
    }
}
