/*
 * Puts a lazily built cache of at most 100 entries in front of a SQLParsingManager, keyed by the
 * SQL text. A parse failure or a missing result is logged at debug level and comes back as null.
 */
package java.com.chronon.apm.db.sql;

import java.com.chronon.apm.Log;
import java.com.chronon.apm.db.sql.parse.ParsedSQL;
import java.com.chronon.apm.db.sql.parse.SQLParsingManager;
import java.com.chronon.apm.libs.com.google.common.cache.Cache;
import java.com.chronon.apm.libs.com.google.common.cache.CacheBuilder;
import java.sql.ResultSetMetaData;
import java.util.concurrent.Callable;

public class CachedSQLParsingManager implements ISQLParsingManager {
  private final SQLParsingManager parsingManager;
  private volatile Cache<String, ParsedSQL> cache;

  public CachedSQLParsingManager(SQLParsingManager parsingManager) {
    this.parsingManager = parsingManager;
  }

  private Cache<String, ParsedSQL> fetchCache() {
    // Double-checked locking on a volatile field, so the cache is built only once even under
    // concurrent first calls.
    if (cache == null) {
      synchronized (this) {
        if (cache == null) {
          cache = CacheBuilder.newBuilder()
            .maximumSize(100)
            .build();
        }
      }
    }

    return cache;
  }

  @Override
  public ParsedSQL parse(final String sql, final ResultSetMetaData resultSetMetaData) {
    try {
      // The key is only the SQL string, so later calls reuse the first result even when they pass
      // different ResultSetMetaData.
      return fetchCache().get(sql, new Callable<ParsedSQL>() {
        @Override
        public ParsedSQL call() {
          return parsingManager.parse(sql, resultSetMetaData);
        }
      });
    } catch (Exception ex) {
      // This catches errors thrown by the parser and the cache's own error when the loader returns
      // null, so both end up as a null result.
      Log.logger.debug("in parsed sql cache", ex);
      return null;
    }
  }
}
