/*
 * Adapts a single component to the MenuController interface, building it in buildComponents from
 * settings gathered beforehand. The kind chosen at construction selects what is built: 0 gives a
 * text label from text, position, alignment and colour; 2 gives a linear layout of the children
 * gathered by setContent; 3 gives an animated sprite from intValue. The name and size setters must
 * run before buildComponents. The show, hide, position, refresh and readiness calls act on the
 * built child and so need it built first.
 */
package unnamed;

public class ConstLabel implements MenuController {
    public int alignment;
    public int fontStyle;
    public int intValue;
    private Component child;
    private final int kindText;
    private final int kindList;
    private final int kindAnimated;
    private int kind;
    private String text;
    private int x;
    private int y;
    private Object[] values;

    public ConstLabel(int kind2) {
        this.kindText = 0;
        this.kindList = 2;
        this.kindAnimated = 3;
        this.intValue = 0;
        this.kind = kind2;
        this.x = 0;
        this.y = 0;
        this.text = "";
        this.alignment = 2;
        this.values = null;
        this.fontStyle = Theme.WHITE;
        this.intValue = 0;
    }

    /**
     * Returns the target as a ConstLabel; for any other object, null included, it reports the
     * mismatch and returns null.
     */
    public static ConstLabel cast(Object target) {
        try {
            if (target instanceof ConstLabel) {
                return (ConstLabel) target;
            }
            throw new ClassCastException();
        } catch (ClassCastException ex) {
            ErrorReporter.report("ConstLabel.castConstLabel error", ex);
            return null;
        }
    }

    @Override
    public void buildComponents() {
        switch (this.kind) {
            case 0:
                this.child = new TextLabel(this.text, this.x, this.y);
                ((TextLabel) this.child).align = this.alignment;
                ((TextLabel) this.child).setSolidColor(this.fontStyle);
                return;
            case 2:
                this.child = new LinearLayout2(this.values, null);
                return;
            case 3:
                this.child = new AnimatedSprite(this.intValue, 0, this.alignment);
                return;
            default:
                return;
        }
    }

    @Override
    public void setWidth(int width) {
        this.x = width;
    }

    @Override
    public void setContent(Object value) {
        // Grows values by one slot per call, copying the old entries and appending the child of
        // value; two calls leave an array of length 2 in call order. The value must already be
        // built for its child to be non-null, and a value that is not a ConstLabel makes cast
        // return null, so the final line throws.
        Object[] expanded;
        if (this.values == null) {
            this.values = new Object[0];
        }
        if (this.values != null) {
            expanded = new Object[(this.values.length + 1)];
        } else {
            expanded = new Object[1];
        }
        int i = 0;
        while (i < this.values.length) {
            expanded[i] = this.values[i];
            i++;
        }
        expanded[i] = cast(value).getChild();
        this.values = expanded;
    }

    @Override
    public void setSizes(int[] values2) {
    }

    @Override
    public void setNames(String[] values2) {
        this.text = values2[0];
    }

    public Component getChild() {
        return this.child;
    }

    @Override
    public void setHeight(int height) {
        this.y = height;
    }

    @Override
    public void setMenuState(int prop) {
        switch (prop) {
            case 0:
                break;
            case 1:
                this.child.show();
                break;
            case 2:
                this.child.hide();
                break;
            default:
                throw new StateException("state:" + prop);
        }
    }

    @Override
    public int[] getSize() {
        int[] args = new int[2];
        args[0] = this.x;
        args[1] = this.y;
        return args;
    }

    @Override
    public void detach() {
        WorldScreen.instance.removeComponent(this.child);
    }

    @Override
    public void refresh() {
        // Only text labels are refreshed, pushing the current alignment, colour and text onto the
        // child built earlier.
        switch (this.kind) {
            case 0:
                ((TextLabel) this.child).align = this.alignment;
                ((TextLabel) this.child).setSolidColor(this.fontStyle);
                ((TextLabel) this.child).setText(this.text);
                return;
            default:
                return;
        }
    }

    @Override
    public Component getComponent() {
        return this.child;
    }

    @Override
    public Component getView() {
        return this.child;
    }

    @Override
    public boolean isReady() {
        // Readiness mirrors the child's active flag.
        return this.child.active;
    }

    @Override
    public void setX(int x2) {
        this.child.setX(x2);
    }

    @Override
    public void setY(int y2) {
        this.child.setY(y2);
    }
}
