/*
 * Validates a payment request, turns its price into an integer amount, builds an Order and posts
 * it to BlueManager's message handler under a start type picked from a pay-channel string. The
 * public pay methods first run checkPayEnvironment, which registers the caller's callback and
 * reports network, init or empty charge-list failures as a SHOW_FINAL_RESULT message. Several of
 * them then funnel into startPayment. When a price cannot be converted and UI is allowed,
 * showSmsListDialog lets the user pick a product and calls startPayment with that product's price.
 * The static landscape and loading flags are shared process-wide, while checkNum is per instance
 * and is copied into each Order when it is created, so it must be set before the pay call.
 */
package com.lanrevan.pay;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.lanrevan.R;
import com.lanrevan.core.pay.BlueManager;
import com.lanrevan.core.pay.SdkConfig;
import com.lanrevan.data.Billing;
import com.lanrevan.data.BillingPoint;
import com.lanrevan.data.Config;
import com.lanrevan.data.Messages;
import com.lanrevan.data.Order;
import com.lanrevan.data.PayEntry;
import com.lanrevan.data.ResultCode;
import com.lanrevan.interfaceClass.CompletionCallback;
import com.lanrevan.sdk.log.Trace;
import com.lanrevan.sdk.util.NetworkUtil;
import com.lanrevan.sdk.util.CommonUtil;
import com.lanrevan.ui.PaymentActivity;

/**
 * 支付API类。
 */
public class LanreVan {
	/**
	 * Created on the first getInstance call and reused afterwards, so checkNum set through one
	 * caller is seen by every later pay call.
	 */
	public static LanreVan mLanreVan;
	public final String TAG = "LanreVan";

	public final int SHOWDIALOG_NO = 0;
	public final int SHOWDIALOG_PORTRAIT = 1;
	public final int SHOWDIALOG_LANDSCAPE = 2;
	/**
	 * Static, so one setShowCardLoading call applies to all later payments until it is changed
	 * again.
	 */
	private static boolean showCardLoading = false;
	private static boolean landscape = false; // 默认竖屏显示
	/**
	 * Number of received SMS to wait for, copied into every Order built by payBySteps and
	 * startPayment; payWithSafePrice resets it to 6 and the product dialog overwrites it with its
	 * own argument.
	 */
	private byte checkNum = 6;

	private ProgressDialog progressDialog;

	public static LanreVan getInstance() {
		if (mLanreVan == null) {
			mLanreVan = new LanreVan();
		}
		return mLanreVan;
	}

	private LanreVan() {
	}

	/**
	 * 设置横竖屏.
	 * 
	 * @param isLandscape
	 *            true为横屏，false为竖屏。
	 */
	public static void setLandscape(boolean isLandscape) {
		landscape = isLandscape;

	}

	/**
	 * 获取是竖屏还是横屏.
	 * 
	 * @return true为横屏，false为竖屏。
	 */
	public static boolean getLandscape() {
		return landscape;
	}

	/**
	 * 是否显示Loading界面
	 * 
	 * @param isShowLoading
	 */
	public static void setShowCardLoading(boolean isShowLoading) {
		showCardLoading = isShowLoading;
	}

	public static boolean getShowCardLoading() {
		return showCardLoading;
	}

	/**
	 * 设置短信计费等待几次接收。默认为6
	 * 
	 * @param num
	 *            等待第几次收到短信
	 */
	public void setCheckNum(byte num) {
		// Only orders created after this call see the new value, because the Order takes a copy at
		// creation time.
		checkNum = num;
	}

