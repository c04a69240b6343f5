/*
 * Exercises the djondb handlers through MainHandler against the seeded djondb user and against
 * freshly registered users. Each test logs in first where it needs a session, because the handlers
 * read their data from the session user. Grid handlers answer JSON with "rows" arrays, and
 * HandlerTest.column pulls one column out as text so sort order and paging can be compared as
 * strings. The round, djonTest servlet and djsonTest checks call those classes directly rather
 * than going through MainHandler.
 */
package requestHandlers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import Util.djonDBUtil;
import Util.djsonTest;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockServletConfig;

import requestHandlers.djonDB.djonTest;

public class DjonDBHandlersTest extends HandlerTest {

	/**
	 * Seeded djondb account; login fails the test through HandlerTest.login if the redirect does
	 * not start with MainUI.
	 */
	private void loginUser() throws Exception {
		login("loginDjon", "user@mail.example", "user123");
	}

	@Test
	public void loginSetsSessionOrRefuses() throws Exception {
		assertEquals("MainUI_djon.jsp", call("handler", "loginDjon", "username", "user@mail.example", "password", "user123").getRedirectedUrl());
		assertEquals("InvalidLogin.jsp", call("handler", "loginDjon", "username", "user@mail.example", "password", "x").getRedirectedUrl());
		// A username carrying a quote and an or-clause must still be refused rather than matching
		// some user.
		assertEquals("InvalidLogin.jsp", call("handler", "loginDjon", "username", "user@mail.example' or '", "password", "x").getRedirectedUrl());
	}

	@Test
	public void newUserRegistersAddsReceiptAndItems() throws Exception {
		loginNewUser("registerDjon", "loginDjon");
		assertTrue(json("handler", "addReceiptDjon", "card", "77", "merchantName", "Shell", "date", "2026-03-03").getBoolean("ret"));
		// A receipt is listed under its index ("0" for a new user's first receipt) as merchant,
		// date and card joined by colons.
		assertEquals("Shell:2026-03-03:77", json("handler", "getReceiptsDjon").getJSONObject("receipts").getString("0"));
		// The upload is keyed by the user's docID, and the test expects the image path that
		// getReceiptImgDjon returns to name the same file.
		assertTrue(uploadedImageIsAtItsImgPath("0"));
		assertTrue(json("handler", "addItemDjon", "rid", "0", "item", "Gas", "price", "4", "qty", "10", "taxRate", "0.05").getBoolean("ret"));
		assertTrue(json("handler", "addItemDjon", "rid", "0", "item", "Snack", "price", "2.5", "qty", "1", "taxRate", "0").getBoolean("ret"));
		assertEquals("[Gas, Snack]", column(json("handler", "getItemsDjon", "rid", "0"), 0).toString());
		// Column 2 is the receipt total: 4 × 10 × 1.05 = 42 for the first item plus 2.5 × 1 × 1 =
		// 2.5 for the second gives 44.5; the pie then holds that 44.5 under the single category.
		assertEquals(44.5, json("handler", "getReceipts2Djon").getJSONArray("rows").getJSONArray(0).getDouble(2), 1e-9);
		assertEquals("[[\"Gas\",44.5]]", text("handler", "getStatPieDjon"));
	}

	@Test
	public void addItemChecksItsInput() throws Exception {
		loginUser();
		// Each pair replaces one field of the valid request in turn: zero or empty price, zero
		// quantity, negative tax, empty name, empty rid, and a rid of 9 the user has no receipt
		// for; every variant must answer ret false.
		String[][] bad = { { "price", "0" }, { "price", "" }, { "qty", "0" }, { "taxRate", "-0.1" }, { "item", "" }, { "rid", "" }, { "rid", "9" } };
		assertEachRejected(new String[] { "handler", "addItemDjon", "rid", "0", "item", "X", "price", "1", "qty", "1", "taxRate", "0" }, bad);
	}

	@Test
	public void receipts2SortsEachColumnBothWaysAndPages() throws Exception {
		loginUser();
		// Each pair is a sort column and the ascending order of receipt indexes it should give.
		String[][] cases = { { "merchantName", "[1, 2, 0]" }, { "total", "[0, 2, 1]" }, { "card", "[0, 2, 1]" }, { "date", "[0, 1, 2]" } };
		for (String[] c : cases) {
			List<String> asc = column(json("handler", "getReceipts2Djon", "sidx", c[0], "sord", "asc"), 0);
			assertEquals(c[0], c[1], asc.toString());
			List<String> desc = column(json("handler", "getReceipts2Djon", "sidx", c[0], "sord", "desc"), 0);
			// Only the ends are compared: the first row of the descending sort must be the last
			// row of the ascending one.
			assertEquals(c[0] + " desc", asc.get(2), desc.get(0));
		}
		assertEquals("[Walmart, Best Buy]", column(json("handler", "getReceipts2Djon", "sidx", "date", "rows", "2"), 1).toString());
		// With 3 receipts and 2 rows per page there are only 2 pages, so page 5 is expected to
		// clamp to page 2 holding the one remaining receipt.
		JSONObject last = json("handler", "getReceipts2Djon", "sidx", "date", "rows", "2", "page", "5");
		assertEquals(2, last.getInt("page"));
		assertEquals("[Olive Garden]", column(last, 1).toString());
	}

