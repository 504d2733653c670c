/*
 * Checks the SQL condition text that SQLQueryGenerator builds from Criteria trees. The tests cover
 * name mappings and table aliases, how each value type is written as a literal, and formatters
 * chosen by value class or by attribute name. They also cover LIKE patterns built from wildcard
 * syntax, each logical and comparison operator, and ValidTime written as a subquery on a second
 * generator. One test swaps the global Settings to change how timestamps are written, and restores
 * it afterwards.
 */
package test;

import gov.va.med.term.access.criteria.Criteria;
import gov.va.med.term.access.criteria.SQLQueryGenerator;
import gov.va.med.term.access.types.Referenceable;
import gov.va.med.term.access.util.Settings;

import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Properties;

import junit.framework.TestCase;

/**
 * Tests of the SQL conditions that SQLQueryGenerator makes of criteria.
 */
public class TestSQLQueryGenerator extends TestCase
{
    public void testGenerateWithMappingAndAlias()
    {
        SQLQueryGenerator generator = new SQLQueryGenerator();
        generator.setNameMapping("name", "NM");
        Criteria criteria = new Criteria.And(new Criteria.Equal("name", "O'Brien"),
                new Criteria.Not(new Criteria.Null("x")));
        // The single quote is doubled inside the literal. Both the mapped and the unmapped
        // attribute get the alias. Not writes " NOT " before its operand, which is why a double
        // space follows AND.
        assertEquals("(t.NM = 'O''Brien' AND  NOT t.x is NULL)", generator.generate(criteria, "t"));
    }

    public void testValueRendering()
    {
        SQLQueryGenerator generator = new SQLQueryGenerator();
        // A null value is written as NULL after "=", not as an IS NULL test.
        assertEquals("v = NULL", generator.generate(new Criteria.Equal("v", null)));
        // Booleans become the quoted characters '1' and '0'.
        assertEquals("v = '1'", generator.generate(new Criteria.Equal("v", Boolean.TRUE)));
        assertEquals("v = '0'", generator.generate(new Criteria.Equal("v", Boolean.FALSE)));
        // Each temporal type has its own form: a Date goes through to_date, a Time becomes a TIME
        // literal, and a Timestamp is quoted as is by default.
        assertEquals("v = to_date('2020-01-02','YYYY-MM-DD')",
                generator.generate(new Criteria.Equal("v", Date.valueOf("2020-01-02"))));
        assertEquals("v = TIME '10:11:12'", generator.generate(new Criteria.Equal("v", Time.valueOf("10:11:12"))));
        assertEquals("v = '2020-01-02 10:11:12.5'",
                generator.generate(new Criteria.Equal("v", Timestamp.valueOf("2020-01-02 10:11:12.5"))));
        // A Referenceable is written as its key string with no quotes.
        Referenceable key = new Referenceable()
        {
            public String getKeyString()
            {
                return "K42";
            }
        };
        assertEquals("v = K42", generator.generate(new Criteria.Equal("v", key)));
        assertEquals("v = 7", generator.generate(new Criteria.Equal("v", new Integer(7))));
    }

    public void testTimestampForOracleDriver()
    {
        Properties properties = new Properties();
        // The key is a class name, a slash, and a setting name. Naming the Oracle JDBC driver here
        // switches timestamps to TO_TIMESTAMP.
        properties.setProperty("gov.va.med.term.access.maint.factory.db.hibernate.TransactionFactory"
                + "/hibernate.connection.driver_class", "oracle.jdbc.OracleDriver");
        // The Settings instance is global, so it is saved here and restored in the finally block
        // to keep other tests unaffected.
        Settings saved = Settings.instance();
        Settings.instance(new Settings(new Settings.SettingsLoader(properties)));
        try
        {
            SQLQueryGenerator generator = new SQLQueryGenerator();
            assertEquals("v = TO_TIMESTAMP('2020-01-02 10:11:12.5','YYYY-MM-DD HH24:MI:SS.FF')",
                    generator.generate(new Criteria.Equal("v", Timestamp.valueOf("2020-01-02 10:11:12.5"))));
        }
        finally
        {
            Settings.instance(saved);
        }
    }

    public void testFormatterByValueClassBeforeCriteriaName()
    {
        SQLQueryGenerator generator = new SQLQueryGenerator();
        generator.setFormatter(Integer.class, new SQLQueryGenerator.Formatter()
        {
            public String format(Object value)
            {
                return "#" + value;
            }
        });
        generator.setFormatter("code", new SQLQueryGenerator.Formatter()
        {
            public String format(Object value)
            {
                return "<" + value + ">";
            }
        });
        assertEquals("n = #5", generator.generate(new Criteria.Equal("n", new Integer(5))));
        assertEquals("code = <A>", generator.generate(new Criteria.Equal("code", "A")));
        // For "code" with an Integer value, the formatter for the value's class wins over the one
        // registered for the attribute name.
        assertEquals("code = #5", generator.generate(new Criteria.Equal("code", new Integer(5))));
    }

