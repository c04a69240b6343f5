/*
 * Gives servlet code static access to receipt data kept in a djondb store and in SQL tables.
 * Document work needs a djondb connection: openConn returns an opened one or null, and closeConn
 * both closes it and releases it to the manager. insert and addUser open and close their own
 * connection, while getCurrentUser and getMerchantType use one the caller passes in and leave
 * closing to the caller. Values go into quoted djondb filter strings only after isFilterLiteral
 * accepts them. getReceipts and getMerchants read SQL tables through ConnectionManager, turn each
 * row into a BSONObj keyed by the field-name constants, and print the result before returning it.
 */
package Util;

import Beans.R2UserBean;

import djondb.BSONArrayObj;
import djondb.BSONObj;
import djondb.DjondbConnection;
import djondb.DjondbConnectionManager;
import djondb.LibraryException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

import javax.servlet.http.HttpSession;

import org.json.simple.JSONObject;

/**
 * djonDBUtil will be responsible to make all the connection to the database
 * for managing users, receipts, etc
 */


public class djonDBUtil {

	//Constants
	public static final String DBNAME = "myReceipts"; 
	/**
	 * These are collections inside DBNAME: getCurrentUser searches users and getMerchantType
	 * searches merchants.
	 */
	public static final String USERS_COLLECTION_NAME = "users";
	public static final String MERCHANTS_COLLECTION_NAME= "merchants";

	//Constants for Collection users
	public static final String USER_RECEIPTS_FIELDNAME	= "receipts";

	//Constants for nested array Receipts
	public static final String USER_RECEIPT_ID_FIELDNAME		= "rid";	  
	/**
	 * These are the keys of each element in a user's receipts array; getReceipts sets all of them
	 * except img.
	 */
	public static final String USER_RECEIPT_CARD_FIELDNAME		= "card"; 
	public static final String USER_RECEIPT_MERCHANT_FIELDNAME	= "merchantName"; 
	public static final String USER_RECEIPT_PURCHASEDATE_FIELDNAME	= "purchaseDate"; 
	public static final String USER_RECEIPT_TOTAL_FIELDNAME		= "total"; 
	public static final String USER_RECEIPT_IMG_FIELDNAME		= "img"; 
	public static final String USER_RECEIPT_ITEMS_FIELDNAME		= "items";

	//Constants for nested array Items
	public static final String USER_ITEM_NAME_FIELDNAME		= "name"; 
	/**
	 * These are the keys of each line item in a receipt's items array, as written by getReceipts.
	 */
	public static final String USER_ITEM_PRICE_FIELDNAME		= "price"; 
	public static final String USER_ITEM_QTY_FIELDNAME		= "qty"; 
	public static final String USER_ITEM_TAXRATE_FIELDNAME		= "taxRate"; 

	//Constants for nested array Cards
	public static final String USER_CARDS_FIELDNAME 	= "cards";	



	//Constants for Collection merchants
	public static final String MERCHANT_NAME_FIELDNAME		= "name"; 
	/**
	 * These are the keys of merchant documents; getMerchants sets all nine from SQL columns and
	 * getMerchantType reads category.
	 */
	public static final String MERCHANT_ID_FIELDNAME		= "id"; 
	public static final String MERCHANT_CATEGORY_FIELDNAME		= "category"; 
	public static final String MERCHANT_ADDRESS1_FIELDNAME		= "address1"; 
	public static final String MERCHANT_ADDRESS2_FIELDNAME		= "address2"; 
	public static final String MERCHANT_CITY_FIELDNAME		= "city"; 
	public static final String MERCHANT_STATE_FIELDNAME		= "state"; 
	public static final String MERCHANT_ZIP_FIELDNAME		= "zipcode"; 
	public static final String MERCHANT_PHONE_FIELDNAME		= "phone"; 


	/**
	 * The connection comes from the manager for localhost and is returned only if open() succeeds,
	 * so callers must check for null.
	 */
	public static DjondbConnection openConn() {
		DjondbConnection c = DjondbConnectionManager.getConnection("localhost");
		if (c.open()) {
			return c;
		}
		// A connection that failed to open is still given back to the manager, so it is not left
		// checked out.
		DjondbConnectionManager.releaseConnection(c);
		return null;
	}

	public static void closeConn(DjondbConnection c) {
		//Close the connection
		if (c != null) {
			// The connection is closed first and then released, matching the release that openConn
			// does on failure.
			c.close();
			DjondbConnectionManager.releaseConnection(c);
		}
	}

	public static boolean addUser(JSONObject json) {
		return insert("myReceipts", "users", json);

	}

