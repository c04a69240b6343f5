/*
 * Serves a paged, sortable, optionally filtered JSON list of the session user's receipts, one row
 * per receipt with merchant, tax-inclusive total, card and purchase date. processRequest reads the
 * paging, sort and search parameters, restricts the sort column and direction to known values, and
 * appends an optional filter built by getSearchClause to the base query. It then reads every
 * matching row and copies only the requested page into the response. The response starts as a
 * failure default and is printed in the finally block, so an error still returns that default
 * JSON.
 */
package requestHandlers;

import Beans.R2UserBean;

import Util.ConnectionManager;
import Util.DBUtil;

import java.io.IOException;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.json.JSONArray;
import org.json.JSONObject;

public class getReceipts2 implements RequestHandler {
	/**
	 * Each line's total is price*qty*(1+taxRate) rounded to 2 decimals before being summed per
	 * receipt. The email is the only bound parameter (index 1). The trailing space lets callers
	 * append "AND ..." or "GROUP BY ..." directly.
	 */
	private String sql = "SELECT R2Receipt.ReceiptID AS rid, R2Merchant.MerchantName AS merchantName, SUM(round(ItemPrice*ItemQty*(1+ItemTaxRate), 2)) AS total, CardID AS card, PurchaseDate AS date FROM R2LineItem, R2Receipt, R2user, R2Merchant WHERE R2LineItem.ReceiptID=R2Receipt.ReceiptID AND R2Receipt.UserID=R2User.UserID AND R2LineItem.UserID=R2Receipt.UserID AND Email=? AND R2Merchant.MerchantID=R2Receipt.MerchantID ";
	/**
	 * Maps two-letter search operator codes to SQL operators; the LIKE-based codes differ only in
	 * the % wildcards that getSearchClause adds to the value.
	 */
	private static Map<String, String> ops = new HashMap<String, String>();
	/**
	 * Keys are the column names the client sends; they whitelist sidx, and their values are the
	 * SQL expressions that searchField resolves to.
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
		ops.put("bn", "NOT LIKE");
		ops.put("in", "LIKE");
		ops.put("ni", "NOT LIKE");
		ops.put("ew", "LIKE");
		ops.put("en", "NOT LIKE");
		ops.put("cn", "LIKE");
		ops.put("nc", "NOT LIKE");

		colAlias.put("rid", "R2LineItem.ReceiptID");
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
	public void processRequest(Object user, HttpServletRequest req, HttpServletResponse res, Object[] services, Object log)
			throws ServletException, IOException {
		PrintWriter out = res.getWriter();

		JSONObject ret = new JSONObject();
		Connection con = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		JSONArray rows = new JSONArray();
		JSONArray temp = new JSONArray();
		// Default failure response, kept when there is no session, no user, or an exception.
		ret.put("ret", false);
		ret.put("page", 1);
		ret.put("total", 0);
		ret.put("records", 0);
		ret.put("rows", rows);

		try {
			HttpSession session = req.getSession(false);
			if (session != null) {
				R2UserBean userbean = (R2UserBean) session.getAttribute("currentSessionUser");
				if (userbean != null) {
					// A missing or empty page defaults to 1 and rows to 5; a non-numeric value
					// throws and leaves the default response.
					int page = req.getParameter("page") == null || req.getParameter("page").equals("") ? 1 : Integer
							.parseInt(req.getParameter("page"));
					int limit = req.getParameter("rows") == null || req.getParameter("rows").equals("") ? 5 : Integer
							.parseInt(req.getParameter("rows"));
					String sidx = req.getParameter("sidx") == null || req.getParameter("sidx").equals("") ? "date" : req
							.getParameter("sidx");
					String sord = req.getParameter("sord") == null || req.getParameter("sord").equals("") ? "asc" : req
							.getParameter("sord");
					boolean _search = req.getParameter("_search") == null || req.getParameter("_search").equals("") ? false
							: Boolean.parseBoolean(req.getParameter("_search"));
					String field = req.getParameter("searchField");
					String oper = req.getParameter("searchOper");
					String str = req.getParameter("searchString");

					// only known column aliases and sort directions go into the query
					if (!colAlias.containsKey(sidx)) {
						sidx = "date";
					}
					// Any direction other than "desc" (in any case) becomes "asc", so only these
					// two words reach the SQL text.
					sord = sord.equalsIgnoreCase("desc") ? "desc" : "asc";

					con = ConnectionManager.getConnection();
					if (!_search) {
						// sidx and sord are concatenated into the SQL rather than bound, which is
						// why they are restricted above and must stay restricted.
						stmt = con.prepareStatement(sql + "GROUP BY R2LineItem.ReceiptID ORDER BY " + sidx + " " + sord);
					}
					else {
						// The search value is embedded as a literal by getSearchClause, so the
						// email stays the only '?' and index 1 below still matches it.
						stmt = con.prepareStatement(sql + " AND " + getSearchClause(colAlias.get(field), oper, str)
								+ " GROUP BY R2LineItem.ReceiptID ORDER BY " + sidx + " " + sord);
					}
					stmt.setString(1, userbean.getEmail());

					rs = stmt.executeQuery();
					if (rs != null) {
						ResultSetMetaData rsmd = rs.getMetaData();
						while (rs.next()) {
							JSONArray record = new JSONArray();
							for (int i = 1; i <= rsmd.getColumnCount(); i++) {
								// Each column is stored as a string, so a row is [rid,
								// merchantName, total, card, date] in SELECT order.
								record.put(rs.getObject(i).toString());
							}
							temp.put(record);
						}

						// calculate the total pages for the query
						int count = temp.length();
						// Page count is the ceiling of count/limit, e.g. 12 rows with limit 5
						// gives 12/5=2 plus 1 for the remainder, so 3 pages; no rows still reports
						// 1 page.
						int total_pages = 1;
						if (count > 0 && limit > 0) {
							total_pages = count / limit;
							if (count % limit > 0) {
								total_pages++;
							}
						}

						// if for some reasons the requested page is greater than the total
						// set the requested page to total page
						if (page > total_pages) {
							// For example, page 7 with 3 pages is served as page 3.
							page = total_pages;
						}

						// calculate the starting position of the rows
						int start = limit * page - limit;

						// if for some reasons start position is negative set it to 0
						// typical case is that the user type 0 for the requested page
						if (start < 0) {
							start = 0;
						}

						// calculate the end position of the rows
						int end = start + limit;
						// For example, page 3 with limit 5 gives start 10 and end 15, clamped to
						// 12, so rows 10 and 11 are sent.
						if (end > temp.length()) {
							end = temp.length();
						}

						// copy the rows of the requested page
						for (int i = start; i < end; i++) {
							rows.put(temp.get(i));
						}
						ret.put("page", page);
						ret.put("total", total_pages);
						ret.put("records", count);
						ret.put("rows", rows);
						// The success flag is set only after paging has completed.
						ret.put("ret", true);
					}
				}
			}
		} catch (Throwable theException) {
			// The exception is only logged; the finally block still prints the current ret.
			System.out.println(theException);
		} finally {
			DBUtil.closeResultSet(rs);
			DBUtil.closeStmt(stmt);
			DBUtil.closeConnection(con);

			out.print(ret);
			out.close();
		}
	}

	/**
	 * Builds a " column operator value " fragment. bw/bn append %, ew/en prepend it, and
	 * cn/nc/in/ni wrap the value. For example, "cn" with "abc" on field ItemName gives " ItemName
	 * LIKE '%abc%' ", and "eq" with "12.5" on ItemPrice gives " ItemPrice = 12.5 ". A wildcarded
	 * value never parses as a number, so it is always quoted.
	 */
	private String getSearchClause(String field, String oper, String val) {
		StringBuilder sb = new StringBuilder();

		if (oper.equalsIgnoreCase("bw") || oper.equalsIgnoreCase("bn")) {
			val += "%";
		}
		if (oper.equalsIgnoreCase("ew") || oper.equalsIgnoreCase("en")) {
			val = "%" + val;
		}
		if (oper.equalsIgnoreCase("cn") || oper.equalsIgnoreCase("nc") || oper.equalsIgnoreCase("in")
				|| oper.equalsIgnoreCase("ni")) {
			val = "%" + val + "%";
		}
		sb.append(" ").append(field).append(" ").append(ops.get(oper)).append(" ");
		if (isNumeric(val)) {
			sb.append(val);
		}
		else {
			// escape the value so it stays inside the string literal
			sb.append("'").append(String.valueOf(val).replace("\\", "\\\\").replace("'", "''")).append("'");
		}
		sb.append(" ");
		return sb.toString();
	}

	/**
	 * True when Double.parseDouble accepts the string, e.g. "12" or "-3.5"; such values are
	 * appended to the SQL unquoted.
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
