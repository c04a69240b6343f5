/*
 * Exercises the MySQL handlers through MainHandler, mostly as the seeded user whose data holds 9
 * line items over 6 receipts. The tests cover the line-item history grid with paging, sorting and
 * every search operator, receipt and item grids, cards and merchants, adding receipts and items
 * with input checks, pie and spending-curve statistics, record years, receipt images and uploads.
 * Some tests register fresh users so that two users can hold receipts with the same ID.
 * HandlerTest supplies the session, the request building and the JSON helpers.
 */
package requestHandlers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class MySQLHandlersTest extends HandlerTest {

	private void loginJane() throws Exception {
		login("login", "jane.doe@mail.example", "jane123");
	}

	@Test
	public void historyPagesLineItems() throws Exception {
		loginJane();
		// Nine line items at four per page give ceil(9 / 4) = 3 pages; page 2 is full with four
		// rows.
		JSONObject grid = json("handler", "getHisotry", "page", "2", "rows", "4");
		assertEquals(9, grid.getInt("records"));
		assertEquals(3, grid.getInt("total"));
		assertEquals(2, grid.getInt("page"));
		assertEquals(4, grid.getJSONArray("rows").length());
	}

	@Test
	public void pagingClampsPastTheEndAndRowsZeroGivesNone() throws Exception {
		loginJane();
		// Page 9 is past the last page, so it is expected to clamp to page 3, which holds the
		// ninth item alone.
		JSONObject last = json("handler", "getHisotry", "page", "9", "rows", "4");
		assertEquals(3, last.getInt("page"));
		assertEquals(1, last.getJSONArray("rows").length());
		// rows=0 is expected to report one page and return no rows rather than divide by zero.
		JSONObject none = json("handler", "getHisotry", "rows", "0");
		assertEquals(1, none.getInt("total"));
		assertEquals(0, none.getJSONArray("rows").length());
	}

	@Test
	public void sortColumnAndDirectionAreWhitelisted() throws Exception {
		loginJane();
		assertEquals("Headphones", column(json("handler", "getHisotry", "sidx", "price", "sord", "desc"), 1).get(0));
		// an unknown column sorts by date, an unknown direction ascending
		JSONObject grid = json("handler", "getHisotry", "rows", "20", "sidx", "price; DROP TABLE R2User", "sord", "sideways");
		assertEquals(9, grid.getInt("records"));
		// Column 8 of a history row is the date; with all 9 rows on one page its text order must
		// already be sorted.
		List<String> dates = column(grid, 8);
		List<String> sorted = new ArrayList<String>(dates);
		java.util.Collections.sort(sorted);
		assertEquals(sorted, dates);
	}

	@Test
	public void searchOperatorsAddWildcardsAndBindNumbers() throws Exception {
		loginJane();
		// The expected value is either the list of item names in item order or, when it does not
		// start with "[", just a row count: negating operators leave 8 of the 9 items, or 7 for
		// "nc" since two names contain "ead".
		String[][] cases = { // oper, field, value, expected item names
				{ "eq", "price", "3.49", "[Milk]" }, { "ne", "item", "Milk", "8" },
				{ "lt", "price", "3", "[Bread]" }, { "le", "price", "2.5", "[Bread]" },
				{ "gt", "price", "50", "[Headphones]" }, { "ge", "price", "59.99", "[Headphones]" },
				{ "bw", "item", "Mi", "[Milk]" }, { "bn", "item", "Mi", "8" },
				{ "ew", "item", "fee", "[Coffee]" }, { "en", "item", "fee", "8" },
				{ "cn", "item", "ead", "[Bread, Headphones]" }, { "nc", "item", "ead", "7" },
				{ "in", "item", "gs", "[Eggs]" }, { "ni", "item", "gs", "8" }, { "eq", "rid", "452", "[Headphones]" } };
		for (String[] c : cases) {
			JSONObject grid = json("handler", "getHisotry", "rows", "20", "sidx", "item", "_search", "true",
					"searchOper", c[0], "searchField", c[1], "searchString", c[2]);
			List<String> items = column(grid, 1);
			// Counts are compared as text so one String column can hold both kinds of expectation.
			String got = c[3].startsWith("[") ? items.toString() : String.valueOf(items.size());
			assertEquals(c[0], c[3], got);
		}
	}

	@Test
	public void receipts2GivesTotalsAndSearches() throws Exception {
		loginJane();
		JSONObject grid = json("handler", "getReceipts2", "rows", "10", "sidx", "rid");
		assertEquals(6, grid.getInt("records"));
		// Sorted by rid, the first row is rid 451 with its total 22.43, then card and date.
		assertEquals("[451, Walmart, 22.43, 4111111111111111, 2025-03-14]", grid.getJSONArray("rows").getJSONArray(0).toList().toString());
		JSONObject found = json("handler", "getReceipts2", "_search", "true", "searchField", "merchantName",
				"searchOper", "bw", "searchString", "Olive");
		assertEquals("[453]", column(found, 0).toString());
		assertEquals("[452]", column(json("handler", "getReceipts2", "_search", "true", "searchField", "rid", "searchOper", "eq", "searchString", "452"), 0).toString());
		// A search value containing a quote must still run and simply match nothing, answering ret
		// true with 0 records.
		JSONObject quoted = json("handler", "getReceipts2", "_search", "true", "searchField", "merchantName",
				"searchOper", "eq", "searchString", "O'Brien");
		assertTrue(quoted.getBoolean("ret"));
		assertEquals(0, quoted.getInt("records"));
	}

	@Test
	public void itemsOfOneReceipt() throws Exception {
		loginJane();
		JSONObject grid = json("handler", "getItems", "rid", "451", "sidx", "price", "sord", "desc");
		assertEquals("[Detergent, Milk, Bread]", column(grid, 0).toString());
		// Column 4 is the line total, returned as a formatted string.
		assertEquals("12.95", grid.getJSONArray("rows").getJSONArray(0).getString(4));
	}

	@Test
	public void receiptsCardsAndMerchants() throws Exception {
		loginJane();
		assertEquals("Walmart:2025-03-14:4111111111111111", json("handler", "getReceipts").getJSONObject("receipts").getString("451"));
		assertEquals("[\"4111111111111111\",\"5500000000000004\"]", json("handler", "getCards").getJSONArray("cards").toString());
		assertEquals(4, json("handler", "getMerchants").getJSONObject("merchants").getInt("Shell"));
	}

	@Test
	public void addReceiptAndItemsForNewUser() throws Exception {
		loginNewUser("register", "login");
		// The merchant must be given by ID; a name is rejected, while ID 4 is accepted and shows
		// up under that merchant's name.
		assertFalse(json("handler", "addReceipt", "card", "1234", "merchant", "Shell", "purchaseDate", "2026-05-05").getBoolean("ret"));
		assertTrue(json("handler", "addReceipt", "card", "1234", "merchant", "4", "purchaseDate", "2026-05-05").getBoolean("ret"));
		JSONObject receipts = json("handler", "getReceipts").getJSONObject("receipts");
		// A new user's first receipt is listed under key "1".
		assertEquals("Shell:2026-05-05:1234", receipts.getString("1"));

		assertTrue(json("handler", "addItem", "rid", "1", "name", "Gasoline", "price", "4", "qty", "10", "taxRate", "0.05").getBoolean("ret"));
		// Zero price, empty name and a missing quantity must each be refused, so only the first
		// item is stored.
		assertFalse(json("handler", "addItem", "rid", "1", "name", "Free", "price", "0", "qty", "1", "taxRate", "0").getBoolean("ret"));
		assertFalse(json("handler", "addItem", "rid", "1", "name", "", "price", "1", "qty", "1", "taxRate", "0").getBoolean("ret"));
		assertFalse(json("handler", "addItem", "rid", "1", "name", "NoQty", "price", "1", "taxRate", "0").getBoolean("ret"));
		JSONObject items = json("handler", "getItems", "rid", "1");
		// Values come back as formatted strings: price and total to 2 places, tax to 4, and 4 × 10
		// × 1.05 = 42.00.
		assertEquals("[[\"Gasoline\",\"4.00\",\"10\",\"0.0500\",\"42.00\"]]", items.getJSONArray("rows").toString());
	}

	/** registers and logs in a new user with receipt 1 at merchant, holding one item */
	private void userWithReceiptOne(String merchant, String date, String item, String price) throws Exception {
		// A fresh session per call means each call logs in a different new user, both of whom get
		// receipt 1.
		newSession();
		loginNewUser("register", "login");
		json("handler", "addReceipt", "card", "1234", "merchant", merchant, "purchaseDate", date);
		json("handler", "addItem", "rid", "1", "name", item, "price", price, "qty", "1", "taxRate", "0");
	}

	@Test
	public void historyPieAndCurveCountOnlyTheUsersOwnItemsOfASharedReceiptID() throws Exception {
		// The first user buys at merchant 4 in the fifth month and the second at merchant 1 in the
		// second month; only the second user, who is logged in last, should see anything.
		userWithReceiptOne("4", "2026-05-20", "Fuel", "40");
		userWithReceiptOne("1", "2026-02-10", "Milk", "6");
		assertEquals("[Milk]", column(json("handler", "getHisotry", "page", "1", "rows", "10"), 1).toString());
		// The first user's 40 must not leak into the pie through the shared receipt ID, leaving
		// only Groceries at 6.
		assertEquals("[[\"Groceries\",6]]", text("handler", "getStatPie", "year", "all").trim());
		JSONArray curve = new JSONArray(text("handler", "getSpendingCurve", "year", "2026"));
		for (int i = 0; i < curve.length(); i++) {
			double[] expected = new double[12];
			// Only "Total" and "Groceries" may hold 6, in month index 1, and every other series
			// and month must be 0.
			if (curve.getJSONObject(i).getString("name").matches("Total|Groceries")) expected[1] = 6;
			JSONArray data = curve.getJSONObject(i).getJSONArray("data");
			for (int m = 0; m < 12; m++) assertEquals(expected[m], data.getDouble(m), 1e-9);
		}
	}

	@Test
	public void statPieFiltersByYear() throws Exception {
		loginJane();
		assertEquals("[[\"Electronics\",64.79],[\"Groceries\",22.43]]", text("handler", "getStatPie", "year", "2025").trim());
		assertEquals(4, new JSONArray(text("handler", "getStatPie", "year", "all")).length());
	}

	@Test
	public void spendingCurveByMonthWithCurrentYearFallback() throws Exception {
		loginJane();
		JSONArray curve = new JSONArray(text("handler", "getSpendingCurve", "year", "2025"));
		assertEquals("Total", curve.getJSONObject(0).getString("name"));
		// Month indexes start at 0, so data[2] is the third month and data[10] the eleventh.
		assertEquals(22.43, curve.getJSONObject(0).getJSONArray("data").getDouble(2), 1e-9);
		assertEquals(64.79, curve.getJSONObject(0).getJSONArray("data").getDouble(10), 1e-9);
		String thisYear = String.valueOf(java.util.Calendar.getInstance().get(java.util.Calendar.YEAR));
		// A year that is not a number must give the same curve as the current year.
		assertEquals(text("handler", "getSpendingCurve", "year", thisYear), text("handler", "getSpendingCurve", "year", "bad"));
	}

	@Test
	public void recordYearsNewestFirst() throws Exception {
		loginJane();
		assertEquals("[2026,2025]", json("handler", "getRecordYears").getJSONArray("years").toString());
	}

	@Test
	public void receiptImgOrDefault() throws Exception {
		loginJane();
		assertTrue(json("handler", "getReceiptImg", "rid", "451").getBoolean("ret"));
		// An unknown receipt answers ret false with the default no_photo path.
		JSONObject unknown = json("handler", "getReceiptImg", "rid", "999");
		assertFalse(unknown.getBoolean("ret"));
		assertEquals("./receiptsImgs/no_photo.jpg", unknown.getString("img"));
	}

	@Test
	public void uploadFileSavesAnImageIntoTheSessionUsersOwnFolderOnly() throws Exception {
		File webapp = Files.createTempDirectory("webapp").toFile();
		loginJane();
		// The same upload is sent claiming uid 1, 2 and "../x"; the file is expected only under
		// the session user's own folder, 1, named after rid 3.
		for (String uid : new String[] { "1", "2", "../x" }) upload(webapp, "3", uid, "r.png");
		assertEquals("PNGDATA", new String(Files.readAllBytes(new File(webapp, "receiptImgs/1/3.jpg").toPath()), "UTF-8"));
		assertFalse(new File(webapp, "receiptImgs/2").exists());
		// Nothing may be written for the other uid or outside receiptImgs through the "../" path.
		assertFalse(new File(webapp, "x").exists());
	}
}
