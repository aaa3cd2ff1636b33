/*
 * Handles OK in the keypad settings dialogs by copying every widget the owner has created back
 * into its fields. It then writes the properties to ui_setting.properties in the app's files
 * directory. Widgets never opened are null and skipped, so their values stay unchanged. Only the
 * selection-button and layout choices go into the properties; the numeric values change only the
 * in-memory state.
 */
package unnamed;

import android.content.DialogInterface;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

class SettingsSaveListener implements DialogInterface.OnClickListener
{
	final VirtualKeypadView owner;
	SettingsSaveListener(final VirtualKeypadView virtualKeypadView)
	{
		super();
		owner = virtualKeypadView;
	}

	@Override
	public void onClick(final DialogInterface dialog, final int which)
	{
		// Text that does not parse is ignored, so "abc" leaves baseRadius as it was.
		if (owner.extraEdit != null)
		{
			try
			{
				owner.baseRadius = Float.parseFloat(owner.extraEdit.getText().toString());
			} catch (final NumberFormatException ne)
			{
			}
		}
		if (owner.sizeRadioGroup != null)
		{
			// Button id 0 is the first choice OptionClickListener created, which means enabled.
			owner.state.selectionButtonEnabled = owner.sizeRadioGroup.getCheckedRadioButtonId() == 0;
			// state.properties has no initializer in KeypadState, so it must be loaded before any
			// save.
			owner.state.properties.setProperty("selbt.enable", Boolean.toString(owner.state.selectionButtonEnabled));
		}
		if (owner.layoutRadioGroup != null)
		{
			// The checked id becomes mode directly. If no button is checked, RadioGroup returns
			// -1, and that value is stored as well.
			owner.state.mode = owner.layoutRadioGroup.getCheckedRadioButtonId();
			owner.state.properties.setProperty("seltap.num", Integer.toString(owner.state.mode));
		}
		if (owner.xOffsetEdit != null)
		{
			try
			{
				owner.state.durationMillis = Long.parseLong(owner.xOffsetEdit.getText().toString());
			} catch (final NumberFormatException ne)
			{
			}
		}
		if (owner.yOffsetEdit != null)
		{
			try
			{
				owner.state.distance = Float.parseFloat(owner.yOffsetEdit.getText().toString());
			} catch (final NumberFormatException ne)
			{
			}
		}
		if (owner.widthEdit != null)
		{
			try
			{
				owner.state.tolerance = Float.parseFloat(owner.widthEdit.getText().toString());
			} catch (final NumberFormatException ne)
			{
			}
		}
		if (owner.heightEdit != null)
		{
			try
			{
				owner.state.pitchLimit = Float.parseFloat(owner.heightEdit.getText().toString());
			} catch (final NumberFormatException ne)
			{
			}
		}
		if (owner.scaleEdit != null)
		{
			try
			{
				owner.state.yawLimit = Float.parseFloat(owner.scaleEdit.getText().toString());
			} catch (final NumberFormatException ne)
			{
			}
		}
		if (owner.enableCheckBox != null)
		{
			owner.showDebugOverlay = owner.enableCheckBox.isChecked();
		}
		if (owner.delayEdit != null)
		{
			try
			{
				// Integer fields reject decimals, so "2.5" leaves step unchanged.
				owner.state.step = Integer.parseInt(owner.delayEdit.getText().toString());
			} catch (final Exception e)
			{
			}
		}
		if (owner.repeatEdit != null)
		{
			try
			{
				owner.state.stepCount = Integer.parseInt(owner.repeatEdit.getText().toString());
			} catch (final Exception e)
			{
			}
		}
		// Key 1's visibility follows the selection-button setting, and invalidate redraws the view
		// so the change appears.
		owner.keyVisible[1] = owner.state.selectionButtonEnabled;
		owner.invalidate();
		// Overwrites the whole file on each OK. Write errors are only printed, so the in-memory
		// values apply even when saving fails.
		final File file = new File(GameScreen.activity.getFilesDir().getPath() + "/ui_setting.properties");
		FileOutputStream fos = null;
		try
		{
			fos = new FileOutputStream(file);
			owner.state.properties.store(fos, null);
		} catch (final FileNotFoundException e)
		{
			e.printStackTrace();
		} catch (final IOException e)
		{
			e.printStackTrace();
		} finally
		{
			// Closed in finally so the file handle is released even when store throws.
			if (fos != null)
			{
				try
				{
					fos.close();
				} catch (final IOException e)
				{
					e.printStackTrace();
				}
			}
		}
	}
}
