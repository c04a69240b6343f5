/*
 * Inserts one line item into R2LineItem for the logged-in user and writes a JSON object whose
 * "ret" field tells whether a row was written. Numeric parameters are parsed first with -1 for
 * missing or empty values, checked, and only then is a database connection opened. Any failure
 * leaves "ret" false.
 */
package requestHandlers;

import Beans.R2UserBean;

import Util.ConnectionManager;
import Util.DBUtil;

import java.io.IOException;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.PreparedStatement;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.json.JSONObject;

public class addItem implements RequestHandler
{
    /**
     * Six placeholders, bound in column order; UserID comes from the session, not the request.
     */
    private final String addSql = "INSERT INTO R2LineItem(ReceiptID, ItemName, ItemPrice, ItemQty, ItemTaxRate, UserID) VALUES(?, ?, ?, ?, ?, ?)";
    
	public void processRequest ( Object targetObj, 
            HttpServletRequest request, 
            HttpServletResponse response, 
            Object[] args,
            Object log) throws ServletException, IOException
    {
		PrintWriter out = response.getWriter();
		JSONObject	ret = new JSONObject();
		Connection con = null;
		PreparedStatement stmt = null;
		ret.put("ret", false);
		
		// Missing or empty numbers become -1 so the check below rejects them; a non-numeric value
		// throws NumberFormatException here, outside the try, and no JSON is written.
		int rid = (request.getParameter("rid") != null && !request.getParameter("rid").equals("")) ? Integer.parseInt(request.getParameter("rid")) : -1;
		String itemName = request.getParameter("name");
		double itemPrice = (request.getParameter("price") != null && !request.getParameter("price").equals("")) ? Double.parseDouble(request.getParameter("price")) : -1;
		int qty = (request.getParameter("qty") != null && !request.getParameter("qty").equals("")) ? Integer.parseInt(request.getParameter("qty")) : -1;		
		double taxRate = (request.getParameter("taxRate") != null && !request.getParameter("taxRate").equals("")) ? Double.parseDouble(request.getParameter("taxRate")) : -1;
		
		System.out.println("rid = " + rid);
		System.out.println("itemName = " + itemName);
		System.out.println("itemPrice = " + itemPrice);
		System.out.println("taxRate = " + taxRate);
		System.out.println("Qty = " + qty);
		
		// Price, receipt id and quantity must be positive, tax rate may be zero, name must be
		// non-empty. Example: rid=7, price=2.50, qty=3, taxRate empty gives taxRate -1 and an
		// immediate {"ret":false}.
		if (!(itemPrice > 0 && rid > 0 && qty > 0 && taxRate >= 0 && itemName != null && !itemName.equals("")))
		{
			out.print(ret);
			out.close();
			return;
		}
		
		try
		{
			// false means no session is created; without an existing session and user bean,
			// nothing is inserted and "ret" stays false.
			HttpSession session = request.getSession(false);
			if (session != null)
			{
			    R2UserBean userbean = (R2UserBean) 
			        session.getAttribute("currentSessionUser");
			    if (userbean != null)
			    {
					con = ConnectionManager.getConnection();
		    		stmt = con.prepareStatement(addSql);
		    		int index = 1;
		    		stmt.setInt(index++, rid);
		    		stmt.setString(index++, itemName);
		    		stmt.setDouble(index++, itemPrice);
		    		stmt.setInt(index++, qty);
		    		stmt.setDouble(index++, taxRate);
		    		stmt.setInt(index++, userbean.getUserID());
		    		// executeUpdate returns the affected row count, so any positive count marks
		    		// success.
		    		if (stmt.executeUpdate() > 0) {
		    			ret.put("ret",true);
		    		}
			    }
			}

		}
		catch (Throwable theException) 	{
			System.out.println(theException);
		}
		finally
		{
		    DBUtil.closeStmt(stmt);
			DBUtil.closeConnection(con);
		}
		
		// Written after finally has closed the statement and connection.
		out.print(ret);
		out.close();
    }
}
