/*
 * Each close method skips null, closes the resource, and prints any SQLException to standard
 * output instead of throwing, so one failed close in a finally block cannot mask an exception
 * already in flight or stop the closes after it.
 */
package Util;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Closes JDBC resources from finally blocks; null is ignored.
 */
public class DBUtil {

	public static void closeResultSet(ResultSet rs) {
		try {
			if (rs != null) rs.close();
		} catch (SQLException e) {
			System.out.println(e);
		}
	}

	public static void closeStmt(Statement stmt) {
		try {
			if (stmt != null) stmt.close();
		} catch (SQLException e) {
			System.out.println(e);
		}
	}

	public static void closeConnection(Connection con) {
		try {
			if (con != null) con.close();
		} catch (SQLException e) {
			System.out.println(e);
		}
	}
}
