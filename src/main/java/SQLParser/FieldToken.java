package SQLParser;

import java.io.Serializable;
import java.sql.Types;

/**
 * A column reference: an optional table (or table alias), the field and the alias the field is
 * known by in the result. The alias defaults to the field name.
 */
public class FieldToken implements Serializable {

    private static final long serialVersionUID = 1L;

    private String tableName = "";
    private String fieldName = "";
    private String alias = "";
    private int fieldType = Types.VARCHAR;

    public FieldToken() {
    }

    /**
     * Parses "table.field" or "field" (or "*" and "table.*").
     *
     * @throws SelectClauseFormatException when the text is not a column reference
     */
    public FieldToken(String column) throws SelectClauseFormatException {
        String[] parts = Lexer.splitColumn(column);
        if (parts == null) {
            throw new SelectClauseFormatException("Not a column reference: " + column);
        }
        tableName = parts[0];
        fieldName = parts[1];
        alias = fieldName;
    }

    public FieldToken(String tableName, String fieldName, String alias) throws SelectClauseFormatException {
        if (fieldName == null || fieldName.trim().isEmpty()) {
            throw new SelectClauseFormatException("Missing field name");
        }
        this.tableName = tableName == null ? "" : tableName.trim();
        this.fieldName = fieldName.trim();
        this.alias = alias == null || alias.trim().isEmpty() ? this.fieldName : alias.trim();
    }

    /**
     * A token that stands for an expression (a function, a literal, a column position) rather
     * than a column: the expression text is its field name and default alias.
     */
    static FieldToken expression(String text, String alias) {
        FieldToken ft = new FieldToken();
        ft.fieldName = text;
        ft.alias = alias == null || alias.isEmpty() ? text : alias;
        return ft;
    }

    public String getTableName() {
        return tableName;
    }

    public String getFieldName() {
        return fieldName;
    }

    public String getAlias() {
        return alias;
    }

    /**
     * The column type, one of java.sql.Types; VARCHAR until set.
     */
    public int getFieldType() {
        return fieldType;
    }

    public void setTableName(String tableName) throws SelectClauseFormatException {
        this.tableName = tableName == null ? "" : tableName;
    }

    public void setFieldName(String fieldName) throws SelectClauseFormatException {
        if (fieldName == null || fieldName.isEmpty()) {
            throw new SelectClauseFormatException("Missing field name");
        }
        if (alias.equals(this.fieldName)) {
            alias = fieldName;
        }
        this.fieldName = fieldName;
    }

    public void setAlias(String alias) {
        this.alias = alias == null ? "" : alias;
    }

    public void setFieldType(int fieldType) {
        this.fieldType = fieldType;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof FieldToken)) {
            return false;
        }
        FieldToken other = (FieldToken) obj;
        return tableName.equalsIgnoreCase(other.tableName) && fieldName.equalsIgnoreCase(other.fieldName);
    }

    @Override
    public int hashCode() {
        return (tableName.toUpperCase() + "." + fieldName.toUpperCase()).hashCode();
    }

    /**
     * "table.field", or "field" when the field has no table; the alias is left out.
     */
    @Override
    public String toString() {
        return tableName.isEmpty() ? fieldName : tableName + "." + fieldName;
    }
}
