/*
 * Checks the submitted username and password through R2UserDAO.login. For a valid user, it stores
 * the bean in the session under "currentSessionUser", the key the other handlers read, and
 * redirects to MainUI.jsp; otherwise it redirects to InvalidLogin.jsp. Exceptions are only logged,
 * so no redirect is sent.
 */
package requestHandlers;

import Beans.R2UserBean;
import Beans.R2UserPassBean;

import DAOs.R2UserDAO;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class loginH implements RequestHandler{
	@Override
	public void processRequest(Object user, HttpServletRequest req, HttpServletResponse res,Object [] services, Object log) 
		throws ServletException, IOException {
		try {
			R2UserPassBean userpass = new R2UserPassBean();
			userpass.setUserName(req.getParameter("username"));
			userpass.setPassword(req.getParameter("password"));
			
			R2UserBean userbean = R2UserDAO.login(userpass);
			
			if(userbean.isValid()) {
				// Creates a session if none exists, so a fresh login always has one to hold the
				// user.
				HttpSession session = req.getSession(true);
				session.setAttribute("currentSessionUser", userbean);
				res.sendRedirect("MainUI.jsp");
			} else {
				res.sendRedirect("InvalidLogin.jsp");
			}
		} catch(Throwable theException) {
			System.out.println(theException);
		}
	}
}
