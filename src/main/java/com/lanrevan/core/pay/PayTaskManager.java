/*
 * Picks a ClientExecutor for each billing's pay type and runs it on an AsyncTask. The task calls
 * the mobile-data or Wi-Fi entry point according to which network is up and reports failures to
 * the PayListener as Config.SHOW_FINAL_RESULT. executeNextPending takes the first billing of
 * BlueManager.billingQueue, starts it, then removes it. Static fields hold shared settings and one
 * tracked current task, which setCurrentTask cancels before replacing. findChargeIndex maps a
 * price to a position in BlueManager.chargeArray.
 */
package com.lanrevan.core.pay;

import android.app.Activity;
import android.os.AsyncTask;

import com.lanrevan.data.Billing;
import com.lanrevan.data.BillingQueue;
import com.lanrevan.data.Config;
import com.lanrevan.data.Messages;
import com.lanrevan.data.ResultCode;
import com.lanrevan.interfaceClass.ClientExecutor;
import com.lanrevan.interfaceClass.PayListener;
import com.lanrevan.sdk.exception.SdkException;
import com.lanrevan.sdk.util.NetworkUtil;
import com.lanrevan.sdk.log.Trace;

/**
 * 支付任务管理
 * <pre>
 * 根据支付类型选择对应的ClientExecutor，并在后台任务中执行支付
 * </pre>
 */
public class PayTaskManager {

	// 存放等待执行的支付请求
	public static BillingQueue pendingBillings = new BillingQueue();

	public static int lowestPrice = 500;
	
	// 为true时AOC支付在移动数据下直接请求服务器
	public static boolean mobileActiveEnabled = true;
	
	// 正在执行的Server请求
	private static AsyncTask currentTask;

	/**
	 * Clears the field only when the given task is the live current task; any other task leaves it
	 * unchanged and returns false.
	 */
	static protected boolean clearIfCurrent(AsyncTask task) {
		if (isCurrent(task)) {
			currentTask = null;
			return true;
		}
		return false;
	}

	static protected boolean isCurrent(AsyncTask task) {
		if (task == getCurrentTask()) {
			return true;
		} else {
			return false;
		}
		
	}

	/**
	 * A cancelled task counts as none, so isCurrent(null) is true while a cancelled task is still
	 * stored.
	 */
	static protected AsyncTask getCurrentTask() {
		if ((currentTask != null) && (!currentTask.isCancelled())) {
			return currentTask;
		}
		return null;
	}

	/**
	 * Cancels the old task with interruption before storing the new one, so at most one tracked
	 * task is live. Passing null just cancels.
	 */
	static protected void setCurrentTask(AsyncTask task) {
		cancelCurrentTask();
		currentTask = task;
	}

	static protected void cancelCurrentTask() {
		if (currentTask != null) {
			if (!currentTask.isCancelled()) {
				currentTask.cancel(true);
			}

			currentTask = null;
		}
	}
	/**
	 * 根据所传Price查找对应chargeList中的位置；
	 * 如果找不到，找最接近的向下对齐，如果还是找不到，则返回-1。
	 */
	public static int findChargeIndex(int price,int prefer,boolean bFilterByMobile) {
				
		// prefer is only tested against -100; any other value takes the half-price branch.
		if(price < 0){
			return -1;
		}
		
		// The whole array is scanned. An exact match returns its index at once; otherwise i2 ends
		// on the last index whose value is below price. With {0, 100, 200, 500}: price 200 returns
		// 2, price 300 returns 2, and price 50 leaves i2 at 0, whose value is 0, so -1. A price
		// below a nonzero first entry returns 0.
		if(prefer == -100){
			int i2=0;
			for(int i = 0; i < BlueManager.chargeArray.length;i++){
				if(price>BlueManager.chargeArray[i])
					i2=i;
				if(price == BlueManager.chargeArray[i]){
					return i;
				}
			}
			if(BlueManager.chargeArray[i2] == 0)
				return -1;
			return i2;
		}else{
			// Half the price, rounded down, is placed in a range [chargeArray[i],
			// chargeArray[i+1]). An exact hit returns i; a value inside the range returns i+1 when
			// bFilterByMobile is set and i when not. With {100, 200, 500}, price 600 gives 300 in
			// [200, 500), so 2 or 1. Zero entries are skipped, the last entry only serves as an
			// upper bound, and a half price at or past it gives -1.
			int finalPrice = price/2;
			for(int i = 0; i < (BlueManager.chargeArray.length-1);i++){
				if(BlueManager.chargeArray[i] == 0){//如果数组里面填充的是0
					continue;
				}
				if((finalPrice >= BlueManager.chargeArray[i]) && (finalPrice < BlueManager.chargeArray[i+1])){
					if(finalPrice == BlueManager.chargeArray[i]){
						return i;
					}else{
						return bFilterByMobile?i+1:i;
					}
				}
			}
		}
		return -1;
	}
	
