/*
 * Runs ONE store in-app billing for one Activity. initOnestore reads the public key, builds the
 * PurchaseClient and connects, then BillingSupportedCallback reports the init status and replays
 * pending purchases. purchase first asks the Beldelin gateway for an order, then launches the
 * store purchase flow with the gateway order id in its payload, and PurchaseFlowCallback takes
 * over from there. The host must pass activity results to onActivityResult, which handles request
 * codes 1000 and 2000, and call onDestroy to terminate the client. activity, purchaseClient,
 * apiVersion and productType are package state that the callback classes read.
 */
package com.beldelin.platform.android.onestore;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import com.beldelin.platform.android.Beldelin;
import com.beldelin.platform.android.BeldelinDataEntity;
import com.beldelin.platform.android.BeldelinProxy;
import com.beldelin.platform.android.BeldelinToastUtil;
import com.beldelin.platform.android.BeldelinUtil;
import com.onestore.iap.api.IapEnum;
import com.onestore.iap.api.PurchaseClient;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class OnestoreIAP {

	private static OnestoreIAP instance = null;
	
	private String publicKey = "";
	
    Activity activity;
	PurchaseClient purchaseClient;

	int apiVersion = 5;
    String productType = IapEnum.ProductType.IN_APP.getType();
	
    
	private OnestoreIAP(Activity activity) {
		this.activity = activity;
	}

	/**
	 * The instance is created on first call; later calls return it and ignore their activity
	 * argument.
	 */
	public static OnestoreIAP getInstance(Activity activity) {
		if (null == instance) {
			instance = new OnestoreIAP(activity);
		}
		return instance;
	}

	public void initOnestore(final InitCallback callback) {

		// Without onestore.publickey metadata no PurchaseClient is created, so purchaseClient
		// stays null and onDestroy only logs.
		publicKey = BeldelinProxy.getInstance().getMetaData().getString("onestore.publickey", "");
		if(TextUtils.isEmpty(publicKey)){
			callback.onComplete(-5, "publickey is null");
			return ;
		}
		
		purchaseClient = new PurchaseClient(activity, publicKey);
		
		PurchaseClient.ServiceConnectionListener serviceConnectionListener = new PurchaseClient.ServiceConnectionListener() {
		      @Override
		      public void onConnected() {
					BeldelinUtil.logd("Beldelin.onestore", "Service connected");
					// The billing check waits for the connection, and its result goes to
					// BillingSupportedCallback with the same InitCallback.
					purchaseClient.isBillingSupportedAsync(apiVersion, new BillingSupportedCallback(OnestoreIAP.this,callback));
		      }

		      @Override
		      public void onDisconnected() {
					BeldelinUtil.logd("Beldelin.onestore", "Service disconnected");
					callback.onComplete(-1, "Service disconnected.");
		      }

		      @Override
		      public void onErrorNeedUpdateException() {
		    	  BeldelinUtil.logd("Beldelin.onestore", "connect onError 需要更新one store客户端");
		    	  // Opens the store's update or install flow and still reports -4, the same code
		    	  // BillingSupportedCallback uses when the client needs updating.
		    	  PurchaseClient.launchUpdateOrInstallFlow(activity);
		    	  callback.onComplete(-4, "connect onError：need update oneStore cliend to new veriosn");
		      }
		};
		purchaseClient.connect(serviceConnectionListener);

	}
	
	public void purchase(final Activity activity,final String goodsId,final String productName ) {
		
		List<String> list= new ArrayList<String>();
		// With goodsId "g7" the entry is the text goodsId":"g7, with no outer braces or quotes.
		list.add("goodsId\":\""+goodsId);
		Beldelin.setPayOrderExt(list);
		
		BeldelinToastUtil.showProgressDialog(activity, "", "\uB85C\uB4DC \uC911...");
		Beldelin.getOrder("onestore",  new Beldelin.GetOrderListener(){
			@Override
			public void onComplete(int code, String msg,
					BeldelinDataEntity entity) {
				BeldelinToastUtil.hideProgressDialog();
				if (code == 0) {

					String gatewayData = entity.getData();

					try {
						JSONObject jsonObject = BeldelinUtil.parseJson(gatewayData);
						final String orderId = jsonObject.getString("order_id");
						// The purchase flow starts on the activity's UI thread, whatever thread
						// delivers the order result.
						activity.runOnUiThread(new Runnable() {
				            @Override
				            public void run() {
								PurchaseFlowCallback callback = new PurchaseFlowCallback(OnestoreIAP.this);
								// For order_id "A1" and product id "p9" the payload is "A1___p9".
								// PurchaseRecordRunnable later sends it as order_id, and an empty
								// payload is rejected by PurchaseFlowCallback.
								String payload = orderId + "___" + Beldelin.getProductId();
								// Request code 1000 is what onActivityResult matches to pass the
								// result to handlePurchaseData.
								purchaseClient.launchPurchaseFlowAsync(apiVersion, activity, 1000, goodsId, productName, productType, payload, "", false, callback);
				           
				            }
				        });
					} catch (JSONException e) {
						BeldelinToastUtil.showMessage(activity, "실패 주문을 생성, 나중에 다시 시도해주세요");
						Beldelin.purchaseClose("onestore create order error");
					}
				} else {
					BeldelinToastUtil.showMessage(activity, "실패 주문을 생성:" + msg + "，나중에 다시 시도해주세요");
					Beldelin.purchaseClose("onestore create order error");
				}
			}
		});
	}

	public void onActivityResult(Integer requestCode, Integer resultCode, Intent data){
		System.out.println("onActivityResult resultCode " + resultCode);
		switch (requestCode){
		case 1000:
			// A non-OK result closes the purchase as a cancel with -7, the same code
			// PurchaseFlowCallback uses for store result code 1.
			if (resultCode != Activity.RESULT_OK) {
				BeldelinUtil.logd("Beldelin.onestore", "onActivityResult user canceled");
				Beldelin.purchaseClose(-7,"purchase:user canceled");
				return ;
			}
			if (!purchaseClient.handlePurchaseData(data)) {
				BeldelinUtil.logd("Beldelin.onestore", "onActivityResult handlePurchaseData false ");
			}
			break;
		case 2000://登陆
			if (resultCode == Activity.RESULT_OK) {
				if (!purchaseClient.handleLoginData(data)) {
					BeldelinUtil.logd("Beldelin.onestore", "onActivityResult handleLoginData false ");
				}
				// Login outcomes never reach the InitCallback from here, whether the login
				// succeeds or is cancelled.
				return;
			}
			BeldelinUtil.logd("Beldelin.onestore", "onActivityResult user canceled");
			break;
		}
	}
	

	/**
	 * 销毁 PurchaseClient
	 */
	public void onDestroy(){
		if (null == purchaseClient) {
			BeldelinUtil.logd("Beldelin.onestore", "PurchaseClient is not initialized");
			return;
		}
		purchaseClient.terminate();
	}
	
	/**
	 * Interface for notifying inited status.
	 */
	public interface InitCallback {

		/**
		 * Called when inited.
		 * 
		 * @param code
		 *            0 on success, a negative error code otherwise
		 * @param msg
		 *            status message
		 */
		void onComplete(int code, String msg);
	}
	
}
