package unnamed;

import java.io.File;

/**
 * A folder of a storage device, which an ArchiveReader reads its entries from.
 */
public class Renderer extends FileStore {
	public Renderer(File dir) {
		super(dir);
	}
}
