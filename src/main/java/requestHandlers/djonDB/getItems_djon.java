/*
 * Serves one page of a receipt's line items as JSON for a grid: page, total pages, record count
 * and rows. After loading the session user, it reads rid, page, rows, sidx and sord and finds the
 * receipt by its stored rid. It copies that receipt's items into an array, sorts them by the
 * requested column, then slices out the requested page. Each row holds name, price, qty, taxRate
 * and the taxed subtotal rounded to two places. The defaults set up front are what the client sees
 * when there is no user or no matching receipt.
 */
package requestHandlers.djonDB;

import Util.ReceiptNumberComparator;
import Util.ReceiptStringComparator;
import Util.djonDBUtil;

import djondb.BSONArrayObj;
import djondb.BSONObj;
import djondb.DjondbConnection;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Arrays;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.json.JSONArray;
import org.json.JSONObject;

import requestHandlers.RequestHandler;

/**
 ** Get all the items for a specific receipt ID
 * as well as necescerry info for a specific page and sort criteria
 */

public class getItems_djon implements RequestHandler {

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
	// These defaults describe an empty first page and stay in place unless a receipt with the
	// requested rid is found.
	JSONArray rows = new JSONArray();
	ret.put("ret",false);
	ret.put("page",1);
	ret.put("total",0);
	ret.put("records",0);
	ret.put("rows",rows);
	try {
	    HttpSession session = req.getSession( false );
	    c = djonDBUtil.openConn();
	    BSONObj userDoc = djonDBUtil.getCurrentUser( session, c );
	    if ( userDoc != null ) {
		// Initial default values
		int rid = -1;
		int page = 1;
		int limit = 5; 
		// Try to parse the rid, page and rows from the request
		try {
		    // The three values are parsed in order inside one try, so a bad value stops the rest.
		    // A non-numeric rid leaves page 1 and limit 5, and a non-numeric page keeps the parsed
		    // rid but leaves limit 5.
		    rid = ( req.getParameter( "rid" ) != null &&
			    !req.getParameter("rid").equals("") ) ? 
			Integer.parseInt( req.getParameter( "rid" ) ) : -1;
		    page = ( req.getParameter( "page" ) != null &&
			    !req.getParameter("page").equals("") ) ? 
			Integer.parseInt( req.getParameter( "page" ) ) : 1;
		    limit = ( req.getParameter( "rows" ) != null &&
			    !req.getParameter("rows").equals("") ) ? 
			Integer.parseInt( req.getParameter( "rows" ) ) : 5; 
		}catch ( NumberFormatException nfe ) {
		     System.err.println( nfe );
		}
		//Try to get sidx, sord and see whether it is used for search or sort
                String sidx = ( req.getParameter( "sidx" ) != null &&
                    !req.getParameter("sidx").equals("") ) ? 
                    req.getParameter( "sidx" ) : "date";
                String sord = ( req.getParameter( "sord" ) != null &&
                    !req.getParameter("sord").equals("") ) ? 
                    req.getParameter( "sord" ) : "asc";
		System.out.println("page = "+req.getParameter( "page" ));
		System.out.println("limit = "+req.getParameter( "rows" ));
		System.out.println("sidx = "+req.getParameter( "sidx" ));
		System.out.println("sord = "+req.getParameter( "sord" ));
		boolean _search = (req.getParameter( "_search" ) !=null &&
                    !req.getParameter("_search").equals("")) ? 
                    Boolean.parseBoolean(req.getParameter( "_search" )) : false;
			String searchField = req.getParameter( "searchField" );
			String searchOper = req.getParameter( "searchOper" );
			String searchString = req.getParameter( "searchString" );
		// Get user's receipts array
		BSONArrayObj receipts = userDoc.getBSONArray( "receipts" );
		for ( int i = 0; i < receipts.length(); ++i){
			BSONObj receipt = receipts.get(i);
			int  RID = receipt.getInt("rid");
			if ( rid == RID ) {
				System.out.println("rid = "+rid
	                            +" receitpid = "+RID);	
				//Find the items for the receipt
				BSONArrayObj items = receipt.getBSONArray("items");
				int count = items.length();
				int total_pages;
				// Pages are rounded up: 12 items at 5 per page give 12 / 5 = 2, plus one for the
				// remainder of 2, so 3 pages. No items, or a limit of zero or below, count as a
				// single page.
				if ( count > 0 && limit > 0 ) {
				    // Calculate the pagination
				    total_pages = count / limit;
				    if ( (count % limit) > 0 ) {
					total_pages += 1;
				    }
				}
				else {
				    total_pages = 1;
				}

				// A page past the end is clamped to the last page, so asking for page 4 of 3
				// returns page 3 and reports it as such.
				if (page > total_pages ) {
					page = total_pages;
				}
				
				// For page 3 with limit 5, start = 15 - 5 = 10 and end = 15 is cut to 12, so
				// indices 10 and 11 are sent. A page of 0 or below gives a negative start, which
				// is raised to 0 here.
				int start = limit * page - limit;
				if (start < 0) {
					start = 0;
				}
				
				int end = start + limit;
				if (end > items.length()) {
					end = items.length();
				}
				// Convert to sortable array
				BSONObj[] arr = new BSONObj[items.length()];
				 for ( int t = 0; t < arr.length; ++t ) {
                                    arr[t] = items.get(t);
				 }
				// Sorting runs on the whole copy before slicing, so every page follows the chosen
				// order across all items. The default sidx "date" and any unlisted column match no
				// branch, so they keep the stored order.
				if (sidx.equals("item")) {
					// Use String Comparator
					Arrays.sort( arr, 
					new ReceiptStringComparator(sord,"name") );
				}
				else if (sidx.equals("price")) {
					// Use Number Comparator
					Arrays.sort( arr,   
					new ReceiptNumberComparator(sord,"price") );
				}
				else if (sidx.equals("qty")) {
					// Use Number Comparator
					Arrays.sort( arr,   
					new ReceiptNumberComparator(sord,"qty") );
				}
				else if (sidx.equals("taxRate")) {
					// Use Number Comparator
					Arrays.sort( arr,   
					new ReceiptNumberComparator(sord,"taxRate") );
				}
				for ( int j = start; j < end; ++j){
				    BSONObj item = arr[j];
				    JSONArray record = new JSONArray();
				    double p = item.getDouble("price");
				    double q = item.getDouble("qty");
				    double t = item.getDouble("taxRate");
				    record.put( item.getString("name"));
				    record.put( p);
				    record.put( q);
				    record.put( t );
				    // The last column is quantity times price times one plus the tax rate, e.g. 2
				    // * 10 * 1.08 = 21.6, passed to djonDBUtil.round with 2.
				    record.put( djonDBUtil.round(
					(q*p)*(1+t),2));
				    rows.put( record );
				}
				// The reported page is the clamped value, and records is the full item count, not
				// the number of rows on this page.
				ret.put("page",page);
				ret.put("total",total_pages);
				ret.put("records", count);
				ret.put("rows",rows);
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
