/*
 * Holds index data either in a client-side ShortBuffer or in a GL buffer object; a nonzero
 * bufferName selects the buffer object.
 */
package unnamed;

import java.nio.ShortBuffer;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

public class IndexBuffer {

    private ShortBuffer buffer;
    private int bufferName;
    private int capacity;

    public int getCapacity() {
        return capacity;
    }

    /**
     * Returns null whenever bufferName is nonzero, so the client buffer is handed out only while
     * no buffer object is named.
     */
    public ShortBuffer getBuffer() {
        if (bufferName != 0) {
            return null;
        }
        return buffer;
    }

    /**
     * Binding needs GL11, so this does nothing on a GL10-only context or when bufferName is zero;
     * unbind follows the same rule.
     */
    public void bind(GL10 gl) {
        if (bufferName != 0) {
            if (gl instanceof GL11) {
                ((GL11) gl).glBindBuffer(GL11.GL_ELEMENT_ARRAY_BUFFER, bufferName);
            }
        }
    }

    public void unbind(GL10 gl) {
        if (bufferName != 0) {
            if (gl instanceof GL11) {
                ((GL11) gl).glBindBuffer(GL11.GL_ELEMENT_ARRAY_BUFFER, 0);
            }
        }
    }
}
