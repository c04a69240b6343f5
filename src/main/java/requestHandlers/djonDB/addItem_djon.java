/*
 * Appends one line item (name, price, quantity, tax rate) to a receipt of the logged-in user and
 * raises that receipt's running total. Request parameters are parsed and checked first. Only when
 * all of them pass does it open a connection, load the user document through
 * djonDBUtil.getCurrentUser and find the receipt with the matching rid. It then writes the whole
 * user document back to the "users" collection of "myReceipts". The client always gets a JSON
 * object whose "ret" flag is true only after that update call returns.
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
 ** To add a new item in a receipt
 */
public class addItem_djon implements RequestHandler{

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
        // A blank or absent numeric parameter falls back to a value that fails the check below
        // (rid -1, price -1, qty -0, taxRate -1), so a missing field yields "ret": false rather
        // than an item with defaults.
        int rid = ( req.getParameter( "rid" ) != null &&
                !req.getParameter("rid").equals("") ) ? 
            Integer.parseInt( req.getParameter( "rid" ) ) : -1;
        String  itemName = req.getParameter("item");
        double  itemPrice = ( req.getParameter( "price" ) != null &&
                !req.getParameter("price").equals("") ) ? 
            Double.parseDouble( req.getParameter( "price" ) ) : -1;
        double  qty = ( req.getParameter( "qty" ) != null &&
                !req.getParameter("qty").equals("") ) ? 
            Double.parseDouble( req.getParameter( "qty" ) ) : -0;
        double  taxRate = ( req.getParameter( "taxRate" ) != null &&
                !req.getParameter("taxRate").equals("") ) ? 
            Double.parseDouble( req.getParameter( "taxRate" ) ) : -1;
	// Calculate subtotal
	double subtotal = itemPrice * qty * (1 + taxRate);
	System.out.println("rid = "+rid);
	System.out.println("itemName = "+itemName);
	System.out.println("itemPrice = "+itemPrice);
	System.out.println("taxRate = "+taxRate);
	System.out.println("Qty = "+qty);
	System.out.println("subtotal = "+subtotal);
	// The tax rate is a fraction added to 1, not a percent: price 10, qty 2 and taxRate 0.08 give
	// a subtotal of 10 * 2 * 1.08 = 21.6. Zero tax passes, but price and qty must be strictly
	// positive.
	if ( itemPrice > 0 &&
			rid >= 0 && 
			qty > 0 && 
			taxRate >= 0 &&
			itemName != null && !itemName.equals("") ) {
		try {
		    HttpSession session = req.getSession(false);
		    c = djonDBUtil.openConn();
		    BSONObj userDoc = djonDBUtil.getCurrentUser( session, c );
		    if ( userDoc != null ) {
			BSONArrayObj receipts = userDoc.getBSONArray( "receipts" );
			for ( int i = 0; i < receipts.length(); ++i){
			    BSONObj receipt = receipts.get( i );
			    // Only the first receipt whose stored rid matches is changed, because of the break
			    // below. If none matches, nothing is saved and "ret" stays false.
			    if ( receipt.getInt("rid") == rid ){
				BSONArrayObj items = receipt.getBSONArray( "items" );
				BSONObj item = new BSONObj();
				item.add("name", itemName );
				item.add("price", itemPrice );
				item.add("qty", qty );
				item.add("taxRate", taxRate );
				items.add( item );
				// update the total amount
				double total = subtotal + receipt.getDouble( "total" );
				System.out.println( "total = " +total);
				// The new total is the stored total plus this item's taxed subtotal, e.g. 5.0 +
				// 21.6 = 26.6, stored under the same key.
				receipt.add( "total", total );
				// save changes
				c.update( "myReceipts", "users", userDoc );
				ret.put("ret", true);
				break;
			    }
			}
		    }
		} catch ( Throwable theException ) {
		    // Any failure during lookup or update is only printed, and the reply still carries
		    // "ret": false.
		    System.out.println( theException );
		}
	}
	djonDBUtil.closeConn(c);
	out.print(ret);
	out.close();	
    }
}
