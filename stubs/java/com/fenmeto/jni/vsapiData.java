// Stands in for the native travel SDK's file buffer (filled by vsapi.getFile).
package com.fenmeto.jni;

public class vsapiData {
	public byte[] mData;
}
