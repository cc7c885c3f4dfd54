/*
 * Finds a statement's operation and main table with a small tokenizer. parse reads the first
 * keyword and picks a rule per operation. One Tokenizer holds the read position shared by next,
 * skipToTopLevel, skipWords and nextName, so each call continues where the last one stopped.
 */
package java.com.chronon.apm.db.sql.parse;

import java.com.chronon.apm.db.sql.ISQLParsingManager;
import java.sql.ResultSetMetaData;
import java.util.Locale;

import javax.annotation.CheckForNull;

/**
 * Reads the operation and the main table of a statement with a small tokenizer: the table after
 * the first top-level FROM of a SELECT, after INSERT [INTO], UPDATE, and DELETE [FROM]. Quotes,
 * backticks and brackets are dropped from the name, which is otherwise kept as written, schema
 * included ("select * from \"Sales\".orders" gives SELECT / Sales.orders).
 */
public class SQLParsingManager implements ISQLParsingManager {
  /**
   * The only instance; it has no state, so all callers share it.
   */
  public static final SQLParsingManager INSTANCE = new SQLParsingManager();

  private SQLParsingManager() {
  }

  /**
   * Returns null for a statement of another kind (CALL, DDL, a JDBC escape...) or one it cannot
   * read. A known operation whose table is not found gets a null table, except a SELECT whose
   * result metadata names the table of its first column.
   */
  @CheckForNull
  @Override
  public ParsedSQL parse(String sql, @CheckForNull ResultSetMetaData resultSetMetaData) {
    if (sql == null) {
      return null;
    }
    Tokenizer tokenizer = new Tokenizer(sql);
    String first = tokenizer.next();
    // A statement wrapped in parentheses, such as "(select ...) union (select ...)".
    while ("(".equals(first)) {
      first = tokenizer.next();
    }
    // Covers an empty or all-whitespace statement, as well as one made only of parentheses.
    if (first == null) {
      return null;
    }

    SQLOperation operation;
    String table;
    // Locale.ENGLISH keeps the keyword match from depending on the default locale's case rules,
    // such as the Turkish dotless i.
    String keyword = first.toUpperCase(Locale.ENGLISH);
    if ("SELECT".equals(keyword)) {
      operation = SQLOperation.SELECT;
      // For "select count(*) from (select ...) x", FROM is found at depth 0, but nextName sees "("
      // and gives null; the metadata is then tried instead.
      table = tokenizer.skipToTopLevel("FROM") ? tokenizer.nextName() : null;
      if (table == null && resultSetMetaData != null) {
        table = tableOfFirstColumn(resultSetMetaData);
      }
    } else if ("INSERT".equals(keyword)) {
      operation = SQLOperation.INSERT;
      // "insert ignore into db.t values ..." skips IGNORE and INTO and gives db.t.
      table = tokenizer.skipWords("LOW_PRIORITY", "DELAYED", "HIGH_PRIORITY", "IGNORE", "INTO").nextName();
    } else if ("UPDATE".equals(keyword)) {
      operation = SQLOperation.UPDATE;
      // ONLY is skipped as in "update only t set ...", leaving t as the table.
      table = tokenizer.skipWords("LOW_PRIORITY", "IGNORE", "ONLY").nextName();
    } else if ("DELETE".equals(keyword)) {
      operation = SQLOperation.DELETE;
      // "delete from t where ..." gives t. For "delete t1 from t1 join t2 ...", no keyword comes
      // first, so t1 is read.
      table = tokenizer.skipWords("LOW_PRIORITY", "QUICK", "IGNORE", "FROM", "ONLY").nextName();
    } else {
      return null;
    }
    return new ParsedSQL(operation, table);
  }

  /**
   * Drivers that do not know the table give an empty name.
   */
  @CheckForNull
  private static String tableOfFirstColumn(ResultSetMetaData resultSetMetaData) {
    try {
      // JDBC column indexes start at 1, so this is the first result column.
      String table = resultSetMetaData.getTableName(1);
      return table == null || table.isEmpty() ? null : table;
    } catch (Exception e) {
      // Any failure of the driver, whether a SQLException or an unchecked error, falls back to no
      // table.
      return null;
    }
  }

  /**
   * Splits SQL into words, quoted identifiers, string literals and single symbol characters,
   * skipping white space and comments.
   */
  static class Tokenizer {
    private final String sql;
    /**
     * Index of the next unread character; every method reads from and moves it.
     */
    private int pos;

    Tokenizer(String sql) {
      this.sql = sql;
    }

