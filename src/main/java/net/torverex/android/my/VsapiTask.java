/*
 * Wraps the vsapi account calls and several JSON-over-HTTP requests in AsyncTask subclasses that
 * report back through an Android Handler. Each doInBackground does one of two things. It either
 * unpacks a request object into one of the four static wrappers and reads vsapi.sError, or it
 * builds a JSON body with JSONEntity, posts it, and maps head.code and head.message into a
 * VsapiResponse. BaseTask.onPostExecute then posts that response as Message.obj under the msgId
 * given to setHandler, which must be called before execute. Some tasks chain wrapper calls and
 * stop at the first nonzero result, and the XML social login copies member fields into vsapi's
 * static fields.
 */
package net.torverex.android.my;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.util.Xml;

import com.fenmeto.jni.vsapi;
import com.fenmeto.util.Misc;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import net.torverex.android.YkqApplication;
import net.torverex.android.entity.JSONEntity;
import net.torverex.android.entity.MemberInfo;
import net.torverex.android.util.SimpleHttpClient;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * 与服务器通信的具体实现
 *
 */
public class VsapiTask {

	/** 发送验证码请求 **/
	public static final int CMD_VERFIY_PHONE = 1;

	/** 登录请求 **/
	public static final int CMD_LOGIN = 2;

	/** 修改密码请求 **/
	public static final int CMD_SET_PASSWORD = 3;

	/** 上传社交信息 **/
	public static final int CMD_UPLOAD_SOCIALINFO = 4;

	/** 上传头像,personal pic */
	public static final int CMD_UPLOAD_FILE = 5;

	/** 修改资料: 手机/昵称/邮箱/密码/性别 */
	public static final int CMD_CHANGE_PROFILE = 6;

	/**
	 * Passes the request's fields to vsapi.signIn by position, so the argument order here must
	 * follow vsapi.signIn's parameter order; a new request field means changing this call as well.
	 */
	public static int signIn(VsapiSignInRequest req) {
		return vsapi.signIn(req.asPartner, req.aiNumber, req.asLogin,
				req.asName, req.asEmail, req.asPhone, req.asPass,
				req.aiPrivileges);
	}

	/**
	 * The verification tasks below reuse this with only a phone or email and aiCode set, leaving
	 * every other field at the request object's defaults.
	 */
	public static int signUp(VsapiSignUpRequest req) {
		return vsapi.signUp(req.asName, req.asPass, req.aiGender, req.asPhone,
				req.asEmail, req.aiCode);
	}

	/**
	 * Serves both password changes (asOld plus asPassword) and single-field edits (asName or
	 * asEmail); fields a task does not set go through as the request object holds them.
	 */
	public static int profile(VsapiProfileRequest req) {
		return vsapi.profile(req.aiNumber, req.asLogin, req.asName, req.aiGender,
				req.asEmail, req.asPhone, req.asOld, req.asPassword,
				req.aiTwitters);
	}

	/**
	 * The head icon task sets only asName and asFile, so both IDs and the type arrive as 0 from
	 * VsapiUploadFileRequest's initializers.
	 */
	public static int uploadfile(VsapiUploadFileRequest req) {
		return vsapi.uploadFile(req.aiColumnID, req.aiContentID, req.asName,
				req.asFile, req.aiTypeID, req.aiReturnFileID);
	}

	// ----------------------------------------------------------------------

	public static abstract class BaseTask extends
			AsyncTask<Object, Object, VsapiResponse> {
		/**
		 * Receiver for the finished result; while null, the result is computed and then dropped.
		 */
		protected Handler handler = null;

		/**
		 * Copied into Message.what so one Handler can tell several tasks apart; stays -1 unless
		 * setHandler is called.
		 */
		protected int msgId = -1;

		public BaseTask() {
			super();
		}

		/**
		 * Call before execute, because onPostExecute reads both fields once the background work
		 * ends.
		 */
		public void setHandler(Handler handler, int msgId) {
			this.handler = handler;
			this.msgId = msgId;
		}

		@Override
		protected void onPostExecute(VsapiResponse result) {
			// AsyncTask runs this on the UI thread after doInBackground; obtainMessage gives a
			// Message already targeted at this handler, and the whole VsapiResponse travels in
			// obj.
			if (handler != null) {
				Message msg = handler.obtainMessage();
				msg.what = msgId;
				msg.obj = result;

				handler.sendMessage(msg);
			}
		}
	}

