/*
 * Checks both uses of an order-by phrase: SQLOrderByGenerator turns it into SQL text with name
 * mappings and an optional alias, and ObjectOrderByComparator sorts objects by the phrase's
 * attributes. The tests cover direction keywords in either case, tie-breaking on later keys, null
 * values, and the errors raised for foreign objects and for attributes that are not Comparable.
 */
package test;

import gov.va.med.term.access.criteria.ObjectOrderByComparator;
import gov.va.med.term.access.criteria.SQLOrderByGenerator;

import java.util.Arrays;

import junit.framework.TestCase;

/**
 * Tests of order-by phrases: SQLOrderByGenerator and ObjectOrderByComparator.
 */
public class TestOrderBy extends TestCase
{
    /** A sortable subject. */
    public static class Entry
    {
        private String name_;
        private int rank_;

        public Entry(String name, int rank)
        {
            name_ = name;
            rank_ = rank;
        }

        public String getName()
        {
            return name_;
        }

        public int getRank()
        {
            return rank_;
        }

        /**
         * Declared as Object, so "tag" is not Comparable by its declared type, even though the
         * value is a String.
         */
        public Object getTag()
        {
            return name_;
        }
    }

    public void testSQLOrderBy()
    {
        SQLOrderByGenerator generator = new SQLOrderByGenerator();
        generator.setNameMapping("name", "TERM_NAME");
        // The mapped name and the unmapped "code" both get the alias prefix. The direction word
        // stays, and the doubled space after the comma is dropped.
        assertEquals("t.TERM_NAME desc, t.code", generator.generate("name desc,  code", "t"));
        // Without an alias no prefix is added, and "nulls last" is passed through unchanged.
        assertEquals("TERM_NAME desc nulls last", generator.generate("name desc nulls last"));
    }

    public void testSortByOrderBy()
    {
        Entry b = new Entry("b", 2);
        Entry a = new Entry("a", 2);
        Entry c = new Entry("c", 1);
        Entry nameless = new Entry(null, 3);
        Entry[] entries = { b, a, c, nameless };

        // Rank descending puts nameless (3) first, then a and b (2, tied and ordered by name),
        // then c (1).
        Arrays.sort(entries, new ObjectOrderByComparator(Entry.class, "rank desc, name"));
        assertEquals(Arrays.asList(new Entry[] { nameless, a, b, c }), Arrays.asList(entries));
        // Sorting by name ascending puts the null name first, ahead of "a".
        Arrays.sort(entries, new ObjectOrderByComparator(Entry.class, "name"));
        assertEquals(Arrays.asList(new Entry[] { nameless, a, b, c }), Arrays.asList(entries));
        Arrays.sort(entries, new ObjectOrderByComparator(Entry.class, "name DESC"));
        assertEquals(Arrays.asList(new Entry[] { c, b, a, nameless }), Arrays.asList(entries));
        // Rank ascending puts c (1) first. The rank-2 tie is broken by name descending, giving b
        // before a, and nameless (3) comes last.
        Arrays.sort(entries, new ObjectOrderByComparator(Entry.class, "rank asc, name desc"));
        assertEquals(Arrays.asList(new Entry[] { c, b, a, nameless }), Arrays.asList(entries));
    }

    public void testComparatorErrors()
    {
        try
        {
            // The second argument is a String, not an Entry, and the comparator is expected to
            // throw ClassCastException.
            new ObjectOrderByComparator(Entry.class, "name").compare(new Entry("a", 1), "a");
            fail("an object of another type is refused");
        }
        catch (ClassCastException expected)
        {
        }
        try
        {
            // The check comes when the comparator is built, before any comparison.
            new ObjectOrderByComparator(Entry.class, "tag");
            fail("an attribute that is not Comparable is refused");
        }
        catch (RuntimeException expected)
        {
        }
    }
}
