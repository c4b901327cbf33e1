/*
 * Holds the settings, render targets, filter lists and fullscreen mesh data of one post-process
 * pass as plain fields.
 */
package com.ixlerex.cosnier.smallplanet;

import java.util.ArrayList;

/*
 * Represents a post-process pass
 */
public final class PostProcessPass
{
	public boolean enabled = false;
	public int width = 128;
	public int height = 128;

	public RenderTexture output;
	RenderTexture auxTexture;
	RenderTexture pingPongTexture;

	public ArrayList<ShaderProgram> filters = new ArrayList<ShaderProgram>();
	public ArrayList<ShaderProgram> activeFilters = new ArrayList<ShaderProgram>();

	/*
	 * Quad vertex positions and indices
	 */
	float[] quadVertices =
	{
		-1.0f, -1.0f,  0.0f,
		3.0f,  -1.0f,  0.0f,
		-1.0f,  3.0f,  0.0f 
	};
	/**
	 * The single triangle (-1,-1), (3,-1), (-1,3) covers the whole [-1,1] clip square, so a
	 * fullscreen draw needs only these three indices.
	 */
	short[] quadIndices =
	{
		0, 1, 2,
	};
	
	/*
	 * Two-component scratch vectors
	 */
	float[] resolution = new float[2];
	float[] pixelSize = new float[2];

	MeshBuffer quadMesh;
}
