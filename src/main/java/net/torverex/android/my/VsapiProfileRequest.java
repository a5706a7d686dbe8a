/*
 * Profile request with public fields; all default to zero or null, except gender, which defaults
 * to -1.
 */
package net.torverex.android.my;

public class VsapiProfileRequest extends VsapiRequest {
	public int aiNumber = 0;
	public String asLogin = null;
	public String asName = null;
	public int aiGender = -1;
	public String asEmail = null;
	public String asPhone = null;
	public String asOld = null;
	public String asPassword = null;
	public int aiTwitters = 0;
}
