package unnamed;

import android.view.View;
import android.view.ViewGroup;

/**
 * Script access to a view or box of views. Changes are made on the platform's UI thread.
 */
public class Widgets {
    private final View view;

    private Widgets(View view) {
        this.view = view;
    }

    /**
     * Wraps a View, or the view of a TextWidget.
     */
    public static Widgets of(Object target) {
        if (target instanceof TextWidget) {
            return new Widgets(((TextWidget) target).getView());
        }
        return new Widgets((View) target);
    }

    private static View viewOf(Object child) {
        return child instanceof TextWidget ? ((TextWidget) child).getView() : (View) child;
    }

    /**
     * Appends a child to a box; ignored for a view that holds no children.
     */
    public void add(final Object child) {
        AndroidDojaSystem.postToMain(new Runnable() {
            @Override
            public void run() {
                if (view instanceof ViewGroup) {
                    ((ViewGroup) view).addView(viewOf(child));
                }
            }
        });
    }

    public void addAll(Object[] children) {
        for (int i = 0; i < children.length; i++) {
            add(children[i]);
        }
    }

    public void clear() {
        AndroidDojaSystem.postToMain(new Runnable() {
            @Override
            public void run() {
                if (view instanceof ViewGroup) {
                    ((ViewGroup) view).removeAllViews();
                }
            }
        });
    }

    private void setVisible(final boolean visible) {
        AndroidDojaSystem.postToMain(new Runnable() {
            @Override
            public void run() {
                view.setVisibility(visible ? View.VISIBLE : View.GONE);
            }
        });
    }

    public void show() {
        setVisible(true);
    }

    public void hide() {
        setVisible(false);
    }
}