	@Test
	public void itemsSortEachColumnBothWays() throws Exception {
		loginUser();
		String[][] cases = { { "item", "[Detergent, Milk]" }, { "price", "[Milk, Detergent]" }, { "qty", "[Detergent, Milk]" }, { "taxRate", "[Milk, Detergent]" } };
		for (String[] c : cases) {
			assertEquals(c[0], c[1], column(json("handler", "getItemsDjon", "rid", "0", "sidx", c[0]), 0).toString());
			List<String> desc = column(json("handler", "getItemsDjon", "rid", "0", "sidx", c[0], "sord", "desc"), 0);
			// Reversing the descending list must give back the ascending order, checking both
			// directions with one expected value.
			java.util.Collections.reverse(desc);
			assertEquals(c[0] + " desc", c[1], desc.toString());
		}
		JSONObject page2 = json("handler", "getItemsDjon", "rid", "0", "rows", "1", "page", "2");
		// Second page of one row per page; the last column is the line total, 14.3 × 1 × 1.08 =
		// 15.444, shown rounded to 15.44.
		assertEquals("[[\"Detergent\",14.3,1,0.08,15.44]]", page2.getJSONArray("rows").toString());
	}

	@Test
	public void cardsMerchantsAndImages() throws Exception {
		loginUser();
		assertEquals("[\"4111111111111111\",\"5500000000000004\"]", json("handler", "getCardsDjon").getJSONArray("cards").toString());
		JSONObject merchant = json("handler", "getMerchantsDjon").getJSONArray("merchants").getJSONObject(3);
		assertEquals("Shell", merchant.getString("name"));
		assertEquals("Gas", merchant.getString("category"));
		assertEquals("./receiptsImgs/1.jpg", json("handler", "getReceiptImgDjon", "rid", "1").getString("img"));
		// An index with no receipt answers ret false together with the default no_photo image
		// path, so the page still has something to show.
		JSONObject unknown = json("handler", "getReceiptImgDjon", "rid", "9");
		assertFalse(unknown.getBoolean("ret"));
		assertEquals("./receiptsImgs/no_photo.jpg", unknown.getString("img"));
	}

	@Test
	public void statPieByCategoryAndYear() throws Exception {
		loginUser();
		assertEquals(3, new JSONArray(text("handler", "getStatPieDjon")).length());
		// Limiting the pie to one year leaves only the category bought in that year.
		assertEquals("[[\"Groceries\",22.42]]", text("handler", "getStatPieDjon", "year", "2025"));
	}

	@Test
	public void spendingCurveByMonth() throws Exception {
		loginUser();
		JSONArray curve = new JSONArray(text("handler", "getSpendingCurveDjon", "year", "2026"));
		assertEquals(3, curve.length());
		for (int i = 0; i < curve.length(); i++) {
			JSONObject series = curve.getJSONObject(i);
			if (series.getString("name").equals("Total")) {
				// The "Total" series is read by month index from 0, so data[1] is the second month
				// and data[5] the sixth.
				assertEquals(64.79, series.getJSONArray("data").getDouble(1), 1e-9);
				assertEquals(45.78, series.getJSONArray("data").getDouble(5), 1e-9);
			}
		}
	}

	@Test
	public void recordYearsOfTheSessionUserOnly() throws Exception {
		// With no one logged in, and again for a user without receipts, the years list must be
		// empty.
		assertEquals("[]", json("handler", "getRecordYearsDjon").getJSONArray("years").toString());
		loginNewUser("registerDjon", "loginDjon");
		assertEquals("[]", json("handler", "getRecordYearsDjon").getJSONArray("years").toString());
		loginUser();
		assertEquals("[2026,2025]", json("handler", "getRecordYearsDjon").getJSONArray("years").toString());
		// The djonTest servlet is called directly with a plain GET and no session, and its output
		// is expected to match the seeded user's years.
		djonTest servlet = new djonTest();
		servlet.init(new MockServletConfig());
		MockHttpServletResponse res = new MockHttpServletResponse();
		servlet.service(new MockHttpServletRequest("GET", "/djonTest"), res);
		assertEquals("{\"years\":[2026,2025]}", res.getContentAsString());
	}

	@Test
	public void receiptsOfSessionUserOnly() throws Exception {
		JSONObject none = json("handler", "getReceiptsDjon");
		// Without a session the handler answers ret false and an empty receipts object written as
		// the string "{}".
		assertFalse(none.getBoolean("ret"));
		assertEquals("{}", none.getString("receipts"));
		loginUser();
		assertEquals("Walmart:2025-03-14:4111111111111111", json("handler", "getReceiptsDjon").getJSONObject("receipts").getString("0"));
	}

	@Test
	public void roundHalvesUpAndRefusesNegativePlaces() {
		assertEquals(3.14, djonDBUtil.round(3.14159, 2), 0);
		// Halves round up, so 2.5 at zero places gives 3.0; a negative number of places must throw
		// IllegalArgumentException.
		assertEquals(3.0, djonDBUtil.round(2.5, 0), 0);
		try {
			djonDBUtil.round(1, -1);
			throw new AssertionError("negative places accepted");
		} catch (IllegalArgumentException expected) {
		}
	}

	@Test
	public void djsonTestAppendsReceipt() throws Exception {
		PrintStream stdout = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// Standard output is swapped for a buffer so the program's printout can be inspected, then
		// restored in finally even if main throws.
		System.setOut(new PrintStream(printed, true));
		try {
			djsonTest.main(new String[0]);
		} finally {
			System.setOut(stdout);
		}
		// The printout is split on runs of ten or more dashes: the block before the first run must
		// lack the appended receipt's date and the block after it must contain the new receipt.
		String[] parts = printed.toString().split("-{10,}");
		assertFalse(parts[0].contains("2012-01-05"));
		assertTrue(parts[1].contains("\"merchantName\":\"Walmart\"") && parts[1].contains("2012-01-05"));
	}
}
