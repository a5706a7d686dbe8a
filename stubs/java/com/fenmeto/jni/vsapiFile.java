// Stands in for the native travel SDK's picture row (filled by vsapi.zoneFilesRead): the picture's http URL.
package com.fenmeto.jni;

public class vsapiFile {
	public String sUrl;
}
