/*
 * Sums the current user's receipt totals per merchant type and returns them as [type, sum] pairs
 * for a pie chart. A year parameter of 1990 or later limits the sums to receipts purchased in that
 * year; otherwise every receipt counts. Each receipt's merchant type is looked up by merchant name
 * over the open connection. With no session user, or on an exception, the reply is an empty array.
 */
package requestHandlers.djonDB;

import Util.djonDBUtil;

import djondb.BSONArrayObj;
import djondb.BSONObj;
import djondb.DjondbConnection;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.json.JSONArray;

import requestHandlers.RequestHandler;

public class getStatePie_djon implements RequestHandler {

	@Override
	public void processRequest(Object user, HttpServletRequest req,
			HttpServletResponse res, Object[] services, Object log)
			throws ServletException, IOException {
		PrintWriter out = res.getWriter();
		JSONArray ret = new JSONArray();
		DjondbConnection c = null;
		try {

			HttpSession session = req.getSession(false);
			c = djonDBUtil.openConn();
			BSONObj userDoc = djonDBUtil.getCurrentUser(session, c);
			
			if(userDoc!=null){				
				String year = req.getParameter("year");
				int y = Calendar.getInstance().get(Calendar.YEAR);
				try{
					// A missing or malformed year becomes -1, which routes to the all-receipts
					// branch. A parsed year below 1990 takes the same branch.
					y = Integer.parseInt(year);
				}catch(NumberFormatException nfe){
					y=-1;
					System.err.println(nfe);
				}
				
				BSONArrayObj receipts = userDoc.getBSONArray("receipts");
				Map<String, Double> map = new HashMap<String, Double>();
				if(y>=1990){
					for(int i=0; i<receipts.length(); i++)
					{
						BSONObj receipt = receipts.get(i);
						String date = receipt.getString("purchaseDate");
						int yy = djonDBUtil.getYear(date);
						if(y == yy){
							String merchantType = djonDBUtil.getMerchantType(c, receipt.getString("merchantName"));
							// The first receipt of a type seeds its sum at 0.0. The Double is then
							// unboxed, added to, and stored back. For example, 0.0 + 20.0 + 5.5
							// gives 25.5.
							if(!map.containsKey(merchantType)){
								map.put(merchantType, 0.0);
							}
							Double sum = map.get(merchantType);
							sum += receipt.getDouble("total");
							map.put(merchantType, sum);
						}
					}
				}else{ // no usable year: sum over all receipts
					for(int i=0; i<receipts.length(); i++)
					{
						BSONObj receipt = receipts.get(i);
						String date = receipt.getString("purchaseDate");
						String merchantType = djonDBUtil.getMerchantType(c, receipt.getString("merchantName"));
						if(!map.containsKey(merchantType)){
							map.put(merchantType, 0.0);
						}
						Double sum = map.get(merchantType);
						sum += receipt.getDouble("total");
						map.put(merchantType, sum);
					}
				}
				
				// Pairs come out in HashMap order, not sorted by type or by amount.
				for(Map.Entry<String, Double> entry : map.entrySet()){
					JSONArray arr = new JSONArray();
					arr.put(entry.getKey());
					arr.put(entry.getValue());
					ret.put(arr);
				}
				
			}		
		} catch(Throwable theException) {
			System.out.println(theException);
		}finally{
			djonDBUtil.closeConn(c);
			out.print(ret);
			out.close();
		}
	}
}