	// ----------------------------------------------------------------------
	// for register, sign in, forget password
	public static class SignUpTask extends BaseTask {

		@Override
		protected VsapiResponse doInBackground(Object... params) {
			// params[0] must be a VsapiSignUpRequest, or the cast throws ClassCastException on the
			// background thread.
			VsapiSignUpRequest req = (VsapiSignUpRequest) params[0];

			VsapiResponse res = new VsapiResponse();
			res.resultCode = VsapiTask.signUp(req);
			// The error text is whatever the static vsapi.sError holds right after the call; every
			// wrapper call reads the same field.
			res.msg = vsapi.sError;
			return res;
		}

	}

	public static class SignInTask extends BaseTask {

		@Override
		protected VsapiResponse doInBackground(Object... params) {
			VsapiSignInRequest req = (VsapiSignInRequest) params[0];

			VsapiResponse res = new VsapiResponse();
			res.resultCode = VsapiTask.signIn(req);
			res.msg = vsapi.sError;
			return res;
		}

	}

	/**
	 * Posts the social request with SimpleHttpClient and reads an XML reply. The reply's ret_code
	 * becomes resultCode, and a user element, if present, is copied into vsapi's static profile
	 * fields.
	 */
	public static class SocialLoginTask extends BaseTask {
		
		/**
		 * 服务端返回xml的解析
		 * @param parser
		 * @return
		 */
		private MemberInfo readMember(XmlPullParser parser) throws XmlPullParserException, IOException, NumberFormatException
		{
			String tmpTag;
			MemberInfo member = new MemberInfo();
			boolean bEnd = false;
			// Entered while the parser sits on the user START_TAG, so it begins with next(). It
			// reads child tags until the user END_TAG and then returns, and readResultCode's loop
			// resumes from there; tags other than name, proUrl, email and phone are ignored.
			for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
				// getName is null for text events, and the constant-first equals checks then just
				// evaluate to false.
				tmpTag = parser.getName();
				switch (event) {
				case XmlPullParser.START_TAG: 
					if ("name".equals(tmpTag)) {
						// nextText consumes the text and leaves the parser on this element's
						// END_TAG, so the next loop step moves past it.
						member.nickName = parser.nextText();
					} else if ("proUrl".equals(tmpTag)) {
						member.iconUrl = parser.nextText();
					} else if ("email".equals(tmpTag)) {
						member.safeMailBox= parser.nextText();
					} else if ("phone".equals(tmpTag)) {
						member.phone= parser.nextText();
					}
					break;
				case XmlPullParser.END_TAG:
					if ("user".equals(tmpTag)) {
						bEnd = true;
					}
					break;
				}	
				if (bEnd) {
					break;
				}
			}
			return member;
		}
		
		public int readResultCode(InputStream inputStream) {
			// Returned unchanged when no numeric ret_code appears or when parsing throws; if
			// several ret_code tags appear, the last numeric one wins.
			int retCode = -1;

			XmlPullParser parser = Xml.newPullParser();
			try {
				parser.setInput(inputStream, "UTF-8");// setInput()这个方法有两个参数：第一个是要解析的网页，第二个是网页的编码

				String tmpTag;
				// Starts from getEventType rather than next() so the first event is examined; only
				// START_TAG events are acted on.
				for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
					tmpTag = parser.getName();
					switch (event) {						
					case XmlPullParser.START_TAG:
						if ("ret_code".equals(tmpTag)) {
							String s= parser.nextText();
							try {
								retCode = Integer.parseInt(s);
							} catch (NumberFormatException e) {
								// 非数字的返回码保持 -1
							}
						}
						else if ("user".equals(tmpTag)) {
							// readMember advances the same parser past the user element, so tags
							// after it, such as a later ret_code, are still seen by this loop.
							MemberInfo memberInfo = readMember(parser);
							if (null != memberInfo)
							{
								// Replaces whatever name, email, portrait and phone an earlier
								// login left in vsapi's static fields.
								vsapi.sName = memberInfo.nickName;
								vsapi.sEmail = memberInfo.safeMailBox;
								vsapi.sPortrait = memberInfo.iconUrl;
								vsapi.sPhone = memberInfo.phone;															
							}
						}
						break;	
					}
				}
			} catch (XmlPullParserException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}

