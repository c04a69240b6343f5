/*
 * Returns the whole "merchants" collection of the "myReceipts" database to a logged-in user as
 * {"ret": true, "merchants": ...}. The session user is looked up first only as a gate; nothing
 * from the user document goes into the query.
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

import org.json.JSONObject;

import requestHandlers.RequestHandler;

/**
 ** Get the merchants list
 */
public class getMerchants_djon implements RequestHandler{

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
        try {
	    HttpSession session = req.getSession( false );
	    c = djonDBUtil.openConn();
	    BSONObj userDoc = djonDBUtil.getCurrentUser( session, c );
	    // Without a session user no query runs, and the reply is just {"ret": false}.
	    if ( userDoc != null ) {
		BSONArrayObj merchants = c.find("myReceipts",
			"merchants");
		ret.put( "merchants", merchants );
		ret.put("ret", true);
            }
        } catch ( Throwable theException ) {
            // A failed query is only printed; "ret" stays false and "merchants" is left out of the
            // reply.
            System.out.println( theException );
        } finally
	{
	   // Placed in finally so the connection is closed and the reply written on every path.
	   djonDBUtil.closeConn(c);
	   out.print(ret);
	   out.close();
	}
    }
}
