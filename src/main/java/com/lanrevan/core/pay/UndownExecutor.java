/*
 * Handles mobile data and Wi-Fi the same way. A passed content check records the transaction and
 * reports ERROR with a fixed description; a failed check reports UNSUPPORTED.
 */
package com.lanrevan.core.pay;

import com.lanrevan.data.Billing;
import com.lanrevan.data.Config;
import com.lanrevan.data.ResultCode;
import com.lanrevan.interfaceClass.ClientExecutor;
import com.lanrevan.interfaceClass.PayListener;
import com.lanrevan.pay.ClientHelper;
import com.lanrevan.sdk.exception.SdkException;
import com.lanrevan.sdk.util.CommonUtil;
import com.lanrevan.sdk.util.ContentChecker;

/**
 * Used for any pay type PayTaskManager does not map. It never charges and always reports with
 * Config.SHOW_FINAL_RESULT.
 */
class UndownExecutor extends ClientExecutor {
	PayListener callback;
	
	public UndownExecutor(PayListener callback) {
		this.callback = callback;
	}
	
	@Override
	public void InitSDK(Billing param) {
	}
	
	@Override
	public void onMobileActive(Billing billing) throws SdkException {
		verifyClient(billing);
	}

	@Override
	public void onWifiActive(Billing billing) throws SdkException {
		verifyClient(billing);
	}
	
	private void verifyClient(Billing billing) throws SdkException {
		if (ContentChecker.check(billing,
				ClientHelper.getPreContent(billing.getPrice()))) {
			// The transaction is recorded first, then ERROR is sent, so the record exists whatever
			// the listener does with the error.
			CommonUtil.recordTransaction(billing.getActivity(),
					billing.getTransactionId(), 4);
			billing.desc = "unknow error:ClientUndown";
			callback.sendMessage(Config.SHOW_FINAL_RESULT,
					ResultCode.ERROR, 0,
					billing);			
		}else{
			// No description is set on this branch, so billing.desc keeps whatever it held before.
			callback.sendMessage(Config.SHOW_FINAL_RESULT,
		    		ResultCode.UNSUPPORTED, 0,
		    		billing);
		}
		
	}

}
