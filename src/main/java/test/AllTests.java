package test;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.StringTokenizer;

import junit.framework.Test;
import junit.framework.TestSuite;
import junit.textui.TestRunner;

/**
 * Execute all unit tests. Note that this code is intended to be generic. That
 * is, it is intended to work without modification in any project.
 * <p>
 * To execute all tests in a project:
 * <br>java test.AllTests
 * <p>
 * To execute all tests starting with a different prefix, use the -p switch:
 * <br>java test.AllTests -pXxxx
 * <p>
 * To execute all tests starting with a different prefix, in package
 * parcc/test, use the -p switch:
 * <br>java test.AllTests -pXxxx parcc.test
 */
public class AllTests
{
    // Read classpath from JVM
    // Used by find().  Note: final --> "init-once"
    private static final String classpath_ = System.getProperty("java.class.path");
    private static final String pathsep_ = System.getProperty("path.separator");
    private static final String dirsep_ = System.getProperty("file.separator");

    private static boolean verbose_ = false;
    private static TestSuite suite_ = null;
    /**
     * Starts as this class's dotted package name, and main may replace it with a slash-separated
     * path. suite() passes it to find() as a relative path and turns slashes back into dots for
     * package names.
     */
    private static String rootPackageName_ = myPackageName_();

    static String testClassPrefix_ = "Test";

    /**
     * Get the name of the source module package for this project. This can not
     * be hardcoded as this code is to work as-is in any project.
     *
     * @return <code>String</code>
     */
    private static String myPackageName_()
    {
        String result = AllTests.class.getName();
        // The check p > 0 leaves a class in the default package with its own simple name.
        int p = result.lastIndexOf('.');
        if (p > 0) {
            result = result.substring(0, p);
        }
        return result;
    }

    /**
     * The test suite for this test.
     *
     * @return a Test instance.
     */
    public static Test suite()
    {
        // The suite is built once and cached, so main must set the prefix and root package before
        // the first call.
        if (suite_ == null) {
            suite_ = new TestSuite("All Tests");
            // Looks for a directory with that relative path under each class path element. A jar
            // element never matches, so tests must sit in a class directory.
            File testPackage = find(rootPackageName_, classpath_);
            if (testPackage == null) {
                throw new RuntimeException("Package not found on the class path: "
                        + rootPackageName_.replace('/', '.'));
            }
            checkDirectory(testPackage, rootPackageName_.replace('/', '.'));
        }

        return suite_;
    }

    /**
     * Execute the JUnit test.
     *
     * @param args an optional -v or -p switch followed by an optional root package name
     */
    public static void main(String[] args)
    {
        if (args.length > 0) {
            int iArgs = 0;
            String arg = args[iArgs];
            // Only the first argument is checked for a switch, so -v and -p cannot be combined.
            if (arg.charAt(0) == '-') {
                String s;
                switch (arg.charAt(1)) {
                    case 'v':
                        // Set the verbose_ flag...
                        verbose_ = true;
                        break;

                    case 'p':
                        // Both "-pFoo" and "-p Foo" are accepted. The second form consumes one
                        // more argument.
                        if (arg.length() == 2) // prefix given as the next argument
                        {
                            s = args[++iArgs];
                        }
                        else {
                            s = arg.substring(2);
                        }
                        testClassPrefix_ = s;
                        break;

                    default:
                        throw new RuntimeException("Invalid command-line argument: "
                                + arg);
                }
                // Shift arg list
                ++iArgs;
            }
            // Whatever follows the switch is the root package. "a.b" and "a\b" both become "a/b".
            if (iArgs < args.length) {
                rootPackageName_ = args[iArgs].replace('.', '/').replace('\\',
                        '/');
            }
        }

        TestRunner.run(suite());
    }

