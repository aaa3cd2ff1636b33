package unnamed;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.InputFilter;
import android.text.InputType;
import android.widget.EditText;

/**
 * Text entry through the platform's input dialog. open starts it and returns at once; the caller
 * polls done (also finished) each frame and then takes the text. active (also ready) stays set
 * from open until the text is taken. accepted (also submitted) tells OK from cancel. Mode 0 takes
 * digits only, any other mode free text; maxLength limits the characters.
 */
public class TextInput {
    public volatile boolean active;
    public volatile boolean ready;
    public volatile boolean done;
    public volatile boolean finished;
    public volatile boolean accepted;
    public volatile boolean submitted;
    private volatile String text;
    private int session;

    public void open(int mode, int maxLength) {
        open(mode, maxLength, "", null);
    }

    public void start(int mode, int maxLength) {
        open(mode, maxLength, "", null);
    }

    public void request(int mode, int maxLength) {
        open(mode, maxLength, "", null);
    }

    public void request(int mode, int maxLength, String initial, ComponentContainer owner) {
        open(mode, maxLength, initial, owner);
    }

    /**
     * Shows the dialog with initial as its text. owner is the container the entry belongs to;
     * the platform dialog is drawn over everything, so it is not needed for drawing.
     */
    public void open(final int mode, final int maxLength, final String initial, ComponentContainer owner) {
        final int gen = nextSession();
        this.text = initial == null ? "" : initial;
        this.active = true;
        this.ready = true;
        this.done = false;
        this.finished = false;
        this.accepted = false;
        this.submitted = false;
        AndroidDojaSystem.postToMain(new Runnable() {
            @Override
            public void run() {
                final EditText field = new EditText(AndroidDojaSystem.activity);
                field.setInputType(mode == 0 ? InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED : InputType.TYPE_CLASS_TEXT);
                if (maxLength > 0) {
                    field.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLength)});
                }
                field.setText(TextInput.this.text);
                AlertDialog.Builder builder = new AlertDialog.Builder(AndroidDojaSystem.activity);
                builder.setView(field);
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finishIf(gen, field.getText().toString(), true);
                    }
                });
                builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finishIf(gen, null, false);
                    }
                });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        finishIf(gen, null, false);
                    }
                });
                builder.show();
            }
        });
    }

    private synchronized int nextSession() {
        return ++this.session;
    }

    private synchronized void finishIf(int gen, String entered, boolean ok) {
        if (gen == this.session) {
            finish(entered, ok);
        }
    }

    private synchronized void finish(String entered, boolean ok) {
        if (ok) {
            this.text = entered;
        }
        this.accepted = ok;
        this.submitted = ok;
        this.done = true;
        this.finished = true;
        notifyAll();
    }

    /**
     * Blocks until the entry is finished; must not be called on the platform's UI thread.
     */
    public synchronized void waitDone() {
        while (!this.done) {
            try {
                wait();
            } catch (InterruptedException e) {
                // keeps waiting for the answer
            }
        }
    }

    /**
     * As take: its callers read the text once the entry is done, which ends the entry.
     */
    public String getText() {
        return take();
    }

    /**
     * Ends the entry and returns the accepted text, or null after a cancel.
     */
    public String take() {
        String result = this.accepted ? this.text : null;
        this.active = false;
        this.ready = false;
        this.done = false;
        this.finished = false;
        return result;
    }

    public String takeText() {
        return take();
    }

    public String takeResult() {
        return take();
    }

    /**
     * Stops waiting for the entry; a dialog still on screen no longer counts.
     */
    public void cancel() {
        nextSession();
        this.active = false;
        this.ready = false;
        this.done = false;
        this.finished = false;
        this.accepted = false;
        this.submitted = false;
    }
}
