/*
 * Receives the outcome of consumeAsync, which PurchaseFlowCallback issues after a successful
 * purchase and QueryPurchaseCallback issues for each pending purchase. In both cases a separate
 * PurchaseRecordRunnable thread runs alongside the consume. Each of the five outcomes writes one
 * debug line, and none of them reaches Beldelin.purchaseClose or the InitCallback.
 */
package com.beldelin.platform.android.onestore;

import com.beldelin.platform.android.BeldelinUtil;
import com.onestore.iap.api.IapResult;
import com.onestore.iap.api.PurchaseClient;
import com.onestore.iap.api.PurchaseData;

/**
 * 消耗订单回调
 *
 * Consume results are only logged. A failed consume is not retried here, and purchase
 * recording does not depend on it.
 */
final class ConsumeCallback implements PurchaseClient.ConsumeListener {
	
	final OnestoreIAP iap;

	ConsumeCallback(OnestoreIAP iap) {
		this.iap = iap;
	}

    @Override
    public void onSuccess(final PurchaseData purchaseData) {
    	BeldelinUtil.logd("Beldelin.onestore", "consumeAsync onSuccess, " + purchaseData.toString());
    }


    @Override
    public void onErrorRemoteException() {
        BeldelinUtil.logd("Beldelin.onestore", "consumeAsync onError, 无法连接ONE store服务");
    }

    @Override
    public void onErrorSecurityException() {
        BeldelinUtil.logd("Beldelin.onestore", "consumeAsync onError, 应用状态异常下请求支付");
    }

    @Override
    public void onErrorNeedUpdateException() {
        BeldelinUtil.logd("Beldelin.onestore", "consumeAsync onError, 需要更新ONE store客户端 ");
    }

    @Override
    public void onError(final IapResult result) {
        BeldelinUtil.logd("Beldelin.onestore", "consumeAsync onError, " + result.toString());
    }
}
