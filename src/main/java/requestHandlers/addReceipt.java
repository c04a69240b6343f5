/*
 * Creates a receipt row for the logged-in user and replies with JSON {"ret": true|false}. It first
 * reads the user's highest ReceiptID, then inserts the new receipt with that value plus one, both
 * on one connection. Every exit path, including caught errors, reaches the finally block that
 * closes resources and writes the reply.
 */
package requestHandlers;

import Beans.R2UserBean;

import Util.ConnectionManager;
import Util.DBUtil;

import java.io.IOException;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.json.JSONObject;

public class addReceipt implements RequestHandler
{
    private final String addSql = "INSERT INTO R2Receipt(ReceiptID, UserID, CardID, MerchantID, PurchaseDate) VALUES(?, ?, ?, ?, ?)";
    /**
     * Finds the user's row by the session email, so receipt ids are numbered per user rather than
     * across the table.
     */
    private final String getMaxReceiptIDSql = "SELECT MAX(ReceiptID) AS id FROM R2Receipt WHERE UserID = (SELECT UserID FROM R2User WHERE Email=?)";
    
	public void processRequest ( Object user, 
            HttpServletRequest request, 
            HttpServletResponse response, 
            Object[] args,
            Object log) throws ServletException, IOException
    {
		PrintWriter out = response.getWriter();
		JSONObject	ret = new JSONObject();
		Connection con = null;
		PreparedStatement stmt = null;
		PreparedStatement stmt2 = null;
		ResultSet rs = null;
		ret.put("ret", false);
		
		try
		{
			String cardID = request.getParameter("card");
			// parseInt(null) for a missing merchant also throws NumberFormatException, handled by
			// the matching catch below.
			int merchantID = Integer.parseInt(request.getParameter("merchant"));
			String purchaseDate = request.getParameter("purchaseDate");
			
			System.out.println("cardID = " + cardID);
			System.out.println("merchantID = " + merchantID);
			System.out.println("purchaseDate = " + purchaseDate);
			
			HttpSession session = request.getSession(false);
			if (session != null)
			{
			    R2UserBean userbean = (R2UserBean) 
			        session.getAttribute("currentSessionUser");
			    if (userbean != null)
			    {
					con = ConnectionManager.getConnection();
					stmt = con.prepareStatement(getMaxReceiptIDSql);
					stmt.setString(1, userbean.getEmail());
					rs = stmt.executeQuery();
					if (rs.first()) 
					{
						// MAX over no rows yields SQL NULL, which getInt reads as 0, so a first
						// receipt gets id 1; a user whose highest id is 4 gets 5.
						int id = rs.getInt(1) +1;
						System.out.println("id = " + id);
			    		int index = 1;
			    		
			    		stmt2 = con.prepareStatement(addSql);
			    		stmt2.setInt(index++, id);
			    		stmt2.setInt(index++, userbean.getUserID());
			    		stmt2.setString(index++, cardID);
			    		stmt2.setInt(index++, merchantID);
			    		stmt2.setString(index++, purchaseDate);
			    		if (stmt2.executeUpdate() > 0) {
			    			ret.put("ret",true);
			    		}
			    		
					}
			    }
			}

		}
		catch (NullPointerException npe) 
		{
		 	System.err.println(npe);
		 	// These returns do not skip finally, so the client still receives {"ret":false}.
		 	return;
		} 
		catch (java.lang.NumberFormatException nfe)
		{
		 	System.err.println(nfe);
		 	return;
		 }
		catch (Throwable theException) 	
		 {
			System.out.println(theException);
			return;
		 }
		finally
		{
		    DBUtil.closeResultSet(rs);
		    DBUtil.closeStmt(stmt);
		    DBUtil.closeStmt(stmt2);
			DBUtil.closeConnection(con);
			// Printing inside finally guarantees exactly one JSON reply whether the insert
			// succeeded, failed or threw.
			out.print(ret);
			out.close();
		}
		
    }
}
