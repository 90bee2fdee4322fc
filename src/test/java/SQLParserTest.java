/*
 * Tests the SQL parsing classes without any server or database. SQLQuery is expected to classify a
 * statement by its first word and to render it for a given node type. SelectQuery,
 * InsertIntoQuery, UpdateQuery and LoadQuery are expected to parse into parts a caller can read
 * back, to throw on broken text and to render text that parses to the same thing again.
 * VariableValuePair is checked as a splitter of config lines.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import SQLParser.ConditionToken;
import SQLParser.InsertIntoQuery;
import SQLParser.LoadQuery;
import SQLParser.SQLQuery;
import SQLParser.SelectQuery;
import SQLParser.SelectToken;
import SQLParser.UpdateQuery;
import SQLParser.VariableValuePair;

import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The parser's rules: classification, round trips, dialects, bare literals and malformed input.
 */
class SQLParserTest {

    @Test
    void statementsAreClassifiedByTheirFirstWord() throws Exception {
        // Each pair is a statement and its expected type code as text. Lowercase "select" gets the
        // same code as uppercase, a UNION gets 101 rather than 6, and a SELECT nested inside IN
        // still counts as a plain select.
        String[][] cases = {{"CREATE TABLE t (a INT)", "1"}, {"ALTER TABLE t ADD b INT", "2"}, {"DROP TABLE t", "3"},
            {"TRUNCATE TABLE t", "4"}, {"RENAME TABLE t TO u", "5"}, {"select a from t", "6"}, {"INSERT INTO t (a) VALUES (1)", "7"},
            {"UPDATE t SET a = 1", "8"}, {"DELETE FROM t", "9"}, {"LOAD DATA INFILE 'f' INTO TABLE t", "100"},
            {"SELECT a FROM t UNION SELECT a FROM u", "101"}, {"SELECT a FROM t WHERE a IN (SELECT a FROM u)", "6"}};
        for (String[] c : cases) {
            // The statement is passed as the failure message, so a failing case names itself.
            assertEquals(Integer.parseInt(c[1]), new SQLQuery(c[0]).getQueryType(), c[0]);
        }
        // The trailing semicolon is not part of the text rendered for node type 2.
        assertEquals("DROP TABLE t", new SQLQuery("DROP TABLE t;").toString((short) 2));
        // A wrapped, already parsed SelectQuery yields type 6 without any text to read a first
        // word from.
        assertEquals(6, new SQLQuery(new SelectQuery()).getQueryType());
        // An unknown first word throws, and so does text that is only blanks.
        assertThrows(Exception.class, () -> new SQLQuery("EXPLAIN SELECT 1"));
        assertThrows(Exception.class, () -> new SQLQuery("  "));
    }

    @Test
    void malformedStatementsThrow() {
        // Each string breaks a different rule: no select list, no table, empty WHERE, no right
        // operand, unclosed quote, unclosed parenthesis, non-numeric LIMIT, JOIN with no table,
        // and three words in one select item.
        for (String bad : new String[]{"SELECT FROM t", "SELECT a FROM", "SELECT a FROM t WHERE", "SELECT a FROM t WHERE a =",
            "SELECT a FROM t WHERE a = 'x", "SELECT (a FROM t", "SELECT a FROM t LIMIT x", "SELECT a FROM t JOIN", "SELECT a b c FROM t"}) {
            assertThrows(Exception.class, () -> new SelectQuery(bad), bad);
        }
        assertThrows(Exception.class, () -> new InsertIntoQuery("INSERT INTO t (a) VALUES (1"));
        assertThrows(Exception.class, () -> new InsertIntoQuery("INSERT INTO t (a) 1"));
        assertThrows(Exception.class, () -> new UpdateQuery("UPDATE t SET WHERE a = 1"));
        // A LOAD file name without quotes must fail with IllegalArgumentException in particular,
        // not just any exception.
        assertThrows(IllegalArgumentException.class, () -> new LoadQuery("LOAD DATA INFILE f INTO TABLE t"));
    }

    @Test
    void renderingParsesToTheSameQuery() throws Exception {
        // Each input must render back exactly as written, including the doubled quote in
        // 'O''Hara', and that rendering must parse and render to the same text again.
        for (String q : new String[]{
            "SELECT DISTINCT c.name AS n, COUNT(*) AS k FROM customer c LEFT JOIN orders o ON c.id = o.cid AND o.x > 1 WHERE c.city <> 'O''Hara' OR c.id IN (1, 2) GROUP BY c.name HAVING COUNT(*) > 1 ORDER BY n DESC LIMIT 5",
            "SELECT t.a FROM (SELECT a FROM u WHERE b IS NOT NULL) t, v WHERE t.a = v.a AND v.c LIKE 'x%'",
            "SELECT a FROM t WHERE a IN (SELECT b FROM u) AND c BETWEEN 1 AND 3"}) {
            String once = new SelectQuery(q).toString();
            assertEquals(q, once);
            assertEquals(once, new SelectQuery(once).toString());
        }
    }

