/*
 * Routes every GET and POST sent to /MainHandler to a RequestHandler chosen by the request's
 * "handler" parameter. init initializes the djondb Loader, empties both routing tables, builds one
 * handler instance per operation and registers it under a string key in both the POST and the GET
 * table, so one shared instance serves both verbs for all requests. Three families of keys are
 * registered: plain names, names ending in "Djon" and names ending in "Mongo", each mapped to
 * handler classes from the matching package. doGet and doPost look the key up in their own table
 * and hand the whole request to that handler.
 */
package requestHandlers;

import djondb.Loader;

import java.io.IOException;
import java.util.Hashtable;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import requestHandlers.djonDB.addItem_djon;
import requestHandlers.djonDB.addReceipt_djon;
import requestHandlers.djonDB.getCards_djon;
import requestHandlers.djonDB.getItems_djon;
import requestHandlers.djonDB.getMerchants_djon;
import requestHandlers.djonDB.getReceiptImg_djon;
import requestHandlers.djonDB.getReceipts2_djon;
import requestHandlers.djonDB.getReceipts_djon;
import requestHandlers.djonDB.getRecordYears_djon;
import requestHandlers.djonDB.getSpendingCurve_djon;
import requestHandlers.djonDB.getStatePie_djon;
import requestHandlers.djonDB.loginH_djon;
import requestHandlers.djonDB.registerH_djon;
import requestHandlers.mongoDB.addItem_mongo;
import requestHandlers.mongoDB.addReceipt_mongo;
import requestHandlers.mongoDB.getCards_mongo;
import requestHandlers.mongoDB.getItems_mongo;
import requestHandlers.mongoDB.getMerchants_mongo;
import requestHandlers.mongoDB.getReceiptImg_mongo;
import requestHandlers.mongoDB.getReceipts2_mongo;
import requestHandlers.mongoDB.getRecordYears_mongo;
import requestHandlers.mongoDB.getSpendingCurve_mongo;
import requestHandlers.mongoDB.getStatePie_mongo;
import requestHandlers.mongoDB.loginH_mongo;
import requestHandlers.mongoDB.registerH_mongo;

/**
 * Servlet implementation class MainHandler
 */
@WebServlet("/MainHandler")
public class MainHandler extends HttpServlet 
{

    private static final long serialVersionUID = 1L;

    /**
     * POST routing table from handler key to RequestHandler instance; it is a raw Hashtable, so
     * lookups must cast the value back, and it rejects null keys and values with a
     * NullPointerException.
     */
    private Hashtable _postHandlers = new Hashtable(100);
    /**
     * GET routing table; init fills it with exactly the same keys and instances as the POST table.
     */
    private Hashtable _getHandlers = new Hashtable(100);
    
    /**
     * Handlers for the plain keys; each field is assigned once in init, and the same object is
     * then put in both tables.
     */
    private RequestHandler _login;
    private RequestHandler _logout;
    private RequestHandler _register;
    private RequestHandler _getHistory;
	private RequestHandler _getStatPie;
	private RequestHandler _getMerchants;
	private RequestHandler _getCards;
	private RequestHandler _getReceipts;
	private RequestHandler _getReceipts2;
	private RequestHandler _getItems;
	private RequestHandler _addReceipt;
	private RequestHandler _addItem;
	private RequestHandler _getSpendingCurve;
	private RequestHandler _getRecordYears;
	private RequestHandler _getReceiptImg;

	/**
	 * Handlers for the keys ending in "Djon", built from the requestHandlers.djonDB classes.
	 */
	private RequestHandler _loginDjon;
	private RequestHandler _registerDjon;
	private RequestHandler _getStatePieDjon;
	private RequestHandler _getSpendingCurveDjon;
	private RequestHandler _getRecordYearsDjon;
	private RequestHandler _getReceipts2Djon;
	private RequestHandler _getReceiptsDjon;
	private RequestHandler _getReceiptImgDjon;
	private RequestHandler _getMerchantsDjon;
	private RequestHandler _getItemsDjon;
	private RequestHandler _getCardsDjon;
	private RequestHandler _addReceiptDjon;
	private RequestHandler _addItemDjon;

