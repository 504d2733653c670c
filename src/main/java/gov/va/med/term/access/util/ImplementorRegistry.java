package gov.va.med.term.access.util;

import java.lang.reflect.Array;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

import org.apache.log4j.Logger;

/**
 * ImplementorRegistry is a class that associates an expected type,
 * optionally qualified by discriminators, with instances of objects
 * that implement that type. Here, a discriminator is either an object
 * or the name of an object. If a discriminator is a class or interface,
 * the name specified by its Class.getName() method is used.<br/>
 * <br/>
 * When asked for an implementor, the caller specifies the expected type
 * and zero or more discriminators. Registered implementors are looked up
 * first; otherwise the implementors are created from rules of the form
 * <code>expected_type[discriminator,...]=implementor,...</code>, in which
 * a single '*' may be used as a wildcard. Implementors created from the
 * rules are cached. Discriminators are matched exactly and in order.<br/>
 * <br/>
 * Implementors and discriminators can be registered using the
 * setImplementorFor() and setImplementorsFor() methods. These methods,
 * like the implementorFor() and implementorsFor() methods, will accept
 * either a Class or the name of the Class.<br/>
 * <br/>
 * In general, there is only one instance of the ImplementorRegistry,
 * returned by instance(). However, it is not illegal for multiple
 * registry instances to be created.
 * <br/>
 */
public class ImplementorRegistry {

    private static Logger logger_ = Logger.getLogger( ImplementorRegistry.class );

    private MutableImplementorFinder cache_;
    /**
     * A shared zero-length array used as the key for no discriminators. Stores and lookups without
     * discriminators both use it, so they reach the type's own node.
     */
    private static final String emptyStringArray_[] = new String[0];

    /**
     * Declared after logger_ on purpose. Static fields initialize in text order, and building the
     * default registry parses rules, which log through logger_. A rule that fails to parse throws
     * here, and then the class fails to initialize.
     */
    private static ImplementorRegistry registry_ = new ImplementorRegistry();

    /**
     * Create a new instance of an ImplementorRegistry with the rules
     * defined in the settings for this class.
     *
     **/
    public ImplementorRegistry() {
        this( Settings.instance().propertiesFor( ImplementorRegistry.class ) );
    }

    /**
     * Create a new instance of an Implementor with the specified rules of
     * implementation.
     * <br/>
     **/
    public ImplementorRegistry( String[] rules ) {
        // Each instance has its own memory finder and its own parsed rules, so registering on one
        // instance does not affect another.
        cache_ = new CachingImplementorFinder(
                new MemoryImplementorFinder(),
                new RuleImplementorFinder( rules )
            );
    }

    /**
     * Create a new instance of an Implementor with the specified rules of
     * implementation.
     * <br/>
     **/
    public ImplementorRegistry( Properties rules ) {
        cache_ = new CachingImplementorFinder(
                new MemoryImplementorFinder(),
                new RuleImplementorFinder( rules )
            );
    }

    /**
     * Return the object that engages the rules defined by the object.
     * No default is returned if a converter is not found for the
     * specified discriminator.
     *
     * @param expectedType type to reference
     */
    public Object implementorFor(final Class expectedType) {
        if(logger_.isInfoEnabled())
            logger_.info("ImplementorRegistry: Class " + expectedType);
        // Equivalent to an empty discriminator list. It matches only entries stored without
        // discriminators and rules with no '[...]'.
        return implementorFor(expectedType, emptyStringArray_, null);
    }

    /**
     * Return the object that engages the rules defined by the object.
     * If an converter is not found for the specified discriminator,
     * the specified default instance is returned.
     *
     * @param expectedType type to reference
     * @param defaultImplementor default implementor
     */
    public Object implementorFor(final Class expectedType, final Object defaultImplementor) {
        if(logger_.isInfoEnabled())
            logger_.info("ImplementorRegistry: Class " + expectedType + " DefaultImplementor " + defaultImplementor);
        return implementorFor(expectedType, emptyStringArray_, defaultImplementor);
    }

    /**
     * Return the object that engages the rules defined by the object.
     * No default is returned if a converter is not found for the
     * specified discriminator.
     *
     * @param expectedType type to reference
     * @param discriminator discriminator for the implementor
     */
    public Object implementorFor(final Class expectedType, final String discriminator) {
        if(logger_.isInfoEnabled())
            logger_.info("ImplementorRegistry: Class " + expectedType + " Discriminator " + discriminator);
        return implementorFor(expectedType, new String[] { discriminator }, null);
    }

    /**
     * Return the object that engages the rules defined by the object.
     * No default is returned if a converter is not found for the
     * specified discriminator.
     *
     * @param expectedType type to reference
     * @param discriminator discriminator for the implementor
     */
    public Object implementorFor(final Class expectedType, final Class discriminator) {
        if(logger_.isInfoEnabled())
            logger_.info("ImplementorRegistry: Class " + expectedType + " Discriminator " + discriminator);
        return implementorFor(expectedType, new String[] { discriminator.getName() }, null);
    }

    /**
     * Return the object that engages the rules defined by the object.
     * If an converter is not found for the specified discriminator,
     * the specified default instance is returned.
     *
     * @param expectedType type to reference
     * @param discriminator discriminator for the implementor
     * @param defaultImplementor default implementor
     */
    public Object implementorFor(final Class expectedType, final String discriminator, final Object defaultImplementor) {
        if(logger_.isInfoEnabled())
            logger_.info("ImplementorRegistry: Class " + expectedType + " Discriminator " + discriminator + " DefaultImplementor " + defaultImplementor);
        return implementorFor(expectedType, new String[] { discriminator }, defaultImplementor);
    }

