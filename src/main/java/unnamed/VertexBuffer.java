package unnamed;

import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

/**
 * Vertex arrays used for drawing.
 */
public class VertexBuffer 
{
    /**
     * Releases the arrays and buffers.
     */
    public void release()
    {
        GL10 gl = DojaSystem.instance.getGl();
        
        count = 0;
        
        texCoords = null;
        colors = null;
        normals = null;
        vertices = null;
        
        // delete any buffers
        if((bufferIds != null) && (gl instanceof GL11))
        {
            GL11 gl11 = (GL11) gl;
            
            for(int i=0; i<bufferIds.length; i++)
            {
                if(bufferIds[i] != 0)
                {
                    gl11.glDeleteBuffers(1, new int[] { bufferIds[i] }, 0);
                    bufferIds[i] = 0;
                }
            }
        }
        
        // ...and the buffer list
        bufferIds = null;
    }
    
    
    /**
     * Sets a vertex's texture coordinates.
     * @param index The index.
     * @param u The U coordinate.
     * @param v The V coordinate.
     */
    public void setTexCoord(int index, float u, float v)
    {
        texCoords.put((index * 2) + 0, u);
        texCoords.put((index * 2) + 1, v);
    }
    
    
    /**
     * Sets a vertex's position.
     * @param index The index.
     * @param x The X position.
     * @param y The Y position.
     * @param z The Z position.
     */
    public void setVertex(int index, float x, float y, float z)
    {
        vertices.put((index * 3) + 0, x);
        vertices.put((index * 3) + 1, y);
        vertices.put((index * 3) + 2, z);
    }
    
    
    /**
     * Allocates the arrays selected by the flags.
     * @param flags The component flags.
     * @param count The vertex count.
     */
    public void allocate(int flags, int count)
    {
        DojaSystem.instance.getGl();
        
        // destroy the current object
        release();
        
        // initialize the arrays
        if((flags & 0x1) != 0)
        {
            texCoords = BufferUtil.allocateFloatBuffer(count * 2);
        }
        if((flags & 0x1c) != 0)
        {
            colors = BufferUtil.allocateFloatBuffer(count * 4);
        }
        if((flags & 0x20) != 0)
        {
            normals = BufferUtil.allocateFloatBuffer(count * 3);
        }
        if((flags & 0x80) != 0)
        {
            vertices = BufferUtil.allocateFloatBuffer(count * 3);
        }
        
        // record the count
        this.count = count;
    }
    
    
    /** 
     * Enables vertex array drawing.
     */
    public void enableArrays(GL10 gl)
    {
        if((bufferIds != null) && (gl instanceof GL11))
        {
            GL11 gl11 = (GL11) gl;
            
            // initialize texture array
            if(bufferIds[0] != 0)
            {
                gl11.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
                
                gl11.glBindBuffer(GL11.GL_ARRAY_BUFFER, bufferIds[0]);
                gl11.glTexCoordPointer(2, GL10.GL_FLOAT, 0, 0);
            }
            
            // initialize color array
            if(bufferIds[1] != 0)
            {
                gl11.glEnableClientState(GL10.GL_COLOR_ARRAY);
                
                gl11.glBindBuffer(GL11.GL_ARRAY_BUFFER, bufferIds[1]);
                gl11.glColorPointer(4, GL10.GL_FLOAT, 0, 0);
            }
            
            // initialize normal array
            if(bufferIds[2] != 0)
            {
                gl11.glEnableClientState(GL10.GL_NORMAL_ARRAY);
                
                gl11.glBindBuffer(GL11.GL_ARRAY_BUFFER, bufferIds[2]);
                gl11.glNormalPointer(GL10.GL_FLOAT, 0, 0);
            }
            
            // initialize vertex array
            if(bufferIds[3] != 0)
            {
                gl11.glEnableClientState(GL10.GL_VERTEX_ARRAY);
                    
                gl11.glBindBuffer(GL11.GL_ARRAY_BUFFER, bufferIds[3]);
                gl11.glVertexPointer(3, GL10.GL_FLOAT, 0, 0);
            }
         }
        else
        {
            // initialize texture array
            if(texCoords != null)
            {
                gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
                
                gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, texCoords);
            }
            
            // initialize color array
            if(colors != null)
            {
                gl.glEnableClientState(GL10.GL_COLOR_ARRAY);
                
                gl.glColorPointer(4, GL10.GL_FLOAT, 0, colors);
            }
            
            // initialize normal array
            if(normals != null)
            {
                gl.glEnableClientState(GL10.GL_NORMAL_ARRAY);
                
                gl.glNormalPointer(GL10.GL_FLOAT, 0, normals);
            }
            
            // initialize vertex array
            if(vertices != null)
            {
                gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
                    
                gl.glVertexPointer(3, GL10.GL_FLOAT, 0, vertices);
            }
        }
    }
    
    
    /**
     * Gets the vertex count.
     */
    public int getCount()
    {
        return count;
    }
    
    
    /**
     * Sets the color of a vertex.
     * @param index The index.
     * @param color The color.
     */
    public void setColor(int index, int color)
    {
        colors.put((index * 4) + 0, BufferUtil.redChannel(color));
        colors.put((index * 4) + 1, BufferUtil.greenChannel(color));
        colors.put((index * 4) + 2, BufferUtil.blueChannel(color));
        colors.put((index * 4) + 3, BufferUtil.alphaChannel(color));
    }
    
    
    /**
     * Disables vertex array drawing.
     */
    public void disableArrays(GL10 gl)
    {
        if((bufferIds != null) && (gl instanceof GL11))
        {
            GL11 gl11 = (GL11) gl;
            
            // disable texture array
            if(bufferIds[0] != 0)
            {
                gl11.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
            }
            
            // disable color array
            if(bufferIds[1] != 0)
            {
                gl11.glDisableClientState(GL10.GL_COLOR_ARRAY);
            }
            
            // disable normal array
            if(bufferIds[2] != 0)
            {
                gl11.glDisableClientState(GL10.GL_NORMAL_ARRAY);
            }
            
            // disable vertex array
            if(bufferIds[3] != 0)
            {
                gl11.glDisableClientState(GL10.GL_VERTEX_ARRAY);
            }
            
            // unbind the array
            gl11.glBindBuffer(GL11.GL_ARRAY_BUFFER, 0);
        }
        else
        {
            // disable texture array
            if(texCoords != null)
            {
                gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
            }
            
            // disable color array
            if(colors != null)
            {
                gl.glDisableClientState(GL10.GL_COLOR_ARRAY);
            }
            
            // disable normal array
            if(normals != null)
            {
                gl.glDisableClientState(GL10.GL_NORMAL_ARRAY);
            }
            
            // disable vertex array
            if(vertices != null)
            {
                gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
            }
        }
    }
    
    
    /** The vertex count. */
    private int count = 0;
    
    /** The texture coordinates. */
    private FloatBuffer texCoords = null;
    
    /** The vertex colors. */
    private FloatBuffer colors = null;
    
    /** The vertex normals. */
    private FloatBuffer normals = null;
    
    /** Vertex coordinates. */
    private FloatBuffer vertices = null;
    
    /** The GPU buffer IDs. */
    private int[] bufferIds = null;
}
