/*
 * Turns server reply strings into values. Before any parsing, throwIfError turns a reply holding a
 * top-level error object into an SdkException carrying that object's code and message.
 * parseResponse then copies the top-level fields of a JSON object into a MapResult, whose getters
 * throw SdkException with ResultCode.ERROR on a missing key, except optString, which returns null.
 * parseBoolean accepts only the text true.
 */
package com.lanrevan.core.pay;

import com.lanrevan.data.ResultCode;
import com.lanrevan.sdk.exception.SdkException;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * 解析服务器返回的JSON；包含error对象时抛出对应的code和message
 */
public class ResponseParser {
	/**
	 * A null reply gives false without the error check.
	 */
	public static boolean parseBoolean(String response) throws SdkException {
		if (null == response)
			return false;
		throwIfError(response);
		// Case is ignored and surrounding whitespace trimmed, so " TRUE\n" gives true while "1"
		// gives false.
		return "true".equalsIgnoreCase(response.trim());
	}
	
	public static MapResult parseResponse(String response) throws SdkException {
		Map values = new HashMap();

		throwIfError(response);
		try {
			// The reply must be a JSON object; an array or a bare value fails the cast and is
			// reported as ERROR. Nested objects and arrays are stored as they are, not flattened
			// into dotted keys.
			JSONObject jsObject = (JSONObject) new JSONTokener(response).nextValue();
			Iterator keys = jsObject.keys();
			while (keys.hasNext()) {
				String key = (String) keys.next();
				values.put(key, jsObject.get(key));
			}
		} catch (JSONException e) {
				throw new SdkException(ResultCode.ERROR,
						"response: " + response + " e: " + e.getMessage());
		} catch (Exception e) {
			throw new SdkException(ResultCode.ERROR, e.getMessage());
		}
		return new MapResult(values);
	}

	private static void throwIfError(String response) throws SdkException {
		if (null == response)
			return;
		// The substring test is a quick filter: the text is parsed only when all three words
		// appear somewhere. An exception is then thrown only if a top-level error object exists,
		// or if the text does not parse as a JSON object.
		if (response.contains("error") && response.contains("code")
				&& response.contains("message")) {
			try {
				JSONObject jObject = (JSONObject) new JSONTokener(response).nextValue();
				if (jObject.has("error")) {
					JSONObject jsObject = jObject.getJSONObject("error");
					if (jsObject != null) {
						// A missing code or message, or a non-integer code, raises JSONException
						// and ends as ERROR with the whole reply in the message.
						int errorcode = jsObject.getInt("code");
						String errormsg = jsObject.getString("message");
						throw new SdkException(errorcode, errormsg);
					}
				}
			} catch (JSONException e) {
				throw new SdkException(ResultCode.ERROR,
						"response: " + response + " e: " + e.getMessage());
			} catch (SdkException e) {
				// Catches the exception thrown just above and rethrows it with the same code and
				// message, so the generic catch below does not turn it into ERROR.
				throw new SdkException(e.getCode(), e.getMessage());
			} catch (Exception e) {
				throw new SdkException(ResultCode.ERROR, e.getMessage());
			}
		}
	}

	/**
	 * Getters cast without conversion, so a field of another JSON type throws ClassCastException.
	 * For example, getInt fails on a quoted number or on 3000000000, which org.json stores as a
	 * Long.
	 */
	public static class MapResult {
		private final Map values;

		private MapResult(Map values) {
			this.values = values;
		}

		/**
		 * A missing key gives an empty map; otherwise the map starts with "0" mapped to "0". An
		 * element that is not an object or lacks either field throws ResultCode.ERROR.
		 */
		public HashMap<String, String> getArrayAsMap(String key,
				String keyStr, String valueStr) throws SdkException {
			Object result = values.get(key);
			if (result == null) {
				return new HashMap<String, String>();
			}

			HashMap<String, String> m = new HashMap<String, String>();
			m.put("0", "0");
			try {
				JSONArray arr = (JSONArray) result;
				for (int i = 0; i < arr.length(); i++) {
					// Each element is re-parsed from its text form. When two elements share a key,
					// the later status wins, and an element keyed "0" replaces the starting entry.
					String obj = arr.get(i).toString();
					JSONObject jsObject = (JSONObject) new JSONTokener(obj)
							.nextValue();
					String priceCode = jsObject.getString(keyStr);
					String status = jsObject.getString(valueStr);
					m.put(priceCode, status);
				}
			} catch (Exception e) {
				throw new SdkException(ResultCode.ERROR, "key: " + key + " keyStr:" + keyStr
						+ " valueStr:" + valueStr);
			}
			return m;
		}

		public String getString(String key) throws SdkException {
			Object result = values.get(key);
			if (result == null) {
				throw new SdkException(ResultCode.ERROR, "key: " + key
						+ " not exsits");
			}
			return (String) result;
		}

		/**
		 * A JSON null is stored as JSONObject.NULL rather than Java null, so it fails the String
		 * cast instead of returning null.
		 */
		public String optString(String key) throws SdkException {
			Object result = values.get(key);
			if (result == null) {
				return null;
			}
			return (String) result;
		}

		public int getInt(String key) throws SdkException {
			Object result = values.get(key);
			if (result == null) {
				throw new SdkException(ResultCode.ERROR, "key: " + key
						+ " not exsits");
			}
			return (Integer) result;
		}

		public boolean getBoolean(String key) throws SdkException {
			Object result = values.get(key);
			if (result == null) {
				throw new SdkException(ResultCode.ERROR, "key: " + key
						+ " not exsits");
			}
			return (Boolean) result;
		}

		public Object getObject(String key) throws SdkException {
			Object result = values.get(key);
			if (result == null) {
				throw new SdkException(ResultCode.ERROR, "key: " + key
						+ " not exsits");
			}
			return result;
		}

		@Override
		public String toString() {
			return "MapResult [map=" + this.values + "]";
		}
	}

}
