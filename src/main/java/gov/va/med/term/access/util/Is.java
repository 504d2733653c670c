package gov.va.med.term.access.util;

/**
 * Null-safe comparisons.
 */
public class Is
{
	/**
	 * Whether two objects are equal. Two nulls are equal; null and a value are not.
	 * @param a an object, or <code>null</code>.
	 * @param b an object, or <code>null</code>.
	 * @return <code>true</code> if both are null or <code>a.equals(b)</code>.
	 */
	public static boolean equal(Object a, Object b)
	{
		return a == null ? b == null : a.equals(b);
	}
}
