/*
 * Runnable that sets text on a label of the owner's keypad view: label 2 when kind is 0, otherwise
 * label 3.
 */
package unnamed;

class MessageDispatcher implements Runnable
{
	final AndroidDrawer owner;
	final int kind;
	final String text;

	MessageDispatcher(AndroidDrawer owner, int kind, String text)
	{
		this.owner = owner;
		this.kind = kind;
		this.text = text;
	}

	@Override
	public void run()
	{
		((VirtualKeypadView)owner.keypad).setLabel(kind == 0 ? 2 : 3, this.text);
	}
}
