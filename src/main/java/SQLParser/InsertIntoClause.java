package SQLParser;

import java.util.ArrayList;

/**
 * The target of an INSERT: the table and its listed columns, in statement order.
 */
public class InsertIntoClause extends ArrayList<String> {

    private static final long serialVersionUID = 1L;

    private final String tableName;

    InsertIntoClause(String tableName) {
        this.tableName = tableName;
    }

    public String getTableName() {
        return tableName;
    }
}
