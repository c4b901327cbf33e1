package com.ixlerex.cosnier.smallplanet;

import android.opengl.GLES20;
import android.util.Log;

/*
 * Represents a texture and a framebuffer used to render to it 
 */
public final class RenderTexture
{
	/*
	 * Texture dimensions
	 */
	public int width = 64;
	/**
	 * Size and texture parameters are only read by create(). Changes made after it take effect on
	 * the next destroy() and create().
	 */
	public int height = 64;

	/*
	 * Texture parameters
	 */
	public int wrapS = GLES20.GL_CLAMP_TO_EDGE;
	/**
	 * Clamp-to-edge with non-mipmap filters is what ES 2.0 requires for textures whose size is not
	 * a power of two.
	 */
	public int wrapT = GLES20.GL_CLAMP_TO_EDGE;
	public int magFilter = GLES20.GL_LINEAR;
	public int minFilter = GLES20.GL_LINEAR;
	public boolean generateMipmaps = false;

	/*
	 * Texture state flags
	 */
	private boolean dirty = false;
	private boolean ready = false;

	/*
	 * Texture state
	 */
	private int[] textureIds = null;
	private int textureId = -1;

	/*
	 * Framebuffer state
	 */
	private int[] framebufferIds = null;
	private int framebufferId = -1;

	/*
	 * Renderbuffer state
	 */
	private int[] renderbufferIds = null;
	/**
	 * Nothing in this class creates a renderbuffer, so the framebuffer has only a color attachment
	 * and no depth buffer.
	 */
	private int renderbufferId = -1;

	/*
	 * Creates the texture and the framebuffer 
	 */
	public final void create()
	{
        // Create the texture
		textureIds = new int[1];
		// Needs the GL context current on the calling thread. Calling again without destroy()
		// replaces the stored names.
		GLES20.glGenTextures(1, textureIds, 0);
		textureId = textureIds[0];
		
		// Bind the texture
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);

		// Allocate a RGBA byte memory texture
		GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, width, height, 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);

		// Set the texture parameters
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, wrapS);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, wrapT);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, magFilter);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, minFilter);
		
		// Generate the mipmap if required
        if (generateMipmaps)
        {
        	// Built once from the just-allocated, undefined level 0, so later renders into the
        	// texture do not refresh the smaller levels.
        	GLES20.glGenerateMipmap(GLES20.GL_TEXTURE_2D);
        }

        // Create a framebuffer object and bind it as the current OpenGL frame buffer
		framebufferIds = new int[1];
        GLES20.glGenFramebuffers(1, framebufferIds, 0);        
        framebufferId = framebufferIds[0];
        
        // Bind frambuffer where to render
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, framebufferId);

        // Attach the texture to the color output
        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D, textureId, 0);

        // If the framebuffer cannot be created
        if (GLES20.glCheckFramebufferStatus(GLES20.GL_FRAMEBUFFER) != GLES20.GL_FRAMEBUFFER_COMPLETE)
		{
			// Failure is only logged. create() still finishes and keeps the ids.
			Log.e("RenderToTexture Error", "RenderToTexture: Failed to make complete framebuffer object " + GLES20.glCheckFramebufferStatus(GLES20.GL_FRAMEBUFFER)); 
        }
        
        // Unbind framebuffer, renderbuffer and texture
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        // Binding 0 restores the default framebuffer, so later drawing goes back to the window
        // surface.
        GLES20.glBindRenderbuffer(GLES20.GL_RENDERBUFFER, 0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
	}
	
	/*
	 * Destroy the render texture resources
	 */
	public final void destroy()
	{
		// Delete framebuffer
		if (framebufferId != -1)
		{
			GLES20.glDeleteFramebuffers(1, framebufferIds, 0);
			framebufferId = -1;
			// Resetting to -1 makes a second destroy() call do nothing.
			framebufferIds = null;
		}
		// Delete renderbuffer
		if (renderbufferId != -1)
		{
			GLES20.glDeleteRenderbuffers(1, renderbufferIds, 0);
			renderbufferId = -1;
			renderbufferIds = null;
		}
		// Delete texture
		if (textureId != -1)
		{
			GLES20.glDeleteTextures(1, textureIds, 0);
			textureId = -1;
			textureIds = null;
		}
	}
	
	/*
	 * Bind the framebuffer
	 */
	public final void bindFramebuffer()
	{
		// Bind the framebuffer
		GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, framebufferId);
	}
	
	/*
	 * Bind the texture
	 */
	public final void bindTexture()
	{
		// Bind the texture
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
	}
}
