/*
 * Builds monthly spending series for one year from the current user's receipts. It always produces
 * a "Total" series and adds one series for each merchant type found, each series holding twelve
 * month slots that sum receipt totals. The merchant type is looked up from each receipt's merchant
 * name. The name-to-array map is then turned into an array of {name, data} objects, which is the
 * whole reply. An unknown user, or an error before that final conversion, prints an empty array.
 */
package requestHandlers.mongoDB;

import Util.MongoDBUtil;

import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;
import com.mongodb.MongoClient;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Calendar;
import java.util.Iterator;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.json.JSONArray;
import org.json.JSONObject;

import requestHandlers.RequestHandler;

public class getSpendingCurve_mongo implements RequestHandler {

	/**
	 * This sets how many month slots each series has; slot 0 is month 1.
	 */
	private final int NUM_OF_MONTH = 12; // 12 months

	@Override
	public void processRequest(Object user, HttpServletRequest req, HttpServletResponse res, Object[] services, Object log)
			throws ServletException, IOException {
		PrintWriter out = res.getWriter();
		JSONArray series = new JSONArray();
		JSONObject obj;
		JSONArray record;
		String k;
		JSONArray arr;
		try {
			HttpSession session = req.getSession(false);
			MongoClient c = MongoDBUtil.openConn();
			DBObject userDoc = MongoDBUtil.getCurrentUser(session, c);
			if (userDoc == null) {
				return;
			}

			// A missing year parameter makes parseInt(null) throw NumberFormatException, so an
			// absent value and a non-numeric value both fall back to the current year.
			int year = Calendar.getInstance().get(Calendar.YEAR);
			try {
				year = Integer.parseInt(req.getParameter("year"));
			} catch (NumberFormatException nfe) {
				System.err.println(nfe);
				year = Calendar.getInstance().get(Calendar.YEAR);
			}


			BasicDBList receipts = (BasicDBList) userDoc.get("receipts");

			JSONObject json = new JSONObject();

			// Initialize Total
			record = new JSONArray();
			for (int i = 1; i <= NUM_OF_MONTH; ++i) {
				record.put(0.0);
			}
			// "Total" is created before any receipt is read, so a user with no receipts in that
			// year still gets one series of twelve zeros.
			json.put("Total", record);

			if (receipts != null && receipts.size() > 0) {
				BasicDBObject receipt;
				String date;
				String merchantType;
				int y;
				int m;

				for (int i = 0; i < receipts.size(); ++i) {
					receipt = (BasicDBObject) receipts.get(i);
					date = receipt.getString("purchaseDate");
					y = MongoDBUtil.getYear(date);
					m = MongoDBUtil.getMonth(date);
					// The merchant type is looked up for every receipt, before the year filter, so
					// a failing lookup on any receipt ends the whole reply.
					merchantType = MongoDBUtil.getMerchantType(c, receipt.getString("merchantName"));

					// Filter year
					if (y == year) {
						arr = json.getJSONArray("Total");
						// Month m goes into slot m - 1. For example, a receipt total of 12.5 in
						// month 3 adds 12.5 to slot 2.
						arr.put(m - 1, ((double) arr.get(m - 1) + receipt.getDouble("total")));

						// The first receipt of a new merchant type creates a zero-filled
						// twelve-slot array for it, so the addition below always finds a number in
						// the slot.
						if (!json.has(merchantType)) {
							record = new JSONArray();
							for (int j = 1; j <= NUM_OF_MONTH; ++j) {
								record.put(0.0);
							}
							json.put(merchantType, record);
						}

						arr = json.getJSONArray(merchantType);
						arr.put(m - 1, ((double) arr.get(m - 1) + receipt.getDouble("total")));
					}
				}
			}

			// convert json to series
			Iterator iter = json.keys();
			// Each key becomes one series object, whose name is the key and whose data is that
			// key's twelve-slot array.
			while (iter.hasNext()) {
				obj = new JSONObject();
				k = iter.next().toString();
				obj.put("name", k);
				obj.put("data", json.get(k));
				series.put(obj);
			}
		} catch (Throwable theException) {
			System.out.println(theException);
		} finally {
			// The series array is written even after a caught exception, so a failure during the
			// conversion can send only part of the series.
			out.print(series);
			out.close();
		}
	}
}
