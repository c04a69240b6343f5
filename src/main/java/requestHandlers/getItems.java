/*
 * Answers a grid request with the line items of one receipt owned by the session user, as a page
 * of JSON. processRequest reads the receipt id, paging, sort and optional search parameters. It
 * builds the query from the base SQL, a clause from getSearchClause and an ORDER BY whose column
 * comes from colAlias. It binds receipt id, email and any search value in that order, then pages
 * the full result in memory. The ret flag turns true only after a result has been read and paged.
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

public class getItems implements RequestHandler {
    
    public getItems() {
        
    }
    
    /**
     * The first placeholder is the receipt id and the second the email; the subquery makes the
     * query match only items of the user with that email, so another user's receipt id yields no
     * rows.
     */
    private String sql = "SELECT ItemName, ItemPrice, ItemQty, ItemTaxRate, round(ItemPrice*ItemQty*(1+ItemTaxRate), 2) AS total " +
                            "FROM R2LineItem " +
                            "WHERE ReceiptID=? AND R2LineItem.UserID = (SELECT UserID FROM R2User WHERE Email=?)";
    
    /**
     * Grid operator codes to SQL operators; the LIKE forms get their % wildcards in
     * getSearchClause.
     */
    private static Map<String, String> ops = new HashMap<>();
    /**
     * Grid column names to SQL expressions; processRequest uses the value both in ORDER BY and as
     * the column of a search clause.
     */
    private static Map<String, String> colAlias = new HashMap<>();
    static {
        /* values of jquery operators (grid operator to sql operator) */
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
        
        colAlias.put("item", "ItemName");
        colAlias.put("price", "ItemPrice");
        colAlias.put("qty", "ItemQty");
        colAlias.put("taxRate", "ItemTaxRate");
        // Same rounded computation as the total column of the select list, so sorting or filtering
        // on total uses the shown value.
        colAlias.put("total", "round(ItemPrice*ItemQty*(1+ItemTaxRate), 2)");
        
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
        ret.put("ret", false);
        ret.put("page", 1);
        ret.put("total", 0);
        ret.put("records", 0);
        ret.put("rows", rows);
        try { 
            HttpSession session  = req.getSession(false);
            if(session != null) {
                R2UserBean userbean = (R2UserBean) session.getAttribute("currentSessionUser");
                if (userbean != null) {
                    
                    // Defaults hold when parsing fails partway: a bad rid leaves -1, 1 and 5,
                    // while a bad page keeps the already parsed rid, because the catch only logs
                    // and carries on.
                    int rid = -1, page = 1, limit = 5;
                    try {
                        rid = (req.getParameter("rid") != null && !req.getParameter("rid").equals("")) ? Integer.parseInt(req.getParameter("rid")) : -1;
                        page = (req.getParameter("page") != null && !req.getParameter("page").equals("")) ? Integer.parseInt(req.getParameter("page")) : 1;
                        limit = (req.getParameter("rows") != null && !req.getParameter("rows").equals("")) ? Integer.parseInt(req.getParameter("rows")) : 5;
                    } catch (NumberFormatException nfe) { System.err.println(nfe); }
                    
                    // Missing sort parameters fall back to date ascending.
                    String sidx = (req.getParameter("sidx") != null && !req.getParameter("sidx").equals("")) ? req.getParameter("sidx") : "date";
                    String sord = (req.getParameter("sord") != null && !req.getParameter("sord").equals("")) ? req.getParameter("sord") : "asc";
                    System.out.println("page = " + req.getParameter("page"));
                    System.out.println("limit = " + req.getParameter("rows"));
                    System.out.println("sidx = " + req.getParameter("sidx"));
                    System.out.println("sord = " + req.getParameter("sord"));
                    // only a known direction goes into ORDER BY
                    sord = sord.equalsIgnoreCase("desc") ? "desc" : "asc";
                    // Searching is on only when _search parses as true ignoring case.
                    boolean _search = (req.getParameter("_search") != null && !req.getParameter("_search").equals("")) ? Boolean.parseBoolean(req.getParameter("_search")) : false;
                    String field = req.getParameter("searchField");
                    String oper = req.getParameter("searchOper");
                    String str = req.getParameter("searchString");
                    List<Object> searchParams = new ArrayList<>();
                    con = ConnectionManager.getConnection();
                    // Without search, the receipt and user filter is followed by ORDER BY. With
                    // search, the clause from getSearchClause goes after AND and its value is
                    // collected in searchParams.
                    if (!_search)
                        stmt = con.prepareStatement(sql + " ORDER BY " + colAlias.get(sidx) + " " + sord );
                    else 
                        stmt = con.prepareStatement(sql + " AND " + getSearchClause(colAlias.get(field), oper, str, searchParams)  + "ORDER BY " + colAlias.get(sidx) + " " + sord );
                    // Binding follows the placeholders: rid at 1, email at 2, then each search
                    // value from 3.
                    int index = 1;
                    stmt.setInt(index++, rid);
                    stmt.setString(index++, userbean.getEmail());
                    for (Object param : searchParams)
                        stmt.setObject(index++, param);
                    System.out.println("sql = " + stmt.toString());
                    rs = stmt.executeQuery();
                    if (rs != null ) {
                        ResultSetMetaData rsmd = rs.getMetaData();
                        // Each row becomes a JSON array of its five column values as strings; a
                        // null value makes toString throw, and the request falls back to the
                        // default response.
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
                        // Total pages is count over limit rounded up: 7 rows with limit 5 give 1
                        // plus 1 for the remainder, 2 pages, and page 2 then spans rows 5 up to 7.
                        int total_pages = 1;
                        if( count > 0 && limit >0) { 
                                total_pages = count/limit;
                                if(count % limit > 0) total_pages++;
                        }
                        // A page past the end is clamped to the last one, and a negative start
                        // from a page below 1 is raised to 0.
                        if(page > total_pages) page=total_pages;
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
                        // Set only here, after paging, so any earlier return path or exception
                        // leaves ret false.
                        ret.put("ret", true);
                    }
                }
            }
        } catch (Throwable theException) {           
            // Any Throwable is only logged; finally still sends whatever ret holds.
            System.out.println(theException);
        } finally {
            // The response is logged, resources are closed, then the JSON is written on every
            // path.
            System.out.println("ret json:");
            System.out.println(ret);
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
        // bw and bn append %, ew and en prepend it, and cn, nc, in and ni wrap it; a null oper
        // throws here.
        StringBuilder sb = new StringBuilder();
        if(oper.equalsIgnoreCase("bw") || oper.equalsIgnoreCase("bn"))
            val += "%";
        if(oper.equalsIgnoreCase("ew") || oper.equalsIgnoreCase("en"))
            val = "%" + val;
        if(oper.equalsIgnoreCase("cn") || oper.equalsIgnoreCase("nc") || oper.equalsIgnoreCase("in") || oper.equalsIgnoreCase("ni"))
            val = "%" + val + "%";
        // Produces a column, operator and placeholder padded with spaces, e.g. ' ItemQty >= ? '
        // for ge on qty.
        sb.append(" ").append(field);
        sb.append(" ").append(ops.get(oper)).append(" ");
        // Runs after wildcards are added, so 3 with ge binds 3.0, while 3 with cn becomes %3% and
        // binds as text.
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
        // Any string Double.parseDouble accepts counts, including 1e3; a null string throws
        // NullPointerException instead of returning false.
        try {
          Double.parseDouble(str);
        }
        catch(NumberFormatException nfe) { 
          return false;
        }
        return true;
    }
}
