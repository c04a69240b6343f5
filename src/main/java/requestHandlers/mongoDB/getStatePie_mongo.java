/*
 * Sums the logged-in user's receipt totals by merchant type and writes them as a JSON array of
 * [merchantType, total] pairs, which feeds a pie chart. The user document is found from the
 * session through MongoDBUtil.getCurrentUser. Each embedded receipt's merchant name is turned into
 * a type with MongoDBUtil.getMerchantType, and its total is added to that type's entry in a map.
 * The map is then copied into the response array. The array is printed in the finally block, so
 * the client gets "[]" when there is no matching user or when any step throws.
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
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.json.JSONArray;

import requestHandlers.RequestHandler;

public class getStatePie_mongo implements RequestHandler {
  public void processRequest(Object user, 
                             HttpServletRequest req, 
                             HttpServletResponse res, 
                             Object[] services, 
                             Object log) throws ServletException, IOException {
  
    PrintWriter out = res.getWriter();
    JSONArray ret = new JSONArray();
    
    try {
      HttpSession session = req.getSession(false);
      MongoClient c = MongoDBUtil.openConn();
      
      DBObject userDoc = MongoDBUtil.getCurrentUser(session, c);
      
      // With no matching user document nothing is summed and the empty array is returned.
      if (userDoc != null){

        String year = req.getParameter("year");
        int y = Calendar.getInstance().get(Calendar.YEAR);
        // A missing or non-numeric "year" makes parseInt throw NumberFormatException, which sets y
        // to -1 and so selects the all-receipts branch below.
        try
        {
            y = Integer.parseInt(year);
        }
        catch (NumberFormatException nfe)
        {
            y = -1;
            System.err.println(nfe);
        }
        System.out.println("y = " + y);
        
        BasicDBList receipts = (BasicDBList)userDoc.get("receipts");
        Map<String, Double> map = new HashMap<String, Double>(); 
        
        // a valid year restricts the totals to that year, otherwise all receipts count
        if (y >= 1990){
            for (int i=0; i<receipts.size(); i++){
                BasicDBObject receipt = (BasicDBObject)receipts.get(i);
                String date = receipt.getString("purchaseDate");
                int yy = MongoDBUtil.getYear(date);
                System.out.println("yy = " + yy);
                // Only receipts whose purchaseDate year, as read by MongoDBUtil.getYear, equals
                // the requested year are counted; for example, year=2014 skips a receipt dated in
                // 2013.
                if (y == yy){
                    String merchantType = MongoDBUtil.getMerchantType(c, 
                                                             receipt.getString("merchantName"));
                    // The first receipt of a type seeds its entry at 0.0. Later ones add to it:
                    // two receipts of the same type with totals 10.5 and 4.5 give 15.0.
                    if (!map.containsKey(merchantType)){
                        map.put(merchantType, 0.0);
                    }
                    Double sum = map.get(merchantType);
                    sum+=receipt.getDouble("total");
                    map.put(merchantType, sum);
                }
            }
        }else{
            for (int i=0; i<receipts.size(); i++){
                BasicDBObject receipt = (BasicDBObject)receipts.get(i);
                String date = receipt.getString("purchaseDate");
                    String merchantType = MongoDBUtil.getMerchantType(c, 
                                                             receipt.getString("merchantName"));
                    if (!map.containsKey(merchantType)){
                        map.put(merchantType, 0.0);
                    }
                    Double sum = map.get(merchantType);
                    sum+=receipt.getDouble("total");
                    map.put(merchantType, sum);
            }
        }
        
        
        // HashMap gives no fixed order, so the order of the pairs can differ from one response to
        // the next.
        for (Map.Entry<String, Double> entry : map.entrySet()){
            JSONArray arr = new JSONArray();
            arr.put(entry.getKey());
            arr.put(entry.getValue());
            ret.put(arr);
        }
        
      }
    } catch (Throwable theException) {
    System.out.println(theException);
    } finally {
      out.print(ret);
      out.close();
    }
  }
}
