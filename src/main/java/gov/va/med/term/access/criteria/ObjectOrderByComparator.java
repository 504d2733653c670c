/*
 * Sorts instances of one class by a comma-separated list of attribute names, each optionally
 * followed by a direction word. The constructor parses the list into one Expression per attribute,
 * and each Expression resolves a no-argument accessor by reflection. The compare method walks the
 * expressions in the given order, and the first one that differs decides the result.
 */
package gov.va.med.term.access.criteria;

import java.lang.reflect.Method;
import java.util.Comparator;
import java.util.Vector;

/**
 * Creates a comparator for a single datatype. An instance is created with a class 
 * for the datatype, and an SQL-style order-by string that refers to the attributes
 * of the class.
 *
 */
@SuppressWarnings("unchecked")
public class ObjectOrderByComparator implements Comparator {
	private Class datatype_;

	private Expression [] expressions_;

	public ObjectOrderByComparator(Class datatype, String orderBy) {
		Vector result = new Vector();
		String array[] = orderBy.split(",");
		for (int i = 0; i < array.length; i++) {
			String parts[] = array[i].trim().split("\\s+");
			String name = parts[0].trim();
			// With no second word, or with "asc" in any case, the attribute sorts ascending; any
			// other word sorts descending, so "name desc, code" sorts name descending, then code
			// ascending.
			boolean isAscending = (parts.length == 1) || ("asc").compareToIgnoreCase(parts[1].trim()) == 0;
			result.add(new Expression(datatype, name, isAscending));	
		}
		
		datatype_ = datatype;
		expressions_ = (Expression[])result.toArray(new Expression[0]);
	}

	/**
	 * Compares two instances of the datatype attribute by attribute, in the
	 * order given. Null values sort first in ascending order.
	 */
	public int compare(Object o1, Object o2) {
		// A null operand passes the type check; its values count as null in each expression below.
		if (o1 != null && datatype_.isInstance(o1) == false) {
			throw new ClassCastException("Cannot cast " + o1.getClass() + " to a " + datatype_);
		}
		
		if (o2 != null && datatype_.isInstance(o2) == false) {
			throw new ClassCastException("Cannot cast " + o2.getClass() + " to a " + datatype_);
		}
		
		for (int i = 0; i < expressions_.length; i++) {
			Expression expr = expressions_[i];
			Object v1 = expr.valueFor(o1);
			Object v2 = expr.valueFor(o2);
			
			if (v1 == null || v2 == null) {
				// When both values are null this expression ties and the loop moves on to the next
				// expression.
				if (v1 != v2) {
					if (v1 == null) {
						return (expr.isAscending() ? -1 : 1);
					} else {
						return (expr.isAscending() ? 1 : -1);
					}
				}
			}
			else {
				int result = ((Comparable)v1).compareTo(v2);
				if (result != 0) {
					// Negating the comparison reverses the order for a descending expression.
					return (expr.isAscending() ? result : -result);
				}
			}
		}
		return 0;
	}

	public static class Expression {
		private boolean isAscending_;
		private Method accessor_;

		public Expression(Class datatype, String fieldName, boolean isAscending) {
			isAscending_ = isAscending;
			// "isActive" is kept as given, but "island" becomes "getIsland" because its third
			// character is lowercase.
			String accessorName = (fieldName.length() > 2 && fieldName.startsWith("is") && Character.isUpperCase(fieldName.charAt(2)) ?
					fieldName :
					"get" + Character.toUpperCase(fieldName.charAt(0)) + fieldName.substring(1));
			try {
				accessor_ = datatype.getMethod(accessorName);
				// Primitive return values come back boxed from invoke, so they pass the Comparable
				// cast in compare.
				if (accessor_.getReturnType().isPrimitive() == false && Comparable.class.isAssignableFrom(accessor_.getReturnType()) == false) {
					throw new RuntimeException(accessor_.getReturnType() + " is not Comparable.");
				}
			}
			catch (NoSuchMethodException e) {
				throw new RuntimeException("Accessor not found for attribute " + fieldName + ": '" + accessorName + "'");
			}
		}

		public boolean isAscending() {
			return isAscending_;
		}

		public Object valueFor(Object subject) {
			if (subject == null) {
				return null;
			}
			try {
				return accessor_.invoke(subject);
			}
			catch (RuntimeException x) {
				// A RuntimeException from invoke passes through unchanged, while checked
				// exceptions, including a failing getter's InvocationTargetException, are wrapped.
				throw x;
			}
			catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
	}
}
