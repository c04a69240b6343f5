/*
 * Inserts a new user row from the email, password, fname and lname parameters. It redirects to
 * login.html when a row was inserted and to register.jsp otherwise. The redirect is sent after the
 * finally block, so the statement and connection are closed first.
 */
package requestHandlers;

import Util.ConnectionManager;
import Util.DBUtil;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class registerH implements RequestHandler{
	private final String addSql = "INSERT INTO R2User(Email, Password, FirstName, LastName) VALUES(?, ?, ?, ?)";

	@Override
	public void processRequest(Object user, HttpServletRequest req,
			HttpServletResponse res,Object [] services, Object log) throws ServletException, IOException {
		boolean ret = false;
		Connection con = null;
		PreparedStatement stmt = null;
		try {
			con = ConnectionManager.getConnection();
			stmt = con.prepareStatement(addSql);
			int index = 1;
			stmt.setString(index++, req.getParameter("email"));
			stmt.setString(index++, req.getParameter("password"));
			stmt.setString(index++, req.getParameter("fname"));
			stmt.setString(index++, req.getParameter("lname"));
			// Success means at least one row was inserted; a failed insert throws, and ret stays
			// false.
			ret = stmt.executeUpdate() > 0;
		} catch (Throwable theException) {
			// such as an email already there
			System.out.println(theException);
		} finally {
			DBUtil.closeStmt(stmt);
			DBUtil.closeConnection(con);
		}
		// Any failure, including a missing connection, lands on the registration page.
		if (ret) {
			res.sendRedirect("login.html");
		} else {
			res.sendRedirect("register.jsp");
		}
	}
}
