package gov.va.med.term.access.criteria;

import java.sql.Date;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Base class for criteria. Criteria is used to build selection logic.
 */
public abstract class Criteria
{
	/**
	 * Match everything
	 */
	public static Any ANY = new Any();

	/**
	 * Match nothing
	 */
	public static None NONE = new None();

	/**
	 * Constructor meant for sub classes only.
	 */
	protected Criteria()
	{
		super();
	}

	/**
	 * Apply the visitor to this criteria.
	 * 
	 * @param visitor
	 *            The visitor to apply.
	 * @param params
	 *            Optional params. May be null.
	 * @return Object The return produced by the visitor pattern implementation.
	 */
	public abstract Object apply(Visitor visitor, Object params);

	/**
	 * The base name of the default attribute compared in all comparisons
	 */
	private static final String DEFAULT_NAME = "value";

	/**
	 * Base class for visitors.
	 */
	public static interface Visitor
	{
	}

	/**
	 * Base class for comparisons.
	 */
	public static abstract class Comparison extends Criteria
	{
		/**
		 * The name of the attribute to compare.
		 */
		String name_ = DEFAULT_NAME;

		/**
		 * The value to be applied in the comparison.
		 */
		Object value_;

		/**
		 * Comparison constructor using the default attribute name.
		 * 
		 * @param value
		 *            The value to be applied in the comparison.
		 */
		protected Comparison(Object value)
		{
			super();
			// name_ keeps DEFAULT_NAME from its field initializer when this constructor is used.
			value_ = value;
		}

		/**
		 * Comparison constructor.
		 * 
		 * @param name
		 *            The name of the attribute to compare.
		 * @param value
		 *            The value to be applied in the comparison.
		 */
		protected Comparison(String name, Object value)
		{
			super();
			// A null name is stored as given and prints as "null".
			name_ = name;
			value_ = value;
		}

		/**
		 * Get the name.
		 * 
		 * @return String
		 */
		public String name()
		{
			return name_;
		}

		/**
		 * Get the value to be applied in the comparison.
		 * 
		 * @return Object
		 */
		public Object value()
		{
			return value_;
		}
	}

	/**
	 * Class to represent "equal" comparison.
	 */
	public static class Equal extends Comparison
	{
		/**
		 * Constructor when name is unimportant - a default name will be
		 * associated with the attribute
		 * 
		 * @param value
		 *            Object
		 */
		public Equal(Object value)
		{
			super(value);
		}

		/**
		 * Constructor
		 * 
		 * @param name
		 *            The name of the attribute to compare.
		 * @param value
		 *            To be compared with the attribute.
		 */
		public Equal(String name, Object value)
		{
			super(name, value);
		}

		/**
		 * Apply the visitor to this criteria.
		 * 
		 * @param visitor
		 *            The visitor to apply.
		 * @return Object The return produced by the visitor pattern
		 *         implementation.
		 */
		public Object apply(Criteria.Visitor visitor, Object params)
		{
			// A visitor that does not implement Equal.Visitor fails here with ClassCastException.
			// Every visitor must therefore implement the nested Visitor of each node type in the
			// tree it walks.
			return ((Criteria.Equal.Visitor) visitor).visit(this, params);
		}

		/**
		 * Diagnostic string for debugging.
		 * 
		 * @return String
		 */
		public String toString()
		{
			StringBuffer buf = new StringBuffer();
			buf.append(name());
			buf.append("==");
			// String.valueOf prints a null value as "null", so an Equal with a null value prints
			// like a Null criteria.
			buf.append(String.valueOf(value()));
			return buf.toString();
		}

		/**
		 * The callback visitor interface
		 */
		public static interface Visitor
		{
			public Object visit(Criteria.Equal item, Object params);
		}
	}

	/**
	 * Class to represent "not equal" comparison.
	 */
	public static class NotEqual extends Comparison
	{
		/**
		 * Constructor when name is unimportant - a default name will be
		 * associated with the attribute
		 * 
		 * @param value
		 *            Object
		 */
		public NotEqual(Object value)
		{
			super(value);
		}

		/**
		 * Constructor
		 * 
		 * @param name
		 *            The name of the attribute to compare.
		 * @param value
		 *            To be compared with the attribute.
		 */
		public NotEqual(String name, Object value)
		{
			super(name, value);
		}

		/**
		 * Apply the visitor to this criteria.
		 * 
		 * @param visitor
		 *            The visitor to apply.
		 * @return Object The return produced by the visitor pattern
		 *         implementation.
		 */
		public Object apply(Criteria.Visitor visitor, Object params)
		{
			return ((Criteria.NotEqual.Visitor) visitor).visit(this, params);
		}

		/**
		 * Diagnostic string for debugging.
		 * 
		 * @return String
		 */
		public String toString()
		{
			StringBuffer buf = new StringBuffer();
			buf.append(name());
			buf.append("!=");
			buf.append(String.valueOf(value()));
			return buf.toString();
		}

		/**
		 * The callback visitor interface
		 */
		public static interface Visitor
		{
			public Object visit(Criteria.NotEqual item, Object params);
		}
	}

	/**
	 * Class to represent a case-insensitive equals comparison.
	 */
	public static class EqualIgnoreCase extends Comparison
	{
		/**
		 * Constructor when name is unimportant - a default name will be
		 * associated with the attribute
		 * 
		 * @param value
		 *            To be compared with the attribute.
		 */
		public EqualIgnoreCase(String value)
		{
			super(value);
		}

		/**
		 * Constructor
		 * 
		 * @param name
		 *            The name of the attribute to compare.
		 * @param value
		 *            To be compared with the attribute.
		 */
		public EqualIgnoreCase(String name, String value)
		{
			super(name, value);
		}

		/**
		 * Apply the visitor to this criteria.
		 * 
		 * @param visitor
		 *            The visitor to apply.
		 * @return Object The return produced by the visitor pattern
		 *         implementation.
		 */
		public Object apply(Criteria.Visitor visitor, Object params)
		{
			return ((Criteria.EqualIgnoreCase.Visitor) visitor).visit(this,
					params);
		}

		/**
		 * Diagnostic string for debugging.
		 * 
		 * @return String
		 */
		public String toString()
		{
			StringBuffer buf = new StringBuffer();
			buf.append(name());
			buf.append(" equalIgnoreCase(");
			buf.append(String.valueOf(value()));
			buf.append(")");
			return buf.toString();
		}

		/**
		 * The callback visitor interface
		 */
		public static interface Visitor
		{
			public Object visit(Criteria.EqualIgnoreCase item, Object params);
		}
	}

	/**
	 * Class to represent "greater than" comparison.
	 */
	public static class GreaterThan extends Comparison
	{
		/**
		 * Constructor when name is unimportant - a default name will be
		 * associated with the attribute
		 * 
		 * @param value
		 *            Object
		 */
		public GreaterThan(Object value)
		{
			super(value);
		}

		/**
		 * Constructor
		 * 
		 * @param name
		 *            The name of the attribute to compare.
		 * @param value
		 *            To be compared with the attribute.
		 */
		public GreaterThan(String name, Object value)
		{
			super(name, value);
		}

