/*
 * A BasePlayer that keeps the DojaSystem whose createRenderer built it.
 */
package unnamed;

class RendererFrame extends BasePlayer
{
	final DojaSystem owner;
	RendererFrame(final DojaSystem b)
	{
		super();
		owner=b;
	}
}
