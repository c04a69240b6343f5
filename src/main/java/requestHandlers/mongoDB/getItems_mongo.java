/*
 * Returns one page of a receipt's items in a paged-grid reply: page number, total pages, record
 * count and rows. Each row holds the item's name, price, qty, tax rate and taxed line total. The
 * handler reads the current user's document, finds the receipt whose rid matches the request, and
 * slices its "items" list using the page and rows parameters. Default values are put into the
 * reply before any work, so an early return or a caught exception still sends a well-formed empty
 * page with "ret" false.
 */
package requestHandlers.mongoDB;

import Util.MongoDBUtil;

import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;
import com.mongodb.MongoClient;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.json.JSONArray;
import org.json.JSONObject;

import requestHandlers.RequestHandler;

public class getItems_mongo implements RequestHandler {

    @Override
    public void processRequest(Object user, HttpServletRequest req, HttpServletResponse res, Object[] services, Object log)
            throws ServletException, IOException {

        PrintWriter out = res.getWriter();
        JSONObject ret = new JSONObject();
        JSONArray rows = new JSONArray();
        JSONArray record;
        ret.put("ret", false);
        ret.put("page", 1);
        ret.put("total", 0);
        ret.put("records", 0);
        ret.put("rows", rows);
        try {
            HttpSession session = req.getSession(false);
            MongoClient c = MongoDBUtil.openConn();
            DBObject userDoc = MongoDBUtil.getCurrentUser(session, c);
            if (userDoc == null) {
                return;
            }
            int rid = -1;
            int page = 1;
            int limit = 5;
            // The three values are parsed in order inside one try. If page is not a number, rid
            // has already been set, page keeps 1 and limit keeps 5. If rid is not a number, both
            // page and limit keep their defaults.
            try {
                rid = req.getParameter("rid") != null && !req.getParameter("rid").equals("") ? Integer.parseInt(req.getParameter("rid")) : -1;
                page = req.getParameter("page") != null && !req.getParameter("page").equals("") ? Integer.parseInt(req.getParameter("page")) : 1;
                limit = req.getParameter("rows") != null && !req.getParameter("rows").equals("") ? Integer.parseInt(req.getParameter("rows")) : 5;
            } catch (NumberFormatException nfe) {
                System.err.println(nfe);
            }
            String sidx = req.getParameter("sidx") != null && !req.getParameter("sidx").equals("") ? req.getParameter("sidx") : "date";
            String sord = req.getParameter("sord") != null && !req.getParameter("sord").equals("") ? req.getParameter("sord") : "asc";
            boolean _search = req.getParameter("_search") != null && !req.getParameter("_search").equals("") ? Boolean.parseBoolean(req.getParameter("_search")) : false;
            String searchField = req.getParameter("searchField");
            String searchOper = req.getParameter("searchOper");
            String searchString = req.getParameter("searchString");

            //DEBUG
            System.out.println("page = " + req.getParameter("page"));
            System.out.println("limit = " + req.getParameter("rows"));
            System.out.println("sidx = " + req.getParameter("sidx"));
            System.out.println("sord = " + req.getParameter("sord"));

            BasicDBList receipts;
            BasicDBList items;
            int count;
            int total_pages;
            BasicDBObject receipt;

            receipts = (BasicDBList) userDoc.get("receipts");
            if (receipts == null || receipts.size() <= 0) {
                return;
            }
            for (int i = 0; i < receipts.size(); ++i) {
                receipt = (BasicDBObject) receipts.get(i);
                // The loop has no break, so every receipt whose rid matches is processed and adds
                // rows to the same array.
                if (rid == receipt.getInt("rid")) {
                    items = (BasicDBList) receipt.get("items");

                    count = items.size();
                    total_pages = 1;

                    // Page count is rounded up: 12 items with limit 5 give 12 / 5 = 2, plus 1 for
                    // the remainder of 2, so 3 pages. With no items, or with limit 0 or below, the
                    // count stays at 1.
                    if (count > 0 && limit > 0) {
                        total_pages = count / limit;
                        if (count % limit > 0) {
                            total_pages = total_pages + 1;
                        }
                    }
                    // A page past the end is clamped to the last page, so a request for page 4 of
                    // 3 returns page 3.
                    if (page > total_pages) {
                        page = total_pages;
                    }
                    // The 1-based page becomes a 0-based offset: page 3 with limit 5 starts at
                    // item 10. Page 0 or a negative page would give a negative start, so it is
                    // raised to 0.
                    int start = limit * page - limit;
                    if (start < 0) {
                        start = 0;
                    }
                    // end is capped at the list size: start 10, limit 5 and 12 items give end 12,
                    // so only two rows are sent.
                    int end = start + limit;
                    if (end > items.size()) {
                        end = items.size();
                    }
                    BasicDBObject item;
                    for (int j = start; j < end; ++j) {
                        item = (BasicDBObject) items.get(j);
                        record = new JSONArray();
                        double p = item.getDouble("price");
                        // qty is read as an int here, while addItem_mongo stores it as a double.
                        int q = item.getInt("qty");
                        double t = item.getDouble("taxRate");
                        record.put(item.getString("name"));
                        record.put(p);
                        record.put(q);
                        record.put(t);
                        // Row total equals price times qty times (1 + taxRate); for example, qty
                        // 3, price 2.0 and taxRate 0.1 give 6.6.
                        record.put(q*p*(1+t));
                        rows.put(record);
                    }
                    // These fields replace the defaults only when a receipt matched. Otherwise the
                    // reply keeps page 1, total 0 and "ret" false.
                    ret.put("page", page);
                    ret.put("total", total_pages);
                    ret.put("records", count);
                    ret.put("rows", rows);
                    ret.put("ret", true);
                }
            }
        } catch (Throwable theException) {
            System.out.println(theException);
        } finally {
            out.print(ret);
            out.close();
        }
    }
}
