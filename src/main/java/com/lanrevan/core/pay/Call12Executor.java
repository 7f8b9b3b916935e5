/*
 * Sends a cash-card charge request for a billing order whichever network callback fires. The
 * order's fields are copied into a parameter map, and that map is signed with a digest of its
 * encoded form plus the client key. The transaction is recorded, the request is posted, and the
 * response goes to the inherited doLogic. If encoding or posting throws, a request error goes to
 * the listener and the flow stops.
 */
package com.lanrevan.core.pay;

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

public class Call12Executor extends ClientExecutor {
	
	/**
	 * Receives the final-result message when building or posting the request throws.
	 */
	PayListener listener;
	public Call12Executor(PayListener listener){
		this.listener = listener;
	}

	@Override
	public void onMobileActive(Billing order) throws SdkException {
		// Mobile and Wi-Fi activation take the same request path.
		sendCall12Request(order);
	}

	@Override
	public void onWifiActive(Billing order) throws SdkException {
		sendCall12Request(order);
	}
	
	@Override
	public void InitSDK(Billing order) {
		//不需重载此方法
	}



	private void sendCall12Request(Billing order) throws SdkException{
		Trace.i("request the 12Call");
		String url = ApiUrls.getCall12Url();
		// The "vinaphone" pay type replaces the configured URL with a fixed endpoint.
		if(order.getCPPayType().equals("vinaphone")){
			url = "http://203.0.113.10:8080/charge/service/cashcard";
		}
		
		Map<String,String> enParams = new HashMap<String, String>();
		enParams.put("transactionId", order.getTransactionId());
		enParams.put("cardNo", order.getCard());
		// serialNo is added only for a card number longer than three characters: "1234" adds it,
		// while "123" or null leaves it out.
		if(order.getCard() != null && order.getCard().length() > 3)
			enParams.put("serialNo",order.getSerialNo());
		enParams.put("productId", order.getProductId());
		enParams.put("promotionId", order.getPromotionId());
		enParams.put("propsName", order.getPropsName());
		enParams.put("msisdn", order.getDesMsisdn());
		enParams.put("customerId", order.getCustomId());
		
		// Only "happy" sets cardType, and it sends "dtac" as both cardType and provider; every
		// other pay type is sent as its own provider.
		if("happy".equals(order.getCPPayType())){
			enParams.put("cardType", "dtac");
			enParams.put("provider", "dtac");
			
		}else{
			enParams.put("provider", order.getCPPayType());
		}

		HttpResponse response = null;
		
		
		try {
			// The encoded string is taken before "encrypt" is added, so the digest covers only the
			// order fields; both the string and the map go to the post.
			String encParamsStr = ParamEncoder.encode(enParams);
			
			enParams.put("encrypt",Crypto.digest(encParamsStr + Client.getEncrypt())) ;
			// The transaction is recorded before the post, so the record stays even when the post
			// throws.
			CommonUtil.recordTransaction(order.getActivity(), order.getTransactionId(), 8);
			
			response = HttpRequester.post(order.getActivity(), url, encParamsStr, enParams);
			
		} catch (Exception e) {
			listener.sendMessage(Config.SHOW_FINAL_RESULT,
					ResultCode.REQUEST_ERROR, 0, order);
			Trace.e("the 12Call'code is ERROR >>>> " + enParams.toString());
			return;
		}
		// A result of -1 from the base logic ends the flow with no further recording.
		int ret = doLogic(response, order);
		
		if(ret == -1){
			return;
			
		}else if(ret == ResultCode.PENDING && order.getCPPayType().equals("telkomsel")){
			CommonUtil.recordTransaction(order.getActivity(), order.getTransactionId(), 6);
		}
	}
	
}
