/*
 * Settings read once by the DojaSystem constructor. The defaults give an alpha surface with no
 * depth, no stencil, no palette, and empty paths and ids.
 */
package unnamed;

public class RendererConfig
{
	public boolean alpha=true;
	public int[] palette=null;
	public boolean stencil=false;
	public boolean depth=false;
	public String paths[]=new String[0];
	public String basePath="";
	public int ids[]=new int[0];
}
