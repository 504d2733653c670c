package gov.va.med.term.access.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.servlet.ServletContext;

import org.apache.log4j.Logger;

/**
 * Stores and retrieves application settings.
 *
 */
public class Settings
{
	private static Logger logger_ = Logger.getLogger(Settings.class);
	
	private Loader loader_ = null;
	
	/**
	 * Must stay below logger_. createDefaultLoader runs while Settings is being initialized and
	 * logs through logger_, which would still be null if this line came first. Any exception it
	 * throws makes loading the Settings class itself fail.
	 */
	private static Settings settings_ = new Settings(createDefaultLoader());
	
	/**
	 * A Settings data loader.
	 */
	public static interface Loader
	{
		/**
		 * Get the value for a key.
		 * @param classname the classname of the class or the plugin.
		 * @param name the name of the setting.
		 * @return the value, or <code>null</code> if the setting is not found.
		 */
		public String value(String classname, String name);
		
		/**
		 * Get the names of the settings for a class.
		 * @param classname the name of the class or plugin.
		 * @return the names of the settings for the class.
		 */
		public String[] names(String classname);
		
		/**
		 * Get a Properties object containing the defined properties for a class.
		 * @param classname the name of the class or plugin.
		 * @return a Properties object containing the defined settings or an empty
		 * Properties object if the class has no settings defined.
		 */
		public Properties propertiesFor(String classname);
	}
	
	/**
	 * A Settings lookup failure.
	 */
	public static class SettingNotFoundException extends RuntimeException
	{
		public SettingNotFoundException(String message)
		{
			super(message);
		}
		
		public SettingNotFoundException(String message, Throwable cause)
		{
			super(message, cause);
		}
		
		public SettingNotFoundException(Throwable cause)
		{
			super(cause);
		}
	}
	
	/**
	 * A data Loader that uses property files.
	 */
	public static class SettingsLoader implements Loader
	{
		public static final String SEPARATOR = "/";
		private Properties properties_;
		
		public SettingsLoader(String propertyFilename)
		{
			properties_ = new Properties();
			// A name starting with "/" is resolved from the class path root. Any other name is
			// resolved relative to this class's package. A missing or unreadable file only logs a
			// warning and leaves the loader empty, so later lookups without a default throw
			// SettingNotFoundException.
			InputStream stream = SettingsLoader.class.getResourceAsStream(propertyFilename);
			if (stream == null)
			{
				logger_.warn("Unable to locate " + propertyFilename);
			}
			else
			{
				try
				{
					properties_.load(stream);
				}
				catch (IOException e)
				{
					logger_.warn("Unable to load " + propertyFilename + ": " + e.getMessage());
				}
				finally
				{
					try
					{
						// The stream is closed whether the load succeeded or failed. An error
						// while closing is ignored, because the outcome of the load is already
						// settled.
						stream.close();
					}
					catch (IOException e)
					{
					}
				}
			}
		}
		
		public SettingsLoader(Properties properties)
		{
			// The given object is used as it is, not copied, so later changes to it show up in
			// lookups.
			properties_ = properties;
		}
		
		private String buildSettingName(String classname, String name)
		{
			StringBuffer settingName = new StringBuffer();
			settingName.append(classname);
			settingName.append(SEPARATOR);
			settingName.append(name);
			return settingName.toString();
		}
		
		/**
		 * See {@link Loader#value(String, String)} in super-interface
		 * {@link Loader}.
		 */
		public String value(String classname, String name)
		{
			String settingName = buildSettingName(classname, name);
			// Uses get rather than getProperty, so defaults chained inside the Properties object
			// are not consulted. A non-String value fails the cast.
			return (String)properties_.get(settingName);
		}