    /**
     * Return the object that engages the rules defined by the object.
     * If an converter is not found for the specified discriminator,
     * the specified default instance is returned.
     *
     * @param expectedType type to reference
     * @param discriminator discriminator for the implementor
     * @param defaultImplementor default implementor
     */
    public Object implementorFor(final Class expectedType, final Class discriminator, final Object defaultImplementor) {
        if(logger_.isInfoEnabled())
            logger_.info("ImplementorRegistry: Class " + expectedType + " Discriminator " + discriminator + " DefaultImplementor " + defaultImplementor);
        return implementorFor(expectedType, new String[] { discriminator.getName() }, defaultImplementor);
    }

    /**
     * Return the object that engages the rules defined by the object.
     * No default is returned if a converter is not found for the
     * specified discriminators.
     *
     * @param expectedType type to reference
     * @param discriminators discriminators for the implementor
     */
    public Object implementorFor(final Class expectedType, final String[] discriminators) {
        if(logger_.isInfoEnabled())
            logger_.info("ImplementorRegistry: Class " + expectedType + " Discriminators " + discriminators);
        return implementorFor(expectedType, discriminators, null);
    }

    /**
     * Return the object that engages the rules defined by the object.
     * No default is returned if a converter is not found for the
     * specified discriminators.
     *
     * @param expectedType type to reference
     * @param discriminators discriminators for the implementor
     */
    public Object implementorFor(final Class expectedType, final Class[] discriminators) {
        if(logger_.isInfoEnabled())
            logger_.info("ImplementorRegistry: Class " + expectedType + " Discriminators " + discriminators);
        return implementorFor(expectedType, discriminators, null);
    }


    /**
     * Return the first implementor found for the expected type and
     * discriminators. A warning is logged if the number of implementors
     * found is not exactly one. If none is found, the specified default
     * instance is returned.
     *
     * @param expectedType type to reference
     * @param discriminators discriminators for the implementor
     * @param defaultImplementor default implementor
     */
    public Object implementorFor(final Class expectedType, final String[] discriminators, final Object defaultImplementor) {
        if(logger_.isInfoEnabled())
            logger_.info("ImplementorRegistry: Class " + expectedType + " Discriminators " + discriminators + " DefaultImplementor " + defaultImplementor);
        // Memory is searched before the rules. When more than one implementor is found, only the
        // first is returned and a warning is logged. The default is used only when the lookup
        // returns null.
        Object[] implementors = cache_.implementorsFor(expectedType, discriminators);

        if( implementors != null ) {
            if( implementors.length != 1 )
                logger_.warn("Multiple implementors defined for (" + expectedType + Arrays.asList(discriminators) + ")");
            return implementors[0];
        } else {
            return defaultImplementor;
        }
    }


    /**
     * Return the object that engages the rules defined by the object.
     * If an converter is not found for the specified discriminator,
     * the specified default instance is returned.
     *
     * @param expectedType type to reference
     * @param discriminators discriminators for the implementor
     * @param defaultImplementor default implementor
     */
    public Object implementorFor(final Class expectedType, final Class[] discriminators, final Object defaultImplementor) {
        if(logger_.isInfoEnabled())
            logger_.info("ImplementorRegistry: Class " + expectedType + " Discriminators " + discriminators + " DefaultImplementor " + defaultImplementor);
        // Class discriminators are reduced to their names, so a Class and its getName() string
        // reach the same entry.
        int length = discriminators.length;
        String[] classnames = new String[length];
        for( int i = 0; i < length; i++ )
            classnames[i] = discriminators[i].getName();

        Object[] implementors = cache_.implementorsFor(expectedType, classnames);

        if( implementors != null ) {
            if( implementors.length != 1 )
                logger_.warn("Multiple implementors defined for (" + expectedType + Arrays.asList(discriminators) + ")");
            return implementors[0];
        } else {
            return defaultImplementor;
        }
    }

//------------- Return multiple implementors

    /**
     * Return the objects that engage the rules defined by the object.
     * No default is returned if a converter is not found for the
     * specified discriminator.
     *
     * @param expectedType type to reference
     */
    public Object[] implementorsFor(final Class expectedType) {
        if(logger_.isInfoEnabled())
            logger_.info("ImplementorRegistry: Class " + expectedType);
        // new Class[0] goes through the Class-array overload and becomes an empty name list, the
        // same key as emptyStringArray_.
        return implementorsFor(expectedType, new Class[0], null);
    }

    /**
     * Return the objects that engage the rules defined by the object.
     * If an converter is not found for the specified discriminator,
     * the specified default instance is returned.
     *
     * @param expectedType type to reference
     * @param defaultImplementors default implementors
     */
    public Object[] implementorsFor(final Class expectedType, final Object[] defaultImplementors) {
        if(logger_.isInfoEnabled())
            logger_.info("ImplementorRegistry: Class " + expectedType + " DefaultImplementors " + defaultImplementors);
        return implementorsFor(expectedType, new Class[0], defaultImplementors);
    }

    /**
     * Return the objects that engage the rules defined by the object.
     * No default is returned if a converter is not found for the
     * specified discriminator.
     *
     * @param expectedType type to reference
     * @param discriminator discriminator for the implementors
     */
    public Object[] implementorsFor(final Class expectedType, final String discriminator) {
        if(logger_.isInfoEnabled())
            logger_.info("ImplementorRegistry: Class " + expectedType + " Discriminator " + discriminator);
        return implementorsFor(expectedType, new String[] { discriminator }, null);
    }

