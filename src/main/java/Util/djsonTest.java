/*
 * A manual check of the djondb driver: it finds a user by email and id, prints each match and that
 * user's receipts, adds an empty receipt to the array, and writes the whole user document back
 * with update. It then prints the receipts array again.
 */
package Util;

import djondb.BSONArrayObj;
import djondb.BSONObj;
import djondb.DjondbConnection;
import djondb.DjondbConnectionManager;
import djondb.LibraryException;
import djondb.Loader;

public class djsonTest {

	public static void main(String[] arg) {

		try {
			// This runs first, so the driver is loaded before getConnection is called.
			Loader.initialize();
			DjondbConnection c = DjondbConnectionManager.getConnection("localhost");
			if ( c.open() )
			{
				BSONArrayObj res = c.find("myReceipts", "users", "$'email' == 'sample.user@mail.example' and $'_id' == 'dddac36a-ac7b-4d85-beb5-bc5c94b3a888'");
				for(int x = 0; x < res.length(); x++)
				{
					BSONObj user = res.get(x);
					System.out.println("User fname: " + user.getString("_id"));
				}
				
				BSONObj obj = res.get(0);
				BSONArrayObj receipts = obj.getBSONArray("receipts");
				for(int i = 0; i < receipts.length(); i++) {
					BSONObj receipt = receipts.get(i);
					System.out.println(receipt.toChar());
				}
				
				BSONObj receipt = new BSONObj();
			    // The new rid is the receipt count before the append, so with three existing
			    // receipts it becomes 3.
			    receipt.add("rid", receipts.length());
			    receipt.add("merchantName", "Walmart");
			    receipt.add("purchaseDate", "2012-01-05");
			    receipt.add("card", "20001001003");
			    receipt.add("items", new BSONArrayObj());
			    receipt.add("img", "./receiptsImgs/no_photo.jpg");
			    receipt.add("total", 0.0);
			    receipts.add(receipt);
			    
			    // The complete user document, including the grown receipts array, is passed back
			    // to update.
			    c.update("myReceipts", "users", obj);
			    
			    System.out.println("-------------------------------------------------");
			    
			    obj = res.get(0);
				receipts = obj.getBSONArray("receipts");
				for(int i = 0; i < receipts.length(); i++) {
					receipt = receipts.get(i);
					System.out.println(receipt.toChar());
				}
			    
			    
			    
				// This runs only when open() succeeded; the connection is given back to the
				// manager here.
				DjondbConnectionManager.releaseConnection(c);
			}

		} catch (LibraryException e) {
			e.printStackTrace();
		}
	}
}
