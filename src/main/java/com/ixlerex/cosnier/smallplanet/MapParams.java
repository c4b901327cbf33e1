package com.ixlerex.cosnier.smallplanet;

import java.io.Serializable;

/*
 * Describes the panorama to open: a picture (imagePath) or a Street View panorama (panoId and sizes)
 */
public final class MapParams implements Serializable
{
	private static final long serialVersionUID = 1L;

	// The place as the user entered it
	public String location;

	// The view, as given by PlanetRenderer.getPlanetParameters()
	public String planetParameters;

	// The tile level to load
	public int zoomLevel;

	// The picture file, or the URI of a picture that has no file
	public String imagePath;

	// Street View panorama and tile sizes
	public int width;
	public int height;
	public int tileWidth;
	public int tileHeight;
	public String panoId;
	public int detail;
}
