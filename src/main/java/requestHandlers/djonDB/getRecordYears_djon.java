/*
 * Lists the distinct years in which the current user has receipts, newest first, as a years array.
 * Each receipt's purchaseDate supplies a year. A TreeSet in reverse order drops duplicates and
 * sorts them, and the set is then copied into the JSON array. With no user or no receipts the
 * array is empty. An exception before the final put leaves the reply as an empty object.
 */
package requestHandlers.djonDB;

import Util.djonDBUtil;

import djondb.BSONArrayObj;
import djondb.BSONObj;
import djondb.DjondbConnection;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Collections;
import java.util.Set;
import java.util.TreeSet;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.json.JSONArray;
import org.json.JSONObject;

import requestHandlers.RequestHandler;

public class getRecordYears_djon implements RequestHandler {

	@Override
	public void processRequest(Object user, HttpServletRequest req,
			HttpServletResponse res, Object[] services, Object log)
			throws ServletException, IOException {
		PrintWriter out = res.getWriter();
		JSONObject ret = new JSONObject();
		Set<Integer> yearset = new TreeSet<Integer>(Collections.reverseOrder());
		JSONArray years = new JSONArray();
		DjondbConnection c = null;
		try {
			HttpSession session = req.getSession(false);
			c = djonDBUtil.openConn();
			BSONObj userDoc = djonDBUtil.getCurrentUser(session, c);
			if (userDoc != null) {
				BSONArrayObj receiptArr = userDoc.getBSONArray("receipts");
				if (receiptArr != null && receiptArr.length() > 0) {
					for (int i = 0; i < receiptArr.length(); i++) {
						BSONObj receipt = receiptArr.get(i);
						
						String date = receipt.getString("purchaseDate");
						// The year is read from the first four characters of purchaseDate, so
						// stored dates must begin with a four-digit year. A shorter or non-numeric
						// prefix throws, and the reply then has no years key.
						yearset.add(Integer.parseInt(date.substring(0,4)));
					}
				}
				
				for (Integer year: yearset) {
					years.put(year);
				}

			}
			ret.put("years", years);
		} catch(Throwable theException) {
			System.out.println(theException);
		}finally{		
			djonDBUtil.closeConn(c);
			out.print(ret);
			out.close();
		}
	}
}
