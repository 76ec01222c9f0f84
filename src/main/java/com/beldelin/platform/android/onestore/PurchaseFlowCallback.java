/*
 * Receives the outcome of launchPurchaseFlowAsync, started by OnestoreIAP.purchase, and ends the
 * payment through Beldelin.purchaseClose. On success the close with 0 comes later from
 * PurchaseRecordRunnable on its own thread. A success with a payload is recorded and consumed at
 * the same time, and neither step waits for the other.
 */
package com.beldelin.platform.android.onestore;

import android.text.TextUtils;

import com.beldelin.platform.android.Beldelin;
import com.onestore.iap.api.IapResult;
import com.onestore.iap.api.PurchaseClient;
import com.onestore.iap.api.PurchaseData;

/**
 * 支付回调
 *
 * Turns the purchase result into Beldelin.purchaseClose codes: -7 cancel, -8 other error,
 * -4/-5/-6 for service failures. The -4/-5/-6 codes do not mean what they mean during init.
 */
final class PurchaseFlowCallback implements PurchaseClient.PurchaseFlowListener {

	final OnestoreIAP iap;

	PurchaseFlowCallback(OnestoreIAP iap) {
		this.iap = iap;
	}

    @Override
    public void onSuccess(final PurchaseData purchaseData) {
    	System.out.println("launchPurchaseFlowAsync onSuccess, " + purchaseData.toString());
    	// The payload carries the gateway order id built in purchase. An empty one closes with -1,
    	// and the purchase is then neither recorded nor consumed here.
    	if(!TextUtils.isEmpty(purchaseData.getDeveloperPayload())) {
    		// Recording runs on a new thread and sends purchaseClose(0) when it is done, so
    		// consumeAsync below starts without waiting for it.
    		new Thread(new PurchaseRecordRunnable(iap,purchaseData)).start();
    		PurchaseClient.ConsumeListener onConsume = new ConsumeCallback(iap);
    		iap.purchaseClient.consumeAsync(iap.apiVersion, purchaseData, onConsume);
    	}else {
    		Beldelin.purchaseClose(-1,"order is wrong.");
    	}
    }

    @Override
    public void onError(final IapResult result) {
    	System.out.println("launchPurchaseFlowAsync onError, " + result.toString());
    	// 1: user canceled
    	if (result.equalCode(1) ) {
    		Beldelin.purchaseClose(-7,"purchase:user canceled");
    		return ;
    	}
    	Beldelin.purchaseClose(-8,"launchPurchaseFlowAsync onError, " + result.toString());
    }
    
    @Override
    public void onErrorRemoteException() {
    	System.out.println("launchPurchaseFlowAsync onError, 无法连接ONE store服务 ");
    	Beldelin.purchaseClose(-4,"launchPurchaseFlowAsync onError: connect ONE store service failed.");
    }

    @Override
    public void onErrorSecurityException() {
    	System.out.println("launchPurchaseFlowAsync onError, 应用状态异常下请求支付 ");
    	Beldelin.purchaseClose(-5,"launchPurchaseFlowAsync onError: please install onestore service and client.");
    }

    @Override
    public void onErrorNeedUpdateException() {
    	System.out.println("launchPurchaseFlowAsync onError, 需要更新ONE store客户端 ");
    	Beldelin.purchaseClose(-6,"launchPurchaseFlowAsync onError: need update ONE store client.");
    }
}
