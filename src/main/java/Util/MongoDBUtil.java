package Util;

import Beans.R2UserBean;

import com.mongodb.BasicDBObject;
import com.mongodb.DB;
import com.mongodb.DBCollection;
import com.mongodb.DBCursor;
import com.mongodb.DBObject;
import com.mongodb.MongoClient;

import java.net.UnknownHostException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

import javax.servlet.http.HttpSession;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * MongoDBUtil will be responsible to make all the connection to the database
 * for managing users, receipts, etc
 */


public class MongoDBUtil {

	//Constants
	public static final String DBNAME = "myReceipts";
	public static final String USERS_COLLECTION_NAME = "users";
	public static final String MERCHANTS_COLLECTION_NAME= "merchants";

	//Constants for Collection users
	public static final String USER_RECEIPTS_FIELDNAME	= "receipts";
	/**
	 * _id is the key MongoDB assigns and indexes itself. These names must match the stored field
	 * names exactly, or queries silently match nothing.
	 */
	public static final String USER_ID_FIELDNAME		= "_id";
	public static final String USER_FNAME_FIELDNAME 	= "fname";
	public static final String USER_LNAME_FIELDNAME 	= "lname";
	public static final String USER_EMAIL_FIELDNAME 	= "email";
	public static final String USER_ADDRESS1_FIELDNAME = "address1";
	public static final String USER_ADDRESS2_FIELDNAME = "address2";
	public static final String USER_CITY_FIELDNAME     = "city";
	public static final String USER_STATE_FIELDNAME    = "state";
	public static final String USER_ZIP_FIELDNAME      = "zipcode";
	public static final String USER_PHONE_FIELDNAME    = "phone";
	public static final String USER_COUNTRY_FIELDNAME  = "country";
	public static final String USER_PASSWORD_FIELDNAME 	= "password";
	
	//Constants for nested array Receipts
	public static final String RECEIPT_ID_FIELDNAME		= "rid";	  
	public static final String RECEIPT_CARD_FIELDNAME		= "card"; 
	public static final String RECEIPT_MERCHANT_FIELDNAME	= "merchantName"; 
	public static final String RECEIPT_PURCHASEDATE_FIELDNAME	= "purchaseDate"; 
	public static final String RECEIPT_TOTAL_FIELDNAME		= "total"; 
	public static final String RECEIPT_IMG_FIELDNAME		= "img"; 
	public static final String RECEIPT_ITEMS_FIELDNAME		= "items"; 

	//Constants for nested array Items
	public static final String ITEM_NAME_FIELDNAME		= "name"; 
	public static final String ITEM_PRICE_FIELDNAME		= "price"; 
	public static final String ITEM_QTY_FIELDNAME		= "qty"; 
	public static final String ITEM_TAXRATE_FIELDNAME		= "taxRate"; 

	//Constants for nested array Cards
	public static final String USER_CARDS_FIELDNAME 	= "cards";	

	//Constants for Collection merchants
	public static final String MERCHANT_NAME_FIELDNAME		= "name"; 
	/**
	 * Merchant documents carry their own "id" field, kept apart from the MongoDB _id.
	 */
	public static final String MERCHANT_ID_FIELDNAME		= "id"; 
	public static final String MERCHANT_CATEGORY_FIELDNAME		= "category"; 
	public static final String MERCHANT_ADDRESS1_FIELDNAME		= "address1"; 
	public static final String MERCHANT_ADDRESS2_FIELDNAME		= "address2"; 
	public static final String MERCHANT_CITY_FIELDNAME		= "city"; 
	public static final String MERCHANT_STATE_FIELDNAME		= "state"; 
	public static final String MERCHANT_ZIP_FIELDNAME		= "zipcode"; 
	public static final String MERCHANT_PHONE_FIELDNAME		= "phone"; 

	public static final String HOST = "localhost";

	/**
	 * This is the default MongoDB port. addUser and openConn both connect to HOST:PORT.
	 */
	public static final int PORT = 27017;

	/**
	 * Insert a document into mongoDB database
	 * @param db DB instance
	 * @param tbName String tbName
	 * @param doc BasicDBObject objects to be inserted
	 */
	public static void addDocument(DB db,String tbName,BasicDBObject doc){
		DBCollection collection = db.getCollection(tbName);
		collection.insert(doc);
	}

	/**
	 * Insert a user document into the users collection
	 * @param doc BasicDBObject user to be inserted
	 * @return true if the user was inserted
	 */
	public static boolean addUser(BasicDBObject doc) {
		// Stays false unless the insert returns without throwing. Callers learn only success or
		// failure, never the cause.
		boolean ret = false;
		//Open the connection to MongoDB
		MongoClient mongoClient = null;
		try {
			mongoClient = new MongoClient(HOST, PORT);
			DB db = mongoClient.getDB(DBNAME);
			addDocument(db, USERS_COLLECTION_NAME, doc);
			ret = true;
		} catch (UnknownHostException e) {
			e.printStackTrace();
		} catch (Throwable e) {
			//Any other failure leaves ret as false
		} finally {
			closeConn(mongoClient);
		}
		return ret;
	}

