package unnamed;

/**
 * Container that opens and closes with a timed transition and tells its listeners about actions.
 * State 0 is steady, 1 opening and 2 closing. Each transition has an effect: -1 none, 0 (the
 * default) and 6 and above only fade, 1 to 4 slide in from the left, right, top or bottom by arg
 * scaled units (0 slides by the own size), 5 grows the frame with the content hidden. When a
 * close ends the widget goes inactive and fires event 5. anchorX/anchorY is the resting position,
 * also known as left/top, originX/originY, baseX/baseY, x/y and screenX/screenY; writing any of
 * them moves the widget, and writing posX/posY directly works as well. The names are brought back
 * in step each time the widget is drawn. It starts hidden; its children are drawn with it and take
 * its input while one of them is selected.
 */
public abstract class ActionWidget extends ComponentContainer implements UiComponent {
    public int anchorX;
    public int anchorY;
    public int left;
    public int top;
    public int originX;
    public int originY;
    public int baseX;
    public int baseY;
    public int x;
    public int y;
    public int screenX;
    public int screenY;
    /**
     * Frame drawn around the widget by subclasses that have one.
     */
    protected EquipFrame frame;
    protected Placement painter;
    private int syncedX;
    private int syncedY;
    private int state;
    private int elapsed;
    private int duration;
    private int openEffect;
    private int openArg;
    private int closeEffect;
    private int closeArg;
    // left, right, top and bottom edges that move while the frame grows (effect 5)
    private boolean[] directions;
    // the window this one was opened in; it is taken out of it when closed
    private DialogOwner owner;
    private boolean paused;
    // children with a higher layer are drawn over those with a lower one
    private int layer;
    /**
     * Whether the frame is painted behind the content; a menu leaves it off while a panel it
     * opened stands beside it.
     */
    public boolean backdropShown = true;
    /**
     * Set by a menu once its rows are brought up to date and it may be used.
     */
    public boolean menuReady;
    /**
     * Set on widgets whose content is longer than they are and can be scrolled.
     */
    public boolean scrollable;
    /**
     * Whether the widget reads keys; a menu that touches drive leaves it off.
     */
    public boolean interactive = true;
    /**
     * How far right of anchorX the widget is drawn; a panel moves aside with it, its resting place kept.
     */
    public int relX;

    private boolean drawnSinceOpen = true;
    // shown by startAnimation and not yet given the input by its owner: it cannot be selected
    private boolean waiting;
    // put away by deactivate; activate opens it again
    private boolean deactivated;
    // closed by dismiss, without event 5 yet: a later hide tells it
    private boolean quietClose;

    public ActionWidget() {
        this.duration = 0;
        this.openEffect = 0;
        this.closeEffect = 0;
        this.directions = new boolean[]{true, true, true, true};
        this.active = false;
    }

    /**
     * Fills out with {x, y, width, height} of the area a frame should cover, relative to the
     * component's position. While an ActionWidget grows or shrinks with effect 5 the area is
     * scaled around its centre along the edges chosen by setDirections.
     */
    public static void computeInsets(int[] out, Component component) {
        out[0] = 0;
        out[1] = 0;
        out[2] = component.getWidth();
        out[3] = component.getHeight();
        if (component instanceof ActionWidget) {
            ActionWidget widget = (ActionWidget) component;
            int state = widget.getState();
            if (state == 1 && widget.openEffect == 5 || state == 2 && widget.closeEffect == 5) {
                int progress = widget.getProgress();
                if (widget.directions[0] || widget.directions[1]) {
                    int w = out[2] * progress / 100;
                    out[0] = widget.directions[0] ? (widget.directions[1] ? (out[2] - w) / 2 : out[2] - w) : 0;
                    out[2] = w;
                }
                if (widget.directions[2] || widget.directions[3]) {
                    int h = out[3] * progress / 100;
                    out[1] = widget.directions[2] ? (widget.directions[3] ? (out[3] - h) / 2 : out[3] - h) : 0;
                    out[3] = h;
                }
            }
        }
    }

    public static void computeBounds(int[] out, Component component) {
        computeInsets(out, component);
    }

    /**
     * 0 to 100: how far the widget is shown. Steady gives 100.
     */
    protected int getProgress() {
        if (this.state == 0 || this.duration <= 0) {
            return 100;
        }
        int done = this.elapsed >= this.duration ? 100 : this.elapsed * 100 / this.duration;
        return this.state == 1 ? done : 100 - done;
    }

    protected int getState() {
        return this.state;
    }

