/*
 * Runnable that invalidates the given keypad view when run, so it is redrawn.
 */
package unnamed;

class ViewRefresher implements Runnable
{
	final VirtualKeypadView view;

	ViewRefresher(VirtualKeypadView view)
	{
		this.view = view;
	}

	@Override
	public void run()
	{
		this.view.invalidate();
	}
}
