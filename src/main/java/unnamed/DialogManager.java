/*
 * Drives a chain of modal dialogs for getting a migration code from the server or checking one the
 * user types in, while the shared system stays paused. The constructor pauses the system and shows
 * the welcome dialog. Each button's listener then calls back into this object to show the next
 * dialog, to start a background task, or to end the flow through one of the three dismiss hooks,
 * each of which unpauses. Every dialog here is non-cancelable, so only its buttons can advance or
 * leave the flow. All text comes from numbered menu strings of the current platform bridge.
 */
package unnamed;

import android.app.AlertDialog;
import android.content.Context;
import android.text.InputType;
import android.widget.EditText;

public class DialogManager {
	/**
	 * Pauses the system before the first dialog appears. The pause lasts until a dismiss hook
	 * below calls hideLoading.
	 */
	public DialogManager(final Context context) {
		((AndroidDojaSystem)DojaSystem.instance).setPaused(true);
		
		showWelcome(context);
	}

	/**
	 * This is the only place here that lifts the pause, and it is reached only through
	 * onOkDismissed, onMenuDismissed and onClosed.
	 */
	private void hideLoading() {
		((AndroidDojaSystem)DojaSystem.instance).setPaused(false);
	}

	/**
	 * Shows the page from GameUrls.getMigrationUrl in a WebDialog titled with the tapped list
	 * entry. Its only button closes the dialog through onMenuDismissed.
	 */
	protected void showWebDialog(final Context context, final String buttonLabel) {
		WebDialog webDialog = new WebDialog(this, context);

		webDialog.loadUrl(GameUrls.getMigrationUrl());

		webDialog.setTitle(buttonLabel);
		webDialog.setButton(PlatformBridge.current().getMenuString(49),
		                new WebDialogCloseListener(this, webDialog));
		webDialog.setCancelable(false);
		// Widens the window to the screen width before the dialog is shown.
		webDialog.fitToScreen();
		webDialog.show();
	}

	/**
	 * The positive button ends the flow. The negative button does not end it; it moves on to the
	 * retry dialog.
	 */
	protected void showConfirmDialog(final Context context) {
		AlertDialog.Builder dialogue = new AlertDialog.Builder(context);
		dialogue.setTitle(PlatformBridge.current().getMenuString(51));
		dialogue.setMessage(PlatformBridge.current().getMenuString(52));
		dialogue.setPositiveButton(PlatformBridge.current().getMenuString(54),
		                new ConfirmOkListener(this));
		dialogue.setNegativeButton(PlatformBridge.current().getMenuString(53),
		                new RetryDialogListener(this, context));
		dialogue.setCancelable(false);
		dialogue.create();
		dialogue.show();
	}

	/**
	 * The positive button starts MigrationCodeTask to fetch a new code from the server. The
	 * negative button opens the input dialog so a code can be typed in.
	 */
	protected void showRetryDialog(final Context context) {
		AlertDialog.Builder dialogue = new AlertDialog.Builder(context);
		dialogue.setTitle(PlatformBridge.current().getMenuString(55));
		dialogue.setPositiveButton(PlatformBridge.current().getMenuString(56),
		                new StartMigrationListener(this, context));
		dialogue.setNegativeButton(PlatformBridge.current().getMenuString(57),
		                new InputDialogListener(this, context));
		dialogue.setCancelable(false);
		dialogue.create();
		dialogue.show();
	}

	/**
	 * The title is menu string 58 directly followed by the code. Positive ends the flow. Negative
	 * first copies the code to the clipboard and then ends the flow.
	 */
	protected void showCopyDialog(final Context context, final String migrationCode) {
		AlertDialog.Builder dialogue = new AlertDialog.Builder(context);
		dialogue.setTitle(PlatformBridge.current().getMenuString(58) + migrationCode);
		dialogue.setMessage(PlatformBridge.current().getMenuString(59));
		dialogue.setPositiveButton(PlatformBridge.current().getMenuString(60),
		                new SessionEndListener(this));
		dialogue.setNegativeButton(PlatformBridge.current().getMenuString(61),
		                new CopyTextListener(this, context, migrationCode));
		dialogue.setCancelable(false);
		dialogue.create();
		dialogue.show();
	}

