/*
 * Gets the purchases that queryPurchasesAsync finds after billing support succeeds during init.
 * Each in-app purchase gets its own PurchaseRecordRunnable thread and a consumeAsync call, the
 * same pair PurchaseFlowCallback uses for a new purchase, so each one also closes with 0. Error
 * outcomes only log, and init has already reported success by the time they arrive.
 */
package com.beldelin.platform.android.onestore;

import com.beldelin.platform.android.BeldelinUtil;
import com.onestore.iap.api.IapEnum;
import com.onestore.iap.api.IapResult;
import com.onestore.iap.api.PurchaseClient;
import com.onestore.iap.api.PurchaseData;

import java.util.List;

/**
 * 请求上次未完成订单回调
 *
 * Replays pending purchases after a successful init.
 */
final class QueryPurchaseCallback implements PurchaseClient.QueryPurchaseListener {
	
	final OnestoreIAP iap;
	
	QueryPurchaseCallback(OnestoreIAP iap) {
		this.iap = iap;
	}

	@Override
	public void onSuccess(final List<PurchaseData> purchaseDataList, final String productType) {
		System.out.println("queryPurchasesAsync onSuccess, " + purchaseDataList.toString());
		// The product type is compared without regard to case. An empty list starts no threads.
		if (IapEnum.ProductType.IN_APP.getType().equalsIgnoreCase(productType)) {
			if (purchaseDataList != null && purchaseDataList.size() > 0) {
				for(PurchaseData data : purchaseDataList){
					// Several pending purchases start several threads at once, and each one calls
					// purchaseClose(0) independently.
					new Thread(new PurchaseRecordRunnable(iap,data)).start();
					PurchaseClient.ConsumeListener onConsume = new ConsumeCallback(iap);
					iap.purchaseClient.consumeAsync(iap.apiVersion, data, onConsume);
				}
			}
		} else if (IapEnum.ProductType.AUTO.getType().equalsIgnoreCase(productType)) {
			// subscription purchases are not handled
		}
	}

	/**
	 * A failed query leaves pending purchases to the next successful init, which queries again.
	 */
	@Override
	public void onErrorRemoteException() {
		BeldelinUtil.logd("Beldelin.onestore", "queryPurchasesAsync onError, 无法连接ONE store服务");
	}

	@Override
	public void onErrorSecurityException() {
		BeldelinUtil.logd("Beldelin.onestore", "queryPurchasesAsync onError, 应用状态异常下请求支付");
	}

	@Override
	public void onErrorNeedUpdateException() {
		BeldelinUtil.logd("Beldelin.onestore", "queryPurchasesAsync onError, 需要更新ONE store客户端 ");
	}

	@Override
	public void onError(final IapResult result) {
		BeldelinUtil.logd("Beldelin.onestore", "queryPurchasesAsync onError, " + result.toString());
	}
}
