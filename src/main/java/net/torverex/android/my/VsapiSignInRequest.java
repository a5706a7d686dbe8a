/*
 * Sign-in request whose fields are package-private, so only classes in this package can set them.
 */
package net.torverex.android.my;

public class VsapiSignInRequest extends VsapiRequest {
	
	String asPartner = null;
	long aiNumber = 0;
	String asLogin = null;
	String asName = null;
	String asEmail = null;
	String asPhone = null;
	String asPass = null;
	int aiPrivileges = 0;
	
}
