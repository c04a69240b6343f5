/*
 * Checks a login form against the "users" collection of the "myReceipts" MongoDB database. It
 * looks for a document whose email and password fields equal the submitted username and password.
 * On a match it puts an R2UserBean holding the user's name and document id into the session and
 * redirects to the main page. A missing parameter or no match redirects to the invalid-login page.
 */
package requestHandlers.mongoDB;

import Beans.R2UserBean;

import Util.MongoDBUtil;

import com.mongodb.BasicDBObject;
import com.mongodb.DB;
import com.mongodb.DBCollection;
import com.mongodb.DBCursor;
import com.mongodb.MongoClient;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import requestHandlers.RequestHandler;

public class loginH_mongo implements RequestHandler {
    public void processRequest(Object user, 
                             HttpServletRequest req, 
                             HttpServletResponse res, 
                             Object[] services, 
                             Object log) throws ServletException,
                                                IOException {
        
        MongoClient mongoClient = MongoDBUtil.openConn();
        DB db = mongoClient.getDB("myReceipts"); 
        DBCollection users = db.getCollection("users");
        
        String username = req.getParameter("username");
        String password = req.getParameter("password");
        // Both parameters must be present, otherwise the query is never run.
        if (username != null && password != null){
            BasicDBObject searchQuery = new BasicDBObject();
            searchQuery.put("email", username);
            searchQuery.put("password", password);
            DBCursor cursor = users.find(searchQuery);
            // Only the first matching document is used, even when several share the same email and
            // password.
            if (cursor.hasNext()) {
                BasicDBObject u = (BasicDBObject) cursor.next();
                R2UserBean userbean = new R2UserBean();
                userbean.setEmail(username);
                userbean.setPassword(password);
                userbean.setFirstName(u.getString("fname"));
                userbean.setLastName(u.getString("lname"));
                userbean.setDocID(u.getString("_id"));
                // getSession(true) creates a session if none exists, so a first-time visitor gets
                // one here.
                HttpSession session = req.getSession(true);
                // The bean is stored under "currentSessionUser", and that is the attribute holding
                // the logged-in user for this session.
                session.setAttribute("currentSessionUser", userbean);
                res.sendRedirect("MainUI_Mongo.jsp");
            }else{
                res.sendRedirect("InvalidLogin.jsp");   
            }     
        }else{
            res.sendRedirect("InvalidLogin.jsp");               
        }
      // sendRedirect does not end the method, so the client is still closed after either redirect.
      mongoClient.close();
    }
}
