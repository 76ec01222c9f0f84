/*
 * Runs one purchase through a server-created order and the HwPayTask pay library. purchase reads
 * its config from app metadata into static fields, formats the amount, registers order extension
 * fields with Beldelin and requests an "hwpay" order. On success, the returned order_id and sign
 * are added to the pay request, which is built and started inside a runnable posted to the shared
 * main-thread handler. Each outcome is sent as a message code to that handler. The config fields
 * are read again when the runnable builds the request, so a later purchase call replaces them for
 * any request not yet built.
 */
package com.beldelin.platform.android.hwpay;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.huawei.oversea.pay.api.HwPayTask;
import com.huawei.oversea.pay.api.IPayResultCallback;
import com.huawei.oversea.pay.api.entity.PayResult;
import com.beldelin.platform.android.Beldelin;
import com.beldelin.platform.android.BeldelinDataEntity;
import com.beldelin.platform.android.BeldelinToastUtil;
import com.beldelin.platform.android.BeldelinUtil;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Huawei overseas pay flow. Fetch a server order, then start the pay task on the main thread.
 * Every outcome ends in exactly one handler status sent to Beldelin.purchaseClose.
 */
public class HwIAP {

    /**
     * Bound to the main looper, so purchaseClose runs on the main thread whatever thread sends the
     * code; codes other than 0, -1, -3 and -4 are ignored.
     */
    static Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public final void handleMessage(Message msg) {
            int status = msg.what;
            switch (status) {
                case 0:// 成功
                    Beldelin.purchaseClose(0, "HW pay finish");
                    break;
                case -1:// 创建本地订单错误
                    Beldelin.purchaseClose(-1, "HwPurchase create order error");
                    break;
                case -3:// 支付错误
                    Beldelin.purchaseClose(-3, "HW pay error");
                    break;
                case -4:// 取消
                    Beldelin.purchaseClose(-4, "HW pay cancel");
                    break;
            }
        }
    };
    /**
     * Filled by each purchase call and read later inside the posted runnable.
     */
    static String payId = "";
    static String appId = "";
    static String currency = "";
    static String siteId = "";
    static String country = "";
    public static void purchase(final Activity activity, final String productName, final String amount) {
        payId = BeldelinUtil.getMetadata(activity, "Beldelin.hwpay.payID");
        appId = BeldelinUtil.getMetadata(activity, "Beldelin.hwpay.appID");
        currency = BeldelinUtil.getMetadata(activity, "Beldelin.hwpay.currency");
        siteId = BeldelinUtil.getMetadata(activity, "Beldelin.hwpay.siteId");
        country = BeldelinUtil.getMetadata(activity, "Beldelin.hwpay.country");

        // amount is in hundredths; a non-numeric string throws NumberFormatException here, before
        // any dialog is shown or order requested.
        double payPrice = Double.parseDouble(amount);

        DecimalFormatSymbols symbols=new DecimalFormatSymbols(Locale.US);
        // Divides by 100 and formats with US symbols so the separator is always a dot: "1999"
        // gives "19.99" and "5" gives "0.05".
        final String formattedAmount=new DecimalFormat("0.00",symbols).format(payPrice/100);


        // Each entry is a key and its value joined by quote, colon, quote with the outer quotes
        // left off, for example userID":"123.
        List<String> extList = new ArrayList<String>();
        extList.add("userID\":\"" + payId);
        extList.add("applicationID\":\"" + appId);
        extList.add("amount\":\"" + formattedAmount);
        extList.add("productName\":\"" + productName);
        extList.add("productDesc\":\"" + productName);
        extList.add("currency\":\"" + currency);
        extList.add("country\":\"" + country);
        extList.add("url\":\"" + Beldelin.getPayInterfaceUrl("hwpay/payinterface.php"));
        extList.add("siteId\":\"" + siteId);
        Beldelin.setPayOrderExt(extList);

        BeldelinToastUtil.showProgressDialog(activity, "", "Please wait...");

        Beldelin.getOrder("hwpay", new Beldelin.GetOrderListener() {
            @Override
            public void onComplete(int retCode, String desc, BeldelinDataEntity data) {
                // Hidden first, on both the success and the failure path.
                BeldelinToastUtil.hideProgressDialog();
                if (0 == retCode) {
                    // data is only read when retCode is 0.
                    String result = data.getData();

                    try {
                        //解析json，获取sign和服务端的orderid
                        JSONObject jsonObject = BeldelinUtil.parseJson(result);
                        // getString throws JSONException if order_id or sign is missing, which
                        // sends -1 and skips the pay.
                        final String orderId = jsonObject.getString("order_id");
                        final String sign = jsonObject.getString("sign");
                        // Posted to the main-thread handler so startPay is called on the UI thread
                        // with the activity.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                Map<String, String> extInfo = new HashMap<String, String>();
                                extInfo.put("userID", payId);
                                extInfo.put("applicationID", appId);
                                extInfo.put("amount", formattedAmount);
                                extInfo.put("productName", productName);
                                extInfo.put("productDesc", productName);
                                // requestId carries the server order id; most other values repeat
                                // those registered in extList, with sign and user fields added.
                                extInfo.put("requestId", orderId);
                                extInfo.put("currency", currency);
                                extInfo.put("country", country);
                                extInfo.put("url", Beldelin.getPayInterfaceUrl("hwpay/payinterface.php"));
                                extInfo.put("siteId", siteId);
                                extInfo.put("sign", sign);
                                extInfo.put("userName", Beldelin.getUserId());
                                // Joins product id and currency with two underscores, e.g. product
                                // "101" and currency "USD" give "101__USD".
                                extInfo.put("extReserved", Beldelin.getProductId() + "__" + currency);
                                extInfo.put("serviceCatalog", "X6");

                                BeldelinUtil.logd("com.beldelin.platform.android.hwpay.HwIAP", extInfo.toString());

                                (new HwPayTask()).startPay(activity, extInfo, new IPayResultCallback() {
                                    @Override
                                    public void onResult(PayResult payResult) {
                                        // A null result is treated as a pay error (-3), the same
                                        // as any unrecognised return code.
                                        if (payResult == null) {
                                            handler.sendEmptyMessage(-3);
                                            BeldelinUtil.logd("com.beldelin.platform.android.hwpay.HwIAP", "msg:network error");
                                            return;
                                        }
                                        if ("0".equals(payResult.returnCode)) {// 成功
                                            handler.sendEmptyMessage(0);
                                            BeldelinUtil.logd("com.beldelin.platform.android.hwpay.HwIAP", "errCode:" + payResult.returnCode + " msg:HW pay finish");
                                        } else if ("30000".equals(payResult.returnCode)) {// 取消
                                            handler.sendEmptyMessage(-4);
                                            BeldelinUtil.logd("com.beldelin.platform.android.hwpay.HwIAP", "errCode:" + payResult.returnCode + " msg:HW pay cancel");
                                        } else {// 失败
                                            handler.sendEmptyMessage(-3);
                                            BeldelinUtil.logd("com.beldelin.platform.android.hwpay.HwIAP", "errCode:" + payResult.returnCode + " msg:HW pay error");
                                        }
                                    }
                                });
                            }
                        });

                    } catch (JSONException e) {
                        // The toast tells the user, and the -1 code still brings the caller to
                        // purchaseClose.
                        BeldelinToastUtil.showMessage(activity, "Generate order failed,please try again later.");
                        handler.sendEmptyMessage(-1);
                        return;
                    }

                } else {
                    // For a non-zero retCode the server's desc is shown in the toast.
                    BeldelinToastUtil.showMessage(activity, "Generate order failed:" + desc + ",please try again later.");
                    handler.sendEmptyMessage(-1);
                }
            }
        });
    }
}
