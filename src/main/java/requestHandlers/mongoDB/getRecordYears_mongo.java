/*
 * Collects the distinct purchase years found in the current user's receipts and returns them,
 * newest first, under "years". Each purchase date's first four characters are parsed as the year,
 * added to a reverse-ordered set, and then copied into a JSON array. Unlike the other handlers,
 * the reply has no "ret" flag: an unknown user or a user without receipts gets an empty array.
 */
package requestHandlers.mongoDB;

import Util.MongoDBUtil;

import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;
import com.mongodb.MongoClient;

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

public class getRecordYears_mongo implements RequestHandler {

    @Override
    public void processRequest(Object user, HttpServletRequest req, HttpServletResponse res, Object[] services, Object log)
            throws ServletException, IOException {
        PrintWriter out = res.getWriter();
        JSONObject ret = new JSONObject();
        // Store years in a set so there aren't any duplicates
        // also put them in a TreeSet so they're sorted descending automatically
        Set<Integer> yearset = new TreeSet<Integer>(Collections.reverseOrder());
        JSONArray years = new JSONArray();

        try {
            HttpSession session = req.getSession(false);
            MongoClient c = MongoDBUtil.openConn();
            DBObject userDoc = MongoDBUtil.getCurrentUser(session, c);
            if (userDoc != null) {
                BasicDBList receipts = (BasicDBList) userDoc.get("receipts");
                if (receipts != null && receipts.size() > 0) {
                    BasicDBObject receipt;
                    String date;
                    for (int i = 0; i < receipts.size(); ++i) {
                        receipt = (BasicDBObject) receipts.get(i);
                        date = receipt.getString("purchaseDate");
                        // Each purchaseDate must start with four digits. A shorter string throws
                        // StringIndexOutOfBoundsException, and a non-numeric prefix throws
                        // NumberFormatException. Either one ends the whole handler at the catch.
                        yearset.add(Integer.parseInt(date.substring(0, 4)));
                    }
                }
                // The set iterates from largest to smallest year, so the array comes out newest
                // first.
                for (Integer year : yearset) {
                    years.put(year);
                }
            }
            // "years" is attached only if nothing threw, so any failure sends an empty object {}.
            ret.put("years", years);

        } catch (Throwable theException) {
            System.out.println(theException);
        } finally {
            out.print(ret);
            out.close();
        }
    }
}