	/**
	 * Shown after a code is submitted. Negative runs MigrationCheckTask with that code. Positive
	 * drops the code and ends the flow.
	 */
	protected void showMigrationPrompt(final Context context,
	                final String migrationCode) {
		AlertDialog.Builder dialogue = new AlertDialog.Builder(context);
		dialogue.setTitle(PlatformBridge.current().getMenuString(65));
		dialogue.setMessage(PlatformBridge.current().getMenuString(66));
		dialogue.setPositiveButton(PlatformBridge.current().getMenuString(64),
		                new ResumeMenuListener(this));
		dialogue.setNegativeButton(PlatformBridge.current().getMenuString(63),
		                new MigrationPromptListener(this, context, migrationCode));
		dialogue.setCancelable(false);
		dialogue.create();
		dialogue.show();
	}

	/**
	 * Reached only when the check succeeds. Its one button marks ServerProtocol busy before
	 * unpausing.
	 */
	protected void showNoticeDialog(final Context context) {
		AlertDialog.Builder dialogue = new AlertDialog.Builder(context);
		dialogue.setTitle(PlatformBridge.current().getMenuString(69));
		dialogue.setMessage(PlatformBridge.current().getMenuString(70));
		dialogue.setPositiveButton(PlatformBridge.current().getMenuString(71),
		                new SessionConfirmListener(this));
		dialogue.setCancelable(false);
		dialogue.create();
		dialogue.show();
	}

	/**
	 * Shared error dialog for both tasks. The message arrives already chosen, and the one button
	 * ends the flow through onClosed.
	 */
	protected void showMessageDialog(final Context context, final String message) {
		AlertDialog.Builder dialogue = new AlertDialog.Builder(context);
		dialogue.setTitle(PlatformBridge.current().getMenuString(72));
		dialogue.setMessage(message);
		dialogue.setPositiveButton(PlatformBridge.current().getMenuString(73),
		                new ConfirmCancelListener(this));
		dialogue.setCancelable(false);
		dialogue.create();
		dialogue.show();
	}

	/**
	 * The order of entries sets the index that ChoiceListener switches on: 0 is the web dialog, 1
	 * is the confirm dialog and 2 ends the flow. Reordering this array changes what each entry
	 * does.
	 */
	protected void showChoiceList(final Context context) {
		final String[] choices = { PlatformBridge.current().getMenuString(45),
		                PlatformBridge.current().getMenuString(46),
		                PlatformBridge.current().getMenuString(44) };

		AlertDialog.Builder builder = new AlertDialog.Builder(context);

		builder.setTitle(PlatformBridge.current().getMenuString(43));
		builder.setItems(choices, new ChoiceListener(this, context, choices));
		builder.setCancelable(false);
		builder.create();
		builder.show();
	}

	/**
	 * The EditText is handed to InputSubmitListener, so its text is read when that button is
	 * tapped, not when the dialog is built. Positive (string 64) ends the flow and negative
	 * (string 71) submits.
	 */
	protected void showInputDialog(final Context context) {
		final EditText input = new EditText(context);
		
		
		AlertDialog.Builder dialogue = new AlertDialog.Builder(context);
		input.setText("");
		input.setInputType(InputType.TYPE_CLASS_TEXT);

		dialogue.setTitle(PlatformBridge.current().getMenuString(62));
		dialogue.setView(input);
		dialogue.setPositiveButton(PlatformBridge.current().getMenuString(64),
		                new MenuReturnListener(this));
		dialogue.setNegativeButton(PlatformBridge.current().getMenuString(71),
		                new InputSubmitListener(this, context, input));
		dialogue.setCancelable(false);
		dialogue.create();
		dialogue.show();
	}

	/**
	 * First dialog of the chain. Its button leads to the choice list.
	 */
	protected void showWelcome(final Context context) {

		AlertDialog.Builder dialogue = new AlertDialog.Builder(context);
		dialogue.setTitle(PlatformBridge.current().getMenuString(40));
		dialogue.setMessage(PlatformBridge.current().getMenuString(41));
		dialogue.setPositiveButton(PlatformBridge.current().getMenuString(42),
		                new WelcomeOkListener(this, context));
		dialogue.setCancelable(false);
		dialogue.create();
		dialogue.show();
	}

	/**
	 * The three hooks differ only in name, and each one unpauses the system.
	 */
	protected void onOkDismissed() {
		hideLoading();
	}

	protected void onMenuDismissed() {
		hideLoading();
	}

	protected void onClosed() {
		hideLoading();
	}
}
