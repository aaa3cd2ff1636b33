package unnamed;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

/**
 * A texture that screen regions are copied into. Its GL texture is made on first use.
 */
public class ScreenTexture {
    public final int texWidth, texHeight;
    private int id;
    private GL11 gl;

    public ScreenTexture(int texWidth, int texHeight) {
        this.texWidth = texWidth;
        this.texHeight = texHeight;
    }

    /**
     * Returns the GL texture, creating it with empty RGBA storage on the first call.
     */
    public int getId(GL11 gl) {
        if (id == 0) {
            int[] ids = {0};
            gl.glGenTextures(1, ids, 0);
            id = ids[0];
            this.gl = gl;
            gl.glBindTexture(GL10.GL_TEXTURE_2D, id);
            gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
            gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
            gl.glTexImage2D(GL10.GL_TEXTURE_2D, 0, GL10.GL_RGBA, texWidth, texHeight, 0,
                    GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, null);
            gl.glBindTexture(GL10.GL_TEXTURE_2D, 0);
        }
        return id;
    }

    public void release() {
        if (id != 0) {
            gl.glDeleteTextures(1, new int[]{id}, 0);
            id = 0;
        }
    }
}
