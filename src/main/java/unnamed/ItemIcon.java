package unnamed;

/**
 * An item's icon with its name, and the quantity when showCount is set. A framed icon gets an
 * outline; a highlightable one is drawn brighter while selected.
 */
public class ItemIcon extends Component {
    public boolean highlightable = true;
    public boolean framed = true;
    private final int itemId;
    private final int quantity;
    private final boolean showCount;

    public ItemIcon(int itemId, int width, int height, int quantity, boolean showCount) {
        this.itemId = itemId;
        this.width = width;
        this.height = height;
        this.quantity = quantity;
        this.showCount = showCount;
        this.active = true;
        // The icon sheets, as the screens that show items load them (a second load does nothing).
        SpriteCache.loadTileSheets();
    }

    public ItemDef getItem() {
        return ItemCatalog.find(this.itemId);
    }

    @Override
    protected void draw(Graphics g) {
        ItemDef item = this.getItem();
        int alpha = this.highlightable && this.isSelected() ? 255 : this.getAlpha();
        int x = this.posX;
        if (item != null) {
            Border tile = SpriteCache.getTileFor(item);
            if (tile != null) {
                tile.posX = x;
                tile.posY = this.posY + (this.height - tile.getHeight()) / 2;
                tile.setAlpha(alpha);
                tile.render(g);
                x += tile.getWidth() + UiUtil.scale(2);
            }
            g.setColor(UiStyle.textColor(alpha));
            String text = this.showCount && this.quantity > 1 ? item.name + " x" + this.quantity : item.name;
            g.drawString(text, x, this.posY + (this.height - UiStyle.font.getHeight()) / 2 + UiStyle.font.getAscent());
        }
        if (this.framed) {
            g.setColor(UiStyle.lineColor(alpha));
            g.drawRect(this.posX, this.posY, this.width - 1, this.height - 1);
        }
    }
}
