/*
 * Creates an empty receipt for the logged-in user from the card, merchantName and date parameters
 * and appends it to the user's "receipts" array. The session user document is loaded through
 * djonDBUtil.getCurrentUser, and the new receipt is added to it. The whole document is then
 * written back to "users" in "myReceipts". The JSON reply's "ret" becomes true only after that
 * update, and the finally block closes the connection and writes the reply on every path.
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
 ** To add a new receipt
 */
public class addReceipt_djon implements RequestHandler{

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
            // None of these three parameters is checked, so a missing one is passed on as null.
            String cardID = req.getParameter( "card" );
            String merchantName = req.getParameter( "merchantName" );
            String purchaseDate = req.getParameter( "date" );
	    System.out.println("cardID = " + cardID);
	    System.out.println("merchantName = " + merchantName);
            System.out.println("purchaseDate = " + purchaseDate);
            HttpSession session = req.getSession(false);
            c = djonDBUtil.openConn();
            BSONObj userDoc = djonDBUtil.getCurrentUser( session, c );
            if ( userDoc != null ) {
                BSONArrayObj receipts = userDoc.getBSONArray( "receipts" );
                BSONObj receipt = new BSONObj();
                // The new rid is the array's current length, so after receipts 0, 1 and 2 the next
                // one gets rid 3. getItems_djon and getReceiptImg_djon find receipts by this
                // stored value, not by position in the array.
                int id = receipts.length(); //rid starting from 0
		System.err.println("rid = " +id);
                receipt.add( "rid", id );
                receipt.add( "merchantName", merchantName );
                receipt.add( "purchaseDate", purchaseDate );
                receipt.add( "card", cardID );
                receipt.add( "items", new BSONArrayObj() );
                // The image path is where uploadFile saves the image of this rid, e.g. rid 3 gives
                // ./receiptImgs/<_id>/3.jpg.
                receipt.add( "img", "./receiptImgs/"+userDoc.getString("_id")+"/"+id +".jpg");
                // Starts at 0.0 so that addItem_djon can add each item's taxed subtotal onto it.
                receipt.add( "total", 0.00 );
                receipts.add( receipt );
                // save changes
                c.update( "myReceipts", "users", userDoc );
                ret.put("ret", true);
            }
        } catch ( NullPointerException npe ) {
	    //Catch NullPointerException
            System.err.println( npe );
        }catch ( NumberFormatException nfe ) {
	    //Catch NumberFormatException
            System.err.println( nfe );
        } catch ( Throwable theException ) {
            // Every exception is caught here or just above and only printed, so the client
            // receives "ret": false instead of an error status.
            System.out.println( theException );
        } finally
	{
	    djonDBUtil.closeConn(c);
	    out.print(ret);
            out.close();
	}
    }

}
