/*
 * Stand-in for the djondb client library (a native-library driver that no registry serves, with
 * no server to be had here). It keeps the database in this JVM, loaded at first use from
 * stubs/seed.json (or the file named by the system property djondb.seed).
 */
package djondb;

import java.util.ArrayList;

import org.json.simple.JSONValue;

public class BSONArrayObj extends ArrayList<BSONObj> {

	private static final long serialVersionUID = 1L;

	public int length() {
		return size();
	}

	/** null past the end */
	@Override
	public BSONObj get(int i) {
		return i >= 0 && i < size() ? super.get(i) : null;
	}

	public String toChar() {
		return JSONValue.toJSONString(this);
	}
}