	/**
	 * 短信计费
	 * 
	 * @param cpActivity
	 *            调用该接口cp的Activity
	 * @param cpProps
	 *            cp transaction id 计费唯一id
	 * @param cpCurrency
	 *            计费道具的货币类型
	 * @param cpPrice
	 *            计费金额
	 * @param cpSmsid
	 *            短信id
	 * @param promotionInfo
	 *            游戏的附属信息，可为""
	 * @param showLoading
	 *            loading显示方式
	 * @param isShowUI
	 *            是否弹出自身ui
	 * @param callback
	 *            Callback回调
	 */
	public boolean payBySteps(Activity cpActivity, String cpProps, String cpCurrency, int cpPrice, int cpSmsid,
			String promotionInfo, byte showLoading, boolean isShowUI, IPayCallback callback) {
		int v_cpPrice;

		// Throws NullPointerException for a null activity, an empty cpProps or a null callback; on
		// a false return the failure has already been posted, so this method only returns.
		if (!checkPayEnvironment(cpActivity, cpProps, promotionInfo, isShowUI, callback)) {
			return false;
		}
		// The converted price is used only by the two payWithSafePrice fallbacks, as a decimal
		// string; the step path below keeps working with the raw cpPrice.
		v_cpPrice = BlueManager.getChargePrice(cpPrice);

		// On SDK 19 and above the step path is never taken; the order goes through
		// payWithSafePrice and becomes an ordinary "SMS" order.
		if (CommonUtil.getSdkVersion() >= 19) {
			Log.i(TAG, "android版本高于19，转换成普通短信计费");
			return payWithSafePrice(cpActivity, cpProps, cpCurrency, v_cpPrice + "", cpSmsid, promotionInfo, isShowUI,
					callback);
		}
		// The step path needs an SMS config whose max price is at least 1; otherwise the else
		// branch falls back to payWithSafePrice and passes a null callback into it.
		if (SdkConfig.smsConfig != null && SdkConfig.smsConfig.getMaxPrice() >= 1) {
			Billing billingInfo = new Billing(cpActivity, cpProps, cpPrice, 0, promotionInfo);
			// A channel count below 1 means no step channel is configured, so the request is
			// rejected before any order is built.
			if (SdkConfig.smsConfig.getSdkList() < 1) {
				billingInfo.desc = "contact BlueMobile, no support";
				BlueManager.mExecuteCallback.sendMessage(Config.SHOW_FINAL_RESULT, ResultCode.FAILED, 0, billingInfo);
				Trace.e(Messages.format(Messages.get((byte) 0x1f), new Object[] { "contact BlueMobile, no support" }));
				return false;
			}

			// Both bounds are inclusive: with a minPrice of 100 and a max of 5000, prices 100 and
			// 5000 pass while 99 and 5001 are rejected.
			if (cpPrice < SdkConfig.minPrice || cpPrice > SdkConfig.smsConfig.getMaxPrice()) {
				billingInfo.desc = cpCurrency + " not support this price:" + cpPrice;
				BlueManager.mExecuteCallback.sendMessage(Config.SHOW_FINAL_RESULT, ResultCode.FAILED, 0, billingInfo);
				Trace.e(Messages.format(Messages.get((byte) 0x1f), new Object[] { "price=" + cpPrice + " error!" }));
				return false;
			}

			// 需要接收和读取短信的权限
			if ((cpActivity.checkCallingOrSelfPermission("android.permission.RECEIVE_SMS") != PackageManager.PERMISSION_GRANTED
					|| (cpActivity.checkCallingOrSelfPermission("android.permission.READ_SMS") != PackageManager.PERMISSION_GRANTED))) {
				billingInfo.desc = "android.permission.READ_SMS android.permission.RECEIVE_SMS";
				// Reported as NO_PERMISSION rather than FAILED, so the caller can tell a missing
				// grant apart from a bad request; both permissions must be granted.
				BlueManager.mExecuteCallback.sendMessage(Config.SHOW_FINAL_RESULT, ResultCode.NO_PERMISSION, 0, billingInfo);
				Trace.e("permission:android.permission.READ_SMS android.permission.RECEIVE_SMS");
				return false;
			}

			// When the config forbids a dialog, the loading mode is forced to 1; the value travels
			// as an argument of the ORDER_DISMANTLE_SMS message.
			if (!SdkConfig.smsConfig.canShowDialog()) {
				showLoading = 1;
			}

			int operatorID = Client.m_iOperatorId;
			int promotion_id = Client.getPromotionId();
			String productId = Client.getProductId();
			String phone = Client.phoneNum();

			// Cleared before each new step order so a count left by an earlier order does not
			// carry over.
			BlueManager.succefulNum = 0; // 重置成功次数
			// Rejects zero and negative prices even when minPrice would let them through the range
			// check above.
			if (cpPrice < 1) {
				String tmpString = "price=" + cpPrice + " error!";
				billingInfo.desc = tmpString;
				BlueManager.mExecuteCallback.sendMessage(Config.SHOW_FINAL_RESULT, ResultCode.FAILED, 0, billingInfo);
				Trace.e(Messages.format(Messages.get((byte) 0x1f), new Object[] { tmpString }));
				return false;
			}

			BillingPoint billingPoint = new BillingPoint(operatorID, productId, 2, cpPrice, promotion_id);

			// The step order always uses card type "000000SMS" and SMS id 0, whatever cpSmsid the
			// caller passed.
			final Order billing = new Order(
					cpActivity,
					"000000SMS",
					productId,
					promotion_id,
					cpProps,
					phone,
					promotionInfo,
					billingPoint, isShowUI, operatorID);
			billing.setPrice(cpPrice);
			billing.setSmsId(0);

			if (!Client.isInitOk()) {
				billingInfo.desc = Messages.get((byte) 0x10);
				BlueManager.mExecuteCallback.sendMessage(Config.SHOW_FINAL_RESULT, ResultCode.FAILED, 0, billingInfo);
				Trace.e(Messages.get((byte) 0x10));
				return false;
			}

			billing.setCheckNum(checkNum);
			billing.setCurrency(cpCurrency);
			BlueManager.cpActivity = cpActivity;

			// Pending orders are keyed by cpProps; when the insert is refused the caller gets
			// CANCELED, not FAILED.
			if (!BlueManager.addPendingOrder(cpProps, billing)) {
				billingInfo.desc = Messages.get((byte) 0x10);
				BlueManager.mExecuteCallback.sendMessage(Config.SHOW_FINAL_RESULT, ResultCode.CANCELED, 0, billingInfo);
				return false;
			}

			// A final copy is needed because the anonymous listener below cannot capture
			// showLoading, which may have been reassigned above.
			final byte tmpShowLoading = showLoading;
			// With the second-dialog flag set, nothing is sent until the user answers: positive
			// posts ORDER_DISMANTLE_SMS with the Order itself, negative posts CANCELED.
			if (BlueManager.g_bIsShowSecondDialog) {
				CommonUtil.showDialog(billing.getActivity(), "TIPS", Messages.get((byte) 0x30),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								BlueManager.mExecuteCallback.sendMessage(0, Config.ORDER_DISMANTLE_SMS, tmpShowLoading, billing);
							}
						}, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								billingInfo.desc = Messages.get((byte) 0x19);
								BlueManager.mExecuteCallback.sendMessage(Config.SHOW_FINAL_RESULT, ResultCode.CANCELED, 0, billingInfo);
								return;
							}
						});

			} else {
				// Without the dialog, a Billing built from the Order is posted at once and an
				// order check for cpProps is started with argument 10.
				Billing billing1 = new Billing(billing);
				BlueManager.mExecuteCallback.sendMessage(0, Config.ORDER_DISMANTLE_SMS, tmpShowLoading, billing1);
				CommonUtil.startOrderCheck(cpActivity, cpProps, 10);
			}

			// True only means the order was queued or the confirmation dialog shown; the payment
			// outcome arrives later through the callback.
			return true;
		} else {
			return payWithSafePrice(cpActivity, cpProps, cpCurrency, v_cpPrice + "", cpSmsid, promotionInfo, isShowUI,
					null);
		}

	}

	/**
	 * Converts the string price with Order.getSafePrice for the given currency. A result below 1
	 * either opens the product list dialog with checkNum 6 or posts FAILED. Otherwise it starts an
	 * "SMS" order with card type "000000SMS".
	 */
	private boolean payWithSafePrice(Activity cpActivity, String cpProps, String cpCurrency, String cpPrice,
			int cpSmsid, String promotionInfo, boolean isShowUI, IPayCallback callback) {
		int price = Order.getSafePrice(cpCurrency, cpPrice);

		if (price < 1) {

			if (isShowUI) {
				// 价格无效时，弹出通道界面进行计费
				return showSmsListDialog(cpActivity, callback, cpProps, cpCurrency, cpSmsid, promotionInfo, "SMS", "",
						isShowUI, 6);
			}

			Billing billing = new Billing(cpActivity, cpProps, 0, cpSmsid, promotionInfo);
			String tmpString = "price=" + cpPrice + " error!";
			billing.desc = tmpString;
			BlueManager.mExecuteCallback.sendMessage(Config.SHOW_FINAL_RESULT, ResultCode.FAILED, 0, billing);
			Trace.e(Messages.format(Messages.get((byte) 0x1f), new Object[] { tmpString }));

			return false;
		}

		// Overrides any value the caller set through setCheckNum, so orders on this path always
		// wait for 6 messages.
		setCheckNum((byte) 6);
		// Pay type "SMS" maps to start type Config.ORDER_SMS in startPayment.
		return startPayment(cpActivity, "000000SMS", cpProps, cpCurrency, promotionInfo, "", "", price, cpSmsid, "SMS",
				"", isShowUI, callback);
	}

	/**
	 * 卡类计费
	 * 
	 * @param cpActivity
	 *            调用该接口的Activity
	 * @param flag
	 *            卡类型标记
	 * @param cpProps
	 *            cp transaction id 计费唯一id
	 * @param promotionInfo
	 *            道具信息
	 * @param payType
	 *            计费通道类型
	 * @param cardNo
	 *            卡号
	 * @param serial
	 *            卡密码
	 * @param cpCallback
	 *            Callback回调
	 */
	public boolean payByCashcard(Activity cpActivity, String flag, String cpProps, String promotionInfo,
			String payType, String cardNo, String serial, IPayCallback cpCallback) {
		// Unlike the other pay methods, this one skips the network, init and charge-list checks;
		// only the three required arguments are tested.
		if (cpActivity == null || cpProps == null || cpCallback == null) {
			throw new NullPointerException(Messages.get((byte) 32));
		}
		// Null optional strings become "" so later setters get non-null values; payType is left as
		// given, and a null one throws at the equals calls in startPayment.
		if (flag == null) {
			flag = "";
		}

		if (promotionInfo == null) {
			promotionInfo = "";
		}

		if (cardNo == null) {
			cardNo = "";
		}

		if (serial == null) {
			serial = "";
		}
		// Currency is fixed to "TRF", price 0 and no UI; a payType not matching a known channel
		// reaches the cash-card branch, which sets card number and serial and skips the
		// confirmation dialog.
		return startPayment(cpActivity, flag, cpProps, "TRF", promotionInfo, cardNo, serial, 0, 0, payType, "", false,
				cpCallback);
	}

	/**
	 * 唤起广告接口
	 * 
	 * @param cpActivity
	 *            调用该接口的Activity
	 * @param cpProps
	 *            cp transaction id 计费唯一id
	 * @param adPropsName
	 *            广告道具ID
	 * @param currency
	 * @param price
	 * @param hasData
	 *            是否有网络
	 * @param cpCallBack
	 *            Callback回调
	 */
	public void paybyAd(Activity cpActivity, String cpProps, String adPropsName, String promotionInfo, String currency,
			String price, boolean hasData, IPayCallback cpCallBack) {

		// 判断计费环境是否ok，如参数，运营商开关，
		if (!checkPayEnvironment(cpActivity, cpProps, promotionInfo, true, cpCallBack)) {
			// The toast comes on top of the failure result checkPayEnvironment already posted.
			CommonUtil.showToast(cpActivity, "parameter error");
			return;
		}

		BlueManager.cpActivity = cpActivity;
		// Already registered by checkPayEnvironment; set again so the ad flow's result is
		// delivered to this callback.
		BlueManager.setPayCallback(cpCallBack);

		// Zero or negative after conversion ends the flow with FAILED and a desc naming the raw
		// price string.
		int ipric = Order.getSafePrice(currency, price);
		if (ipric <= 0) {
			Billing billingInfo = new Billing(cpActivity, currency, ipric, cpProps);
			billingInfo.setShowUI(true);
			billingInfo.desc = ResultCode.getDesc(ResultCode.FAILED) + " price error:" + price;

			Trace.i(Messages.get((byte) 0x23) + " price:" + price);
			BlueManager.mExecuteCallback.sendMessage(Config.SHOW_FINAL_RESULT, ResultCode.FAILED, 0, billingInfo);
			return;
		}

		try {
			// The raw string is parsed directly; if it is not a plain number, the
			// NumberFormatException is caught and printed and no GET_URL message is sent.
			Billing billInfo = new Billing(cpActivity, currency, Integer.parseInt(price), cpProps);
			int hadNet = 0;
			if (hasData)
				hadNet = 1;
			// Config.GET_URL with 1 when the caller reports network data, else 0.
			BlueManager.mExecuteCallback.sendMessage(Config.GET_URL, hadNet, 0, billInfo);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * 所有的计费通道最终都走这个接口。
	 * 
	 * @param cpActivity
	 *            调用该接口cp的Activity
	 * @param cardType
	 *            订单类型
	 * @param cpProps
	 *            cp transaction id 计费唯一id
	 * @param cpCurrency
	 *            货币类型
	 * @param promotionInfo
	 *            道具信息
	 * @param cardNo
	 *            卡号
	 * @param serial
	 *            卡密码
	 * @param cpPrice
	 *            计费金额
	 * @param cpSmsid
	 *            短信id，0到99之间
	 * @param cpPayType
	 *            计费通道类型
	 * @param isShowUI
	 *            是否弹出自身ui
	 * @param cpCallback
	 *            Callback回调
	 * @return true发送成功，false发送失败
	 */
	private boolean startPayment(Activity cpActivity, String cardType, String cpProps, String cpCurrency,
			String promotionInfo, String cardNo, String serial, int cpPrice, int cpSmsid, String cpPayType,
			String scheme, boolean isShowUI, IPayCallback cpCallback) {

		Trace.i("pay");

		// Accepts 0 to 99 inclusive; an id outside that range shows a toast and returns false
		// without posting any result.
		if (cpSmsid < 0 || cpSmsid > 99) {
			Toast.makeText(cpActivity, "smsID should just between 100 and 0", Toast.LENGTH_LONG).show();
			return false;
		}

		// Replaces any callback registered earlier, so the last pay call decides who receives
		// results.
		BlueManager.setPayCallback(cpCallback);
		int operatorID = Client.m_iOperatorId;
		String phone = Client.phoneNum();
		int promotion_id = Client.getPromotionId();
		String productId = Client.getProductId();
		BillingPoint billingPoint = new BillingPoint(operatorID, productId, 2, cpPrice, promotion_id);
		// The default is overwritten by the branch below.
		int startType = Config.ORDER_SMS;
		boolean isCardWait = false;

		final Order billing = new Order(cpActivity, cardType, productId,
				promotion_id,
				cpProps, phone,
				promotionInfo,
				billingPoint, isShowUI, operatorID);

		billing.setSmsId(cpSmsid);
		// Channel mapping, case-sensitive: "SMS" and "bankcharge" give ORDER_SMS; the three DCB
		// names and "telenor" give ORDER_DCB; "line" gives ORDER_WALLET plus scheme; "offline"
		// gives ORDER_OFFLINE; anything else is a cash card. For example, "dcb_baidu_indosat"
		// gives ORDER_DCB.
		if (cpPayType.equals("SMS") || cpPayType.equals("bankcharge")) {
			startType = Config.ORDER_SMS;
			billing.setCPPayType(cpPayType);
		} else if (isDcbChannel(cpPayType) || cpPayType.equals("telenor")) {
			startType = Config.ORDER_DCB;
			billing.setCPPayType(cpPayType);
		} else if (cpPayType.equals("line")) {
			startType = Config.ORDER_WALLET;
			billing.setCPPayType(cpPayType);
			billing.setScheme(scheme);
		} else if (cpPayType.equals("offline")) {
			startType = Config.ORDER_OFFLINE;
			billing.setCPPayType(cpPayType);
		} else {
			isCardWait = true;
			startType = Config.ORDER_CASHCARD;
			billing.setCard(cardNo);
			billing.setSerialNo(serial);
			billing.setCPPayType(cpPayType);
		}

		BlueManager.cpActivity = cpActivity;

		// Copied at this point, so a later setCheckNum does not affect this order.
		billing.setCheckNum(checkNum);
		billing.setCurrency(cpCurrency);
		billing.setPrice(cpPrice);

		// Orders are keyed by cpProps in the pending list; when the insert fails, FAILED is posted
		// and false returned.
		if (!BlueManager.addPendingOrder(cpProps, billing)) {
			Billing billingInfo = new Billing(cpActivity, cpProps, cpPrice, cpSmsid, promotionInfo);
			billingInfo.desc = "order insert into order list error";
			BlueManager.mExecuteCallback.sendMessage(Config.SHOW_FINAL_RESULT, ResultCode.FAILED, 0, billing);
			return false;
		}

		// The Billing built from the Order is what gets posted or handed to the dialog listeners.
		Billing billing1 = new Billing(billing);

		// Cash-card orders never get the confirmation dialog. DCB channels show a different tip
		// than the rest, and "telenor" counts as non-DCB here. Positive posts startType through
		// DialogClickListener; negative posts CANCELED.
		if (BlueManager.g_bIsShowSecondDialog && !isCardWait) {

			String tips = "";
			if (isDcbChannel(cpPayType)) {
				tips = Messages.get((byte) 0x2f);
			} else {
				tips = Messages.get((byte) 0x30);
			}
			CommonUtil.showDialog(billing1.getActivity(), "TIPS", tips, new DialogClickListener(billing1, startType, 0),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							BlueManager.mExecuteCallback.sendMessage(Config.SHOW_FINAL_RESULT, ResultCode.CANCELED, 0, billing1);
							return;
						}
					});

		} else {

			// With no confirmation needed, the start type is posted at once with the Billing.
			BlueManager.mExecuteCallback.sendMessage(0, startType, 0, billing1);
		}

		return true;
	}

	// 判断是否dcb渠道
	private static boolean isDcbChannel(String payType) {
		// Exact, case-sensitive match on three names; any other string, including "telenor",
		// returns false.
		if (payType.equals("dcb") || payType.equals("dcb_baidu_indosat") || payType.equals("dcb_baidu_smartfren")) {
			return true;
		}
		return false;
	}

	/**
	 * 显示价格选择的dialog
	 */
	private boolean showSmsListDialog(final Activity activity, final IPayCallback callback, final String payProps,
			final String currency, final int smsid, final String promotionInfo, final String paytype,
			final String scheme, final boolean isUI, final int checkNum) {

		// The dialog is shown before its window content is replaced with the bluep_smslist layout;
		// its views are then looked up by resource name through CommonUtil.getResId.
		final AlertDialog dialog = new AlertDialog.Builder(activity).create();
		dialog.show();

		dialog.getWindow().setContentView(
				CommonUtil.getResId(activity, "layout", "bluep_smslist"));
		final Button payList = (Button) dialog.getWindow().findViewById(
				CommonUtil.getResId(activity, "id", "Bluep_payList"));
		TextView tipView = (TextView) dialog.getWindow().findViewById(
				CommonUtil.getResId(activity, "id", "Bluep_payTip"));
		Button yesButton = (Button) dialog.getWindow().findViewById(
				CommonUtil.getResId(activity, "id", "Bluep_paybyYes"));
		Button noButton = (Button) dialog.getWindow().findViewById(
				CommonUtil.getResId(activity, "id", "Bluep_paybyNo"));
		yesButton.setText(Messages.get((byte) 0x0));
		noButton.setText(Messages.get((byte) 0x1));

		tipView.setText(Messages.get((byte) 0x24));

		// A lookup failure is only logged, and the button keeps its layout text.
		String name = null;
		try {
			// The "LanreVan" key holds the product name last picked in this dialog, so a reopened
			// dialog shows that choice.
			name = (String) Client.m_hashProductList.get("LanreVan");
			if (name != null) {
				payList.setText(name);
			}
		} catch (Exception e) {
			Trace.i("itemPayBtn error!");
		}

		dialog.setCancelable(false);
		dialog.setCanceledOnTouchOutside(true);

		payList.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
				AlertDialog.Builder builder = new AlertDialog.Builder(activity);
				builder.setIcon(R.drawable.icon);
				// The picker lists Client.productNameList; the chosen name becomes the button text
				// and is stored under the "LanreVan" key.
				builder.setItems(Client.productNameList, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						try {
							// which indexes productNameList; the pick is stored back under
							// "LanreVan" and its price is looked up by name when Yes is pressed.
							payList.setText(Client.productNameList[which]);
							Client.m_hashProductList.put("LanreVan", Client.productNameList[which]);
						} catch (Exception e) {
							Trace.e(Messages.get((byte) 0x23));
						}
					}
				});
				builder.show();
			}
		});
		yesButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The price string is looked up in m_hashProductList by the button's text; a null
				// text uses "0", and a name with no entry leaves productsum null.
				String productsum = null; 
				CharSequence productName = payList.getText();
				String productNameTemp = null;
				if (productName != null) {
					productNameTemp = productName.toString();
					productsum = (String) Client.m_hashProductList.get(productNameTemp);
				} else {
					productsum = "0";
				}

				// The caller's checkNum is applied to the instance before startPayment copies it
				// into the new Order.
				setCheckNum((byte)checkNum);

				int price;
				// Prices starting with "t" go through the TRF table, the rest through an empty
				// currency; if that yields 0 or less, CommonUtil.parseInt with default 0 is tried.
				// For example, "500" falls back to 500 if the table gives nothing.
				if (productsum != null && productsum.startsWith("t")) {
					// 以t开头的价格按TRF价格表换算
					price = Order.getSafePrice("TRF", productsum);
				} else {
					price = Order.getSafePrice("", productsum);
				}

				// 换算失败时直接按数字解析
				if (price > 0)
					startPayment(activity, "000000", payProps, currency, promotionInfo, "", "", price, smsid, paytype,
							scheme, isUI, callback);
				else
					startPayment(activity, "000000", payProps, currency, promotionInfo, "", "",
							CommonUtil.parseInt(productsum, 0), smsid, paytype, scheme, isUI, callback);
				
				// The dialog closes after startPayment returns, whatever its result.
				dialog.cancel();
			}

		});
		noButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.cancel();
			}
		});
		// True only means the dialog was shown; the payment itself starts later, on Yes.
		return true;
	}

	/**
	 * 使用运营商的短信点等，进行计费
	 */
	public void payBySMS(final Activity activity, final String payProps, final String currency, final String price,
			final int smsid, final String promotionInfo, final boolean isUI, final IPayCallback callback) {

		try {

			// 判断计费环境是否ok，如参数，运营商开关，
			if (!checkPayEnvironment(activity, payProps, promotionInfo, isUI, callback)) {
				return;
			}

			String paytype = null;

			// DCB info type picks the channel: 1 sends the request down the plain SMS path and
			// returns; 2 to 5 name DCB or telenor channels. Any other type, or no DCB info, leaves
			// paytype null.
			if (Client.m_DcbInfo != null) {
				switch (Client.m_DcbInfo.type) {
				case 1:
					payWithSafePrice(activity, payProps, currency, price, smsid, promotionInfo, isUI, callback);
					return;
				case 2:
					paytype = "dcb";
					break;
				case 3:
					paytype = "dcb_baidu_indosat";
					break;
				case 4:
					paytype = "dcb_baidu_smartfren";
					break;
				case 5:
					paytype = "telenor";
					break;
				default:
					break;
				}
			}

			Trace.i("publisher:" + paytype);

			// This local shadows the field; it is passed only to the product dialog.
			int checkNum = 6;

			int ipric = Order.getSafePrice(currency, price);

			Billing billingInfo = new Billing(activity, payProps, ipric, 0, promotionInfo);

			// A price below 1 ends here: with UI the product dialog opens first; either way the
			// bad price is logged and the method returns.
			if (ipric < 1) {

				if (isUI) {
					// 价格无效时，弹出通道界面进行计费
					showSmsListDialog(activity, callback, payProps, currency, 0, promotionInfo, paytype, "", isUI,
							checkNum);
				}

				String tmpString = "price=" + price + " error!";
				billingInfo.desc = tmpString;

				Trace.e(Messages.format(Messages.get((byte) 0x1f), new Object[] { tmpString }));
				return;
			}
			// Null promotion info and currency become "" before being passed on; card type is
			// empty for this path.
			String props = promotionInfo == null ? "" : promotionInfo;
			String cardType = currency == null ? "" : currency;

			// With paytype still null, startPayment throws at its equals check and the catch below
			// reports FAILED.
			startPayment(activity, "", payProps, cardType, props, "", "", ipric, smsid, paytype, "", isUI, callback);
		} catch (Exception e) {
			// Any exception above, including the NullPointerException from checkPayEnvironment,
			// ends up here and is reported as FAILED instead of being thrown.
			e.printStackTrace();
			Billing billingInfo = new Billing(activity, payProps, 0, 0, promotionInfo);
			billingInfo.desc = "deal billing error";
			BlueManager.mExecuteCallback.sendMessage(Config.SHOW_FINAL_RESULT, ResultCode.FAILED, 0, billingInfo);
		}
	}

	/**
	 * Confirmation listener used by startPayment: positive posts the stored action with the order,
	 * negative only dismisses the dialog.
	 */
	class DialogClickListener implements DialogInterface.OnClickListener {

		Order billing;
		int dialogAction;
		int index;

		public DialogClickListener(Order billing, int action, int index) {
			this.billing = billing;
			this.dialogAction = action;
			this.index = index;
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			switch (which) {
			case DialogInterface.BUTTON_POSITIVE:
				BlueManager.mExecuteCallback.sendMessage(0, dialogAction, 0, billing);
				break;
			case DialogInterface.BUTTON_NEGATIVE:
				dialog.dismiss();
				break;
			}
		}
	}

	/**
	 * 判断是否满足计费条件
	 * 
	 */
	private boolean checkPayEnvironment(Activity activity, String payProps, String promotionInfo, boolean isUI,
			IPayCallback callback) {

		// Every failure result built here has price 0 and the caller's UI flag.
		Billing billingInfo = new Billing(activity, payProps, 0, 0, promotionInfo);
		billingInfo.setShowUI(isUI);
		// Argument errors throw before any callback is registered, so they are never reported
		// through the callback.
		if (activity == null || TextUtils.isEmpty(payProps) || callback == null) {
			throw new NullPointerException(Messages.get((byte) 32));
		} else {
			// The callback is registered before the checks so that each failure below reaches it.
			BlueManager.setPayCallback(callback);

			// Checks run in this order, and the first failure wins: network (NETWORK_ERROR), init
			// (FAILED), then charge list (CONFIG_ERROR).
			if (!NetworkUtil.isNetworkAvailable(activity)) {
				String tmpString = "network is unvalid,please check you setting.";
				billingInfo.desc = tmpString;
				BlueManager.mExecuteCallback.sendMessage(Config.SHOW_FINAL_RESULT, ResultCode.NETWORK_ERROR, 0, billingInfo);
				Trace.e(tmpString);
				return false;
			}

			if (!Client.isInitOk()) {
				billingInfo.desc = ResultCode.getDesc(ResultCode.FAILED);
				BlueManager.mExecuteCallback.sendMessage(Config.SHOW_FINAL_RESULT, ResultCode.FAILED, 0, billingInfo);
				Trace.e(Messages.get((byte) 0x10));
				return false;
			}

			// 至少需要配置一个计费点
			if (Client.m_hashChargeList == null || Client.m_hashChargeList.size() < 1) {
				BlueManager.mExecuteCallback.sendMessage(Config.SHOW_FINAL_RESULT, ResultCode.CONFIG_ERROR, 0, billingInfo);
				Trace.e(Messages.format(Messages.get((byte) 0x1f), new Object[] { Messages.get((byte) 0x27) }));
				return false;
			}
		}
		return true;
	}

	/**
	 * 打开计费界面进行计费
	 * 
	 */
	public void payByUI(Activity activity, String payProps, String currency, String currencyforDisplay,
			String payPrice, String promotionInfo, int level, byte visitCardWayTypes, String scheme,
			final IPayCallback callback) {

		if (!checkPayEnvironment(activity, payProps, promotionInfo, true, callback)) {
			return;
		}

		try {

			Intent intent = new Intent();
			BlueManager.isPayByUI = true;
			String cardType = currency;
			int price = 0;
			// A TRF price goes through the table, and the currency passed to the screen becomes
			// "THB".
			if (currency.equals("TRF")) {
				price = Order.getSafePrice(cardType, payPrice);
				cardType = "THB";
			}
			// Zero after that, or any other currency, parses the string as an int and falls back
			// to the TRF table; for example, "USD" with "abc" gives getSafePrice("TRF", "abc").
			if (price == 0) {
				try {
					price = Integer.parseInt(payPrice);
				} catch (Exception e) {
					// 不是数字时按TRF价格表换算
					price = Order.getSafePrice("TRF", payPrice);
				}
			}

			intent.setClass(activity, PaymentActivity.class);
			// A non-positive price is passed as "", so the payment screen gets no fixed amount.
			PayEntry entry = new PayEntry(Client.getProductId(),
					Client.getPromotionId(),
					payProps, currencyforDisplay, price > 0 ? String.valueOf(price) : "", level, promotionInfo,
					cardType, Client.getOperator());
			entry.scheme = scheme;
			intent.putExtra("entry", entry);
			BlueManager.setPayCallback(callback);
			activity.startActivity(intent);

		} catch (Exception e) {
			// Any exception in the block is reported as CONFIG_ERROR, including a PaymentActivity
			// that cannot be started or a null currency.
			Billing obj = new Billing(activity, payProps, 0, 0, promotionInfo);
			obj.desc = "please register the PaymentActivity on manifest";
			obj.setShowUI(true);
			BlueManager.mExecuteCallback.sendMessage(Config.SHOW_FINAL_RESULT, ResultCode.CONFIG_ERROR, 0, obj);
			e.printStackTrace();
		}

	}

	public void payByBank(Activity activity, String payProps, String currency, String price, String promotionInfo,
			final boolean isUI, IPayCallback callback) {

		try {

			if (!checkPayEnvironment(activity, payProps, promotionInfo, isUI, callback)) {
				return;
			}

			// Bank charging must be enabled in the bank charge info before a price is even parsed.
			if (!Client.m_BankChargeInfo.bankEnabled) {
				Billing billing = new Billing(activity, payProps, 0, 0, promotionInfo);
				billing.setShowUI(isUI);
				String tmpString = "Bank charge not support";
				billing.desc = tmpString;
				BlueManager.mExecuteCallback.sendMessage(Config.SHOW_FINAL_RESULT, ResultCode.FAILED, 0, billing);
				Trace.e(tmpString);
				return;
			}

			// A plain integer string is used directly; otherwise the currency table conversion is
			// tried.
			int ipric = 0;
			try {
				ipric = Integer.parseInt(price);
			} catch (Exception e) {
				ipric = Order.getSafePrice(currency, price);
			}

			// "bankcharge" maps to ORDER_SMS in startPayment, with SMS id 0.
			if (ipric >= 1) {
				String cPayType = "bankcharge";
				String props = promotionInfo == null ? "" : promotionInfo;
				String cType = currency == null ? "" : currency;

				startPayment(activity, "", payProps, cType, props, "", "", ipric, 0, cPayType, "", isUI, callback);
				return;
			}

			// Without UI, a price below 1 ends silently, with no result posted.
			if (!isUI) {
				return;
			}
			// The product dialog for bank charging uses a checkNum of 5.
			showSmsListDialog(activity, callback, payProps, currency, 0, promotionInfo, "bankcharge", "", isUI, 5);

		} catch (Exception e) {
			Billing billing = new Billing(activity, payProps, Integer.parseInt(price), 0, promotionInfo);
			billing.desc = "deal billing error";
			BlueManager.mExecuteCallback.sendMessage(Config.SHOW_FINAL_RESULT, ResultCode.FAILED, 0, billing);

		}
	}

	public void payByOffline(Activity activity, String payProps, String channelType, String currency, String price,
			String promotionInfo, boolean isUI, IPayCallback callback) {

		if (!checkPayEnvironment(activity, payProps, promotionInfo, isUI, callback)) {
			CommonUtil.showToast(activity, "null parameter");
		}

		Billing billing = new Billing(activity, payProps, 0, 0, promotionInfo);
		billing.setCurrency(currency);

		// Missing bank charge info is treated as offline charging being allowed.
		if (Client.m_BankChargeInfo == null || Client.m_BankChargeInfo.offlineEnabled) {
			int ipric;
			try {
				// The price must be a plain integer string; anything else posts FAILED with "price
				// is error".
				ipric = Integer.parseInt(price);
				billing.setPrice(ipric);
			} catch (Exception e) {
				billing.desc = "price is error";
				BlueManager.mExecuteCallback.sendMessage(Config.SHOW_FINAL_RESULT, ResultCode.FAILED, 0, billing);
				return;
			}

			// The minimum is inclusive: 49999 is rejected, and 50000 goes on to startPayment.
			if (ipric < 50000) {
				billing.desc = Messages.get((byte) 0x33);
				BlueManager.mExecuteCallback.sendMessage(Config.SHOW_FINAL_RESULT, ResultCode.FAILED, 0, billing);
				return;
			}

			// The UI flag is forced to true, and card number and serial are null, which the
			// ORDER_OFFLINE branch does not use.
			startPayment(activity, channelType, payProps, currency, promotionInfo, null, null, ipric, 0, "offline", "",
					true, callback);

		} else {
			billing.setShowUI(isUI);
			String tmpString = "offline charge not support";
			billing.desc = tmpString;
			BlueManager.mExecuteCallback.sendMessage(Config.SHOW_FINAL_RESULT, ResultCode.FAILED, 0, billing);

			Trace.e(tmpString);
			return;

		}
	}

	public void queryTrans(Activity activity, final IPayCallback callback, String transID, String token, int recordID) {

		// Delegates unchanged to CommonUtil.queryTrans.
		CommonUtil.queryTrans(activity, callback, transID, token, recordID);
	}

	public void payByWallet(Activity activity, String channelType, String payProps, String currency, String price,
			String promotionInfo, final String payType, final String scheme, boolean isUI, IPayCallback callback) {

		if (!checkPayEnvironment(activity, payProps, promotionInfo, isUI, callback)) {
			return;
		}
		Billing billing = new Billing(activity, payProps, 0, 0, promotionInfo);

		try {
			int ipric = 0;
			// A TRF price goes through the table; any other currency parses as an int first, with
			// the TRF table as a fallback.
			if (currency.equals("TRF")) {
				ipric = Order.getSafePrice(currency, price);
			} else {
				try {
					ipric = Integer.parseInt(price);
				} catch (Exception e) {
					ipric = Order.getSafePrice("TRF", price);
				}

			}

			// With UI, the product dialog takes over and the method returns; without UI, FAILED is
			// posted with the raw price string.
			if (ipric <= 0) {
				// 价格无效时，弹出通道界面进行计费
				if (isUI) {
					showSmsListDialog(activity, callback, payProps, currency, 0, promotionInfo, payType, scheme, isUI,
							ipric);
				} else {

					String tmpString = "price=" + price + " error!";
					billing.desc = tmpString;
					BlueManager.mExecuteCallback.sendMessage(Config.SHOW_FINAL_RESULT, ResultCode.FAILED, 0, billing);
					Trace.e(Messages.format(Messages.get((byte) 0x1f), new Object[] { tmpString }));
					return;

				}
				return;
			}

			// payType decides the start type; "line" yields ORDER_WALLET and carries the scheme.
			startPayment(activity, channelType, payProps, currency, promotionInfo, null, null, ipric, 0, payType,
					scheme, isUI, callback);
		} catch (Exception e) {
			// A null currency or price and any other exception above are reported as FAILED with
			// "parse billing error".
			e.printStackTrace();
			billing.desc = "parse billing error";
			BlueManager.mExecuteCallback.sendMessage(Config.SHOW_FINAL_RESULT, ResultCode.FAILED, 0, billing);

		}
	}

	/**
	 * Completion adapter: status 1 restarts startPayment from the stored Billing's fields with UI
	 * on and SMS id 0, status 2 posts CANCELED with UI on, and any other status is ignored.
	 */
	class PayCallBack implements CompletionCallback {

		IPayCallback callback;
		Billing billing;

		public PayCallBack(Billing info, IPayCallback callback) {
			this.billing = info;
			this.callback = callback;
		}

		@Override
		public void onComplete(int statesCode, String msg) {

			if (statesCode == 1 && billing != null) {
				startPayment(billing.getActivity(), billing.getCustomId(), billing.getTransactionId(),
						billing.getCurrency(), billing.getPropsName(), "", "", billing.getPrice(), 0,
						billing.getCPPayType(), "", true, callback);

			} else if (statesCode == 2) {
				Billing billing1 = new Billing(billing.getActivity(), billing.getTransactionId(), billing.getPrice(), 0,
						billing.getPropsName());
				billing1.setShowUI(true);
				BlueManager.mExecuteCallback.sendMessage(Config.SHOW_FINAL_RESULT, ResultCode.CANCELED, 0, billing1);
			}
		}
	}

}