		/**
		 * Apply the visitor to this criteria.
		 * 
		 * @param visitor
		 *            The visitor to apply.
		 * @return Object The return produced by the visitor pattern
		 *         implementation.
		 */
		public Object apply(Criteria.Visitor visitor, Object params)
		{
			return ((Criteria.GreaterThan.Visitor) visitor).visit(this, params);
		}

		/**
		 * Diagnostic string for debugging.
		 * 
		 * @return String
		 */
		public String toString()
		{
			StringBuffer buf = new StringBuffer();
			buf.append(name());
			buf.append(">");
			buf.append(String.valueOf(value()));
			return buf.toString();
		}

		/**
		 * The callback visitor interface
		 */
		public static interface Visitor
		{
			public Object visit(Criteria.GreaterThan item, Object params);
		}
	}

	/**
	 * Class to represent "greater or equal" comparison.
	 */
	public static class GreaterThanOrEqual extends Comparison
	{
		/**
		 * Constructor when name is unimportant - a default name will be
		 * associated with the attribute
		 * 
		 * @param value
		 *            Object
		 */
		public GreaterThanOrEqual(Object value)
		{
			super(value);
		}

		/**
		 * Constructor
		 * 
		 * @param name
		 *            The name of the attribute to compare.
		 * @param value
		 *            To be compared with the attribute.
		 */
		public GreaterThanOrEqual(String name, Object value)
		{
			super(name, value);
		}

		/**
		 * Apply the visitor to this criteria.
		 * 
		 * @param visitor
		 *            The visitor to apply.
		 * @return Object The return produced by the visitor pattern
		 *         implementation.
		 */
		public Object apply(Criteria.Visitor visitor, Object params)
		{
			return ((Criteria.GreaterThanOrEqual.Visitor) visitor).visit(this,
					params);
		}

		/**
		 * Diagnostic string for debugging.
		 * 
		 * @return String
		 */
		public String toString()
		{
			StringBuffer buf = new StringBuffer();
			buf.append(name());
			buf.append(">=");
			buf.append(String.valueOf(value()));
			return buf.toString();
		}

		/**
		 * The callback visitor interface
		 */
		public static interface Visitor
		{
			public Object visit(Criteria.GreaterThanOrEqual item, Object params);
		}
	}

	/**
	 * Criteria for selecting items known to be less-than-or-equal to a given
	 * value
	 */
	public static class LessThanOrEqual extends Comparison
	{
		public LessThanOrEqual(Object value)
		{
			super(value);
		}

		/**
		 * Constructor
		 * 
		 * @param name
		 *            The name of the attribute to compare.
		 * @param value
		 *            To be compared with the attribute.
		 */
		public LessThanOrEqual(String name, Object value)
		{
			super(name, value);
		}

		/**
		 * Apply the visitor to this criteria.
		 * 
		 * @param visitor
		 *            The visitor to apply.
		 * @return Object The return produced by the visitor pattern
		 *         implementation.
		 */
		public Object apply(Criteria.Visitor visitor, Object params)
		{
			return ((Criteria.LessThanOrEqual.Visitor) visitor).visit(this,
					params);
		}

		/**
		 * Diagnostic string for debugging.
		 * 
		 * @return String
		 */
		public String toString()
		{
			StringBuffer buf = new StringBuffer();
			buf.append(name());
			buf.append("<=");
			buf.append(String.valueOf(value()));
			return buf.toString();
		}

		/**
		 * The callback visitor interface
		 */
		public static interface Visitor
		{
			public Object visit(Criteria.LessThanOrEqual item, Object params);
		}
	}

	/**
	 * Class to represent "less than" comparison.
	 */
	public static class LessThan extends Comparison
	{
		/**
		 * Constructor when name is unimportant - a default name will be
		 * associated with the attribute
		 * 
		 * @param value
		 *            Object
		 */
		public LessThan(Object value)
		{
			super(value);
		}

		/**
		 * Constructor
		 * 
		 * @param name
		 *            The name of the attribute to compare.
		 * @param value
		 *            To be compared with the attribute.
		 */
		public LessThan(String name, Object value)
		{
			super(name, value);
		}

		/**
		 * Apply the visitor to this criteria.
		 * 
		 * @param visitor
		 *            The visitor to apply.
		 * @return Object The return produced by the visitor pattern
		 *         implementation.
		 */
		public Object apply(Criteria.Visitor visitor, Object params)
		{
			return ((Criteria.LessThan.Visitor) visitor).visit(this, params);
		}

		/**
		 * Diagnostic string for debugging.
		 * 
		 * @return String
		 */
		public String toString()
		{
			StringBuffer buf = new StringBuffer();
			buf.append(name());
			buf.append("<");
			buf.append(String.valueOf(value()));
			return buf.toString();
		}

		/**
		 * The callback visitor interface
		 */
		public static interface Visitor
		{
			public Object visit(Criteria.LessThan item, Object params);
		}
	}

	/**
	 * Base class for criteria elements comprised of a collection of criteria
	 * elements to be related via a logical operator.
	 */
	public static abstract class Logical extends Criteria
	{
		/**
		 * Create a criteria.
		 */
		protected Logical()
		{
			super();
		}

		/**
		 * Create a criteria.
		 */
		protected Logical(Criteria[] criteria)
		{
			super();
			// criteria_ is set by its field initializer before this body runs, even though it is
			// declared at the end of the class.
			add(criteria);
		}

		/**
		 * Create a criteria.
		 */
		protected Logical(Vector criteria)
		{
			super();
			add(criteria);
		}

		/**
		 * Create a criteria.
		 */
		protected Logical(Criteria one, Criteria two)
		{
			super();
			add(one);
			add(two);
		}

		/**
		 * Create a criteria.
		 */
		protected Logical(Criteria one, Criteria two, Criteria three)
		{
			super();
			add(one);
			add(two);
			add(three);
		}

		/**
		 * Create a criteria.
		 */
		protected Logical(Criteria one, Criteria two, Criteria three,
				Criteria four)
		{
			super();
			add(one);
			add(two);
			add(three);
			add(four);
		}

		/**
		 * Add a criteria.
		 * 
		 * @param criteria
		 *            The criteria to be added.
		 */
		public void add(Criteria criteria)
		{
			// Entries are kept in the order added. Nulls and duplicates are stored as given, and a
			// null entry makes toString of And or Or throw.
			criteria_.addElement(criteria);
		}

		/**
		 * Add an array of criteria.
		 * 
		 * @param criteria
		 *            The criteria to be added.
		 */
		public void add(Criteria[] criteria)
		{
			int i = -1;
			// A null array throws NullPointerException. Element references are copied, so later
			// changes to the array do not affect this node.
			while (++i < criteria.length)
			{
				criteria_.addElement(criteria[i]);
			}
		}

		/**
		 * Add a vector of criteria.
		 * 
		 * @param criteria
		 *            The criteria to be added.
		 */
		public void add(Vector criteria)
		{
			int i = -1;
			while (++i < criteria.size())
			{
				// Elements are copied without a type check. A non-Criteria element only shows up
				// when a caller casts it.
				criteria_.addElement(criteria.elementAt(i));
			}
		}

