/*
 * Exercises the MongoDB handlers through MainHandler against the seeded MongoDB user and freshly
 * registered ones, checking redirects, grid JSON, input checks, paging, statistics and merchant
 * lookup. One test counts live MongoDB client threads around two handler calls to check that each
 * call closes the client it opens. Receipt rows come back as rid, merchant name, total, card and
 * purchase date, and item rows as name, price, quantity, tax rate and line total.
 * merchantTypeFallsBackToName calls MongoDBUtil directly with its own client and closes it in
 * finally.
 */
package requestHandlers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import Util.MongoDBUtil;

import com.mongodb.MongoClient;

import java.util.Set;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class MongoDBHandlersTest extends HandlerTest {

	private void loginUser() throws Exception {
		login("loginMongo", "user@mail.example", "user123");
	}

	@Test
	public void loginSetsSessionOrRefuses() throws Exception {
		assertEquals("MainUI_Mongo.jsp", call("handler", "loginMongo", "username", "user@mail.example", "password", "user123").getRedirectedUrl());
		assertEquals("InvalidLogin.jsp", call("handler", "loginMongo", "username", "user@mail.example", "password", "x").getRedirectedUrl());
	}

	@Test
	public void newUserRegistersAddsReceiptAndItemsThatAreStored() throws Exception {
		loginNewUser("registerMongo", "loginMongo");
		// Merchant 42 is expected to be rejected as an unknown merchant ID, while merchant 2 is
		// accepted.
		assertFalse(json("handler", "addReceiptMongo", "card", "77", "merchant", "42", "purchaseDate", "2026-03-03").getBoolean("ret"));
		assertTrue(json("handler", "addReceiptMongo", "card", "77", "merchant", "2", "purchaseDate", "2026-03-03").getBoolean("ret"));
		// A new receipt starts with rid 0 and total 0 until items are added.
		assertEquals("[[0,\"Best Buy\",0,\"77\",\"2026-03-03\"]]", json("handler", "getReceipts2Mongo").getJSONArray("rows").toString());
		assertTrue(json("handler", "addItemMongo", "rid", "0", "name", "Cable", "price", "10", "qty", "2", "taxRate", "0.05").getBoolean("ret"));
		assertTrue(json("handler", "addItemMongo", "rid", "0", "name", "Plug", "price", "5", "qty", "1", "taxRate", "0").getBoolean("ret"));
		// Line totals are price × quantity × (1 + tax): 10 × 2 × 1.05 = 21 and 5 × 1 × 1 = 5.
		assertEquals("[[\"Cable\",10,2,0.05,21],[\"Plug\",5,1,0,5]]", json("handler", "getItemsMongo", "rid", "0").getJSONArray("rows").toString());
		// The receipt total becomes the sum of its lines, 21 + 5 = 26, and the pie shows that 26
		// under the merchant's category.
		assertEquals(26, json("handler", "getReceipts2Mongo").getJSONArray("rows").getJSONArray(0).getDouble(2), 1e-9);
		assertEquals("[[\"Electronics\",26]]", text("handler", "getStatPieMongo"));
	}

	/** live threads of MongoDB clients, one for each client not closed */
	private static Set<Thread> clientThreads() {
		// MongoDB client threads are picked out by the "cluster-" prefix of their thread names.
		return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().startsWith("cluster-")).collect(Collectors.toSet());
	}

	@Test
	public void addReceiptAndAddItemCloseTheirClient() throws Exception {
		loginNewUser("registerMongo", "loginMongo");
		// The snapshot is taken after login so that only clients opened by the two calls below
		// count as new.
		Set<Thread> clients = clientThreads();
		assertTrue(json("handler", "addReceiptMongo", "card", "77", "merchant", "2", "purchaseDate", "2026-03-03").getBoolean("ret"));
		assertTrue(json("handler", "addItemMongo", "rid", "0", "name", "Cable", "price", "10", "qty", "2", "taxRate", "0.05").getBoolean("ret"));
		// Clients close asynchronously, so the check polls up to 20 times at 100 ms, about two
		// seconds, for any new client thread to end.
		for (int i = 0; i < 20 && !clients.containsAll(clientThreads()); i++) Thread.sleep(100);
		assertTrue("a client left open", clients.containsAll(clientThreads()));
	}

	@Test
	public void addItemChecksItsInput() throws Exception {
		loginUser();
		// Each pair replaces one field of the valid request in turn: zero price, empty quantity,
		// negative tax, empty name, empty rid, and a rid of 9 the user lacks; each must answer ret
		// false.
		String[][] bad = { { "price", "0" }, { "qty", "" }, { "taxRate", "-1" }, { "name", "" }, { "rid", "" }, { "rid", "9" } };
		assertEachRejected(new String[] { "handler", "addItemMongo", "rid", "0", "name", "X", "price", "1", "qty", "1", "taxRate", "0" }, bad);
	}

	@Test
	public void receiptsAndItemsArePaged() throws Exception {
		loginUser();
		// Three receipts at two rows per page make two pages, so page 5 is expected to clamp to
		// page 2 with the third receipt alone.
		JSONObject last = json("handler", "getReceipts2Mongo", "rows", "2", "page", "5");
		assertEquals(2, last.getInt("page"));
		assertEquals(3, last.getInt("records"));
		assertEquals("[[2,\"Olive Garden\",45.78,\"4111111111111111\",\"2026-06-30\"]]", last.getJSONArray("rows").toString());
		JSONObject items = json("handler", "getItemsMongo", "rid", "0", "rows", "1", "page", "2");
		// Two items at one row per page give a "total" of 2 pages; page 2 holds the second item.
		assertEquals(2, items.getInt("total"));
		assertEquals("Detergent", items.getJSONArray("rows").getJSONArray(0).getString(0));
	}

	@Test
	public void cardsMerchantsAndImages() throws Exception {
		loginUser();
		assertEquals("[\"4111111111111111\",\"5500000000000004\"]", json("handler", "getCardsMongo").getJSONArray("cards").toString());
		assertEquals("Shell", json("handler", "getMerchantsMongo").getJSONArray("merchants").getJSONObject(3).getString("name"));
		assertEquals("./receiptsImgs/1.jpg", json("handler", "getReceiptImgMongo", "rid", "1").getString("img"));
		JSONObject unknown = json("handler", "getReceiptImgMongo", "rid", "9");
		assertFalse(unknown.getBoolean("ret"));
		assertEquals("./receiptsImgs/no_photo.jpg", unknown.getString("img"));
	}

	@Test
	public void statPieByCategoryAndYear() throws Exception {
		loginUser();
		assertEquals(3, new JSONArray(text("handler", "getStatPieMongo")).length());
		assertEquals("[[\"Groceries\",22.42]]", text("handler", "getStatPieMongo", "year", "2025"));
	}

	@Test
	public void spendingCurveAndRecordYears() throws Exception {
		loginUser();
		JSONArray curve = new JSONArray(text("handler", "getSpendingCurveMongo", "year", "2026"));
		assertEquals(3, curve.length());
		for (int i = 0; i < curve.length(); i++) {
			if (curve.getJSONObject(i).getString("name").equals("Total")) {
				assertEquals(64.79, curve.getJSONObject(i).getJSONArray("data").getDouble(1), 1e-9);
			}
		}
		assertEquals("[2026,2025]", json("handler", "getRecordYearsMongo").getJSONArray("years").toString());
	}

	@Test
	public void merchantTypeFallsBackToName() throws Exception {
		MongoClient c = MongoDBUtil.openConn();
		try {
			assertEquals("Gas", MongoDBUtil.getMerchantType(c, "Shell"));
			assertEquals("Corner Shop", MongoDBUtil.getMerchantType(c, "Corner Shop"));
			// With a null client the lookup must return the merchant name unchanged instead of
			// failing.
			assertEquals("Shell", MongoDBUtil.getMerchantType(null, "Shell"));
		} finally {
			MongoDBUtil.closeConn(c);
		}
	}
}
