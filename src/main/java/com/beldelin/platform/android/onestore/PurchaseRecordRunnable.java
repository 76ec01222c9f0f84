package com.beldelin.platform.android.onestore;

import android.os.Bundle;

import com.beldelin.platform.android.Beldelin;
import com.beldelin.platform.android.BeldelinOrderListUtil;
import com.onestore.iap.api.PurchaseData;

/**
 * 调用支付记录接口
 *
 * Runs on a separate thread. It sends one purchase to the platform, retries unfinished ones,
 * then closes with 0 once both calls return.
 */
final class PurchaseRecordRunnable implements Runnable {

	final OnestoreIAP iap;
	final PurchaseData data;

	PurchaseRecordRunnable(OnestoreIAP iap,PurchaseData data) {
		this.iap = iap;
		this.data = data;
	}
	
	@Override
	public void run() {
		Bundle bundle = new Bundle();
		bundle.putString("channel", "onestore");
		bundle.putString("signture_data", data.getPurchaseData());//订单信息
		bundle.putString("signture", data.getSignature()); //订单签名
		bundle.putString("goods_id", data.getProductId());//one store 上配置的id
		bundle.putString("purchaseState", data.getPurchaseState()+"");// 订单状态
		// Carries the whole payload, e.g. "A1___p9", not only the gateway order id.
		bundle.putString("order_id", data.getDeveloperPayload());//网关订单号
		bundle.putString("pay_partners_order_id", Beldelin.getPartenersOrderId());//订单号
		BeldelinOrderListUtil.getInstance(iap.activity).platFormPurchase(bundle);
		BeldelinOrderListUtil.getInstance(iap.activity).doUnFinishedPurchase();
		Beldelin.purchaseClose(0,"Purchase finished.");
	}
}
