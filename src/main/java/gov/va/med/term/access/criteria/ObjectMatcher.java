package gov.va.med.term.access.criteria;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class ObjectMatcher
        implements Criteria.Visitor, Criteria.Equal.Visitor, Criteria.NotEqual.Visitor, Criteria.LessThan.Visitor,
                Criteria.GreaterThan.Visitor, Criteria.LessThanOrEqual.Visitor, Criteria.GreaterThanOrEqual.Visitor,
                Criteria.And.Visitor, Criteria.Or.Visitor, Criteria.Not.Visitor, Criteria.Any.Visitor,
                Criteria.None.Visitor, Criteria.Like.Visitor, Criteria.EqualIgnoreCase.Visitor, Criteria.Soundex.Visitor, Criteria.OneOf.Visitor,
                Criteria.Null.Visitor, Criteria.ValidTime.Visitor {
    private Object object_ = null;
    private Class objectClass_ = null;

    /**
     * Constructs an ObjectMatcher with no subject.
     */
    private ObjectMatcher() {
    }

    /**
     * Constructs an ObjectMatcher for a single object.
     * 
     * @param o
     *            The object to be matched. The object is expected to be non-null.
     */
    private ObjectMatcher(Object o) {
        setObject(o);
    }

    /**
     * Set the object for which we are to test matches.
     * 
     * @param o
     *            The object to be matched. The object is expected to be non-null.
     */
    private void setObject(Object o) {
        object_ = o;
        // A null subject throws NullPointerException here. The class is read on every call because
        // the matchers below reuse one instance for subjects of different classes.
        objectClass_ = o.getClass();

        // Find the cache that stores the accessors for this class
        accessorCache_ = (Hashtable) classCache_.get(objectClass_);

        // If the cache was not found, insert a new one into the class cache
        if (accessorCache_ == null) {
            accessorCache_ = new Hashtable();
            classCache_.put(objectClass_, accessorCache_);
        }
    }

    /**
     * Tests the current object against the criteria.
     * 
     * @param criteria Non-null criteria-set used to test the object.
     * @return boolean True if the object satisfies the criteria; otherwise, false.
     */
    private boolean matches(Criteria criteria) {
        // Every visitor returns a Boolean, and only TRUE counts as a match.
        return criteria.apply(this, null).equals(Boolean.TRUE);
    }

    /**
     * Matches a single object against a set of criteria.
     * 
     * @param criteria Non-null criteria-set used to test the object.
     * @param object Non-null object tested against the criteria-set.
     * @return boolean True if-and-only-if the object satisfies the set of criteria; otherwise, false.
     */
    public static boolean matches(Criteria criteria, Object object) {
        return new ObjectMatcher(object).matches(criteria);
    }

    /**
     * Matches an array of objects against a set of criteria. Only objects that are true for all of the
     * criteria are matches to be true.
     * 
     * @param criteria Non-null criteria-set used to test the object.
     * @param objects Non-null array of subjects tested against the criteria-set.
     * @return boolean True if-and-only-if all the objects satisfy the set of criteria; otherwise, false.
     */
    public static boolean matches(Criteria criteria, Object objects[]) {
        ObjectMatcher matcher = new ObjectMatcher();

        // For each object in the array, populate the context.
        for (int i = objects.length; --i >= 0;) {
            matcher.setObject(objects[i]);

            // If the criteria-set does not match the object, the set is not a match.
            if (matcher.matches(criteria) == false) {
                return false;
            }

        }
        return true;
    }

    /**
     * Matches an enumeration of objects against a set of criteria. Only objects that are true for all of the
     * criteria are matches to be true.
     * 
     * @param criteria Non-null criteria-set used to test the object.
     * @param objects Non-null enumeration of subjects tested against the criteria-set.
     * @return boolean True if-and-only-if all the objects satisfy the set of criteria; otherwise, false.
     */
    public static boolean matches(Criteria criteria, Enumeration objects) {
        ObjectMatcher matcher = new ObjectMatcher();

        // For each object in the enumeration, populate the context.
        while (objects.hasMoreElements()) {
            matcher.setObject(objects.nextElement());

            // If the criteria-set does not match the object, the set is not a match.
            if (matcher.matches(criteria) == false) {
                return false;
            }

        }
        return true;
    }

    /**
     * Evaluates the criteria-set for each object in the enumeration and returns an enumeration of matching
     * objects.
     * 
     * @param criteria Non-null criteria-set used to test the object.
     * @param objects Non-null enumeration of objects tested against the criteria-set.
     * @return Enumeration All subjects that are true for the criteria-set.
     */
    public static Enumeration filter(Criteria criteria, Enumeration objects) {
        Vector result = new Vector();
        ObjectMatcher matcher = new ObjectMatcher();

        // For each object in the enumeration, populate the context.
        while (objects.hasMoreElements()) {
            matcher.setObject(objects.nextElement());

            // If the criteria-set matches the object, keep the object.
            if (matcher.matches(criteria)) {
                // Matching subjects keep their original order.
                result.addElement(matcher.object_);
            }

        }
        return result.elements();
    }

    /**
     * Evaluates the criteria-set for each object in the array and returns an array of subjects that match.
     * The result array has the same component type as the given array.
     * 
     * @param criteria Non-null criteria-set used to test the object.
     * @param objects Non-null array of subjects tested against the criteria-set.
     * @return Object[] All subjects that are true for the criteria-set.
     */
    public static Object[] filter(Criteria criteria, Object[] objects) {
        /*
         * Initialize a matcher without a subject, then set the matched subject to each element as it is
         * tested.
         */
        Vector vResult = new Vector();
        ObjectMatcher matcher = new ObjectMatcher();

        /*
         * Copy each matching object into the Vector. The results are then returned to the caller as an
         * array.
         */
        for (int i = -1, lim = objects.length; ++i < lim;) {
            matcher.setObject(objects[i]);

            // If the criteria-set matches the object, keep the object.
            if (matcher.matches(criteria)) {
                vResult.addElement(matcher.object_);
            }

        }

        // Copy the results into an array with the same component type as the original.
        Object result[] = (Object[]) Array.newInstance(objects.getClass().getComponentType(), vResult.size());
        vResult.copyInto(result);

        return result;
    }

    /**
     * Cache of accessor methods that we are finding by reflection.
     */
    private Hashtable accessorCache_;
    /**
     * Shared no-argument lists for reflective lookup and invocation.
     */
    static final Class[] emptyParameterList_ = new Class[0];
    static final Object[] emptyArgumentList_ = new Object[0];
    /**
     * Maps each Class to its own cache of attribute name to Accessor, keyed by the subject's
     * runtime class.
     */
    private final static Hashtable classCache_ = new Hashtable();

    /**
     * Implements a simple cache of maps from accessor names to accessor objects. The accessor object is an
     * attempt to map to classes that implement a method-field access pattern.
     * 
     * @param name The name of an accessor for the subject object.
     * @param objectClass The class to be searched for a suitable accessor.
     * @return Accessor used to access the data. No public methods, so not reusable apart from criteria
     *         processing.
     */
    protected Accessor accessorFor(String name, Class objectClass) {

        // If we are working with the current type, get the cache quickly
        if (objectClass_ == objectClass) {
            return accessorFor(name, objectClass, accessorCache_);
        }

        // Otherwise, we get work a wee bit harder.
        else {

            // First try to find an existing cache-type
            Hashtable cache = (Hashtable) classCache_.get(objectClass);

            // Didn't find it-- put a new one in.
            if (cache == null) {
                cache = new Hashtable();
                classCache_.put(objectClass, cache);
            }
            return accessorFor(name, objectClass, cache);
        }
    }

    private Accessor accessorFor(String name, Class objectClass, Hashtable cache) {
        // Get the cached accessor, if any
        Accessor accessor = (Accessor) cache.get(name);

        // If the accessor wasn't found, load the accessor by reflection.
        if (accessor == null) {

            Method method = null;

            /*
             * Try the attribute name as a method first, then fall back to the Java Bean 'get' syntax.
             */
            try {
                // Lookup order for "code": a public method code(), then getCode(), then a public
                // field code. The first one found wins.
                method = objectClass.getMethod(name, emptyParameterList_);
                accessor = new MethodAccessor(method);
            }

            // Failing that, try the old javabean ways.
            catch (NoSuchMethodException nsme) {
                try {
                    method = objectClass.getMethod("get" + Character.toUpperCase(name.charAt(0)) + name.substring(1),
                            emptyParameterList_);
                    accessor = new MethodAccessor(method);
                }

                // Last-ditch attempt, see if there's a public field.
                catch (NoSuchMethodException nsme2) {
                    try {
                        accessor = new FieldAccessor(objectClass.getField(name));
                    }
                    catch (NoSuchFieldException nsfe) {
                        throw new RuntimeException("No accessor for " + name + " in class " + objectClass.getName());
                    }
                }
            }

            cache.put(name, accessor);
        }

        return accessor;
    }

    /**
     * Find the value for the named attribute on the subject. Dotted names are followed link by link.
     * 
     * @param name Non-null string naming the attribute whose value is to be retrieved.
     * @return Object The value of the identified attribute
     * @throws RuntimeException Used to represent whatever reflection errors prevent reading the value
     */
    protected Object getAttributeValue(String name) {
        Object o = object_;
        int dot;

        // "a.b.c" reads a, then b on that value, then c on that. Each link is looked up in the
        // cache for the class of the value it is read from. A name that starts with a dot is not
        // split.
        while ((dot = name.indexOf('.')) > 0) {
            String link = name.substring(0, dot);
            name = name.substring(dot + 1);
            o = accessorFor(link, o.getClass()).access(o);
            // A null anywhere along the path makes the whole value null rather than throwing.
            if (o == null) {
                return null;
            }
        }

        return accessorFor(name, o.getClass()).access(o);
    }

    /**
     * Tests two values for equality, comparing numbers by their double values and strings by their string
     * forms.
     * 
     * @param a Generic object to be compared.
     * @param b Generic object to be compared.
     * @return boolean True if the values are considered equal.
     */
    private boolean equal(Object a, Object b) {
        if (a == b) {
            return true;
        }
        else if (a == null || b == null) {
            return false;
        }

        Class aClass = a.getClass();
        Class bClass = b.getClass();

        // If they are of the same runtime-type, just compare the Java object.
        if (aClass == bClass) {
            return a.equals(b);
        }

        boolean aIsNumeric = Number.class.isAssignableFrom(aClass);
        boolean bIsNumeric = Number.class.isAssignableFrom(bClass);

        /*
         * Different runtime-types, but those types fall into two general categories: numeric and non-numeric.
         * Test the numeric types first.
         */
        if (aIsNumeric && bIsNumeric) {
            double aDouble = ((Number) a).doubleValue();
            double bDouble = ((Number) b).doubleValue();
            return aDouble == bDouble;
        }

        /*
         * If either value is a String, compare the string forms. Otherwise the values are not considered
         * equal.
         */
        else if (aClass == String.class || bClass == String.class) {
            String aString = a.toString();
            String bString = b.toString();
            return aString.equals(bString);
        }
        else {
            return false;
        }
    }

    /**
     * Determine the relative ordering of two objects. Null sorts after any non-null value.
     * 
     * @param a Generic object to be compared.
     * @param b Generic object to be compared.
     * @return int Negative, zero or positive as a is less than, equal to or greater than b.
     */
    private int compare(Object a, Object b) {
        // Null sorts after any non-null value, and two nulls are equal.
        if (a == null) {
            return (b == null ? 0 : 1);
        }
        else if (b == null) {
            return (a == null ? 0 : -1);
        }

        // Do date comparisons directly, using the long value
        long difference = 0;

        // The type of a decides how b is read, so b must be of a compatible type or a
        // ClassCastException follows.
        if (Date.class.isAssignableFrom(a.getClass())) {
            difference = ((Date) a).getTime() - ((Date) b).getTime();
        }
        else if (Number.class.isAssignableFrom(a.getClass())) {
            double numericDifference = ((Number) a).doubleValue() - ((Number) b).doubleValue();
            // Only the sign of the double difference is kept, so fractions smaller than one still
            // order correctly.
            difference = numericDifference < 0 ? -1 : numericDifference > 0 ? 1 : 0;
        }
        else if (Boolean.class.isAssignableFrom(a.getClass())) {
            if (a.equals(b)) {
                difference = 0;
            }
            else if (a.equals(Boolean.FALSE)) {
                difference = -1;
            }
            else {
                difference = 1;
            }
        }
        else {

            // Otherwise fall back to the value class's own compareTo method.
            try {
                difference = ((Comparable) a).compareTo(b);
            }
            catch (Exception e) {
                // Values that are not Comparable, or whose compareTo rejects b, surface as
                // RuntimeException.
                throw new RuntimeException(e);
            }
        }

        // Always reduced to -1, 0 or 1.
        return (difference == 0 ? 0 : difference < 0 ? -1 : 1);
    }

    /**
     * Visitor that loops over criteria until one is false, in which case And.Visitor is false.
     */
    public Object visit(Criteria.And criteria, final Object context) {
        Enumeration e = criteria.elements();
        // An empty And is TRUE.
        Boolean result = Boolean.TRUE;

        // The identity test relies on terms returning Boolean.TRUE or Boolean.FALSE, as every
        // visitor here does. Evaluation stops at the first term that is not TRUE.
        while (result == Boolean.TRUE && e.hasMoreElements()) {
            result = (Boolean) ((Criteria) e.nextElement()).apply(this, context);
        }

        return result;
    }

    /**
     * Visitor that loops over criteria until one is true, in which case Or.Visitor returns true. False only
     * if no criteria term is true.
     */
    public Object visit(Criteria.Or criteria, final Object context) {
        Enumeration e = criteria.elements();

        // An empty Or is TRUE, not FALSE.
        if (e.hasMoreElements() == false) {
            return Boolean.TRUE;
        }

        while (e.hasMoreElements()) {
            Boolean termResult = (Boolean) ((Criteria) e.nextElement()).apply(this, context);
            // Identity test, as in And. Returns at the first TRUE term.
            if (termResult == Boolean.TRUE) {
                return termResult;
            }
        }

        return Boolean.FALSE;
    }

    /**
     * Simple negation visitor.
     */
    public Object visit(Criteria.Not criteria, final Object context) {
        return ((Boolean) criteria.element().apply(this, context)).booleanValue() ? Boolean.FALSE : Boolean.TRUE;
    }

    /**
     * Always true.
     */
    public Object visit(Criteria.Any criteria, final Object context) {
        return Boolean.TRUE;
    }

    /**
     * Always false.
     */
    public Object visit(Criteria.None criteria, final Object context) {
        return Boolean.FALSE;
    }

    /**
     * True if the the value of the named attribute is equal to the value of the operand
     */
    public Object visit(Criteria.Equal criteria, final Object context) {
        // The operand goes through equal(), so numeric and string coercion applies here.
        return equal(getAttributeValue(criteria.name()), criteria.value()) ? Boolean.TRUE : Boolean.FALSE;
    }

    /**
     * True if the value of the named attribute is not equal to the value of the operand.
     */
    public Object visit(Criteria.NotEqual criteria, final Object context) {
        return equal(getAttributeValue(criteria.name()), criteria.value()) ? Boolean.FALSE : Boolean.TRUE;
    }

    public Object visit(Criteria.LessThan criteria, final Object context) {
        return compare(getAttributeValue(criteria.name()), criteria.value()) < 0 ? Boolean.TRUE : Boolean.FALSE;
    }

    public Object visit(Criteria.GreaterThan criteria, final Object context) {
        return compare(getAttributeValue(criteria.name()), criteria.value()) > 0 ? Boolean.TRUE : Boolean.FALSE;
    }

    public Object visit(Criteria.LessThanOrEqual criteria, final Object context) {
        return compare(getAttributeValue(criteria.name()), criteria.value()) <= 0 ? Boolean.TRUE : Boolean.FALSE;
    }

    public Object visit(Criteria.GreaterThanOrEqual criteria, final Object context) {
        return compare(getAttributeValue(criteria.name()), criteria.value()) >= 0 ? Boolean.TRUE : Boolean.FALSE;
    }

    public Object visit(Criteria.Like criteria, final Object context) {
        // The attribute must be a String or null. Any other type throws ClassCastException.
        return criteria.match((String) getAttributeValue(criteria.name())) ? Boolean.TRUE : Boolean.FALSE;
    }
    
    public Object visit(Criteria.Soundex criteria, final Object context) {
        return criteria.match((String) getAttributeValue(criteria.name())) ? Boolean.TRUE : Boolean.FALSE;
    }

    public Object visit(Criteria.EqualIgnoreCase criteria, final Object context) {
        // A null attribute gives false, because equalsIgnoreCase(null) is false.
        return criteria.value().toString().equalsIgnoreCase((String) getAttributeValue(criteria.name())) ? Boolean.TRUE
                : Boolean.FALSE;
    }

    public Object visit(Criteria.Soundex criteria) {
        return criteria.match((String) getAttributeValue(criteria.name())) ? Boolean.TRUE : Boolean.FALSE;
    }

    /**
     * True if the value of the named attribute is in the collection values.
     */
    public Object visit(Criteria.OneOf criteria, final Object context) {
        // Each candidate is tested with equal(), so 5 matches "5". A null attribute matches a null
        // candidate. An empty set of values gives FALSE.
        Object value = getAttributeValue(criteria.name());
        Enumeration e = criteria.values();

        while (e.hasMoreElements()) {
            if (equal(value, e.nextElement())) {
                return Boolean.TRUE;
            }
        }

        return Boolean.FALSE;
    }

    /**
     * True if the value of the named attribute is null.
     */
    public Object visit(Criteria.Null criteria, final Object context) {
        // TRUE only when the attribute value is null, including a null part-way along a dotted
        // path.
        return equal(getAttributeValue(criteria.name()), null) ? Boolean.TRUE : Boolean.FALSE;
    }

  


    /**
     * True if any entry of the subject's "history" attribute matches the condition.
     */
    public Object visit(Criteria.ValidTime criteria, final Object context) {
        // The "history" attribute must be an Object[]. Each entry is tested by its own matcher, so
        // the condition's names refer to the entry, not to the subject.
        Object values[] = (Object[]) getAttributeValue("history");
        Criteria.And cond = criteria.condition();

        // TRUE if any entry matches. An empty history gives FALSE.
        for (int i = 0; i < values.length; i++) {
            Object v = values[i];
            if (matches(cond, v)) {
                return Boolean.TRUE;
            }
        }

        return Boolean.FALSE;
    }

    /**
     * Reads one attribute from a subject, through either a method or a public field.
     */
    private interface Accessor {
        Object access(Object o);
    }

    /**
     * Wraps a Field so that the Accessor interface can be used.
     */
    private class FieldAccessor implements Accessor {
        private Field field_;

        public FieldAccessor(Field f) {
            field_ = f;
        }

        /**
         * Returns the value of the corresponding field using reflection. Exceptions are unceremoniously
         * converted to RuntimeExceptions.
         */
        public Object access(Object o) {
            try {
                return field_.get(o);
            }
            catch (Exception e) {
                // Reflection failures, such as access or argument errors, become unchecked
                // exceptions.
                throw new RuntimeException(e);
            }

        }

    }

    /**
     * Wraps a Method so that the Accessor interface can be used.
     */
    private class MethodAccessor implements Accessor {
        private Method method_;

        public MethodAccessor(Method method) {
            method_ = method;
        }

        /**
         * Returns the object using reflection to retrieve the value of the corresponding method. Exceptions
         * are unceremoniously converted to RuntimeExceptions.
         */
        public Object access(Object o) {
            try {
                return method_.invoke(o, emptyArgumentList_);
            }
            catch (Exception e) {
                // Exceptions thrown by the getter itself also arrive here and are wrapped.
                throw new RuntimeException(e);
            }

        }

    }

}
