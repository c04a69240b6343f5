/*
 * Lists every receipt of the session user as a JSON object keyed by receipt id, each value joining
 * merchant name, purchase date and card id with colons. processRequest binds the email to the
 * subquery that finds the user id, and sets ret true once the result has been read.
 */
package requestHandlers;

import Beans.R2UserBean;

import Util.ConnectionManager;
import Util.DBUtil;

import java.io.IOException;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.json.JSONObject;

public class getReceipts implements RequestHandler {
    
    public getReceipts() {
        
    }
    
    /**
     * The subquery turns the session email into a user id, and the join with R2Merchant supplies
     * the merchant name.
     */
    private String sql = "SELECT ReceiptID, CardID, PurchaseDate, MerchantName FROM R2Receipt, R2Merchant " + 
                            "WHERE R2Merchant.MerchantID=R2Receipt.MerchantID AND UserID = (SELECT UserID FROM R2User WHERE Email=?)";
    
    @Override
    public void processRequest(Object user, HttpServletRequest req, HttpServletResponse res, Object[] services, Object log)
            throws ServletException, IOException {
        PrintWriter out = res.getWriter();
        JSONObject ret = new JSONObject();
        Connection  con = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ret.put("ret", false);
        // Until a result is read, receipts holds the string {} rather than a JSON object.
        ret.put("receipts", "{}");
        try {
                HttpSession 	session  = req.getSession(false);
                if(session != null) {
                    R2UserBean userbean = (R2UserBean) session.getAttribute("currentSessionUser");
                    if (userbean != null) {
                        con = ConnectionManager.getConnection();
                        stmt = con.prepareStatement(sql);
                        stmt.setString(1, userbean.getEmail());
                        rs = stmt.executeQuery();
                        if(rs != null) {
                            JSONObject obj = new JSONObject();
                            while(rs.next()) {
                                // Keys are receipt ids as text, so a repeated id replaces the
                                // earlier entry. The date prints through java.sql.Date.toString; a
                                // null PurchaseDate throws here and the defaults are sent, while a
                                // null CardID appears as the word null.
                                obj.put(rs.getObject("ReceiptID").toString(), rs.getString("MerchantName") + ":" +
                                                                              rs.getDate("PurchaseDate").toString() + ":" + 
                                                                              rs.getObject("CardID"));
                            }
                            ret.put("receipts", obj);
                            ret.put("ret", true);
                        }
                    }
                }
        } catch (Throwable theException) {           
                // Any Throwable is only logged, and finally still sends ret.
                System.out.println(theException);
        } finally {
            // Resources close before the JSON is written in finally, so a response goes out on
            // every path.
            DBUtil.closeResultSet(rs);
            DBUtil.closeStmt(stmt);
            DBUtil.closeConnection(con);
            out.print(ret);
            out.close();
        }
    }
}
