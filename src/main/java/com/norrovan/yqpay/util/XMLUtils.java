/*
 * Converts between a string map and the encrypted XML exchanged with the server. HashMap2XMLStr
 * wraps each non-null value in a CDATA element under a root named xml, then returns
 * AESEncoder.encrypt of that text. parseResult runs AESEncoder.decrypt on the reply and parses it
 * with dom4j. It puts the children of each replyList element into a list of maps and every other
 * top-level element into one flat map, and both go into a PayResult. readText joins a stream's
 * lines and closes it through IOUtils.
 */
package com.norrovan.yqpay.util;

import android.text.TextUtils;

import com.norrovan.yqpay.model.PayResult;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

public class XMLUtils {

	/**
	 * HashMap 转 xml 并加密
	 * @param map
	 * @return String
	 */
	public static String HashMap2XMLStr(HashMap<String, String> map) {
		StringBuffer sb = new StringBuffer();

		sb.append("<xml>");
		// Keys become element names as given, and the element order follows HashMap iteration
		// order.
		for (String key : map.keySet()) {
			if (map.get(key) != null) {
				// 拆分值中的 "]]>"，避免提前结束 CDATA 段
				sb.append("<" + key + "><![CDATA[").append(map.get(key).replace("]]>", "]]]]><![CDATA[>"));
				sb.append("]]></" + key + ">");
			}
		}
		sb.append("</xml>");

		LOG.logI("xml加密前：" + sb.toString());
		LOG.logI("xml加密后：" + AESEncoder.encrypt(sb.toString()));

		// This is a separate call from the one logged above. Both log lines include the XML before
		// it is encrypted.
		return AESEncoder.encrypt(sb.toString());
	}


	/**
	 * 解析服务器返回结果
	 * @param result
	 * @return PayResult
	 */
	public static PayResult parseResult(String result){
		// Null or empty input returns null before any decryption.
		if(TextUtils.isEmpty(result)){
			return null;
		}
		String decryptString = AESEncoder.decrypt(result);
		LOG.logI("解密前的：" + result);
		LOG.logI("解密后的：" + decryptString);
		try {
			InputStream is = new ByteArrayInputStream(decryptString.getBytes("UTF-8"));
			SAXReader reader = new SAXReader();
			// 不解析外部实体
			reader.setEntityResolver(new EntityResolver() {
				@Override
				public InputSource resolveEntity(String publicId, String systemId) {
					return new InputSource(new StringReader(""));
				}
			});
			Document doc = reader.read(is);
			Element root = doc.getRootElement();

			HashMap<String,String> map = new HashMap<String,String>();
			List<HashMap<String,String>> list = new ArrayList<HashMap<String,String>>();

			for (Iterator<?> iter = root.elements().iterator(); iter.hasNext();) {
				Element e = (Element) iter.next();
				
				// The name match ignores case, and several replyList elements all add to the same
				// list. Each reply becomes one map of its child names to their text.
				if(e.getName().equalsIgnoreCase("replyList")){
					for (Iterator<?> replyIter = e.elements().iterator(); replyIter.hasNext();) {
						Element reply = (Element) replyIter.next();
						HashMap<String,String> replyMap = new HashMap<String,String>();
						for (Iterator<?> fieldIter = reply.elements().iterator(); fieldIter.hasNext();) {
							Element field = (Element) fieldIter.next();
							replyMap.put(field.getName(), field.getText());
						}
						list.add(replyMap);
					} 
				}else{
					// A repeated top-level name keeps only the last element's text. The root's own
					// name is never checked.
					map.put(e.getName(), e.getText());
				}
			}

			PayResult pResult = new PayResult();
			String flag = map.get("flag");
			String msg = map.get("msg");

			// flag and msg are set only when non-empty, but they also stay in the map passed
			// below.
			if(!TextUtils.isEmpty(flag)){
				pResult.setFlag(flag);
			}
			if(!TextUtils.isEmpty(msg)){
				pResult.setMsg(msg);
			}

			pResult.setMap(map);
			pResult.setList(list);
			return pResult;
		} catch (Exception e) {
			// Any failure in decoding or parsing is printed, and the method returns null.
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * 将输入流中的数据读取为字符串
	 * 
	 * @param is
	 * @return
	 */
	private static String readText(InputStream is) {
		// The reader uses the platform default charset. Line breaks are dropped, so "a\nb" reads
		// as "ab".
		BufferedReader reader = new BufferedReader(new InputStreamReader(is));
		StringBuilder sb = new StringBuilder();
		String line = null;
		try {
			while ((line = reader.readLine()) != null) {
				sb.append(line);
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			IOUtils.close(is);
		}
		return sb.toString();
	}


}