    public void testLike()
    {
        SQLQueryGenerator generator = new SQLQueryGenerator();
        // "?" becomes "_" and "*" becomes "%", and an ESCAPE clause names the backslash.
        assertEquals("name LIKE 'a_c%' ESCAPE '\\'", generator.generate(new Criteria.Like("name", "a?c*")));
        // The literal "_" and "%" get a backslash so LIKE treats them as plain characters. The
        // escaped "*", "?" and backslash keep their backslash.
        assertEquals("name LIKE 'a\\_b\\%\\*\\?\\\\' ESCAPE '\\'",
                generator.generate(new Criteria.Like("name", "a_b%\\*\\?\\\\")));
        // Ignoring case wraps the column in UPPER and upper-cases the pattern.
        assertEquals("UPPER(name) LIKE 'AB%' ESCAPE '\\'", generator.generate(new Criteria.Like("name", "ab*", true)));
        try
        {
            // A backslash is only allowed before a character it can escape, so "\x" is expected to
            // throw.
            generator.generate(new Criteria.Like("name", "a\\x"));
            fail("an escape before x is refused");
        }
        catch (RuntimeException expected)
        {
        }
    }

    public void testStartsWithAndEndsWithKeepIgnoreCase()
    {
        SQLQueryGenerator generator = new SQLQueryGenerator();
        // StartsWith and EndsWith become LIKE with "%" added at the end or the start, and keep the
        // ignore-case flag.
        assertEquals("UPPER(name) LIKE 'AB%' ESCAPE '\\'",
                generator.generate(new Criteria.StartsWith("name", "ab", true)));
        assertEquals("UPPER(name) LIKE '%AB' ESCAPE '\\'",
                generator.generate(new Criteria.EndsWith("name", "ab", true)));
        assertEquals("name LIKE 'ab%' ESCAPE '\\'", generator.generate(new Criteria.StartsWith("name", "ab")));
        assertEquals("name LIKE '%ab' ESCAPE '\\'", generator.generate(new Criteria.EndsWith("name", "ab")));
    }

    public void testOperators()
    {
        SQLQueryGenerator generator = new SQLQueryGenerator();
        assertEquals("(a <> 1 AND b > 2 AND c <= 3 AND d >= 4)", generator.generate(new Criteria.And(
                new Criteria.NotEqual("a", new Integer(1)), new Criteria.GreaterThan("b", new Integer(2)),
                new Criteria.LessThanOrEqual("c", new Integer(3)), new Criteria.GreaterThanOrEqual("d", new Integer(4)))));
        assertEquals("(a = 1 OR b < 2)", generator.generate(new Criteria.Or(
                new Criteria.Equal("a", new Integer(1)), new Criteria.LessThan("b", new Integer(2)))));
        // Each list element is written by its own type, so the string is quoted and the number is
        // not.
        assertEquals("code IN ('a',3)",
                generator.generate(new Criteria.OneOf("code", new Object[] { "a", new Integer(3) })));
        assertEquals("0 = 1", generator.generate(Criteria.NONE));
        // ANY on its own produces empty text, but inside an Or it becomes the always-true "1 = 1".
        assertEquals("", generator.generate(Criteria.ANY));
        assertEquals("(a = 1 OR 1 = 1)", generator.generate(new Criteria.Or(new Criteria.Equal("a", new Integer(1)), Criteria.ANY)));
        assertEquals("soundex(name)=soundex('Smith')", generator.generate(new Criteria.Soundex("name", "Smith")));
        assertEquals("UPPER(name) = 'AB'", generator.generate(new Criteria.EqualIgnoreCase("name", "ab")));
    }

    public void testValidTimeAsSubQuery()
    {
        SQLQueryGenerator generator = new SQLQueryGenerator();
        generator.setNameMapping("id", "CONCEPT_ID");
        // The "_history" mapping names the table that the ValidTime subquery reads from.
        generator.setNameMapping("_history", "CONCEPT_HIST");
        SQLQueryGenerator history = new SQLQueryGenerator();
        history.setNameMapping("owner", "OWNER_ID");
        history.setNameMapping("effectiveDate", "EFF_DT");
        // The history generator supplies the mappings inside the subquery: "owner" for the column
        // selected, and "effectiveDate" for the start date. "expirationDate" has no mapping, so it
        // appears unchanged.
        generator.setValidTimeGenerator(history);
        Criteria criteria = new Criteria.ValidTime(Date.valueOf("2020-01-02"), new Criteria.Equal("status", "A"));
        // A row is valid when its start is on or before the date and its expiration is after it.
        // The nested criteria is added with the subquery's alias "h".
        assertEquals("c.CONCEPT_ID IN (select h.OWNER_ID from CONCEPT_HIST h where "
                + "(h.EFF_DT <= to_date('2020-01-02','YYYY-MM-DD')"
                + " AND h.expirationDate > to_date('2020-01-02','YYYY-MM-DD') AND h.status = 'A'))",
                generator.generate(criteria, "c"));
    }
}
