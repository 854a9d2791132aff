/*
 * Collects static helpers that check input strings with regular expressions, format dates, money
 * and file sizes, mask card and phone numbers, and convert display units. Most checks call isEmpty
 * first, so null, blank and the text "null" all count as empty. The date helpers all go through
 * getCurrentTime. The is2Decimal and isBigDecimal checks decide through isNumeric whether the
 * input is whole digits before trying a decimal pattern.
 */
package com.norrovan.yqpay.util;

import android.content.Context;
import android.text.Html;
import android.text.Spanned;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StringUtils {
	
	/**
	 * 移动电话
	 * @param phoneNum
	 * @return
	 */
	public static boolean isMobileNum(String phoneNum){

		// Eleven digits starting with 1 and a second digit from 3 to 9.
		Pattern pattern = Pattern
				.compile("^1[3-9][0-9]{9}$");
		Pattern virtualPattern = Pattern.compile("^170(9|5|0)\\d{7}$");
		
		return pattern.matcher(phoneNum).matches() || virtualPattern.matcher(phoneNum).matches();
	}

	/**
	 * 匹配3位小数点及以内
	 * @param number
	 * @return
	 */
	public static boolean isNumber(String number){

		// A leading dot is rejected up front; the pattern allows up to three fraction digits and
		// even none, so "12." and "1.234" pass but "1.2345" fails.
		if(StringUtils.isEmpty(number) || number.startsWith(".")) {
			return false;
		}

		Pattern pattern = Pattern.compile("^(\\d+)(\\.\\d{0,3})?$");
		return pattern.matcher(number).matches();
	}
	/**
	 * 匹配纯数字
	 * @param number
	 * @return
	 */
	public static boolean isNumerical(String number){

		if(isEmpty(number)){
			return false;
		}
		Pattern pattern = Pattern.compile("^\\d+$");
		return pattern.matcher(number).matches();
	}
	/**
	 * 同时包含字母与数字
	 * @param number
	 * @return
	 */
	public static boolean isContainNumerical(String number){

		if(isEmpty(number)){
			return false;
		}
		// The two lookaheads each scan the whole string, one for a Latin letter and one for a
		// digit, so "a1" and "1-a" pass while "abc" fails.
		Pattern pattern = Pattern.compile("^(?=.*[a-zA-Z])(?=.*[0-9]).*$");
		return pattern.matcher(number).matches();
	}
	/**
	 * 匹配2位小数点
	 * @param number
	 * @return
	 */
	public static boolean isBigDecimal(String number){
		Matcher matcher = null;

		// isNumeric checks the untrimmed string, so " 12" is not numeric and, having no dot,
		// returns false.
		if(isNumeric(number)) {
			matcher = Pattern.compile("[0-9]*").matcher(number.trim());
		} else if(number.trim().indexOf(".")!= -1){
			// With matches() the whole trimmed input must fit one alternative: "12.5" passes the
			// first and "12.50" the second, while "12.0" fits neither.
			matcher = Pattern.compile("^[0-9]+\\.[1-9]|[0-9]+\\.[0-9][0-9]$").matcher(number.trim());
		}

		// 既非纯数字又不含小数点时不匹配
		return matcher != null && matcher.matches();
	}

	/**
	 * 匹配2位小数点
	 * @param number
	 * @return
	 */
	public static boolean is2Decimal(String number){
		Matcher matcher = null;

		if(isNumeric(number)) {
			matcher = Pattern.compile("[0-9]*").matcher(number.trim());
		} else if(number.trim().indexOf(".")!= -1){
			// Here "12.0" and "12.05" pass, while "12." and "12.345" fail.
			matcher = Pattern.compile("^\\d+(\\.\\d{1,2})?$").matcher(number.trim());
		}

		// 既非纯数字又不含小数点时不匹配
		return matcher != null && matcher.matches();
	}

	/**
	 * 匹配数字
	 * @param number
	 * @return
	 */
	public static boolean isNumeric(String number){
		// At least one digit, so "" is not numeric; null throws.
		Pattern PATTERN = Pattern.compile("[0-9]+");
		if (!PATTERN.matcher(number).matches()) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * 匹配字符
	 * @param letters
	 * @return
	 */
	public static boolean isLetters(String letters){
		Pattern PATTERN = Pattern.compile("^[A-Za-z]+$");
		if (!PATTERN.matcher(letters).matches()) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * EMail
	 * @param email
	 * @return
	 */
	public static boolean isEmail(String email) {
		Pattern pattern = Pattern.
		compile("^([a-zA-Z0-9_\\-\\.]+)@((\\[[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.)|(([a-zA-Z0-9\\-]+\\.)+))([a-zA-Z]{2,4}|[0-9]{1,3})(\\]?)$");
		return pattern.matcher(email).matches();
	}
	public static String getCurrentDateAndTime(){
		return getCurrentTime("yyyy-MM-dd HH:mm:ss");
	}
	public static String getCurrentTime(String format){
		Date date = new Date();
		// A new formatter is built on each call, in the default locale and time zone.
		SimpleDateFormat df = new SimpleDateFormat(format, Locale.getDefault());
		return df.format(date);
	}
	public static String getDate(){
		return getCurrentTime("yyyyMMdd HHmmss");
	}
	public static String getOrderid(){
		// The suffix is Math.round of a value in [1000, 10000), so it is a number from 1000 to
		// 10000.
		return getCurrentTime("yyyyMMddHHmmss") + Math.round(Math.random()*9000+1000);
	}
	public static String getCurrentYear(){
		return getCurrentTime("yyyy");
	}
	public static String getCurrentMonth(){
		return getCurrentTime("yyyy-MM");
	}
	public static String getCurrentDay(){
		return getCurrentTime("yyyy-MM-dd");
	}
	public static String trimCardNo(String cardNo){
		// Returns null for null, empty or input of nine characters or fewer. Otherwise it keeps
		// the first six and the last four characters and puts one asterisk for each character
		// between them.
		if(cardNo != null && !"".equals(cardNo) && cardNo.length()>9){
			String preCard=cardNo.substring(0, 6);
			String lastCard = cardNo.substring(cardNo.length()-4, cardNo.length());
			// Example: a 16-character number "6222021234567890" gives len 6 and
			// "622202******7890".
			int len = cardNo.length()-(preCard.length()+lastCard.length());
			StringBuilder sBuilder = new StringBuilder();
			sBuilder.append(preCard);
			for (int i = 0; i < len; i++) {
				sBuilder.append("*");
			}
			sBuilder.append(lastCard);
			return sBuilder.toString();
		}else{
			return null;
		}
	}
	/**
	 * 取卡号后四位
	 * @param cardNo
	 * @return
	 */
	public static String trimCardNoBehind4(String cardNo){
		if(cardNo != null && !"".equals(cardNo)){
			// Takes the last four characters of any non-empty input.
			return cardNo.substring(cardNo.length()-4, cardNo.length());
		}else{
			return null;
		}
	}
	/**
	 * 格式化金额
	 * @param money
	 * @return
	 */
	public static String formartMoney(String money){
		try {
			// Empty input, including "null", and the exact texts "0" and "0.0" all become "0.00".
			if(StringUtils.isEmpty(money) || "0".equals(money) || "0.0".equals(money))
				money = "0.00";
			else {
				DecimalFormat df = new DecimalFormat();
				// Grouping is by three with two fixed decimals, so "1234567.891" gives
				// "1,234,567.89". If parsing fails, the exception is printed and the original text
				// is returned.
				df.applyPattern("##,##0.00"); // 设置小数位保留类型
				money = df.format(Double.parseDouble(money));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return money;
	}
	/** 
	 * 根据手机的分辨率从 px(像素) 的单位 转成为 sp 
	 */  
	public static int px2sp(Context context, float pxValue) {  
		final float fontScale = context.getResources().getDisplayMetrics().scaledDensity;  
		// Adding 0.5 before the int cast rounds positive results to the nearest whole number. The
		// two helpers below do the same with density: for example 10.3 dp at density 2.0 gives
		// 20.6 + 0.5, so 21 px.
		return (int) (pxValue / fontScale + 0.5f);  
	}
	/** 
	 * 根据手机的分辨率从 dp 的单位 转成为 px(像素) 
	 */  
	public static int dip2px(Context context, float dpValue) {  
		final float scale = context.getResources().getDisplayMetrics().density;  
		return (int)(dpValue * scale + 0.5f);  
	}
	/** 
	 * 根据手机的分辨率从 px(像素) 的单位 转成为 dp 
	 */  
	public static int px2dip(Context context, float pxValue) {  
		final float scale = context.getResources().getDisplayMetrics().density;  
		return (int) (pxValue / scale + 0.5f);  
	}
	/**
	 * 字符串转换
	 * @param context
	 * @param resourceId
	 * @param args
	 * @return
	 */
	public static Spanned str2html(Context context, int resourceId, String args) {
		// The resource string is used as a format with args as its single argument, and the result
		// is read as HTML.
		return Html.fromHtml(String.format(context.getResources().getString(resourceId), args));
	}
	/**
	 * 判断字符串是否为空
	 * @param str
	 * @return
	 */
	public static boolean isEmpty(String str) {
		// The text is trimmed before both comparisons, so "  NULL " also counts as empty.
		if (str == null || "".equalsIgnoreCase(str.trim()) || "null".equalsIgnoreCase(str.trim())) {
			return true;
		}
		return false;
	}

	/**
	 * 多个字符串相等
	 * @param strs
	 * @return
	 */
	public static boolean isEquals(String... strs){
		String temp = null;
		// Returns true only if every string is non-empty and all equal each other ignoring case:
		// ("a","A") is true, ("a","") is false, and no arguments gives true.
		for (int i = 0; i < strs.length; i++) {
			String string = strs[i];
			if(StringUtils.isEmpty(string)){
				return false;
			}
			if(temp != null && !string.equalsIgnoreCase(temp)) {
				return false;
			}
			temp = string;
		}
		return true;
	}

	/**
	 * double金额加上千、万单位
	 * @param money
	 * @param maxlevel 须不小于1
	 * @return
	 */
	public static String convertMoneyUnit(double money, int maxlevel){
		String strMoney = null;
		// Zero or negative money, or maxlevel below 1, yields null. For example, 25000 gives
		// "25.0千" at level 1 and "2.5万" at level 2, and 500 gives "500.0".
		if(money > 0 && maxlevel >= 1){
			// Levels 1, 2 and 3 allow 千, 万 and 千万; the amount is divided by its unit.
			if(money < 1000){
				strMoney = String.valueOf(money);
			}
			else if(money < 10000 || maxlevel == 1){
				strMoney = money / 1000 + "千";
			}
			else if(money < 10000000 || maxlevel == 2){
				strMoney = money / 10000 + "万";
			}
			else {
				strMoney = money / 10000000 + "千万";
			}
		}
		return strMoney;
	}

	/**
	 * 转换文件大小
	 * @param flowSize
	 */
	public static String formatFileSize(long flowSize){
		return formatFileSize(flowSize, false);
	}

	/**
	 * 转换文件大小，ifCalculated 为 true 时按小数格式输出 MB
	 * @param flowSize
	 * @param ifCalculated
	 */
	public static String formatFileSize(long flowSize, boolean ifCalculated){
		String fileSizeString = "";
		DecimalFormat df = new DecimalFormat("#.00");
		DecimalFormat df1 = new DecimalFormat("#.0");
		// Integer division truncates before the float division sets the decimals. For example,
		// 2048 gives 200/100f, so "2.0KB", and 1572864 gives 150/100f, so "1.5MB", or "1.50MB"
		// with ifCalculated.
		if (flowSize < 1024) {
			fileSizeString = flowSize + "B";
		} else if (flowSize < 10240) {
			fileSizeString = String.valueOf(flowSize*100/1024/100f) + "KB";

		} else if (flowSize < 102400) {
			fileSizeString = String.valueOf(flowSize*10/1024/10f) + "KB";

		} else if (flowSize < 1048576) {
			fileSizeString = String.valueOf(flowSize/1024) + "KB";

		} else if (flowSize < 10485760) {
			if (ifCalculated) {
				fileSizeString = df.format(flowSize*100L/1024/1024/100f) + "MB";
			}else {
				fileSizeString = String.valueOf(flowSize*100L/1024/1024/100f) + "MB";
			}
		} else if (flowSize < 104857600) {
			if (ifCalculated) {
				fileSizeString = df1.format(flowSize*10L/1024/1024/10f) + "MB";
			}else {
				fileSizeString = String.valueOf(flowSize*10L/1024/1024/10f) + "MB";
			}
		} else if (flowSize < 1073741824) {
			fileSizeString = String.valueOf(flowSize/1024/1024) + "MB";

		} else {
			fileSizeString = String.valueOf(flowSize*100L/1024/1024/1024/100f) + "GB";
		}

		return fileSizeString;
	}

	/**
	 * 将手机号中间部分替换成****
	 * @param phone
	 */

	public static String phoneTrim(String phone){
		// Keeps the first three and last four characters, so "13812345678" becomes "138****5678";
		// shorter or empty input is returned unchanged.
		if (!isEmpty(phone) && phone.length() >= 11) {
			return phone.substring(0, 3) + "****" + phone.substring(phone.length() - 4);
		}
		return phone;
	}
}
