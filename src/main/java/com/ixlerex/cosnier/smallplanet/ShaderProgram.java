package com.ixlerex.cosnier.smallplanet;

import android.opengl.GLES20;

/*
 * Responsible for shader loading, compiling, linking and releasing
 */
public class ShaderProgram
{
    /*
     * Fullscreen vertex shader
     */
    static String vertexShaderSource =
		"\n" +
		"attribute vec3 inputPosition;\n" +
		"\n" +
		"varying vec2 textureCoord;\n" +
		"\n" +
		"void main(void)\n" +
		"{\n" +
		"\ttextureCoord = inputPosition.xy * 0.5 + 0.5;\n" +
		"\tgl_Position = vec4(inputPosition, 1.0);\n" +
		"}\n";

	/*
	 * Linked shader program state
	 */
	public GLProgram program;

	/*
	 * Shader precision
	 */
	public String precision;
	
    /*
     * Uniform bufferSize location
     */
	public int bufferSizeLocation;
	
    /*
     * Uniform inverseBufferSize location
     */
	public int inverseBufferSizeLocation;
	
	/*
	 * Attribute inputPosition location
	 */
	public int inputPositionLocation;

	public boolean initialized;
	
	/*
	 * Creates a shader program
	 */
	public ShaderProgram()
	{
		super();

        // Initialize GL resources to null
        initialized = false;
        program = new GLProgram();
        // Subclasses splice this into their fragment source as the float precision, so it must be
        // set before load().
        precision = "highp";
        // -1 means not loaded, the same value GL returns for a name missing from the program.
        bufferSizeLocation = -1;
        inverseBufferSizeLocation = -1;
        inputPositionLocation = -1;
	}

	/*
	 * Load the shader
	 */
	public void load()
	{
		// If the shader was successfully loaded
		if (program.linked)
		{
			// Activate the shader program
			program.use();
			
			// Load uniform and attribute locations
			bufferSizeLocation = program.getUniformLocation("bufferSize");
			// Locations are read with the program in use. Subclasses compile and link first, then
			// call this; nothing happens if linking failed.
			inverseBufferSizeLocation = program.getUniformLocation("inverseBufferSize");
			inputPositionLocation = program.getAttribLocation("inputPosition");

			// Unbind the shader program
			GLES20.glUseProgram(0);
		}
	}

	/*
	 * Release the shader
	 */
	public final void release()
	{
		// If the shader program was loaded
		if (program != null)
		{	
			// Release the shader
			program.release();

			// Reset uniform and attribute locations for next load
			bufferSizeLocation = -1;
			// initialized is left unchanged by release().
			inverseBufferSizeLocation = -1;
			inputPositionLocation = -1;
		}
	}
}
