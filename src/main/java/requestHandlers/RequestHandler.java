package requestHandlers;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * This class provides the contract for a Request Handler.  A Request Handler 
 * can be registered/unregistered using the MainHandler for the specific HTTP verb
 * that it is designed to handle.  
 */
public interface RequestHandler 
{
	/**
	 * Subclasses should implement this method to definte the processing of the 
	 * specific client request.
	 */ 	
	public void processRequest ( Object targetObj, 
								 HttpServletRequest request, 
								 HttpServletResponse response, 
								 Object[] args,
								 Object results) throws ServletException, IOException;
}
