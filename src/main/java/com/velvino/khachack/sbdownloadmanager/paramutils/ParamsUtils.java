package com.velvino.khachack.sbdownloadmanager.paramutils;

import com.velvino.khachack.sbdownloadmanager.vo.ParamsVO;

import java.net.URLEncoder;
import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.client.methods.HttpRequestBase;

/**
 * Turns the params of a request into a query string or into headers.
 */
public class ParamsUtils {

	/**
	 * Returns "?name=value&..." with names and values URL encoded, or "" when there are no
	 * params.
	 */
	public static String getParamsString(ParamsVO params) {
		ArrayList<NameValuePair> list = params.getParams();
		if (list == null || list.size() == 0)
			return "";
		StringBuilder query = new StringBuilder();
		try {
			for (NameValuePair pair : list) {
				query.append(query.length() == 0 ? "?" : "&");
				query.append(URLEncoder.encode(pair.getName(), "UTF-8")).append("=")
						.append(URLEncoder.encode(pair.getValue(), "UTF-8"));
			}
		} catch (Exception e) {
			return "";
		}
		return query.toString();
	}

	public static void addHeaders(HttpRequestBase request, ArrayList<NameValuePair> headers) {
		if (headers == null)
			return;
		for (NameValuePair pair : headers) {
			request.addHeader(pair.getName(), pair.getValue());
		}
	}
}