    protected int getPhase() {
        return getState();
    }

    protected int getMode() {
        return getState();
    }

    protected int getTransitionState() {
        return getState();
    }

    protected int getTransition() {
        return getState();
    }

    protected int getElapsed() {
        return this.elapsed;
    }

    protected int getDuration() {
        return this.duration;
    }

    protected int getRange() {
        return this.duration;
    }

    public void setTransitionTime(int ms) {
        this.duration = ms;
    }

    public void setDuration(int ms) {
        setTransitionTime(ms);
    }

    public void setDelay(int ms) {
        setTransitionTime(ms);
    }

    public void setHoldTime(int ms) {
        setTransitionTime(ms);
    }

    public void setInputDelay(int ms) {
        setTransitionTime(ms);
    }

    public void setFadeTime(int ms) {
        setTransitionTime(ms);
    }

    public void setMaxWidth(int ms) {
        setTransitionTime(ms);
    }

    /**
     * Sets the open effect and its argument and the close effect and its argument.
     */
    public void setInsets(int openEffect, int openArg, int closeEffect, int closeArg) {
        this.openEffect = openEffect;
        this.openArg = openArg;
        this.closeEffect = closeEffect;
        this.closeArg = closeArg;
    }

    public void setPadding(int openEffect, int openArg, int closeEffect, int closeArg) {
        setInsets(openEffect, openArg, closeEffect, closeArg);
    }

    public void setBounds(int openEffect, int openArg, int closeEffect, int closeArg) {
        setInsets(openEffect, openArg, closeEffect, closeArg);
    }

    public void setMargins(int openEffect, int openArg, int closeEffect, int closeArg) {
        setInsets(openEffect, openArg, closeEffect, closeArg);
    }

    public void setLayout(int openEffect, int openArg, int closeEffect, int closeArg) {
        setInsets(openEffect, openArg, closeEffect, closeArg);
    }

    public void setMargin(int openEffect, int openArg, int closeEffect, int closeArg) {
        setInsets(openEffect, openArg, closeEffect, closeArg);
    }

    /**
     * The same effect for opening and closing.
     */
    public void setMargins(int effect, int arg) {
        setInsets(effect, arg, effect, arg);
    }

    public int getOpenEffect() {
        return this.openEffect;
    }

    public int getCloseEffect() {
        return this.closeEffect;
    }

    public int getFirstValue() {
        return this.openEffect;
    }

    public int getSecondValue() {
        return this.closeEffect;
    }

    public int getInputMode() {
        return this.openEffect;
    }

    public int getLayoutMode() {
        return this.closeEffect;
    }

    public void setDirections(boolean[] edges) {
        this.directions = edges;
    }

    public void setBorderSides(boolean[] edges) {
        setDirections(edges);
    }

    /**
     * Scales value by the transition progress: 0 at the start of an open, value when steady.
     */
    protected int fadeAlpha(int value) {
        return value * getProgress() / 100;
    }

    protected int getAlpha(int value) {
        return fadeAlpha(value);
    }

    protected int fadeValue(int value) {
        return fadeAlpha(value);
    }

    protected int applyAlpha(int value) {
        return fadeAlpha(value);
    }

    protected int scaleAlpha(int value) {
        return fadeAlpha(value);
    }

    protected int getFadeAlpha(int value) {
        return fadeAlpha(value);
    }

    protected int getFadedAlpha(int value) {
        return fadeAlpha(value);
    }

    protected int computeAlpha(int value) {
        return fadeAlpha(value);
    }

    protected int applyFade(int value) {
        return fadeAlpha(value);
    }

    protected int adjustAlpha(int value) {
        return fadeAlpha(value);
    }

    protected int getAlphaValue(int value) {
        return fadeAlpha(value);
    }

    protected int withAlpha(int value) {
        return fadeAlpha(value);
    }

    /**
     * Moves the resting position and the drawn position together.
     */
    public void setPosition(int newX, int newY) {
        this.setAnchor(newX, newY);
        setX(newX);
        setY(newY);
    }

    private void setAnchor(int newX, int newY) {
        this.anchorX = this.left = this.originX = this.baseX = this.x = this.screenX = this.syncedX = this.posX = newX;
        this.anchorY = this.top = this.originY = this.baseY = this.y = this.screenY = this.syncedY = this.posY = newY;
    }

