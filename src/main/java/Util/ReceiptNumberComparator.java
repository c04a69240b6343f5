/*
 * Orders receipt documents by a numeric field read as double: ascending for "asc" in any case,
 * otherwise descending; Double.compare counts NaN as larger than every number.
 */
package Util;

import djondb.BSONObj;

import java.util.Comparator;

public class ReceiptNumberComparator implements Comparator<BSONObj> {
  private String _order;
  private String _field;

  public ReceiptNumberComparator(String order, String field) {
    _order = order;
    _field = field;
  }

  @Override
  public int compare(BSONObj o1, BSONObj o2) {
    double n1 = o1.getDouble(_field);
    double n2 = o2.getDouble(_field);

    if (_order.equalsIgnoreCase("asc")) {
      return Double.compare(n1, n2);
    } else {
      return Double.compare(n2, n1);

    }
  }
}