		/**
		 * Get enumeration of the criteria elements.
		 * 
		 * @return Enumeration
		 */
		public Enumeration elements()
		{
			// Enumerates the internal Vector directly, in insertion order.
			return criteria_.elements();
		}

		/**
		 * Get number of criteria elements.
		 * 
		 * @return int
		 */
		public int size()
		{
			return criteria_.size();
		}

		private Vector criteria_ = new Vector();
	}

	/**
	 * Class representing an "and" collection of criteria.
	 */
	public static class And extends Logical
	{
		/**
		 * Create a criteria.
		 */
		public And()
		{
			super();
		}

		/**
		 * Create a criteria.
		 */
		public And(Criteria[] criteria)
		{
			super(criteria);
		}

		/**
		 * Create a criteria.
		 */
		public And(Vector criteria)
		{
			super(criteria);
		}

		/**
		 * Create a criteria.
		 */
		public And(Criteria one, Criteria two)
		{
			super(one, two);
		}

		/**
		 * Create a criteria.
		 */
		public And(Criteria one, Criteria two, Criteria three)
		{
			super(one, two, three);
		}

		/**
		 * Create a criteria.
		 */
		public And(Criteria one, Criteria two, Criteria three, Criteria four)
		{
			super(one, two, three, four);
		}

		/**
		 * Apply the visitor to this criteria.
		 * 
		 * @param visitor
		 *            The visitor to apply.
		 * @return Object The return produced by the visitor pattern
		 *         implementation.
		 */
		public Object apply(Criteria.Visitor visitor, Object params)
		{
			return ((Criteria.And.Visitor) visitor).visit(this, params);
		}

		/**
		 * Diagnostic string for debugging.
		 * 
		 * @return String
		 */
		public String toString()
		{
			StringBuffer buf = new StringBuffer();
			// An empty And prints "()". Entries are joined by " and " with no separator before the
			// first.
			buf.append('(');
			boolean firstTime = true;
			Enumeration e = elements();
			while (e.hasMoreElements())
			{
				if (!firstTime)
				{
					buf.append(" and ");
				} else
				{
					firstTime = false;
				}
				buf.append(e.nextElement().toString());
			}
			buf.append(')');
			return buf.toString();
		}

		/**
		 * The callback visitor interface
		 */
		public static interface Visitor
		{
			public Object visit(Criteria.And item, Object params);
		}
	}

	/**
	 * Class representing an "or" collection of criteria.
	 */
	public static class Or extends Logical
	{
		/**
		 * Create a criteria.
		 */
		public Or()
		{
			super();
		}

		/**
		 * Create a criteria.
		 */
		public Or(Criteria[] criteria)
		{
			super(criteria);
		}

		/**
		 * Create a criteria.
		 */
		public Or(Vector criteria)
		{
			super(criteria);
		}

		/**
		 * Create a criteria.
		 */
		public Or(Criteria one, Criteria two)
		{
			super(one, two);
		}

		/**
		 * Create a criteria.
		 */
		public Or(Criteria one, Criteria two, Criteria three)
		{
			super(one, two, three);
		}

		/**
		 * Create a criteria.
		 */
		public Or(Criteria one, Criteria two, Criteria three, Criteria four)
		{
			super(one, two, three, four);
		}

		/**
		 * Apply the visitor to this criteria.
		 * 
		 * @param visitor
		 *            The visitor to apply.
		 * @return Object The return produced by the visitor pattern
		 *         implementation.
		 */
		public Object apply(Criteria.Visitor visitor, Object params)
		{
			return ((Criteria.Or.Visitor) visitor).visit(this, params);
		}

		/**
		 * Diagnostic string for debugging.
		 * 
		 * @return String
		 */
		public String toString()
		{
			StringBuffer buf = new StringBuffer();
			// An empty Or prints "()". Entries are joined by " OR ".
			buf.append('(');
			boolean firstTime = true;
			Enumeration e = elements();
			while (e.hasMoreElements())
			{
				if (!firstTime)
				{
					buf.append(' ');
					buf.append("OR");
					buf.append(' ');
				} else
				{
					firstTime = false;
				}
				buf.append(e.nextElement().toString());
			}
			buf.append(')');
			return buf.toString();
		}

		/**
		 * The callback visitor interface
		 */
		public static interface Visitor
		{
			public Object visit(Criteria.Or item, Object params);
		}
	}

	/**
	 * Represents the logical "not" of a criteria.
	 */
	public static class Not extends Criteria
	{
		/**
		 * Create a criteria.
		 * 
		 * @param criteriaElement
		 *            The criteria element for the "not" to apply to.
		 */
		public Not(Criteria criteriaElement)
		{
			super();
			criteria_ = criteriaElement;
		}

		/**
		 * Get the element for the "not" to apply to.
		 * 
		 * @return Criteria
		 */
		public Criteria element()
		{
			return criteria_;
		}

		/**
		 * Apply the visitor to this criteria.
		 * 
		 * @param visitor
		 *            The visitor to apply.
		 * @return Object The return produced by the visitor pattern
		 *         implementation.
		 */
		public Object apply(Criteria.Visitor visitor, Object params)
		{
			return ((Criteria.Not.Visitor) visitor).visit(this, params);
		}

		/**
		 * Diagnostic string for debugging.
		 * 
		 * @return String
		 */
		public String toString()
		{
			StringBuffer buf = new StringBuffer();
			buf.append("not(");
			// A null element prints as "not(null)".
			buf.append(element());
			buf.append(")");
			return buf.toString();
		}

		private Criteria criteria_;

		/**
		 * The callback visitor interface
		 */
		public static interface Visitor
		{
			public Object visit(Criteria.Not item, Object params);
		}
	}

	/**
	 * Class to represent "is null" comparison for testing "null-ness" of a
	 * column value.
	 */
	public static class Null extends Criteria
	{
		/**
		 * Constructor when name is unimportant - a default name will be
		 * associated with the attribute
		 */
		public Null()
		{
			// Uses DEFAULT_NAME, the same default as the comparisons.
			this(DEFAULT_NAME);
		}

		/**
		 * Constructor
		 * 
		 * @param name
		 *            The name of the attribute to test.
		 */
		public Null(String name)
		{
			super();
			name_ = name;
		}

		/**
		 * Apply the visitor to this criteria.
		 * 
		 * @param visitor
		 *            The visitor to apply.
		 * @return Object The return produced by the visitor pattern
		 *         implementation.
		 */
		public Object apply(Criteria.Visitor visitor, Object params)
		{
			return ((Criteria.Null.Visitor) visitor).visit(this, params);
		}

		/**
		 * Get the name.
		 * 
		 * @return String
		 */
		public String name()
		{
			return name_;
		}

		/**
		 * Diagnostic string for debugging.
		 * 
		 * @return String
		 */
		public String toString()
		{
			StringBuffer buf = new StringBuffer();
			buf.append(name());
			buf.append("==null");
			return buf.toString();
		}

