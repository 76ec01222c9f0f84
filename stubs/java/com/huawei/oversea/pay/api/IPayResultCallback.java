// Stand-in for the Huawei overseas pay SDK: receives the result of a payment.
package com.huawei.oversea.pay.api;

import com.huawei.oversea.pay.api.entity.PayResult;

public interface IPayResultCallback {
    void onResult(PayResult result);
}
