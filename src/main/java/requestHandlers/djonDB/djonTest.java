package requestHandlers.djonDB;

import Util.djonDBUtil;

import djondb.BSONArrayObj;
import djondb.BSONObj;
import djondb.DjondbConnection;
import djondb.Loader;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Collections;
import java.util.Set;
import java.util.TreeSet;

import javax.servlet.ServletException;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Servlet that lists the distinct purchase years of one fixed user's receipts, newest first, as
 * {"years": [...]}.
 */
@WebServlet("/djonTest")
public class djonTest extends HttpServlet {
    private static final long serialVersionUID = 1L;

    /**
     * @param request HTTPRequest form the client
     * @param response HttpServletResponse the response sent by the servlet
     * @throws ServletException thrown by servlet-relevant processing
     * @throws IOException thrown when there's an I/O error
     */
    protected void doGet(
        HttpServletRequest request,
        HttpServletResponse response)
            throws ServletException, IOException {
        PrintWriter out = response.getWriter();
	JSONObject ret = new JSONObject();
	// The reverse-ordered TreeSet drops duplicate years and sorts descending; 2019, 2020, 2019
	// become [2020, 2019].
	Set<Integer> yearset = new TreeSet<Integer>(Collections.reverseOrder()); 
	JSONArray years = new JSONArray();
	DjondbConnection c = null;
	try {

		Loader.initialize();	
		c = djonDBUtil.openConn();
		BSONArrayObj userArr = c.find("myReceipts", "users", 
				  	"$'email' == 'user@mail.example' and $'_id' == '00000000-0000-0000-0000-000000000000'");   
		// get(0) expects the query to match at least one user. Otherwise the exception lands in
		// the catch and the reply is {} with no "years" key.
		BSONObj userDoc =  userArr.get(0);
		if ( userDoc != null ) {
			BSONArrayObj receiptArr = userDoc.getBSONArray( "receipts" );
			if ( receiptArr != null && receiptArr.length() > 0 ) {
				for ( int i = 0; i < receiptArr.length(); ++i) {
					BSONObj receipt = receiptArr.get( i );
					String date =receipt.getString("purchaseDate");
					// purchaseDate must start with a four-digit year, e.g. "2020-05-01" gives
					// 2020. A shorter or non-numeric value throws and aborts the whole list.
					yearset.add(Integer.parseInt(date.substring(0,4)));	
				} 
			}
			for ( Integer year: yearset) {
				years.put(year);
			}
		}
		ret.put("years", years);
		
	} catch ( Throwable theException ) {
			System.out.println( theException );
	}
	finally {
		// Closes the connection and writes the reply on every path, including after a failure.
		djonDBUtil.closeConn(c);
		out.print(ret);
		out.close();
	}
    }

    /**
     * @param request HTTPRequest form the client
     * @param response HttpServletResponse the response sent by the servlet
     * @throws ServletException thrown by servlet-relevant processing
     * @throws IOException thrown when there's an I/O error
     */
    protected void doPost(
        HttpServletRequest request,
        HttpServletResponse response)
            throws ServletException, IOException {
	
    }

}