    /**
     * Return the objects that engage the rules defined by the object.
     * No default is returned if a converter is not found for the
     * specified discriminator.
     *
     * @param expectedType type to reference
     * @param discriminator discriminator for the implementors
     */
    public Object[] implementorsFor(final Class expectedType, final Class discriminator) {
        if(logger_.isInfoEnabled())
            logger_.info("ImplementorRegistry: Class " + expectedType + " Discriminator " + discriminator);
        return implementorsFor(expectedType, new String[] { discriminator.getName() }, null);
    }

    /**
     * Return the objects that engage the rules defined by the object.
     * If an converter is not found for the specified discriminator,
     * the specified default instance is returned.
     *
     * @param expectedType type to reference
     * @param discriminator discriminator for the implementors
     * @param defaultImplementors default implementors
     */
    public Object[] implementorsFor(final Class expectedType, final String discriminator, final Object[] defaultImplementors) {
        if(logger_.isInfoEnabled())
            logger_.info("ImplementorRegistry: Class " + expectedType + " Discriminator " + discriminator + " DefaultImplementors " + defaultImplementors);
        return implementorsFor(expectedType, new String[] { discriminator }, defaultImplementors);
    }

    /**
     * Return the objects that engage the rules defined by the object.
     * If an converter is not found for the specified discriminator,
     * the specified default instance is returned.
     *
     * @param expectedType type to reference
     * @param discriminator discriminator for the implementors
     * @param defaultImplementors default implementors
     */
    public Object[] implementorsFor(final Class expectedType, final Class discriminator, final Object[] defaultImplementors) {
        if(logger_.isInfoEnabled())
            logger_.info("ImplementorRegistry: Class " + expectedType + " Discriminator " + discriminator + " DefaultImplementors " + defaultImplementors);
        return implementorsFor(expectedType, new String[] { discriminator.getName() }, defaultImplementors);
    }

    /**
     * Return the objects that engage the rules defined by the object.
     * No default is returned if a converter is not found for the
     * specified discriminators.
     *
     * @param expectedType type to reference
     * @param discriminators discriminators for the implementors
     */
    public Object[] implementorsFor(final Class expectedType, final String[] discriminators) {
        if(logger_.isInfoEnabled())
            logger_.info("ImplementorRegistry: Class " + expectedType + " Discriminators " + discriminators);
        return implementorsFor(expectedType, discriminators, null);
    }

    /**
     * Return the objects that engage the rules defined by the object.
     * No default is returned if a converter is not found for the
     * specified discriminators.
     *
     * @param expectedType type to reference
     * @param discriminators discriminators for the implementors
     */
    public Object[] implementorsFor(final Class expectedType, final Class[] discriminators) {
        if(logger_.isInfoEnabled())
            logger_.info("ImplementorRegistry: Class " + expectedType + " Discriminators " + discriminators);
        return implementorsFor(expectedType, discriminators, null);
    }

    /**
     * Return the objects that engage the rules defined by the object.
     * If an converter is not found for the specified discriminator,
     * the specified default instances are returned.
     *
     * @param expectedType type to reference
     * @param discriminators discriminators for the implementors
     * @param defaultImplementors default implementors
     */
    public Object[] implementorsFor(final Class expectedType, final String[] discriminators, final Object[] defaultImplementors) {
        if(logger_.isInfoEnabled())
            logger_.info("ImplementorRegistry: Class " + expectedType + " Discriminators " + discriminators + " DefaultImplementors " + defaultImplementors);
        // The array comes straight from the memory finder, so every caller asking with the same
        // key shares the same array and the same instances.
        Object[] implementors = cache_.implementorsFor(expectedType, discriminators);

        if( implementors != null )
            return implementors;

        return defaultImplementors;
    }


    /**
     * Return the object that engages the rules defined by the object.
     * If an converter is not found for the specified discriminator,
     * the specified default instances are returned.
     *
     * @param expectedType type to reference
     * @param discriminators discriminators for the implementors
     * @param defaultImplementors default implementors
     */
    public Object[] implementorsFor(final Class expectedType, final Class[] discriminators, final Object[] defaultImplementors) {
        if(logger_.isInfoEnabled())
            logger_.info("ImplementorRegistry: Class " + expectedType + " Discriminators " + discriminators + " DefaultImplementors " + defaultImplementors);
        int length = discriminators.length;
        String[] classnames = new String[length];
        for( int i = 0; i < length; i++ )
            classnames[i] = discriminators[i].getName();

        Object[] implementors = cache_.implementorsFor(expectedType, classnames);

        if( implementors != null )
            return implementors;

        return defaultImplementors;
    }



    /**
     * Set the object that engages the rules defined by the object
     * when no discriminators are given.
     * <br/>
     * @param expectedType          type to reference
     * @param implementor   implementor to register
     */
    public void setImplementorFor(final Class expectedType, final Object implementor) {
        // A null implementor stores null, which clears the entry and lets the rules apply again. A
        // non-null one is wrapped in a one-element array.
        cache_.setImplementorsFor(expectedType, emptyStringArray_, (implementor == null ? null : new Object[] { implementor } ));
    }

    /**
     * Set the objects that engage the rules defined by the object
     * when no discriminators are given.
     * <br/>
     * @param expectedType          type to reference
     * @param implementors   implementors to register
     */
    public void setImplementorsFor(final Class expectedType, final Object[] implementors) {
        cache_.setImplementorsFor(expectedType, emptyStringArray_, implementors);
    }


    /**
     * Set the object that engages the rules defined by the object.
     * Discriminators are matched exactly.
     * <br/>
     * @param expectedType type to reference
     * @param discriminator  for the implementor
     * @param implementor   implementor to register
     */
    public void setImplementorFor(final Class expectedType, final String discriminator, final Object implementor) {
        cache_.setImplementorsFor(expectedType, new String[] { discriminator }, (implementor == null ? null : new Object[] { implementor }));
    }

