/*
 * Logs a user in by email and password against the users collection. The first document whose
 * email matches must have a password field exactly equal to the one given. On success, a new or
 * existing session gets an R2UserBean holding the email, password, names and document id, and the
 * browser is sent to the main page. Other handlers read that bean as currentSessionUser. Any other
 * outcome redirects to the invalid-login page.
 */
package requestHandlers.djonDB;

import Beans.R2UserBean;

import Util.djonDBUtil;

import djondb.BSONArrayObj;
import djondb.BSONObj;
import djondb.DjondbConnection;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import requestHandlers.RequestHandler;

public class loginH_djon implements RequestHandler {

	@Override
	public void processRequest(Object user, HttpServletRequest req,
			HttpServletResponse res, Object[] services, Object logger)
			throws ServletException, IOException {
		String username = req.getParameter("username");
		String password = req.getParameter("password");
		// quotes and backslashes would break out of the filter string literal
		if (username != null && password != null
				&& username.indexOf('\'') < 0 && username.indexOf('\\') < 0) {
			DjondbConnection c = djonDBUtil.openConn();
			if (c != null) {
				StringBuilder sb = new StringBuilder();
				sb.append("$'email' == '").append(username).append("'");
				BSONArrayObj ret = c.find("myReceipts", "users", sb.toString());
				if (ret != null && ret.length()>0
						&& password.equals(ret.get(0).getString("password"))) {
					HttpSession session = req.getSession(true);
					BSONObj userObj = ret.get(0);
					R2UserBean userbean = new R2UserBean();
					userbean.setEmail(username);
					userbean.setPassword(password);
					userbean.setFirstName(userObj.getString("fname"));
					userbean.setLastName(userObj.getString("lname"));
					// This document id is matched together with the email when receipts are loaded
					// later, so both values must come from the same document.
					userbean.setDocID(userObj.getString("_id"));
					session.setAttribute("currentSessionUser", userbean);//set bean
					res.sendRedirect("MainUI_djon.jsp");
				} else {
					res.sendRedirect("InvalidLogin.jsp");
				}
			}
			// sendRedirect only sets up the response and does not end the method, so execution
			// still reaches this close after either redirect.
			djonDBUtil.closeConn(c);
		}else{
			res.sendRedirect("InvalidLogin.jsp");
		}
		
	}

}
