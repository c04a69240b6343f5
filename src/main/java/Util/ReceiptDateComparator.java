/*
 * Orders receipt documents by a date field stored as yyyy-MM-dd text: ascending when the order is
 * "asc" in any letter case, descending for any other value.
 */
package Util;

import djondb.BSONObj;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;

public class ReceiptDateComparator implements Comparator<BSONObj> {
  private String _order;
  private String _field;

  public ReceiptDateComparator(String order, String field) {
    _order = order;
    _field = field;
  }

  @Override
  public int compare(BSONObj o1, BSONObj o2) {
    String n1 = o1.getString(_field);
    String n2 = o2.getString(_field);

    try {
    // A new parser is built on each call, so no formatter state is shared between calls; if either
    // value fails to parse, the raw strings are compared instead.
    SimpleDateFormat parser = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
      Date date1 = parser.parse(n1);
      Date date2 = parser.parse(n2);
      if (_order.equalsIgnoreCase("asc")) {
        return date1.compareTo(date2);
      } else {
        return date2.compareTo(date1);

      }
    } catch (ParseException e) {
      e.printStackTrace();
      if (_order.equalsIgnoreCase("asc")) {
        return n1.compareTo(n2);
      } else {
        return n2.compareTo(n1);

      }
    }
  }
}
