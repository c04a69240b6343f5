/*
 * Lists the card ids of the logged-in user as JSON, looking the user up by the email stored in the
 * session bean. The reply has a "ret" flag and a "cards" array of strings; resources are closed
 * and the reply written in finally.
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

import org.json.JSONArray;
import org.json.JSONObject;

public class getCards implements RequestHandler
{
    private final String sql = "SELECT CardID FROM R2Card WHERE UserID = (SELECT UserID FROM R2User WHERE Email=?)";
    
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
		ResultSet rs = null;
		ret.put("ret", false);
		JSONArray arr = new JSONArray();
		
		try
		{
			HttpSession session = request.getSession(false);
			if (session != null)
			{
			    R2UserBean userbean = (R2UserBean) 
			        session.getAttribute("currentSessionUser");
			    if (userbean != null)
			    {
					con = ConnectionManager.getConnection();
					stmt = con.prepareStatement(sql);
					stmt.setString(1, userbean.getEmail());
					rs = stmt.executeQuery();
					// "ret" becomes true once the query ran, even when the user has no cards and
					// the array is empty.
					if (rs != null) 
					{
						while (rs.next()) {
							// Each CardID is converted with toString, so every element is a string
							// whatever the column type.
							arr.put(rs.getObject(1).toString());
						}
						ret.put("ret", true);
					}
			    }
			}
			// Added even without a session, giving {"ret":false,"cards":[]}; an exception thrown
			// before this line leaves "cards" out.
			ret.put("cards", arr);
		}
		catch (Throwable theException) 	{
			System.out.println(theException);
		}
		finally
		{
		    DBUtil.closeResultSet(rs);
		    DBUtil.closeStmt(stmt);
			DBUtil.closeConnection(con);
			out.print(ret);
			out.close();
		}
		
    }
}
