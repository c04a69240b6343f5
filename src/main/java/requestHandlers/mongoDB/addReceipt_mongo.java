/*
 * Creates an empty receipt for the current user. It reads the card, merchant id and purchase date
 * from the request, looks up the merchant's name in the merchants collection, and appends a
 * receipt with no items and a zero total to the user's "receipts" list. It then saves the whole
 * user document back. Every exception is caught and printed, so "ret" becomes true only when the
 * save completes.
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

public class addReceipt_mongo implements RequestHandler {

    @Override
    public void processRequest(Object user, HttpServletRequest req, HttpServletResponse res, Object[] services, Object log)
            throws ServletException, IOException {
        PrintWriter out = res.getWriter();
        JSONObject ret = new JSONObject();
        ret.put("ret", false);
        MongoClient c = null;
        try {
            // Get parameters
            String cardID = (req.getParameter("card"));
            // A missing or non-numeric merchant parameter throws NumberFormatException, which the
            // catch below handles, so the reply stays false.
            int merchantID = Integer.parseInt(req.getParameter("merchant"));
            String purchaseDate = req.getParameter("purchaseDate");

            // DEBUG
            System.out.println("cardID = " + cardID);
            System.out.println("merchantID = " + merchantID);
            System.out.println("purchaseDate = " + purchaseDate);

            HttpSession session = req.getSession(false);
            c = MongoDBUtil.openConn();
            DBObject userDoc = MongoDBUtil.getCurrentUser(session, c);
            if (userDoc == null) {
                return;
            }

            BasicDBList receipts = (BasicDBList) userDoc.get("receipts");
            BasicDBObject receipt = new BasicDBObject();
            // The new rid is the list's current size, so a user with three receipts gets rid 3. If
            // the user has no "receipts" field, receipts is null and size() throws
            // NullPointerException, which is caught below.
            receipt.put("rid", receipts.size());
            // the name of the merchant with this id; an unknown id throws and the reply stays false
            receipt.put("merchantName", c.getDB(MongoDBUtil.DBNAME).getCollection(MongoDBUtil.MERCHANTS_COLLECTION_NAME)
                    .findOne(new BasicDBObject(MongoDBUtil.MERCHANT_ID_FIELDNAME, merchantID)).get(MongoDBUtil.MERCHANT_NAME_FIELDNAME));
            receipt.put("purchaseDate", purchaseDate);
            receipt.put("card", cardID);
            receipt.put("items", new BasicDBList());
            // This is the same placeholder path that getReceiptImg_mongo returns when no image is
            // found.
            receipt.put("img", "./receiptsImgs/no_photo.jpg");
            // addItem_mongo later adds each item's taxed subtotal to this zero starting total.
            receipt.put("total", 0.0);
            // The list is part of userDoc, so the save below stores the new receipt.
            receipts.add(receipt);
            // save changes
            c.getDB(MongoDBUtil.DBNAME).getCollection(MongoDBUtil.USERS_COLLECTION_NAME).save(userDoc);
            ret.put("ret", true);

        } catch (NullPointerException npe) {
            System.err.println(npe);
        } catch (NumberFormatException nfe) {
            System.err.println(nfe);
        } catch (Throwable theException) {
            System.out.println(theException);
        } finally {
            // The finally block runs on every caught path, including the early return, so the
            // connection is closed and a reply is written each time.
            MongoDBUtil.closeConn(c);
            out.print(ret);
            out.close();
        }
    }
}