    /**
     * Set the object that engages the rules defined by the object.
     * Discriminators are matched exactly.
     * <br/>
     * @param expectedType type to reference
     * @param discriminator  for the implementor
     * @param implementor   implementor to register
     */
    public void setImplementorFor(final Class expectedType, final Class discriminator, final Object implementor) {
        cache_.setImplementorsFor(expectedType, new String[] { discriminator.getName() }, (implementor == null ? null : new Object[] { implementor }));
    }

    /**
     * Set the objects that engage the rules defined by the object.
     * Discriminators are matched exactly.
     * <br/>
     * @param expectedType type to reference
     * @param discriminator  for the implementors
     * @param implementors   implementors to register
     */
    public void setImplementorsFor(final Class expectedType, final String discriminator, final Object[] implementors) {
        cache_.setImplementorsFor(expectedType, new String[] { discriminator }, implementors);
    }

    /**
     * Set the objects that engage the rules defined by the object.
     * Discriminators are matched exactly.
     * <br/>
     * @param expectedType type to reference
     * @param discriminator  for the implementors
     * @param implementors   implementors to register
     */
    public void setImplementorsFor(final Class expectedType, final Class discriminator, final Object[] implementors) {
        cache_.setImplementorsFor(expectedType, new String[] { discriminator.getName() }, implementors);
    }

    /**
     * Set the object that engages the rules defined by the object.
     * Discriminators are matched exactly and in order. For example,
     * if discriminators were defined for "AAA,BBB" the request for
     * "BBB,AAA" would not match any of the defined discriminators.
     * <br/>
     * @param expectedType type to reference
     * @param discriminators  for the implementor
     * @param implementor   implementor to register
     */
    public void setImplementorFor(final Class expectedType, final String[] discriminators, final Object implementor) {
        cache_.setImplementorsFor(expectedType, discriminators, (implementor == null ? null : new Object[] { implementor }));
    }

    /**
     * Set the object that engages the rules defined by the object.
     * Discriminators are matched exactly and in order. For example,
     * if discriminators were defined for "AAA,BBB" the request for
     * "BBB,AAA" would not match any of the defined discriminators.
     * <br/>
     * @param expectedType type to reference
     * @param discriminators  for the implementor
     * @param implementor   implementor to register
     */
    public void setImplementorFor(final Class expectedType, final Class[] discriminators, final Object implementor) {
        int length = discriminators.length;
        String[] classnames = new String[length];
        for( int i = 0; i < length; i++ )
            classnames[i] = discriminators[i].getName();

        cache_.setImplementorsFor(expectedType, classnames, (implementor == null ? null : new Object[] { implementor }));
    }

    /**
     * Set the objects that engage the rules defined by the object.
     * Discriminators are matched exactly and in order. For example,
     * if discriminators were defined for "AAA,BBB" the request for
     * "BBB,AAA" would not match any of the defined discriminators.
     * <br/>
     * @param expectedType type to reference
     * @param discriminators  for the implementors
     * @param implementors   implementors to register
     */
    public void setImplementorsFor(final Class expectedType, final String[] discriminators, final Object[] implementors) {
        cache_.setImplementorsFor(expectedType, discriminators, implementors);
    }


    /**
     * Set the objects that engage the rules defined by the object.
     * Discriminators are matched exactly and in order. For example,
     * if discriminators were defined for "AAA,BBB" the request for
     * "BBB,AAA" would not match any of the defined discriminators.
     * <br/>
     * @param expectedType type to reference
     * @param discriminators  for the implementor
     * @param implementors   implementors to register
     */
    public void setImplementorsFor(final Class expectedType, final Class[] discriminators, final Object[] implementors) {
        int length = discriminators.length;
        String[] classnames = new String[length];
        for( int i = 0; i < length; i++ )
            classnames[i] = discriminators[i].getName();

        cache_.setImplementorsFor(expectedType, classnames, implementors);
    }


    /**
     * Get the registry instance.
     */
    public static synchronized ImplementorRegistry instance() {
        // Synchronized together with the setter, so a registry installed by instance(registry) is
        // visible to callers on other threads.
        return registry_;
    }

    /**
     * Set the registry instance.
     */
    public static synchronized void instance(ImplementorRegistry registry) {
        registry_ = registry;
    }



//-------------------------------------------------------------------------
//  Nested Classes
//-------------------------------------------------------------------------

    private interface ImplementorFinder {

        /**
         * Return the implementors for the given object type and discriminators.
         * If no implementation is found, null is returned.
         */
        public Object[] implementorsFor(Class expectedType, String[] discriminators);
    }


    private interface MutableImplementorFinder extends ImplementorFinder {

        /**
         * Set the implementors associated with the given type and discriminators.
         * @param expectedType          type to reference
         * @param discriminators  to correlate with the expected type
         * @param implementors    implementors associated with the correlation
         */
        public void setImplementorsFor(Class expectedType, String[] discriminators, Object[] implementors);
    }

    /**
     * Combines a writable memory finder with a read-only rule finder; results found by the rules
     * are copied into memory.
     */
    public static class CachingImplementorFinder implements MutableImplementorFinder {

        private final MutableImplementorFinder cache_;
        private final ImplementorFinder finder_;

        public CachingImplementorFinder(MutableImplementorFinder cache, ImplementorFinder finder) {
            cache_ = cache;
            finder_ = finder;
        }