	/**
	 * Handlers for the keys ending in "Mongo", built from the requestHandlers.mongoDB classes.
	 */
	private RequestHandler _loginMongo;
	private RequestHandler _registerMongo;
	private RequestHandler _getStatePieMongo;
	private RequestHandler _getReceipts2Mongo;
	private RequestHandler _getSpendingCurveMongo;
	private RequestHandler _getRecordYearsMongo;
	private RequestHandler _getReceiptImgMongo;
	private RequestHandler _getMerchantsMongo;
	private RequestHandler _getItemsMongo;
	private RequestHandler _getCardsMongo;
	private RequestHandler _addReceiptMongo;
	private RequestHandler _addItemMongo;
	
	/**
	 * Registered under the plain key "uploadFile" in both tables.
	 */
	private RequestHandler _uploadFile;
	

    /**
     * Collects init failure text; it is appended to, not replaced.
     */
    private String _msg = "";
     
    /**
     * Runs once before the servlet serves requests, in a fixed order: database Loader first, then
     * both tables emptied, then handlers built and registered. If Loader.initialize throws,
     * nothing after it runs and both tables stay empty.
     */
    public void init(ServletConfig config) throws ServletException 
    {
		// GenericServlet.init stores the config here; skipping this call would leave
		// getServletConfig returning null.
		super.init(config);

		try 
		{
			// initialize database components
	    	Loader.initialize();			
			
			// Clearing first means the tables hold only the keys this init registers.
			this.removeAllPostRequestHandlers();
			this.removeAllGetRequestHandlers();

			// instantiate handlers
			_login = new loginH();
			_logout = new logoutH();
			_register = new registerH();
			_getHistory = new getHistory();
			_getStatPie = new getStatPie();
			_getMerchants = new getMerchants();
			_getCards = new getCards();
			_getReceipts = new getReceipts();
			_getReceipts2 = new getReceipts2();
			_getItems = new getItems();
			_addReceipt = new addReceipt();
			_addItem = new addItem();
			_getSpendingCurve = new getSpendingCurve();
			_getRecordYears = new getRecordYears();
			_getReceiptImg = new getReceiptImg();
			
			// add post handlers
			this.addPostRequestHandler("login", this._login);
			this.addPostRequestHandler("logout", this._logout);
			this.addPostRequestHandler("register", this._register);
			// The key is the literal string "getHisotry" in both tables, so a client must send
			// that exact spelling to reach this handler.
			this.addPostRequestHandler("getHisotry", this._getHistory);
			this.addPostRequestHandler("getStatPie", this._getStatPie);
			this.addPostRequestHandler("getMerchants", this._getMerchants);
			this.addPostRequestHandler("getCards", this._getCards);
			this.addPostRequestHandler("getReceipts", this._getReceipts);
			this.addPostRequestHandler("getReceipts2", this._getReceipts2);
			this.addPostRequestHandler("getItems", this._getItems);
			this.addPostRequestHandler("addReceipt", this._addReceipt);
			this.addPostRequestHandler("addItem", this._addItem);
			this.addPostRequestHandler("getSpendingCurve", this._getSpendingCurve);
			this.addPostRequestHandler("getRecordYears", this._getRecordYears);
			this.addPostRequestHandler("getReceiptImg", this._getReceiptImg);
			
			// add get handlers
			this.addGetRequestHandler("login", this._login);
			this.addGetRequestHandler("logout", this._logout);
			this.addGetRequestHandler("register", this._register);
			this.addGetRequestHandler("getHisotry", this._getHistory);
			this.addGetRequestHandler("getStatPie", this._getStatPie);
			this.addGetRequestHandler("getMerchants", this._getMerchants);
			this.addGetRequestHandler("getCards", this._getCards);
			this.addGetRequestHandler("getReceipts", this._getReceipts);
			this.addGetRequestHandler("getReceipts2", this._getReceipts2);
			this.addGetRequestHandler("getItems", this._getItems);
			this.addGetRequestHandler("addReceipt", this._addReceipt);
			this.addGetRequestHandler("addItem", this._addItem);
			this.addGetRequestHandler("getSpendingCurve", this._getSpendingCurve);
			this.addGetRequestHandler("getRecordYears", this._getRecordYears);
			this.addGetRequestHandler("getReceiptImg", this._getReceiptImg);
			
			//djon handlers
			_loginDjon = new loginH_djon();
			_registerDjon = new registerH_djon();
			_getStatePieDjon = new getStatePie_djon();
			_getSpendingCurveDjon = new getSpendingCurve_djon();
			_getRecordYearsDjon = new getRecordYears_djon();
			_getReceipts2Djon = new getReceipts2_djon();
			_getReceiptsDjon = new getReceipts_djon();
			_getReceiptImgDjon = new getReceiptImg_djon();
			_getMerchantsDjon = new getMerchants_djon();
			_getItemsDjon = new getItems_djon();
			_getCardsDjon = new getCards_djon();
			_addReceiptDjon = new addReceipt_djon();
			_addItemDjon = new addItem_djon();
			
			// A client picks the backend only by the key it sends: handler=getCardsDjon reaches
			// getCards_djon, while handler=getCards reaches getCards.
			this.addPostRequestHandler("loginDjon", this._loginDjon);
			this.addPostRequestHandler("registerDjon", this._registerDjon);
			// The key says "StatPie" while the field and class say "StatePie"; routing goes by the
			// key string alone.
			this.addPostRequestHandler("getStatPieDjon", this._getStatePieDjon);
			this.addPostRequestHandler("getSpendingCurveDjon", this._getSpendingCurveDjon);
			this.addPostRequestHandler("getRecordYearsDjon", this._getRecordYearsDjon);
			this.addPostRequestHandler("getReceipts2Djon", this._getReceipts2Djon);
			this.addPostRequestHandler("getReceiptsDjon", this._getReceiptsDjon);
			this.addPostRequestHandler("getReceiptImgDjon", this._getReceiptImgDjon);
			this.addPostRequestHandler("getMerchantsDjon", this._getMerchantsDjon);
			this.addPostRequestHandler("getItemsDjon", this._getItemsDjon);
			this.addPostRequestHandler("getCardsDjon", this._getCardsDjon);
			this.addPostRequestHandler("addItemDjon", this._addItemDjon);
			this.addPostRequestHandler("addReceiptDjon", this._addReceiptDjon);

			
			this.addGetRequestHandler("loginDjon", this._loginDjon);
			this.addGetRequestHandler("registerDjon", this._registerDjon);
			this.addGetRequestHandler("getStatPieDjon", this._getStatePieDjon);
			this.addGetRequestHandler("getSpendingCurveDjon", this._getSpendingCurveDjon);
			this.addGetRequestHandler("getRecordYearsDjon", this._getRecordYearsDjon);
			this.addGetRequestHandler("getReceipts2Djon", this._getReceipts2Djon);
			this.addGetRequestHandler("getReceiptsDjon", this._getReceiptsDjon);
			this.addGetRequestHandler("getReceiptImgDjon", this._getReceiptImgDjon);
			this.addGetRequestHandler("getMerchantsDjon", this._getMerchantsDjon);
			this.addGetRequestHandler("getItemsDjon", this._getItemsDjon);
			this.addGetRequestHandler("getCardsDjon", this._getCardsDjon);
			this.addGetRequestHandler("addItemDjon", this._addItemDjon);
			this.addGetRequestHandler("addReceiptDjon", this._addReceiptDjon);
			
			
			//mongo handlers
			_loginMongo = new loginH_mongo();
			_getReceipts2Mongo = new getReceipts2_mongo();
			_registerMongo = new registerH_mongo();
			_getStatePieMongo = new getStatePie_mongo();
			_getSpendingCurveMongo = new getSpendingCurve_mongo();
			_getRecordYearsMongo = new getRecordYears_mongo();
			_getReceiptImgMongo = new getReceiptImg_mongo();
			_getMerchantsMongo = new getMerchants_mongo();
			_getItemsMongo = new getItems_mongo();
			_getCardsMongo = new getCards_mongo();
			_addReceiptMongo = new addReceipt_mongo();
			_addItemMongo = new addItem_mongo();
			
			// This family registers twelve keys, one fewer than Djon, with no getReceiptsMongo
			// key.
			this.addPostRequestHandler("loginMongo", this._loginMongo);
			this.addPostRequestHandler("registerMongo", this._registerMongo);
			this.addPostRequestHandler("getReceipts2Mongo", this._getReceipts2Mongo);
			this.addPostRequestHandler("getStatPieMongo", this._getStatePieMongo);
			this.addPostRequestHandler("getSpendingCurveMongo", this._getSpendingCurveMongo);
			this.addPostRequestHandler("getRecordYearsMongo", this._getRecordYearsMongo);
			this.addPostRequestHandler("getReceiptImgMongo", this._getReceiptImgMongo);
			this.addPostRequestHandler("getMerchantsMongo", this._getMerchantsMongo);
			this.addPostRequestHandler("getItemsMongo", this._getItemsMongo);
			this.addPostRequestHandler("getCardsMongo", this._getCardsMongo);
			this.addPostRequestHandler("addItemMongo", this._addItemMongo);
			this.addPostRequestHandler("addReceiptMongo", this._addReceiptMongo);

			this.addGetRequestHandler("loginMongo", this._loginMongo);
			this.addGetRequestHandler("registerMongo", this._registerMongo);
			this.addGetRequestHandler("getReceipts2Mongo", this._getReceipts2Mongo);
			this.addGetRequestHandler("getStatPieMongo", this._getStatePieMongo);
			this.addGetRequestHandler("getSpendingCurveMongo", this._getSpendingCurveMongo);
			this.addGetRequestHandler("getRecordYearsMongo", this._getRecordYearsMongo);
			this.addGetRequestHandler("getReceiptImgMongo", this._getReceiptImgMongo);
			this.addGetRequestHandler("getMerchantsMongo", this._getMerchantsMongo);
			this.addGetRequestHandler("getItemsMongo", this._getItemsMongo);
			this.addGetRequestHandler("getCardsMongo", this._getCardsMongo);
			this.addGetRequestHandler("addItemMongo", this._addItemMongo);
			this.addGetRequestHandler("addReceiptMongo", this._addReceiptMongo);
			
			
			_uploadFile = new uploadFile();			
			this.addPostRequestHandler("uploadFile", this._uploadFile);
			this.addGetRequestHandler("uploadFile", this._uploadFile);
		}
		catch (Exception e)
		{
		    // The exception is swallowed, so init returns normally and keeps whatever handlers
		    // were registered before the throw; the cause appears only in _msg and standard
		    // output.
		    _msg += "init() failed. " + e.getMessage();
		    System.out.println(_msg);
		}
	}
    
