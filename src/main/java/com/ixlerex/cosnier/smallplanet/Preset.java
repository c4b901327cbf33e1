package com.ixlerex.cosnier.smallplanet;

/*
 * The camera presets a planet starts from
 */
public enum Preset
{
	PresetMiniPlanet,
	PresetHole
}
