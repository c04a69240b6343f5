/*
 * Turns the request parameters into a new user document through JSONUtil, wraps it as a
 * BasicDBObject and passes it to MongoDBUtil.addUser; a true result redirects to the login page
 * and false sends the browser back to the registration form.
 */
package requestHandlers.mongoDB;

import Util.JSONUtil;
import Util.MongoDBUtil;

import com.mongodb.BasicDBObject;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.simple.JSONObject;

import requestHandlers.RequestHandler;

public class registerH_mongo implements RequestHandler {

	@Override
	public void processRequest(Object user, HttpServletRequest req, HttpServletResponse res, Object[] services,
			Object logger) throws ServletException, IOException {

		JSONObject json = JSONUtil.HttpRequest2JSON(req);

		if(MongoDBUtil.addUser(new BasicDBObject(json))){
			res.sendRedirect("login.html");
		}else{
			res.sendRedirect("register.jsp");
		}

	}
}
