// Stand-in for the UMF pay SDK: a payment request.
package com.umf.pay.sdk;

public class UmfRequest {
    public String merId;
    public String tradeNo;
    public String amount;
    public String sign;
    public String channel;

    @Override
    public String toString() {
        return "UmfRequest{merId=" + merId + ", tradeNo=" + tradeNo + ", amount=" + amount
                + ", sign=" + sign + ", channel=" + channel + "}";
    }
}
