/*
 * Ends the current session if there is one and then redirects to the login page; getSession(false)
 * keeps a request that has no session from creating one just to invalidate it.
 */
package requestHandlers;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class logoutH implements RequestHandler{
	@Override
	public void processRequest(Object user, HttpServletRequest req, HttpServletResponse res,Object [] services, Object log)
		throws ServletException, IOException {
		HttpSession session = req.getSession(false);
		if (session != null) {
			session.invalidate();
		}
		res.sendRedirect("login.html");
	}
}
