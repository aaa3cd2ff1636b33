package unnamed;

public class TicketTitle extends SpriteWidget {
    public TicketTitle() {
    }

    @Override
    public void onInputEnd() {
        this.setTexture(TextureCache.getInstance().load("ticket_title.tex"));
        this.setSize(96.0F, 24.0F);
        // Bounds 0..1 map the whole texture onto the 96x24 sprite.
        this.setBounds(0.0F, 0.0F, 1.0F, 1.0F);
    }

    @Override
    public void release() {
        super.release();
    }
}
