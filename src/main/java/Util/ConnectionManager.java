/*
 * Opens a new JDBC connection on each call, using the URL and credentials in GlobalInfo; the
 * caller must close it.
 */
package Util;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

public class ConnectionManager {

	public static Connection getConnection() throws SQLException {
		return DriverManager.getConnection(GlobalInfo.url, GlobalInfo.db_username, GlobalInfo.db_password);
	}
}