        /**
         * Memory is searched first, then the rules. A rule result is stored, so later calls with
         * the same type and discriminators get the same instances back. A null result is not
         * stored, so every miss scans the rules again.
         */
        public Object[] implementorsFor(Class expectedType, String[] discriminators) {
            Object[] implementors = cache_.implementorsFor(expectedType, discriminators);
            if( implementors == null ) {
                implementors = finder_.implementorsFor(expectedType, discriminators);
                if( implementors != null ) {
                    setImplementorsFor(expectedType, discriminators, implementors);
                }
                if( logger_.isInfoEnabled() ) {
                    logger_.info("implementorsFor(" + expectedType + Arrays.asList(discriminators) + "): " + (implementors != null ? Arrays.asList(implementors) : null));
                }
            }
            return implementors;
        }

        /**
         * Writes only to the memory finder; the rules are untouched. Memory is consulted first, so
         * a stored entry overrides any rule. Storing null clears the entry, and the rules apply
         * again.
         */
        public void setImplementorsFor(Class expectedType, String[] discriminators, Object[] implementors) {
            if( logger_.isInfoEnabled() ) {
                logger_.info("setImplementorsFor(" + expectedType + Arrays.asList(discriminators) + "): " + (implementors != null ? Arrays.asList(implementors) : null));
            }
            cache_.setImplementorsFor(expectedType, discriminators, implementors);
        }

    }


    /**
     * A tree of Nodes keyed by type, then by each discriminator in turn. It holds every explicitly
     * stored entry and every rule result that was cached.
     */
    public static class MemoryImplementorFinder implements MutableImplementorFinder {

        private static class Node {

            private Object[] implementors_;
            private Map children_;

            public Node() {
            }

            public Node getChild(Object key) {
                if( children_ != null )
                    return (Node) children_.get(key);
                return null;
            }

            public Node addChild(Object key) {
                Node child = new Node();
                if( children_ == null )
                    children_ = new HashMap();
                children_.put(key, child);
                return child;
            }

            public Object[] getImplementors() { return implementors_; }

            public void setImplementors(Object[] implementors) {
                implementors_ = implementors;
            }

        }

        private Node root_ = new Node();

        public MemoryImplementorFinder() {
        }

        /**
         * Walks the tree. The first level is keyed by the Class object and deeper levels by
         * discriminator strings in order. Class keys compare by identity, so two classes of the
         * same name from different loaders are separate entries here, while rules compare by name.
         * A null discriminators array means no discriminators. A node created only as a path to a
         * deeper entry has null implementors. For example, storing (T,[A,B]) still leaves (T,[A])
         * unanswered here.
         */
        public Object[] implementorsFor(Class expectedType, String[] discriminators) {
            Node current = root_.getChild(expectedType);
            if( current == null ) return null;

            if( discriminators != null ) {
                for( int i = 0; i < discriminators.length; i++ ) {
                    current = current.getChild(discriminators[i]);
                    if( current == null ) return null;
                }
            }
            return current.getImplementors();
        }

        /**
         * Creates any missing nodes along the path and replaces the implementors at its end. Nodes
         * are never removed; storing null only clears the end node.
         */
        public void setImplementorsFor(Class expectedType, String[] discriminators, Object[] implementors) {
            Node current = root_.getChild(expectedType);
            if( current == null ) {
                current = root_.addChild(expectedType);
            }

            if( discriminators != null ) {
                for( int i = 0; i < discriminators.length; i++ ) {
                    Node child = current.getChild(discriminators[i]);
                    if( child == null ) {
                        child = current.addChild(discriminators[i]);
                    }
                    current = child;
                }
            }

            current.setImplementors(implementors);
        }

    }


    protected static class RuleImplementorFinder implements ImplementorFinder {

        /**
         * Base of the parsed rules. It keeps the whitespace-free rule text for error messages and
         * for ordering by RuleComparator.
         */
        public static abstract class Rule implements ImplementorFinder {

            private final String rule_;

            public Rule(String rule) {
                rule_ = rule;
            }

            public String getRule() { return rule_; }

            private static final Parser[] parsers_ = new Parser[] {
                new StaticRule.StaticRuleParser(),
                new WildcardRule.WildcardRuleParser(),
            };

            /**
             * Whitespace anywhere in the rule is dropped before parsing, so "a.Foo [ B ] = a.Impl"
             * parses as "a.Foo[B]=a.Impl". A rule containing '*' goes to the wildcard parser and
             * any other rule to the static parser. The two canParse tests exclude each other, so
             * exactly one parser applies.
             */
            public static Rule valueOf(String rule) {
                // Remove spaces (ignore them).
                int length = rule.length();
                StringBuffer buffer = new StringBuffer(length);
                for( int i = 0; i < length; i++ ) {
                    char c = rule.charAt(i);
                    if( !Character.isWhitespace(c) )
                        buffer.append(c);
                }
                rule = buffer.toString();

                // Scan the parsers.
                for( int i = 0; i < parsers_.length; i++ ) {
                    Parser parser = parsers_[i];
                    if( parser.canParse(rule) )
                        return parser.parse(rule);
                }

                throw new IllegalArgumentException( "Unsupported rule format: " + rule );
            }

