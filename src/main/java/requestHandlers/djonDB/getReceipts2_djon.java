/*
 * Serves one page of the logged-in user's receipts as JSON for a paged grid. processRequest reads
 * the paging and sort parameters and loads the user document whose email and _id match the session
 * bean. It copies that document's embedded receipts array into a Java array, sorts it, and emits
 * only the slice for the requested page. The reply always carries ret, page, total, records and
 * rows. These keep their defaults unless a non-empty receipts array is found. getSearchClause,
 * isNumeric and the ops map turn a grid filter into SQL-style condition text.
 */
package requestHandlers.djonDB;

import Beans.R2UserBean;

import Util.ReceiptDateComparator;
import Util.ReceiptNumberComparator;
import Util.ReceiptStringComparator;
import Util.djonDBUtil;

import djondb.BSONArrayObj;
import djondb.BSONObj;
import djondb.DjondbConnection;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.json.JSONArray;
import org.json.JSONObject;

import requestHandlers.RequestHandler;

public class getReceipts2_djon implements RequestHandler {

	/**
	 * Maps the grid's two-letter filter codes to SQL comparison keywords. Codes that share a
	 * keyword, such as bw and ew, are told apart only by where getSearchClause places the
	 * wildcards.
	 */
	private static Map<String, String> ops = new HashMap<String, String>();
	/**
	 * Maps grid column names to database columns. The total entry is an expression: price times
	 * quantity plus tax, rounded to two places.
	 */
	private static Map<String, String> colAlias = new HashMap<String, String>();
	static {
		ops.put("eq", "=");
		ops.put("ne", "<>");
		ops.put("lt", "<");
		ops.put("le", "<=");
		ops.put("gt", ">");
		ops.put("ge", ">=");
		ops.put("bw", "LIKE");
		ops.put("bn", "NOT LIKNE");
		ops.put("in", "LIKE");
		ops.put("ni", "NOT LIKE");
		ops.put("ew", "LIKE");
		ops.put("en", "NOT LIKE");
		ops.put("cn", "LIKE");
		ops.put("nc", "NOT LIKE");

		colAlias.put("rid", "ReceiptID");
		colAlias.put("item", "ItemName");
		colAlias.put("merchantName", "MerchantName");
		colAlias.put("price", "ItemPrice");
		colAlias.put("qty", "ItemQty");
		colAlias.put("taxRate", "ItemTaxRate");
		colAlias.put("total", "round(ItemPrice*ItemQty*(1+ItemTaxRate), 2)");
		colAlias.put("card", "CardID");
		colAlias.put("date", "PurchaseDate");
	}