		private String name_;

		/**
		 * The callback visitor interface
		 */
		public static interface Visitor
		{
			public Object visit(Criteria.Null item, Object params);
		}
	}

	/**
	 * Class to represent "one-of" comparison for a list of values.
	 */
	public static class OneOf extends Criteria
	{
		/**
		 * Constructor when name is unimportant - a default name will be
		 * associated with the attribute
		 */
		public OneOf()
		{
			this(DEFAULT_NAME);
		}

		/**
		 * Constructor when name is unimportant - a default name will be
		 * associated with the attribute
		 * 
		 * @param values
		 *            Object[]
		 */
		public OneOf(Object[] values)
		{
			this(DEFAULT_NAME, values);
		}

		/**
		 * Constructor when name is unimportant - a default name will be
		 * associated with the attribute
		 * 
		 * @param values
		 *            Vector
		 */
		public OneOf(Vector values)
		{
			this(DEFAULT_NAME, values);
		}

		public OneOf(String name)
		{
			super();
			name_ = name;
		}

		public OneOf(String name, Object[] values)
		{
			// this(name) sets the name before the values are added.
			this(name);
			add(values);
		}

		public OneOf(String name, Vector values)
		{
			this(name);
			add(values);
		}

		/**
		 * Apply the visitor to this criteria.
		 * 
		 * @param visitor
		 *            The visitor to apply.
		 * @return Object The return produced by the visitor pattern
		 *         implementation.
		 */
		public Object apply(Criteria.Visitor visitor, Object params)
		{
			return ((Criteria.OneOf.Visitor) visitor).visit(this, params);
		}

		/**
		 * Get the name.
		 * 
		 * @return String
		 */
		public String name()
		{
			return name_;
		}

		/**
		 * Get the values.
		 * 
		 * @return Enumeration
		 */
		public Enumeration values()
		{
			return values_.elements();
		}

		/**
		 * Add a value.
		 * 
		 * @param value
		 *            An Object to be added.
		 */
		public void add(Object value)
		{
			// Values are kept in insertion order, including nulls and duplicates.
			values_.addElement(value);
		}

		/**
		 * Add an array of values.
		 * 
		 * @param values
		 *            An Object[] to be added.
		 */
		public void add(Object[] values)
		{
			int i = -1;
			while (++i < values.length)
			{
				values_.addElement(values[i]);
			}
		}

		/**
		 * Add a vector of values.
		 * 
		 * @param values
		 *            A Vector to be added.
		 */
		public void add(Vector values)
		{
			int i = -1;
			while (++i < values.size())
			{
				values_.addElement(values.elementAt(i));
			}
		}

		/**
		 * Get the number of values.
		 * 
		 * @return int
		 */
		public int size()
		{
			return values_.size();
		}

		/**
		 * Diagnostic string for debugging.
		 * 
		 * @return String
		 */
		public String toString()
		{
			StringBuffer buf = new StringBuffer();
			buf.append(name());
			buf.append(" oneOf(");
			String comma = "";
			Enumeration e = values();
			while (e.hasMoreElements())
			{
				buf.append(comma);
				buf.append("'");
				// Each value is quoted and comma-separated, e.g. code oneOf('A','B'). A null
				// prints as 'null'.
				buf.append(String.valueOf(e.nextElement()));
				buf.append("'");
				comma = ",";
			}
			buf.append(")");
			return buf.toString();
		}

		private String name_;

		private Vector values_ = new Vector();

		/**
		 * The callback visitor interface
		 */
		public static interface Visitor
		{
			public Object visit(Criteria.OneOf item, Object params);
		}
	}

	/**
	 * Class to represent "between" comparison used to determine if a column
	 * value is within the range between two values.
	 */
	public static class InRange extends Criteria
	{
		/**
		 * Create an "in range" criteria - both ends are part of range.
		 * 
		 * @param name
		 *            Criteria attribute name
		 * @param low
		 *            Lower bound
		 * @param high
		 *            Upper bound
		 */
		public InRange(String name, Object low, Object high)
		{
			// The three-argument form includes both bounds.
			this(name, low, high, false);
		}

		/**
		 * Create an "in range" criteria - with optional exclusion.
		 * 
		 * @param name
		 *            Criteria attribute name
		 * @param low
		 *            Lower bound
		 * @param high
		 *            Upper bound
		 * @param exclusive
		 *            Whether the bounds are excluded from the range
		 */
		public InRange(String name, Object low, Object high, boolean exclusive)
		{
			super();
			name_ = name;
			lower_ = low;
			upper_ = high;
			// exclusive applies to both bounds at once. Neither constructor can exclude only one
			// end.
			exclusive_ = exclusive;
		}

		/**
		 * Create an "in range" criteria with default name - both ends are part
		 * of range.
		 * 
		 * @param low
		 *            Lower bound
		 * @param high
		 *            Upper bound
		 */
		public InRange(Object low, Object high)
		{
			this(DEFAULT_NAME, low, high, false);
		}

		/**
		 * Create an "in range" criteria with default name - with optional
		 * exclusion
		 * 
		 * @param low
		 *            Lower bound
		 * @param high
		 *            Upper bound
		 * @param exclusive
		 *            Whether the bounds are excluded from the range
		 */
		public InRange(Object low, Object high, boolean exclusive)
		{
			this(DEFAULT_NAME, low, high, exclusive);
		}

		/**
		 * Apply the visitor to this criteria.
		 * 
		 * @param visitor
		 *            The visitor to apply.
		 * @return Object The return produced by the visitor pattern
		 *         implementation.
		 */
		public Object apply(Criteria.Visitor visitor, Object params)
		{
			return ((Criteria.InRange.Visitor) visitor).visit(this, params);
		}

		/**
		 * Get the attribute name
		 * 
		 * @return String
		 */
		public String name()
		{
			return name_;
		}

		/**
		 * Get the lower range
		 * 
		 * @return Object
		 */
		public Object lower()
		{
			return lower_;
		}

		/**
		 * Get the upper range
		 * 
		 * @return Object
		 */
		public Object upper()
		{
			return upper_;
		}

		/**
		 * Is this match exclusive
		 * 
		 * @return boolean
		 */
		public boolean isExclusive()
		{
			return exclusive_;
		}

		/**
		 * Diagnostic string for debugging.
		 * 
		 * @return String
		 */
		public String toString()
		{
			StringBuffer buf = new StringBuffer();
			String op = exclusive_ ? "<" : "<=";
			// Prints "low <= name <= high", or uses "<" when exclusive. A null bound throws
			// NullPointerException here.
			buf.append(lower_.toString());
			buf.append(" ");
			buf.append(op);
			buf.append(" ");
			buf.append(name());
			buf.append(" ");
			buf.append(op);
			buf.append(" ");
			buf.append(upper_.toString());
			return buf.toString();
		}

		private String name_;

		private Object lower_;

		private Object upper_;

		private boolean exclusive_;

		/**
		 * The callback visitor interface
		 */
		public static interface Visitor
		{
			public Object visit(Criteria.InRange item, Object params);
		}
	}

