/*
 * Holds the virtual keypad's settings and touch state in public fields that the keypad view and
 * its settings dialogs read and write. It also holds the localized labels and messages those
 * dialogs show. mode is derived from the shared UiSettings scroll speed, both at construction and
 * in updateSelection. setThreshold writes a turn step into LetWalkTask's static field.
 */
package unnamed;

import java.util.Properties;

public class KeypadState
{
	/**
	 * Titles for the eleven options rows. OptionClickListener indexes this array by clicked
	 * position, so the order must match its cases 0 through 10.
	 */
	public static final String labels[]={Messages2.getString(34),
		Messages2.getString(35),
		Messages2.getString(36),
		Messages2.getString(37),
		Messages2.getString(38),
		Messages2.getString(39),
		Messages2.getString(40),
		Messages2.getString(41),
		Messages2.getString(42),
		Messages2.getString(43),
		Messages2.getString(44)};
	/**
	 * Entries 2 and 3 are empty and entry 16 is null, so getMessage callers must handle both.
	 * setSubtitle replaces entry 1.
	 */
	private String messages[]={Messages2.getString(0),
		Messages2.getString(32),"","",Messages2.getString(1),
		Messages2.getString(2),Messages2.getString(3),Messages2.getString(4),
		Messages2.getString(5),Messages2.getString(6),Messages2.getString(7),
		Messages2.getString(8),Messages2.getString(9),Messages2.getString(11),
		Messages2.getString(10),Messages2.getString(12),null,
		Messages2.getString(31),Messages2.getString(13)};
	
    public int selectedIndex=-1;
    
	public float scaleK;
	public float scaleL;
	public boolean highlighted;
	public float zoomFactor;
	public boolean  checkedFlag;
	public boolean selectionButtonEnabled;
	/**
	 * Evaluated for each instance, so UiSettings.instance must exist before a KeypadState is
	 * created.
	 */
	public int mode=UiSettings.instance.scrollSpeed-1;
	public boolean [] dpadPressed;
	public float speedO;
	public float speedP;
	public Properties properties;
	public int counterM;
	public int countN;
	public int [] dpadKeyCodes;
	public float amountV;
	public long lastTapTime;
	public boolean keypadVisible, capsLock, joystickVisible, repeatEnabled, uiSettingsLoaded;
	public int activePointerId = -1, padWidth, padHeight, knobWidth, knobHeight, tapCount;
	public float touchX, touchY, centerX, centerY, deadZone, tapRadius;
	
	public float tolerance = 20;
    public float pitchLimit = 90;
    public float yawLimit = 90;
    public float rollLimit = 135;
    public float halfTurn = 180;
    public float distance = 20;
    public long durationMillis = 200;
    public int indexQ;
    public int indexR;
    public int indexT;
    public int step=10;
    public int stepCount=9;
    public boolean advanced=false;
    public boolean useDefault=true;
    public boolean fullMode=true;
    

	public String getMessage(final int index)
	{
		return messages[index];
	}

	/**
	 * Outside advanced mode, mode is 1. In advanced mode it is the scroll speed minus one when
	 * fullMode is set, and 0 otherwise. The layout dialog uses mode as the id of the checked
	 * button.
	 */
	public void updateSelection()
	{
		if (advanced)
		{
			if (fullMode)
			{
				mode = UiSettings.instance.scrollSpeed - 1;
			} else
			{
				mode = 0;
			}
		} else
		{
			mode = 1;
		}

	}

	/**
	 * step must be between 1 and 90, or 90/step is zero and the division throws. With step 10,
	 * offset 45 gives 10 - 45/9 = 5, and offset -30 is made positive first and gives 10 - 3 = 7.
	 */
	public void setThreshold(float yawStepOffset)
	{
		int yawStepStatic = stepCount;
		if (yawStepOffset<0) yawStepOffset=(-1)*yawStepOffset;
		if (yawStepOffset>=90) yawStepStatic=(-1)*yawStepStatic;
		yawStepOffset = step-((int)yawStepOffset/(90/step));
		// Offsets larger than 90 make the difference negative, so it is flipped; for example,
		// offset 180 gives 10 - 20 = -10, which is stored as 10.
		if (yawStepOffset<0) yawStepOffset=(-1f)*yawStepOffset;
		LetWalkTask.turnStep=(int)yawStepOffset;
	}

	public void setMessage(final int index, final String msg)
	{
		messages[index] = msg;
	}

	public void setSubtitle(final String msg)
	{
		messages[1] = msg;
	}

	/**
	 * The difference is normalized into [0, 360) because Java's % keeps the sign of the dividend.
	 * For example, a=10 and b=350 give -340, which becomes 20 and lies within v=30.
	 */
	public boolean isAngleWithin(final float a, final float b, final float v)
	{
		float d = (a - b) % 360;
		if (d < 0)
			d += 360;
		return d < v;
	}

}
