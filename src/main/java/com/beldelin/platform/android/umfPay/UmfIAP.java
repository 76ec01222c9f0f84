/*
 * Runs a UMF payment. purchase shows a progress dialog, reads the merchant id, debug flag and pay
 * type from the proxy metadata, stores the pay type in the static channel, then asks Beldelin for
 * an order. UmfPayControl reads that channel in its constructor. The order callback either opens a
 * returned url, or builds an UmfPayControl from order_id, trade_no and sign and starts it. Each
 * exit path here resets the channel to empty.
 */
package com.beldelin.platform.android.umfPay;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.beldelin.platform.android.Beldelin;
import com.beldelin.platform.android.BeldelinDataEntity;
import com.beldelin.platform.android.BeldelinProxy;
import com.beldelin.platform.android.BeldelinToastUtil;
import com.beldelin.platform.android.BeldelinUtil;
import com.beldelin.platform.android.common.BeldelinActivityUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class UmfIAP {
	private static String channel = "";

	public static String getChannel() {
		return channel;
	}

	static void setChannel(String ch) {
		channel = ch;
	}
	

	public static void purchase(final Context context, String goodsName,String amount,
			String paytype) {
		BeldelinToastUtil.showProgressDialog(context, "", "加载中……");
		// This text becomes the purchaseClose message when the order fails, and the goods
		// description inside the control. For example, goods "Gold" with amount "6" gives
		// "Gold/6".
		final String content = goodsName + "/" + amount;
		int merId = BeldelinUtil.parseInt(BeldelinProxy.getInstance()
				.getMetaData().get("Beldelin.umf_merId"));
		final String paymentMerId;
		// A merId that parses to 0 falls back to the literal UMF_MERCHANT_ID text.
		if (merId == 0) {
			paymentMerId = "UMF_MERCHANT_ID";
		} else {
			paymentMerId = String.valueOf(merId);
		}
		final boolean debugMode = BeldelinProxy.getInstance().getMetaData()
				.getBoolean("Beldelin.debugMode");
		// A configured umf_paytype overrides the paytype argument.
		if (BeldelinProxy.getInstance().getMetaData()
				.containsKey("Beldelin.umf_paytype")) {
			paytype = BeldelinProxy.getInstance().getMetaData()
					.getString("Beldelin.umf_paytype");
		}
		channel = paytype;
		List<String> extList = new ArrayList<String>();
		// Each entry is a key and a value with the inner quote-colon-quote already in place. The
		// entries are stored before getOrder is called.
		extList.add("mer_id\":\"" + paymentMerId);
		extList.add("paytype\":\"" + paytype);
		extList.add("amount\":\"" + amount);
		extList.add("goods_inf\":\"" + goodsName);
		Beldelin.setPayOrderExt(extList);
		Beldelin.getOrder("umf", new Beldelin.GetOrderListener() {
			@Override
			public void onComplete(int code, String msg, BeldelinDataEntity data) {
				BeldelinToastUtil.hideProgressDialog();
				if (code == 0) {
					String payData = data.getData();
					try {
						JSONObject jsonObj = BeldelinUtil.parseJson(payData);
						// An url in the order data is opened with ACTION_VIEW. The purchase then
						// closes at once with code 0, and no control is started.
						if (jsonObj.has("url")){
							Uri uri = Uri.parse(jsonObj.getString("url"));
							Intent it = new Intent(Intent.ACTION_VIEW, uri);
							context.startActivity(it);
							channel = "";
							Beldelin.purchaseClose(code, "open h5 payment windows");
							return;
						}
						// A missing order_id, trade_no or sign throws JSONException, which is
						// handled below as an order failure.
						String orderId = jsonObj.getString("order_id");
						String tradeNo = jsonObj.getString("trade_no");
						String sign = jsonObj.getString("sign");
						UmfPayControl control = new UmfPayControl(
								paymentMerId, content, orderId,
								tradeNo, amount, sign, debugMode);
						BeldelinActivityUtil.start(context, control);
					} catch (JSONException e) {
						channel = "";
						BeldelinToastUtil.showMessage(context, "生成订单失败，请稍后再试");
						Beldelin.purchaseClose(-1, "umfPurchase create order error");
					}
				} else {
					channel = "";
					// Only positive codes other than 999 show a toast. For example, -1 or 999
					// close silently with the content text.
					if(code>0&&code!=999){
						BeldelinToastUtil.showMessage(context, msg);
					}
					Beldelin.purchaseClose(code, content);
				}
			}
		});
	}
}
