/*
 * Orders receipt documents by a string field, ignoring letter case: ascending for "asc" in any
 * case, otherwise descending by swapping the two operands.
 */
package Util;

import djondb.BSONObj;

import java.util.Comparator;

public class ReceiptStringComparator implements Comparator<BSONObj> {
  private String _order;
  private String _field;

  public ReceiptStringComparator(String order, String field) {
    _order = order;
    _field = field;
  }

  @Override
  public int compare(BSONObj o1, BSONObj o2) {
    String n1 = o1.getString(_field);
    String n2 = o2.getString(_field);

    if (_order.equalsIgnoreCase("asc")) {
      return n1.compareToIgnoreCase(n2);
    } else {
      return n2.compareToIgnoreCase(n1);
    }
  }
}
