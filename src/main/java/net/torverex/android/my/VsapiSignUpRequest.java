/*
 * Sign-up request with public fields; aiCode defaults to -1 and gender to 0.
 */
package net.torverex.android.my;

public class VsapiSignUpRequest extends VsapiRequest {
	public String asName = null;
	public String asPass = null;
	public int aiGender = 0;
	public String asPhone = null;
	public String asEmail = null;
	
	public int aiCode = -1;
	

}
