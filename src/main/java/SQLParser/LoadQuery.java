package SQLParser;

import java.util.regex.Pattern;

/**
 * LOAD DATA [LOCAL] INFILE 'file' INTO TABLE t [FIELDS TERMINATED BY 'c']. The file's first line
 * is the column list and each further line one row of values.
 */
public class LoadQuery extends SQLQuery {

    private final String fileName;
    private final String tableName;
    private String delimiter = "";

    /**
     * @throws IllegalArgumentException when the statement is not of that form
     */
    public LoadQuery(String sql) {
        try {
            Lexer lx = new Lexer(sql);
            lx.expect("LOAD");
            lx.expect("DATA");
            lx.accept("LOCAL");
            lx.expect("INFILE");
            if (lx.peek().kind != Lexer.STRING) {
                throw lx.error("Expected the file name");
            }
            fileName = lx.next().text;
            lx.expect("INTO");
            lx.expect("TABLE");
            tableName = lx.qualifiedName();
            if (lx.accept("FIELDS")) {
                lx.expect("TERMINATED");
                lx.expect("BY");
                if (lx.peek().kind != Lexer.STRING) {
                    throw lx.error("Expected the delimiter");
                }
                delimiter = lx.next().text;
            }
            if (!lx.atEnd()) {
                throw lx.error("Unexpected text");
            }
            setQueryType(100);
        } catch (SelectClauseFormatException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }

    public String getFileName() {
        return fileName;
    }

    public String getTableName() {
        return tableName;
    }

    /**
     * The field delimiter as a regular expression that matches it literally; "" when none is
     * given.
     */
    public String getDelimiter() {
        return delimiter.isEmpty() ? "" : Pattern.quote(delimiter);
    }
}
