// Stand-in for the Umeng update SDK's UmengDownloadListener: the end of an update download.
package com.umeng.update;

public interface UmengDownloadListener {
	void OnDownloadEnd(int result);
}