    /**
     * A changed position name moves the drawn position to it; otherwise the names follow posX and
     * posY.
     */
    protected void syncPosition() {
        int newX = this.anchorX != this.syncedX ? this.anchorX : this.left != this.syncedX ? this.left
                : this.originX != this.syncedX ? this.originX : this.baseX != this.syncedX ? this.baseX
                : this.x != this.syncedX ? this.x : this.screenX != this.syncedX ? this.screenX : this.posX;
        int newY = this.anchorY != this.syncedY ? this.anchorY : this.top != this.syncedY ? this.top
                : this.originY != this.syncedY ? this.originY : this.baseY != this.syncedY ? this.baseY
                : this.y != this.syncedY ? this.y : this.screenY != this.syncedY ? this.screenY : this.posY;
        this.setAnchor(newX, newY);
    }

    /**
     * Sizes the widget to enclose its component children, measured from its own position.
     */
    public void layout() {
        int right = 0;
        int bottom = 0;
        for (int i = 0; i < this.childCount; i++) {
            Component c = this.children[i];
            right = Math.max(right, c.posX - this.posX + c.getWidth());
            bottom = Math.max(bottom, c.posY - this.posY + c.getHeight());
        }
        if (right > 0 && bottom > 0) {
            this.width = right;
            this.height = bottom;
        }
    }

    public void setStyle(Placement style) {
        setRenderer(style);
    }

    /**
     * A paused widget keeps its transition where it is and takes no input.
     */
    public void pause() {
        this.paused = true;
    }

    public void resume() {
        this.paused = false;
    }

    private void beginTransition(int newState) {
        // Event 15: the widget begins to close; an opening one tells event 14 once it is drawn.
        if (newState == 1) {
            this.drawnSinceOpen = false;
        } else {
            notifyListeners(15, 0);
        }
        int effect = newState == 1 ? this.openEffect : this.closeEffect;
        // An open runs even before its duration is set, as screens set it after showing.
        if ((this.duration > 0 || newState == 1) && effect >= 0) {
            this.state = newState;
            this.elapsed = 0;
        } else {
            this.state = 0;
            if (newState == 2) {
                finishClose();
            }
        }
    }

    private void finishClose() {
        this.state = 0;
        super.hide();
        if (this.owner != null) {
            this.owner.removeChild(this);
            this.owner = null;
        }
        onClose();
        onExit();
        onHide();
        if (!this.quietClose) {
            notifyListeners(5, 0);
        }
    }

    /**
     * Advances the running transition by one frame.
     */
    private void tick() {
        if (this.state != 0) {
            this.elapsed += GameLoop.frameMs;
            if (this.elapsed >= this.duration) {
                if (this.state == 2) {
                    finishClose();
                } else {
                    // Event 11: the widget is open.
                    this.state = 0;
                    notifyListeners(11, 0);
                }
            }
        }
    }

    private int slideDistance(int effect, int arg) {
        if (arg > 0) {
            return TextUtil.scaleX(arg);
        }
        return effect <= 2 ? this.width : this.height;
    }

    @Override
    public void render(Graphics g) {
        if (this.active) {
            syncPosition();
            if (!this.paused) {
                tick();
            }
            int dx = this.relX;
            int dy = 0;
            if (this.state != 0) {
                int effect = this.state == 1 ? this.openEffect : this.closeEffect;
                int arg = this.state == 1 ? this.openArg : this.closeArg;
                int hidden = slideDistance(effect, arg) * (100 - getProgress()) / 100;
                if (effect == 1) {
                    dx -= hidden;
                } else if (effect == 2) {
                    dx += hidden;
                } else if (effect == 3) {
                    dy = -hidden;
                } else if (effect == 4) {
                    dy = hidden;
                }
            }
            this.posX += dx;
            this.posY += dy;
            super.render(g);
            this.posX -= dx;
            this.posY -= dy;
            if (!this.drawnSinceOpen) {
                this.drawnSinceOpen = true;
                notifyListeners(14, 0);
            }
        }
    }

    @Override
    protected void draw(Graphics g) {
        paint(g);
    }

    protected void paint(Graphics g) {
        drawScreen(g);
    }

    protected void drawScreen(Graphics g) {
        onPaint(g);
    }

    protected void onPaint(Graphics g) {
        onDraw(g);
    }

    protected void onDraw(Graphics g) {
        drawFrame(g);
    }

    protected void drawFrame(Graphics g) {
        if (this.backdropShown && this.painter != null) {
            this.painter.paint(this, g);
        } else if (this.backdropShown && this.renderer != null) {
            this.renderer.paint(this, g);
        }
        drawContent(g);
    }

    protected void drawContent(Graphics g) {
        paintContent(g);
    }

