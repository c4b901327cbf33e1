package com.ixlerex.cosnier.smallplanet;

import android.graphics.Bitmap;

/*
 * A saved view of a panorama
 */
public final class Bookmark
{
	public String name;
	public Bitmap icon;
	public MapParams mapLocation;
	public String planetParameters;
}