		/**
		 * See {@link Loader#names(String)} in super-interface {@link Loader}.
		 */
		public String[] names(String classname)
		{
			Set keys = properties_.keySet();
			ArrayList list = new ArrayList(keys.size());
			// The prefix ends with the separator, so "a.B" matches "a.B/x" but not "a.BC/x". Names
			// are returned whole, prefix included, unlike propertiesFor, which strips it.
			final String prefix = buildSettingName(classname, "");
			
			for (Iterator i = keys.iterator(); i.hasNext();)
			{
				// Every key must be a String or the cast fails.
				final String name = (String)i.next();
				if (name.startsWith(prefix)) list.add(name);
			}
			return (String[])list.toArray(new String[0]);
		}
		
		public Properties propertiesFor(String classname)
		{
			Set entries = properties_.entrySet();
			Properties properties = new Properties();
			final String prefix = buildSettingName(classname, "");
			
			for (Iterator i = entries.iterator(); i.hasNext();)
			{
				Map.Entry entry = (Map.Entry)i.next();
				String key = (String)entry.getKey();
				if (key.startsWith(prefix))
				{
					// Stored under the bare setting name, so "a.B/x" becomes "x". The result is a
					// new object, and changes to it do not reach the loader.
					properties.setProperty(key.substring(prefix.length()), (String)entry.getValue());
				}
			}
			return properties;
		}
	}
	
	/**
	 * A Loader that uses servlet init parameters as the settings.
	 * 
	 *
	 */
	public static class ServletContextLoader implements Loader
	{
		private ServletContext servletContext_;
		
		/**
		 * Create a servlet context settings loader.
		 * @param servletContext the servlet context.
		 */
		public ServletContextLoader(ServletContext servletContext)
		{
			servletContext_ = servletContext;
		}
		
		private String buildSettingName(String classname, String name)
		{
			StringBuffer settingName = new StringBuffer();
			settingName.append(classname);
			settingName.append(SettingsLoader.SEPARATOR);
			settingName.append(name);
			return settingName.toString();
		}
		
		/**
		 * See {@link Loader#value(String, String)} in super-interface
		 * {@link Loader}.
		 */
		public String value(String classname, String name)
		{
			String settingName = buildSettingName(classname, name);
			// An unknown parameter gives null, which Settings treats as a missing setting.
			return servletContext_.getInitParameter(settingName);
		}

		/**
		 * See {@link Loader#names(String)} in super-interface {@link Loader}.
		 */
		public String[] names(String classname)
		{
			Enumeration e = servletContext_.getInitParameterNames();
			ArrayList list = new ArrayList();
			final String prefix = buildSettingName(classname, "");
			
			while (e.hasMoreElements())
			{
				String name = (String)e.nextElement();
				if (name.startsWith(prefix)) list.add(name);
			}
			return (String[])list.toArray(new String[0]);
		}
		
		public Properties propertiesFor(String classname)
		{
			Enumeration e = servletContext_.getInitParameterNames();
			Properties properties = new Properties();
			final String prefix = buildSettingName(classname, "");
			
			while (e.hasMoreElements())
			{
				String name = (String)e.nextElement();
				if (name.startsWith(prefix))
				{
					// Init parameter names are matched and stripped the same way as keys in
					// SettingsLoader.
					properties.setProperty(name.substring(prefix.length()), servletContext_.getInitParameter(name));
				}
			}
			return properties;
		}
	}
	
	/**
	 * Create an instance of settings.
	 * @param loader the Loader to use to get the data.
	 */
	public Settings(Loader loader)
	{
		loader_ = loader;
	}
	
	/**
	 * Get the default Settings instance. Unless replaced, it reads settings
	 * from application.properties, or from the loader named by the system
	 * property gov.va.med.term.access.util.Settings/loader.
	 * @return the default Settings instance.
	 */
	public synchronized static Settings instance()
	{
		return settings_;
	}

	/**
	 * Synchronized together with instance() so other threads see the replacement. References
	 * obtained earlier keep the old loader.
	 */
	public synchronized static void instance(Settings settings)
	{
		settings_ = settings;
	}
	
