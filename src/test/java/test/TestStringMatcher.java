/*
 * Checks StringMatcher, which applies a Criteria with no attribute names directly to a string. The
 * tests cover wildcard and escape handling in Like, ignore-case flags, soundex codes, inclusive
 * and exclusive ranges, and the comparison and logical operators, including empty groups and null
 * input.
 */
package test;

import gov.va.med.term.access.criteria.Criteria;
import gov.va.med.term.access.criteria.StringMatcher;

import junit.framework.TestCase;

/**
 * Tests of matching strings with StringMatcher and the criteria rules it uses.
 */
public class TestStringMatcher extends TestCase
{
    /**
     * Builds a new matcher on every call, so each assertion stands alone.
     */
    private static boolean matches(Criteria criteria, String string)
    {
        return new StringMatcher(criteria).matches(string);
    }

    public void testMatches()
    {
        // "abz" passes StartsWith but fails the Not. "xab" fails because StartsWith is anchored at
        // the first character.
        Criteria criteria = new Criteria.And(new Criteria.StartsWith("ab"), new Criteria.Not(new Criteria.Equal("abz")));
        assertTrue(matches(criteria, "abc"));
        assertFalse(matches(criteria, "abz"));
        assertFalse(matches(criteria, "xab"));
    }

    public void testLike()
    {
        assertTrue(matches(new Criteria.Like("a?c*"), "abcdef"));
        assertTrue(matches(new Criteria.Like("a?c*"), "abc"));
        // "?" needs exactly one character between "a" and "c", so "ac" fails, while "*" may be
        // empty, as "abc" shows.
        assertFalse(matches(new Criteria.Like("a?c*"), "ac"));
        assertTrue(matches(new Criteria.Like("*c"), "abc"));
        // The pattern has to match the whole string, so "*c" rejects "abcd".
        assertFalse(matches(new Criteria.Like("*c"), "abcd"));
        // An escaped "*" matches only a literal asterisk.
        assertTrue(matches(new Criteria.Like("a\\*"), "a*"));
        assertFalse(matches(new Criteria.Like("a\\*"), "ab"));
        // Matching is case-sensitive unless the second argument is true.
        assertFalse(matches(new Criteria.Like("AB*"), "abc"));
        assertTrue(matches(new Criteria.Like("AB*", true), "abc"));
        try
        {
            matches(new Criteria.Like("a\\x"), "ax");
            fail("an escape before x is refused");
        }
        catch (RuntimeException expected)
        {
        }
    }

    public void testStartsWithAndEndsWith()
    {
        assertTrue(matches(new Criteria.StartsWith("ab", true), "ABC"));
        assertTrue(matches(new Criteria.StartsWith("ab", true), "aBc"));
        assertFalse(matches(new Criteria.StartsWith("ab"), "ABC"));
        assertTrue(matches(new Criteria.EndsWith("yz", true), "xYz"));
        assertFalse(matches(new Criteria.EndsWith("yz"), "xYz"));
    }

    public void testSoundex()
    {
        // Worked codes: Robert gives R, then b=1, r=6 and t=3, so R163. Rupert gives the same code
        // and matches, while Rubin gives R150 and does not.
        assertEquals("R163", Criteria.Soundex.soundexCodeFor("Robert"));
        assertEquals("A261", Criteria.Soundex.soundexCodeFor("Ashcraft"));
        assertEquals("P236", Criteria.Soundex.soundexCodeFor("Pfister"));
        assertTrue(matches(new Criteria.Soundex("Robert"), "Rupert"));
        assertFalse(matches(new Criteria.Soundex("Robert"), "Rubin"));
        // An empty string matches no soundex criteria.
        assertFalse(matches(new Criteria.Soundex("Robert"), ""));
    }

    public void testInRange()
    {
        Criteria inclusive = new Criteria.InRange("b", "d");
        assertTrue(matches(inclusive, "b"));
        assertTrue(matches(inclusive, "c"));
        assertTrue(matches(inclusive, "d"));
        assertFalse(matches(inclusive, "e"));
        // With the flag true both ends are excluded, so only "c" is inside the range from "b" to
        // "d".
        Criteria exclusive = new Criteria.InRange("b", "d", true);
        assertFalse(matches(exclusive, "b"));
        assertTrue(matches(exclusive, "c"));
        assertFalse(matches(exclusive, "d"));
    }

    public void testOperators()
    {
        assertTrue(matches(new Criteria.OneOf(new Object[] { "x", "y" }), "y"));
        assertFalse(matches(new Criteria.OneOf(new Object[] { "x", "y" }), "z"));
        // The number 2 matches the string "2", so list values are compared to the string by value.
        assertTrue(matches(new Criteria.OneOf(new Object[] { new Integer(1), new Integer(2) }), "2"));
        assertTrue(matches(new Criteria.Or(new Criteria.Equal("x"), new Criteria.Equal("y")), "y"));
        assertFalse(matches(new Criteria.Or(new Criteria.Equal("x"), new Criteria.Equal("y")), "z"));
        // An Or with no members is expected to match any string.
        assertTrue(matches(new Criteria.Or(), "z"));
        // ANY does not relax the And, so "y" still fails Equal("x").
        assertFalse(matches(new Criteria.And(new Criteria.Equal("x"), Criteria.ANY), "y"));
        assertFalse(matches(Criteria.NONE, "y"));
        assertTrue(matches(new Criteria.NotEqual("x"), "y"));
        assertTrue(matches(new Criteria.EqualIgnoreCase("ABC"), "abc"));
        assertTrue(matches(new Criteria.LessThan("m"), "a"));
        assertFalse(matches(new Criteria.GreaterThan("m"), "a"));
        assertTrue(matches(new Criteria.LessThanOrEqual("m"), "m"));
        assertTrue(matches(new Criteria.GreaterThanOrEqual("m"), "m"));
        // Null matches a null input only, and null input is accepted without error.
        assertTrue(matches(new Criteria.Null(), null));
        assertFalse(matches(new Criteria.Null(), "x"));
    }
}