	/**
	 * The caller owns the returned client and must hand it to closeConn when finished.
	 */
	public static MongoClient openConn() throws UnknownHostException {
		return new MongoClient(HOST, PORT);
	}

	/**
	 * Null is ignored, so this can run in a finally block even when openConn threw.
	 */
	public static void closeConn(MongoClient c) {
		//Close the connection
		if (c != null) {
			c.close();
		}
	}

	/**
	 * Finds the logged-in user's document by the email in the "currentSessionUser" bean. Returns
	 * null when there is no session, no bean or no match. c must be non-null.
	 */
	public static DBObject getCurrentUser(	HttpSession session, 
			MongoClient c) {

		DB db = c.getDB(DBNAME);
		DBObject user = null;

		//get user email from current session to find user in DB 
		if (session != null) {
			R2UserBean userbean = 
					(R2UserBean)session.getAttribute("currentSessionUser");

			if (userbean != null) {
				BasicDBObject searchQuery = new BasicDBObject();
				searchQuery.put(USER_EMAIL_FIELDNAME, userbean.getEmail());

				DBCollection users = db.getCollection(USERS_COLLECTION_NAME);
				DBCursor cursor = users.find(searchQuery);					
				// If several documents share the email, only the first one the cursor yields is
				// returned.
				if (cursor.hasNext()) {
					user = cursor.next();
				}
			}
		}
		return user;
	}

	/**
	 * Maps a merchant name to its category. Falls back to the name itself when c is null or no
	 * merchant matches.
	 */
	public static String getMerchantType(MongoClient c, String MerchantName) {

		String ret = MerchantName;

		if (c != null) {
			DB db = c.getDB(DBNAME);
			if (db != null) {
				DBCollection merchants = db.getCollection(MERCHANTS_COLLECTION_NAME);
				BasicDBObject searchQuery = new BasicDBObject();
				searchQuery.put(MERCHANT_NAME_FIELDNAME, MerchantName);

				DBCursor cursor = merchants.find(searchQuery);	
				if (cursor.hasNext()) {
					DBObject merchant = cursor.next();
					// get returns null for a missing key, so a matching merchant without a
					// category throws here.
					ret = merchant.get(MERCHANT_CATEGORY_FIELDNAME).toString();
				}
			}
		}
		return ret;
	}

	//input("2012-01-01"): get Year 2012
	public static int getYear(String date) {
		// Expects yyyy-MM-dd. Shorter strings throw StringIndexOutOfBoundsException, and
		// non-digits throw NumberFormatException.
		return Integer.parseInt(date.substring(0, 4));
	}

	//input("2012-01-01"): get Month 1
	public static int getMonth(String date) {			
		// Characters 5-6 hold the month, and parseInt drops the leading zero: "01" gives 1.
		return Integer.parseInt(date.substring(5,7));
	}
	
	/**
	 * Reads every merchant with its category name from MySQL, using the same keys as the merchants
	 * collection. On any error it prints the error and returns the rows collected so far, possibly
	 * none.
	 */
	public static JSONArray getMerchants() {
	      
	    JSONArray merchants = new JSONArray();
	      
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
	    	  
	    	  JSONObject merchant = new JSONObject();
	    	  
	        // toString throws on a NULL column, which ends the loop; merchants already added are
	        // kept.
	        merchant.put("id",rs.getObject("MerchantID").toString());
	        merchant.put("name",rs.getObject("MerchantName").toString());
	        merchant.put("category",rs.getObject("CategoryName").toString());
	        merchant.put("address1",rs.getObject("Address1").toString());
	        merchant.put("address2",rs.getObject("Address2").toString());
	        merchant.put("city",rs.getObject("City").toString());
	        merchant.put("state",rs.getObject("State").toString());
	        merchant.put("zipcode",rs.getObject("Zip").toString());
	        merchant.put("phone",rs.getObject("Phone").toString());
	        
	        merchants.add(merchant);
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
	      // Reached even when opening failed, so rs, stmt or con may still be null here.
	      DBUtil.closeStmt(stmt);
	      DBUtil.closeConnection(con);      
	    }

	    // Prints the whole array to standard output on every call.
	    System.out.println(merchants.toJSONString());
	    return merchants;
	    
	  }

	  /**
	   * Used for code testing the class.
	   * @param args
	   */
	  public static void main(String[] args) 
	  {
	    getMerchants();
	  }
	
}
