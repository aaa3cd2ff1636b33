/*
 * A 190 by 40 list-row button that draws its own label at the left. When a Creature is set, it
 * also draws the creature's level at the right edge with a caption placed just before it.
 * setCharacter fills the texts, and drawContent places them each frame. setAlpha and release
 * forward to every owned label.
 */
package unnamed;

public class CharacterInfoRow extends ButtonWidget {

    private TextLabel2[] labels;
    private Creature character;

    public CharacterInfoRow() {
        this.labels = new TextLabel2[3];

        for(int i = 0; i < this.labels.length; ++i) {
            TextLabel2 newLabel = new TextLabel2();
            newLabel.setAlignH(0);
            newLabel.setAlignV(0);
            this.labels[i] = newLabel;
        }

        this.character = null;
        // The caption is message 460 followed by a space. It stays fixed, and it is drawn only
        // while a creature is set.
        this.labels[0].setText(MessageLog.getMessage(460) + " ");
        this.labels[0].setAlignH(2);
        this.labels[1].setAlignH(2);
        this.labels[2].setAlignH(2);
    }

    @Override
    public void onInputEnd() {
        super.onInputEnd();
        this.setSize(190.0F, 40.0F);
    }

    /**
     * Passing null keeps the old texts but makes drawContent skip them. The job text comes from
     * GameConfig.instance.jobNames indexed by pendingAction, which must be a valid index.
     */
    public void setCharacter(Creature character) {
        this.character = character;
        if(this.character != null) {
            this.labels[1].setText(Integer.toString(this.character.level));
            this.labels[2].setText(GameConfig.instance.jobNames[this.character.pendingAction]);
        }

    }

    @Override
    public void release() {
        for(int i = 0; i < this.labels.length; ++i) {
            this.labels[i].clearLayout();
        }

        super.release();
    }

    @Override
    protected void drawContent(Widget2 renderTarget) {
        Vec32 position = this.getPositionRef();
        Vec2 size = this.getOffset();
        TextLabel2 labelRef;
        labelRef = this.getLabel();
        labelRef.setPosition(position.x + size.x + 10.0F, position.y + size.y + 12.0F);
        labelRef.draw(renderTarget);

        // Right-aligned value with its caption placed just left of it.
        if(this.character != null) {
            labelRef = this.labels[1];
            labelRef.setPosition(position.x + size.x + this.getSize().x - 10.0F, position.y + size.y + 12.0F);
            labelRef.draw(renderTarget);
            labelRef = this.labels[0];
            // The caption's right edge sits where the value's left edge lands: the row's right
            // edge minus 10 minus the value's width. For example, a value 30 pixels wide puts the
            // caption's right edge 40 left of the row edge.
            labelRef.setPosition(position.x + size.x + this.getSize().x - 10.0F - this.labels[1].getWidth(), position.y + size.y + 12.0F);
            labelRef.draw(renderTarget);
        }

    }

    @Override
    public void setAlpha(int alpha) {
        super.setAlpha(alpha);

        for(int i = 0; i < this.labels.length; ++i) {
            this.labels[i].setAlpha(alpha);
        }

    }
}
