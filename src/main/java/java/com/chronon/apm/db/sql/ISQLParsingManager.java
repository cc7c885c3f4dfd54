/*
 * Turns SQL text, with optional result set metadata, into a ParsedSQL, or null when it cannot.
 */
package java.com.chronon.apm.db.sql;

import java.com.chronon.apm.db.sql.parse.ParsedSQL;
import java.sql.ResultSetMetaData;

import javax.annotation.CheckForNull;

public interface ISQLParsingManager {
  @CheckForNull
  ParsedSQL parse(String sql, @CheckForNull ResultSetMetaData resultSetMetaData);
}
