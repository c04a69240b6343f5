/*
 * Stand-in for the djondb client library (a native-library driver that no registry serves, with
 * no server to be had here). It keeps the database in this JVM, loaded at first use from
 * stubs/seed.json (or the file named by the system property djondb.seed).
 */
package djondb;

import java.io.FileReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.simple.parser.JSONParser;

public class DjondbConnection {

	private static final Pattern CLAUSE = Pattern.compile("\\$'([^']*)'\\s*==\\s*'([^']*)'");

	/** "db.namespace" -> the stored documents */
	private static Map<String, List<BSONObj>> store;

	private static synchronized Map<String, List<BSONObj>> store() {
		if (store == null) {
			store = new HashMap<String, List<BSONObj>>();
			try (Reader r = new FileReader(System.getProperty("djondb.seed", "stubs/seed.json"))) {
				Map<?, ?> seed = (Map<?, ?>) new JSONParser().parse(r);
				for (Map.Entry<?, ?> e : seed.entrySet()) {
					List<BSONObj> docs = new ArrayList<BSONObj>();
					for (Object doc : (List<?>) e.getValue()) {
						docs.add((BSONObj) convert(doc));
					}
					store.put("myReceipts." + e.getKey(), docs);
				}
			} catch (Exception e) {
				System.out.println("djondb stand-in: no seed loaded: " + e);
			}
		}
		return store;
	}

	/** Turns parsed JSON into BSONObj / BSONArrayObj, copying as it goes. */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private static Object convert(Object v) {
		if (v instanceof Map) {
			BSONObj o = new BSONObj();
			for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
				o.put(e.getKey().toString(), convert(e.getValue()));
			}
			return o;
		}
		if (v instanceof List) {
			List a = new BSONArrayObj();
			for (Object x : (List<?>) v) {
				a.add(convert(x));
			}
			return a;
		}
		return v;
	}

	private static List<BSONObj> collection(String db, String ns) {
		return store().computeIfAbsent(db + "." + ns, k -> new ArrayList<BSONObj>());
	}

	public boolean open() {
		return true;
	}

	public void close() {
	}

	/** filter: clauses $'field' == 'value' joined by " and " */
	public BSONArrayObj find(String db, String ns, String filter) {
		Map<String, String> wanted = new HashMap<String, String>();
		for (String clause : filter.split(" and ")) {
			Matcher m = CLAUSE.matcher(clause.trim());
			if (!m.matches()) {
				return new BSONArrayObj();
			}
			wanted.put(m.group(1), m.group(2));
		}
		return matching(db, ns, wanted);
	}

	public BSONArrayObj find(String db, String ns) {
		return matching(db, ns, new HashMap<String, String>());
	}

	/** copies of the documents whose fields equal every wanted value */
	private BSONArrayObj matching(String db, String ns, Map<String, String> wanted) {
		BSONArrayObj found = new BSONArrayObj();
		synchronized (DjondbConnection.class) {
			for (BSONObj doc : collection(db, ns)) {
				boolean match = true;
				for (Map.Entry<String, String> w : wanted.entrySet()) {
					match &= w.getValue().equals(doc.getString(w.getKey()));
				}
				if (match) {
					found.add((BSONObj) convert(doc));
				}
			}
		}
		return found;
	}

	public boolean insert(String db, String ns, String json) {
		try {
			BSONObj doc = (BSONObj) convert(new JSONParser().parse(json));
			if (doc.get("_id") == null) {
				doc.put("_id", UUID.randomUUID().toString());
			}
			synchronized (DjondbConnection.class) {
				collection(db, ns).add(doc);
			}
			return true;
		} catch (Exception e) {
			System.out.println(e);
			return false;
		}
	}

	/** Replaces the stored document with the same _id. */
	public boolean update(String db, String ns, BSONObj obj) {
		synchronized (DjondbConnection.class) {
			List<BSONObj> docs = collection(db, ns);
			for (int i = 0; i < docs.size(); i++) {
				if (docs.get(i).getString("_id").equals(obj.getString("_id"))) {
					docs.set(i, (BSONObj) convert(obj));
					return true;
				}
			}
		}
		return false;
	}
}
