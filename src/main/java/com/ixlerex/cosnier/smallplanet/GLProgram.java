/*
 * Builds a GLES 2.0 program from vertex and fragment source and gives access to it. compile
 * creates both shaders and links them, use makes the program current, the location getters query
 * it, and release deletes all three objects. Every call issues GL commands, so it needs a current
 * GL context on the calling thread. A failed shader compile is only logged and linking still goes
 * ahead, so the outcome of the whole build shows only in linked.
 */
package com.ixlerex.cosnier.smallplanet;

import android.opengl.GLES20;
import android.util.Log;

/*
 * A GL program built from one vertex and one fragment shader
 */
public final class GLProgram
{
	public boolean linked = false;

	private int programId = 0;
	private int vertexShaderId = 0;
	private int fragmentShaderId = 0;

	/*
	 * Compiles both shaders and links them into the program
	 */
	public final void compile(String vertexSource, String fragmentSource)
	{
		vertexShaderId = compileShader(GLES20.GL_VERTEX_SHADER, vertexSource);
		fragmentShaderId = compileShader(GLES20.GL_FRAGMENT_SHADER, fragmentSource);

		programId = GLES20.glCreateProgram();
		GLES20.glAttachShader(programId, vertexShaderId);
		GLES20.glAttachShader(programId, fragmentShaderId);
		GLES20.glLinkProgram(programId);

		int[] status = new int[1];
		GLES20.glGetProgramiv(programId, GLES20.GL_LINK_STATUS, status, 0);
		// Neither a compile nor a link failure throws, so callers learn of either only from
		// linked.
		linked = status[0] == GLES20.GL_TRUE;
		if (!linked)
			Log.e("GLProgram", "Link failed: " + GLES20.glGetProgramInfoLog(programId));
	}

	private static int compileShader(int type, String source)
	{
		final int shader = GLES20.glCreateShader(type);
		GLES20.glShaderSource(shader, source);
		GLES20.glCompileShader(shader);

		int[] status = new int[1];
		GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, status, 0);
		if (status[0] != GLES20.GL_TRUE)
			Log.e("GLProgram", "Compile failed: " + GLES20.glGetShaderInfoLog(shader));
		// The id is returned even when compilation failed, and the failure then shows in the
		// program's link status.
		return shader;
	}

	public final void use()
	{
		GLES20.glUseProgram(programId);
	}

	public final int getUniformLocation(String name)
	{
		return GLES20.glGetUniformLocation(programId, name);
	}

	public final int getAttribLocation(String name)
	{
		return GLES20.glGetAttribLocation(programId, name);
	}

	/*
	 * Deletes the program and its shaders
	 */
	public final void release()
	{
		// With programId at 0, a second release or one before compile issues no deletes, yet
		// linked is still cleared.
		if (programId != 0)
		{
			GLES20.glDeleteProgram(programId);
			GLES20.glDeleteShader(vertexShaderId);
			GLES20.glDeleteShader(fragmentShaderId);
			programId = 0;
			vertexShaderId = 0;
			fragmentShaderId = 0;
		}
		linked = false;
	}
}
