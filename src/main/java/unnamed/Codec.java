package unnamed;

/**
 * The codec that MeshProcessor picks for a document's mesh data.
 */
public interface Codec
{
}
