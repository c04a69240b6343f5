/*
 * Returns JSON listing the distinct years in which the session user has receipts, newest first.
 * The "years" key is present only when the query ran. The "ret" flag is left false, and the object
 * is printed in the finally block even after an error.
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

public class getRecordYears implements RequestHandler{

	/**
	 * Filters by the numeric user id, unlike the handlers here that filter by email.
	 */
	private String sql = "SELECT DISTINCT Year(purchasedate) AS year FROM r2receipt WHERE userid=? ORDER BY year DESC";
	
	@Override
	public void processRequest(Object user, HttpServletRequest req, HttpServletResponse res, Object [] services, Object log) throws ServletException, IOException {
		PrintWriter out = res.getWriter();
		
		JSONObject ret = new JSONObject();
		Connection con = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
	
		ret.put("ret", false);
		
		JSONArray years = new JSONArray();
		
		try {
			HttpSession session = req.getSession(false);
			if(session!=null) {
				R2UserBean userbean = (R2UserBean)session.getAttribute("currentSessionUser");
				if(userbean!=null) {
					con = ConnectionManager.getConnection();
					int index = 1;
					stmt = con.prepareStatement(sql);
					// The user id fills the single placeholder at index 1.
					stmt.setInt(index++, userbean.getUserID());
					
					// Logs the statement text; what this shows depends on the JDBC driver's
					// toString.
					System.out.println("sql = " + stmt.toString());
					
					rs = stmt.executeQuery();
					if(rs!=null) {
						while(rs.next()){
							// Each row contributes one int, so the array holds plain numbers such
							// as [2024, 2023].
							int y = rs.getInt("year");
							years.put(y);
						}
						ret.put("years", years);
					}
				}
			}
		} catch(Throwable theException) {
			System.out.println(theException);
		} finally {
			System.out.println("ret json:");
			System.out.println(ret);
			
			DBUtil.closeResultSet(rs);
			DBUtil.closeStmt(stmt);
			DBUtil.closeConnection(con);
			
			out.print(ret);
			out.close();
		}
	}
}
