/*
 * Returns the card numbers stored for the logged-in user as {"ret": ..., "cards": [...]}. The user
 * document comes from djonDBUtil.getCurrentUser on the existing session. Each entry of its "cards"
 * array contributes its "number" string, in stored order.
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
import javax.servlet.http.HttpSession;

import org.json.JSONArray;
import org.json.JSONObject;

import requestHandlers.RequestHandler;

/**
 ** For a specific user
 * returns an array with the number of every card
 */

public class getCards_djon implements RequestHandler {

    @Override
    public void processRequest(
            Object user,        // UserType object
            HttpServletRequest req,  // The request
            HttpServletResponse res, // The response
            Object[] services,       // Services to be used.
            Object log) throws ServletException, IOException {
	DjondbConnection c = null;
        PrintWriter out = res.getWriter();
        JSONObject ret = new JSONObject();
	ret.put("ret",false);
	JSONArray arr = new JSONArray();
        try {
            HttpSession session = req.getSession( false );
            c = djonDBUtil.openConn();
            BSONObj userDoc = djonDBUtil.getCurrentUser( session, c );
            // With no session user, "ret" stays false and the reply still carries an empty "cards"
            // array.
            if ( userDoc != null ) {
                BSONArrayObj cards = userDoc.getBSONArray( "cards" );
		for ( int i = 0; i < cards.length(); ++i ) {
                   arr.put( cards.get(i).getString("number"));
		}
		ret.put("ret", true);
            }
        } catch ( Throwable theException ) {
            System.out.println( theException );
        } finally
	{
	   // Set in finally so "cards" is present on every path; after a failure partway through, it
	   // holds the numbers read before the error.
	   ret.put("cards", arr);
	   djonDBUtil.closeConn(c);
           out.print(ret);
           out.close();
	}
    }
}