	@Override
	public void processRequest(Object user, HttpServletRequest req,
			HttpServletResponse res, Object[] services, Object log)
			throws ServletException, IOException {
		PrintWriter out = res.getWriter();
		JSONObject ret = new JSONObject();
		JSONArray rows = new JSONArray();
		// ret starts false and the page defaults are set before anything can throw. So the finally
		// block prints a complete, empty reply in each of these cases: no session, no user bean,
		// no receipts, or any exception such as a non-numeric page parameter.
		ret.put("ret", false);
		DjondbConnection c = null;

		try {
			ret.put("page", 1);
			ret.put("total", 0);
			ret.put("records", 0);
			ret.put("rows", rows);

			// check current session
			HttpSession session = req.getSession(false);
			if (session != null) {
				R2UserBean userbean = (R2UserBean) session.getAttribute("currentSessionUser");
				
				if (userbean != null) {

					// Missing or empty parameters fall back to page 1, 5 rows, and sort by date
					// ascending. A non-numeric page or rows value makes parseInt throw, which
					// lands in the catch and returns the default reply.
					int page = (req.getParameter("page") == null || req
							.getParameter("page").equals("")) ? 1 : Integer
							.parseInt(req.getParameter("page"));
					int limit = (req.getParameter("rows") == null || req
							.getParameter("rows").equals("")) ? 5 : Integer
							.parseInt(req.getParameter("rows"));
					String sidx = (req.getParameter("sidx") == null || req
							.getParameter("sidx").equals("")) ? "date" : req
							.getParameter("sidx");
					String sord = (req.getParameter("sord") == null || req
							.getParameter("sord").equals("")) ? "asc" : req
							.getParameter("sord");
					boolean _search = (req.getParameter("_search") == null || req
							.getParameter("_search").equals("")) ? false
							: Boolean.parseBoolean(req.getParameter("_search"));
					String searchField = req.getParameter("searchField");
					String searchOper = req.getParameter("searchOper");
					String searchString = req.getParameter("searchString");

					StringBuilder sb = new StringBuilder();
					// The user is matched on both the session's email and its stored document id,
					// so the session bean must carry both for any receipts to come back.
					sb.append("$'email' == '").append(userbean.getEmail()).append("'");
					sb.append(" and $'_id' == '").append(userbean.getDocID()).append("'");
					
					System.out.println(sb.toString());
					c = djonDBUtil.openConn();
					BSONArrayObj userArr = c
							.find("myReceipts", "users", sb.toString());
					if(userArr!=null && userArr.length()>0){
						BSONObj userDoc = userArr.get(0);
						BSONArrayObj receiptArr = userDoc.getBSONArray("receipts");
						if(receiptArr!=null && receiptArr.length()>0){
							// 1. get number of records
							int count = receiptArr.length();

							// 2. calculate number of pages
							int total_pages = 1;
							// The page count rounds up. With 12 receipts and limit 5, 12/5 is 2
							// with remainder 2, giving 3 pages. A limit of 0 or less keeps a
							// single page.
							if (count > 0 && limit > 0) {
								total_pages = count / limit;
								if (count % limit > 0) { // plus one page if
															// there's reamins
									total_pages++;
								}

							}

							// 3. reset page
							if (page > total_pages)
								page = total_pages;

							// 4. calculate start and end
							int start = limit * page - limit;
							// A requested page past the end has already been pulled back to the
							// last page. For page 3 of the example, start is 5*3-5 = 10. A page of
							// 0 or lower would give a negative start, which is clamped to 0.
							if (start < 0)
								start = 0;
							int end = start + limit;
							// end is capped at the array length, so the last page can be short. In
							// the example, 10 + 5 = 15 becomes 12, and indices 10 and 11 are
							// emitted. With limit 0, start and end are both 0 and no rows are
							// sent.
							if (end > receiptArr.length()) {
								end = receiptArr.length();
							}

							System.out.println("count = " + count);
							System.out.println("total_pages = " + total_pages);
							System.out.println("page = " + page);
							System.out.println("start = " + start);

							// The receipts are copied into a plain array because Arrays.sort needs
							// one. All receipts are sorted before slicing, so each page follows
							// the chosen order across the whole set.
							BSONObj[] arr = new BSONObj[receiptArr.length()];
							for(int i=0; i< arr.length; i++){
								arr[i] = receiptArr.get(i);
							}
							// 5. sorting 
							System.err.println("sorting " + sidx);
							// Only these four sidx values sort; any other value leaves the
							// receipts in stored order. The grid's date column sorts on the
							// receipt field purchaseDate.
							if(sidx.equals("merchantName")){
								Arrays.sort(arr, new ReceiptStringComparator(sord, "merchantName"));
							}else if (sidx.equals("total")){
								Arrays.sort(arr, new ReceiptNumberComparator(sord, "total"));
							}else if (sidx.equals("card")){
								Arrays.sort(arr, new ReceiptStringComparator(sord, "card"));
							}else if (sidx.equals("date")){
								Arrays.sort(arr, new ReceiptDateComparator(sord, "purchaseDate"));
							}
							
							// 6. get the data
							for (int i = start; i < end; i++) {
								BSONObj receipt = arr[i];
								JSONArray record = new JSONArray();
								// Each row is a positional array: rid, merchant, total rounded to
								// 2 places, card, purchase date. The grid's column layout must
								// follow this order.
								record.put(receipt.getInt("rid"));
								record.put(receipt.getString("merchantName"));
								record.put(djonDBUtil.round(receipt.getDouble("total"), 2));
								record.put(receipt.getString("card"));
								record.put(receipt.getString("purchaseDate"));

								rows.put(record);
							}

							// rows was attached to ret before the lookup. These puts replace the
							// defaults only on this success path.
							ret.put("page", page);
							ret.put("total", total_pages);
							ret.put("records", count);
							ret.put("rows", rows);
							ret.put("ret", true);
						}
					}

				}

			}
		} catch (Throwable theException) {
			theException.printStackTrace();
			System.out.println(theException);
		} finally {
			djonDBUtil.closeConn(c);
			out.print(ret);
			out.close();
		}
	}

	/**
	 * Builds padded condition text of the form ' field OP value '. Wildcards go at the end for
	 * bw/bn, at the start for ew/en, and on both sides for cn/nc/in/ni. For example, field
	 * ItemName, oper cn and value tea give ' ItemName LIKE '%tea%' '. Codes are compared ignoring
	 * case here but looked up in ops exactly as given.
	 */
	private String getSearchClause(String field, String oper, String val) {

		StringBuilder sb = new StringBuilder();
		if (oper.equalsIgnoreCase("bw") || oper.equalsIgnoreCase("bn")) {
			val = val + "%";
		}

		if (oper.equalsIgnoreCase("ew") || oper.equalsIgnoreCase("en")) {
			val = "%" + val;
		}

		if (oper.equalsIgnoreCase("cn") || oper.equalsIgnoreCase("nc")
				|| oper.equalsIgnoreCase("in") || oper.equalsIgnoreCase("ni")) {
			val = "%" + val + "%";
		}

		sb.append(" ").append(field).append(" ").append(ops.get(oper))
				.append(" ");

		// Numbers are written bare and anything else is quoted. Oper gt with 5 gives '> 5', while
		// a LIKE value wrapped as %5% no longer parses as a number and is quoted.
		if (isNumeric(val)) {
			sb.append(val);
		} else {
			sb.append("'").append(val).append("'");
		}

		sb.append(" ");
		return sb.toString();

	}

	/**
	 * A string counts as numeric when Double.parseDouble accepts it. That includes forms like 1e3
	 * and values with surrounding whitespace.
	 */
	private boolean isNumeric(String str) {
		try {
			Double.parseDouble(str);
		} catch (NumberFormatException nfe) {
			return false;
		}
		return true;
	}
}