	public static boolean insert(String db, String namespace, JSONObject json) {
		// Each insert opens and closes its own connection; it returns false without trying to
		// write when no connection could be opened.
		DjondbConnection c = openConn();
		boolean ret = false;
		if (c != null) {
			// The document is sent as JSON text, and the driver's result becomes the return value.
			ret = c.insert(db, namespace, json.toJSONString());
			//Close the connection
			closeConn(c);
		}
		return ret;
	}

	public static BSONObj getCurrentUser(HttpSession session, 
			DjondbConnection c) {

		BSONObj user = null;

		//get user email from current session to find user in DB 
		if (session != null) {
			R2UserBean userbean = 
					(R2UserBean)session.getAttribute("currentSessionUser");

			// Both values are placed between single quotes in the filter; if either fails the
			// check, no query runs and null is returned.
			if (userbean != null
					&& isFilterLiteral(userbean.getEmail())
					&& isFilterLiteral(String.valueOf(userbean.getDocID()))) {
				StringBuilder sb = new StringBuilder();
				sb.append("$'email' == '").append(userbean.getEmail()).append("'");
				sb.append(" and $'_id' == '").append(userbean.getDocID()).append("'");
				BSONArrayObj userArr = c.find(DBNAME, USERS_COLLECTION_NAME, sb.toString());					
				if (userArr != null) {
					// Only the first matching document is returned.
					user = userArr.get(0);
				}
			}
		}
		return user;
	}

	public static String getMerchantType(DjondbConnection c, String MerchantName) {

		String ret = MerchantName;

		// If there is no connection, or the name fails the filter check, the merchant name itself
		// is returned unchanged.
		if (c != null && isFilterLiteral(MerchantName)) {
			BSONArrayObj merchants = c.find(DBNAME, MERCHANTS_COLLECTION_NAME, "$'name' == '" + MerchantName + "'");
			BSONObj merchant = merchants.get(0);
			if (merchant != null) {
				// When a merchant matches, its category replaces the default of returning the
				// merchant name.
				ret = merchant.getString(MERCHANT_CATEGORY_FIELDNAME);
			}
		}
		return ret;
	}

	//A value placed inside a quoted filter string must not end or escape the quotes
	private static boolean isFilterLiteral(String value) {
		// A null value counts as not literal, so callers need no separate null check.
		return value != null && value.indexOf('\'') < 0 && value.indexOf('\\') < 0;
	}

	//input("2012-01-01"): get Year 2012
	public static int getYear(String date) {
		// Expects the yyyy-MM-dd layout: text shorter than the slice throws
		// StringIndexOutOfBoundsException, and non-digits throw NumberFormatException.
		return Integer.parseInt(date.substring(0, 4));
	}

	//input("2012-01-01"): get Month 1
	public static int getMonth(String date) {			
		return Integer.parseInt(date.substring(5,7));
	}
	public static BSONArrayObj getReceipts(String email) {
		BSONArrayObj receipts = new BSONArrayObj();

		/* Declare variables */
		String sql="SELECT ReceiptID, CardID, PurchaseDate, MerchantName FROM r2receipt, r2merchant WHERE r2merchant.MerchantID=r2receipt.MerchantID AND UserID = (SELECT UserID FROM r2user WHERE Email=?)";
		Connection con = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try //Always use a try/catch block
		{
			/* Open a connection */
			con = ConnectionManager.getConnection();

			/* Prepared statement instance */
			stmt = con.prepareStatement(sql);
			// The email is bound as a parameter, so the same user filter applies to both queries.
			stmt.setString(1, email);

			/* Execute the statement, get back a ResultSet of the user's receipts */
			rs = stmt.executeQuery();

			/* Any results? */
			if (rs != null)
			{
				int i = 0;
				while (rs.next()) { 

					BSONObj receipt = new BSONObj();
					// rid is a running counter in result-set order (0, 1, 2 …), not the SQL
					// ReceiptID.
					receipt.add(USER_RECEIPT_ID_FIELDNAME, i++);
					receipt.add(USER_RECEIPT_CARD_FIELDNAME, rs.getObject("CardID").toString());
					receipt.add(USER_RECEIPT_MERCHANT_FIELDNAME, rs.getString("MerchantName"));
					receipt.add(USER_RECEIPT_PURCHASEDATE_FIELDNAME, rs.getDate("PurchaseDate").toString());


					//Processing items of the receipt
					String sql2 = "SELECT ItemName, ItemPrice, ItemQty, ItemTaxRate FROM r2lineitem where ReceiptID=" + 
							rs.getObject("ReceiptID").toString() + 
							" AND UserID = (SELECT UserID FROM r2user WHERE Email=?)";

					// One extra query runs per receipt to load its line items, again limited to
					// the same user.
					PreparedStatement stmt2 = con.prepareStatement(sql2);
					stmt2.setString(1, email);
					ResultSet rs2 = stmt2.executeQuery();

					BSONArrayObj items = new BSONArrayObj();
					double total = 0;
					if (rs2 != null) {

						while (rs2.next()) { 

							BSONObj item = new BSONObj();
							double price = rs2.getDouble("ItemPrice");
							// The quantity is read as an int and stored as a double.
							double qty = rs2.getInt("ItemQty");
							double tax = rs2.getDouble("ItemTaxRate");

							item.add(USER_ITEM_NAME_FIELDNAME, rs2.getString("ItemName"));
							item.add(USER_ITEM_PRICE_FIELDNAME, price);
							item.add(USER_ITEM_QTY_FIELDNAME, qty);
							item.add(USER_ITEM_TAXRATE_FIELDNAME, tax); 

							// Each item adds price × qty × (1 + tax); for example 2.50 × 2 × 1.08
							// adds 5.40. The total is stored without rounding.
							total += price * qty * (1+tax);
							items.add(item);
						}
					}

					receipt.add(USER_RECEIPT_TOTAL_FIELDNAME, total);
					receipt.add(USER_RECEIPT_ITEMS_FIELDNAME, items);

					/* Close database resources in the opposite order they were opened */
					DBUtil.closeResultSet(rs2);
					// The item query's resources are closed for each receipt before the next row
					// is read.
					DBUtil.closeStmt(stmt2);
					receipts.add(receipt);
				}
			}
		}
		catch (Throwable theException) 	    
		{
			// Any failure is only printed, and the receipts built so far are still returned.
			System.out.println(theException); 
		} 
		finally
		{
			/* Close database resources in the opposite order they were opened */
			DBUtil.closeResultSet(rs);
			DBUtil.closeStmt(stmt);
			DBUtil.closeConnection(con);      
		}

		// The whole array is printed before it is returned.
		System.out.println(receipts.toChar());
		return receipts;
	}

