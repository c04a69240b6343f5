/*
 * Places the "merchants" list from the current user's document into the JSON reply as is, without
 * converting its entries. "ret" is set true once the list has been placed.
 */
package requestHandlers.mongoDB;

import Util.MongoDBUtil;

import com.mongodb.BasicDBList;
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

public class getMerchants_mongo implements RequestHandler {

    @Override
    public void processRequest(Object user, HttpServletRequest req, HttpServletResponse res, Object[] services, Object log)
            throws ServletException, IOException {
        PrintWriter out = res.getWriter();
        JSONObject ret = new JSONObject();
        ret.put("ret", false);


        try {
            HttpSession session = req.getSession(false);
            MongoClient c = MongoDBUtil.openConn();
            DBObject userDoc = MongoDBUtil.getCurrentUser(session, c);
            // The finally block still writes {"ret": false} after this return.
            if (userDoc == null) {
                return;
            }

            // A missing field gives null here, and org.json's put with a null value removes the
            // key. In that case the reply has no "merchants" entry, but "ret" is still true.
            BasicDBList merchants = (BasicDBList) userDoc.get("merchants");
            ret.put("merchants", merchants);
            ret.put("ret", true);

        } catch (Throwable theException) {
            System.out.println(theException);
        } finally {
            out.print(ret);
            out.close();
        }
    }
}
