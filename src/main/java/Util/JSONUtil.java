package Util;

import java.util.Enumeration;

import javax.servlet.http.HttpServletRequest;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class JSONUtil {

	/**
	 * A new user's document: every request parameter but "handler" as a string field, with
	 * empty "receipts" and "cards" arrays.
	 */
	public static JSONObject HttpRequest2JSON(HttpServletRequest req) {
		JSONObject json = new JSONObject();
		Enumeration<String> names = req.getParameterNames();
		while (names.hasMoreElements()) {
			String name = names.nextElement();
			if (!name.equals("handler")) {
				json.put(name, req.getParameter(name));
			}
		}
		json.put(djonDBUtil.USER_RECEIPTS_FIELDNAME, new JSONArray());
		json.put(djonDBUtil.USER_CARDS_FIELDNAME, new JSONArray());
		return json;
	}
}
