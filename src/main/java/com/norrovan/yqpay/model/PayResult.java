/*
 * Holds two groups of fields that one object can carry side by side: status, message and data for
 * an order outcome, and flag, msg, map and list for a parsed XML reply. Nothing ties the groups
 * together, and each setter just stores the reference it is given.
 */
package com.norrovan.yqpay.model;

import java.util.HashMap;
import java.util.List;

/**
 * Result of an order request (status, message, data) or of a parsed server XML reply (flag, msg,
 * map, list).
 */
public class PayResult {

    private String status;
    private String message;
    private HashMap<String, String> data;
    private String flag;
    private String msg;
    private HashMap<String, String> map;
    private List<HashMap<String, String>> list;

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public HashMap<String, String> getData() {
        return data;
    }

    public void setData(HashMap<String, String> data) {
        this.data = data;
    }

    /**
     * The WeChat pay parameters (req_appid, req_partnerid, ...) that GenerateOrderTask sets as data.
     */
    public HashMap<String, String> getParams() {
        // The same map object that getData returns, so a change made through either getter shows
        // in both.
        return data;
    }

    public String getFlag() {
        return flag;
    }

    public void setFlag(String flag) {
        this.flag = flag;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public HashMap<String, String> getMap() {
        return map;
    }

    public void setMap(HashMap<String, String> map) {
        this.map = map;
    }

    public List<HashMap<String, String>> getList() {
        return list;
    }

    public void setList(List<HashMap<String, String>> list) {
        this.list = list;
    }

    @Override
    public String toString() {
        // Prints every field of both groups, with unset ones shown as null.
        return "PayResult{status=" + status + ", message=" + message + ", data=" + data + ", flag="
                + flag + ", msg=" + msg + ", map=" + map + ", list=" + list + "}";
    }
}