            /**
             * Instantiates each named class through its no-argument constructor. The array is
             * created with expectedType as its runtime component type, so the result can be cast
             * to an array of that type. i advances only after a successful store, and every
             * failure throws, so the loop always ends. Any failure aborts the whole call, and no
             * partial array is returned.
             */
            public Object[] createInstances(Class expectedType, String[] classnames) {
                // Create an array large enough to hold all of the
                // newly constructed instances.
                int length = classnames.length;
                Object[] instances = (Object[]) Array.newInstance(expectedType, length);

                // Load, instantiate, and cast the implementors.
                for( int i = 0; i < length; ) {
                    String classname = classnames[i];
                    try {
                        Class clazz = Class.forName(classname);
                        // Checked before instantiating, so an unrelated class is reported together
                        // with the rule text instead of failing on the array store.
                        if( expectedType.isAssignableFrom(clazz) ) {
                            instances[i] = clazz.newInstance();
                            i++;
                        } else {
                            throw new IllegalArgumentException("Cannot assign " + classname + " to " + expectedType.getName() + ": " + getRule());
                        }
                    } catch( ClassNotFoundException e ) {
                        throw new RuntimeException("Class not found '" + classname + "': " + getRule(), e);
                    } catch( IllegalAccessException e ) {
                        throw new RuntimeException("Default constructor inaccessible '" + classname + "': " + getRule(), e);
                    } catch( InstantiationException e ) {
                        throw new RuntimeException("Instantiation error '" + classname + "': " + getRule(), e);
                    }
                }
                return instances;
            }

            private static interface Parser {
                public boolean canParse(String rule);
                public Rule parse(String rule);
            }
        }

        public static class StaticRule extends Rule {

            private final String expectedType_;
            private final String[] discriminators_;
            private final String[] implementors_;

            final static String EXTENSION = ".class";
            private static class StaticRuleParser implements Rule.Parser {

                public boolean canParse(String rule) {
                    return rule.indexOf('*') == -1;
                }

                /**
                 * Looks for the class file as a resource instead of loading the class, so no
                 * static initializer runs during parsing. "a.b.C" becomes "/a/b/C.class". A nested
                 * class needs its binary name, e.g. "a.b.Outer$Inner". Discriminators are never
                 * checked, since they need not be class names.
                 */
                private static boolean checkClassname(String classname) {
                    classname = "/" + classname.replace('.', '/') + EXTENSION;
                    return Rule.class.getResource(classname) != null;
                }

                /**
                 * Syntax:
                 *   expected_type [ '[' discriminator ( ',' discriminator )* ']' ] '=' implementor ( ',' implementor )*
                 */
                public Rule parse(String rule) {
                    if( logger_.isInfoEnabled() ) {
                        logger_.info("Parsing rule: " + rule);
                    }

                    // The equals sign separates the LHS from the RHS.
                    int indexOfEquals = rule.indexOf('=');
                    if( indexOfEquals == -1 )
                        throw new RuntimeException("Invalid static rule: " + rule);

                    String lhs = rule.substring(0, indexOfEquals);
                    String rhs = rule.substring(indexOfEquals + 1);

                    // The LHS describes the expected type and discriminators.
                    StringTokenizer lhsTokenizer = new StringTokenizer(lhs, ",[]", true);
                    if( !lhsTokenizer.hasMoreTokens() )
                        throw new RuntimeException("Invalid static rule: " + rule);

                    String expectedType = lhsTokenizer.nextToken();
                    if( !checkClassname(expectedType) ) {
                        throw new RuntimeException("Invalid static rule: Class not found '" + expectedType + "': " + rule);
                    }

                    Vector discriminators = new Vector();
                    if( lhsTokenizer.hasMoreTokens() ) {
                        String token = lhsTokenizer.nextToken();
                        if( !"[".equals(token) )
                            throw new RuntimeException("Invalid static rule: Expected '[' but found '" + token + "': " + rule);

                        // Each pass reads one discriminator and then a separator. A ',' continues
                        // the list; anything else ends it and must be ']'.
                        for( ;; ) {
                            if( !lhsTokenizer.hasMoreTokens() )
                                throw new RuntimeException("Invalid static rule: Expected class name: " + rule);

                            token = lhsTokenizer.nextToken();
                            discriminators.add(token);

                            if( !lhsTokenizer.hasMoreTokens() )
                                throw new RuntimeException("Invalid static rule: Expected ']' or ',': " + rule);

                            token = lhsTokenizer.nextToken();
                            if( !",".equals(token) )
                                break;
                        }
                        if( !"]".equals(token) )
                            throw new RuntimeException("Invalid static rule: Expected ']' but found '" + token + "': " + rule);
                    }

                    // The RHS describes the implementors.
                    StringTokenizer rhsTokenizer = new StringTokenizer(rhs, ",", false);
                    // Delimiters are not returned, and empty items between commas are skipped, so
                    // "=A,,B" yields A and B. A right side with no names at all is rejected.
                    if( !rhsTokenizer.hasMoreTokens() )
                        throw new RuntimeException("Invalid static rule: No implementors specified: " + rule);

                    Vector implementors = new Vector();
                    while( rhsTokenizer.hasMoreTokens() ) {
                        String implementor = rhsTokenizer.nextToken();
                        if( !checkClassname(implementor) )
                            throw new RuntimeException("Invalid static rule: Class not found '" + implementor + "': " + rule);
                        implementors.add(implementor);
                    }

                    return new StaticRule(
                        rule,
                        expectedType,
                        (String[]) discriminators.toArray(new String[0]),
                        (String[]) implementors.toArray(new String[0])
                    );
                }
            }

            public StaticRule(String rule, String expectedType, String[] discriminators, String[] implementors) {
                super(rule);
                expectedType_ = expectedType;
                discriminators_ = discriminators;
                implementors_ = implementors;
            }

