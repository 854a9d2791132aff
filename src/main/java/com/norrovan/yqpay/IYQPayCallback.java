package com.norrovan.yqpay;

/**
 * Receives the outcome of a pay, query or refund call. status is one of the
 * Constants.CallBackConstants statuses, detail a detail string or a JSON body.
 */
public interface IYQPayCallback {

    void payResult(String status, String detail);
}