	private static Loader createDefaultLoader()
	{
		// The loader class or the property file to use may be given as system properties
		Loader systemLoader = new SettingsLoader(System.getProperties());
		
		// The key read is "gov.va.med.term.access.util.Settings/loader", so a loader class is
		// chosen with -Dgov.va.med.term.access.util.Settings/loader=<class name>. When it is set,
		// propertyFilename is ignored.
		String loaderType = systemLoader.value(Settings.class.getName(), "loader");
		if (loaderType != null)
		{
			Class loaderClass = null;
			try
			{
				loaderClass = Class.forName(loaderType);
                // The type is checked before an instance is made, so a wrong class gives a clear
                // message. This RuntimeException is not caught by the handlers below.
                if (!Loader.class.isAssignableFrom(loaderClass))
                {
                    String msg = loaderClass.getName() + " must implement " + Loader.class.getName();
                    logger_.warn(msg);
					throw new RuntimeException(msg);
                }
                // The class needs a public no-argument constructor. Otherwise the
                // IllegalAccessException or InstantiationException is wrapped below.
                return (Loader)loaderClass.newInstance();
			}
			catch (ClassNotFoundException cnfe)
			{
				String msg = "A ClassNotFoundException was thrown  while trying to find the class " + loaderType;
				logger_.warn(msg);
				throw new RuntimeException(msg, cnfe);
			}
			catch (IllegalAccessException iae)
			{
				String msg = "An IllegalAccessException has been thrown while trying to create the class " + loaderClass.getName();
				logger_.warn(msg);
				throw new RuntimeException(msg, iae);
			}
			catch (InstantiationException ie)
			{
				String msg = "An InstantiationException was thrown while creating the class " + loaderClass.getName();
				logger_.warn(msg);
				throw new RuntimeException(msg, ie);
			}
		}
		else
		{
			// This is also a system property:
			// gov.va.med.term.access.util.Settings/propertyFilename. Without it,
			// application.properties at the class path root is used.
			String propertyFilename = systemLoader.value(Settings.class.getName(), "propertyFilename");
			if (propertyFilename == null) propertyFilename = "/application.properties";
			
			return new SettingsLoader(propertyFilename);
		}
	} 
	
	/**
	 * Only null counts as missing, so an empty string is returned as it is. When a default is
	 * given it is returned even if it is null, and nothing is logged.
	 */
	private String value(String classname, String name, String defaultValue, boolean isDefaultSpecified) throws SettingNotFoundException
	{
		String value = loader_.value(classname, name);
		if (value == null)
		{
			if (isDefaultSpecified) value = defaultValue;
			else
			{
				String message = "The setting " + name + " for class " + classname + " was not found.";
				logger_.warn(message);
				throw new SettingNotFoundException(message);
			}
		}
		
		return value;
	}
	
	private String[] values(String classname, String name, String delimiters, String[] defaultValue, boolean isDefaultSpecified) throws SettingNotFoundException
	{
		String value = loader_.value(classname, name);
		if (value == null)
		{
			// The default array itself is returned, not a copy.
			if (isDefaultSpecified) return defaultValue;
			String message = "The setting " + name + " for class " + classname + " was not found.";
			logger_.warn(message);
			throw new SettingNotFoundException(message);
		}
		
		// StringTokenizer drops empty tokens. With delimiters ", " the value "a, b,,c" gives
		// {"a","b","c"}. A value that is empty or made only of delimiters gives an empty array,
		// not the default.
		StringTokenizer tokenizer = new StringTokenizer(value, delimiters);
		Vector values = new Vector();
		while (tokenizer.hasMoreTokens()) values.add(tokenizer.nextToken());
		
		return (String[])values.toArray(new String[0]);
	}
	
	/**
	 * Get the value for a setting.
	 * @param classname the classname of the class.
	 * @param name the name of the setting.
	 * @return the value.
	 * @throws SettingNotFoundException if there is no value associated with the setting.
	 */
	public String value(String classname, String name) throws SettingNotFoundException
	{
		return value(classname, name, null, false);
	}
	
	/**
	 * Get the value for a setting.
	 * @param classname the classname of the class.
	 * @param name the name of the setting.
	 * @param defaultValue the default value to be returned if the setting has no value.
	 * @return the value, or <code>defaultValue</code> if the setting is not found.
	 */
	public String value(String classname, String name, String defaultValue)
	{
		return value(classname, name, defaultValue, true);
	}
	
