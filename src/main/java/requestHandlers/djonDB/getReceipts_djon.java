/*
 * Returns all of the current user's receipts as one JSON object keyed by receipt id, for callers
 * that need the whole list rather than a page. The user document comes from
 * djonDBUtil.getCurrentUser using the request's existing session. Without a user, or on any
 * exception, the reply stays ret false with receipts set to the string {}.
 */
package requestHandlers.djonDB;

import Util.djonDBUtil;

import djondb.BSONArrayObj;
import djondb.BSONObj;
import djondb.DjondbConnection;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

import requestHandlers.RequestHandler;

public class getReceipts_djon implements RequestHandler {

	@Override
	public void processRequest(Object user, HttpServletRequest request,
			HttpServletResponse response, Object[] services, Object businessLogicHandler)
			throws ServletException, IOException {
		PrintWriter out = response.getWriter();
		JSONObject resp = new JSONObject();
		resp.put("ret", false);
		resp.put("receipts", "{}");
		DjondbConnection c = null;
		try {
			c = djonDBUtil.openConn();
			BSONObj userDoc = djonDBUtil.getCurrentUser(request.getSession(false), c);
			if (userDoc != null) {
				// rid -> merchantName:purchaseDate:card, as the MySQL getReceipts answers
				JSONObject receipts = new JSONObject();
				BSONArrayObj receiptArr = userDoc.getBSONArray("receipts");
				for (int i = 0; i < receiptArr.length(); i++) {
					BSONObj receipt = receiptArr.get(i);
					// Receipts are keyed by rid, so two receipts that share an rid keep only the
					// later one's text.
					receipts.put(receipt.getString("rid"), receipt.getString("merchantName") + ":"
							+ receipt.getString("purchaseDate") + ":" + receipt.getString("card"));
				}
				resp.put("receipts", receipts);
				resp.put("ret", true);
			}
		} catch (Throwable theException) {
			System.out.println(theException);
		} finally {
			djonDBUtil.closeConn(c);
			out.print(resp);
			out.close();
		}
	}

}
