/*
 * Opens a settings dialog for the clicked row of the keypad options list, with one editor widget
 * per row: text fields for numbers, radio groups for choices, and a check box. Each widget is
 * created once, kept on the owning VirtualKeypadView, and reused on later clicks after it is
 * detached from its previous dialog. Every OK button goes to one SettingsSaveListener, which reads
 * back all widgets created so far.
 */
package unnamed;

import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;

class OptionClickListener implements AdapterView.OnItemClickListener
{
	/**
	 * Shared by every dialog, so OK in any dialog re-reads every non-null widget on the owner, not
	 * just the one shown.
	 */
	private SettingsSaveListener saveListener;
	final VirtualKeypadView owner;

	OptionClickListener(final VirtualKeypadView virtualKeypadView)
	{
		super();
		owner = virtualKeypadView;
		saveListener = new SettingsSaveListener(owner);
	}

	/**
	 * Returns the widget so that the caller can store it on the owner. A reused field is detached
	 * first because an Android view can have only one parent. A null value shows as the text
	 * "null".
	 */
	private EditText getOrCreateEditText(EditText edit, final String value, final String tile)
	{
		if (edit == null)
		{
			edit = new EditText(owner.getContext());
		} else
		{
			final ViewGroup vg = (ViewGroup) edit.getParent();
			if (vg != null)
			{
				vg.removeView(edit);
			}
		}
		edit.setText(String.valueOf(value));
		showInDialog(edit, tile);
		return edit;
	}

	/**
	 * The dialog has only an OK button, which triggers saveListener; closing it any other way
	 * saves nothing.
	 */
	private void showInDialog(final View view, final String title)
	{
		final AlertDialog.Builder b = new AlertDialog.Builder(owner.getContext());
		b.setTitle(title);
		b.setView(view);
		b.setPositiveButton("OK", saveListener);
		b.create();
		b.show();
	}

	@Override
	public void onItemClick(final AdapterView arg0, final View arg1, final int arg2, final long arg3)
	{
		// arg2 is the clicked position and also the index into KeypadState.labels for the dialog
		// title. Positions above 10 open nothing.
		switch (arg2)
		{
		case 0:
		{
			owner.extraEdit = getOrCreateEditText(owner.extraEdit, String.valueOf(owner.baseRadius), KeypadState.labels[arg2]);
			break;
		}
		case 1:
			// Each button id is its array position, so id 0 means the selection button is enabled
			// and id 1 means it is disabled; SettingsSaveListener relies on these ids.
			if (owner.sizeRadioGroup == null)
			{
				final String title[] = {Messages2.getString(45), Messages2.getString(46),};
				final RadioButton btns[] = new RadioButton[title.length];
				owner.sizeRadioGroup = new RadioGroup(owner.getContext());
				for (int i = 0; i < btns.length; i++)
				{
					btns[i] = new RadioButton(owner.getContext());
					btns[i].setId(i);
					btns[i].setText(title[i]);
					owner.sizeRadioGroup.addView(btns[i]);
				}
			} else
			{
				final ViewGroup vgsize = (ViewGroup) owner.sizeRadioGroup.getParent();
				if (vgsize != null)
				{
					vgsize.removeView(owner.sizeRadioGroup);
				}
			}
			// true checks button 0 and false checks button 1.
			owner.sizeRadioGroup.check(owner.state.selectionButtonEnabled ? 0 : 1);
			showInDialog(owner.sizeRadioGroup, KeypadState.labels[arg2]);
			break;
		case 2:
			if (owner.layoutRadioGroup == null)
			{
				final String title[] = {Messages2.getString(47), Messages2.getString(48), Messages2.getString(49),};
				final RadioButton btns[] = new RadioButton[title.length];
				owner.layoutRadioGroup = new RadioGroup(owner.getContext());
				for (int i = 0; i < btns.length; i++)
				{
					btns[i] = new RadioButton(owner.getContext());
					btns[i].setId(i);
					btns[i].setText(title[i]);
					owner.layoutRadioGroup.addView(btns[i]);
				}
			} else
			{
				final ViewGroup vglay = (ViewGroup) owner.layoutRadioGroup.getParent();
				if (vglay != null)
				{
					vglay.removeView(owner.layoutRadioGroup);
				}
			}
			// mode is used directly as the checked button's id, and the three buttons cover ids 0
			// to 2.
			owner.layoutRadioGroup.check(owner.state.mode);
			showInDialog(owner.layoutRadioGroup, KeypadState.labels[arg2]);
			break;
		case 3:
		{
			// xOffsetEdit holds durationMillis, and the following fields hold distance, tolerance,
			// pitchLimit and yawLimit. SettingsSaveListener parses each one back into the same
			// field, so the pairs must stay in step.
			owner.xOffsetEdit = getOrCreateEditText(owner.xOffsetEdit, String.valueOf(owner.state.durationMillis), KeypadState.labels[arg2]);
			break;
		}
		case 4:
		{
			owner.yOffsetEdit = getOrCreateEditText(owner.yOffsetEdit, String.valueOf(owner.state.distance), KeypadState.labels[arg2]);
			break;
		}
		case 5:
		{
			owner.widthEdit = getOrCreateEditText(owner.widthEdit, String.valueOf(owner.state.tolerance), KeypadState.labels[arg2]);
			break;
		}
		case 6:
		{
			owner.heightEdit = getOrCreateEditText(owner.heightEdit, String.valueOf(owner.state.pitchLimit), KeypadState.labels[arg2]);
			break;
		}
		case 7:
		{
			owner.scaleEdit = getOrCreateEditText(owner.scaleEdit, String.valueOf(owner.state.yawLimit), KeypadState.labels[arg2]);
			break;
		}
		case 8:
			// This check box controls the owner's showDebugOverlay flag, not a KeypadState field.
			if (owner.enableCheckBox == null)
			{
				owner.enableCheckBox = new CheckBox(owner.getContext());
				owner.enableCheckBox.setText(Messages2.getString(50));
			} else
			{
				final ViewGroup vgcb = (ViewGroup) owner.enableCheckBox.getParent();
				if (vgcb != null)
				{
					vgcb.removeView(owner.enableCheckBox);
				}
			}
			owner.enableCheckBox.setChecked(owner.showDebugOverlay);

			showInDialog(owner.enableCheckBox, KeypadState.labels[arg2]);
			break;
		case 9:
		{
			// delayEdit and repeatEdit carry step and stepCount, which KeypadState.setThreshold
			// uses.
			owner.delayEdit = getOrCreateEditText(owner.delayEdit, String.valueOf(owner.state.step), KeypadState.labels[arg2]);
			break;
		}
		case 10:
		{
			owner.repeatEdit = getOrCreateEditText(owner.repeatEdit, String.valueOf(owner.state.stepCount), KeypadState.labels[arg2]);
			break;
		}
		}
	}

}
