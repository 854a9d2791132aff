/*
 * Gathers the fixed values the payment code shares: a debug switch, the server base address,
 * package, version and terminal identifiers, an attestation string, and, in the nested class, the
 * status and message strings that the tasks and YQPay pass to IYQPayCallback.payResult. In the
 * shown code the first argument of payResult is always failed, success or process. The second is
 * either a server reply or one of the other strings here.
 */
package com.norrovan.yqpay;

public class Constants {
	
	 public static  final boolean ISDEBUG = true;
	  
	 public static  final String SERVER_HOST = "https://pay.example/";
	  
	 public static final String APK_PKGNAME ="com.norrovan.auscashier";
	  
     public static final String SDK_VERSION = "1.0.0";
	  
	  public static final String APP_VERSION = "1.0.0";
	  
	  public static final String TERMINAL_TYPE = "com.norrovan.auscashier";
	  
	  public static final String ATTESTATION = "0123#6789";

	/**
	 * Callers compare the strings they receive against these values. Editing a value therefore
	 * changes what every integrating app receives, even though the constant name stays the same.
	 */
	public static class CallBackConstants {
		 
		/************** service 返回状态**************/
		
		/** 支付失败 */
		public static final String CALLBACK_FAILD = "failed";
		/** 支付错误 */
		public static final String CALLBACK_ERROR = "error";
		/** 支付成功 */
		public static final String CALLBACK_SUCCESS = "success";
		/** 支付处理中 */
		public static final String CALLBACK_PROCESS = "process";
		
		 
		
		/************** 对外系统返回状态**************/
		
		/** 没有支付 */
		public static final String CALLBACK_NOT_PAY = "not_pay";
		/** 参数为空 */
		public static final String CALLBACK_PARAM_FREE = "no_param";
		/** 服务器没有返回值 */
		public static final String CALLBACK_SERVER_NO_PARAM = "server_no_param";
		/** 客户自身支付发起参数错误 */
		public static final String CALLBACK_REQUEST_PARAM_ERROR = "param_is_null";
		/** 支付订单已存在 */
		public static final String CALLBACK_SERVER_ORDER_EXIITS = "server_order_exitis";
		/** 订单在服务器没查询到 */
		public static final String CALLBACK_SERVER_ORDER_NOEXIITS = "server_order_no_exitis";
		/** HTTP错误*/
		public static final String CALLBACK_HTTPSTATUSEXCEPTION = "HttpStatusException";
		/**IO异常*/
		public static final String CALLBACK_IOEXCEPTION = "IOException";
		
		/** 手机连接网络问题 */
		public static final String CALLBACK_NONETWORK = "noNetwork";
		/** 数据异常 */
		public static final String CALLBACK_DATAERROR = "dataError";
		
		/************** 支付宝和微信的返回状态**************/
		
		/** 支付宝和微信取消支付  */
		public static final String CALLBACK_CANCEL_PAY = "cancel_pay";
		/** 支付宝和微信支付失败  */
		public static final String CALLBACK_FAILED_PAY = "failed_pay";
		/** 支付宝和微信支付处理中  */
		public static final String CALLBACK_PROCESSED_PAY = "processed_pay";
		/** 支付宝和微信支付成功  */
		public static final String CALLBACK_SUCCESS_PAY = "success_pay";
		
	}
	  
}
