/*
 * Runnable that invalidates the given keypad view, so it is redrawn when run.
 */
package unnamed;

class ViewInvalidator implements Runnable
{
	final VirtualKeypadView view;

	ViewInvalidator(VirtualKeypadView view)
	{
		this.view = view;
	}

	@Override
	public void run()
	{
		this.view.invalidate();
	}
}
