/*
 * Wraps a Umeng social service controller for third-party login on Android. Callers enable single
 * sign-on with openSso, start authorization with doSocialLogin or a profile fetch with
 * getPlatformInfo, and must forward the host activity's onActivityResult so a pending sign-on can
 * finish. Both flows report back through OnActionListener, and inner listener classes turn the SDK
 * callbacks into an action code, the platform and a map. Two static methods convert between
 * SHARE_MEDIA values and the integer platform codes used elsewhere.
 */
package net.torverex.android.my;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.controller.RequestType;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.controller.UMSsoHandler;
import com.umeng.socialize.controller.listener.SocializeListeners;
import com.umeng.socialize.db.OauthHelper;
import com.umeng.socialize.exception.SocializeException;
import com.umeng.socialize.sso.QZoneSsoHandler;
import com.umeng.socialize.sso.SinaSsoHandler;
import com.umeng.socialize.sso.TencentWBSsoHandler;

import java.util.HashMap;
import java.util.Map;

public class UMSocialActionBean {
    /**
     * Created in the constructor for the "com.umeng.share" descriptor with the SOCIAL request
     * type; the setter can swap it, and every method below reads it.
     */
    UMSocialService mController = null;

    public UMSocialService getmController() {
		return mController;
	}



	public UMSocialActionBean() {
    	mController = UMServiceFactory.getUMSocialService("com.umeng.share", RequestType.SOCIAL);
    }
    
    public void setmController(UMSocialService mController) {
		this.mController = mController;
	}
    /**
     * Action codes passed as the first argument of OnActionListener.onActionComplete.
     */
    public static final int UM_SOCIAL_ACTION_START = 0;
    public static final int UM_SOCIAL_ACTION_CANCEL = 1;
    public static final int UM_SOCIAL_ACTION_COMPLETE = 2;
    public static final int UM_SOCIAL_ACTION_ERROR = 3;
    
    public interface OnActionListener
    {
    	/**
    	 * The value map is null for start and cancel events.
    	 */
    	public void onActionComplete(int action, SHARE_MEDIA type,Map<String, Object> value );
    }
    
    /**
     * Turns on sign-on for three platforms and then registers a handler for each; the QZone
     * handler and QQ support need the calling activity.
     */
    public void openSso(Activity activity)
    {
    	mController.getConfig().openQQZoneSso();
        mController.getConfig().openSinaSso();
        mController.getConfig().openTencentWBSso();
    	
        mController.getConfig().setSsoHandler(new TencentWBSsoHandler());
    	mController.getConfig().setSsoHandler(new SinaSsoHandler());
    	//QQ登录
        mController.getConfig().setSsoHandler(new QZoneSsoHandler(activity));
        mController.getConfig().supportQQPlatform(activity, "http://wap.travel.example");
    }

   
    
    /**
     * Maps an integer code to a platform, for example 2 gives SINA and 6 gives QQ; any code
     * without a case, such as 0, 4 or 5, returns null.
     */
    public static   SHARE_MEDIA getUMScoialType(int t)
    {
    	SHARE_MEDIA type = null;
    	switch (t)
    	{
    	case 1:
    		type = SHARE_MEDIA.TENCENT;
    		break;
    		
    	case 2:
    		type = SHARE_MEDIA.SINA;
    		break;
    		
    	case 3:
    		type = SHARE_MEDIA.RENREN;
    		break;
    		
    	case 6:
    		type = SHARE_MEDIA.QQ;
    		break;
    		
    	case 7:
    		type = SHARE_MEDIA.DOUBAN;
    		break;
    	}
    	
    	return type;
    }
    
    /**
     * Inverse of getUMScoialType, so getType(getUMScoialType(7)) is 7; platforms without a case
     * return -1, and a null argument throws NullPointerException at the switch.
     */
    public static int getType(SHARE_MEDIA t)
    {
    	int type = -1;
    	
    	switch(t)
    	{
    	case SINA:
    		type = 2;
    		break;
    		
    	case DOUBAN:
    		type = 7;
    		break;
    		
    	case QQ:
    		type = 6;
    		break;
    		
    	case RENREN:
    		type = 3;
    		break;
    		
    	case TENCENT:
    		type = 1;
    		break;
    	}
    	
    	return type;
    }
    

  
    