    protected void paintContent(Graphics g) {
        paintItems(g);
    }

    protected void paintItems(Graphics g) {
        drawOverlay(g);
    }

    protected void drawOverlay(Graphics g) {
    }

    /**
     * The widget itself reads input only when steady and no child holds the selection.
     */
    @Override
    protected void onActivate() {
        if (this.state == 0 && !this.paused && this.interactive) {
            handleInput();
        }
    }

    protected void handleInput() {
        update();
    }

    protected void update() {
        refreshState();
    }

    /**
     * The widget's own step, run once a frame by the container's update while it is shown, whether
     * or not it holds the input (a screen polls what it waits for here).
     */
    protected void updateState() {
    }

    @Override
    protected void onUpdate() {
        if (this.active) {
            updateState();
        }
    }

    protected void refreshState() {
        updateScreen();
    }

    /**
     * Cancel closes the widget; onUpdate is left to the container's per-frame update.
     */
    public void updateScreen() {
        if (InputState.instance.isCancelPressed()) {
            handleCancel();
        }
        updateFrame();
    }

    public void handleCancel() {
        onBack();
    }

    /**
     * Cancel closes the widget and fires event 4.
     */
    protected void onBack() {
        fireEvent(4, 0);
        hide();
    }

    protected void updateFrame() {
    }

    @Override
    public void show() {
        this.waiting = false;
        this.deactivated = false;
        this.quietClose = false;
        super.show();
        onOpen();
        onShow();
        onEnter();
        beginTransition(1);
    }

    /**
     * Closes with the close transition; the widget stays active until it ends.
     */
    @Override
    public void hide() {
        if (this.active && this.state != 2) {
            beginTransition(2);
        } else if (!this.active && this.quietClose) {
            // put away by dismiss: closed for good now
            this.quietClose = false;
            notifyListeners(5, 0);
        }
    }

    /**
     * Opens as a child of owner, which draws it and passes it input until it closes.
     */
    public void open(DialogOwner owner) {
        this.owner = owner;
        owner.addChild(this);
        show();
    }

    public void show(DialogOwner owner) {
        open(owner);
    }

    public void openIn(ComponentContainer container) {
        container.addChild(this);
        show();
    }

    /**
     * True while shown and not in a transition.
     */
    public boolean isParentReady() {
        return this.active && this.state == 0;
    }

    /**
     * True while shown, steady and not paused, so it takes input.
     */
    public boolean isInteractive() {
        return isParentReady() && !this.paused && this.interactive;
    }

    /**
     * Takes the widget up again once a dialog over it is done: shown if it was closed, running
     * again, and event 6 tells the listeners it is back.
     */
    public void resumeAfterDialog() {
        if (!this.active) {
            show();
        }
        resume();
        notifyListeners(6, 0);
    }

    /**
     * Readies the open transition: a shown widget runs it again, a hidden one stays hidden and runs
     * it once it is shown.
     */
    public void start() {
        beginTransition(1);
    }

    public void reveal() {
        show();
    }

    /**
     * Takes the widget off screen at once, without a transition or close event.
     */
    public void suspend() {
        this.state = 0;
        super.hide();
    }

    /**
     * The widget is done with: it closes as hide does.
     */
    public void finish() {
        hide();
    }

    /**
     * Readies the widget hidden, to be shown when it is wanted.
     */
    public void prepare() {
        suspend();
    }

    /**
     * Brings the widget up once its content is placed: the panels added to it so far that only
     * their start transition put up are put away until it activates them.
     */
    protected void initLayout() {
        for (int i = 0; i < this.childCount; i++) {
            if (this.children[i] instanceof ActionWidget && ((ActionWidget) this.children[i]).waiting) {
                ActionWidget panel = (ActionWidget) this.children[i];
                panel.suspend();
                panel.waiting = false;
                panel.deactivated = true;
            }
        }
        show();
    }

    /**
     * Shows the widget once its content is placed; screens that place units first override it.
     */
    public void layoutUnits() {
        show();
    }

    protected void updateSize() {
        layout();
    }

    /**
     * Runs the open transition. A hidden widget is shown by it but does not take the input, nor can
     * its container give it the input, until its owner shows, opens or activates it.
     */
    protected void startAnimation() {
        if (!this.active) {
            this.active = true;
            this.waiting = true;
        }
        beginTransition(1);
    }

    /**
     * A widget shown by startAnimation waits for its owner before it can be selected.
     */
    @Override
    public boolean select() {
        if (this.waiting) {
            deselect();
            return false;
        }
        return super.select();
    }