	/**
	 * Get the string array value for a setting.
	 * @param classname the classname of the class.
	 * @param name the name of the setting.
	 * @param delimiters characters to use as delimiters in the value to distinguish array elements. See
	 * java.util.StringTokenizer#StringTokenizer(String, String) for details.
	 * @return the values.
	 * @throws SettingNotFoundException if there is no value associated with the setting.
	 */
	public String[] values(String classname, String name, String delimiters) throws SettingNotFoundException
	{
		return values(classname, name, delimiters, null, false);
	}
	
	/**
	 * Get the string array value for a setting.
	 * @param classname the classname of the class.
	 * @param name the name of the setting.
	 * @param delimiters characters to use as delimiters in the value to distinguish array elements. See
	 * java.util.StringTokenizer#StringTokenizer(String, String) for details.
	 * @param defaultValue the default value to be returned if the setting has no value.
	 * @return the values, or <code>defaultValue</code> if the setting is not found.
	 */
	public String[] values(String classname, String name, String delimiters, String[] defaultValue)
	{
		return values(classname, name, delimiters, defaultValue, true);
	}
	
	/**
	 * Get the names of all settings for a class.
	 * @param classname the classname of the class.
	 * @return the names of the settings for the class.
	 */
	public String[] getNames(String classname)
	{
		return loader_.names(classname);
	}
	
	/**
	 * Get all of the settings for a class.
	 * @param classname the classname of the class.
	 * @return a Properties file containing all of the settings for the class.
	 */
	public Properties propertiesFor(String classname)
	{
		return loader_.propertiesFor(classname);
	}
	
	/**
	 * Get the value for a setting.
	 * @param cls the class.
	 * @param name the name of the setting.
	 * @return the value.
	 * @throws SettingNotFoundException if there is no value associated with the setting.
	 */
	public String value(Class cls, String name) throws SettingNotFoundException
	{
		return value(cls.getName(), name, null, false);
	}
	
	/**
	 * Get the value for a setting.
	 * @param cls the class.
	 * @param name the name of the setting.
	 * @param defaultValue the default value to be returned if the setting has no value.
	 * @return the value, or <code>defaultValue</code> if the setting is not found.
	 */
	public String value(Class cls, String name, String defaultValue)
	{
		return value(cls.getName(), name, defaultValue, true);
	}
	
	/**
	 * Get the string array value for a setting.
	 * @param cls the class.
	 * @param name the name of the setting.
	 * @param delimiters characters to use as delimiters in the value to distinguish array elements. See
	 * java.util.StringTokenizer#StringTokenizer(String, String) for details.
	 * @return the values.
	 * @throws SettingNotFoundException if there is no value associated with the setting.
	 */
	public String[] values(Class cls, String name, String delimiters) throws SettingNotFoundException
	{
		return values(cls.getName(), name, delimiters, null, false);
	}
	
	/**
	 * Get the string array value for a setting.
	 * @param cls the class.
	 * @param name the name of the setting.
	 * @param delimiters characters to use as delimiters in the value to distinguish array elements. See
	 * java.util.StringTokenizer#StringTokenizer(String, String) for details.
	 * @param defaultValue the default value to be returned if the setting has no value.
	 * @return the values, or <code>defaultValue</code> if the setting is not found.
	 */
	public String[] values(Class cls, String name, String delimiters, String[] defaultValue)
	{
		return values(cls.getName(), name, delimiters, defaultValue, true);
	}
	
	/**
	 * Get the names of all settings for a class.
	 * @param cls the class.
	 * @return the names of the settings for the class.
	 */
	public String[] getNames(Class cls)
	{
		return loader_.names(cls.getName());
	}
	
	/**
	 * Get all of the settings for a class.
	 * @param cls the class.
	 * @return a Properties file containing all of the settings for the class.
	 */
	public Properties propertiesFor(Class cls)
	{
		return loader_.propertiesFor(cls.getName());
	}
}