            /**
             * Matches only an exact expected-type name and the same discriminators in the same
             * number and order. Each match creates new instances, which the caching finder then
             * keeps.
             */
            public Object[] implementorsFor(Class expectedType, String[] discriminators) {
                // The expected type must match exactly.
                if( !expectedType_.equals(expectedType.getName()) )
                    return null;

                // Check that the discriminators match.
                int length = discriminators_.length;
                if( length != discriminators.length )
                    return null;
                for( int i = 0; i < length; i++ ) {
                    String d0 = discriminators_[i];
                    String d1 = discriminators[i];
                    if( !Is.equal(d0, d1) )
                        return null;
                }

                // The rules match. Create the instances.
                return createInstances(expectedType, implementors_);
            }
        }


        public static class WildcardRule extends Rule {

            private final String expectedType_;
            private final String[] discriminators_;
            private final String[] implementors_;

            final static String EXTENSION = ".class";
            private static class WildcardRuleParser implements Rule.Parser {

                public boolean canParse(String rule) {
                    return rule.indexOf('*') != -1;
                }

                /**
                 * A name holding '*' is only checked to contain a single '*', since its class
                 * cannot be looked up until the wildcard is filled in at match time. Names without
                 * '*' are checked the same way as in static rules.
                 */
                private static boolean checkClassname(String classname) {

                    int firstIndex = classname.indexOf('*');
                    if( firstIndex == -1) {
                        classname = "/" + classname.replace('.', '/') + EXTENSION;
                        return Rule.class.getResource(classname) != null;
                    }

                    // Only a single '*' is supported in the classname.
                    return firstIndex == classname.lastIndexOf('*');
                }

                /**
                 * Syntax:
                 *   expected_type [ '[' discriminator ( ',' discriminator )* ']' ] '=' implementor ( ',' implementor )*
                 */
                public Rule parse(String rule) {
                    if( logger_.isInfoEnabled() ) {
                        logger_.info("Parsing rule: " + rule);
                    }

                    // The equals sign separates the LHS from the RHS.
                    int indexOfEquals = rule.indexOf('=');
                    if( indexOfEquals == -1 )
                        throw new RuntimeException("Invalid wildcard rule: " + rule);

                    String lhs = rule.substring(0, indexOfEquals);
                    String rhs = rule.substring(indexOfEquals + 1);

                    // The LHS describes the expected type and discriminators.
                    StringTokenizer lhsTokenizer = new StringTokenizer(lhs, ",[]", true);
                    if( !lhsTokenizer.hasMoreTokens() )
                        throw new RuntimeException("Invalid wildcard rule: " + rule);

                    String expectedType = lhsTokenizer.nextToken();
                    if( !checkClassname(expectedType) ) {
                        throw new RuntimeException("Invalid wildcard rule: Invalid class specifier '" + expectedType + "': " + rule);
                    }

                    // Indicate if a wildcard is found.
                    boolean foundWildcard = expectedType.indexOf('*') != -1;

                    Vector discriminators = new Vector();
                    if( lhsTokenizer.hasMoreTokens() ) {
                        String token = lhsTokenizer.nextToken();
                        if( !"[".equals(token) )
                            throw new RuntimeException("Invalid wildcard rule: Expected '[' but found '" + token + "': " + rule);

                        for( ;; ) {
                            if( !lhsTokenizer.hasMoreTokens() )
                                throw new RuntimeException("Invalid wildcard rule: Expected class name: " + rule);

                            token = lhsTokenizer.nextToken();
                            if( !foundWildcard )
                                foundWildcard = token.indexOf('*') != -1;
                            discriminators.add(token);

                            if( !lhsTokenizer.hasMoreTokens() )
                                throw new RuntimeException("Invalid wildcard rule: Expected ']' or ',': " + rule);

                            token = lhsTokenizer.nextToken();
                            if( !",".equals(token) )
                                break;
                        }
                        if( !"]".equals(token) )
                            throw new RuntimeException("Invalid wildcard rule: Expected ']' but found '" + token + "': " + rule);
                    }

                    // At least one wildcard must be defined in the left hand side in order for this rule to apply.
                    if( !foundWildcard )
                        throw new RuntimeException("Invalid wildcard rule: No wildcard in the left hand side: " + rule);

                    // The RHS describes the implementors.
                    StringTokenizer rhsTokenizer = new StringTokenizer(rhs, ",", false);
                    if( !rhsTokenizer.hasMoreTokens() )
                        throw new RuntimeException("Invalid wildcard rule: No implementors specified: " + rule);

                    Vector implementors = new Vector();
                    while( rhsTokenizer.hasMoreTokens() ) {
                        String implementor = rhsTokenizer.nextToken();
                        if( !checkClassname(implementor) )
                            throw new RuntimeException("Invalid wildcard rule: Class not found '" + implementor + "': " + rule);
                        implementors.add(implementor);
                    }

                    return new WildcardRule(
                        rule,
                        expectedType,
                        (String[]) discriminators.toArray(new String[0]),
                        (String[]) implementors.toArray(new String[0])
                    );
                }
            }

            public WildcardRule(String rule, String expectedType, String[] discriminators, String[] implementors) {
                super(rule);
                expectedType_ = expectedType;
                discriminators_ = discriminators;
                implementors_ = implementors;
            }

