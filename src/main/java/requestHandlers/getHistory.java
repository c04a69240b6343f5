/*
 * Answers a grid request with the signed-in user's purchased line items, each joined to its
 * receipt and merchant, as one page of JSON. processRequest reads paging, sort and optional
 * single-field search parameters. It builds the SQL from the fixed base query, a clause from
 * getSearchClause and an ORDER BY checked against colAlias, then binds the session user's email
 * and any search value. It loads every matching row and slices out the requested page in memory.
 * The static ops and colAlias maps are shared by all instances and only read after class loading,
 * and the response always carries page, total, records and rows.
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
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.json.JSONArray;
import org.json.JSONObject;

public class getHistory implements RequestHandler {
    
    public getHistory() {
        
    }
    
    /**
     * Base query with no ORDER BY: its only placeholder is the email, so any search value binds
     * from index 2. It ends in a space so AND or ORDER BY can be appended directly. The total
     * column is price times quantity times one plus the tax rate, rounded to two places, e.g. 2.50
     * x 4 x 1.08 = 10.80.
     */
    private final String sql = "SELECT R2LineItem.ReceiptID AS rid, " +
                                    "ItemName AS item, " +
                                    "R2Merchant.MerchantName AS merchantName, " +
                                    "ItemPrice AS price, " + 
                                    "ItemQty AS qty, " +
                                    "ItemTaxRate AS taxRate, " +
                                    "round(ItemPrice*ItemQty*(1+ItemTaxRate), 2) AS total, " +
                                    "CardID AS card, " +
				    "PurchaseDate AS date " +
                                "FROM R2LineItem, R2Receipt, R2user, R2Merchant " + 
                                "WHERE R2LineItem.ReceiptID=R2Receipt.ReceiptID " +
                                    "AND R2LineItem.UserID=R2Receipt.UserID " +
                                    "AND R2Receipt.UserID=R2User.UserID " +
                                    "AND Email=? " + 
                                    "AND R2Merchant.MerchantID=R2Receipt.MerchantID ";
                                    
    // grid search operator -> SQL operator
    private static Map<String, String> ops = new HashMap<>();
    // grid column name -> SQL column expression
    private static Map<String, String> colAlias = new HashMap<>();
    static {
        // Each grid operator code maps to a SQL comparison; the LIKE forms get their % wildcards
        // in getSearchClause, so bw, ew, cn and in share LIKE and differ only in where the % goes.
        ops.put("eq","=");
        ops.put("ne","<>");
        ops.put("lt","<");
        ops.put("le","<=");
        ops.put("gt",">");
        ops.put("ge",">=");
        ops.put("bw","LIKE");
        ops.put("bn","NOT LIKE");
        ops.put("in","LIKE");
        ops.put("ni","NOT LIKE");
        ops.put("ew","LIKE");
        ops.put("en","NOT LIKE");
        ops.put("cn","LIKE");
        ops.put("nc","NOT LIKE");
        
        // Keys are the select-list aliases, and the key itself is what goes into ORDER BY; the
        // value is the column expression used in a search clause, because a select alias cannot be
        // referenced in WHERE.
        colAlias.put("rid", "R2LineItem.ReceiptID");
        colAlias.put("item", "ItemName");
        colAlias.put("merchantName", "MerchantName");
        colAlias.put("price", "ItemPrice");
        colAlias.put("qty", "ItemQty");
        colAlias.put("taxRate", "ItemTaxRate");
        // The search expression repeats the select-list computation, so a filter on total compares
        // the rounded value.
        colAlias.put("total", "round(ItemPrice*ItemQty*(1+ItemTaxRate), 2)");
        colAlias.put("card", "CardID");
        colAlias.put("date", "PurchaseDate");
        
    }
    
    @Override
    public void processRequest(Object user, HttpServletRequest req, HttpServletResponse res, Object[] services, Object log)
            throws ServletException, IOException {
        PrintWriter out = res.getWriter();
        JSONObject ret = new JSONObject();
        Connection  con = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;

        JSONArray rows = new JSONArray();
        JSONArray temp = new JSONArray();
        // Defaults sent when there is no session, no user in it, or any step throws: page 1 of
        // zero pages with no records.
        ret.put("ret", false);
        ret.put("page", 1);
        ret.put("total", 0);
        ret.put("records", 0);
        ret.put("rows", rows);
        try { 
                // getSession(false) never creates a session, so a caller without one gets the
                // defaults above.
                HttpSession 	session  = req.getSession(false);
                if(session != null) {
                    R2UserBean userbean = (R2UserBean) session.getAttribute("currentSessionUser");
                    if (userbean != null) {
                        // A missing or empty page or rows parameter falls back to 1 and 5; a
                        // non-numeric one throws NumberFormatException, which the outer catch
                        // turns into the default response.
                        int page = (req.getParameter("page") != null && !req.getParameter("page").equals("")) ? Integer.parseInt(req.getParameter("page")) : 1;
                        int limit = (req.getParameter("rows") != null && !req.getParameter("rows").equals("")) ? Integer.parseInt(req.getParameter("rows")) : 5;
                        // Sorting defaults to the date alias, ascending.
                        String sidx = (req.getParameter("sidx") != null && !req.getParameter("sidx").equals("")) ? req.getParameter("sidx") : "date";
                        String sord = (req.getParameter("sord") != null && !req.getParameter("sord").equals("")) ? req.getParameter("sord") : "asc";
                        System.out.println("page = " + req.getParameter("page"));
                        System.out.println("limit = " + req.getParameter("rows"));
                        System.out.println("sidx = " + req.getParameter("sidx"));
                        System.out.println("sord = " + req.getParameter("sord"));
                        // only known columns and directions go into ORDER BY
                        if (!colAlias.containsKey(sidx)) sidx = "date";
                        // Any direction other than desc, in any letter case, becomes asc, so only
                        // these two words reach the SQL text.
                        sord = sord.equalsIgnoreCase("desc") ? "desc" : "asc";
                        // Searching is on only when _search parses as true ignoring case;
                        // otherwise searchField, searchOper and searchString are ignored.
                        boolean _search = (req.getParameter("_search") != null && !req.getParameter("_search").equals("")) ? Boolean.parseBoolean(req.getParameter("_search")) : false;
                        String field = req.getParameter("searchField");
                        String oper = req.getParameter("searchOper");
                        String str = req.getParameter("searchString");
                        List<Object> searchParams = new ArrayList<>();
                        con = ConnectionManager.getConnection();
                        // Without search the user filter is followed directly by ORDER BY. With
                        // search, colAlias turns the grid field into a column expression, and
                        // getSearchClause adds the condition and fills searchParams with the value
                        // to bind.
                        if (!_search)
                            stmt = con.prepareStatement(sql + "ORDER BY " + sidx + " " + sord );
                        else 
                            stmt = con.prepareStatement(sql + "AND " + getSearchClause(colAlias.get(field), oper, str, searchParams)  + "ORDER BY " + sidx + " " + sord );
                        // The email fills the first placeholder, and search values follow in the
                        // order getSearchClause added them.
                        stmt.setString(1, userbean.getEmail());
                        int index = 2;
                        for (Object param : searchParams)
                            stmt.setObject(index++, param);
                        System.out.println("sql = " + stmt.toString());
                        rs = stmt.executeQuery();
                        if (rs != null ) {
                            ResultSetMetaData rsmd = rs.getMetaData();
                            // Every matching row is read, not just one page; each becomes a JSON
                            // array of its column values as strings in select-list order. A null
                            // column value makes toString throw, which sends the whole request to
                            // the default response.
                            while (rs.next()) {
                                JSONArray record = new JSONArray();
                                for (int i = 1; i <= rsmd.getColumnCount(); i++) {
                                    record.put(rs.getObject(i).toString());
                                }
                                temp.put(record);
                            }
                            // build the json object for jqgrid
                             // calculate the total pages for the query 
                            int count = temp.length();
                            // Total pages is count divided by limit rounded up, or 1 when there
                            // are no rows or limit is not positive: 12 rows with limit 5 give 12/5
                            // = 2, plus 1 for the remainder of 2, so 3 pages.
                            int total_pages = 1;
                            if( count > 0 && limit >0) { 
                                    total_pages = count/limit;
                                    if(count % limit > 0) total_pages++;
                            }
                            // A page past the end is clamped to the last one: with 12 rows, limit
                            // 5 and page 4, page becomes 3, start is 10 and end is 15 cut back to
                            // 12, so rows 10 and 11 are sent.
                            if(page > total_pages) page=total_pages;
                            // A page below 1 gives a negative start, which is raised to 0 so the
                            // slice begins at the first row.
                            int start = limit*page - limit;
                            if(start < 0) start = 0;
                            int end = start + limit;
                            if(end >temp.length()) end = temp.length();
                            for (int i=start; i < end; i++) {
                                rows.put(temp.get(i));
                            }
                            ret.put("page", page);
                            ret.put("total", total_pages);
                            ret.put("records", count);
                            ret.put("rows", rows);
                        }
                    }
                }
        } catch (Throwable theException) {           
            // Any Throwable is only logged, and finally still sends whatever ret holds at that
            // point.
            System.out.println(theException);
        } finally {
            // Resources close before the JSON is written, and the write sits in finally so every
            // path sends a response.
            DBUtil.closeResultSet(rs);
            DBUtil.closeStmt(stmt);
            DBUtil.closeConnection(con);
            out.print(ret);
            out.close();
        }
    }
    
    /**
     * Builds the search condition for the SQL query; the search value is
     * added to params and bound in place of the placeholder.
     */
    private String getSearchClause(String field, String oper, String val, List<Object> params) {
        // Adds the SQL wildcard for the pattern operators: bw and bn append %, ew and en prepend
        // it, and cn, nc, in and ni wrap it. A null oper throws here.
        StringBuilder sb = new StringBuilder();
        if(oper.equalsIgnoreCase("bw") || oper.equalsIgnoreCase("bn"))
            val += "%";
        if(oper.equalsIgnoreCase("ew") || oper.equalsIgnoreCase("en"))
            val = "%" + val;
        if(oper.equalsIgnoreCase("cn") || oper.equalsIgnoreCase("nc") || oper.equalsIgnoreCase("in") || oper.equalsIgnoreCase("ni"))
            val = "%" + val + "%";
        // The result has the form of a column, an operator and a placeholder padded with spaces;
        // e.g. cn with milk on item gives ' ItemName LIKE ? ' and binds %milk%. The padding lets
        // processRequest place it between AND and ORDER BY.
        sb.append(" ").append(field);
        sb.append(" ").append(ops.get(oper)).append(" ");
        // The check runs after wildcards are added, so only values of eq, ne, lt, le, gt and ge
        // can bind as Double: 5 with eq binds 5.0, while bw turns it into 5% and binds text.
        if (isNumeric(val)) // numbers are bound as numbers
            params.add(Double.valueOf(val));
        else // text, date fields etc
            params.add(val);
        sb.append("?");
        sb.append(" ");
        return sb.toString();
    }

    /**
     * Checks if a string is numeric
     */
    private boolean isNumeric(String str) {
        // A string counts as numeric whenever Double.parseDouble accepts it, which includes forms
        // such as 1e3 or NaN; a null string throws NullPointerException rather than returning
        // false.
        try {
          Double.parseDouble(str);
        }
        catch(NumberFormatException nfe) { 
          return false;
        }
        return true;
    }
}
