/*
 * Returns the image path stored on one of the current user's receipts. The reply starts with a
 * placeholder path and "ret" false, and both are replaced only when a receipt with the requested
 * rid is found.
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

public class getReceiptImg_mongo implements RequestHandler {

    /**
     * This is the same path addReceipt_mongo stores on new receipts, so a failed lookup and a
     * receipt without its own photo show the same placeholder.
     */
    private final String defaultImg = "./receiptsImgs/no_photo.jpg";

    @Override
    public void processRequest(Object user, HttpServletRequest req, HttpServletResponse res, Object[] services, Object log)
            throws ServletException, IOException {
        PrintWriter out = res.getWriter();
        JSONObject ret = new JSONObject();
        ret.put("ret", false);
        // The placeholder is put in before any lookup, so every early return or caught exception
        // still sends a usable "img".
        ret.put("img", defaultImg);
        try {
            HttpSession session = req.getSession(false);
            MongoClient c = MongoDBUtil.openConn();
            DBObject userDoc = MongoDBUtil.getCurrentUser(session, c);
            // rid is parsed before the user check. A missing or non-numeric rid throws
            // NumberFormatException, which the catch below handles, so the reply keeps the
            // placeholder and "ret" false.
            int rid = Integer.parseInt(req.getParameter("rid"));

            if (userDoc == null) {
                return;
            }

            BasicDBList receipts = (BasicDBList) userDoc.get("receipts");

            if (receipts == null || receipts.size() <= 0) {
                return;
            }
            // The loop does not stop at the first match, so if several receipts share a rid, the
            // last one's image is returned.
            for (int i = 0; i < receipts.size(); ++i) {
                BasicDBObject receipt = (BasicDBObject) receipts.get(i);
                if (rid == receipt.getInt("rid")) {
                    ret.put("img", receipt.getString("img"));
                    ret.put("ret", true);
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
