package gov.va.med.term.access.util;

import java.util.Locale;

/**
 * Handles multithreaded access to the current thread's Locale.
 *
 */
public class ThreadLocale
{
	/*
	 * NOTE: The use of InheritableThreadLocal means that any threads that this
	 * thread spawns will inherit the Locale of the parent thread.
	 * 
	 * The invoking application can just set the current thread's locale and
	 * then any code that subsequently runs on that thread, or on threads it
	 * spawns, will be able to use the Locale returned by the static get() method.
	 */
	private static final ThreadLocal locale_ = new InheritableThreadLocal();
	
	/**
	 * Set the locale.
	 * @param value The locale
	 */
	public static void set(Locale value)
	{
		// A child thread takes the value current when it is created. Later changes in either
		// thread are not shared.
		locale_.set(value);
	}
	
	/**
	 * Unset the locale. A subsequent call to the static get() method will return
	 * the system default Locale.
	 */
	public static void unset()
	{
		locale_.set(null);
	}
	
	/**
	 * Gets the locale for the current thread.
	 * @return The locale for this thread or the system default if the thread locale has not been set. (see {@link #unset})
	 */
	public static Locale get()
	{
		Locale result = (Locale)locale_.get();
		// Null means unset, so the default is read on every call and follows later
		// Locale.setDefault changes.
		return result == null ? Locale.getDefault() : result;
	}
}
