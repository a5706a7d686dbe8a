// Stands in for the native travel SDK's bound social account row (filled by vsapi.twittersRead): 1 Tencent, 2 Sina, 6 QQ.
package com.fenmeto.jni;

public class vsapiTwitter {
	public int iTwitterID;
	public String sName;
}
