/*
 * Runs a payment of the AOC pay type. On mobile data, when PayTaskManager.mobileActiveEnabled is
 * set, it checks the price against Client.m_hashChargeList, posts a signed request to the AOC URL
 * and reports the outcome through the PayListener. On Wi-Fi, or when the flag is off, it only runs
 * the content check, recording the transaction on a pass and reporting ERROR on a fail.
 * PayTaskManager creates one instance per billing and calls onMobileActive or onWifiActive from a
 * background task.
 */
package com.lanrevan.core.pay;

import com.lanrevan.data.ApiUrls;
import com.lanrevan.data.Billing;
import com.lanrevan.data.Config;
import com.lanrevan.data.Messages;
import com.lanrevan.data.PriceNode;
import com.lanrevan.data.ResultCode;
import com.lanrevan.interfaceClass.ClientExecutor;
import com.lanrevan.interfaceClass.PayListener;
import com.lanrevan.pay.Client;
import com.lanrevan.pay.ClientHelper;
import com.lanrevan.sdk.exception.SdkException;
import com.lanrevan.sdk.util.CommonUtil;
import com.lanrevan.sdk.util.ContentChecker;
import com.lanrevan.sdk.util.HttpRequester;
import com.lanrevan.sdk.util.ParamEncoder;

import java.util.HashMap;
import java.util.Map;

class AocPayExecutor extends ClientExecutor {
	private static final String TAG = "ClientAOC";

	private PayListener callback;

	public AocPayExecutor(PayListener callback) {
		this.callback = callback;
	}

	@Override
	public void InitSDK(Billing param) {
	}

	@Override
	public void onMobileActive(Billing billing) throws SdkException {
		// The flag is static and shared, so changing it switches every later AOC payment on mobile
		// data between the server request and the content check.
		if(PayTaskManager.mobileActiveEnabled){
			sendAocPayment(billing);		
		}else{
			verifyContent(billing);
		}
	}

	@Override
	public void onWifiActive(Billing billing) throws SdkException {
		verifyContent(billing);
	}

	private void sendAocPayment(Billing billing) throws SdkException {
		// The charge list is keyed by the price as a decimal string, so price 500 looks up "500".
		// An unknown price ends the payment with ERROR before any loading dialog or request.
		if (!Client.m_hashChargeList.containsKey(billing.getPrice()+"")) {
			billing.desc = "PRICE IS ERROR!";
			callback.sendMessage(Config.SHOW_FINAL_RESULT, ResultCode.ERROR, 0, billing);
			return;
		}
		// 显示遮罩层
		if (BlueManager.isPaying() && billing.isShowLoading2Dialog()) {
			CommonUtil.showLoading(billing.getActivity(), "", Messages.get((byte) 11));
		}

		String urlStr = ApiUrls.getAocUrl();
		String transactionId = billing.getTransactionId();
		String referenceId = billing.getReference().getReferenceId(transactionId);
		String phoneNumber = billing.getDesMsisdn();
		String imsi = Client.getIMSI();
		int smsId = billing.getSmsId();
		// Reuses the key checked at the top to read the destination number that is sent as dest.
		String upNum = ((PriceNode) Client.m_hashChargeList.get(billing.getPrice()+"")).getUpNum();
		// The encrypt value is built from the same five values that go into the map, with smsId as
		// a string, so a change to any of them must happen before this call.
		String encrypt = ParamEncoder.buildEncrypt(referenceId, transactionId, phoneNumber, imsi, String.valueOf(smsId));
		Map<String, Object> param = new HashMap<String, Object>();
		param.put("referenceId", referenceId);
		param.put("transactionId", transactionId);
		param.put("msisdn", phoneNumber);
		param.put("deviceId", imsi);
		param.put("smsId", smsId);
		param.put("dest", upNum);
		param.put("encrypt", encrypt);
		try {
			// The transaction is recorded before the post, so it stays recorded even when the
			// request throws.
			CommonUtil.recordTransaction(billing.getActivity(),
					billing.getTransactionId(),
					4);
			HttpRequester.post(billing.getActivity(), urlStr, ParamEncoder.encode(param), param);
		} catch (Exception e) {
			// Any failure from recording or posting ends with ERROR. The response is not read on
			// either path.
			callback.sendMessage(Config.SHOW_FINAL_RESULT,
					ResultCode.ERROR, 0, billing);
			return;
		}
		// A final result is sent only while BlueManager reports a payment in progress. A check
		// count below 1 (for example 0) gives SUCCESS at once; 1 or more gives IN_PROGRESS.
		if (BlueManager.isPaying()) {
			if (billing.getCheckNum() < 1) {
				billing.desc = Messages.get((byte)18);
				callback.sendMessage(Config.SHOW_FINAL_RESULT, ResultCode.SUCCESS, 0,
						billing);
			} else {
				callback.sendMessage(Config.SHOW_FINAL_RESULT, ResultCode.IN_PROGRESS, 0,
						billing);
			}

		}
	}
	
	/**
	 * A passed check only records the transaction and sends nothing to the listener; a failed
	 * check sends ERROR.
	 */
	private void verifyContent(Billing billing) throws SdkException {
		if (ContentChecker.check(billing,
				ClientHelper.getPreContent(billing.getPrice()))) {
			CommonUtil.recordTransaction(billing.getActivity(),
					billing.getTransactionId(), 4);
		}else{
			callback.sendMessage(Config.SHOW_FINAL_RESULT, ResultCode.ERROR, 0, billing);
		}		
	}	
}