	/**
	 * Class to represent "ends with" comparison.
	 */
	public static class EndsWith extends Comparison
	{
		/**
		 * Constructor (case-sensitive) when name is unimportant - a default
		 * name will be associated with the attribute
		 * 
		 * @param pattern
		 *            String
		 */
		public EndsWith(String pattern)
		{
			super(pattern);
			ignoreCase_ = false;
		}

		/**
		 * Constructor when name is unimportant - a default name will be
		 * associated with the attribute
		 * 
		 * @param pattern
		 *            String
		 * @param ignoreCase
		 *            boolean
		 */
		public EndsWith(String pattern, boolean ignoreCase)
		{
			// With ignoreCase the suffix is stored upper-cased, so match() only needs to
			// upper-case the candidate.
			super(ignoreCase ? pattern.toUpperCase() : pattern);
			ignoreCase_ = ignoreCase;
		}

		/**
		 * Constructor (case-sensitive)
		 * 
		 * @param name
		 *            The name of the attribute to compare.
		 * @param pattern
		 *            The suffix to look for.
		 */
		public EndsWith(String name, String pattern)
		{
			super(name, pattern);
			ignoreCase_ = false;
		}

		/**
		 * Constructor
		 * 
		 * @param name
		 *            The name of the attribute to compare.
		 * @param pattern
		 *            The suffix to look for.
		 * @param ignoreCase
		 *            Whether to ignore case.
		 */
		public EndsWith(String name, String pattern, boolean ignoreCase)
		{
			/*
			 * When ignoring case, the stored value is the upper-cased suffix.
			 */
			super(name, ignoreCase ? pattern.toUpperCase() : pattern);
			ignoreCase_ = ignoreCase;
		}

		/**
		 * Apply the visitor to this criteria.
		 * 
		 * @param visitor
		 *            The visitor to apply.
		 * @return Object The return produced by the visitor pattern
		 *         implementation.
		 */
		public Object apply(Criteria.Visitor visitor, Object params)
		{
			return ((Criteria.EndsWith.Visitor) visitor).visit(this, params);
		}

		/**
		 * Whether to ignore case when comparing the value to the elements.
		 * 
		 * @return boolean
		 */
		public boolean ignoreCase()
		{
			return ignoreCase_;
		}

		/**
		 * Whether or not a given value matches this criteria.
		 * 
		 * @param value
		 *            String to be tested
		 * @return boolean
		 */
		public boolean match(String value)
		{
			// value() holds the upper-cased suffix when ignoreCase_ is set.
			return match(value, value().toString(), ignoreCase_);
		}

		/**
		 * Whether or not a given value matches a given criteria.
		 * 
		 * @param value
		 *            String to be tested
		 * @param suffix
		 *            The criteria suffix
		 * @return boolean
		 */
		public static boolean match(String value, String suffix)
		{
			return match(value, suffix, false);
		}

		/**
		 * Whether or not a given value matches a given criteria.
		 * 
		 * @param value
		 *            String to be tested
		 * @param suffix
		 *            The criteria suffix
		 * @param ignoreCase
		 *            Whether to ignore case when comparing value to suffix
		 * @return boolean
		 */
		public static boolean match(String value, String suffix,
				boolean ignoreCase)
		{
			// Only value is upper-cased. With ignoreCase the suffix must already be upper-case, as
			// the constructors store it, so match("xAB", "ab", true) is false.
			return ignoreCase ? value.toUpperCase().endsWith(suffix) : value
					.endsWith(suffix);
		}

		/**
		 * Diagnostic string for debugging.
		 * 
		 * @return String
		 */
		public String toString()
		{
			StringBuffer buf = new StringBuffer();
			buf.append(name());
			buf.append(" ends with ");
			buf.append(value());
			return buf.toString();
		}

		private boolean ignoreCase_;

		/**
		 * The callback visitor interface
		 */
		public static interface Visitor
		{
			public Object visit(Criteria.EndsWith item, Object params);
		}
	}

	/**
	 * Class to represent "like" comparison.
	 */
	public static class Like extends Comparison
	{
		/**
		 * Constructor (case-sensitive) when name is unimportant - a default
		 * name will be associated with the attribute
		 * 
		 * @param pattern
		 *            String
		 */
		public Like(String pattern)
		{
			super(pattern);
			// A null pattern throws here. The char array is kept so match() does not convert the
			// pattern on every call, while value() keeps the text for toString.
			charPattern_ = pattern.toCharArray();
			ignoreCase_ = false;
		}

		/**
		 * Constructor when name is unimportant - a default name will be
		 * associated with the attribute
		 * 
		 * @param pattern
		 *            String
		 * @param ignoreCase
		 *            boolean
		 */
		public Like(String pattern, boolean ignoreCase)
		{
			super(pattern);
			charPattern_ = pattern.toCharArray();
			ignoreCase_ = ignoreCase;
		}

		/**
		 * Constructor (case-sensitive)
		 * 
		 * @param name
		 *            The name of the attribute to compare.
		 * @param pattern
		 *            The pattern to match.
		 */
		public Like(String name, String pattern)
		{
			super(name, pattern);
			charPattern_ = pattern.toCharArray();
			ignoreCase_ = false;
		}

		/**
		 * Constructor
		 * 
		 * @param name
		 *            The name of the attribute to compare.
		 * @param pattern
		 *            The pattern to match.
		 * @param ignoreCase
		 *            Whether to ignore case.
		 */
		public Like(String name, String pattern, boolean ignoreCase)
		{
			super(name, pattern);
			charPattern_ = pattern.toCharArray();
			ignoreCase_ = ignoreCase;
		}

		/**
		 * Apply the visitor to this criteria.
		 * 
		 * @param visitor
		 *            The visitor to apply.
		 * @return Object The return produced by the visitor pattern
		 *         implementation.
		 */
		public Object apply(Criteria.Visitor visitor, Object params)
		{
			return ((Criteria.Like.Visitor) visitor).visit(this, params);
		}

		/**
		 * Whether to ignore case when comparing the value to the elements.
		 * 
		 * @return boolean
		 */
		public boolean ignoreCase()
		{
			return ignoreCase_;
		}

		/**
		 * Whether or not a given value matches this criteria.
		 * 
		 * @param value
		 *            String to be tested
		 * @return boolean
		 */
		public boolean match(String value)
		{
			// Uses the char array cached at construction. A null value throws
			// NullPointerException.
			return match_(value.toCharArray(), 0, charPattern_, 0, ignoreCase_);
		}

		/**
		 * Whether or not a given value matches a given criteria.
		 * 
		 * @param value
		 *            Candidate
		 * @param pattern
		 *            The pattern
		 * @return boolean
		 */
		public static boolean match(String value, String pattern)
		{
			return match_(value.toCharArray(), 0, pattern.toCharArray(), 0,
					false);
		}

		/**
		 * Whether or not a given value matches a given criteria.
		 * 
		 * @param value
		 *            Candidate
		 * @param pattern
		 *            The pattern
		 * @param ignoreCase
		 *            boolean
		 * @return boolean
		 */
		public static boolean match(String value, String pattern,
				boolean ignoreCase)
		{
			return match_(value.toCharArray(), 0, pattern.toCharArray(), 0,
					ignoreCase);
		}

