package unnamed;

/**
 * Receives the events of UI kit components. type 1 is a choice, 2 a cursor move, 4 a cancel,
 * 5 a close; value is the index or 0. Events sent as MenuListener events arrive here too.
 */
public interface UiListener extends MenuListener {
    void onUiEvent(UiComponent source, int type, int value);

    @Override
    default void onChange(Component source, int type, int value) {
        onUiEvent(source instanceof UiComponent ? (UiComponent) source : null, type, value);
    }
}
