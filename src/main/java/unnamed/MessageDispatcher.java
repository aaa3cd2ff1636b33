package unnamed;

/**
 * Sets keypad label 2 when kind is 0, otherwise label 3.
 */
class MessageDispatcher implements Runnable
{
	final ViewHost owner;
	final int kind;
	final String text;

	MessageDispatcher(ViewHost owner, int kind, String text)
	{
		this.owner = owner;
		this.kind = kind;
		this.text = text;
	}

	@Override
	public void run()
	{
		((VirtualKeypadView)owner.view).setLabel(kind == 0 ? 2 : 3, this.text);
	}
}
