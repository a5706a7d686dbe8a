/*
 * Holds a zone's id, its name and a display name that SpotManager fills with the short name or
 * falls back to the full name.
 */
package net.torverex.android.library.entity;

/**
 * A zone as the library screens list it.
 */
public class Spot {
	public int id;
	public String name;
	/** The short name, or the name when the zone has none. */
	public String ab_name;

	public String getab_name() {
		return ab_name;
	}
}
