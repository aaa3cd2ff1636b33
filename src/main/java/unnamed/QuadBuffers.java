/*
 * Builds the buffers for drawing a textured unit square with four indices. Vertex, texture
 * coordinate and index data go into direct buffers in native byte order. When the context is GL11
 * the same data is also uploaded to three static buffer objects, and their ids are kept for the
 * draw code.
 */
package unnamed;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

/**
 * The unit quad (0, 0) to (1, 1) in triangle strip order, with texture coordinates matching the
 * positions. With GL11 the quad is also stored in buffer objects; the ids stay 0 otherwise.
 */
public class QuadBuffers {
    public FloatBuffer vertices, texCoords;
    public ShortBuffer indices;
    public int vertexVbo, texCoordVbo, indexVbo;

    public static QuadBuffers create(GL10 gl) {
        QuadBuffers q = new QuadBuffers();
        // Three floats per vertex give (0,0,0), (1,0,0), (0,1,0), (1,1,0). As a strip, triangles
        // 0-1-2 and 1-2-3 cover the square.
        q.vertices = floats(new float[]{0, 0, 0, 1, 0, 0, 0, 1, 0, 1, 1, 0});
        q.texCoords = floats(new float[]{0, 0, 1, 0, 0, 1, 1, 1});
        // Eight bytes hold the four short indices.
        q.indices = ByteBuffer.allocateDirect(8).order(ByteOrder.nativeOrder()).asShortBuffer();
        // The position goes back to 0 after the put so that GL reads from the first index, not
        // from the end.
        q.indices.put(new short[]{0, 1, 2, 3}).position(0);
        if (gl instanceof GL11) {
            GL11 gl11 = (GL11) gl;
            int[] ids = new int[3];
            gl11.glGenBuffers(3, ids, 0);
            gl11.glBindBuffer(GL11.GL_ARRAY_BUFFER, ids[0]);
            // Sizes are in bytes, so 12 floats become 48 bytes and the 8 texture floats become 32.
            gl11.glBufferData(GL11.GL_ARRAY_BUFFER, q.vertices.capacity() * 4, q.vertices, GL11.GL_STATIC_DRAW);
            gl11.glBindBuffer(GL11.GL_ARRAY_BUFFER, ids[1]);
            gl11.glBufferData(GL11.GL_ARRAY_BUFFER, q.texCoords.capacity() * 4, q.texCoords, GL11.GL_STATIC_DRAW);
            // Each target is unbound after upload so that later pointer calls read client memory
            // rather than offsets into these buffers.
            gl11.glBindBuffer(GL11.GL_ARRAY_BUFFER, 0);
            gl11.glBindBuffer(GL11.GL_ELEMENT_ARRAY_BUFFER, ids[2]);
            gl11.glBufferData(GL11.GL_ELEMENT_ARRAY_BUFFER, q.indices.capacity() * 2, q.indices, GL11.GL_STATIC_DRAW);
            gl11.glBindBuffer(GL11.GL_ELEMENT_ARRAY_BUFFER, 0);
            q.vertexVbo = ids[0];
            q.texCoordVbo = ids[1];
            q.indexVbo = ids[2];
        }
        return q;
    }

    private static FloatBuffer floats(float[] values) {
        FloatBuffer b = ByteBuffer.allocateDirect(values.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        b.put(values).position(0);
        return b;
    }
}