			return retCode;
		}
		
		@Override
		protected VsapiResponse doInBackground(Object... params) {
			VsapiSocialRequest req = (VsapiSocialRequest) params[0];

			VsapiResponse res = new VsapiResponse();
			// Starts at -1 so a null response or any caught exception reports failure; obj carries
			// req.type back to the handler unchanged.
			res.resultCode = -1;
			res.obj = req.type;

			SimpleHttpClient http = new SimpleHttpClient();

			try {
				Log.i("YKQ","VsapiTask        "+req.url);
				HttpResponse response = http.post(req.url, req.toMap());
				if (null != response)
				{
					// msg is the HTTP status reason phrase, not a server message, and is set
					// whatever ret_code says.
					res.resultCode = readResultCode(response.getEntity().getContent());
					res.msg = response.getStatusLine().getReasonPhrase();		
				}
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				// Runs on success and after every caught exception, so the client is closed on all
				// paths that return.
				http.close();
			}
			return res;
		}
	}// end socialLogin

	public static class SendVerifyPhoneCodeTask extends BaseTask {
		@Override
		protected VsapiResponse doInBackground(Object... params) {
			// Positional params, all Strings: url, phone, the method name for JSONEntity, and
			// type.
			String url = (String) params[0]; // url
			String phone = (String) params[1]; // phone number
			String method = (String) params[2]; // method
			String type = (String) params[3]; // type

			VsapiResponse res = new VsapiResponse();

			System.out.println("url   " + url);

			try {
				HttpPost request = new HttpPost(url);

				// The body goes inside JSONEntity's envelope with the method name and carries the
				// device MAC and the current vsapi.sSession.
				JSONObject body = new JSONObject();
				body.put("phone", phone);
				body.put("type", type);
				body.put("mac", YkqApplication.getMac());
				body.put("session",
						vsapi.sSession);

				JSONEntity jentity = new JSONEntity(method, body);
				StringEntity se = new StringEntity(jentity.getJson().toString());
				request.setEntity(se);

				HttpClient httpclient = new DefaultHttpClient();

				HttpResponse httpResponse = httpclient.execute(request);
				String retSrc = EntityUtils.toString(httpResponse.getEntity(),
						"UTF-8");
				httpclient.getConnectionManager().shutdown();
				System.out.println("retSrc   " + retSrc);

				// The reply is URL-decoded before parsing, so a+b%2C becomes "a b,". On success,
				// msg still holds the raw undecoded text for the caller to parse.
				JSONObject ret = new JSONObject(URLDecoder.decode(retSrc));
				int code = ret.getJSONObject("head").getInt("code");
				res.resultCode = code;
				// head.code 0 puts the whole reply into msg; any other code puts head.message
				// there. A JSONException, such as a missing head, leaves resultCode at
				// VsapiResponse's default.
				if (code == 0) {
					res.msg = retSrc;
				} else {
					res.msg = ret.getJSONObject("head").getString("message");
				}

			} catch (JSONException e) {
				e.printStackTrace();
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}

			return res;

		}
	}

	/**
	 * 查询订单
	 * 
	 */
	public static class OrderQueryTask extends BaseTask {

		@Override
		protected VsapiResponse doInBackground(Object... params) {
			String url = (String) params[0]; // url
			String phone = (String) params[1]; // phone number
			String method = (String) params[2]; // method
			String vcode = (String) params[3]; // the code as typed, leading zeros kept
			String type = (String) params[4];
			VsapiResponse res = new VsapiResponse();

			// Same post-and-parse flow as SendVerifyPhoneCodeTask, but the body adds code and
			// omits session, and the reply is parsed without URL decoding.
			try {
				HttpPost request = new HttpPost(url);

				JSONObject body = new JSONObject();
				body.put("phone", phone);
				body.put("type", type);
				body.put("code", vcode);
				body.put("mac", YkqApplication.getMac());
				JSONEntity jentity = new JSONEntity(method, body);
				StringEntity se = new StringEntity(jentity.getJson().toString());

				request.setEntity(se);

				HttpClient httpclient = new DefaultHttpClient();
				HttpResponse httpResponse = httpclient.execute(request);
				String retSrc = EntityUtils.toString(httpResponse.getEntity(),
						"UTF-8");
				httpclient.getConnectionManager().shutdown();
				JSONObject ret = new JSONObject(retSrc);
				JSONObject head = ret.getJSONObject("head");
				int code = head.getInt("code");
				res.resultCode = code;
				if (code == 0) {
					res.msg = retSrc;
				} else {
					res.msg = head.getString("message");
				}

			} catch (JSONException e) {
				e.printStackTrace();
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}

			return res;

		}
	}

	public static class VerifyPhoneTask extends BaseTask {
		@Override
		protected VsapiResponse doInBackground(Object... params) {
			// A fresh request with only phone and aiCode set; params[1] must be an Integer for the
			// cast.
			VsapiSignUpRequest req = new VsapiSignUpRequest();
			req.asPhone = (String) params[0];
			req.aiCode = (Integer) params[1];

			VsapiResponse res = new VsapiResponse();
			res.resultCode = VsapiTask.signUp(req);
			res.msg = vsapi.sError;
			return res;
		}

	}

	public static class VerifyEmailTask extends BaseTask {
		@Override
		protected VsapiResponse doInBackground(Object... params) {
			// Email form of VerifyPhoneTask; only the request field that carries the address
			// differs.
			VsapiSignUpRequest req = new VsapiSignUpRequest();
			req.asEmail = (String) params[0];
			req.aiCode = (Integer) params[1];

			VsapiResponse res = new VsapiResponse();
			res.resultCode = VsapiTask.signUp(req);
			res.msg = vsapi.sError;
			return res;
		}

	}

	public static class SendVerifyEmailTask extends BaseTask {
		@Override
		protected VsapiResponse doInBackground(Object... params) {
			VsapiSignUpRequest req = new VsapiSignUpRequest();
			req.asEmail = (String) params[0];
			// Calls signUp with only the email and a fixed aiCode of 1; SendCheckPhoneCodeTask
			// uses a phone and 2.
			req.aiCode = 1;

			VsapiResponse res = new VsapiResponse();
			res.resultCode = VsapiTask.signUp(req);
			res.msg = vsapi.sError;
			return res;
		}

	}

	public static class SendCheckPhoneCodeTask extends BaseTask {
		@Override
		protected VsapiResponse doInBackground(Object... params) {
			VsapiSignUpRequest req = new VsapiSignUpRequest();
			req.asPhone = (String) params[0];
			req.aiCode = 2;

			VsapiResponse res = new VsapiResponse();
			res.resultCode = VsapiTask.signUp(req);
			res.msg = vsapi.sError;
			return res;
		}

	}

	public static class ForgetPasswordTask extends BaseTask {

		@Override
		protected VsapiResponse doInBackground(Object... params) {
			String name = (String) params[0];
			String psw = (String) params[1];
			// Unboxed to int, so a null or non-Integer params[2] throws before any vsapi call.
			int vcode = (Integer) params[2];

			VsapiSignUpRequest reqSignUp = new VsapiSignUpRequest();
			reqSignUp.cmd = CMD_VERFIY_PHONE;
			reqSignUp.asPhone = name;
			reqSignUp.aiCode = vcode;

			VsapiResponse res = new VsapiResponse();
			res.requestCommand = reqSignUp.cmd;
			res.resultCode = VsapiTask.signUp(reqSignUp);
			// Three steps run in order and stop at the first nonzero result. They verify the phone
			// code, sign in with the code as password, then set the new password with that same
			// encoded code as asOld. requestCommand names the step that the final resultCode
			// belongs to, so 2 means sign-in failed; msg comes only from the first step.
			res.msg = vsapi.sError;
			if (res.resultCode == 0) {
				VsapiSignInRequest reqSignIn = new VsapiSignInRequest();
				reqSignIn.cmd = CMD_LOGIN;
				reqSignIn.asPhone = name;
				// An int keeps no leading zeros, so a code typed as 0123 is encoded here as "123".
				reqSignIn.asPass = Misc.encode(String.valueOf(vcode), "MD5");

				res.requestCommand = reqSignIn.cmd;
				res.resultCode = VsapiTask.signIn(reqSignIn);
				if (res.resultCode == 0) {
					VsapiProfileRequest preq = new VsapiProfileRequest();
					preq.cmd = CMD_SET_PASSWORD;
					preq.asPhone = name;
					preq.asOld = Misc.encode(String.valueOf(vcode), "MD5");
					preq.asPassword = Misc.encode(psw, "MD5");

					res.requestCommand = preq.cmd;
					res.resultCode = VsapiTask.profile(preq);
				}
			}
			return res;
		}
	}

	public static class LoginTask extends BaseTask {

		@Override
		protected VsapiResponse doInBackground(Object... params) {
			String name = (String) params[0];
			String psw = (String) params[1];

			VsapiResponse res = new VsapiResponse();

			VsapiSignInRequest reqSignIn = new VsapiSignInRequest();
			reqSignIn.cmd = CMD_LOGIN;
			reqSignIn.asPhone = name;
			reqSignIn.asPass = Misc.encode(psw, "MD5");

			// No msg is set, so the handler gets only resultCode and requestCommand.
			res.requestCommand = reqSignIn.cmd;
			res.resultCode = VsapiTask.signIn(reqSignIn);

			return res;
		}

	}

	public static class ChangePasswordTask extends BaseTask {

		@Override
		protected VsapiResponse doInBackground(Object... params) {
			String name = (String) params[0];
			String oldpsw = (String) params[1];
			String newPsw = (String) params[2];

			VsapiResponse res = new VsapiResponse();
			VsapiSignInRequest reqSignIn = new VsapiSignInRequest();
			reqSignIn.cmd = CMD_LOGIN;
			reqSignIn.asPhone = name;
			// String.valueOf returns a String argument unchanged, but a null oldpsw becomes the
			// text "null" before encoding.
			reqSignIn.asPass = Misc.encode(String.valueOf(oldpsw), "MD5");

			res.requestCommand = reqSignIn.cmd;
			res.resultCode = VsapiTask.signIn(reqSignIn);
			// The password changes only after signing in with the old one succeeds; the old
			// password is sent again as asOld.
			if (res.resultCode == 0) {

				VsapiProfileRequest preq = new VsapiProfileRequest();
				preq.cmd = CMD_SET_PASSWORD;
				preq.asPhone = name;
				preq.asOld = Misc.encode(String.valueOf(oldpsw), "MD5");
				preq.asPassword = Misc.encode(newPsw, "MD5");

				res.requestCommand = preq.cmd;
				res.resultCode = VsapiTask.profile(preq);
			}
			return res;
		}

	}

	public static class ChangeNicknemeTask extends BaseTask {

		@Override
		protected VsapiResponse doInBackground(Object... params) {
			String nickname = (String) params[0];

			VsapiResponse res = new VsapiResponse();
			VsapiProfileRequest req = new VsapiProfileRequest();
			// Only asName is set, so no phone or login identifies the user in this request.
			req.cmd = CMD_CHANGE_PROFILE;
			req.asName = nickname;

			res.requestCommand = req.cmd;
			res.resultCode = VsapiTask.profile(req);

			return res;
		}

	}

	public static class ChangeEmailTask extends BaseTask {

		@Override
		protected VsapiResponse doInBackground(Object... params) {
			String email = (String) params[0];

			VsapiResponse res = new VsapiResponse();
			VsapiProfileRequest req = new VsapiProfileRequest();
			req.cmd = CMD_CHANGE_PROFILE;
			req.asEmail = email;

			res.requestCommand = req.cmd;
			res.resultCode = VsapiTask.profile(req);

			return res;
		}

	}
	
	/**
	 * Posts only the session and MAC under the given method name; like the phone-code task, the
	 * reply is URL-decoded before parsing.
	 */
	public static class GetCashTask extends BaseTask
	{
		@Override
		protected VsapiResponse doInBackground(Object... params) {
			String url = (String) params[0]; // url
			String method = (String) params[1]; // method

			VsapiResponse res = new VsapiResponse();

			try {
				HttpPost request = new HttpPost(url);

				JSONObject body = new JSONObject();
				body.put("session",
						vsapi.sSession);
				body.put("mac", YkqApplication.getMac());
				JSONEntity jentity = new JSONEntity(method, body);
				StringEntity se = new StringEntity(jentity.getJson().toString());
				request.setEntity(se);

				HttpClient httpclient = new DefaultHttpClient();
				HttpResponse httpResponse = httpclient.execute(request);
				String retSrc = EntityUtils.toString(httpResponse.getEntity(),
						"UTF-8");
				httpclient.getConnectionManager().shutdown();
				JSONObject ret = new JSONObject(URLDecoder.decode(retSrc));
				int code = ret.getJSONObject("head").getInt("code");
				res.resultCode = code;
				if (code == 0) {
					res.msg = retSrc;
				} else {
					res.msg = ret.getJSONObject("head").getString("message");
				}

			} catch (JSONException e) {
				e.printStackTrace();
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}

			return res;
		}
	}
	
	public static class GetOrderTask extends BaseTask
	{
		/**
		 * 查询会员订单
		 * 
		 */
		@Override
		protected VsapiResponse doInBackground(Object... params) {
			String url = (String) params[0]; // url
			
			// Parameter order is url, status, method, start, length, all Strings; order_type is
			// always sent as the number 1.
			String method = (String) params[2]; // method
			String start = (String) params[3];
			String length = (String) params[4];
			String status = (String) params[1];
			VsapiResponse res = new VsapiResponse();

			try {
				HttpPost request = new HttpPost(url);

				JSONObject body = new JSONObject();
				body.put("session",
						vsapi.sSession);
				body.put("start", start);
				body.put("length", length);
				body.put("status", status);
				body.put("order_type", 1);
				body.put("mac", YkqApplication.getMac());
				JSONEntity jentity = new JSONEntity(method, body);
				StringEntity se = new StringEntity(jentity.getJson().toString());

				request.setEntity(se);

				HttpClient httpclient = new DefaultHttpClient();
				HttpResponse httpResponse = httpclient.execute(request);
				String retSrc = EntityUtils.toString(httpResponse.getEntity(),
						"UTF-8");
				httpclient.getConnectionManager().shutdown();
				JSONObject ret = new JSONObject(retSrc);
				int code = ret.getJSONObject("head").getInt("code");
				res.resultCode = code;
				if (code == 0) {
					res.msg = retSrc;
				} else {
					res.msg = ret.getJSONObject("head").getString("message");
				}

			} catch (JSONException e) {
				e.printStackTrace();
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}

			return res;
		}
	}

	public static class UploadHeadIconTask extends BaseTask {

		@Override
		protected VsapiResponse doInBackground(Object... params) {
			String filename = (String) params[0];
			String filepath = (String) params[1];

			VsapiResponse res = new VsapiResponse();
			// Only the name and path are filled; the column, content, type and return IDs stay 0.
			VsapiUploadFileRequest req = new VsapiUploadFileRequest();
			req.cmd = CMD_UPLOAD_FILE;
			req.asFile = filepath;
			req.asName = filename;

			res.requestCommand = req.cmd;
			res.resultCode = VsapiTask.uploadfile(req);

			return res;
		}

	}

	public static class ProfileTask extends BaseTask {

		@Override
		protected VsapiResponse doInBackground(Object... params) {
			// Takes a fully built request, unlike the single-field profile tasks, and also returns
			// vsapi.sError as msg.
			VsapiProfileRequest req = (VsapiProfileRequest) params[0];

			VsapiResponse res = new VsapiResponse();
			res.resultCode = VsapiTask.profile(req);
			res.msg = vsapi.sError;
			return res;
		}

	}

	public static class RegisterPhoneTask extends BaseTask {
		@Override
		protected VsapiResponse doInBackground(Object... params) {
			String url = (String) params[0]; // url
			String phone = (String) params[1]; // phone number
			String method = (String) params[2]; // method
			String vcode = (String) params[3]; // the code as typed, leading zeros kept
			String type = (String) params[4];

			VsapiResponse res = new VsapiResponse();

			try {
				// Same body as OrderQueryTask plus session; the reply is parsed without URL
				// decoding, and on success msg holds the whole reply.
				HttpPost request = new HttpPost(url);

				JSONObject body = new JSONObject();
				body.put("phone", phone);
				body.put("type", type);
				body.put("code", vcode);
				body.put("session",
						vsapi.sSession);
				body.put("mac", YkqApplication.getMac());
				JSONEntity jentity = new JSONEntity(method, body);
				StringEntity se = new StringEntity(jentity.getJson().toString());
				request.setEntity(se);

				HttpClient httpclient = new DefaultHttpClient();
				HttpResponse httpResponse = httpclient.execute(request);

				String retSrc = EntityUtils.toString(httpResponse.getEntity(),
						"UTF-8");
				httpclient.getConnectionManager().shutdown();

				System.out.println("retSrc   " + retSrc);

				JSONObject ret = new JSONObject(retSrc);
				JSONObject head = ret.getJSONObject("head");

				System.out.println("headv     " + head);

				int code = head.getInt("code");
				res.resultCode = code;
				if (code == 0) {
					res.msg = retSrc;
				} else {
					res.msg = head.getString("message");
				}

			} catch (JSONException e) {
				e.printStackTrace();
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}

			return res;

		}
	}

}
