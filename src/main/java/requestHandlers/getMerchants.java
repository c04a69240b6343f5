/*
 * Returns every merchant as a JSON object mapping merchant name to merchant id, only for a session
 * that has a signed-in user. processRequest runs one plain query over R2Merchant, fills the map
 * and always writes a response with a ret flag.
 */
package requestHandlers;

import Beans.R2UserBean;

import Util.ConnectionManager;
import Util.DBUtil;

import java.io.IOException;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.json.JSONObject;

public class getMerchants implements RequestHandler {
    
    public getMerchants() {
        
    }
    
    private final String sql = "SELECT MerchantID, MerchantName FROM R2Merchant";
    
    @Override
    public void processRequest(Object user, HttpServletRequest req, HttpServletResponse res, Object[] services, Object log)
            throws ServletException, IOException {
        PrintWriter out = res.getWriter();
        JSONObject ret = new JSONObject();
        Connection  con = null;
        Statement stmt = null;
        ResultSet rs = null;
        
        ret.put("ret", false);
        JSONObject arr = new JSONObject();
        try { 
                HttpSession 	session  = req.getSession(false);
                if(session != null) {
                    R2UserBean userbean = (R2UserBean) session.getAttribute("currentSessionUser");
                    if (userbean != null) {
                        con = ConnectionManager.getConnection();
                        stmt = con.createStatement();
                        rs = stmt.executeQuery("SELECT MerchantID, MerchantName FROM R2Merchant");
                        if(rs != null) {
                            // The name is the key and the id the value; JSONObject.put replaces,
                            // so when two merchants share a name the later row's id wins.
                            while(rs.next())
                                arr.put(rs.getString(2), rs.getInt(1));
                            ret.put("ret", true);
                        }
                    }
                }
                // Placed after the session checks, so a caller without a session gets an empty
                // merchants object; an exception before this line leaves the key out.
                ret.put("merchants", arr);
        } catch (Throwable theException) {           
                    System.out.println(theException);
        } finally {
            // Resources close first, and the JSON is written in finally on every path.
            DBUtil.closeResultSet(rs);
            DBUtil.closeStmt(stmt);
            DBUtil.closeConnection(con);
            out.print(ret);
            out.close();
        }
    }
}
