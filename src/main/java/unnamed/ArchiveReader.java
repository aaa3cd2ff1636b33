/*
 * Every method returns a fixed result: readEntry gives null, getLength gives 0, and the
 * constructor and close do nothing.
 */
package unnamed;

public class ArchiveReader {

	protected ArchiveReader(Renderer renderer, String resource) {
	}
	
	public ArchiveEntry readEntry(int no) throws ArchiveException {
		return null;
	}
	
	public void close() throws ArchiveException {
		
	}
	
	public long getLength() throws ArchiveException {
		return 0;
	}
}
