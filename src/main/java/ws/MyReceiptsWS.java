/*
 * Web-service methods that add receipts and line items to a user's document in the djondb
 * "myReceipts"/"users" collection, each returning a JSON string. Both methods find the user with
 * an email filter and then rescan the results for an exact email match. They change the embedded
 * "receipts" array in memory and write the whole user document back with update. Each call opens
 * its own connection and closes it in finally, including on early returns and exceptions. On an
 * exception the result carries the exception message under "msg".
 */
package ws;

import Util.djonDBUtil;

import djondb.BSONArrayObj;
import djondb.BSONObj;
import djondb.DjondbConnection;

import org.json.JSONObject;

public class MyReceiptsWS {
    
    public MyReceiptsWS() {
    }   
    
    public String addReceipt(String User, String Card, String Merchant, String PurchaseDate ){
        JSONObject ret = new JSONObject();
        DjondbConnection c = null;
        
        try {
            c = djonDBUtil.openConn();
            StringBuilder sb = new StringBuilder();
            sb.append("$'email' == '").append(User).append("'");
            BSONArrayObj userArr = c.find("myReceipts", "users", sb.toString());
            BSONObj userDoc = null;
            // The rescan keeps only a document whose "email" equals User exactly, and it takes the
            // first such document.
            if (userArr != null && User != null){
                for (int u=0; u<userArr.length(); u++){
                    BSONObj doc = userArr.get(u);
                    if (doc != null && User.equals(doc.getString("email"))){
                        userDoc = doc;
                        break;
                    }
                }
            }
            // If no user matches, "ret" is never set and the method returns "{}".
            if (userDoc != null){
                BSONArrayObj receipts = userDoc.getBSONArray("receipts");
                BSONObj receipt = new BSONObj();
                
                // the receipt id is its position in the user's receipt list
                int id = receipts.length();
                System.err.println("rid = " + id);
                receipt.add("rid", id);
                
                receipt.add("merchantName", Merchant);
                receipt.add("purchaseDate", PurchaseDate);
                receipt.add("card", Card);
                receipt.add("items", new BSONArrayObj());
                
                // where uploadFile saves this receipt's image
                receipt.add("img", "./receiptImgs/" + userDoc.getString("_id") + "/" + id + ".jpg");
                // A new receipt starts with a total of 0.0, and addItem adds each item's taxed
                // subtotal to it.
                receipt.add("total", 0.0);

                receipts.add(receipt);
                // Appending to the embedded array changes only the in-memory document. It is
                // stored only when the whole user document is written back here.
                c.update("myReceipts", "users", userDoc);
                ret.put("ret", true);
            }
        } catch (Throwable theException) {
            System.out.println(theException);
            ret.put("msg", theException.getMessage());
        } finally {
            djonDBUtil.closeConn(c);
        }
        return ret.toString();
    }


    public String addItem(int ReceiptID, 
                        String User, 
                        String itemName, 
                        double itemPrice, 
                        int qty, 
                        double taxRate ){
        JSONObject ret = new JSONObject();
        // The default is false, so every early return below reports {"ret":false} with no message.
        ret.put("ret", false);
        DjondbConnection c = null;
        
        try {
            c = djonDBUtil.openConn();
            // Price and quantity must be positive and the tax rate non-negative. A zero price or
            // quantity is rejected here.
            if (itemPrice <= 0) return ret.toString();
            if (ReceiptID < 0) return ret.toString();
            if (qty <= 0) return ret.toString();
            if (taxRate < 0) return ret.toString();
            if (itemName == null || itemName.equals("")) return ret.toString();

            // For example, price 10.0, qty 2 and taxRate 0.07 give 10.0*2*1.07 = 21.4.
            double subtotal = itemPrice*qty*(1+taxRate);
            
            StringBuilder sb = new StringBuilder();
            sb.append("$'email' == '").append(User).append("'");
            BSONArrayObj userArr = c.find("myReceipts", "users", sb.toString());
            BSONObj userDoc = null;
            if (userArr != null && User != null){
                for (int u=0; u<userArr.length(); u++){
                    BSONObj doc = userArr.get(u);
                    if (doc != null && User.equals(doc.getString("email"))){
                        userDoc = doc;
                        break;
                    }
                }
            }
            if (userDoc != null){
                BSONArrayObj receipts = userDoc.getBSONArray("receipts");
                for (int i=0; i<receipts.length(); i++){
                    BSONObj receipt = receipts.get(i);
                    // The first receipt whose "rid" equals ReceiptID gets the item, and the loop
                    // stops after it.
                    if (receipt.getInt("rid") == ReceiptID) {
                        BSONArrayObj items = receipt.getBSONArray("items");
                        BSONObj item = new BSONObj();
                        item.add("name", itemName);
                        item.add("price", itemPrice);
                        item.add("qty", qty);
                        item.add("taxRate", taxRate);
                        items.add(item);
                        // The receipt total is a running sum of item subtotals, so adding the 21.4
                        // item to a receipt at 5.0 stores 26.4.
                        double total = subtotal+receipt.getDouble("total");
                        receipt.add("total", total);
                        c.update("myReceipts", "users", userDoc);
                        ret.put("ret", true);
                        break;
                    }
                }
                // "no such receipt" is set only when the user was found and no rid matched. An
                // unknown user leaves just {"ret":false}.
                if (!ret.getBoolean("ret"))
                    ret.put("msg", "no such receipt");
            }
        } catch (Throwable theException) {
            System.out.println(theException);
            ret.put("msg", theException.getMessage());
        } finally {
            djonDBUtil.closeConn(c);
        }
        return ret.toString();
    }
}
