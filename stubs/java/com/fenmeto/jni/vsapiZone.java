// Stands in for the native travel SDK's zone row (filled by vsapi.zonesRead); coordinates are degrees times 3600000, prices in fen.
package com.fenmeto.jni;

public class vsapiZone {
	public int id;
	public String sName;
	public String sAbName;
	public int latitude;
	public int longitude;
	public int iPrice;
	public int iListPrice;
	public int uContentID;
}