		/**
		 * Do a match.
		 */
		private static boolean match_(char[] string, int iString,
				char[] pattern, int iPattern, boolean ignoreCase)
		{
			// Wildcard matcher over char arrays: '?' consumes exactly one character, '*' any run
			// including none, and a backslash makes the next '?', '*' or backslash literal. The
			// loop handles plain characters, and recursion explores the alternatives that '?' and
			// '*' open up. For example "abc" against "a*c": 'a' matches, the '*' first tries "c"
			// against "bc" and fails, then skips 'b', and "*c" against "c" succeeds.
			while (iString < string.length && iPattern < pattern.length)
			{
				char cPattern = pattern[iPattern];
				boolean matched;
				switch (cPattern)
				{
				case '?':
					// The recursive call decides the rest of the match, so the loop never resumes
					// after a '?'. A '?' is only reached while a string character remains, so it
					// never matches an empty tail.
					return match_(string, iString + 1, pattern,
							iPattern + 1, ignoreCase);
					/* Process escapes if we need to. */
				case '\\':
					// An escape is only legal before '?', '*' or another backslash; a trailing
					// backslash or any other follower throws. The check runs only when matching
					// reaches the escape, so a malformed pattern returns false instead of throwing
					// when an earlier character already failed.
					iPattern++;
					if (iPattern == pattern.length
							|| pattern[iPattern] != '?'
							&& pattern[iPattern] != '*'
							&& pattern[iPattern] != '\\')
					{
						throw new RuntimeException(
								"Escape character must be followed by ?, *, or another escape character");
					}
					// cPattern now holds the escaped character, and control falls into the default
					// case, which compares it as an ordinary literal.
					cPattern = pattern[iPattern];
					/*
					 * If we got here, we'll drop down into the default case.
					 */
				default:
					// With ignoreCase, both characters go through Character.toUpperCase before
					// comparing. The stored pattern is not upper-cased, unlike in StartsWith and
					// EndsWith.
					matched = cPattern == string[iString]
							|| ignoreCase
							&& Character.toUpperCase(cPattern) == Character
									.toUpperCase(string[iString]);
					if (!matched)
					{
						return false;
					}
					iString++;
					iPattern++;
					break;
				case '*':
					/* Try matching the remainder of the pattern in order
					 * and after each remaining character. Check both options.
					 */
					if (iPattern == pattern.length - 1)
					{
						// A '*' that ends the pattern matches whatever remains, including nothing,
						// so no further search is needed.
						return true;
					}
					// First let the '*' match nothing. Only if that fails is one string character
					// consumed and the same '*' tried again.
					if (match_(string, iString, pattern, iPattern + 1,
							ignoreCase))
					{
						return true;
					}
					return match_(string, iString + 1, pattern, iPattern,
							ignoreCase);
				}
			}
			/*
			 * If we got here, the pattern and / or the string is exhausted.
			 */
			if (iPattern == pattern.length)
			{
				// Pattern used up: succeed only if the string is used up too, so "abc" against
				// "ab" fails.
				return iString == string.length;
			}
			if (iString == string.length)
			{
				// String used up: succeed only if exactly one pattern character is left and it is
				// '*'. "ab" matches "ab*" but not "ab**" or "ab?".
				return pattern.length - 1 == iPattern
						&& pattern[iPattern] == '*';
			}
			return false;
		}

		/**
		 * Diagnostic string for debugging.
		 * 
		 * @return String
		 */
		public String toString()
		{
			StringBuffer buf = new StringBuffer();
			buf.append(name());
			buf.append(" like(");
			buf.append(value());
			buf.append(")");
			return buf.toString();
		}

		private char[] charPattern_;

		private boolean ignoreCase_;

		/**
		 * The callback visitor interface
		 */
		public static interface Visitor
		{
			public Object visit(Criteria.Like item, Object params);
		}
	}

	/**
	 * Class to represent "starts with" comparison.
	 */
	public static class StartsWith extends Comparison
	{
		/**
		 * Constructor (case-sensitive) when name is unimportant - a default
		 * name will be associated with the attribute
		 * 
		 * @param pattern
		 *            String
		 */
		public StartsWith(String pattern)
		{
			super(pattern);
			ignoreCase_ = false;
		}

		/**
		 * Constructor when name is unimportant - a default name will be
		 * associated with the attribute
		 * 
		 * @param pattern
		 *            String
		 * @param ignoreCase
		 *            boolean
		 */
		public StartsWith(String pattern, boolean ignoreCase)
		{
			// With ignoreCase the stored value is upper-cased here, so match() only needs to
			// upper-case the candidate. StartsWith("ab", true) stores "AB", and match("Abc") tests
			// "ABC".startsWith("AB").
			super(ignoreCase ? pattern.toUpperCase() : pattern);
			ignoreCase_ = ignoreCase;
		}

		/**
		 * Constructor (case-sensitive)
		 * 
		 * @param name
		 *            The name of the attribute to compare.
		 * @param pattern
		 *            The prefix to look for.
		 */
		public StartsWith(String name, String pattern)
		{
			super(name, pattern);
			ignoreCase_ = false;
		}

		/**
		 * Constructor
		 * 
		 * @param name
		 *            The name of the attribute to compare.
		 * @param pattern
		 *            The prefix to look for.
		 * @param ignoreCase
		 *            Whether to ignore case.
		 */
		public StartsWith(String name, String pattern, boolean ignoreCase)
		{
			/*
			 * When ignoring case, the stored value is the upper-cased prefix.
			 */
			super(name, ignoreCase ? pattern.toUpperCase() : pattern);
			ignoreCase_ = ignoreCase;
		}

		/**
		 * Apply the visitor to this criteria.
		 * 
		 * @param visitor
		 *            The visitor to apply.
		 * @return Object The return produced by the visitor pattern
		 *         implementation.
		 */
		public Object apply(Criteria.Visitor visitor, Object params)
		{
			return ((Criteria.StartsWith.Visitor) visitor).visit(this, params);
		}

		/**
		 * Whether to ignore case when comparing the value to the elements.
		 * 
		 * @return boolean
		 */
		public boolean ignoreCase()
		{
			return ignoreCase_;
		}

		/**
		 * Whether or not a given value matches this criteria.
		 * 
		 * @param value
		 *            String to be tested
		 * @return boolean
		 */
		public boolean match(String value)
		{
			// When ignoreCase_ is set, value() already holds the upper-cased prefix, which the
			// static match needs.
			return match(value, value().toString(), ignoreCase_);
		}

		/**
		 * Whether or not a given value matches a given criteria.
		 * 
		 * @param value
		 *            String to be tested
		 * @param prefix
		 *            The criteria prefix
		 * @return boolean
		 */
		public static boolean match(String value, String prefix)
		{
			return match(value, prefix, false);
		}

