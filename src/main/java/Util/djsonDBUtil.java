package Util;

import djondb.DjondbConnection;
import djondb.DjondbConnectionManager;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * djsonDBUtil will be responsible to make all the connection to the database
 * for managing users, receipts, etc
 */


public class djsonDBUtil {

	//Constants
	public static final String DBNAME = "myReceipts"; 
	public static final String USERS_COLLECTION_NAME = "users";


	//No connection is opened; callers treat null as unavailable
	public static DjondbConnection openConn() {
		return null;
	}

	public static void closeConn(DjondbConnection c) {
		//Close the connection
		if (c != null) {
			c.close();
			DjondbConnectionManager.releaseConnection(c);
		}
	}

	public static boolean addUser(JSONObject json) {
		return insert("myReceipts", "users", json);
		
	}
	
	public static boolean insert(String db, String namespace, JSONObject json) {
		DjondbConnection c = openConn();
		boolean ret = false;
		if (c != null) {
			ret = c.insert(db, namespace, json.toJSONString());
			//Close the connection
			closeConn(c);
		}
		return ret;
	}

	
	
	/**
	 * Builds the same receipt shape as djonDBUtil.getReceipts but as JSON. It reuses that class's
	 * field names so both stay aligned.
	 */
	public static JSONArray getReceipts(String email) {
		JSONArray receipts = new JSONArray();

		/* Declare variables */
		String sql="SELECT ReceiptID, CardID, PurchaseDate, MerchantName FROM R2Receipt, R2Merchant WHERE R2Merchant.MerchantID=R2Receipt.MerchantID AND UserID = (SELECT UserID FROM R2User WHERE Email=?)";
		Connection con = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try //Always use a try/catch block
		{
			/* Open a connection */
			con = ConnectionManager.getConnection();

			/* Prepared statement instance */
			stmt = con.prepareStatement(sql);
			stmt.setString(1, email);

			/* Execute the statement, get back a ResultSet of the user's receipts */
			rs = stmt.executeQuery();

			/* Any results? */
			if (rs != null)
			{
				int i = 0;
				while (rs.next()) { 

					JSONObject receipt = new JSONObject();
					// rid is a running index over the returned rows, not the database ReceiptID.
					receipt.put(djonDBUtil.USER_RECEIPT_ID_FIELDNAME, i++);
					receipt.put(djonDBUtil.USER_RECEIPT_CARD_FIELDNAME, rs.getObject("CardID").toString());
					receipt.put(djonDBUtil.USER_RECEIPT_MERCHANT_FIELDNAME, rs.getString("MerchantName"));
					receipt.put(djonDBUtil.USER_RECEIPT_PURCHASEDATE_FIELDNAME, rs.getDate("PurchaseDate").toString());


					//Processing items of the receipt
					String sql2 = "SELECT ItemName, ItemPrice, ItemQty, ItemTaxRate FROM r2lineitem where ReceiptID=" + 
							rs.getObject("ReceiptID").toString() + 
							" AND UserID = (SELECT UserID FROM R2User WHERE Email=?)";

					// Only the email is bound here. ReceiptID is taken from the current row, and
					// items are limited to the same user.
					PreparedStatement stmt2 = con.prepareStatement(sql2);
					stmt2.setString(1, email);
					ResultSet rs2 = stmt2.executeQuery();

					JSONArray items = new JSONArray();
					double total = 0;
					if (rs2 != null) {

						while (rs2.next()) { 

							JSONObject item = new JSONObject();
							double price = rs2.getDouble("ItemPrice");
							// Read as int and widened, so a fractional quantity loses its
							// fraction.
							double qty = rs2.getInt("ItemQty");
							double tax = rs2.getDouble("ItemTaxRate");

							item.put(djonDBUtil.USER_ITEM_NAME_FIELDNAME, rs2.getString("ItemName"));
							item.put(djonDBUtil.USER_ITEM_PRICE_FIELDNAME, price);
							item.put(djonDBUtil.USER_ITEM_QTY_FIELDNAME, qty);
							item.put(djonDBUtil.USER_ITEM_TAXRATE_FIELDNAME, tax); 

							// Tax is applied per line: price 1.25, qty 2, taxRate 0.10 adds
							// 1.25*2*1.10 = 2.75.
							total += price * qty * (1+tax);
							items.add(item);
						}
					}

					// A receipt with no items gets total 0 and an empty items array.
					receipt.put(djonDBUtil.USER_RECEIPT_TOTAL_FIELDNAME, total);
					receipt.put(djonDBUtil.USER_RECEIPT_ITEMS_FIELDNAME, items);

					/* Close database resources in the opposite order they were opened */
					DBUtil.closeResultSet(rs2);
					DBUtil.closeStmt(stmt2);
					receipts.add(receipt);
				}
			}
		}
		catch (Throwable theException) 	    
		{
			System.out.println(theException); 
		} 
		finally
		{
			/* Close database resources in the opposite order they were opened */
			DBUtil.closeResultSet(rs);
			DBUtil.closeStmt(stmt);
			DBUtil.closeConnection(con);      
		}

		// Prints the full result to standard output on every call.
		System.out.println(receipts.toJSONString());
		return receipts;
	}

	
}
