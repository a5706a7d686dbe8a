// Stand-in for the Umeng social SDK's SHARE_MEDIA: the sign-in platforms the app names.
package com.umeng.socialize.bean;

public enum SHARE_MEDIA {
	/**
	 * The SDK's enum has more platforms.
	 */
	TENCENT, SINA, RENREN, QQ, DOUBAN
}
