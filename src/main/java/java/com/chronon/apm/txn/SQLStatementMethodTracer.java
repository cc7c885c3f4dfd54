package java.com.chronon.apm.txn;

import java.com.chronon.apm.db.sql.parse.ParsedSQL;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;

public class SQLStatementMethodTracer extends MetricMethodTracer {

    private final String sql;

    /**
     * From Java 9 the java.sql module belongs to the platform loader, which the boot loader that
     * loads the agent cannot see; ResultSet is then never named at run time.
     */
    private static final boolean SQL_TYPES_VISIBLE = isResultSetVisible();

    private static boolean isResultSetVisible() {
        try {
            Class.forName("java.sql.ResultSet", false, null);
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    public SQLStatementMethodTracer(Transaction transaction, String classMethodSig, String sql) {
        // The metric name is chosen later, in onFinish, from the parsed SQL.
        super(transaction, classMethodSig, null);
        this.sql = sql;
    }

    @Override
    protected void onFinish(Object returnValue) {
        ResultSetMetaData metaData = null;
        // Column metadata reaches the parser only when the call returned a ResultSet; if reading
        // it fails, parsing goes ahead with null metadata.
        if (SQL_TYPES_VISIBLE && returnValue instanceof ResultSet) {
            try {
                metaData = ((ResultSet) returnValue).getMetaData();
            } catch (SQLException e) {

            }
        }
        final ParsedSQL parsedSQL = transaction.getSqlParsingManager().parse(sql, metaData);
        if (parsedSQL != null) {
            setMetricName(parsedSQL.metricName());
        } else {
            // Statements the parser cannot handle share one fallback metric.
            setMetricName("SQL/Other");
        }
    }

}
