package unnamed;

/**
 * Lines of information shown as the body of a dialog, one under the other in the default font.
 */
public class InfoContent extends Component {
    private String[] lines;

    public InfoContent(String[] lines) {
        this.lines = lines;
        int textWidth = 0;
        for (int i = 0; i < lines.length; i++) {
            textWidth = Math.max(textWidth, Theme.defaultFont.stringWidth(lines[i]));
        }
        this.width = textWidth;
        this.height = lines.length * (Theme.defaultFont.getHeight() + 1);
        this.active = true;
    }

    @Override
    protected void draw(Graphics g) {
        g.setColor(Theme.WHITE);
        int y = this.posY + Theme.defaultFont.getAscent();
        for (int i = 0; i < this.lines.length; i++) {
            g.drawString(this.lines[i], this.posX, y);
            y += Theme.defaultFont.getHeight() + 1;
        }
    }
}
