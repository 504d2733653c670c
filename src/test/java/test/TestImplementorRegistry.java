/*
 * Checks how ImplementorRegistry picks an implementor for an interface type and an optional list
 * of discriminators. It uses a shared instance, a registry built from its default rules, and
 * registries built from explicit rule strings of the form "Type[d1, d2]=Class1,Class2".
 * Implementors registered by hand are tested to take precedence over rules. Rules that cannot be
 * parsed or resolved are expected to fail when the registry is built. A rule whose class is not of
 * the requested type is expected to fail when it is looked up.
 */
package test;

import gov.va.med.term.access.util.ImplementorRegistry;

import junit.framework.TestCase;

/**
 * Tests of ImplementorRegistry: registered implementors and those made from rules.
 */
public class TestImplementorRegistry extends TestCase
{
    /** The expected type of the tests. */
    public interface Greeter
    {
    }

    public static class PlainGreeter implements Greeter
    {
    }

    public static class CasualGreeter implements Greeter
    {
    }

    public static class FormalGreeter implements Greeter
    {
    }

    /**
     * Fully qualified names, so the rule strings below can name these nested types exactly.
     */
    private static final String GREETER = Greeter.class.getName();
    private static final String PLAIN = PlainGreeter.class.getName();
    private static final String FORMAL = FormalGreeter.class.getName();

    public void testDefaultInstanceUsesRulesFromSettings()
    {
        // The shared instance is expected to resolve both discriminators without any registration
        // in this test.
        ImplementorRegistry registry = ImplementorRegistry.instance();
        assertTrue(registry.implementorFor(Greeter.class, "Plain") instanceof PlainGreeter);
        assertTrue(registry.implementorFor(Greeter.class, "Formal") instanceof FormalGreeter);
    }

    public void testRules()
    {
        // A registry made with no arguments still holds rules, because it resolves "Casual" and
        // "Plain" here.
        ImplementorRegistry registry = new ImplementorRegistry();
        // the static rule for Casual comes before the wildcard rule
        assertTrue(registry.implementorFor(Greeter.class, "Casual") instanceof PlainGreeter);
        // implementors made from rules are cached
        assertSame(registry.implementorFor(Greeter.class, "Plain"), registry.implementorFor(Greeter.class, "Plain"));
        // no class for the wildcard, or no rule with as many discriminators: the default
        Object fallback = new FormalGreeter();
        assertSame(fallback, registry.implementorFor(Greeter.class, "Rude", fallback));
        // The rule that gives "Plain" takes one discriminator, so a two-element list finds no rule
        // and the fallback comes back.
        assertSame(fallback, registry.implementorFor(Greeter.class, new String[] { "Plain", "x" }, fallback));
        // With no discriminator and no rule for that case, the lookup returns null rather than
        // throwing.
        assertNull(registry.implementorFor(Greeter.class));

        // The first rule needs exactly the pair "a", "b". The second lists two classes, so a
        // plural lookup yields one instance of each.
        registry = new ImplementorRegistry(new String[] {
                GREETER + "[a, b]=" + FORMAL,
                GREETER + "[all]=" + PLAIN + "," + FORMAL });
        assertTrue(registry.implementorFor(Greeter.class, new String[] { "a", "b" }) instanceof FormalGreeter);
        // Discriminators are matched in order, so the reversed pair finds no rule and yields null.
        assertNull(registry.implementorFor(Greeter.class, new String[] { "b", "a" }));
        Object[] all = registry.implementorsFor(Greeter.class, "all");
        // The array is built with the requested interface as its component type, not Object, and
        // keeps the classes in rule order.
        assertEquals(Greeter[].class, all.getClass());
        assertEquals(2, all.length);
        assertTrue(all[0] instanceof PlainGreeter);
        assertTrue(all[1] instanceof FormalGreeter);
    }

    public void testRegisteredImplementorsComeFirst()
    {
        ImplementorRegistry registry = new ImplementorRegistry();
        Greeter mine = new FormalGreeter();
        // A registered implementor wins even where a rule for "Plain" would produce a
        // PlainGreeter.
        registry.setImplementorFor(Greeter.class, "Plain", mine);
        assertSame(mine, registry.implementorFor(Greeter.class, "Plain"));
        registry.setImplementorFor(Greeter.class, mine);
        assertSame(mine, registry.implementorFor(Greeter.class));
        // A Class discriminator is looked up by its name, so a later String lookup of
        // "java.lang.String" finds it.
        registry.setImplementorFor(Greeter.class, String.class, mine);
        assertSame(mine, registry.implementorFor(Greeter.class, "java.lang.String"));
        Greeter[] both = { mine, new PlainGreeter() };
        registry.setImplementorsFor(Greeter.class, new Class[] { String.class, Integer.class }, both);
        // The registered array itself is returned, not a copy.
        assertSame(both, registry.implementorsFor(Greeter.class, new Class[] { String.class, Integer.class }));
    }

    public void testInvalidRules()
    {
        // In turn: no "=" part, an unknown type, an unclosed bracket, an unknown implementor
        // class, and two wildcard class patterns.
        assertInvalid(GREETER);
        assertInvalid("test.NoSuchType=" + PLAIN);
        assertInvalid(GREETER + "[a=" + PLAIN);
        assertInvalid(GREETER + "=test.NoSuchGreeter");
        assertInvalid(GREETER + "[*]=test.*Greeter*");
        assertInvalid(GREETER + "[a]=test.Plain*");
        // This rule names the test class itself, which is not a Greeter. Building the registry is
        // expected to succeed, and the failure to come at lookup.
        ImplementorRegistry registry = new ImplementorRegistry(new String[] { GREETER + "[odd]=" + getClass().getName() });
        try
        {
            registry.implementorFor(Greeter.class, "odd");
            fail("an implementor that is not of the expected type is refused");
        }
        catch (IllegalArgumentException expected)
        {
        }
    }

    /**
     * Fails the test unless building a registry from the single rule throws some RuntimeException.
     */
    private static void assertInvalid(String rule)
    {
        try
        {
            new ImplementorRegistry(new String[] { rule });
            fail("invalid rule accepted: " + rule);
        }
        catch (RuntimeException expected)
        {
        }
    }
}
