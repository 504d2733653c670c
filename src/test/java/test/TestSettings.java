/*
 * Checks how Settings reads values keyed as "classname/name" from properties files, servlet init
 * parameters or a custom Loader. The tests cover single values, split values, defaults, listing
 * names, and the error for a missing setting. To test system properties that are only read while
 * Settings is initialised, the class is loaded again in a fresh class loader and called through
 * reflection.
 */
package test;

import gov.va.med.term.access.util.Settings;

import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Arrays;
import java.util.Properties;

import junit.framework.TestCase;

import org.apache.log4j.Logger;
import org.eclipse.jetty.servlet.ServletContextHandler;

/**
 * Tests of Settings and its loaders.
 */
public class TestSettings extends TestCase
{
    /**
     * System properties with this prefix are read while the Settings class is initialised, not on
     * later calls.
     */
    private static final String SYSTEM_PREFIX = "gov.va.med.term.access.util.Settings/";

    /** A loader named by a system property: every setting's value is its name upper-cased. */
    public static class UpperCaseLoader implements Settings.Loader
    {
        /**
         * Ignores the class name and returns the setting's name upper-cased, so a read of
         * "greeting" gives "GREETING".
         */
        public String value(String classname, String name)
        {
            return name.toUpperCase();
        }

        public String[] names(String classname)
        {
            return new String[0];
        }

        public Properties propertiesFor(String classname)
        {
            return new Properties();
        }
    }

    public void testDefaultInstanceReadsApplicationProperties()
    {
        // The default instance is expected to already hold test.TestSettings/greeting=hello.
        Settings settings = Settings.instance();
        assertEquals("hello", settings.value(TestSettings.class, "greeting"));
        assertEquals("hello", settings.value("test.TestSettings", "greeting", "dflt"));
        // A default given as the third argument takes the place of a missing setting. Without a
        // default, the next lookup is expected to throw.
        assertEquals("dflt", settings.value(TestSettings.class, "missing", "dflt"));
        try
        {
            settings.value("test.TestSettings", "missing");
            fail("a missing setting is refused");
        }
        catch (Settings.SettingNotFoundException expected)
        {
        }
    }

    public void testValuesNamesAndProperties()
    {
        Settings settings = Settings.instance();
        // Each character of ",;" is a separator, so the stored "a,b;c" splits into three values.
        assertEquals(Arrays.asList(new String[] { "a", "b", "c" }),
                Arrays.asList(settings.values(TestSettings.class, "list", ",;")));
        String[] fallback = { "z" };
        // The fallback array itself is returned, not a copy.
        assertSame(fallback, settings.values("test.TestSettings", "missing", ",", fallback));
        try
        {
            settings.values(TestSettings.class, "missing", ",");
            fail("a missing setting is refused");
        }
        catch (Settings.SettingNotFoundException expected)
        {
        }
        // Names come back as full keys, including the class name and slash, while propertiesFor
        // below drops that prefix.
        String[] names = settings.getNames(TestSettings.class);
        Arrays.sort(names);
        assertEquals(Arrays.asList(new String[] { "test.TestSettings/greeting", "test.TestSettings/list" }),
                Arrays.asList(names));
        Properties properties = settings.propertiesFor("test.TestSettings");
        assertEquals(2, properties.size());
        assertEquals("a,b;c", properties.getProperty("list"));
    }

    public void testServletContextLoader()
    {
        ServletContextHandler handler = new ServletContextHandler();
        handler.setInitParameter("test.Web/a", "1");
        handler.setInitParameter("test.Web/b", "2");
        handler.setInitParameter("test.Other/c", "3");
        // The init parameters of an embedded Jetty context become the setting source.
        Settings settings = new Settings(new Settings.ServletContextLoader(handler.getServletContext()));

        assertEquals("1", settings.value("test.Web", "a"));
        // "c" belongs to test.Other, so test.Web has no "c" and the default is returned.
        assertEquals("dflt", settings.value("test.Web", "c", "dflt"));
        String[] names = settings.getNames("test.Web");
        Arrays.sort(names);
        assertEquals(Arrays.asList(new String[] { "test.Web/a", "test.Web/b" }), Arrays.asList(names));
        Properties properties = settings.propertiesFor("test.Web");
        assertEquals(2, properties.size());
        assertEquals("2", properties.getProperty("b"));
    }

    public void testSystemPropertiesNameFileOrLoader() throws Exception
    {
        // The named file is expected to set the greeting to "bonjour".
        assertEquals("bonjour", greetingFromFreshSettings("propertyFilename", "/other.properties"));
        assertEquals("GREETING", greetingFromFreshSettings("loader", UpperCaseLoader.class.getName()));
        try
        {
            // A bad loader class is expected to fail while Settings is being initialised, which
            // shows up as ExceptionInInitializerError.
            greetingFromFreshSettings("loader", "java.lang.String");
            fail("a loader class that is not a Loader is refused");
        }
        catch (ExceptionInInitializerError expected)
        {
        }
        try
        {
            greetingFromFreshSettings("loader", "test.NoSuchLoader");
            fail("a loader class that is not found is refused");
        }
        catch (ExceptionInInitializerError expected)
        {
        }
    }

    /**
     * Loads Settings anew, with the system property set, and reads the greeting through its default instance.
     */
    private static String greetingFromFreshSettings(String property, String value) throws Exception
    {
        System.setProperty(SYSTEM_PREFIX + property, value);
        try
        {
            // Only the code sources of Settings, this test and log4j's Logger are on the path. The
            // parent skips the application class path, so Settings is defined and initialised
            // again.
            URL[] path = { location(Settings.class), location(TestSettings.class), location(Logger.class) };
            ClassLoader loader = new URLClassLoader(path, ClassLoader.getSystemClassLoader().getParent());
            Class settingsClass = Class.forName(Settings.class.getName(), true, loader);
            // Reflection is required because the Settings loaded here is a different class from
            // the one this test was compiled against, so a cast would fail.
            Object settings = settingsClass.getMethod("instance", new Class[0]).invoke(null, new Object[0]);
            return (String) settingsClass.getMethod("value", new Class[] { String.class, String.class })
                    .invoke(settings, new Object[] { "test.TestSettings", "greeting" });
        }
        catch (InvocationTargetException e)
        {
            // Rethrows the exception the target method raised, so callers can catch its real type.
            throw (Exception) e.getCause();
        }
        finally
        {
            // The property is removed even on failure, so it cannot affect later fresh loads or
            // other tests.
            System.clearProperty(SYSTEM_PREFIX + property);
        }
    }

    private static URL location(Class c)
    {
        // The jar or directory the class was loaded from, which becomes an entry of the new class
        // path.
        return c.getProtectionDomain().getCodeSource().getLocation();
    }
}
