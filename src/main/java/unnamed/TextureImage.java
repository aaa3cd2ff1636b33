/*
 * Decodes a little-endian Windows bitmap held in a byte array into ARGB pixels, then hands them to
 * upload. upload repacks the pixels as RGBA bytes in a direct buffer, fills in the texture info
 * and passes the buffer to uploadBuffer. Subclasses use the protected empty constructor and call
 * upload with their own pixels.
 */
package unnamed;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;

/**
 * A texture read from a Windows bitmap with 4, 8, 24 or 32 bits per pixel. In paletted bitmaps
 * colour index 0 is transparent; every other pixel is opaque.
 */
public class TextureImage extends Texture {

    public TextureImage(byte[] bmp) {
        int pixelOffset = readInt(bmp, 10);
        int headerSize = readInt(bmp, 14);
        int width = readInt(bmp, 18);
        int height = readInt(bmp, 22);
        int bits = (bmp[28] & 0xFF) | ((bmp[29] & 0xFF) << 8);
        // A positive height stores the rows bottom-up.
        boolean bottomUp = height > 0;
        height = Math.abs(height);
        int paletteStart = 14 + headerSize;
        // Each stored row is padded to a multiple of 4 bytes. For example, width 5 at 24 bits
        // gives (120 + 31) / 32 * 4 = 16 bytes.
        int stride = ((width * bits + 31) / 32) * 4;

        int[] argb = new int[width * height];
        for (int y = 0; y < height; y++) {
            // Output row y reads stored row height - 1 - y when the rows are bottom-up, so argb
            // always runs top-down.
            int row = pixelOffset + (bottomUp ? height - 1 - y : y) * stride;
            for (int x = 0; x < width; x++) {
                int b, g, r, a = 0xFF;
                if (bits <= 8) {
                    int index;
                    if (bits == 8) {
                        index = bmp[row + x] & 0xFF;
                    } else {
                        // Two pixels per byte, the left one in the high nibble.
                        int v = bmp[row + x / 2] & 0xFF;
                        index = (x & 1) == 0 ? v >> 4 : v & 0x0F;
                    }
                    // Each colour table entry is 4 bytes, in the order blue, green, red and one
                    // unused byte.
                    int p = paletteStart + index * 4;
                    b = bmp[p] & 0xFF;
                    g = bmp[p + 1] & 0xFF;
                    r = bmp[p + 2] & 0xFF;
                    if (index == 0) {
                        a = 0;
                    }
                } else {
                    // A pixel is 3 bytes at 24 bits and 4 bytes at 32 bits; the fourth byte is
                    // ignored, so alpha stays 0xFF.
                    int p = row + x * (bits / 8);
                    b = bmp[p] & 0xFF;
                    g = bmp[p + 1] & 0xFF;
                    r = bmp[p + 2] & 0xFF;
                }
                argb[y * width + x] = (a << 24) | (r << 16) | (g << 8) | b;
            }
        }

        // Any texture already held is released before the new pixels are uploaded.
        release();
        upload(argb, width, height);
    }

    protected TextureImage() {
    }

    /**
     * Uploads the pixels (ARGB), 8 bits per channel.
     */
    protected void upload(int[] argb, int width, int height) {
        IntBuffer pixels = ByteBuffer.allocateDirect(width * height * 4).order(ByteOrder.nativeOrder()).asIntBuffer();
        boolean little = ByteOrder.nativeOrder() == ByteOrder.LITTLE_ENDIAN;
        for (int i = 0; i < width * height; i++) {
            int c = argb[i];
            int a = c >>> 24, r = (c >> 16) & 0xFF, g = (c >> 8) & 0xFF, b = c & 0xFF;
            // Stored as the bytes r, g, b, a in memory.
            pixels.put(i, little ? r | (g << 8) | (b << 16) | (a << 24) : (r << 24) | (g << 16) | (b << 8) | a);
        }
        handle = new TextureHandle(this);
        info.width = width;
        info.height = height;
        info.format = 6;
        info.pixelSize = 4;
        info.textureWidth = BufferUtil.nextPowerOfTwo(width);
        info.textureHeight = BufferUtil.nextPowerOfTwo(height);
        uploadBuffer(pixels);
    }

    private static int readInt(byte[] b, int offset) {
        // The top byte needs no mask, because shifting it left by 24 drops its sign-extended bits.
        return (b[offset] & 0xFF) | ((b[offset + 1] & 0xFF) << 8) | ((b[offset + 2] & 0xFF) << 16)
                | (b[offset + 3] << 24);
    }
}