            /**
             * Matches a request against this pattern and expands the implementor names. The text
             * covered by the first '*' met is captured once, taken from the expected type or else
             * from the first wildcard discriminator. Every later '*' must stand for that same
             * text. For rule a.*Dao[*]=b.*DaoImpl and request (a.UserDao, ["User"]): prefix "a.",
             * suffix "Dao", wildcard "User". The discriminator pattern then expands to "User",
             * which matches, and the implementor becomes b.UserDaoImpl.
             */
            public Object[] implementorsFor(Class expectedType, String[] discriminators) {
                // Any wildcard brought out by matching the expected types must be taken into account when the classes
                // are referenced.
                String wildcard = null;
                int index = -1;

                // The expected type must match.
                String expectedTypeName = expectedType.getName();
                // An expected type without '*' must match exactly. Otherwise the name must start
                // with the prefix and end with the suffix, and the text between them is captured.
                index = expectedType_.indexOf('*');
                if( index == -1 ) {
                    if( !expectedType_.equals(expectedTypeName) )
                        return null;
                } else {
                    String prefix = expectedType_.substring(0, index);
                    String suffix = expectedType_.substring(index + 1);
                    if( !expectedTypeName.startsWith(prefix) || !expectedTypeName.endsWith(suffix) )
                        return null;
                    wildcard = expectedTypeName.substring(prefix.length(), expectedTypeName.length() - suffix.length());
                }

                // Check that the discriminators match. The discriminators must follow the same wildcard pattern.
                int length = discriminators_.length;
                if( length != discriminators.length )
                    return null;
                for( int i = 0; i < length; i++ ) {
                    String d0 = discriminators_[i];
                    String d1 = discriminators[i];
                    // Discriminators are paired by position, as in static rules. A literal one
                    // must match exactly.
                    index = d0.indexOf('*');
                    if( index == -1 ) {
                        if( !Is.equal(d0, d1) )
                            return null;
                    } else {
                        String prefix = d0.substring(0, index);
                        String suffix = d0.substring(index + 1);

                        // Reached only when the expected type had no '*', so the first wildcard
                        // discriminator sets the captured text.
                        if( wildcard == null ) {
                            if( !d1.startsWith(prefix) || !d1.endsWith(suffix) )
                                return null;
                            wildcard = d1.substring(prefix.length(), d1.length() - suffix.length());
                        } else {
                            // Rebuilds the expected discriminator from the captured text instead
                            // of doing a second prefix/suffix match, so that all wildcards in the
                            // rule stand for the same text.
                            String r = prefix + wildcard + suffix;
                            if( !Is.equal(r, d1) )
                                return null;
                        }
                    }
                }

                // The rules match - except that the wildcard matching the object needs to be replaced in the implementors.
                int numImplementors = implementors_.length;
                String[] implementors = new String[numImplementors];
                for( int i = 0; i < numImplementors; i++ ) {
                    String implementor = implementors_[i];
                    index = implementor.indexOf('*');
                    if( index == -1 ) {
                        implementors[i] = implementor;
                    } else {
                        // Only the first '*' in an implementor name is replaced; the parser allows
                        // just one.
                        implementors[i] = implementor.substring(0, index) + wildcard + implementor.substring(index + 1);
                    }

                    // Lastly make sure that the class exists.
                    String classname = "/" + implementors[i].replace('.', '/') + EXTENSION;
                    // A missing expanded class counts as no match rather than an error, so the
                    // search goes on to later rules. A class that exists but cannot be assigned to
                    // the expected type still throws in createInstances.
                    if( Rule.class.getResource(classname) == null )
                        return null;
                }

                return createInstances(expectedType, implementors);
            }
        }


        /**
         * Orders rules so that RuleImplementorFinder tries the most specific first. Every static
         * rule comes before every wildcard rule. Among static rules, the longer rule string comes
         * first. Among wildcard rules, the one whose first '*' sits further right comes first,
         * e.g. "a.b.*=..." (index 4) before "a.*=..." (index 2). Lengths and indexes are measured
         * after whitespace removal. Ties return 0, and Arrays.sort on objects is stable, so tied
         * rules keep their input order.
         */
        private static class RuleComparator implements Comparator {
            public int compare(Object o1, Object o2) {
                Rule r1 = (Rule) o1;
                Rule r2 = (Rule) o2;
                if( r1 instanceof StaticRule ) {
                    if( r2 instanceof StaticRule ) {
                        // The rule with the longer definition wins.
                        return r2.rule_.length() - r1.rule_.length();
                    }
                    // All fully defined rules win.
                    return -1;
                }

                if( r2 instanceof StaticRule )
                    return 1;

                // The rule with the wildcard closest to the end wins.
                return r2.rule_.indexOf('*') - r1.rule_.indexOf('*');
            }
        }


        private Rule[] rules_;

        /**
         * Every rule is parsed here, so a malformed rule throws from the constructor rather than
         * at lookup.
         */
        public RuleImplementorFinder(String[] rules) {
            rules_ = new Rule[rules.length];
            for( int i = 0; i < rules.length; i++ )
                rules_[i] = Rule.valueOf(rules[i]);
            Arrays.sort(rules_, new RuleComparator());
        }

        public RuleImplementorFinder(Properties rules) {
            rules_ = new Rule[rules.size()];
            Iterator i = rules.entrySet().iterator();
            int index = 0;
            while( i.hasNext() ) {
                Map.Entry entry = (Map.Entry) i.next();
                // Each entry becomes "key=value". For example, key "x.Foo[y.Bar]" with value
                // "x.FooImpl" gives "x.Foo[y.Bar]=x.FooImpl". Ties in RuleComparator keep this
                // iteration order.
                String rule = entry.getKey() + "=" + entry.getValue();
                rules_[index++] = Rule.valueOf(rule);
            }
            Arrays.sort(rules_, new RuleComparator());
        }

        /**
         * The rules are already sorted, so the first rule that answers wins and later rules are
         * never tried. Each answer is a set of new instances; reuse comes only from the caching
         * finder.
         */
        public Object[] implementorsFor(Class expectedType, String[] discriminators) {
            for( int i = 0; i < rules_.length; i++ ) {
                Rule rule = rules_[i];
                Object[] implementors = rule.implementorsFor(expectedType, discriminators);
                if( implementors != null ) return implementors;
            }
            return null;
        }
    }


}
