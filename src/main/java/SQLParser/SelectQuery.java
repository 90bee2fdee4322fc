package SQLParser;

import java.util.ArrayList;

/**
 * SELECT [DISTINCT] items [FROM ...] [WHERE ...] [GROUP BY ...] [HAVING ...] [ORDER BY ...]
 * [LIMIT n]. The getters give the live clauses, so changes made through them show in toString().
 */
public class SelectQuery extends SQLQuery {

    /** Set when the query is sent to the nodes as a whole, as a subquery of the global one. */
    public boolean IS_SUBQUERY = false;
    /** Set by the parser when the FROM or the WHERE holds a subquery. */
    public boolean HAS_SUBQUERY = false;

    private SelectClause selectClause = new SelectClause();
    private FromClause fromClause = new FromClause();
    private WhereClause whereClause = new WhereClause();
    private final ArrayList<FieldToken> groupByClause = new ArrayList<>();
    private String havingClause = "";
    private final ArrayList<OrderByToken> orderByClause = new ArrayList<>();
    private LimitClause limitClause;

    public SelectQuery() {
        setQueryType(6);
    }

    /**
     * Parses a select.
     *
     * @throws SelectClauseFormatException when the text is not a select of the handled form
     */
    public SelectQuery(String sql) throws Exception {
        this();
        Lexer lx = new Lexer(sql);
        lx.expect("SELECT");
        Parser.selectList(lx, selectClause);
        if (lx.accept("FROM")) {
            Parser.fromClause(lx, fromClause);
        }
        if (lx.accept("WHERE")) {
            whereClause.add(null, Parser.conditions(lx));
        }
        if (lx.accept("GROUP")) {
            lx.expect("BY");
            do {
                int start = lx.pos;
                Parser.expression(lx);
                groupByClause.add(Parser.field(lx.text(start, lx.pos)));
            } while (lx.accept(","));
        }
        if (lx.accept("HAVING")) {
            int start = lx.pos;
            Parser.conditions(lx);
            havingClause = lx.text(start, lx.pos);
        }
        if (lx.accept("ORDER")) {
            lx.expect("BY");
            do {
                int start = lx.pos;
                Parser.expression(lx);
                FieldToken ft = Parser.field(lx.text(start, lx.pos));
                String direction = lx.peek().is("ASC") || lx.peek().is("DESC") ? lx.next().text.toUpperCase() : "";
                orderByClause.add(new OrderByToken(ft, direction));
            } while (lx.accept(","));
        }
        if (lx.accept("LIMIT")) {
            if (lx.peek().kind != Lexer.NUMBER || lx.peek().text.contains(".")) {
                throw lx.error("Expected a row count after LIMIT");
            }
            limitClause = new LimitClause(Long.parseLong(lx.next().text));
        }
        if (!lx.atEnd()) {
            throw lx.error("Unexpected text");
        }
        HAS_SUBQUERY = fromClause.hasSubquery() || whereClause.hasSubquery();
    }

    public SelectClause getSelectClause() {
        return selectClause;
    }

    public void setSelectClause(SelectClause selectClause) {
        this.selectClause = selectClause;
    }

    public FromClause getFromClause() {
        return fromClause;
    }

    public void setFromClause(FromClause fromClause) {
        this.fromClause = fromClause;
    }

    public WhereClause getWhereClause() {
        return whereClause;
    }

    public void setWhereClause(WhereClause whereClause) {
        this.whereClause = whereClause;
    }

    public LimitClause getLimitClause() {
        return limitClause;
    }

    public void setLimitClause(LimitClause limitClause) {
        this.limitClause = limitClause;
    }

    public Iterable<OrderByToken> getOrderByClause() {
        return orderByClause;
    }

    public Iterable<FieldToken> getGroupByClause() {
        return groupByClause;
    }

    @Override
    public String toString() {
        return toString((short) -1);
    }

    /**
     * The query in the dialect of the driver type: LIMIT n becomes TOP n for SQL Server and
     * Sybase and FETCH FIRST n ROWS ONLY for Oracle, DB2 and Derby.
     */
    @Override
    public String toString(short driverType) {
        boolean top = limitClause != null && LimitClause.isTop(driverType);
        StringBuilder sb = new StringBuilder(selectClause.toString(top ? "TOP " + limitClause.getCount() + " " : ""));
        String from = fromClause.toString();
        if (!from.isEmpty()) {
            sb.append(" FROM ").append(from);
        }
        String where = whereClause.toString();
        if (!where.isEmpty()) {
            sb.append(" WHERE ").append(where);
        }
        if (!groupByClause.isEmpty()) {
            sb.append(" GROUP BY ").append(join(groupByClause));
        }
        if (!havingClause.isEmpty()) {
            sb.append(" HAVING ").append(havingClause);
        }
        if (!orderByClause.isEmpty()) {
            sb.append(" ORDER BY ").append(join(orderByClause));
        }
        if (limitClause != null && !top) {
            sb.append(' ').append(limitClause.toString(driverType));
        }
        return sb.toString();
    }

    private static String join(ArrayList<?> items) {
        StringBuilder sb = new StringBuilder();
        for (Object o : items) {
            sb.append(sb.length() > 0 ? ", " : "").append(o);
        }
        return sb.toString();
    }
}