    /**
     * Add the tests found in a directory and its subdirectories.
     *
     * @param directory the directory to search
     * @param packageName the package name matching the directory
     */
    private static void checkDirectory(final File directory,
            final String packageName)
    {
        String dirname = directory.getAbsolutePath();
        // Trim trailing '.' or separator characters
        if (dirname.endsWith("/.") || dirname.endsWith("\\.")) {
            dirname = dirname.substring(0, dirname.length() - 2);
        }
        else if (dirname.endsWith("/") || dirname.endsWith("\\")) {
            dirname = dirname.substring(0, dirname.length() - 1);
        }
        if (verbose_) {
            System.err.println("Checking directory " + dirname + "...");
        }

        String[] files = directory.list();

        // Files are handled on the first pass, subdirectories on the second.
        for (int j = 0; j <= 1; ++j) {
            // Two passes over the same listing, so the classes of this package are added before
            // those of any subpackage.
            for (int i = 0; i < files.length; ++i) {
                // Skip hidden entries
                if (!files[i].startsWith(".")) {
                    String filename = dirname + dirsep_ + files[i];
                    if (verbose_) {
                        System.err.println("Looking at " + filename);
                    }
                    File file = new File(filename);
                    // Process source files first ... then directories ...
                    if (j == 0 && file.isFile()) // source file case
                    {
                        checkFile(file, packageName);
                    }
                    else if (j == 1 && file.isDirectory()) // subdirectory case
                    {
                        checkDirectory(file, packageName + '.' + files[i]);
                    }
                }
            }
        }
    }

    /**
     * Add the tests of a class file if its name marks it as a test class.
     *
     * @param file the class file
     * @param packageName the package of the class
     */
    private static void checkFile(File file, String packageName)
    {
        String fileName = file.getAbsolutePath();
        int p = fileName.lastIndexOf(dirsep_);
        if (p != -1) {
            fileName = fileName.substring(p + 1);
        }
        // Only top-level classes named with the prefix are taken. A '$' marks a nested or
        // anonymous class, which is skipped.
        if (fileName.startsWith(testClassPrefix_)
                && fileName.endsWith(".class") && fileName.indexOf('$') <= -1) {

            try {
                String className = fileName.substring(0, fileName.
                        lastIndexOf('.'));
                String fullName = packageName + '.' + className;

                if (verbose_) {
                    System.err.println("Loading " + fullName);
                }

                // Use a public static suite() method if the class has one,
                // otherwise add the class itself as a test suite.
                Class theClass = Class.forName(fullName);

                try {
                    // getMethod finds only public methods, and a null parameter list means suite()
                    // with no arguments. A public suite() that is not static adds nothing.
                    Method suiteMethod = theClass.getMethod("suite", null);
                    int modifiers = suiteMethod.getModifiers();
                    if (Modifier.isPublic(modifiers) && Modifier.isStatic(
                            modifiers)) {
                        try {
                            // The method is static, so there is no target object and no arguments.
                            Test suite = (Test) suiteMethod.invoke(null, null);
                            suite_.addTest(suite);
                        }
                        catch (IllegalArgumentException e) // shouldn't happen
                        {
                            throw new RuntimeException("Internal error.", e);
                        }
                        catch (IllegalAccessException e) {
                            throw new RuntimeException("Cannot access suite()."
                                    , e);
                        }
                        catch (InvocationTargetException e) {
                            throw new RuntimeException(
                                    "Cannot invoke suite().", e);
                        }
                    }
                }
                catch (SecurityException e) {
                    throw new RuntimeException("Cannot access suite().", e);
                }
                catch (NoSuchMethodException e) {
                    // Without suite(), the class is added as a TestCase whose test methods JUnit
                    // finds. The stack trace is printed anyway.
                    e.printStackTrace();
                    suite_.addTestSuite(theClass);
                }
            }
            catch (ClassNotFoundException e) {
                // A class file that cannot be loaded is reported and skipped rather than failing
                // the run.
                System.err.println(e.toString());
            }
        }
    }

    /**
     * Find the class file of a class on the class path.
     *
     * @param className the fully qualified class name
     * @return the class file, or <code>null</code> if it is not found
     */
    public static File find(String className)
    {
        // For example, "a.b.C" becomes "a/b/C.class".
        String filename = className.replace('.', '/');
        filename = filename + ".class";
        return find(filename, classpath_);
    }

    /**
     * Find a file relative to the elements of a search path.
     *
     * @param filepath the relative path of the file
     * @param searchpath the search path
     * @return the first existing match, or <code>null</code> if none exists
     */
    private static File find(String filepath, String searchpath)
    {
        // StringTokenizer skips empty elements. The first element that contains the path wins, so
        // class path order matters.
        StringTokenizer t = new StringTokenizer(searchpath, pathsep_);
        while (t.hasMoreTokens()) {
            String pathElement = t.nextToken();
            File maybe = new File(pathElement, filepath);
            if (maybe.exists()) {
                return maybe;
            }
        }
        return null;
    }
}
