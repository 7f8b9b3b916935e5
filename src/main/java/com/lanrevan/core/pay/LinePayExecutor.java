/*
 * Starts a wallet payment that opens the LINE Pay app. It builds a parameter map from the billing,
 * signs the encoded parameters with Crypto.digest over them plus Client.getEncrypt(), and posts
 * them to the pay URL for the billing's CP pay type. doLogic then reads the JSON reply. A success
 * status dismisses the loading dialog and launches the returned app payment URL, or shows a toast
 * when LINE is not installed. Any other outcome is sent to the listener as
 * Config.SHOW_FINAL_RESULT. Mobile data and Wi-Fi take the same path.
 */
package com.lanrevan.core.pay;

import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.lanrevan.data.ApiUrls;
import com.lanrevan.data.Billing;
import com.lanrevan.data.Config;
import com.lanrevan.data.ResultCode;
import com.lanrevan.interfaceClass.ClientExecutor;
import com.lanrevan.interfaceClass.HttpResponse;
import com.lanrevan.interfaceClass.PayListener;
import com.lanrevan.pay.Client;
import com.lanrevan.sdk.exception.SdkException;
import com.lanrevan.sdk.util.CommonUtil;
import com.lanrevan.sdk.util.Crypto;
import com.lanrevan.sdk.util.HttpRequester;
import com.lanrevan.sdk.util.ParamEncoder;
import com.lanrevan.sdk.log.Trace;

import java.util.HashMap;
import java.util.Map;

public class LinePayExecutor extends ClientExecutor {
	PayListener callback;
	
	public LinePayExecutor(PayListener callback) {
		this.callback = callback;
	}
	
	@Override
	public void InitSDK(Billing billing) {
	}
	
	@Override
	public void onMobileActive(Billing billing) throws SdkException {
		sendPaymentRequest(billing);
	}

	@Override
	public void onWifiActive(Billing billing) throws SdkException {
		sendPaymentRequest(billing);
	}

	private void sendPaymentRequest(Billing billing) {
		Map<String, Object> map = new HashMap<String, Object>();
		
		if (TextUtils.isEmpty(Client.phoneNum())) {
			
		}
		
		map.put("msisdn", billing.getDesMsisdn());
		map.put("productid", billing.getProductId() + "");
		// Integer division drops the remainder, so a price of 1999 is sent as 19.
		map.put("price", billing.getPrice() / 100);
		map.put("promotionid", Client.getPromotionId());
		map.put("transactionid", billing.getTransactionId());
		map.put("currency", billing.getCurrency());
		map.put("schema", billing.getScheme());
		HttpResponse httpResponse=null;
		try {
			// The digest covers the encoding made before encrypt is added to the map. The posted
			// param string therefore lacks encrypt, while the map passed alongside holds it.
			String param = ParamEncoder.encode(map);
			String encrypt = Crypto.digest(param + Client.getEncrypt());
			map.put("encrypt", encrypt);

			String urlStr = ApiUrls.getPayUrl(billing.getCPPayType());
			
			// Only the line CP pay type records the transaction before the request.
			if ("line".equals(billing.getCPPayType())) {
				CommonUtil.recordTransaction(billing.getActivity(),
						billing.getTransactionId(),
						13);
			}
			
			httpResponse = HttpRequester.post(billing.getActivity(), urlStr,
					param, map);
			doLogic(httpResponse, billing);
		} catch (SdkException e) {
			billing.desc = e.getCause().getLocalizedMessage();
			// Failures from encoding, signing, recording or posting land here and go to
			// BlueManager.mExecuteCallback rather than this executor's own callback.
			BlueManager.mExecuteCallback.sendMessage(Config.SHOW_FINAL_RESULT,
					ResultCode.ERROR, 0, billing);
		}
	}
	
	@Override
	public int doLogic(HttpResponse httpResponse,Billing billing) {
		// The HTTP status code is compared with ResultCode.SUCCESS, and the body is parsed only
		// when the two are equal. Any other status gives REQUEST_FAILED.
		int iRet = httpResponse.getStatusCode();
		Trace.i("request code:" + iRet);
		// The do-while(false) body runs exactly once; break only leaves it early.
		do {
			if (iRet == ResultCode.SUCCESS) {
				try {
					ResponseParser.MapResult result = ResponseParser.parseResponse(httpResponse
							.getBody());
					// The status field must be present as an integer. A missing key throws
					// SdkException, which is reported below as ERROR with the exception message.
					int iStatus = result.getInt("status");
					Trace.i("status:" + iStatus);
					if (iStatus == ResultCode.SUCCESS) {
						// 充值订单成功
						CommonUtil.dismissLoading();
						result.optString("info.paymentUrl.web");
						// optString returns null when the key is absent. MapResult matches keys
						// only among top-level fields of the reply, so this dotted name is looked
						// up as one literal field name.
						String payUrl = result.optString("info.paymentUrl.app");
						
						Intent it = new Intent(Intent.ACTION_VIEW);  
				        it.setData(Uri.parse(payUrl));
				        
				        if (CommonUtil.isLineInstalled(billing.getActivity())) {
							// Request code 1 marks this launch for the activity's
							// onActivityResult. Neither this branch nor the toast branch sends a
							// final result to the listener.
							billing.getActivity().startActivityForResult(it, 1);
						} else {
							CommonUtil.showToast(billing.getActivity(), "Please install Line and Line Pay then try agai。");
						}
				        
					} else {
						// The server's own status value is passed on as the result code.
						callback.sendMessage(Config.SHOW_FINAL_RESULT, iStatus,
								0, billing);
						break;
					}
				} catch (SdkException e) {
					billing.desc = e.getLocalizedMessage();
					callback.sendMessage(Config.SHOW_FINAL_RESULT,
							ResultCode.ERROR, 0,
							billing);
				}
			} else {
				callback.sendMessage(Config.SHOW_FINAL_RESULT, ResultCode.REQUEST_FAILED, 0, billing);
			}
		} while (false);
		// Always returns 0, so outcomes are reported only through the listener.
		return 0;
	}
}
