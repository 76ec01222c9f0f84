/*
 * Reports the outcome of launchLoginFlowAsync, which BillingSupportedCallback starts on result
 * code 10 after showing a progress dialog. Each of the five outcomes logs and then hides that
 * dialog. None of them reruns init or calls the InitCallback, so the -1 already reported stands
 * after a successful login.
 */
package com.beldelin.platform.android.onestore;

import com.beldelin.platform.android.BeldelinToastUtil;
import com.beldelin.platform.android.BeldelinUtil;
import com.onestore.iap.api.IapResult;
import com.onestore.iap.api.PurchaseClient;

/**
 * 登陆回调
 *
 * Follows the login launched when billing support returns code 10.
 */
final class LoginFlowCallback implements PurchaseClient.LoginFlowListener {
	
	final OnestoreIAP iap;
	
	LoginFlowCallback(OnestoreIAP iap) {
		this.iap = iap;
	}

	@Override
	public void onSuccess() {
		BeldelinUtil.logd("Beldelin.onestore", "launchLoginFlowAsync onSuccess");
		// The login activity's result reaches OnestoreIAP.onActivityResult under request code
		// 2000, and handleLoginData is called there.
		BeldelinToastUtil.hideProgressDialog();
	}

	@Override
	public void onErrorRemoteException() {
		BeldelinUtil.logd("Beldelin.onestore", "launchLoginFlowAsync onError, 无法连接ONE store服务");
		BeldelinToastUtil.hideProgressDialog();
	}

	@Override
	public void onErrorSecurityException() {
		BeldelinUtil.logd("Beldelin.onestore", "launchLoginFlowAsync onError, 应用状态异常下请求支付");
		BeldelinToastUtil.hideProgressDialog();
	}

	@Override
	public void onErrorNeedUpdateException() {
		BeldelinUtil.logd("Beldelin.onestore", "launchLoginFlowAsync onError, 需要更新ONE store客户端 ");
		BeldelinToastUtil.hideProgressDialog();
	}

	@Override
	public void onError(final IapResult result) {
		BeldelinUtil.logd("Beldelin.onestore", "launchLoginFlowAsync onError, " + result.toString());
		BeldelinToastUtil.hideProgressDialog();
	}
}
