/*
 * A Bitmap2 that keeps a reference to the DojaSystem whose createBitmap built it.
 */
package unnamed;

class RendererBitmap extends Bitmap2
{
	final DojaSystem owner;
	RendererBitmap(final DojaSystem b)
	{
		super();
		owner=b;
	}
}
