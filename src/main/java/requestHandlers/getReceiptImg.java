/*
 * Looks up the stored img value of one receipt owned by the session user and returns it as JSON,
 * falling back to a default image path. processRequest binds the rid parameter and the user's id,
 * and sets ret true only when a row is found.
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

public class getReceiptImg implements RequestHandler {
    
    public getReceiptImg() {
        
    }
    
    /**
     * The UserID condition limits the lookup to the session user's receipts, so another user's
     * receipt id finds no row and the default image stays.
     */
    private String sql = "SELECT img FROM R2Receipt WHERE ReceiptID=? AND UserID=?";
    private final String defaultImg = "./receiptsImgs/no_photo.jpg";
    
    @Override
    public void processRequest(Object user, HttpServletRequest req, HttpServletResponse res, Object[] services, Object log)
            throws ServletException, IOException {
        PrintWriter out = res.getWriter();
        JSONObject ret = new JSONObject();
        Connection  con = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ret.put("ret", false);
        // Defaults sent when there is no session, no matching row, or an error.
        ret.put("img", defaultImg);
        try {
                HttpSession 	session  = req.getSession(false);
                if(session != null) {
                    R2UserBean userbean = (R2UserBean) session.getAttribute("currentSessionUser");
                    if (userbean != null) {
                        con = ConnectionManager.getConnection();
                        stmt = con.prepareStatement(sql);
                        // A missing or non-numeric rid makes parseInt throw NumberFormatException,
                        // which is caught below and leaves the default image in the response.
                        int rid = Integer.parseInt(req.getParameter("rid"));
                        int index = 1;
                        stmt.setInt(index++, rid);
                        stmt.setInt(index++, userbean.getUserID());
                        rs = stmt.executeQuery();
                        if(rs != null) {
                            // Only the first row's img is read, and ret becomes true only when
                            // such a row exists.
                            if(rs.first()) {
                                ret.put("img", rs.getString("img"));
                                ret.put("ret", true);
                            }
                            
                        }
                    }
                }
        } catch (NumberFormatException nfe) {           
            System.err.println(nfe);
        } catch (NullPointerException npe) {
            System.err.println(npe);
        } catch (Throwable theException) {           
            System.out.println(theException);
        }  finally {
            DBUtil.closeResultSet(rs);
            DBUtil.closeStmt(stmt);
            DBUtil.closeConnection(con);
            out.print(ret);
            out.close();
        }
    }
}
