/*
 * Lookup tables that turn small setting indices into OpenGL ES texture enums. FORMATS and TYPES
 * are parallel arrays of seven entries, so position i gives a matching format and pixel-type pair
 * for texture upload. FILTERS and WRAP_MODES map indices to sampling and wrapping modes.
 * FORMAT_INDEX lists six of the seven positions, leaving out 2.
 */
package unnamed;

import static javax.microedition.khronos.opengles.GL10.GL_CLAMP_TO_EDGE;
import static javax.microedition.khronos.opengles.GL10.GL_LINEAR;
import static javax.microedition.khronos.opengles.GL10.GL_LINEAR_MIPMAP_LINEAR;
import static javax.microedition.khronos.opengles.GL10.GL_LINEAR_MIPMAP_NEAREST;
import static javax.microedition.khronos.opengles.GL10.GL_NEAREST;
import static javax.microedition.khronos.opengles.GL10.GL_NEAREST_MIPMAP_LINEAR;
import static javax.microedition.khronos.opengles.GL10.GL_NEAREST_MIPMAP_NEAREST;
import static javax.microedition.khronos.opengles.GL10.GL_REPEAT;
import static javax.microedition.khronos.opengles.GL10.GL_RGB;
import static javax.microedition.khronos.opengles.GL10.GL_RGBA;
import static javax.microedition.khronos.opengles.GL10.GL_UNSIGNED_BYTE;
import static javax.microedition.khronos.opengles.GL10.GL_UNSIGNED_SHORT_4_4_4_4;
import static javax.microedition.khronos.opengles.GL10.GL_UNSIGNED_SHORT_5_6_5;

public class TextureConstants extends Widget2 {

    public static final int[] FORMAT_INDEX = {
        0, 1, 3, 4, 5, 6
    };

    /**
     * Read together with TYPES: position 3 gives GL_RGB with GL_UNSIGNED_SHORT_5_6_5, position 5
     * gives GL_RGBA with GL_UNSIGNED_SHORT_4_4_4_4, and the rest give GL_RGBA with
     * GL_UNSIGNED_BYTE.
     */
    public static final int[] FORMATS = {
        GL_RGBA,
        GL_RGBA, GL_RGBA, GL_RGB,
        GL_RGBA, GL_RGBA, GL_RGBA
    };

    public static final int[] TYPES = {
        GL_UNSIGNED_BYTE,
        GL_UNSIGNED_BYTE, GL_UNSIGNED_BYTE, GL_UNSIGNED_SHORT_5_6_5,
        GL_UNSIGNED_BYTE, GL_UNSIGNED_SHORT_4_4_4_4, GL_UNSIGNED_BYTE,
    };

    /**
     * Indices 0 and 1 are the non-mipmap filters; indices 2 to 5 select mipmap filtering.
     */
    public static final int[] FILTERS = {
        GL_NEAREST, GL_LINEAR, GL_NEAREST_MIPMAP_NEAREST, GL_LINEAR_MIPMAP_NEAREST, GL_NEAREST_MIPMAP_LINEAR, GL_LINEAR_MIPMAP_LINEAR
    };

    /**
     * Index 0 repeats the texture and index 1 clamps it to the edge.
     */
    public static final int[] WRAP_MODES = {
        GL_REPEAT, GL_CLAMP_TO_EDGE
    };

    protected TextureConstants() {
    }
}
