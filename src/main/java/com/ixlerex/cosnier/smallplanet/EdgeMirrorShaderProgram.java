package com.ixlerex.cosnier.smallplanet;

/*
 * Responsible for shader loading, compiling, linking and releasing
 */
public final class EdgeMirrorShaderProgram extends ShaderProgram
{	
    /*
     * Fragment shader blending the left and right edges of the image with their mirror
     */
	@Override
	public final void load()
	{
		// Build the program from the vertex and fragment shader source code
		program.compile(vertexShaderSource,
		"precision " + precision + " float;\n" +
		"uniform sampler2D diffuseMap;\n" +
		"varying vec2 textureCoord;\n" +
		"\n" +
		"uniform vec2 bufferSize;\n" + 
		"uniform vec2 inverseBufferSize;\n" +
		"\n" +
		"void main() \n" +
		"{ \n" +
		"\tfloat width = 0.01;" +
		"\tvec4 fragmentColor = texture2D(diffuseMap, textureCoord);\n" +
		"\tif(textureCoord.x < width || textureCoord.x > 1.0 - width)\n" +
		"\t{\n" + 
		"\t\tvec4 mirrorFragmentColor = texture2D(diffuseMap, vec2(1.0 - textureCoord.s, textureCoord.t));\n" +
		"\t\tfragmentColor = mix(fragmentColor, mirrorFragmentColor, textureCoord.x < width ? 0.5 * (1.0  - textureCoord.x / width) : 0.5 * (1.0  - (1.0 - textureCoord.x) / width));" +
		"\t}\n" +
		"\tgl_FragColor = fragmentColor;\n" +
		"}\n");

		// Load uniform and attribute locations
		super.load();
	}
}
