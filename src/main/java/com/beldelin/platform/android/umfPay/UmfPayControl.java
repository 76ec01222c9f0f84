/*
 * Runs the UMF SDK payment for an order prepared by UmfIAP and turns its result into
 * Beldelin.purchaseClose and the proxy purchase listener. The constructor fills an UmfRequest, and
 * onCreate sets debug, initialises the SDK and calls pay. onActivityResult reads code and msg,
 * clears UmfIAP's channel and finishes the activity before it reports the result.
 */
package com.beldelin.platform.android.umfPay;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.beldelin.platform.android.Beldelin;
import com.beldelin.platform.android.BeldelinProxy;
import com.beldelin.platform.android.BeldelinToastUtil;
import com.beldelin.platform.android.BeldelinUtil;
import com.beldelin.platform.android.common.BeldelinActivityControl;
import com.umf.pay.plugin.UmfPayment;
import com.umf.pay.sdk.UmfRequest;

final class UmfPayControl extends BeldelinActivityControl {
	private UmfRequest request;
	private String goodsDesc;
	private String orderId;
	private boolean debugMode;

	UmfPayControl(String merId, String goodsDesc,
			String orderId, String tradeNo, String amount, String sign,
			boolean debug) {
		this.goodsDesc = goodsDesc;
		this.orderId = orderId;
		this.debugMode = debug;
		this.request = new UmfRequest();
		this.request.merId = merId;
		this.request.tradeNo = tradeNo;
		this.request.amount = amount;
		this.request.sign = sign;
		// Reads the pay type that UmfIAP.purchase stored just before it built this control.
		this.request.channel = UmfIAP.getChannel();
		// 非 wx / alipay 渠道时统一使用 upay
		if (!this.request.channel.equals("wx") && !this.request.channel.equals("alipay")) {
			this.request.channel = "upay";
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The debug flag and init are applied before pay is called.
		UmfPayment.setDebug(debugMode);
		UmfPayment.init(activity.getApplication());
		BeldelinUtil.logd("beldelinUmfControl", "request:" + request);
		UmfPayment.pay(activity, this.request);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		BeldelinUtil.logd("beldelinUmfControl", "onActivityResult:" + requestCode
				+ ":resultCode:" + resultCode + ":data:" + data);
		String code = "";
		String msg = "";
		// code and msg stay empty unless the result carries request code 6568 and non-null data.
		// An empty or null code falls through to purchaseClose(1, ...).
		if (requestCode == 6568) {
			if (data != null) {
				code = data.getStringExtra("code");
				msg = data.getStringExtra("msg");
				BeldelinUtil.logd("beldelinUmfControl", "payCode:" + code
						+ ":payMsg:" + msg);
			}
		}
		UmfIAP.setChannel("");
		activity.finish();
		// 040406 closes with code 999 and the goods text. 0000 closes with 0, and first notifies
		// the purchase listener with the order id when both are non-null.
		if ("040406".equals(code)) {
			Beldelin.purchaseClose(999, goodsDesc);
		} else if ("0000".equals(code)) {
			if (!TextUtils.isEmpty(msg)) {
				BeldelinToastUtil.showMessage(activity, msg);
			}
			if (BeldelinProxy.getInstance().purchaseListener!=null&&orderId!=null) {
				BeldelinProxy.getInstance().purchaseListener.onComplete(0, orderId);
			}
			Beldelin.purchaseClose(0, "umf purchase success");
		} else {
			Beldelin.purchaseClose(1, "umf purchase finish");
		}
	}
}
