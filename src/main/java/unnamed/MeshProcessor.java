/*
 * Default mesh processing whose lookups return 0 or null for any input.
 */
package unnamed;

public class MeshProcessor
{
	public int getIndexOf(final Document document)
	{
		return 0;
	}
	public Codec getCodec(final int index){
		return null;
	}
	
	public int[] buildIndexTable(final Document[] documents){
		return null;
	}
}
