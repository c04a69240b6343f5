package requestHandlers;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class registerH implements RequestHandler{
	@Override
	public void processRequest(Object user, HttpServletRequest req,
			HttpServletResponse res,Object [] services, Object log) throws ServletException, IOException {
	}
}
