/*
 * Tests that a locale set for the current thread is returned until unset, then the JVM default,
 * and that a thread started afterwards sees the same locale.
 */
package test;

import gov.va.med.term.access.util.ThreadLocale;

import java.util.Locale;

import junit.framework.TestCase;

/**
 * Tests of the per-thread locale.
 */
public class TestThreadLocale extends TestCase
{
    private Locale seen_;

    protected void tearDown()
    {
        // Clears the locale so one test's setting cannot leak into later tests on this thread.
        ThreadLocale.unset();
    }

    public void testSetGetAndUnset()
    {
        ThreadLocale.set(Locale.JAPAN);
        assertEquals(Locale.JAPAN, ThreadLocale.get());
        ThreadLocale.unset();
        assertEquals(Locale.getDefault(), ThreadLocale.get());
    }

    public void testChildThreadInherits() throws InterruptedException
    {
        ThreadLocale.set(Locale.FRENCH);
        Thread child = new Thread()
        {
            public void run()
            {
                seen_ = ThreadLocale.get();
            }
        };
        child.start();
        // Joining ensures the child has finished and its write to seen_ is visible here.
        child.join();
        assertEquals(Locale.FRENCH, seen_);
    }
}
