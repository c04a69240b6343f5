/*
 * Returns one page of the current user's receipts in a paged-grid reply: page number, total pages,
 * record count and rows. Each row holds the receipt's rid, merchant name, total, card and purchase
 * date. Paging parameters are parsed first, then the user document is read and its "receipts" list
 * is sliced in stored order. Default values are put into the reply at the start, so an early
 * return or a caught exception still sends an empty page with "ret" false.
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

public class getReceipts2_mongo implements RequestHandler {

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
            // Get parameters
            int page = req.getParameter("page") == null || req.getParameter("page").equals("") ? 1 : Integer.parseInt(req.getParameter("page"));
            int limit = req.getParameter("rows") == null || req.getParameter("rows").equals("") ? 5 : Integer.parseInt(req.getParameter("rows"));
            String sidx = req.getParameter("sidx") == null || req.getParameter("sidx").equals("") ? "date" : req.getParameter("sidx");
            String sord = req.getParameter("sord") == null || req.getParameter("sord").equals("") ? "asc" : req.getParameter("sord");
            boolean _search = req.getParameter("_search") == null || req.getParameter("_search").equals("") ? false : Boolean.parseBoolean(req.getParameter("_search"));
            String searchField = req.getParameter("searchField");
            String searchOper = req.getParameter("searchOper");
            String searchString = req.getParameter("searchString");

            HttpSession session = req.getSession(false);
            MongoClient c = MongoDBUtil.openConn();
            DBObject userDoc = MongoDBUtil.getCurrentUser(session, c);
            if (userDoc == null) {
                return;
            }

            BasicDBList receipts = (BasicDBList) userDoc.get("receipts");

            // A user with no receipts gets the default empty page.
            if (receipts == null || receipts.size() <= 0) {
                return;
            }

            int count = receipts.size();
            int total_pages = 1;

            // Page count is rounded up: 7 receipts with limit 5 give 7 / 5 = 1, plus 1 for the
            // remainder of 2, so 2 pages. A limit of 0 or below leaves 1 page.
            if (count > 0 && limit > 0) {
                total_pages = count / limit;
                if (count % limit > 0) {
                    total_pages = total_pages + 1;
                }
            }
            // A requested page past the end is clamped to the last page.
            if (page > total_pages) {
                page = total_pages;
            }
            // Page 2 with limit 5 starts at index 5. A start that would be negative, for example
            // from page 0, is raised to 0.
            int start = limit * page - limit;
            if (start < 0) {
                start = 0;
            }
            // With 7 receipts, start 5 and limit 5, end is capped at 7, so two rows are sent. A
            // limit of 0 gives end equal to start, so no rows are sent.
            int end = start + limit;
            if (end > receipts.size()) {
                end = receipts.size();
            }
            System.out.println("count = " + count);
            System.out.println("total_pages = " + total_pages);
            System.out.println("page = " + page);
            System.out.println("start = " + start);
            // Rows follow the receipts' stored order in the user document.
            for (int i = start; i < end; ++i) {
                BasicDBObject receipt = (BasicDBObject) receipts.get(i);
                record = new JSONArray();
                record.put(receipt.getInt("rid"));
                record.put(receipt.getString("merchantName"));
                record.put(receipt.getDouble("total"));
                record.put(receipt.getString("card"));
                record.put(receipt.getString("purchaseDate"));
                rows.put(record);
            }
            // These fields replace the defaults only after the loop finishes, so a failure while
            // building a row leaves the empty default page in the reply.
            ret.put("page", page);
            ret.put("total", total_pages);
            ret.put("records", count);
            ret.put("rows", rows);
            ret.put("ret", true);

        } catch (Throwable theException) {
            System.out.println(theException);
        } finally {
            out.print(ret);
            out.close();
        }
    }
}
