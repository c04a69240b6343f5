/*
 * Builds chart series of the session user's monthly spending for one year. The first series is
 * "Total", with 12 monthly sums. Next comes one zero-filled series per category row in R2Category,
 * in the order the query returns them, and these are then filled from per-category, per-month
 * sums. The result is a JSON array of {name, data} objects printed in the finally block, so an
 * error returns whatever was built up to that point.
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
import java.sql.Statement;
import java.util.Calendar;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.json.JSONArray;
import org.json.JSONObject;

public class getSpendingCurve implements RequestHandler {

	/**
	 * Sums rounded line totals per month for one user and one year; the two placeholders are user
	 * id then year.
	 */
	private String sql = "SELECT SUM(round(ItemPrice*ItemQty*(1+ItemTaxRate), 2)) AS total, Month(PurchaseDate) AS month FROM R2LineItem, R2Receipt WHERE R2LineItem.ReceiptID=R2Receipt.ReceiptID AND R2LineItem.UserID=R2Receipt.UserID AND R2LineItem.UserID =? AND Year(PurchaseDate)=? GROUP BY month ORDER BY month";
	/**
	 * Same per-line total, grouped by category name and month; the columns are read by position:
	 * sum, category, month.
	 */
	private String sqlCategorySpending = "SELECT SUM(round(ItemPrice*ItemQty*(1+ItemTaxRate), 2)) AS sum, R2Category.CategoryName AS category, Month(PurchaseDate) AS month FROM R2LineItem, R2Receipt, R2user, R2Merchant, R2Category WHERE R2LineItem.ReceiptID=R2Receipt.ReceiptID AND R2LineItem.UserID=R2Receipt.UserID AND R2Receipt.UserID=R2User.UserID AND R2User.UserID=? AND R2Merchant.MerchantID=R2Receipt.MerchantID AND R2Category.CategoryID=R2Merchant.CategoryID AND Year(PurchaseDate)=? GROUP BY R2Category.CategoryName, month ORDER BY month";
	/**
	 * Has no parameters, so it runs through a plain Statement below.
	 */
	private String sqlCategories = "SELECT CategoryName FROM R2Category";

	/**
	 * Number of slots in each data array; index 0 is January and index 11 is December.
	 */
	private final int NUM_OF_MONTH = 12;

	@Override
	public void processRequest(Object user, HttpServletRequest req, HttpServletResponse res, Object[] services, Object log)
			throws ServletException, IOException {
		PrintWriter out = res.getWriter();

		Connection con = null;
		PreparedStatement stmt = null;
		PreparedStatement stmtCategorySpending = null;
		Statement stmtCategories = null;

		ResultSet rs = null;
		ResultSet rsCategorySpending = null;
		ResultSet rsCategories = null;

		JSONArray series = new JSONArray();

		try {
			HttpSession session = req.getSession(false);
			if (session != null) {
				R2UserBean userbean = (R2UserBean) session.getAttribute("currentSessionUser");
				if (userbean != null) {
					int year = Calendar.getInstance().get(Calendar.YEAR);
					try {
						// A missing "year" parameter makes parseInt throw NumberFormatException,
						// so it falls back to the current year like a malformed one.
						year = Integer.parseInt(req.getParameter("year"));
					} catch (NumberFormatException nfe) {
						System.err.println(nfe);
						year = Calendar.getInstance().get(Calendar.YEAR);
					}

					con = ConnectionManager.getConnection();
					int index = 1;
					stmt = con.prepareStatement(sql);
					stmt.setInt(index++, userbean.getUserID());
					stmt.setInt(index++, year);
					rs = stmt.executeQuery();
					if (rs != null) {

						JSONObject json = new JSONObject();
						json.put("name", "Total");
						JSONArray record = new JSONArray();

						for (int i = 1; i <= NUM_OF_MONTH; i++) {
							// Pre-filling zeros makes months without purchases read 0.0 and keeps
							// later indexed puts within the 12 slots.
							record.put(0.0);
						}

						while (rs.next()) {
							int m = rs.getInt("month");
							// MySQL-style months are 1-based, so month 3 (March) replaces slot 2.
							record.put(m - 1, rs.getDouble("total"));
						}
						json.put("data", record);
						series.put(json);

						stmtCategories = con.createStatement();
						rsCategories = stmtCategories.executeQuery(sqlCategories);
						if (rsCategories != null) {
							// get all categories
							while (rsCategories.next()) {
								json = new JSONObject();
								json.put("name", rsCategories.getString(1));
								record = new JSONArray();
								for (int i = 1; i <= NUM_OF_MONTH; i++) {
									record.put(0.0);
								}
								json.put("data", record);
								// Series order is "Total" at index 0, then the categories in query
								// order; the client sees this order.
								series.put(json);
							}

							stmtCategorySpending = con.prepareStatement(sqlCategorySpending);
							index = 1;
							stmtCategorySpending.setInt(index++, userbean.getUserID());
							stmtCategorySpending.setInt(index++, year);

							rsCategorySpending = stmtCategorySpending.executeQuery();
							if (rsCategorySpending != null) {
								while (rsCategorySpending.next()) {
									double sum = rsCategorySpending.getDouble(1);
									String category = rsCategorySpending.getString(2);
									int m = rsCategorySpending.getInt(3);

									// Every series whose name matches the category, ignoring case,
									// receives the sum.
									for (int j = 0; j < series.length(); j++) {
										JSONObject temp = series.getJSONObject(j);
										if (category.equalsIgnoreCase(temp.get("name").toString())) {
											JSONArray tempArr = temp.getJSONArray("data");
											// put at an index replaces the pre-filled zero for
											// that month.
											tempArr.put(m - 1, sum);
										}
									}
								}
							}
						}
					}
				}
			}
		} catch (Throwable theException) {
			System.out.println(theException);
		} finally {

			System.out.println("serias json:");
			System.out.println(series);

			DBUtil.closeResultSet(rs);
			DBUtil.closeResultSet(rsCategorySpending);
			DBUtil.closeResultSet(rsCategories);

			DBUtil.closeStmt(stmt);
			DBUtil.closeStmt(stmtCategorySpending);
			DBUtil.closeStmt(stmtCategories);

			DBUtil.closeConnection(con);

			// The array is printed even when empty, e.g. when there is no session.
			out.print(series);
			out.close();
		}
	}
}
