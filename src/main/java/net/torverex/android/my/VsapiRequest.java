/*
 * Base request holding one command code, which is -1 until set.
 */
package net.torverex.android.my;

public class VsapiRequest {
	public int cmd = -1;
	
	public int getCmd() {
		return cmd;
	}

	public void setCmd(int cmd) {
		this.cmd = cmd;
	}


	
}