    /**
     * Default constructor. 
     */
    public MainHandler() 
    {
    }

    
	/**
	 * @see HttpServlet#doGet(HttpServletRequest request, HttpServletResponse
	 *      response)
	 */
	protected void doGet(HttpServletRequest request,
			HttpServletResponse response) throws ServletException, IOException 
	{
		// Set before the handler calls getWriter, because a charset set after the writer is
		// obtained no longer affects it.
		response.setContentType("text/html;charset=UTF-8");

		// The key match is exact and case-sensitive, since Hashtable compares String keys with
		// equals.
		String handlerName = request.getParameter("handler");
		System.err.println("handler=" + handlerName);
		RequestHandler rh = this.getGetRequestHandler(handlerName);

		// Passes this servlet as targetObj and null for args and results; the handler writes the
		// entire response body itself.
		rh.processRequest(this, request, response, null, null);

	}// doGet

	/**
	 * @see HttpServlet#doPost(HttpServletRequest request, HttpServletResponse
	 *      response)
	 */
	protected void doPost(HttpServletRequest request,
			HttpServletResponse response) throws ServletException, IOException 
	{
		response.setContentType("text/html;charset=UTF-8");

		String handlerName = request.getParameter("handler");
		// Uses the POST table; because init registers every key in both tables, GET and POST
		// currently reach the same instance.
		RequestHandler rh = this.getPostRequestHandler(handlerName);
		System.err.println("handler=" + handlerName);

		rh.processRequest(this, request, response, null, null);

	}// doPost

	/**
	 * Hashtable.put overwrites, so registering an existing key replaces its previous handler.
	 */
	public void addPostRequestHandler(String name, RequestHandler handler) 
    {
		_postHandlers.put(name, handler);
	}

	/**
	 * Removing a key that is not present leaves the table unchanged.
	 */
	public void removePostRequestHandler(String name)
	{
		_postHandlers.remove(name);
	}

	public void removeAllPostRequestHandlers() 
	{
		_postHandlers.clear();
	}

	public void addGetRequestHandler(String name, RequestHandler handler) 
    {
		_getHandlers.put(name, handler);
	}

	public void removeGetRequestHandler(String name)
	{
		_getHandlers.remove(name);
	}

	public void removeAllGetRequestHandlers() 
	{
		_getHandlers.clear();
	}

	public RequestHandler getPostRequestHandler(String name) 
    {
		// Returns null for any key that was never registered or has been removed.
		return (RequestHandler) this._postHandlers.get(name);
	}

	public RequestHandler getGetRequestHandler(String name) 
    {
		return (RequestHandler) this._getHandlers.get(name);
	}

}