    /**
     * The next token as written, or null at the end.
     */
    @CheckForNull
    String next() {
      skipSpaceAndComments();
      if (pos >= sql.length()) {
        return null;
      }
      int start = pos;
      char c = sql.charAt(pos);
      // A run of word characters forms one token, so "a.b" reads as "a", "." and "b".
      if (isWordChar(c)) {
        while (pos < sql.length() && isWordChar(sql.charAt(pos))) {
          pos++;
        }
      } else if (c == '\'' || c == '"' || c == '`') {
        // A quoted token keeps its quotes, so later checks can tell quoted text from words.
        skipQuoted(c);
      } else if (c == '[') {
        skipQuoted(']');
      } else {
        // Any other character is a token of its own, such as "(", "," or "*".
        pos++;
      }
      return sql.substring(start, pos);
    }

    /**
     * Moves past the first given keyword outside parentheses and string literals; false when there
     * is none.
     */
    boolean skipToTopLevel(String keyword) {
      int depth = 0;
      String token;
      // A string literal is one token with its quotes, so 'from' inside it never equals FROM.
      while ((token = next()) != null) {
        if ("(".equals(token)) {
          depth++;
        } else if (")".equals(token)) {
          depth--;
        } else if (depth == 0 && keyword.equalsIgnoreCase(token)) {
          return true;
        }
      }
      return false;
    }

    /**
     * Moves past any of the given keywords.
     */
    Tokenizer skipWords(String... keywords) {
      while (true) {
        int start = pos;
        String token = next();
        if (token == null || !isOneOf(token, keywords)) {
          // Rewinds to before the token that did not match, so the next read sees it again.
          pos = start;
          return this;
        }
      }
    }

    /**
     * A name of dot-separated parts, each a word or a quoted identifier, unquoted; null when the
     * next token is not a name (a subquery, say).
     */
    @CheckForNull
    String nextName() {
      StringBuilder name = new StringBuilder();
      while (true) {
        String part = next();
        // Running out of input gives null, as in "insert into".
        if (part == null || part.isEmpty()) {
          return null;
        }
        char c = part.charAt(0);
        // A quoted part such as "Sales" or [Sales] is added without its quotes; a single-quoted
        // string literal falls to the last branch and gives null.
        if (c == '"' || c == '`' || c == '[') {
          name.append(unquote(part));
        } else if (isWordChar(c)) {
          name.append(part);
        } else {
          return null;
        }
        // The parts of a qualified name are written next to each other: "schema.table".
        if (pos < sql.length() && sql.charAt(pos) == '.') {
          pos++;
          name.append('.');
        } else {
          return name.toString();
        }
      }
    }

    private void skipSpaceAndComments() {
      while (pos < sql.length()) {
        char c = sql.charAt(pos);
        if (Character.isWhitespace(c)) {
          pos++;
        } else if (sql.startsWith("--", pos)) {
          int end = sql.indexOf('\n', pos);
          // A line comment runs to the newline, or to the end of the text when there is none.
          pos = end < 0 ? sql.length() : end + 1;
        } else if (sql.startsWith("/*", pos)) {
          int end = sql.indexOf("*/", pos + 2);
          pos = end < 0 ? sql.length() : end + 2;
        } else {
          return;
        }
      }
    }

    /**
     * From an opening quote at pos to just past its closing quote; a doubled quote is part of the
     * text. An unclosed quote runs to the end.
     */
    private void skipQuoted(char close) {
      pos++;
      while (pos < sql.length()) {
        if (sql.charAt(pos) == close) {
          // A doubled closing quote is kept as text, so 'it''s' is a single token.
          if (pos + 1 < sql.length() && sql.charAt(pos + 1) == close) {
            pos += 2;
          } else {
            pos++;
            return;
          }
        } else {
          pos++;
        }
      }
    }

    private static String unquote(String quoted) {
      char open = quoted.charAt(0);
      char close = open == '[' ? ']' : open;
      // The last character is dropped only if it is the closing quote, so an unclosed token loses
      // just its opening quote.
      int end = quoted.length() > 1 && quoted.charAt(quoted.length() - 1) == close
          ? quoted.length() - 1
          : quoted.length();
      String text = quoted.substring(1, end);
      // Turns each doubled closing quote back into one, for example "a""b" gives a"b and [a]]b]
      // gives a]b.
      return text.replace(new String(new char[] {close, close}), String.valueOf(close));
    }

    private static boolean isWordChar(char c) {
      // $, # and @ count as word characters, so names such as #tmp or @v read as one word.
      return Character.isLetterOrDigit(c) || c == '_' || c == '$' || c == '#' || c == '@';
    }

    private static boolean isOneOf(String token, String[] keywords) {
      for (String keyword : keywords) {
        if (keyword.equalsIgnoreCase(token)) {
          return true;
        }
      }
      return false;
    }
  }
}
