/*
 * Looks up the stored image path of one of the logged-in user's receipts by its rid and returns it
 * as {"ret": ..., "img": ...}. The reply starts with a default image path and "ret": false. Both
 * are replaced only when a receipt with that rid is found in the user document from
 * djonDBUtil.getCurrentUser.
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
 ** Get the receipt img
 */

public class getReceiptImg_djon implements RequestHandler {

    /**
     * This path is returned whenever the user or receipt can't be found or the lookup fails.
     */
    private final String defaultImg = "./receiptsImgs/no_photo.jpg";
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
	ret.put("ret", false);
	ret.put("img", defaultImg);
	try {
	    HttpSession session = req.getSession( false );
	    c = djonDBUtil.openConn();
	    BSONObj userDoc = djonDBUtil.getCurrentUser( session, c );
	    // Parsed before the user check, so a missing or non-numeric rid throws; the catch below
	    // prints it and the default reply is sent.
	    int rid = Integer.parseInt( req.getParameter( "rid" ) );
	    if ( userDoc != null ) {
		// Get user's receipts array
		BSONArrayObj receipts = userDoc.getBSONArray( "receipts" );
		// The loop does not stop at a match, so if several receipts share a rid, the last one's
		// path is returned.
		for ( int i = 0; i < receipts.length(); ++i){
		    BSONObj receipt = receipts.get(i);
		    // Check rid
		    if ( rid == receipt.getInt("rid") ) {
		    ret.put( "img", receipt.getString("img") );
		    ret.put("ret",true);	
		    }
		}
	    }
	}catch ( Throwable theException ) {
	    System.out.println( theException );
	} finally
	{
	    djonDBUtil.closeConn(c);
	    out.print(ret);
	    out.close();
	}
    }
}
