/*
 * Stand-in for the djondb client library (a native-library driver that no registry serves, with
 * no server to be had here). It keeps the database in this JVM, loaded at first use from
 * stubs/seed.json (or the file named by the system property djondb.seed).
 */
package djondb;

import java.util.LinkedHashMap;

import org.json.simple.JSONValue;

public class BSONObj extends LinkedHashMap<String, Object> {

	private static final long serialVersionUID = 1L;

	public void add(String key, Object value) {
		put(key, value);
	}

	public String getString(String key) {
		Object v = get(key);
		return v == null ? null : v.toString();
	}

	public int getInt(String key) {
		return ((Number) get(key)).intValue();
	}

	public double getDouble(String key) {
		return ((Number) get(key)).doubleValue();
	}

	public BSONArrayObj getBSONArray(String key) {
		return (BSONArrayObj) get(key);
	}

	public String toChar() {
		return JSONValue.toJSONString(this);
	}
}
