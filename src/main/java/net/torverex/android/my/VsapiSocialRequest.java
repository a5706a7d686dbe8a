/*
 * Social login request whose fields toMap converts into request parameters. Null fields are left
 * out of the map. url and detailStatus appear only in toString.
 */
package net.torverex.android.my;

import java.util.HashMap;
import java.util.Map;

public class VsapiSocialRequest extends VsapiRequest {
	public static final String HAS_DETAIL = "200";
	
	public String url = null;
	public String session = null;
	public String type = null;
	public String code = null;
	public String phone = null;
	public String data = null;
	public String detailStatus = "-1";
	public String detailData = null;
	public String email = null;
	
	
	/**
	 * Builds a new map on each call, skipping null fields.
	 */
	public Map<String, String> toMap()
	{
		Map<String, String> map = new HashMap<String, String>();
		
		if (session != null)
			map.put("session", session);
		if (type != null)
			map.put("type", type);
		if (code != null)
			map.put("code", code);
		if (phone != null)
			map.put("phone", phone);
		if (data != null)
			map.put("data", data);
		
		if (email != null) {
			map.put("email", email);
		}
		
		if (detailData != null) //data存储登录参数；  detailData存储详细参数
		{
			// Example: data "a" and detailData "b" give loginData "a" and data "b"; if data is
			// null, loginData is stored with a null value.
			map.put("loginData", data);
			map.put("data", detailData);
		}
		
		return map;
	}
	
	@Override
	public String toString()
	{
		return "url:"+url + ",session:"+session + ",type:"+type + ",code:"+code + ",phone"+phone + ",email"+email + ",data:"+data+",detailStatus:"+detailStatus+",detailData:"+detailData;
	}
	
}
