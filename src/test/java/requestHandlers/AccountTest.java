/*
 * Drives the MySQL login, logout and register handlers through MainHandler via HandlerTest,
 * checking each redirect target and the session state each one leaves. Login must store an
 * R2UserBean under "currentSessionUser", a wrong password must leave that attribute unset, logout
 * must invalidate the session, and a second registration with the same email must be sent back to
 * the form.
 */
package requestHandlers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import Beans.R2UserBean;

import org.junit.Test;

public class AccountTest extends HandlerTest {

	@Test
	public void loginSetsSessionUser() throws Exception {
		// The seeded user is expected to come back with UserID 1, which the upload test in
		// MySQLHandlersTest relies on for its folder name.
		assertEquals("MainUI.jsp", call("handler", "login", "username", "jane.doe@mail.example",
				"password", "jane123").getRedirectedUrl());
		R2UserBean user = (R2UserBean) session.getAttribute("currentSessionUser");
		assertEquals("Jane", user.getFirstName());
		assertEquals(1, user.getUserID());
	}

	@Test
	public void loginWithWrongPasswordIsRefused() throws Exception {
		assertEquals("InvalidLogin.jsp", call("handler", "login", "username", "jane.doe@mail.example",
				"password", "jane").getRedirectedUrl());
		assertNull(session.getAttribute("currentSessionUser"));
	}

	@Test
	public void logoutEndsSession() throws Exception {
		login("login", "jane.doe@mail.example", "jane123");
		assertEquals("login.html", call("handler", "logout").getRedirectedUrl());
		assertTrue(session.isInvalid());
	}

	@Test
	public void registeredUserCanLoginAndEmailIsTakenOnce() throws Exception {
		// System.nanoTime() makes the email unique on each run, so the first registration cannot
		// collide with rows left by earlier runs.
		String email = "reg" + System.nanoTime() + "@mail.example";
		String[] form = { "handler", "register", "email", email, "password", "pw", "fname", "Reg", "lname", "User" };
		assertEquals("login.html", call(form).getRedirectedUrl());
		// The identical form posted again must fail because the email is already taken,
		// redirecting to register.jsp instead of the login page.
		assertEquals("register.jsp", call(form).getRedirectedUrl());
		login("login", email, "pw");
	}
}
