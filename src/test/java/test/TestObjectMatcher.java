/*
 * Checks that ObjectMatcher evaluates Criteria trees against plain Java objects, reading each
 * attribute through a getter, a same-named method or a public field. Nested paths, arrays and
 * Enumerations are tested as subjects. Equality and ordering are checked across value types,
 * including null. The logical and pattern operators are tested, and ValidTime is tested against a
 * list of dated periods. Filtering is expected to return the matching objects in a container of
 * the same kind.
 */
package test;

import gov.va.med.term.access.criteria.Criteria;
import gov.va.med.term.access.criteria.ObjectMatcher;

import java.sql.Date;
import java.util.Enumeration;
import java.util.Vector;
import java.util.concurrent.TimeUnit;

import junit.framework.TestCase;

/**
 * Tests of matching and filtering objects with ObjectMatcher.
 */
public class TestObjectMatcher extends TestCase
{
    /** A subject whose attributes are read as a method, a getter and a public field. */
    public static class Item
    {
        /**
         * Public field with no getter, so "code" can only be read from the field.
         */
        public String code;
        public TimeUnit unit = TimeUnit.SECONDS;
        private String name_;
        /**
         * Exposed through count() rather than getCount(), which tests lookup by the bare method
         * name.
         */
        private Number count_;
        private Item parent_;
        /**
         * Starts empty, so ValidTime finds no period unless a test replaces the array.
         */
        private Period[] history_ = new Period[0];

        public Item(String code, String name, Number count)
        {
            this.code = code;
            name_ = name;
            count_ = count;
        }

        public String getName()
        {
            return name_;
        }

        public Number count()
        {
            return count_;
        }

        public Item getParent()
        {
            return parent_;
        }

        public Period[] getHistory()
        {
            return history_;
        }
    }

    /** An entry of an item's history. */
    public static class Period
    {
        private Date effective_;
        private Date expiration_;
        private String status_;

        public Period(String effective, String expiration, String status)
        {
            effective_ = Date.valueOf(effective);
            expiration_ = Date.valueOf(expiration);
            status_ = status;
        }

        public Date getEffectiveDate()
        {
            return effective_;
        }

        public Date getExpirationDate()
        {
            return expiration_;
        }

        public String getStatus()
        {
            return status_;
        }
    }

    /**
     * JUnit 3 makes a new test instance for each test method, so changes to these fixtures never
     * carry over into another test.
     */
    private Item alice_ = new Item("A1", "Alice", new Integer(5));
    private Item bob_ = new Item("B2", "bob", new Integer(2));

    public void testMatches()
    {
        // Alice has count 5, which is above 3, so both branches hold. Bob fails on the name alone.
        Criteria criteria = new Criteria.And(new Criteria.Equal("name", "Alice"),
                new Criteria.GreaterThan("count", new Integer(3)));
        assertTrue(ObjectMatcher.matches(criteria, alice_));
        assertFalse(ObjectMatcher.matches(criteria, bob_));
    }

    public void testArraysAndEnumerations()
    {
        Criteria criteria = new Criteria.LessThan("count", new Integer(9));
        Item[] items = { alice_, bob_ };
        // Both counts (5 and 2) are below 9, so this is true. The next line is false because bob's
        // code is "B2", which shows that every element must match.
        assertTrue(ObjectMatcher.matches(criteria, (Object[]) items));
        assertFalse(ObjectMatcher.matches(new Criteria.Equal("code", "A1"), (Object[]) items));
        Vector vector = new Vector();
        vector.addElement(alice_);
        vector.addElement(bob_);
        assertTrue(ObjectMatcher.matches(criteria, vector.elements()));
        assertFalse(ObjectMatcher.matches(new Criteria.Equal("code", "B2"), vector.elements()));

        // The result array keeps the input's component type, Item, rather than becoming a plain
        // Object[].
        Object[] kept = ObjectMatcher.filter(new Criteria.Equal("code", "B2"), (Object[]) items);
        assertEquals(Item.class, kept.getClass().getComponentType());
        assertEquals(1, kept.length);
        assertSame(bob_, kept[0]);
        // An Enumeration given to filter comes back as an Enumeration holding only the matches.
        Enumeration e = ObjectMatcher.filter(new Criteria.Equal("code", "A1"), vector.elements());
        assertSame(alice_, e.nextElement());
        assertFalse(e.hasMoreElements());
    }

    public void testAttributeAccess()
    {
        // Possible only because this test class can reach the private field. It lets "parent.name"
        // walk getParent() and then getName().
        alice_.parent_ = bob_;
        assertTrue(ObjectMatcher.matches(new Criteria.Equal("count", new Integer(5)), alice_));
        assertTrue(ObjectMatcher.matches(new Criteria.Equal("name", "Alice"), alice_));
        assertTrue(ObjectMatcher.matches(new Criteria.Equal("code", "A1"), alice_));
        assertTrue(ObjectMatcher.matches(new Criteria.Equal("parent.name", "bob"), alice_));
        try
        {
            // No method or field is called "colour", so evaluation is expected to throw rather
            // than treat the value as null.
            ObjectMatcher.matches(new Criteria.Equal("colour", "red"), alice_);
            fail("an attribute with no accessor is refused");
        }
        catch (RuntimeException expected)
        {
        }
    }

