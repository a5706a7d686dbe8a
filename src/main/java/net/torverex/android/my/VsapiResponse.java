/*
 * Response holder with command, result code, payload and message; both numeric fields default to
 * -1.
 */
package net.torverex.android.my;

public class VsapiResponse {
	public int requestCommand = -1;
	
	public int resultCode = -1;
	
	public Object obj = null;
	
	public String msg = null;
}
