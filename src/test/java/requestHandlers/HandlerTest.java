package requestHandlers;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.mock.web.MockServletConfig;
import org.springframework.mock.web.MockServletContext;

/**
 * Calls MainHandler as the container does: init once, then a POST with handler=NAME. The servers
 * of services.sh must be up.
 */
public abstract class HandlerTest {

	protected static MainHandler mainHandler;
	protected MockHttpSession session;

	@BeforeClass
	public static void initMainHandler() throws Exception {
		mainHandler = new MainHandler();
		mainHandler.init(new MockServletConfig());
	}

	@Before
	public void newSession() {
		session = new MockHttpSession();
	}

	/** params: name, value, name, value... */
	protected MockHttpServletResponse call(String... params) throws Exception {
		MockHttpServletRequest req = new MockHttpServletRequest("POST", "/MainHandler");
		req.setSession(session);
		for (int i = 0; i < params.length; i += 2) {
			req.addParameter(params[i], params[i + 1]);
		}
		MockHttpServletResponse res = new MockHttpServletResponse();
		mainHandler.service(req, res);
		return res;
	}

	protected String text(String... params) throws Exception {
		return call(params).getContentAsString();
	}

	protected JSONObject json(String... params) throws Exception {
		return new JSONObject(text(params));
	}

	protected void login(String handler, String email, String password) throws Exception {
		String target = call("handler", handler, "username", email, "password", password).getRedirectedUrl();
		if (!target.startsWith("MainUI")) throw new AssertionError("login failed: " + target);
	}

	/** registers a new user by the register handler, logs in by the login handler; returns the email */
	protected String loginNewUser(String register, String login) throws Exception {
		String email = register + System.nanoTime() + "@mail.example";
		String target = call("handler", register, "email", email, "password", "pw", "fname", "New", "lname", "User").getRedirectedUrl();
		if (!"login.html".equals(target)) throw new AssertionError("register failed: " + target);
		login(login, email, "pw");
		return email;
	}

	/** posts file fileName (content PNGDATA) with fields rid and uid to uploadFile of a MainHandler whose web root is webapp */
	protected void upload(File webapp, String rid, String uid, String fileName) throws Exception {
		new File(webapp, "receiptImgs").mkdir();
		MainHandler handler = new MainHandler();
		handler.init(new MockServletConfig(new MockServletContext("file:" + webapp.getAbsolutePath())));
		String boundary = "b0undary";
		String body = "--" + boundary + "\r\nContent-Disposition: form-data; name=\"rid\"\r\n\r\n" + rid + "\r\n"
				+ "--" + boundary + "\r\nContent-Disposition: form-data; name=\"uid\"\r\n\r\n" + uid + "\r\n"
				+ "--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + fileName + "\"\r\n"
				+ "Content-Type: image/png\r\n\r\nPNGDATA\r\n--" + boundary + "--\r\n";
		MockHttpServletRequest req = new MockHttpServletRequest("POST", "/MainHandler");
		req.setSession(session);
		req.addParameter("handler", "uploadFile");
		req.setContentType("multipart/form-data; boundary=" + boundary);
		req.setContent(body.getBytes("UTF-8"));
		handler.service(req, new MockHttpServletResponse());
	}

	/** uploads an image for receipt rid of the session's djondb user; true when it is at the img path getReceiptImgDjon gives */
	protected boolean uploadedImageIsAtItsImgPath(String rid) throws Exception {
		File webapp = Files.createTempDirectory("webapp").toFile();
		upload(webapp, rid, ((Beans.R2UserBean) session.getAttribute("currentSessionUser")).getDocID(), "r.png");
		return new File(webapp, json("handler", "getReceiptImgDjon", "rid", rid).getString("img")).isFile();
	}

	/** one column of a grid page's rows, as text */
	protected List<String> column(JSONObject grid, int col) {
		List<String> values = new ArrayList<String>();
		JSONArray rows = grid.getJSONArray("rows");
		for (int i = 0; i < rows.length(); i++) values.add(String.valueOf(rows.getJSONArray(i).get(col)));
		return values;
	}

	/** each {name, value} of bad, put in place of that parameter of good, gets {"ret":false} */
	protected void assertEachRejected(String[] good, String[][] bad) throws Exception {
		for (String[] b : bad) {
			String[] p = good.clone();
			for (int i = 2; i < p.length; i += 2) if (p[i].equals(b[0])) p[i + 1] = b[1];
			if (json(p).getBoolean("ret")) throw new AssertionError("accepted " + b[0] + "=" + b[1]);
		}
	}
}
