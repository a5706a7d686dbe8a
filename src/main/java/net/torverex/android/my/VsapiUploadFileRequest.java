/*
 * Upload arguments for VsapiTask.uploadfile; IDs default to zero, strings to null.
 */
package net.torverex.android.my;

public class VsapiUploadFileRequest extends VsapiRequest {
	int aiColumnID = 0;
	int aiContentID = 0;
	String asName = null;
	String asFile = null;
	int aiTypeID = 0;
	int aiReturnFileID = 0;
}
