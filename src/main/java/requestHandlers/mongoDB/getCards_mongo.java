/*
 * Reads the current user's document from the session and walks its "cards" list, copying each
 * entry's "number" string into a JSON array. "ret" becomes true only after the whole list has been
 * walked.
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

import org.json.JSONArray;
import org.json.JSONObject;

import requestHandlers.RequestHandler;

/**
 * Handler that returns the current user's card numbers under the key "cards".
 */
public class getCards_mongo implements RequestHandler {

    @Override
    public void processRequest(Object user, HttpServletRequest req, HttpServletResponse res, Object[] services, Object log)
            throws ServletException, IOException {
        PrintWriter out = res.getWriter();
        JSONObject ret = new JSONObject();
        ret.put("ret", false);
        JSONArray arr = new JSONArray();
        try {
            // Passing false means no new session is created; the current session, or null, is
            // passed to the user lookup.
            HttpSession session = req.getSession(false);
            MongoClient c = MongoDBUtil.openConn();
            DBObject userDoc = MongoDBUtil.getCurrentUser(session, c);
            if (userDoc == null) {
                // The finally block still writes {"ret": false} after this return.
                return;
            }
            // If the user document has no "cards" field, cards is null and size() throws. The
            // exception is caught below, and the reply stays false with no "cards" key.
            BasicDBList cards = (BasicDBList) userDoc.get("cards");
            for (int i = 0; i < cards.size(); ++i) {
                BasicDBObject card = (BasicDBObject) cards.get(i);
                arr.put(card.getString("number"));
            }
            // "cards" is attached only once every entry has been read, so a failure partway
            // through never sends a partial list.
            ret.put("cards", arr);
            ret.put("ret", true);

        } catch (Throwable theException) {
            System.out.println(theException);
        } finally {
            out.print(ret);
            out.close();
        }
    }
}
