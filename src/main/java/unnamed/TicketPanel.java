/*
 * A ticket made of a TicketBase background, a TicketTitle drawn 14 pixels above it and two centred
 * RichText labels. onInputEnd creates every child. setSize, the text setters, render and setAlpha
 * use the children without null checks, so onInputEnd must run first.
 */
package unnamed;

public class TicketPanel extends SpriteWidget {


    private TextLabel2[] slots;
    private TicketBase ticketBase;
    private TicketTitle ticketTitle;

    public TicketPanel() {
        this.ticketBase = null;
        this.ticketTitle = null;
    }

    @Override
    public void onInputEnd() {
        this.ticketBase = new TicketBase();
        this.ticketBase.onInputEnd();
        this.ticketTitle = new TicketTitle();
        this.ticketTitle.onInputEnd();
        this.slots = new TextLabel2[2];

        for(int i = 0; i < this.slots.length; ++i) {
            TextLabel2 newLabel = new RichText();
            newLabel.setAlignH(1);
            newLabel.setAlignV(2);
            this.slots[i] = newLabel;
        }

        // The overridden setSize forwards to ticketBase, so it must come after ticketBase is
        // created.
        this.setSize(200.0F, 88.0F);
    }

    @Override
    public void setSize(float width, float height) {
        super.setSize(width, height);
        this.ticketBase.setSize(width, height);
    }

    public void setFirstText(String text) {
        this.slots[0].setText(text);
    }

    @Override
    protected void render(Widget2 renderTarget) {
        Vec32 offset = this.getPositionRef();
        Vec2 size = this.getSize();
        // The labels centre 10 pixels left of the middle. The first sits 20 below the vertical
        // centre and the second 14 above it. For example, at 200 by 88 they sit 90 across and 64
        // and 30 down.
        float halfWidth = size.x * 0.5F - 10.0F;
        float halfHeight = size.y * 0.5F;
        this.ticketBase.setPosition(offset.x, offset.y, 0.0F);
        this.ticketBase.draw(renderTarget);
        this.ticketTitle.setPosition(offset.x, offset.y - 14.0F, 0.0F);
        this.ticketTitle.draw(renderTarget);
        TextLabel2 labelRef;
        labelRef = this.slots[0];
        labelRef.setPosition(offset.x + halfWidth, offset.y + halfHeight + 20.0F);
        labelRef.draw(renderTarget);
        labelRef = this.slots[1];
        labelRef.setPosition(halfWidth + offset.x, offset.y + halfHeight - 14.0F);
        labelRef.draw(renderTarget);
    }

    @Override
    public void release() {
        int i;
        // Each child is null-checked, so release also works before onInputEnd or when called
        // twice.
        if(this.slots != null) {
            for(i = 0; i < this.slots.length; ++i) {
                this.slots[i].clearLayout();
                this.slots[i] = null;
            }

            this.slots = null;
        }

        if(this.ticketTitle != null) {
            this.ticketTitle.release();
            this.ticketTitle = null;
        }

        if(this.ticketBase != null) {
            this.ticketBase.release();
            this.ticketBase = null;
        }

        super.release();
    }

    public void setSecondText(String text) {
        this.slots[1].setText(text);
    }

    @Override
    public void setAlpha(int alpha) {
        super.setAlpha(alpha);
        this.ticketBase.setAlpha(alpha);
        this.ticketTitle.setAlpha(alpha);

        for(int i = 0; i < this.slots.length; ++i) {
            this.slots[i].setAlpha(alpha);
        }

    }
}
