/*
 * The statement kinds the SQL parser recognises.
 */
package java.com.chronon.apm.db.sql.parse;

/**
 * The kinds of statement the parser reads; the name goes into the metric ("SQL/SELECT/orders").
 */
public enum SQLOperation {
  SELECT,
  INSERT,
  UPDATE,
  DELETE
}
