/*
 * Runs direct carrier billing for an order. requestDcb either opens a phone-number dialog for pay
 * way 5 or signs and posts the product and price fields, and the overridden doLogic opens the same
 * dialog when the server asks for a number. DcbCallback adds a country prefix to the entered
 * number, then either requests a pin code or reruns requestDcb on a new thread. After a successful
 * pin request, an SMS receiver fills the static verification field, a countdown updates the shared
 * retry button through the handler, and OK submits the pin, whose response goes back through
 * doLogic.
 */
package com.lanrevan.core.pay;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Message;
import android.telephony.SmsMessage;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;

import com.lanrevan.data.ApiUrls;
import com.lanrevan.data.Billing;
import com.lanrevan.data.Config;
import com.lanrevan.data.Messages;
import com.lanrevan.data.ResultCode;
import com.lanrevan.interfaceClass.ClientExecutor;
import com.lanrevan.interfaceClass.CompletionCallback;
import com.lanrevan.interfaceClass.HttpResponse;
import com.lanrevan.interfaceClass.PayListener;
import com.lanrevan.pay.Client;
import com.lanrevan.sdk.exception.SdkException;
import com.lanrevan.sdk.util.CommonUtil;
import com.lanrevan.sdk.util.Crypto;
import com.lanrevan.sdk.util.HttpRequester;
import com.lanrevan.sdk.log.Trace;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DcbExecutor extends ClientExecutor{
	
	/**
	 * Receives every final result: errors, user cancels and server status codes.
	 */
	PayListener listener;
	public DcbExecutor(PayListener listener){
		this.listener = listener;
	}
	@Override
	public void InitSDK(Billing order) {
		//不需重载此方法
	}

	@Override
	public void onMobileActive(Billing order) throws SdkException {
		requestDcb(order);
	}

	@Override
	public void onWifiActive(Billing order) throws SdkException {
		requestDcb(order);
	}
	
	/**
	 * Does the network post on the calling thread, so callers start it off the UI thread.
	 */
	private void requestDcb(final Billing order){
		Trace.i("request the dcb");
		
		if(order == null){
			order.desc = "billing is NULL";
			listener.sendMessage(Config.SHOW_FINAL_RESULT,
					ResultCode.REQUEST_ERROR, 0, order);
			return;
		}
		
		// Insertion order matters: encryptParams signs the entries in the order they are put,
		// which is productid, price, promotionid, transactionid.
		Map<String,Object> params = new LinkedHashMap<String,Object>();
		
		//telenor pin 验证
		if(Client.m_DcbInfo.payWay == 5){
			
			// The flow resumes in DcbCallback.onComplete, which for this pay way goes to
			// requestPinCode instead of back here.
			CommonUtil.showMsisdnDialog(order.getActivity(),
					"Telenor need a pincode.",
					new DcbCallback(order));
			
			return;
		}

		Trace.i("paytype:"+order.getCPPayType());
		
		Object price = order.getPrice();
		
		params.put("productid", order.getProductId() + "");
		params.put("price", price);
		params.put("promotionid", Client.getPromotionId() + "");
		params.put("transactionid", order.getTransactionId());

		try {
		
			String url = ApiUrls.getDcbUrl(Client.m_DcbInfo.payWay);

			// The signature is taken before imsi and msisdn are added, so it covers only the four
			// order fields plus the key.
			String encrypt = encryptParams(params, Client.getEncrypt());
			
			params.put("imsi", Client.m_iIMSI);
			params.put("msisdn", order.getDesMsisdn());
			
			// The posted body is built by hand and includes imsi and msisdn, which the signature
			// leaves out.
			String requestdatas = "imsi=" + params.get("imsi").toString() + 
					"&msisdn=" + params.get("msisdn").toString() + 
					"&productid=" + params.get("productid").toString() + "&price="
					+ price + "&promotionid=" + params.get("promotionid").toString()
				+ "&transactionid=" + params.get("transactionid");
			
			// encrypt is added after the body string is built, so it travels only in the map.
			params.put("encrypt", encrypt);
			CommonUtil.recordTransaction(order.getActivity(), order.getTransactionId(), 12);
			
			HttpResponse response = HttpRequester.post(order.getActivity(), url, requestdatas, params);
			
			// The return value is ignored; the overridden doLogic below always returns 0.
			doLogic(response, order);
			

		} catch (Exception e) {
			// Any exception, including one from signing, reports ERROR with the exception message
			// as the order description.
			order.desc = e.getMessage();
			listener.sendMessage(Config.SHOW_FINAL_RESULT,
					ResultCode.ERROR, 0, order);

			e.printStackTrace();
			Trace.e("the dcb is ERROR >>>> " + params.toString());
			return;
		}
	}

	/**
	 * Joins the entries as key=value with "&", drops the trailing "&", appends the key and digests
	 * the result. For example, productid "7" and price 1.5 give "productid=7&price=1.5" plus the
	 * key. Price goes through String.valueOf; any other non-String value fails the cast, and nulls
	 * become empty. An empty map leaves nothing to strip, so substring throws. Every failure is
	 * rethrown wrapped in a plain Exception.
	 */
	public String encryptParams(Map<String, Object> params, String encryptionkey)
			throws Exception {
		
		String encry_result = "";
		try {
			String temp_str;
			StringBuffer buf = new StringBuffer();
			Object _obj;
			for (String key : params.keySet()) {
				if(key.equals("price")){
					_obj = String.valueOf( params.get(key));
				}else{
					_obj = (String) params.get(key);
				}
				if (_obj == null)
					_obj = "";
				temp_str = _obj.toString();
				buf.append(key + "=" + temp_str + "&");
			}
			temp_str = buf.toString();
			temp_str = temp_str.substring(0, temp_str.length() - 1);
			
			Trace.i("encry:"+temp_str);
			temp_str = temp_str + encryptionkey;
			encry_result = Crypto.digest(temp_str);
			
			
		} catch (Exception e) {
			e.printStackTrace();
			throw new Exception(e);
		}
		return encry_result;
	}
	@Override
	public int doLogic(HttpResponse response, Billing order) {
		// ask for the phone number when the server needs it
		if(super.doLogic(response, order) == ResultCode.NEED_MSISDN){
			CommonUtil.showMsisdnDialog(order.getActivity(), Messages.get((byte)56),
						new DcbCallback(order));
		}
		return 0;
	}
	
	
	
	/**
	 * Handles the result of the number dialog for the order it was built with.
	 */
	class DcbCallback implements CompletionCallback{

		Billing order;
		
		public DcbCallback(Billing order){
			this.order = order;
		}
		
		@Override
		public void onComplete(int code, String msisdn) {
			// Code 1 means a number was entered, -1 reports ERROR, and 2 reports USER_CANCEL; any
			// other code does nothing.
			if(code == 1){
				CommonUtil.showLoading(order.getActivity(), "",
						Messages.get((byte)6));

				// prepend the country code when it is missing
				if(Client.m_iOperatorId == Config.OPERATOR_TEST && !msisdn.startsWith("86")){
					msisdn = "86" + msisdn;
				}
				if(Client.m_iOperatorId == Config.OPERATOR_TELENOR && !msisdn.startsWith("92")){
					msisdn = "92" + msisdn;
				}
				order.setDesMsisdn(msisdn);
				
				// Only the pin request gets the trimmed number; the order keeps the number as
				// entered.
				if (Client.m_DcbInfo.payWay == 5) {
					requestPinCode(
							order,
							msisdn.trim());
				}else{
					// A new thread keeps requestDcb's network post off the callback's thread.
					new Thread() {
						public void run() {
							requestDcb(order);
						}
					}.start();
				}
			}else if(code == -1){
				listener.sendMessage(Config.SHOW_FINAL_RESULT,
						ResultCode.ERROR, 0, order);
				
			}else if(code == 2){
				//取消支付
				listener.sendMessage(Config.SHOW_FINAL_RESULT,
						ResultCode.USER_CANCEL, 0, order);
				
			}
		}
		
	}

	/**
	 * 监听短信收到
	 */
	public static final String SMS_RECEIVED_ACTION = "android.provider.Telephony.SMS_RECEIVED";
	
	/**
	 * Registers a new receiver on the order's activity at each successful pin request.
	 */
	private void registerSmsReceiver(Billing order){
		IntentFilter filter = new IntentFilter();
		filter.addAction(SMS_RECEIVED_ACTION);
		SmsReceiver smsReceiver = new SmsReceiver();
		order.getActivity().registerReceiver(smsReceiver, filter);
	}
	
	
	
	class SmsReceiver extends BroadcastReceiver{
		
		@Override
		public void onReceive(Context context, Intent intent) {
			// Reads each PDU in the broadcast and acts only on messages from the configured sender
			// that contain the configured keyword.
			if(intent.getAction().equals(SMS_RECEIVED_ACTION)){    
	            Object[] pdus = (Object[])intent.getExtras().get("pdus");  
	            for(Object pdu : pdus){  
	                byte[] pdus_message = (byte[])pdu;  
	                SmsMessage sms = SmsMessage.createFromPdu(pdus_message);  
	            	String sender = sms.getOriginatingAddress();
	        		String message = sms.getMessageBody();
	        		if(sender.equals(Client.m_DcbInfo.smsSender) && message.contains(Client.m_DcbInfo.smsKeyword)){
	        			String ver = extractVerificationCode(message);
	        			// Writes into the static field that showVerificationDialog creates.
	        			verificationCodeInput.setText(ver);
	        		}
	            } 
	            
	        }
		}
		
	}
	//read verification from the message
	private String extractVerificationCode(String text){
		// Matches a colon, six digits and a comma, then strips the two delimiters: "code:123456,
		// valid" yields "123456". Text with no match returns null.
		Pattern p = Pattern.compile(":[0-9]{6},");
		Matcher m = p.matcher(text);
		if(m.find()){
			String ver = m.group();
			return ver.substring(1, ver.length() - 1);
		}else{
			Trace.e("message did not contains the opt");
		}
		return null;
	}
	
	//request pinCode to the index(pay way)
	private void requestPinCode(final Billing order,final String msisdn) {
		// Runs on its own thread because it posts and then drives UI work through helpers and
		// runOnUiThread.
		new Thread(new Runnable() {
			public void run() {
				Map<String, Object> tempMap = new HashMap<String, Object>();

				String encrypt = null;
				String requestdatas = null;
				HttpResponse response = null;

				String url = ApiUrls.getPinCodeUrl(5);
			
				tempMap.put("msisdn", msisdn);
				tempMap.put("productid", order.getProductId()+"");
				tempMap.put("price", order.getPrice());
				tempMap.put("promotionid", Client.getPromotionId());
				tempMap.put("transactionid", order.getTransactionId());

				// This body uses the key "transactionId", while the map key is "transactionid".
				requestdatas = "msisdn=" + tempMap.get("msisdn").toString()
						+ "&productid=" + tempMap.get("productid").toString()
						+ "&price=" + order.getPrice() + "&promotionid="
						+ tempMap.get("promotionid").toString()
						+ "&transactionId=" + tempMap.get("transactionid");
				try {
					// The digest covers the body alone, with no client key appended, unlike
					// submitPinCode.
					encrypt = Crypto.digest(requestdatas);
					tempMap.put("encrypt", encrypt);
					response = HttpRequester.post(order.getActivity(), url, requestdatas,
							tempMap);

					// On HTTP 200 the body's status decides the path: SUCCESS opens SMS capture
					// and the verification dialog, and any other status is sent to the listener as
					// the result code.
					if (response.getStatusCode() == 200) {
						ResponseParser.MapResult result = ResponseParser.parseResponse(response.getBody());
						int code = result.getInt("status");
						if(code == ResultCode.SUCCESS){
							CommonUtil.dismissLoading();
							registerSmsReceiver(order);
							showVerificationDialog(order.getActivity(),
									order);
						}else{
							listener.sendMessage(Config.SHOW_FINAL_RESULT,
									code, 0, order);
						}
					} else {
						order.desc = "net work is error."
								+ "Error code:" + response.getStatusCode();
						listener.sendMessage(Config.SHOW_FINAL_RESULT,
								ResultCode.ERROR, 0, order);
					}
				} catch (Exception e) {
					e.printStackTrace();
					order.desc = e.getMessage();
					listener.sendMessage(Config.SHOW_FINAL_RESULT,
							ResultCode.ERROR, 0, order);
				}
			}
		}).start();
	}
	/**
	 * Shared by the dialog, the handler and both countdown classes.
	 */
	Button retryButton;
	/**
	 * Message 1 carries the remaining seconds in arg1; at 0 the button reads "Retry".
	 */
	Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			if(msg.what == 1){
				if(msg.arg1 == 0){
					retryButton.setText("Retry");
				}else{
					retryButton.setText(msg.arg1+"s");
				}
				
			}
		}
		
	};
	static EditText verificationCodeInput;
	private void showVerificationDialog(final Activity activity,
			final Billing order) {

		// A null activity or order is only logged here, and execution continues to the next
		// statement.
		if (activity == null || order == null) {
			try {
				throw new SdkException(ResultCode.ERROR,
						"context is null or order is null", null);
			} catch (SdkException e) {
				e.printStackTrace();
			}
		}

		// Builds the dialog on the UI thread because this is called from requestPinCode's worker
		// thread.
		activity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				AlertDialog.Builder builder = new AlertDialog.Builder(activity,AlertDialog.THEME_HOLO_LIGHT);			

				AlertDialog dialog = builder.create();
				
				// 不能点击其他地方取消
				dialog.setCanceledOnTouchOutside(false);
				// Neither an outside touch nor the back key closes the dialog, so it ends only
				// through Cancel or OK.
				dialog.setCancelable(false);
				
				LinearLayout verify = new LinearLayout(activity);
				LayoutParams verifyPar = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				verify.setOrientation(LinearLayout.VERTICAL);
				
				ImageView iconView = new ImageView(activity);
				iconView.setImageResource(CommonUtil.getResId(activity, "drawable","icon")); 
				LayoutParams iconPar = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				iconPar.leftMargin = 0;
				iconView.setLayoutParams(iconPar);
				
				ImageView logoView = new ImageView(activity);
				logoView.setImageResource(CommonUtil.getResId(activity, "drawable","bluep_logo_" + order.getCPPayType())); 
				LayoutParams logoPar = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				logoPar.gravity = Gravity.CENTER_HORIZONTAL;
				logoView.setLayoutParams(iconPar);
				
				final EditText msisdn = new EditText(activity);
				msisdn.setText(order.getDesMsisdn());
				LayoutParams msisdnPar = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
				msisdnPar.gravity = Gravity.CENTER_HORIZONTAL;
				msisdn.setLayoutParams(logoPar);
				
				retryButton = new Button(activity);
				retryButton.setText(Messages.get((byte)46));
				
				LinearLayout ll_h = new LinearLayout(activity);
				ll_h.setOrientation(LinearLayout.HORIZONTAL);
				
				verificationCodeInput = new EditText(activity);
				verificationCodeInput.setHint("please input verification code");
				
				ll_h.addView(msisdn);
				ll_h.addView(retryButton);
				verify.addView(iconView);
				verify.addView(logoView);
				verify.addView(ll_h);
				verify.addView(verificationCodeInput);
				// Each dialog starts one ticker, and each retry click starts another ticker along
				// with a new pin request for the number now in the field.
				handler.postDelayed(new RetryTicker(order), 1000);
				retryButton.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View arg0) {
						handler.postDelayed(new RetryTicker(order), 1000);
						requestPinCode(order,msisdn.getText().toString().trim());
					}
				});
				dialog.setView(verify);

				// Cancel reports USER_CANCEL.
				dialog.setButton(AlertDialog.BUTTON_NEGATIVE, "Cancel",
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface arg0, int arg1) {
								listener.sendMessage(
										Config.SHOW_FINAL_RESULT,
										ResultCode.USER_CANCEL, 0, order);
							}
						});
				// OK submits the trimmed text of the verification field, whether it was typed or
				// filled from an SMS.
				dialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK",
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface arg0, int arg1) {
								submitPinCode(order,
										verificationCodeInput.getText().toString().trim());
							}
						});
				dialog.show();
			}
		});

	}
	
	/********************重新获取验证码*************************/
	class RetryTicker implements Runnable{

		/**
		 * Each ticker counts down on its own, starting at 120.
		 */
		Billing order;
		public RetryTicker(Billing order){
			this.order = order;
		}
		int remainingTicks = 120;
		int intervalMillis = 1000;
		@Override
		public void run() {
			try {
				if(remainingTicks >= 0){
					// Reposts itself every second while the count is 0 or more, so the handler
					// shows 120s through 1s and then "Retry". That is 121 messages, after which
					// the count reaches -1 and the reposting stops.
					handler.postDelayed(this, intervalMillis);
					Message msg = handler.obtainMessage(1);
					msg.arg1 = remainingTicks;
					handler.sendMessage(msg);
				}
				remainingTicks--;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
	}
	/**
	 * A TimerTask variant that counts down from 600 and writes to the same retry button on the UI
	 * thread.
	 */
	class CountdownTask extends TimerTask{

		int remainingSeconds = 600;
		Billing order;
		
		public CountdownTask(Billing order){
			this.order = order;
		}
		@Override
		public void run() {
			order.getActivity().runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					if(retryButton != null && remainingSeconds != 0)
						retryButton.setText(remainingSeconds+"s");
					if(remainingSeconds == 0)
						retryButton.setText("Retry");
						// Runs on every tick, so after "Retry" at 0 the count goes negative and no
						// more text is set.
						remainingSeconds--;
				}
			});
		}
		
	}

	/******************************提交Pincode获取结果*************************************/
	final void submitPinCode(final Billing order, final String pinCode) {
		// A worker thread shows loading, then posts the pin under the key "pingcode".
		new Thread(new Runnable() {
			public void run() {
				CommonUtil.showLoading(order.getActivity(),
						"loading",
						"");
				
				Map<String, Object> tempMap = new HashMap<String, Object>();

				String encrypt = null;
				String requestdatas = null;
				HttpResponse response = null;
				String url = ApiUrls.getDcbUrl(Client.m_DcbInfo.payWay);
				
				tempMap.put("msisdn", order.getDesMsisdn());
				tempMap.put("productid", order.getProductId()+"");
				tempMap.put("price", order.getPrice());
				tempMap.put("promotionid", Client.getPromotionId());
				tempMap.put("transactionid", order.getTransactionId());
				tempMap.put("pingcode", pinCode);

				requestdatas = "msisdn=" + tempMap.get("msisdn").toString()
						+ "&productid=" + tempMap.get("productid").toString()
						+ "&price=" + order.getPrice() + "&promotionid="
						+ tempMap.get("promotionid").toString()
						+ "&transactionid="
						+ tempMap.get("transactionid").toString() + "&pingcode="
						+ tempMap.get("pingcode");
				try {
					// Unlike requestPinCode, this digest appends the client key to the body.
					encrypt = Crypto.digest(requestdatas + Client.getEncrypt());
					tempMap.put("encrypt", encrypt);

					response = HttpRequester.post(order.getActivity(), url, requestdatas,
							tempMap);
				} catch (Exception e) {
					e.printStackTrace();
				}
				// If the post threw, response is still null when it reaches doLogic.
				doLogic(response, order);
			}
		}).start();
	}


}