    @Test
    void limitFollowsTheNodeDialect() throws Exception {
        SQLQuery q = new SQLQuery(new SelectQuery("SELECT a FROM t ORDER BY a LIMIT 3"));
        // Node types 2 and 10 move the LIMIT count to TOP right after SELECT.
        assertEquals("SELECT TOP 3 a FROM t ORDER BY a", q.toString((short) 2));
        assertEquals("SELECT TOP 3 a FROM t ORDER BY a", q.toString((short) 10));
        // Node types 3, 4 and 9 instead append FETCH FIRST n ROWS ONLY after ORDER BY, and type 7
        // keeps LIMIT as written.
        for (short type : new short[]{3, 4, 9}) {
            assertEquals("SELECT a FROM t ORDER BY a FETCH FIRST 3 ROWS ONLY", q.toString(type));
        }
        assertEquals("SELECT a FROM t ORDER BY a LIMIT 3", q.toString((short) 7));
    }

    @Test
    void selectStructure() throws Exception {
        SelectQuery q = new SelectQuery("SELECT c.name, city AS town, SUM(o.amount) FROM customer c JOIN orders o ON c.id = o.cid WHERE c.city = 'Paris' AND o.amount > c.id");
        SelectToken name = q.getSelectClause().get(0);
        // A column with no alias gets its own field name as alias, and the table prefix "c" is
        // kept apart in the field token.
        assertEquals(List.of("name", "name", "c"), List.of(name.getFieldName(), name.getAlias(), name.getFieldToken().getTableName()));
        assertEquals("town", q.getSelectClause().get(1).getAlias());
        // SUM(o.amount) parses as a type 2 select item whose argument list holds the qualified
        // column.
        assertEquals(2, q.getSelectClause().get(2).getType());
        assertEquals(List.of("o.amount"), q.getSelectClause().get(2).getParameters());
        assertTrue(q.getFromClause().containsJoinClause);
        assertFalse(q.HAS_SUBQUERY);
        // The WHERE fields are the columns on either side of each comparison in order, so o.amount
        // > c.id gives two, and the literal 'Paris' gives none.
        assertEquals("[c.city, o.amount, c.id]", q.getWhereClause().getFields().toString());
        // addUnique judges by field, not alias: c.city grows the list from 3 to 4, and c.name
        // under a new alias is not added, so the size stays 4.
        q.getSelectClause().addUnique(q.getWhereClause().getFields().get(0));
        q.getSelectClause().addUnique(new SelectToken("c.name", "again"));
        assertEquals(4, q.getSelectClause().size());
        assertTrue(new SelectQuery("SELECT a FROM (SELECT a FROM t) x").HAS_SUBQUERY);
    }

    @Test
    void literalsAreBareAndQuotedAgainInSql() throws Exception {
        // The literal is stored without its quotes and with the doubled quote collapsed, so
        // 'it''s' becomes it's.
        ConditionToken ct = new SelectQuery("SELECT a FROM t WHERE b = 'it''s'").getWhereClause().getLogicalClause().getLeft();
        assertEquals("it's", ct.getRight());
        UpdateQuery u = new UpdateQuery("UPDATE t SET a = 'x', b = 2 WHERE c <= 'y'");
        assertEquals("x", u.getSet().get(0).getRight());
        // A numeric value renders bare, while a string value is quoted again when the WHERE clause
        // is rendered.
        assertEquals("b = 2", u.getSet().get(1).toString());
        assertEquals("c <= 'y'", u.getWhereClause().toString());
        InsertIntoQuery i = new InsertIntoQuery("INSERT INTO t (a, b) VALUES ('x y', 3)");
        // Insert values come back unquoted, and the number comes back as its text "3".
        assertEquals(List.of("x y", "3"), i.getInsertValuesClause());
        // The delimiter is returned wrapped in \Q and \E, so '|' splits literally in a regular
        // expression instead of acting as alternation.
        assertEquals("\\Q|\\E", new LoadQuery("LOAD DATA INFILE 'f' INTO TABLE t FIELDS TERMINATED BY '|'").getDelimiter());
    }

    @Test
    void configLinesSplitAtTheFirstEquals() throws Exception {
        // The line splits at the first '=' only, so "password=a=b" keeps "a=b" as the value.
        VariableValuePair p = new VariableValuePair("password=a=b");
        assertEquals("password", p.getVariable());
        assertEquals("a=b", p.getValue());
        // An empty value is accepted, while null or a line with no '=' throws.
        assertEquals("", new VariableValuePair("password=").getValue());
        assertThrows(Exception.class, () -> new VariableValuePair((String) null));
        assertThrows(Exception.class, () -> new VariableValuePair("[node]"));
    }
}
