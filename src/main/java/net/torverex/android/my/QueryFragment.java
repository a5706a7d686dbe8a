/*
 * Lets the user request an SMS verification code for an 11-character phone number and then query
 * that number's orders. The send-code and query tasks post their results back to mHandler, which
 * also drives the send-code button's countdown through delayed MESSAGE_WAIT_VCODE messages. The
 * listeners and the handler share the name, vcode, bNeedVcode and needCodeTime fields. onCreate
 * builds url before the view exists, so it is set before any listener can start a task. A
 * successful query that yields at least one TicketInfo replaces the host activity with
 * QueryOrderActivity.
 */
package net.torverex.android.my;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import java.util.ArrayList;

import net.torverex.android.R;
import net.torverex.android.entity.Base64Util;
import net.torverex.android.entity.TicketInfo;
import net.torverex.android.widget.EditTextWithTipView;
import net.torverex.android.widget.VerificationCodeView;
import net.torverex.android.widget.WaitingDialog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class QueryFragment extends Fragment{
	
	/**
	 * These are the three `what` values mHandler handles: the send-code result, the order-query
	 * result, and a one-second countdown tick.
	 */
	static final int MESSAGE_CHECKPHONE = 1;
	static final int MESSAGE_QUERYORDER = 2;
	static final int MESSAGE_WAIT_VCODE = 3;
	
	private Resources resource;
	private WaitingDialog waitingDialog = null;
	private String url;
	/**
	 * Query results are only ever appended here. Nothing in this class clears the list, so a
	 * second query in the same fragment adds to the earlier entries.
	 */
	private ArrayList<TicketInfo> arraylist = new ArrayList<TicketInfo>();
	
	EditTextWithTipView  userName = null;
	VerificationCodeView  verificationCode = null;
	
	View btnSubmit = null;
	
	// verification code
	boolean bNeedVcode = false;
	/**
	 * This is the number of seconds left on the send-code button. It is reset to 60 whenever the
	 * countdown ends or is cancelled.
	 */
	int needCodeTime = 60;
	/**
	 * The button's normal label is kept so it can be restored after the countdown has shown
	 * numbers in its place.
	 */
	String btnSendCodeText = null;
	
	// input
	String name = null;
	String  psw = null;
	/**
	 * The accepted code as typed, so that leading zeros stay. null means no code has been accepted
	 * yet, and submit refuses while it stays null.
	 */
	String vcode = null;
	
	/**
	 * The content argument is ignored, and the fragment is created without arguments.
	 */
	public static QueryFragment newInstance(String content) {
		return new QueryFragment();
	}
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 订单查询判断等待时间
        waitingDialog =new WaitingDialog(getActivity()); 
        
        resource = getActivity().getResources();
        url = resource.getString(R.string.ykq_wap_server_protocol)
			+ resource.getString(R.string.ykq_wap_server_oaiv2)
			+ resource.getString(R.string.ykq_wap_server_oaiv2_ykq)
			+ resource.getString(R.string.ykq_wap_server_oaiiv2_account);
    }
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_query , null);
		userName = (EditTextWithTipView)view.findViewById(R.id.userName);
		userName.setOnInputCompleteListener(inputCompleteListener);
		
		verificationCode = (VerificationCodeView)view.findViewById(R.id.verificationCode);
		verificationCode.setOnInputCompleteListener(inputCompleteListener);
		verificationCode.setOnGetVerificationCodeListener(verificationCodeListener);
		btnSendCodeText = verificationCode.getBtnSendCode().getText().toString();
		// These fields outlive the view, so the countdown state is reset each time the view is
		// rebuilt.
		bNeedVcode = false;
		needCodeTime = 60;
		
		btnSubmit = view.findViewById(R.id.btnSubmit);
		btnSubmit.setOnClickListener(onSubmitListener);
        return view;
	}
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}
	
	/**
	 * Both input fields share this listener and are told apart by view id. Rejected input leaves
	 * the earlier accepted value in place.
	 */
	private EditTextWithTipView.OnInputCompleteListener inputCompleteListener = new EditTextWithTipView.OnInputCompleteListener() {
		
		@Override
		public void onInputComplete(View view, String content, boolean bAccept) {
			if (view.getId() == R.id.userName) {
				if (bAccept) {
					name = content;
				}
			} else if (view.getId() == R.id.verificationCode) {
				if (bAccept) {
					vcode = content;
				}
			}
		}
	};
	
    private VerificationCodeView.OnGetVerificationCodeListener verificationCodeListener = new VerificationCodeView.OnGetVerificationCodeListener() {
		
		@Override
		public void onGetVerificationCode(View view) {
			// Three things are required: no countdown running, an accepted number, and exactly 11
			// characters of current text. The last check applies because the text can change after
			// it was accepted.
			if (!bNeedVcode && name != null && userName.getInputTextView().getText().toString().length() == 11) {
				bNeedVcode = true;
				// The number is locked so the code is tied to the number it was sent to.
				userName.setEnableEdit(false);
				verificationCode.getBtnSendCode().setSelected(false);
				btnSendCodeText = verificationCode.getBtnSendCode().getText().toString();
				// The first tick happens at once. For example, 60 becomes 59 on the button, and
				// each later MESSAGE_WAIT_VCODE takes off one more.
				needCodeTime--;
				verificationCode.getBtnSendCode().setText(String.valueOf(needCodeTime));
				getHandler().sendEmptyMessageDelayed(MESSAGE_WAIT_VCODE, 1000);
				// 请求网络
				if(waitingDialog != null && !waitingDialog.isShowing()){
					waitingDialog.show();
				}
				VsapiTask.SendVerifyPhoneCodeTask sendCodeTask = new VsapiTask.SendVerifyPhoneCodeTask();
				sendCodeTask.setHandler(getHandler(), MESSAGE_CHECKPHONE);
				// The send-code result comes back as MESSAGE_CHECKPHONE.
				sendCodeTask.execute(url, name, "GenerateCode", "order");
			} else {
				Toast.makeText(getActivity(), "请先输入正确的手机号码", Toast.LENGTH_SHORT).show();
			}
		}
	};
	
	private View.OnClickListener onSubmitListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// Both values are set only by accepted input in inputCompleteListener.
			if( name == null || vcode == null){
				Toast.makeText(getActivity(), "请先输入正确的用户资料", Toast.LENGTH_SHORT).show();
			} else {
				//发送网络
				if(waitingDialog != null && !waitingDialog.isShowing()){
					waitingDialog.show();
				}
				
				//去掉msisdn前5位
				psw = name.substring(5);
				
				// The task gets the url, the full number, the literal "VerificationCode", the
				// typed code and "order".
				VsapiTask.OrderQueryTask orderQueryTask = new VsapiTask.OrderQueryTask();
				orderQueryTask.setHandler(getHandler(), MESSAGE_QUERYORDER);
				// The query result comes back as MESSAGE_QUERYORDER.
				orderQueryTask.execute(url, name, "VerificationCode", vcode, "order");
			}
		}
	};
	
	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MESSAGE_CHECKPHONE:
				if(waitingDialog != null && waitingDialog.isShowing()){
					waitingDialog.dismiss();
				}
				VsapiResponse res_e = (VsapiResponse)msg.obj;
				Log.d("YKQ", res_e.resultCode + ":" + res_e.msg);
				// On success the Base64-decoded body is parsed only for the log. A parse failure
				// is printed, and the toast is still shown.
				if(res_e.resultCode == 0){
					JSONObject json;
					JSONObject jsbody;
					try {
						json = new JSONObject(res_e.msg);
						jsbody = new JSONObject(Base64Util.decode(json.getString("body")));
						System.out.println("返回的body   " + jsbody);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					Toast.makeText(getActivity(), "验证码已发送，请留意接收到的短信！", Toast.LENGTH_SHORT).show();
				}else if(res_e.resultCode != 0 && res_e.msg != null){
					userName.showTip(res_e.msg);
					Toast.makeText(getActivity(), res_e.msg, Toast.LENGTH_SHORT).show();
					userName.setEnableEdit(true);
				} else {
					// When there is no message, the pending tick is cancelled and the button label
					// restored, so a new code can be requested straight away.
					getHandler().removeMessages(MESSAGE_WAIT_VCODE);
					bNeedVcode = false;
					needCodeTime = 60;
					verificationCode.getBtnSendCode().setText(btnSendCodeText);
					Toast.makeText(getActivity(), "获取验证码失败，请重新获取！", Toast.LENGTH_SHORT).show();
				}
				break;
			case MESSAGE_QUERYORDER:
				if(waitingDialog != null && waitingDialog.isShowing()){
					waitingDialog.dismiss();
				}
				VsapiResponse res = (VsapiResponse)msg.obj;
				Log.d("YKQ", res.resultCode + ":" + res.msg);
				JSONObject json;
				JSONObject jsbody;
				if(res.msg != null){
					try {
						json = new JSONObject(res.msg);
						jsbody = new JSONObject(Base64Util.decode(json.getString("body")));
						// The decoded body must be an object whose "data" string holds an array.
						// Each element must have every key read below. A missing key throws and
						// ends the loop, but entries added before it stay in the list.
						JSONArray jsData = new JSONArray(jsbody.getString("data"));
						for(int i = 0; i<jsData.length(); i++){
							System.out.println("返回的body   " + jsData.getJSONObject(i).toString());
							
							JSONObject dataobj = jsData.getJSONObject(i);
							TicketInfo in = new TicketInfo(dataobj.getString("zone_name"),
									dataobj.getString("ticket_type"),
									dataobj.getInt("price"),
									dataobj.getString("enter_time"),
									dataobj.getString("order_time"),
									dataobj.getInt("order_id"),
									dataobj.getInt("status"),
									dataobj.getInt("count"),
									dataobj.getString("phone"),
									dataobj.getInt("zone_id"),
									dataobj.getString("product_name"),
									dataobj.getString("tickets_address"),
									dataobj.getString("payway"),
									dataobj.getString("order_no"),
									dataobj.getString("user_name"),
									dataobj.getString("status_name"),
									dataobj.getInt("mondy"),
									dataobj.getString("address"),
									dataobj.getString("business_time"));
							arraylist.add(in);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
					
					// The list goes out as a Serializable extra under "list", which
					// QueryOrderActivity reads back.
					if(arraylist.size() > 0){
						getActivity().finish();
						Intent it = new Intent(QueryFragment.this.getActivity(), QueryOrderActivity.class);
						it.putExtra("list", arraylist);
						startActivity(it);
					} else {
						waitingDialog.dismiss();
					}
				}
				// Clearing bNeedVcode stops the countdown. The tick still queued then falls into
				// the reset branch below.
				if (res.resultCode == 0) {
					bNeedVcode = false;
					needCodeTime = 60;
					verificationCode.getBtnSendCode().setText(btnSendCodeText);
					if (verificationCode.hasFocus()) {
						verificationCode.setSelected(true);
					}
				} else if (res.resultCode != 0 && res.msg != null) {
					verificationCode.showTip(res.msg);
					verificationCode.setEnableEdit(true);
				} else {
					waitingDialog.dismiss();
				}
				break;
			case MESSAGE_WAIT_VCODE:
				// Tracing 60 seconds: the click shows 59, ticks show 58 down to 0, and the tick
				// after 0 restores the label. About 60 seconds pass in total.
				if (bNeedVcode && needCodeTime > 0) {
					needCodeTime--;
					verificationCode.getBtnSendCode().setText(String.valueOf(needCodeTime));
					getHandler().sendEmptyMessageDelayed(MESSAGE_WAIT_VCODE, 1000);
				} else {
					bNeedVcode = false;
					needCodeTime = 60;
					verificationCode.getBtnSendCode().setText(btnSendCodeText);
					verificationCode.showTip("");
					if (verificationCode.hasFocus()) {
						verificationCode.setSelected(true);
					}
				}
				break;
			}
		}
		
	};

	/**
	 * The tasks are given this handler, so their results arrive on the main thread.
	 */
	public Handler getHandler() {
    	return mHandler;
	}
}
