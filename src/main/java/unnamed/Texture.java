package unnamed;

import java.io.DataInputStream;
import java.io.InputStream;
import java.nio.Buffer;
import java.nio.IntBuffer;

import javax.microedition.khronos.opengles.GL10;

/**
 * An image texture.
 * Can be used to create, release or load an image of a texture.
 */
public class Texture implements Resource, PartModel, SizedResource {
    
    protected TextureHandle handle;
    protected TextureInfo info;
    
    /* constructor */
    public Texture() {
        handle = null;
        info = new TextureInfo(this);
    }
    
    /**
     * Releases the resources associated with the object.
     * The reference count of the <code>TextureHandle</code> is decreased,
     * and the texture is deleted when it drops to zero.  The
     * <code>TextureInfo</code> currently associated with the object is
     * also replaced with a new default object.
     */
    public void release() {
        if (handle != null) {
            if ((handle.refCount > 0) && (--handle.refCount == 0)) {
                deleteTexture();
            }
            
            handle = null;
        }
        
        info = new TextureInfo(this);
    }
    
    /**
     * The references held to the GL texture; 0 once released.
     */
    public int count() {
        return handle != null ? handle.refCount : 0;
    }

    /**
     * Binds the texture and applies its filter and wrap settings.
     * If the image does not fill the whole texture, the texture matrix
     * is scaled to fit it.
     */
    public void bind(int stage) {
        
        if(isCreated()) {
            GL10 gl = DojaSystem.instance.getGl();
            
            if(gl != null) {
                
                // compute the scale of the image within the texture
                float sx = (float)info.width / info.textureWidth;
                float sy = (float)info.height / info.textureHeight;
                
                gl.glBindTexture(GL10.GL_TEXTURE_2D, handle.textureId);
                gl.glEnable(GL10.GL_TEXTURE_2D);
                
                gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, TextureConstants.FILTERS[info.minFilter]);
                gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, TextureConstants.FILTERS[info.magFilter]);
                gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, TextureConstants.WRAP_MODES[info.wrapS]);
                gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, TextureConstants.WRAP_MODES[info.wrapT]);
                
                if ((sx != 1.0f) || (sy != 1.0f))
                {
                    // scale the texture matrix
                    gl.glMatrixMode(GL10.GL_TEXTURE);
                    gl.glLoadIdentity();
                    gl.glScalef(sx, sy, 1.0f);
                    
                    Widget2.setScale(sx, sy);
                }
            }
        }
    }
    
    /**
     * Sets the scale-up filtering and scale-down filtering methods for the texture.
     * @param minFilter Value to specify the method for scale-down
     * @param magFilter Value to specify the method for scale-up
     */
    public void setFilter(int minFilter, int magFilter) {
        // values are not checked here; they index the filter table when bind() is called.
        info.minFilter = minFilter;
        info.magFilter = magFilter;
    }
    
    // uploads the data from a buffer into a new texture.
    protected void uploadBuffer(Buffer buffer) {
        GL10 gl = DojaSystem.instance.getGl();
        
        if(gl != null) {
            int[] textureIdArray = new int[] {0};
            int imageFormat = TextureConstants.FORMATS[info.format];
            int imageType = TextureConstants.TYPES[info.format];
            
            gl.glGenTextures(1, textureIdArray, 0);
            handle.textureId = textureIdArray[0];
            
            bind(0);
            gl.glTexImage2D(GL10.GL_TEXTURE_2D, 0, imageFormat, info.textureWidth, info.textureHeight, 0, imageFormat, imageType, null);
            gl.glTexSubImage2D(GL10.GL_TEXTURE_2D, 0, 0, 0, info.width, info.height, imageFormat, imageType, buffer);
            unbind(0);
        }
    }
    
    // creates an empty texture of the given size and format
    public boolean create(int width, int height, int format) {
        
        int dataLength = 0;
        boolean success = false;
        
        dataLength = (width * height) * bytesPerPixel[format];
        if(dataLength > 0) {
            release();
            handle = new TextureHandle(this);
            
            info.width = width;
            info.height = height;
            info.format = format;
            info.pixelSize = dataLength / (width * height);
            info.textureWidth = BufferUtil.nextPowerOfTwo(info.width);
            info.textureHeight = BufferUtil.nextPowerOfTwo(info.height);
            
            
            GL10 gl = DojaSystem.instance.getGl();
            if(gl != null) {
                int[] textureIdArray = new int[] {0};

                gl.glGenTextures(1, textureIdArray, 0);
                handle.textureId = textureIdArray[0];
            }
            
            success = true;
        }
        
        return success;
    }
    
    // reads a resource from data; bitmap data gives a TextureImage
    public static Resource load(byte[] data) {
        return Resource.load(data);
    }
    
    // loads the texture from a chunked image stream
    public boolean load(InputStream inputStream) {
        final int MAGIC = 544761204;         // file signature
        final int FORMAT_CHUNK = 544501094;  // header chunk
        final int DATA_CHUNK = 1635017060;   // pixel data chunk
        
        // simple chunk stream reader
        DataInputStream di = new DataInputStream(inputStream);
        IntBuffer pixelBuffer = null;
        int dataOffset = 0;
        
        try {
            if(di.readInt() == MAGIC) {
                release();
                handle = new TextureHandle(this);
                
                int dataLength = di.readInt();
                
                while(dataOffset < dataLength) {
                    int chunkType = di.readInt();
                    int chunkLength = di.readInt();
                    
                    switch(chunkType) {
                        // header chunk...
                        case FORMAT_CHUNK:
                            di.readByte();
                            di.readByte();
                            info.width = di.readUnsignedShort();
                            info.height = di.readUnsignedShort();
                            di.readShort();
                            di.readByte();
                            info.format = di.readByte();
                            info.pixelSize = di.readByte();
                            di.readByte();
                            
                            info.textureWidth = BufferUtil.nextPowerOfTwo(info.width);
                            info.textureHeight = BufferUtil.nextPowerOfTwo(info.height);
                            
                            if(!hasValidHeader()) {
                                release();
                                return false;
                            }
                            break;
                            
                        case DATA_CHUNK:
                            // extract the pixels as an buffer. will be bound later.
                            byte[] data = new byte[info.width * info.height * 4];
                            di.readFully(data);
                            int[] pixelData = new int[info.width * info.height];
                            // convert to RGBA pixels
                            
                            int e = 0;
                            for(int k = 0; k < pixelData.length; k++) {
                                int r = data[e++] & 0xFF;
                                int g = data[e++] & 0xFF;
                                int b = data[e++] & 0xFF;
                                int a = data[e++] & 0xFF;
                                pixelData[k] = (r << 0) | (g << 8) | (b << 16) | (a << 24);
                            }

                            pixelBuffer = IntBuffer.wrap(pixelData);
                            break;

                        default:
                            // unknown chunk: skip its body
                            int skipped = 0;
                            while(skipped < chunkLength) {
                                int n = di.skipBytes(chunkLength - skipped);
                                if(n <= 0) { di.readByte(); n = 1; }
                                skipped += n;
                            }
                            break;
                    }
                    
                    dataOffset += 8 + chunkLength; // 8 comes from sizeof(chunkType) + chunkLength
                }
            }

        } catch (Exception e) {
            release();
            return false;
            
        }
        finally {
            try { di.close(); } catch (Exception e) { }
        }
        
        if(!isCreated() || pixelBuffer == null) {
            return false;
        }
        
        uploadBuffer(pixelBuffer);
        
        return true;
    }
    
    // checks the format and size read from an image stream header
    private boolean hasValidHeader() {
        if((info.format < 0) || (info.format >= TextureConstants.FORMATS.length)
                || (info.format >= TextureConstants.TYPES.length)) {
            return false;
        }
        if((long)info.width * info.height * 4 > Integer.MAX_VALUE) {
            return false;
        }
        GL10 gl = DojaSystem.instance.getGl();
        if(gl != null) {
            int[] maxSize = new int[] {0};
            gl.glGetIntegerv(GL10.GL_MAX_TEXTURE_SIZE, maxSize, 0);
            if((maxSize[0] > 0) && ((info.textureWidth > maxSize[0]) || (info.textureHeight > maxSize[0]))) {
                return false;
            }
        }
        return true;
    }
    
    /**
     * Gets the width of the image in pixels.
     * <p>The texture object itself may be wider, since its width is
     * rounded up to a power of 2.
     * @return the width of the image in pixels
     */
    public int getWidth() {
        return info.width;
    }
    
    // unbinds the texture and resets the texture matrix
    public void unbind(int stage) {
        GL10 gl = DojaSystem.instance.getGl();
        
        if(gl != null) {
            Vec2 scale = Widget2.getScale();
            
            gl.glBindTexture(GL10.GL_TEXTURE_2D, 0);
            gl.glDisable(GL10.GL_TEXTURE_2D);
            
            if(scale.x != 1.0f || scale.y != 1.0f) {
                gl.glMatrixMode(GL10.GL_TEXTURE);
                gl.glLoadIdentity();
                Widget2.setScale(1.0f, 1.0f);
            }
        }
    }
    
    /**
     * Gets the height of the image in pixels.
     * <p>The texture object itself may be taller, since its height is
     * rounded up to a power of 2.
     * @return the height of the image in pixels
     */
    public int getHeight() {
        return info.height;
    }
    
    /**
     * Returns whether a <code>Texture</code> object has been
     * successfully created as a resource.
     * <p><code>isCreated</code> returns <code>true</code> when the
     * object is successfully created and ready for use, and <code>false</code>
     * when the object has not been successfully created yet or the corresponding
     * resource could not be created.
     * @return <code>true</code> if a <code>Texture</code> object has been
     * successfully created; otherwise, <code>false</code>
     */
    public boolean isCreated() {
        return (handle != null);
    }

    protected void deleteTexture() {
        if(handle.textureId != 0) {
            GL10 gl = DojaSystem.instance.getGl();
            
            if(gl != null) {
                int[] textureData = new int[] {0};
                textureData[0] = handle.textureId;
                
                gl.glDeleteTextures(1, textureData, 0);
                
                handle.textureId = 0;
            }
        }
    }
    
    // bytes per pixel for each texture format
    public static final int[] bytesPerPixel = { 
        0, 1, 1, 2, 2, 2, 4
    };
}
