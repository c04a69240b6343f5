/*
 * Checks a login against the R2User table by email and password, using a prepared statement on a
 * new connection from ConnectionManager, and returns an R2UserBean. The bean is marked valid only
 * when a row matches, so callers test isValid() rather than null. The result set, statement and
 * connection are closed in reverse order of opening in the finally block, and DBUtil absorbs any
 * close errors there; an SQLException from connecting or querying still reaches the caller.
 */
package DAOs;

import Beans.R2UserBean;
import Beans.R2UserPassBean;

import Util.ConnectionManager;
import Util.DBUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class R2UserDAO {

	private static final String loginSql = "SELECT UserID, Email, FirstName, LastName FROM R2User WHERE Email=? AND Password=?";

	/**
	 * Returns the user with this email and password, valid; or an invalid bean when none matches.
	 */
	public static R2UserBean login(R2UserPassBean userpass) throws SQLException {
		R2UserBean userbean = new R2UserBean();
		Connection con = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			con = ConnectionManager.getConnection();
			stmt = con.prepareStatement(loginSql);
			stmt.setString(1, userpass.getUserName());
			stmt.setString(2, userpass.getPassword());
			rs = stmt.executeQuery();
			if (rs.next()) {
				userbean.setUserID(rs.getInt("UserID"));
				userbean.setEmail(rs.getString("Email"));
				// The password is copied from the login input rather than read back from the row,
				// since the query does not select it.
				userbean.setPassword(userpass.getPassword());
				userbean.setFirstName(rs.getString("FirstName"));
				userbean.setLastName(rs.getString("LastName"));
				userbean.setValid(true);
			}
		} finally {
			DBUtil.closeResultSet(rs);
			DBUtil.closeStmt(stmt);
			DBUtil.closeConnection(con);
		}
		return userbean;
	}
}
