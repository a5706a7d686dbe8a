/*
 * One row of the province and city list, holding its type code, its display text and the object it
 * stands for.
 */
package net.torverex.android.changecity;

/**
 * One entry of the city list: type 1 for a province (group), type 0 for a city, the text shown,
 * and the Province or City it stands for.
 */
public class Item {

	public int type;
	public String text;
	/**
	 * Stays null until setInfo is called. Because it is declared as Object, readers must cast it
	 * to the Province or City they expect.
	 */
	private Object info = null;

	public Item(int type, String text) {
		this.type = type;
		this.text = text;
	}

	public Object getInfo() {
		return info;
	}

	public void setInfo(Object info) {
		this.info = info;
	}
}
