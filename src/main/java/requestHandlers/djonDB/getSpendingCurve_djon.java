/*
 * Builds monthly spending series for one year as a JSON array of {name, data} objects. There is a
 * Total series plus one series per merchant type, each holding twelve monthly sums. Every receipt
 * in the chosen year adds its total to Total and to its merchant type's series, at the receipt's
 * month. The year comes from the year parameter, falling back to the current year. With no session
 * user, or on an exception, the reply is an empty array.
 */
package requestHandlers.djonDB;

import Util.djonDBUtil;

import djondb.BSONArrayObj;
import djondb.BSONObj;
import djondb.DjondbConnection;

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

public class getSpendingCurve_djon implements RequestHandler {
	/**
	 * This is the length of every series. Each new series is pre-filled with this many 0.0 values,
	 * so any month can be added to by index.
	 */
	private final  int NUM_OF_MONTH = 12;
	@Override
	public void processRequest(Object user, HttpServletRequest req,
			HttpServletResponse res, Object[] services, Object log)
			throws ServletException, IOException {
		PrintWriter out = res.getWriter();
		JSONArray series = new JSONArray();
		DjondbConnection c = null;
		try {		
			HttpSession session = req.getSession(false);
			c = djonDBUtil.openConn();
			BSONObj userDoc = djonDBUtil.getCurrentUser(session, c);
			if(userDoc!=null){
				int year = Calendar.getInstance().get(Calendar.YEAR);
				
				try{
					// A missing parameter also makes parseInt throw NumberFormatException, so an
					// absent year and a malformed year both fall back to the current year.
					year = Integer.parseInt(req.getParameter("year"));
					
				} catch(NumberFormatException nfe) {
					System.err.println(nfe);
					year = Calendar.getInstance().get(Calendar.YEAR);
				}
				
				BSONArrayObj receipts = userDoc.getBSONArray("receipts");
				JSONObject json = new JSONObject();
				JSONArray record = new JSONArray();
				for(int i=1; i<=NUM_OF_MONTH; i++) {
					record.put(0.0);
				}
				json.put("Total", record);

				for(int i=0; i<receipts.length(); i++)
				{
					BSONObj receipt = receipts.get(i);
					String date = receipt.getString("purchaseDate");
					int y = djonDBUtil.getYear(date);
					int m = djonDBUtil.getMonth(date);
					// The merchant type comes from a database lookup by merchant name, over the
					// same connection, and is made for each receipt.
					String merchantType = djonDBUtil.getMerchantType(c, receipt.getString("merchantName"));
					
					if (y == year) {
						//update total
						JSONArray arr = json.getJSONArray("Total");
						// Month m is stored at index m-1, so month 1 is slot 0. For example, a
						// March receipt of 12.5 adds 12.5 to slot 2 of Total and of its type's
						// series. The cast holds because slots only ever contain Double values.
						arr.put(m-1, ((Double)arr.get(m-1)).doubleValue()
								+ receipt.getDouble("total"));
						// A merchant type's series is created the first time a receipt of that
						// type appears in the year. Types with no spending that year are left out.
						if (!json.has(merchantType)) {
							record = new JSONArray();
							for(int j=1;j<=NUM_OF_MONTH;j++)
								record.put(0.0);
							json.put(merchantType, record);
						}
						arr = json.getJSONArray(merchantType);
						arr.put(m-1, ((Double)arr.get(m-1)).doubleValue()
								+ receipt.getDouble("total"));
					}
				}
					
				// Series come out in the JSONObject's key iteration order, so Total is not
				// guaranteed to be first.
				Iterator iter = json.keys();
				while(iter.hasNext()) {
					JSONObject obj = new JSONObject();
					String k = iter.next().toString();
					obj.put("name", k);
					obj.put("data", json.get(k));
					series.put(obj);
				}
								
			}
				
		} catch(Throwable theException) {
			theException.printStackTrace();
			System.out.println(theException);
		}finally{
			djonDBUtil.closeConn(c);
			out.print(series);
			out.close();
		}
	}
}
