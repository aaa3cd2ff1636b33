package unnamed;

/**
 * One entry of an archive that an ArchiveReader reads.
 */
public class ArchiveEntry {
}
