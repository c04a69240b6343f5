/*
 * Exercises the two web-service classes and the database utility helpers against seeded data. The
 * R2System tests write through addReceipt or addItem, then log in with helpers inherited from
 * HandlerTest and read the rows back through handler requests, so each check covers both the
 * service write and the handler read. The MyReceipts test registers a fresh user first, because
 * its calls are checked against an existing user document. The last two tests check that the BSON
 * and JSON views of the same merchants and receipts agree.
 */
package requestHandlers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import Util.ConnectionManager;
import Util.MongoDBUtil;
import Util.djonDBUtil;
import Util.djsonDBUtil;

import djondb.BSONArrayObj;
import djondb.BSONObj;

import java.sql.Connection;

import org.json.JSONObject;
import org.json.simple.JSONArray;
import org.junit.Test;

import ws.MyReceiptsWS;
import ws.R2SystemWS;

public class WebServicesTest extends HandlerTest {

	@Test
	public void r2SystemAddsReceiptByMerchantName() throws Exception {
		R2SystemWS ws = new R2SystemWS();
		// A null second argument must be refused before anything is stored.
		assertFalse(ws.addReceipt("john.roe@mail.example", null, "Walmart", "2026-07-07"));
		assertTrue(ws.addReceipt("john.roe@mail.example", "340000000000009", "Walmart", "2026-07-07"));
		login("login", "john.roe@mail.example", "john123");
		assertEquals("Walmart:2026-07-07:340000000000009", json("handler", "getReceipts").getJSONObject("receipts").getString("102"));
		String email = loginNewUser("register", "login");
		// A freshly registered user gets the receipt, and the next line reads it back under key
		// "1".
		assertTrue(ws.addReceipt(email, "1234", "Shell", "2026-07-08"));
		assertEquals("Shell:2026-07-08:1234", json("handler", "getReceipts").getJSONObject("receipts").getString("1"));
	}

	@Test
	public void r2SystemAddsItem() throws Exception {
		R2SystemWS ws = new R2SystemWS();
		// A negative price must make addItem return false.
		assertFalse(ws.addItem(101, "john.roe@mail.example", "Wipers", -1, 1, 0));
		assertTrue(ws.addItem(101, "john.roe@mail.example", "Wipers", 9.5, 2, 0.1));
		login("login", "john.roe@mail.example", "john123");
		// The last column follows from price, quantity and rate: 9.5 * 2 = 19.00, and 19.00 * 1.1
		// = 20.90.
		assertTrue(json("handler", "getItems", "rid", "101").getJSONArray("rows").toString().contains("[\"Wipers\",\"9.50\",\"2\",\"0.1000\",\"20.90\"]"));
	}

	@Test
	public void r2SystemMainAddsJanesItem() throws Exception {
		try {
			R2SystemWS.main(new String[0]);
			login("login", "jane.doe@mail.example", "jane123");
			assertTrue(text("handler", "getItems", "rid", "456").contains("LED TV"));
		} finally {
			try (Connection con = ConnectionManager.getConnection()) {
				// Runs in finally so the row inserted by main is removed even when an assertion
				// fails and cannot leak into later runs.
				con.createStatement().executeUpdate("DELETE FROM R2LineItem WHERE ItemName='LED TV'");
			}
		}
	}

	@Test
	public void myReceiptsAddsReceiptAndItemsToUserDocument() throws Exception {
		String email = loginNewUser("registerDjon", "loginDjon");
		MyReceiptsWS ws = new MyReceiptsWS();
		// An address with no user document yields an empty JSON object rather than an error
		// message.
		assertEquals("{}", ws.addReceipt("nobody@mail.example", "1", "Shell", "2026-01-01"));
		assertEquals("{\"ret\":true}", ws.addReceipt(email, "88", "Shell", "2026-01-01"));
		// Index 0 names the receipt added just above.
		assertEquals("{\"ret\":true}", ws.addItem(0, email, "Gas", 4, 10, 0.05));
		// Index 5 is past the user's single receipt.
		assertEquals("no such receipt", new JSONObject(ws.addItem(5, email, "Gas", 4, 10, 0.05)).getString("msg"));
		assertEquals("[[0,\"Shell\",42,\"88\",\"2026-01-01\"]]", json("handler", "getReceipts2Djon").getJSONArray("rows").toString());
		assertTrue(uploadedImageIsAtItsImgPath("0"));
	}

	@Test
	public void merchantsFromMySQLAsBSONAndJSON() {
		BSONArrayObj bson = djonDBUtil.getMerchants();
		assertEquals(4, bson.length());
		assertEquals("Electronics", bson.get(1).getString("category"));
		JSONArray json = MongoDBUtil.getMerchants();
		assertEquals(4, json.size());
		assertEquals("Best Buy", ((org.json.simple.JSONObject) json.get(1)).get("name"));
	}

	@Test
	public void receiptsFromMySQLAsBSONAndJSON() {
		BSONArrayObj bson = djonDBUtil.getReceipts("jane.doe@mail.example");
		assertEquals(6, bson.length());
		JSONArray json = djsonDBUtil.getReceipts("jane.doe@mail.example");
		assertEquals(6, json.size());
		for (int i = 0; i < bson.length(); i++) {
			BSONObj receipt = bson.get(i);
			if (receipt.getString("purchaseDate").equals("2025-03-14")) {
				assertEquals(3, receipt.getBSONArray("items").length());
				// Expected total is the sum of the three item amounts, compared with a tolerance
				// of 1e-9.
				assertEquals(6.98 + 2.5 + 11.99 * 1.08, receipt.getDouble("total"), 1e-9);
				// Relies on both lists holding the receipts in the same order, since index i is
				// used for both.
				assertEquals(receipt.getDouble("total"), (Double) ((org.json.simple.JSONObject) json.get(i)).get("total"), 1e-9);
			}
		}
	}
}
