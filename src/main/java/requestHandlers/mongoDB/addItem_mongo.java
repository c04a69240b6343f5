/*
 * Adds one line item to a receipt stored inside the current user's document and raises that
 * receipt's running total. Request parameters are parsed first, with blank values mapped to
 * sentinel values, and then checked together. Only when every check passes does the handler open a
 * connection, read the user document, find the receipt with the matching rid, append the item and
 * save the whole user document back. The reply is a JSON object whose "ret" starts false and is
 * set true only after the save.
 */
package requestHandlers.mongoDB;

import Util.MongoDBUtil;

import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;
import com.mongodb.MongoClient;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.json.JSONObject;

import requestHandlers.RequestHandler;

public class addItem_mongo implements RequestHandler {

    @Override
    public void processRequest(Object user, HttpServletRequest req, HttpServletResponse res, Object[] services, Object log)
            throws ServletException, IOException {
        PrintWriter out = res.getWriter();
        JSONObject ret = new JSONObject();
        ret.put("ret", false);
        
        
        // Get parameters
        int rid = req.getParameter("rid") == null || req.getParameter("rid").equals("") ? -1 : Integer.parseInt(req.getParameter("rid"));
        String itemName = req.getParameter("name");
        double itemPrice = req.getParameter("price") == null || req.getParameter("price").equals("") ? -1 : Double.parseDouble(req.getParameter("price"));
        // A blank qty becomes -0.0, which fails the qty > 0 test below in the same way a negative
        // quantity does.
        double qty = (req.getParameter("qty") == null || req.getParameter("qty").equals("") ? -0.0 : Double.parseDouble(req.getParameter("qty")));
        double taxRate = (req.getParameter("taxRate") == null || req.getParameter("taxRate").equals("") ? -1 : Double.parseDouble(req.getParameter("taxRate")));
        // The subtotal already includes tax: price 2.0, qty 3 and taxRate 0.1 give 2.0 * 3 * 1.1 =
        // 6.6, and that amount is added to the receipt total. It is computed before validation but
        // is only used once the inputs have passed.
        double subtotal = itemPrice * qty * (1+taxRate);
        
        // DEBUG
        System.out.println("rid = " + rid);
        System.out.println("itemName = " + itemName);
        System.out.println("itemPrice = " + itemPrice);
        System.out.println("taxRate = " + taxRate);
        System.out.println("Qty = " + qty);

        BasicDBList receipts;
        BasicDBObject item;
        BasicDBList items = null;
        
        // Price and qty must be strictly positive, while a taxRate of exactly 0 is accepted.
        if (itemPrice > 0 && rid >= 0 && qty > 0 && taxRate >= 0 && itemName != null && !itemName.equals("")) {
            MongoClient c = null;
            try {
                HttpSession session = req.getSession(false);
                c = MongoDBUtil.openConn();
                DBObject userDoc = MongoDBUtil.getCurrentUser(session, c);
                // Returning inside the try still runs the finally block, so the connection is
                // closed and {"ret": false} is written.
                if (userDoc == null) {
                    return;
                }
                receipts = (BasicDBList) userDoc.get("receipts");
                if (receipts == null || receipts.size() <= 0) {
                    return;
                }
                for (int i = 0; i < receipts.size(); ++i) {
                    BasicDBObject receipt = (BasicDBObject) receipts.get(i);
                    // Receipts are matched by their stored "rid" field, not by their position in
                    // the list.
                    if (receipt.getInt("rid") == rid) {
                        items = (BasicDBList) receipt.get("items");

                        item = new BasicDBObject();
                        item.put("name", itemName);
                        item.put("price", itemPrice);
                        item.put("qty", qty);
                        item.put("taxRate", taxRate);
                        // The item list belongs to userDoc and is changed in place, so saving
                        // userDoc below persists the new item.
                        items.add(item);

                        // The receipt's "total" is a running sum of the taxed subtotals of every
                        // item added through this handler.
                        double total = subtotal + receipt.getDouble("total");
                        receipt.put("total", total);
                        // save changes
                        c.getDB(MongoDBUtil.DBNAME).getCollection(MongoDBUtil.USERS_COLLECTION_NAME).save(userDoc);
                        ret.put("ret", true);
                        // The handler stops at the first matching receipt. If no receipt matches,
                        // the loop ends and "ret" stays false.
                        return;
                    }
                }
            } catch (Throwable theException) {
                // Any failure, including a receipt whose fields have an unexpected type, is only
                // printed, and the reply stays false.
                System.out.println(theException);
            } finally {
                MongoDBUtil.closeConn(c);
                out.print(ret);
                out.close();
            }
        } else {
            // rejected input still gets the {"ret": false} reply
            out.print(ret);
            out.close();
        }
    }
}