    public void testEquality()
    {
        // Numbers are compared by value across types: Integer 5 equals Double 5.0 and the string
        // "5", but not Long 6 or Boolean.TRUE.
        assertTrue(ObjectMatcher.matches(new Criteria.Equal("count", new Double(5.0)), alice_));
        assertFalse(ObjectMatcher.matches(new Criteria.Equal("count", new Long(6)), alice_));
        assertTrue(ObjectMatcher.matches(new Criteria.Equal("count", "5"), alice_));
        assertFalse(ObjectMatcher.matches(new Criteria.Equal("count", Boolean.TRUE), alice_));
        assertTrue(ObjectMatcher.matches(new Criteria.NotEqual("name", "bob"), alice_));
    }

    public void testOrdering()
    {
        // The comparison is case-sensitive: "Alice" sorts before "M", while lower-case "bob" sorts
        // after it.
        assertTrue(ObjectMatcher.matches(new Criteria.LessThan("name", "M"), alice_));
        assertFalse(ObjectMatcher.matches(new Criteria.LessThan("name", "M"), bob_));
        assertTrue(ObjectMatcher.matches(new Criteria.GreaterThanOrEqual("count", new Double(5.0)), alice_));
        assertFalse(ObjectMatcher.matches(new Criteria.LessThanOrEqual("count", new Integer(4)), alice_));
        // Enums compare by declaration order, and TimeUnit declares SECONDS before MINUTES.
        assertTrue(ObjectMatcher.matches(new Criteria.LessThan("unit", TimeUnit.MINUTES), alice_));
        // null sorts after any value
        Item nameless = new Item("N", null, new Integer(0));
        // Because null sorts after every value, a null name fails "less than M" and passes
        // "greater than M".
        assertFalse(ObjectMatcher.matches(new Criteria.LessThan("name", "M"), nameless));
        assertTrue(ObjectMatcher.matches(new Criteria.GreaterThan("name", "M"), nameless));
    }

    public void testOperators()
    {
        assertTrue(ObjectMatcher.matches(new Criteria.OneOf("code", new Object[] { "X", "A1" }), alice_));
        assertFalse(ObjectMatcher.matches(new Criteria.OneOf("code", new Object[] { "X" }), alice_));
        // In this fresh instance alice_ has no parent, so the "parent" attribute is null.
        assertTrue(ObjectMatcher.matches(new Criteria.Null("parent"), alice_));
        assertTrue(ObjectMatcher.matches(new Criteria.Or(new Criteria.Equal("code", "X"),
                new Criteria.Equal("code", "A1")), alice_));
        assertFalse(ObjectMatcher.matches(new Criteria.Or(new Criteria.Equal("code", "X"),
                new Criteria.Equal("code", "Y")), alice_));
        assertFalse(ObjectMatcher.matches(new Criteria.Not(new Criteria.Equal("code", "A1")), alice_));
        assertTrue(ObjectMatcher.matches(Criteria.ANY, alice_));
        assertFalse(ObjectMatcher.matches(Criteria.NONE, alice_));
        // The true flag ignores case, so "a?i*" matches "Alice": "A" matches "a", "?" takes "l",
        // "i" matches "i", and "*" takes "ce".
        assertTrue(ObjectMatcher.matches(new Criteria.Like("name", "a?i*", true), alice_));
        assertTrue(ObjectMatcher.matches(new Criteria.EqualIgnoreCase("name", "ALICE"), alice_));
        // Both names give the same soundex code: the vowels and "y" drop out, "l" becomes 4 and
        // "c" becomes 2, giving A42 padded to A420.
        assertTrue(ObjectMatcher.matches(new Criteria.Soundex("name", "Alyce"), alice_));
    }

    public void testValidTimeOverHistory()
    {
        // The two periods meet at 2020-01-01, so any date belongs to at most one of them.
        alice_.history_ = new Period[] { new Period("2019-01-01", "2020-01-01", "old"),
                new Period("2020-01-01", "2021-01-01", "new") };
        Date mid2020 = Date.valueOf("2020-06-01");
        // 2020-06-01 lies inside the second period only, so the inner criteria is checked against
        // status "new".
        assertTrue(ObjectMatcher.matches(new Criteria.ValidTime(mid2020, new Criteria.Equal("status", "new")), alice_));
        assertFalse(ObjectMatcher.matches(new Criteria.ValidTime(mid2020, new Criteria.Equal("status", "old")), alice_));
        assertTrue(ObjectMatcher.matches(new Criteria.ValidTime(Date.valueOf("2019-06-01"),
                new Criteria.Equal("status", "old")), alice_));
        // the expiration date itself is no longer valid
        assertFalse(ObjectMatcher.matches(new Criteria.ValidTime(Date.valueOf("2021-01-01")), alice_));
    }
}