    @Override
    public void open() {
        this.enabled = true;
        super.open();
    }

    /**
     * A shown widget that is activated takes the input from its siblings, then runs it; one put
     * away by deactivate opens again.
     */
    @Override
    public void activate() {
        if (!this.active && this.deactivated) {
            show();
        } else if (this.active && (this.waiting || !isSelfSelected())) {
            this.waiting = false;
            select();
        }
        super.activate();
    }

    /**
     * Closes as hide does; activate opens it again.
     */
    @Override
    public void deactivate() {
        this.deactivated = true;
        super.deactivate();
    }

    /**
     * Closes as hide does, but without telling the listeners (no event 5) until a later hide or
     * deactivate closes it for good: the owner goes on meanwhile.
     */
    public void dismiss() {
        if (this.active && this.state != 2) {
            this.quietClose = true;
        }
        hide();
    }

    protected void stopAnimation() {
        hide();
    }

    public boolean isClosed() {
        return !this.active;
    }

    /** Hidden, or shown by its transition only and waiting for its owner to show it. */
    public boolean isHidden() {
        return !this.active || this.waiting;
    }

    /**
     * True while the widget is hidden or closing, so a caller shows it again, or closes it when
     * this is false.
     */
    public boolean isVisible() {
        return !isShowing();
    }

    public boolean isShowing() {
        return this.active && this.state != 2;
    }

    /**
     * Ends any transition at once and leaves the widget steady.
     */
    public void reset() {
        this.state = 0;
        this.elapsed = 0;
    }

    /**
     * Brings the widget up again, e.g. a message box whose text was just changed.
     */
    protected void onReset() {
        show();
    }

    public void onOpen() {
    }

    public void onShow() {
    }

    public void onEnter() {
    }

    public void onClose() {
    }

    public void onExit() {
    }

    public void onHide() {
    }

    /**
     * Releases the children and the widget's resources; it cannot be shown again afterwards.
     */
    public void dispose() {
        while (this.childCount > 0) {
            Component child = this.children[this.childCount - 1];
            if (child instanceof ActionWidget) {
                child.dispose();
            } else {
                child.refresh();
            }
            removeAt(this.childCount - 1);
        }
        super.hide();
        onDestroy();
        release();
    }

    @Override
    public void refresh() {
        super.refresh();
        refreshItems();
    }

    /**
     * Takes alpha as the widget's alpha, so its frame is painted with it.
     */
    public void refresh(int alpha) {
        setAlpha(alpha);
    }

    protected void refreshItems() {
    }

    public void onDestroy() {
    }

    public void release() {
        refresh();
    }

    /**
     * Reports a result to the listeners, e.g. 7 when a dialog ends by itself.
     */
    protected void setState(int event, int value) {
        notifyListeners(event, value);
    }

    /**
     * Sets the transition time in ms, as setTransitionTime; windows that size themselves take it
     * as their width or height instead.
     */
    public void setWidth(int ms) {
        setTransitionTime(ms);
    }

    public void setHeight(int ms) {
        setTransitionTime(ms);
    }

    protected void fireAction(int event, int value) {
        notifyListeners(event, value);
    }

    protected void fireEvent(int event, int value) {
        notifyListeners(event, value);
    }

    protected void sendEvent(int event, int value) {
        notifyListeners(event, value);
    }

    public void setListener(MenuListener listener) {
        this.listeners = null;
        addListener(listener);
    }

    public void setMenuListener(MenuListener listener) {
        setListener(listener);
    }

    public void setCursorListener(MenuListener listener) {
        setListener(listener);
    }

    public void addChangeListener(MenuListener listener) {
        addListener(listener);
    }

    public void setLayer(int layer) {
        this.layer = layer;
    }

    /**
     * Children are drawn over the widget in layer order, then in the order added.
     */
    @Override
    public void addChild(Component child) {
        int childLayer = child instanceof ActionWidget ? ((ActionWidget) child).layer : 0;
        int index = this.childCount;
        while (index > 0 && (this.children[index - 1] instanceof ActionWidget ? ((ActionWidget) this.children[index - 1]).layer : 0) > childLayer) {
            --index;
        }
        insertChild(child, index);
    }

    public void addComponent(Object child) {
        addChild(child);
    }

    public void addPanel(Object child) {
        addChild(child);
    }

    public void bringToFront(Component child) {
        if (indexOf(child) != -1) {
            removeChild(child);
            addChild(child);
        }
    }
}