	/**
	 * The head is removed right after its task starts, not when the payment finishes. A later call
	 * therefore starts the next billing even if this one is still running.
	 */
	public static void executeNextPending(PayListener callback) {
		// 取出下一个需要执行的操作
		if (BlueManager.billingQueue.size() != 0) {
			if (PayAsyncTask.startPay((Billing) BlueManager.billingQueue.firstElement(),
					"", callback) == null) {
				Trace.e("Sdk error");
			}

			// 将操作弹出
			BlueManager.billingQueue.remove(0);
		}
	}
	
	/**
	 * runPayment reads its arguments by position, so execute must pass executor, billing and
	 * listener in that order.
	 */
	private static class PayAsyncTask extends AsyncTask {
		
		protected static AsyncTask startPay(Billing billing,
				String callbackName, PayListener callback) {
			PayAsyncTask task = new PayAsyncTask();
			ClientExecutor paymentExecutor = null;
			int payType = billing.getPayType();
			
			// PAY_STANDARD and PAY_BANK share StandardPayExecutor, the two steps types StepsPayExecutor.
			// Unknown types fall to UndownExecutor, so paymentExecutor is never null.
			switch (payType) {
			case Config.PAY_STANDARD:
			case Config.PAY_BANK:
				paymentExecutor =new StandardPayExecutor(callback);
				break;
			case Config.PAY_AOC:
				paymentExecutor =new AocPayExecutor(callback);
				break;
			case Config.PAY_STEPS_PASSIVE:
				paymentExecutor =new StepsPayExecutor(callback);
				break;
			case Config.PAY_STEPS_ACTIVE:
				paymentExecutor =new StepsPayExecutor(callback);
				break;
			case Config.PAY_CARD:
				paymentExecutor =new Call12Executor(callback);
				break;
			case Config.PAY_DCB:
				paymentExecutor =new DcbExecutor(callback);
				break;
			case Config.PAY_WALLET:
				paymentExecutor = new LinePayExecutor(callback);
				break;
			case Config.PAY_OFFLINE:
				paymentExecutor = new OfflinePayExecutor(callback);
				break;
			default:
				paymentExecutor =new UndownExecutor(callback);
				break;
			}
			if (paymentExecutor != null) {
				task.execute(paymentExecutor, billing, callback);
			}
			return task;
		}

		@Override
		protected void onPreExecute() {
		}

		/**
		 * Mobile data is checked before Wi-Fi, so the mobile entry point runs when both report
		 * active. With neither active, NETWORK_ERROR is sent without calling the executor.
		 */
		protected String runPayment(Object... params ) {
			ClientExecutor clientExecutor = (ClientExecutor) params[0];
			Billing billing = (Billing) params[1];
			Trace.i("doPay:"+ billing.getPrice()   );
			PayListener callback = (PayListener) params[2];
			try {
				Activity activity = billing.getActivity();
				// 流量
				if (NetworkUtil.isMobileActive(activity)) {				
					clientExecutor.onMobileActive(billing);
				} else if (NetworkUtil.isWifiActive(activity)) {
					clientExecutor.onWifiActive(billing);
				} else {
					
					billing.desc=Messages.get((byte)20);
					callback.sendMessage(Config.SHOW_FINAL_RESULT,
							ResultCode.NETWORK_ERROR, 0,billing); 		
					Trace.e("网络错误");
				}
			} catch (SdkException e) {
				billing.desc=e.getLocalizedMessage();
				callback.sendMessage(Config.SHOW_FINAL_RESULT, ResultCode.ERROR, 0,	billing);
				Trace.e(e.getMessage());
			} catch (Exception e) {
				billing.desc="Please install LINE Pay then try again";
				callback.sendMessage(
						Config.SHOW_FINAL_RESULT, ResultCode.ERROR, 0,
						billing);
				e.printStackTrace();
			}
			return null;
		}

		/**
		 * The task result is always null and onResult does nothing, so every outcome travels
		 * through the listener, called from the background thread.
		 */
		protected void onResult(String result) {
		}

		@Override
		protected Object doInBackground(Object... params) {
			return runPayment(params);
		}

		@Override
		protected void onPostExecute(Object result) {
			onResult((String) result);
		}

	}

	
	
}
