package SQLParser;

/**
 * LIMIT n, rendered in each node's dialect.
 */
public class LimitClause {

    private final long count;

    LimitClause(long count) {
        this.count = count;
    }

    /**
     * Whether the dialect of the driver type puts the limit as TOP n after SELECT (SQL Server and
     * Sybase).
     */
    static boolean isTop(short driverType) {
        return driverType == 2 || driverType == 10;
    }

    long getCount() {
        return count;
    }

    @Override
    public String toString() {
        return "LIMIT " + count;
    }

    /**
     * The clause that ends the query in the dialect of the driver type: FETCH FIRST n ROWS ONLY
     * for Oracle, DB2 and Derby, nothing where TOP n is used, LIMIT n elsewhere.
     */
    public String toString(short driverType) {
        if (driverType == 3 || driverType == 4 || driverType == 9) {
            return "FETCH FIRST " + count + " ROWS ONLY";
        }
        return isTop(driverType) ? "" : toString();
    }
}