	public static BSONArrayObj getMerchants() {

		BSONArrayObj merchants = new BSONArrayObj();

		/* Declare variables */
		String sql="SELECT MerchantID, MerchantName, CategoryName, Address1, Address2, City, State, Zip, Phone FROM r2merchant, r2category WHERE r2merchant.CategoryID=r2category.CategoryID";
		Connection con = null;
		Statement stmt = null;
		ResultSet rs = null;

		try //Always use a try/catch block
		{
			/* Open a connection */
			con = ConnectionManager.getConnection();

			/* Statement instance */
			stmt = con.createStatement();

			/* Execute the statement, get back a ResultSet of all merchants */
			rs = stmt.executeQuery(sql);

			/* Any results? */
			if (rs != null) 
			{
				while (rs.next()) { 

					BSONObj merchant = new BSONObj();

					// Every column is turned into text with toString, so the merchant's id is also
					// stored as a string.
					merchant.add(MERCHANT_ID_FIELDNAME, rs.getObject("MerchantID").toString());
					merchant.add(MERCHANT_NAME_FIELDNAME, rs.getObject("MerchantName").toString());
					merchant.add(MERCHANT_CATEGORY_FIELDNAME, rs.getObject("CategoryName").toString());
					merchant.add(MERCHANT_ADDRESS1_FIELDNAME, rs.getObject("Address1").toString());
					merchant.add(MERCHANT_ADDRESS2_FIELDNAME, rs.getObject("Address2").toString());
					merchant.add(MERCHANT_CITY_FIELDNAME, rs.getObject("City").toString());
					merchant.add(MERCHANT_STATE_FIELDNAME, rs.getObject("State").toString());
					merchant.add(MERCHANT_ZIP_FIELDNAME, rs.getObject("Zip").toString());
					merchant.add(MERCHANT_PHONE_FIELDNAME, rs.getObject("Phone").toString());

					merchants.add(merchant);
				}
			}
		}
		catch (Throwable theException) 	    
		{
			// On failure the error is printed, and the merchants collected so far are returned.
			System.out.println(theException); 
		} 
		finally
		{
			/* Close database resources in the opposite order they were opened */
			DBUtil.closeResultSet(rs);
			DBUtil.closeStmt(stmt);
			DBUtil.closeConnection(con);      
		}

		System.out.println(merchants.toChar());
		return merchants;

	}

	/**
	 * Used for code testing the class.
	 * @param args
	 * @throws LibraryException 
	 */
	public static void main(String[] args) throws LibraryException 
	{
		// The result is discarded; the method's own printout is the visible output.
		getMerchants();
	}

	public static double round(double value, int places) {
		// A negative number of places throws.
		if (places < 0) throw new IllegalArgumentException();

		long factor = (long) Math.pow(10, places);
		value = value * factor;
		// Scales, rounds to a long, then scales back; for example round(1.2345, 2) gives 123.45,
		// which rounds to 123 and becomes 1.23.
		long tmp = Math.round(value);
		return (double) tmp / factor;
	}
}