    /**
     * Looks up the handler registered for requestCode and passes the result on; request codes with
     * no handler are ignored.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
    	 UMSsoHandler ssoHandler = mController.getConfig().getSsoHandler(requestCode);
    	 if (ssoHandler != null) {
    	        ssoHandler.authorizeCallBack(requestCode, resultCode, data);
    	 }
    }
    
    public void getPlatformInfo(Activity activity,SHARE_MEDIA type,OnActionListener actionListener)
    {
    	mController.getPlatformInfo(activity, type, new MyUMDataListener(type, actionListener));
    }
    /**
     * The data callback does not report a platform, so the requested type is stored here and
     * echoed back to the caller.
     */
    class MyUMDataListener implements SocializeListeners.UMDataListener
    {
    	OnActionListener oal = null;
    	SHARE_MEDIA type = null;
    	
    	public MyUMDataListener(SHARE_MEDIA type,OnActionListener oal)
    	{
    		this.oal = oal;
    		this.type = type;
    	}
    	
    	
		/**
		 * Success means status 200 with a non-null map, and the map is copied before it is passed
		 * on. Any other status reports UM_SOCIAL_ACTION_ERROR with the status under ERROR_MSG.
		 */
		@Override
		public void onComplete(int status, Map<String, Object> info) {
			if (status == 200 && info != null)
			{
				HashMap<String, Object> temp = new HashMap<String, Object>();
				temp.putAll(info);
				
				if (oal != null)
					oal.onActionComplete(UM_SOCIAL_ACTION_COMPLETE,type, temp);
			}else
			{
				HashMap<String, Object> temp = new HashMap<String, Object>();
				
				temp.put("ERROR_MSG", String.valueOf(status));
				
				if (oal != null)
					oal.onActionComplete(UM_SOCIAL_ACTION_ERROR, type, temp);
			
			}
		}


		/**
		 * Left empty, so profile requests never report UM_SOCIAL_ACTION_START, unlike login.
		 */
		@Override
		public void onStart() {
			
		}
    }
    
    public boolean isLogined(Activity activity,SHARE_MEDIA type)
    {
    	// Checks the authorization that OauthHelper has stored for this platform; no network
    	// request is made.
    	return OauthHelper.isAuthenticated(activity, type);
    }
    
    public void doSocialLogin(Activity activity,SHARE_MEDIA type,OnActionListener actionListener)
    {
    	mController.doOauthVerify(activity, type, new MyUMAuthListener(actionListener));
    }
    
    /**
     * Takes the platform from each SDK callback rather than storing it.
     */
    class MyUMAuthListener implements SocializeListeners.UMAuthListener
    {

    	OnActionListener oal = null;
    	public MyUMAuthListener(OnActionListener oal)
    	{
    		this.oal = oal;
    	}
    	
    	
		@Override
		public void onCancel(SHARE_MEDIA platform) {
			if (oal != null)
				oal.onActionComplete(UM_SOCIAL_ACTION_CANCEL, platform, null);
		}
   
		@Override
		public void onComplete(Bundle bundle, SHARE_MEDIA platform) {
			
			// Copies each bundle entry as a string; Bundle.getString yields null for values that
			// are not strings, and a null bundle would throw at keySet.
			HashMap<String, Object> map = new HashMap<String, Object>();
			for (String key : bundle.keySet())
			{
				map.put(key, bundle.getString(key));
			}
			
			if (oal != null)
				oal.onActionComplete(UM_SOCIAL_ACTION_COMPLETE, platform, map);
			
		}

		@Override
		public void onError(SocializeException error, SHARE_MEDIA platform) {
			HashMap<String, Object> map = new HashMap<String, Object>();
			// The error text is the exception's toString, not just its message.
			map.put("ERROR_MSG", error.toString());
			
			if (oal != null)
				oal.onActionComplete(UM_SOCIAL_ACTION_ERROR, platform, map);
		}

		@Override
		public void onStart(SHARE_MEDIA platform) {
			if (oal != null)
				oal.onActionComplete(UM_SOCIAL_ACTION_START, platform, null);
		}
    	
    }

}
