/*
 * Receives the answer to isBillingSupportedAsync, which OnestoreIAP.initOnestore requests once the
 * store service connects. Each outcome reaches the caller's InitCallback: 0 on success, or -1 for
 * a result error, -2 remote, -3 security and -4 client update. Success goes on to query in-app
 * purchases left unfinished, and result code 10 also opens the login flow, whose activity result
 * returns to OnestoreIAP.onActivityResult under request code 2000.
 */
package com.beldelin.platform.android.onestore;

import com.beldelin.platform.android.BeldelinToastUtil;
import com.beldelin.platform.android.BeldelinUtil;
import com.onestore.iap.api.IapResult;
import com.onestore.iap.api.PurchaseClient;

/**
 * 初始化
 *
 * Gets the connection result started in initOnestore and turns it into InitCallback codes.
 */
final class BillingSupportedCallback implements PurchaseClient.BillingSupportedListener {

	final OnestoreIAP iap;
	final OnestoreIAP.InitCallback callback;
	
	BillingSupportedCallback(OnestoreIAP iap,OnestoreIAP.InitCallback callback) {
		this.iap = iap;
		this.callback = callback;
	}
	
    @Override
    public void onSuccess() {
    	BeldelinUtil.logd("Beldelin.onestore", "isBillingSupportedAsync onSuccess");
		// Success is reported before the pending-purchase query starts, so the caller does not
		// wait for that query.
		callback.onComplete(0, "Init onSuccess.");
		
		iap.purchaseClient.queryPurchasesAsync(iap.apiVersion, iap.productType, new QueryPurchaseCallback(iap));
    }

    @Override
    public void onError(final IapResult result) {
    	BeldelinUtil.logd("Beldelin.onestore", "isBillingSupportedAsync onError, " + result.toString());
    	// 10: login required, start the login flow
    	if (result.equalCode(10)) {
    		// The progress dialog shown here is hidden by each LoginFlowCallback outcome.
    		BeldelinToastUtil.showProgressDialog(iap.activity, "", "\uB85C\uB4DC \uC911...");
			iap.purchaseClient.launchLoginFlowAsync(iap.apiVersion, iap.activity, 2000, new LoginFlowCallback(iap));
		} 
    	// Also reached for code 10, so init is reported as failed with -1 even while the login
    	// flow is running.
    	callback.onComplete(-1, "isBillingSupportedAsync onError, " + result.toString());
    }
    
    @Override
    public void onErrorRemoteException() {
    	BeldelinUtil.logd("Beldelin.onestore", "isBillingSupportedAsync onError, 无法连接ONE store服务");
    	callback.onComplete(-2, "isBillingSupportedAsync onError：connect one store failed.");
    }

    @Override
    public void onErrorSecurityException() {
    	BeldelinUtil.logd("Beldelin.onestore", "isBillingSupportedAsync onError, 应用状态异常下请求支付");
    	callback.onComplete(-3, "isBillingSupportedAsync onError：need install onestore client and service.");
    }

    @Override
    public void onErrorNeedUpdateException() {
    	BeldelinUtil.logd("Beldelin.onestore", "isBillingSupportedAsync onError, 需要更新ONE store客户端");
    	callback.onComplete(-4, "isBillingSupportedAsync onError：need update oneStore cliend to new veriosn.");
    }

}
