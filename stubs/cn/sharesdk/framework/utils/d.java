// Stand-in for the framework that loads the plug-in: JSON text to and from HashMap, through org.json.
package cn.sharesdk.framework.utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class d {
	@SuppressWarnings("unchecked")
	public HashMap<String, Object> a(String json) {
		try {
			return (HashMap<String, Object>) plain(new JSONObject(json));
		} catch (JSONException ex) {
			throw new IllegalArgumentException(ex);
		}
	}

	public String a(HashMap<String, Object> map) {
		return new JSONObject(map).toString();
	}

	private static Object plain(Object value) throws JSONException {
		if (value instanceof JSONObject) {
			JSONObject object = (JSONObject) value;
			HashMap<String, Object> map = new HashMap<String, Object>();
			for (Iterator<String> keys = object.keys(); keys.hasNext();) {
				String key = keys.next();
				map.put(key, plain(object.get(key)));
			}
			return map;
		}
		if (value instanceof JSONArray) {
			JSONArray array = (JSONArray) value;
			ArrayList<Object> list = new ArrayList<Object>();
			for (int i = 0; i < array.length(); i++) {
				list.add(plain(array.get(i)));
			}
			return list;
		}
		return value == JSONObject.NULL ? null : value;
	}
}
