package com.ixlerex.cosnier.smallplanet;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLUtils;

/*
 * A GL texture and the address its picture comes from
 */
public final class Texture
{
	// Filled by upload()
	public int width = 0;
	public int height = 0;

	public String url;

	private int[] textureIds = null;

	/*
	 * Keeps the url and creates the texture name
	 */
	public final void allocate(String url)
	{
		this.url = url;
		textureIds = new int[1];
		GLES20.glGenTextures(1, textureIds, 0);
	}

	/*
	 * Loads the bitmap's pixels into the texture
	 */
	public final void upload(Bitmap bitmap)
	{
		width = bitmap.getWidth();
		height = bitmap.getHeight();
		bind();
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
		GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
		unbind();
	}

	public final void bind()
	{
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureIds[0]);
	}

	public final void unbind()
	{
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
	}

	public final void delete()
	{
		if (textureIds != null)
		{
			GLES20.glDeleteTextures(1, textureIds, 0);
			textureIds = null;
		}
	}
}