		/**
		 * Whether or not a given value matches a given criteria.
		 * 
		 * @param value
		 *            String to be tested
		 * @param prefix
		 *            The criteria prefix
		 * @param ignoreCase
		 *            Whether to ignore case when comparing value to prefix
		 * @return boolean
		 */
		public static boolean match(String value, String prefix,
				boolean ignoreCase)
		{
			// Only value is upper-cased. With ignoreCase the prefix must already be upper-case, so
			// match("Abc", "ab", true) returns false. Neither argument may be null.
			return ignoreCase ? value.toUpperCase().startsWith(prefix) : value
					.startsWith(prefix);
		}

		/**
		 * Diagnostic string for debugging.
		 * 
		 * @return String
		 */
		public String toString()
		{
			StringBuffer buf = new StringBuffer();
			buf.append(name());
			buf.append(" starts with ");
			buf.append(value());
			return buf.toString();
		}

		private boolean ignoreCase_;

		/**
		 * The callback visitor interface
		 */
		public static interface Visitor
		{
			public Object visit(Criteria.StartsWith item, Object params);
		}
	}

	/**
	 * Abstract base class for sounds-like types of comparisons.
	 */
	public static abstract class SoundsLike extends Comparison
	{
		/**
		 * Constructor when name is unimportant - a default name will be
		 * associated with the attribute
		 * 
		 * @param pattern
		 *            String
		 */
		public SoundsLike(String pattern)
		{
			super(pattern);
		}

		/**
		 * Constructor
		 * 
		 * @param name
		 *            The name of the attribute to compare.
		 * @param pattern
		 *            To be compared with the attribute.
		 */
		public SoundsLike(String name, String pattern)
		{
			super(name, pattern);
		}

		/**
		 * Apply the visitor to this criteria.
		 * 
		 * @param visitor
		 *            The visitor to apply.
		 * @return Object The return produced by the visitor pattern
		 *         implementation.
		 */
		public Object apply(Criteria.Visitor visitor, Object params)
		{
			return ((Criteria.SoundsLike.Visitor) visitor).visit(this, params);
		}

		/**
		 * The callback visitor interface
		 */
		public static interface Visitor
		{
			public Object visit(Criteria.SoundsLike item, Object params);
		}
	}

	/**
	 * Class to represent "soundex" comparison.
	 */
	public static class Soundex extends SoundsLike
	{
		/**
		 * Constructor when name is unimportant - a default name will be
		 * associated with the attribute
		 * 
		 * @param pattern
		 *            String
		 */
		public Soundex(String pattern)
		{
			super(pattern);
			// The code is computed once from the pattern. value() keeps the original text for
			// toString.
			soundexCode_ = soundexCodeFor(pattern);
		}

		/**
		 * Constructor
		 * 
		 * @param name
		 *            The name of the attribute to compare.
		 * @param pattern
		 *            To be compared with the attribute.
		 */
		public Soundex(String name, String pattern)
		{
			super(name, pattern);
			soundexCode_ = soundexCodeFor(pattern);
		}

		/**
		 * Apply the visitor to this criteria.
		 * 
		 * @param visitor
		 *            The visitor to apply.
		 * @return Object The return produced by the visitor pattern
		 *         implementation.
		 */
		public Object apply(Criteria.Visitor visitor, Object params)
		{
			// This overrides SoundsLike.apply, so a visitor reaching a Soundex node must implement
			// Soundex.Visitor. Implementing SoundsLike.Visitor alone fails with
			// ClassCastException.
			return ((Criteria.Soundex.Visitor) visitor).visit(this, params);
		}

		/**
		 * Compute the four character soundex code for a given string.
		 */
		public static String soundexCodeFor(String name)
		{
			// Builds a four-character code: the upper-cased first character followed by up to
			// three digits, padded with '0'. A null name gives null, and match() treats a null
			// code as matching only a null value.
			if (null == name)
			{
				return null;
			}
			// Slots that are never reached stay '0', so short names are padded. "Lee" gives
			// "L000".
			char[] result = new char[] { '0', '0', '0', '0' };
			int iResult = 0;
			char[] charname = name.toUpperCase().toCharArray();
			int lim = charname.length;
			// prevc starts as '~', which no code equals, so the first character always fills slot
			// 0. That slot is replaced by the character itself after the loop.
			char prevc = '~';
			char c = '0';
			int i = -1;
			while (++i < lim)
			{
				// Characters outside this table (vowels, H, W, Y, digits, punctuation) leave c as
				// it was after the previous character. They never emit a digit, and because c
				// still equals prevc they do not separate two letters with the same code. "Robert"
				// gives "R163": R fills slot 0, O is skipped, B gives 1, E is skipped, R gives 6,
				// T gives 3.
				switch (charname[i])
				{
				case 'B':
				case 'F':
				case 'P':
				case 'V':
					c = '1';
					break;
				case 'C':
				case 'G':
				case 'J':
				case 'K':
				case 'Q':
				case 'S':
				case 'X':
				case 'Z':
					c = '2';
					break;
				case 'D':
				case 'T':
					c = '3';
					break;
				case 'L':
					c = '4';
					break;
				case 'M':
				case 'N':
					c = '5';
					break;
				case 'R':
					c = '6';
					break;
				}
				// Consecutive characters with the same code produce one digit. prevc is not
				// updated on a skip.
				if (c == prevc)
				{
					continue;
				}
				result[iResult++] = c;
				// Stop once all four slots are filled. Later characters are ignored, and the array
				// is never overrun.
				if (iResult >= result.length)
				{
					break;
				}
				prevc = c;
			}
			if (lim > 0)
			{
				// Slot 0 held the first character's code from the loop. It is overwritten with the
				// upper-cased first character, letter or not. The guard skips this when there are
				// no characters.
				result[0] = charname[0];
			}
			return new String(result);
		}

		/**
		 * Get the soundex code being listened for.
		 */
		public String soundexCode()
		{
			return soundexCode_;
		}

		/**
		 * Whether or not a given value matches this criteria.
		 * 
		 * @param value
		 *            String to be tested
		 * @return boolean
		 */
		public boolean match(String value)
		{
			// The candidate's code is computed on every call. Case never matters, because
			// soundexCodeFor upper-cases its input.
			return soundexCode_ == null ? value == null : soundexCode_
					.equals(soundexCodeFor(value));
		}

		/**
		 * Diagnostic string for debugging.
		 * 
		 * @return String
		 */
		public String toString()
		{
			StringBuffer buf = new StringBuffer();
			buf.append("soundex(");
			buf.append(name());
			buf.append(")==soundex(");
			buf.append(value());
			buf.append(")");
			return buf.toString();
		}

		private String soundexCode_;

		/**
		 * The callback visitor interface
		 */
		public static interface Visitor
		{
			public Object visit(Criteria.Soundex item, Object params);
		}
	}

	/**
	 * Creates a <code>ValidTime</code> condition which selects only when an
	 * object has an effectiveDate and an expirationDate and whose validity
	 * spans the execution time.
	 */
	public static class ValidTime extends Criteria
	{

