// Stand-in for the Huawei overseas pay SDK: the result code and message of a payment.
package com.huawei.oversea.pay.api.entity;

public class PayResult {
    public String returnCode;
    public String errMsg;
}
