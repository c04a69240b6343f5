package requestHandlers.djonDB;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

import requestHandlers.RequestHandler;

public class getReceipts_djon implements RequestHandler {

	@Override
	public void processRequest(Object user, HttpServletRequest request,
			HttpServletResponse response, Object[] services, Object businessLogicHandler)
			throws ServletException, IOException {
		response.getWriter();
		JSONObject resp = new JSONObject();
		resp.put("ret", false);
		resp.put("receipts", "{}");

	}

}
