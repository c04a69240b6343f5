/*
 * Adds receipts and line items to a relational database over JDBC, using the R2Receipt and
 * R2LineItem tables. Each insert is an INSERT ... SELECT that turns the caller's email, and for
 * receipts the merchant name, into ids within the same statement. Each method takes a connection
 * from ConnectionManager, binds its parameters in placeholder order, and closes the statement and
 * connection in finally. A method returns true only when executeUpdate reports at least one
 * inserted row. A SQLException is logged and yields false.
 */
package ws;

import Util.ConnectionManager;
import Util.DBUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

public class R2SystemWS {
    /**
     * The new ReceiptID is one more than the highest ReceiptID among this user's receipts, found
     * through the LEFT JOIN. IFNULL turns a user with no receipts into 0+1 = 1. A user holding
     * receipts 1, 2 and 5 gets 6.
     */
    private String addReceiptSql = "INSERT INTO R2Receipt(" + 
                                     "ReceiptID, " + 
                                     "UserID, " + 
                                     "CardID, " + 
                                     "MerchantID, " + 
                                     "PurchaseDate) " + 
                                   "SELECT IFNULL(MAX(R2Receipt.ReceiptID),0)+1, " + 
                                         "R2User.UserID, " + 
                                         "?, " + 
                                         "R2Merchant.MerchantID, " + 
                                         "? " + 
                                   "FROM R2User JOIN R2Merchant LEFT JOIN R2Receipt " + 
                                         "ON R2Receipt.UserID=R2User.UserID " + 
                                   "WHERE R2User.Email=? AND " + 
                                         "R2Merchant.MerchantName=?";
    /**
     * UserID is looked up by email, so an unknown email selects no rows, inserts nothing, and
     * addItem returns false.
     */
    private String addItemSql = "INSERT INTO R2LineItem(" + 
                                         "ReceiptID, " + 
                                         "UserID, " + 
                                         "ItemName, " + 
                                         "ItemPrice, " + 
                                         "ItemQty, " + 
                                         "ItemTaxRate) " + 
                                "SELECT ?, UserID, ?, ?, ?, ? " + 
                                "FROM R2User " + 
                                "WHERE Email=?";
    
    public R2SystemWS() {
    }
    
    public boolean addReceipt(String User, String Card, String Merchant, String PurchaseDate ){
        boolean ret = false;
        Connection con = null;
        PreparedStatement stmt = null;
        // All four arguments are required, and any null returns false before a connection is
        // opened.
        if (User == null || Card == null || Merchant == null || PurchaseDate == null) return ret;
        
        try {
            con = ConnectionManager.getConnection();
            stmt = con.prepareStatement(addReceiptSql);
            // The binding order must follow the placeholders in addReceiptSql: card, purchase
            // date, email, merchant name.
            int index=1;
            stmt.setString(index++, Card);
            stmt.setString(index++, PurchaseDate);
            stmt.setString(index++, User);
            stmt.setString(index++, Merchant);
            System.out.println(stmt);
            if (stmt.executeUpdate() > 0)
                ret = true;
        } catch (SQLException sqle) {
            System.err.println(sqle);
        } finally {
            DBUtil.closeStmt(stmt);
            DBUtil.closeConnection(con);
        }
        return ret;
    }


    public boolean addItem(int ReceiptID, 
                        String User, 
                        String ItemName, 
                        double price, 
                        int qty, 
                        double taxRate ){
        boolean ret = false;
        Connection con = null;
        PreparedStatement stmt = null;
        if (User == null) return ret;
        // Unlike the djondb version, zero is accepted here for price and quantity, and only
        // negative values are rejected.
        if (ReceiptID < 0) return ret;
        if (ItemName == null) return ret;
        if (price < 0) return ret;
        if (qty < 0) return ret;
        if (taxRate < 0) return ret;
        
        try {
            con = ConnectionManager.getConnection();
            stmt = con.prepareStatement(addItemSql);
            // The bindings follow addItemSql: receipt id, name, price, quantity and tax rate
            // first, then the email used in the WHERE clause.
            int index=1;
            stmt.setInt(index++, ReceiptID);
            stmt.setString(index++, ItemName);
            stmt.setDouble(index++, price);
            stmt.setInt(index++, qty);
            stmt.setDouble(index++, taxRate);
            stmt.setString(index++, User);
            System.out.println(stmt);
            if (stmt.executeUpdate() > 0)
                ret = true;
        } catch (SQLException sqle) {
            System.err.println(sqle);
        } finally {
            DBUtil.closeStmt(stmt);
            DBUtil.closeConnection(con);
        }
        return ret;
    }
    
    /**
     * Runs addItem once with sample values.
     */
    public static void main(String[] args)
    {
        R2SystemWS ws = new R2SystemWS();
        ws.addItem(456, "jane.doe@mail.example", "LED TV", 449.0, 1, 0.07);
    }
    
}
