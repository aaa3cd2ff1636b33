/*
 * A 190 by 40 list-row button that shows its label. When highlighted, it also shows a rating text
 * from ViewStrings table 22 at the right edge, with a "/" just before it. setRating picks the text
 * and colours, and drawContent places them each frame. setAlpha and release forward to both owned
 * labels.
 */
package unnamed;

public class RatingRow extends ButtonWidget {

    private TextLabel2[] labels;
    // When set, the "/" separator and the rating text are drawn.
    private boolean highlighted;
    // Rating value; picks the rating text and, at 100 or more, greys out the row label.
    private int rating;

    public RatingRow() {
        this.labels = new TextLabel2[2];

        for(int i = 0; i < this.labels.length; ++i) {
            TextLabel2 label = new TextLabel2();
            label.setAlignH(0);
            label.setAlignV(0);
            this.labels[i] = label;
        }

        this.highlighted = false;
        this.rating = 0;
        this.labels[0].setText("/");
        this.labels[0].setAlignH(2);
        this.labels[1].setAlignH(2);
    }

    @Override
    public void onInputEnd() {
        super.onInputEnd();
        this.setSize(190.0F, 40.0F);
    }

    public void setRating(boolean highlighted, int rating) {
        this.highlighted = highlighted;
        this.rating = rating;
        String[][] rawStrings = ViewStrings.getStrings(22);
        Color labelColor = new Color(255, 255, 255, 255);
        String ratingCategory;
        // A rating of 15 or less picks string 0, 16 to 40 string 1, and 41 to 69 string 2; these
        // stay white. A rating of 70 or more picks string 3 in colour (255, 16, 8). For example, a
        // rating of 50 gives string 2 in white.
        if(rating <= 15) {
            ratingCategory = rawStrings[0][0];
        } else if(rating <= 40) {
            ratingCategory = rawStrings[0][1];
        } else if(rating < 70) {
            ratingCategory = rawStrings[0][2];
        } else {
            ratingCategory = rawStrings[0][3];
            labelColor.setRgb(255, 16, 8);
        }

        this.labels[1].setText(ratingCategory);
        this.labels[1].setColor(labelColor.red, labelColor.green, labelColor.blue);
        // The row label is 255 only when the row is highlighted and the rating is under 100;
        // otherwise it is 137. For example, highlighted with 85 gives 255, and highlighted with
        // 100 gives 137.
        this.getLabel().setColor(this.highlighted && this.rating < 100 ? 255 : 137, this.highlighted && this.rating < 100 ? 255 : 137, this.highlighted && this.rating < 100 ? 255 : 137);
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
        Vec32 offset = this.getPositionRef();
        Vec2 size = this.getOffset();
        TextLabel2 labelRef;
        labelRef = this.getLabel();
        labelRef.setPosition(offset.x + size.x + 10.0F, offset.y + size.y + 12.0F);
        labelRef.draw(renderTarget);
        if(this.highlighted) {
            labelRef = this.labels[1];
            labelRef.setPosition(offset.x + size.x + this.getSize().x - 10.0F, offset.y + size.y + 12.0F);
            labelRef.draw(renderTarget);
            labelRef = this.labels[0];
            // The "/" ends where the rating text begins: the right edge minus 10 minus the width
            // of labels[1].
            labelRef.setPosition(offset.x + size.x + this.getSize().x - 10.0F - this.labels[1].getWidth(), offset.y + size.y + 12.0F);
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