		/**
		 * Constructors for a condition which selects valid dates.
		 */
		public ValidTime()
		{
			// The current time is read once, when the node is built, not when it is evaluated.
			this(new Date(System.currentTimeMillis()));
		}

		/**
		 * Constructors for a condition which selects valid dates.
		 */
		public ValidTime(Date when)
		{
			super();
			// A null date adds no validity conditions, and the node then holds only the criteria
			// added afterwards.
			if (when != null)
			{
				// A valid item satisfies effectiveDate <= when < expirationDate. The start is
				// inclusive and the end exclusive, so an item expiring exactly at when is not
				// selected.
				condition_.add(new Criteria.LessThanOrEqual("effectiveDate",
						when));
				condition_
						.add(new Criteria.GreaterThan("expirationDate", when));
			}
		}

		/**
		 * Constructors for a condition which selects things whose validity
		 * matches the date and executution date and that iff all of the
		 * criteria are true.
		 */
		public ValidTime(Criteria[] condition)
		{
			this(new Date(System.currentTimeMillis()), condition);
		}

		/**
		 * Constructors for a condition which selects things whose validity
		 * matches the date and executution date and that iff all of the
		 * criteria are true.
		 */
		public ValidTime(Date when, Criteria[] condition)
		{
			// Chaining to this(when) puts the two date conditions first in the And, ahead of the
			// caller's criteria.
			this(when);
			add(condition);
		}

		/**
		 * Constructors for a condition which selects things whose validity
		 * matches the date and executution date and that iff all of the
		 * criteria are true.
		 */
		public ValidTime(Vector condition)
		{
			this(new Date(System.currentTimeMillis()), condition);
		}

		/**
		 * Constructors for a condition which selects things whose validity
		 * matches the date and executution date and that iff all of the
		 * criteria are true.
		 */
		public ValidTime(Date when, Vector condition)
		{
			this(when);
			add(condition);
		}

		/**
		 * Constructors for a condition which selects things whose validity
		 * matches the date and executution date and that iff all of the
		 * criteria are true.
		 */
		public ValidTime(Criteria one)
		{
			this(new Date(System.currentTimeMillis()), one);
		}

		/**
		 * Constructors for a condition which selects things whose validity
		 * matches the date and executution date and that iff all of the
		 * criteria are true.
		 */
		public ValidTime(Date when, Criteria one)
		{
			this(when);
			add(one);
		}

		/**
		 * Constructors for a condition which selects things whose validity
		 * matches the date and executution date and that iff all of the
		 * criteria are true.
		 */
		public ValidTime(Criteria one, Criteria two)
		{
			this(new Date(System.currentTimeMillis()), one, two);
		}

		/**
		 * Constructors for a condition which selects things whose validity
		 * matches the date and executution date and that iff all of the
		 * criteria are true.
		 */
		public ValidTime(Date when, Criteria one, Criteria two)
		{
			this(when);
			add(one);
			add(two);
		}

		/**
		 * Constructors for a condition which selects things whose validity
		 * matches the date and executution date and that iff all of the
		 * criteria are true.
		 */
		public ValidTime(Criteria one, Criteria two, Criteria three)
		{
			this(new Date(System.currentTimeMillis()), one, two, three);
		}

		/**
		 * Constructors for a condition which selects things whose validity
		 * matches the date and executution date and that iff all of the
		 * criteria are true.
		 */
		public ValidTime(Date when, Criteria one, Criteria two,
				Criteria three)
		{
			this(when);
			add(one);
			add(two);
			add(three);
		}

		/**
		 * Constructors for a condition which selects things whose validity
		 * matches the date and executution date and that iff all of the
		 * criteria are true.
		 */
		public ValidTime(Criteria one, Criteria two, Criteria three,
				Criteria four)
		{
			this(new Date(System.currentTimeMillis()), one, two,
					three, four);
		}

		/**
		 * Constructors for a condition which selects things whose validity
		 * matches the date and executution date and that iff all of the
		 * criteria are true.
		 */
		public ValidTime(Date when, Criteria one, Criteria two,
				Criteria three, Criteria four)
		{
			this(when);
			add(one);
			add(two);
			add(three);
			add(four);
		}

		/**
		 * Add a criteria to the condition.
		 */
		public void add(Criteria criteria)
		{
			condition_.add(criteria);
		}

		/**
		 * Add criteria to the condition.
		 */
		public void add(Criteria[] criteria)
		{
			condition_.add(criteria);
		}

		/**
		 * Add criteria to the condition.
		 */
		public void add(Vector criteria)
		{
			condition_.add(criteria);
		}

		/**
		 * Get the condition associated with this qualifier.
		 */
		public And condition()
		{
			// Returns the And held by this node, so adding to it changes this node.
			return condition_;
		}

		/**
		 * Apply the visitor to this criteria.
		 * 
		 * @param visitor
		 *            The visitor to apply.
		 * @return Object The return produced by the visitor pattern
		 *         implementation.
		 */
		public Object apply(Criteria.Visitor visitor, Object params)
		{
			return ((Criteria.ValidTime.Visitor) visitor).visit(this, params);
		}

		/**
		 * Diagnostic string for debugging.
		 * 
		 * @return String
		 */
		public String toString()
		{
			StringBuffer buf = new StringBuffer();
			buf.append("ValidTime(");
			buf.append(condition_.toString());
			buf.append(')');
			return buf.toString();
		}

		/**
		 * The field initializer runs before any constructor body, so the constructors can add to
		 * it.
		 */
		private And condition_ = new And();

		/**
		 * The callback visitor interface
		 */
		public static interface Visitor
		{
			public Object visit(Criteria.ValidTime qualifier, Object params);
		}

	}

	/**
	 * Class representing "any" selection.
	 */
	public static class Any extends Criteria
	{
		/**
		 * Apply the visitor to this qualifier.
		 * 
		 * @param visitor
		 *            The visitor to apply.
		 * @return Object The return produced by the visitor pattern
		 *         implementation.
		 */
		public Object apply(Criteria.Visitor visitor, Object params)
		{
			return ((Criteria.Any.Visitor) visitor).visit(this, params);
		}

		/**
		 * Diagnostic string for debugging.
		 * 
		 * @return String
		 */
		public String toString()
		{
			return "ANY";
		}

		/**
		 * The callback visitor interface
		 */
		public static interface Visitor
		{
			public Object visit(Criteria.Any qualifier, Object params);
		}

	}

	/**
	 * Class representing "none" selection.
	 */
	public static class None extends Criteria
	{
		/**
		 * Apply the visitor to this qualifier.
		 * 
		 * @param visitor
		 *            The visitor to apply.
		 * @return Object The return produced by the visitor pattern
		 *         implementation.
		 */
		public Object apply(Criteria.Visitor visitor, Object params)
		{
			return ((Criteria.None.Visitor) visitor).visit(this, params);
		}

		/**
		 * Diagnostic string for debugging.
		 * 
		 * @return String
		 */
		public String toString()
		{
			return "NONE";
		}

		/**
		 * The callback visitor interface
		 */
		public static interface Visitor
		{
			public Object visit(Criteria.None qualifier, Object params);
		}

	}

}
