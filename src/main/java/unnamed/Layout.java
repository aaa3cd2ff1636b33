package unnamed;

import android.widget.LinearLayout;

/**
 * Box of script-made views laid out in a row (orientation 0) or a column (1). width and height
 * fix its size in pixels; 0 lets it wrap its content.
 */
public class Layout extends LinearLayout {
    public int width;
    public int height;

    public Layout(int orientation) {
        super(AndroidDojaSystem.activity);
        setOrientation(orientation == 0 ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        if (this.width > 0) {
            widthSpec = MeasureSpec.makeMeasureSpec(this.width, MeasureSpec.EXACTLY);
        }
        if (this.height > 0) {
            heightSpec = MeasureSpec.makeMeasureSpec(this.height, MeasureSpec.EXACTLY);
        }
        super.onMeasure(widthSpec, heightSpec);
    }
}
