/*
 * Holds the operation and table of a parsed SQL statement and turns them into a metric name.
 */
package java.com.chronon.apm.db.sql.parse;

public class ParsedSQL {
  final SQLOperation operation;
  final String table;

  public ParsedSQL(SQLOperation operation, String table) {
    this.operation = operation;
    this.table = table;
  }

  public String metricName() {
    // An operation constant named X on table t gives "SQL/X/t".
    return "SQL/" + operation.name() + '/' + table;
  }
}
