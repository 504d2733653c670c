package gov.va.med.term.access.criteria;

import gov.va.med.term.access.types.Referenceable;
import gov.va.med.term.access.util.Settings;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * <p>
 * An object that generates SQL-like strings from search criteria.
 * The conditions in the generated SQL (the portion of the WHERE clause
 * of the SQL statement) must be combined with the rest of the condition
 * in the query to form a complete WHERE clauses.
 * </p><p>
 * Criteria names are passed through a mapping of names from the
 * criteria name to a column name as specified by calls to the
 * <code>setNameMapping</code> method.  If no mapping is specified
 * the criteria name is used as the column name.
 * </p><p>
 * Values are formatted for SQL as follows (string values are escaped):
 *   <ul>
 *     <li>Null values are rendered as <code>NULL</code>, otherwise</li>
 *     <li>Value is mapped through a custom formatter, if specified,
 *         otherwise</li>
 *     <li>Strings are surrounded by single quotes, otherwise</li>
 *     <li>Booleans represented in Oracle style
 *         ('1' = true, '0' = false), otherwise</li>
 *     <li>Dates are converted to a <code>to_date</code> call using
 *         the pattern <code>YYYY-MM-DD</code>, otherwise</li>
 *     <li>Times are rendered as a <code>TIME</code> literal, otherwise</li>
 *     <li>Timestamps are converted to a <code>TO_TIMESTAMP</code> call for
 *         Oracle drivers and surrounded by single quotes for others, otherwise</li>
 *     <li>Referenceables are rendered as their key string, otherwise</li>
 *     <li><code>toString</code> is called on the value</li>
 *   </ul>
 * </p>
 */
public class SQLQueryGenerator
  implements Criteria.Visitor
, Criteria.Equal.Visitor
, Criteria.EqualIgnoreCase.Visitor
, Criteria.NotEqual.Visitor
, Criteria.LessThan.Visitor
, Criteria.GreaterThan.Visitor
, Criteria.LessThanOrEqual.Visitor
, Criteria.GreaterThanOrEqual.Visitor
, Criteria.And.Visitor
, Criteria.Or.Visitor
, Criteria.Not.Visitor
, Criteria.Any.Visitor
, Criteria.None.Visitor
, Criteria.Soundex.Visitor
, Criteria.StartsWith.Visitor
, Criteria.EndsWith.Visitor
, Criteria.Like.Visitor
, Criteria.OneOf.Visitor
, Criteria.Null.Visitor
, Criteria.ValidTime.Visitor
{
  public SQLQueryGenerator()
  {
    super();
  }
  
  /**
   * An object that formats a <code>Object</code> for use in
   * a SQL WHERE clause as specified by the SQLQueryGenerator class.
   */
  public interface Formatter
  {
    /**
     * Returns a string representing the value that can be used in 
     * a WHERE clause in SQL.
     * @param value the non-null value to format.
     * @return the formatted value.
     */
    public String format(Object value);
  }
  
  /**
   * Sets the mapping of a criteria name to a column name within a database.
   * The criteria name and column name may be the same.
   * @param criteriaName the name of the criteria.
   * @param columnName the name of the column in the database that stores the value.
   */
  public void setNameMapping(String criteriaName, String columnName)
  {
    nameMap_.put(criteriaName, columnName);
  }
  
  /**
   * Formatters keyed by Class are found by the value's exact class, so one registered for a
   * supertype or interface is never used for a subclass. Class keys and criteria-name keys share
   * one table.
   */
  public void setFormatter(Class valueClass, Formatter formatter)
  {
    formatterMap_.put(valueClass, formatter);
  }
  
  /**
   * A name formatter is used only when no formatter is registered for the value's exact class.
   */
  public void setFormatter(String criteriaName, Formatter formatter)
  {
    formatterMap_.put(criteriaName, formatter);
  }
  
  /**
   * Must be set before generating any ValidTime criteria. Its own name mappings and formatters
   * render the condition on the history rows.
   */
  public void setValidTimeGenerator(SQLQueryGenerator generator)
  {
    validTimeGenerator_ = generator;
  }
  
  /**
   * Columns are left unqualified. A bare Any yields an empty string.
   */
  public String generate(Criteria criteria)
  {
    return this.generate(criteria, null);
  }
  
// ------ implementation below ----------  
  
  private static class Result
  {
    /**
     * A null alias leaves column names unqualified.
     */
    public Result(String aliasSansSeparator)
    {
      alias = aliasSansSeparator;
    }
    
    public final StringBuffer buffer = new StringBuffer();
    public final String alias;
  }
  
  /**
   * Pass the alias without a dot; columnNameFor adds the dot.
   */
  public String generate(Criteria criteria, String alias)
  {
    Result result = new Result(alias);
    criteria.apply(this, result);
    return result.buffer.toString();
  }
  
  /**
   * Example: alias "c" with "code" mapped to "CODE_COL" gives "c.CODE_COL". With no mapping and a
   * null alias it gives "code".
   */
  public String columnNameFor(String criteriaName, String alias)
  {
    StringBuffer qualifiedColumnName = new StringBuffer();
    if (alias != null)
    {
      qualifiedColumnName.append(alias);
      qualifiedColumnName.append('.');
    }
    
    String columnName = (String)nameMap_.get(criteriaName);
    qualifiedColumnName.append(columnName == null ? criteriaName : columnName);
    return qualifiedColumnName.toString();
  }
  
  /**
   * Replaces all occurrences of <code>from</code> in <code>source</code> with
   * <code>to</code>.  The original string is not modified, rather a new
   * string is created.
   * @param source the source string.
   * @param from the string to replace in the source string.
   * @param to the string that replaces occurrences of <code>from</code> in
   * the source string.
   */
  private static String replace_(String source, String from, String to)
  {
    int pos = 0;
    int prevpos = 0;
    int limit = source.length();
    StringBuffer result = new StringBuffer(limit);
    while((pos = source.indexOf(from, pos)) >= 0)
    {
      // Copies the text between the previous match and this one. A match at position 0 has nothing
      // before it.
      if (pos > 0)
      {
        result.append(source.substring(prevpos, pos));
      }
      result.append(to);
      pos += from.length();
      prevpos = pos;
    }
    // Copies the tail after the last match. When the source ends with a match, prevpos equals the
    // length and nothing is added.
    if (prevpos >= 0 && prevpos < source.length())
    {
      result.append(source.substring(prevpos));
    }
    return result.toString();
  }
  
  /**
   * Returns the argument passed in surrounded by single quotes,
   * with any embedded single quotes escaped.
   */
  private static String format_(String value)
  {
    StringBuffer s = new StringBuffer("'");
    s.append(escape_(value.toString()));
    s.append("'");
    return s.toString();
  }
  
  /**
   * Replaces embedded single quotes with two single quotes as required by the
   * SQL specification.
   */
  private static String escape_(String value)
  {
    String result = value;
    if (result.indexOf('\'') > -1)
    {
      result = replace_(value, "'", "''");
    }
    return result;
  }
  
  /**
   * Turns wildcard syntax into LIKE syntax: ? becomes _ and * becomes %. Literal _ and % are
   * backslash-escaped so they match only themselves, which is why every LIKE ends with ESCAPE '\'.
   * Example: "a_b*" gives "a\_b%".
   */
  private static String toSqlLike(String value)
  {
    StringBuffer buffer = new StringBuffer();
    for(int i = 0; i < value.length(); i++)
    {
      char c = value.charAt(i);
      if (c == '\\')
      {
        // A backslash keeps the next ?, * or backslash as a pair. Any other following character is
        // rejected.
        i++;
        c = value.charAt(i);
        if (i == value.length() || !(c == '?' || c == '*' || c == '\\'))
        {
          throw new RuntimeException("Escape character must be followed by ?, *, or another escape character");
        }
        buffer.append('\\');
        buffer.append(c);
      }
      else if (c == '?') buffer.append('_');
      else if (c == '*') buffer.append('%');
      else if (c == '_') buffer.append("\\_");
      else if (c == '%') buffer.append("\\%");
      else buffer.append(c);
    }
    return buffer.toString();
  }
  
  /**
   * Every value placed in the SQL passes through here. Formatter output is inserted as is, with no
   * quoting or escaping added. Example: the String O'Brien gives 'O''Brien'.
   */
  protected String renderValue(String name, Object value)
  {
    if (value == null)
    {
      return "NULL";
    }

    String result = null;
    Class valueClass = value.getClass();
    // The class formatter is checked first, so it wins over a name formatter.
    Formatter formatter = (Formatter)formatterMap_.get(value.getClass());

    if (formatter != null)
    {
      result = formatter.format(value);
    }
    else if ((formatter = (Formatter)formatterMap_.get(name)) != null)
    {
      result = formatter.format(value);
    }
    else
    {
      if (String.class == valueClass)
      {
        result = format_(value.toString());
      }
      else
      {
        if (Boolean.class == valueClass)
        {
          // this is the oracle way...
          result = (value.equals(Boolean.TRUE) ? "'1'" : "'0'");
        }
        else
        {
          // java.sql.Date.toString gives year-month-day with dashes, which matches the pattern
          // passed to to_date.
          if (java.sql.Date.class.isAssignableFrom(valueClass))
          {
            // the Oracle way...
            result = 
              new StringBuffer("to_date('")
                .append(value.toString())
                .append("','YYYY-MM-DD')")
                .toString();
          }
          else
          {
            if (java.sql.Time.class.isAssignableFrom(valueClass))
            {
              result =
                new StringBuffer("TIME '")
                  .append(value.toString())
                  .append("'")
                  .toString();
            }
            else
            {
              // Timestamp.toString adds fractional seconds after the dot, which the FF field
              // accepts.
              if (java.sql.Timestamp.class.isAssignableFrom(valueClass))
              {
                if ( driver != null && driver.substring(1).toUpperCase().indexOf("oracle".toUpperCase()) > 0)
                {
                   // the Oracle way...
                  result =
                    new StringBuffer("TO_TIMESTAMP('")
                      .append(value.toString())
                      .append("','YYYY-MM-DD HH24:MI:SS.FF')")
                      .toString();
                }
                else
                {
                  // other drivers take a quoted literal
                  result =
                    new StringBuffer("'")
                      .append(value.toString())
                      .append("'")
                      .toString();
                }
              }
              else
              {
                if (Referenceable.class.isAssignableFrom(valueClass))
                {
                  // The key string is inserted raw, without quotes or escaping.
                  result = ((Referenceable)value).getKeyString();
                }
                else
                {
                  result = value.toString();
                }
              }
            } // else not time, check timestamp 
          } // else not date, check time
        } // else not boolean, check date
      } // else not string
    } // else no formatter
    return result;
  }
  
  private void addLogicalCriteria(Criteria.Logical criteria, String operator, Object extra)
  {
    // Every group is wrapped in parentheses, so nesting keeps its precedence. And(a = 1, b = 2)
    // gives "(a = 1 AND b = 2)". An empty group gives "()".
    Result result= (Result)extra;
    result.buffer.append('(');
    boolean firstTime = true;
    for(Enumeration e = criteria.elements(); e.hasMoreElements(); /* empty */)
    {
      if (!firstTime)
      {
        result.buffer.append(' ');
        result.buffer.append(operator);
        result.buffer.append(' ');
      }
      else
      {
        firstTime = false;
      }
      ((Criteria)e.nextElement()).apply(this, extra);
    }
    result.buffer.append(')');
  }
  
  public final Object visit(Criteria.And criteria, Object extra)
  {
    addLogicalCriteria(criteria, "AND", extra);
    return null;
  }
  
  public final Object visit(Criteria.Or criteria, Object extra)
  {
    addLogicalCriteria(criteria, "OR", extra);
    return null;
  }
  
  public final Object visit(Criteria.Not criteria, Object extra)
  {
    Result result = (Result)extra;
    // Not adds no parentheses of its own. A comparison child yields " NOT a = 1", while a logical
    // child brings its own parentheses.
    result.buffer.append(" NOT ");
    criteria.element().apply(this, extra);
    return null;
  }
  
  public final Object visit(Criteria.Any criteria, Object extra)
  {
    // no addition on its own; within And, Or or Not, a term that is always true
    Result result = (Result)extra;
    // At top level the buffer is empty. Inside a group or after NOT, text is already present.
    if (result.buffer.length() > 0)
    {
      result.buffer.append("1 = 1");
    }
    return null;
  }
  
  public final Object visit(Criteria.None criteria, Object extra)
  {
    Result result = (Result)extra;
    result.buffer.append("0 = 1");
    return null;
  }
  
  protected void addComparisonCriteria(Criteria.Comparison criteria, String operator, Object extra)
  {
    Result result= (Result)extra;
    
    result.buffer.append(columnNameFor(criteria.name(), result.alias));
    result.buffer.append(operator);
    // The value is rendered with the criteria name, so name formatters apply.
    result.buffer.append(renderValue(criteria.name(), criteria.value()));
  }
  
  public final Object visit(Criteria.Equal criteria, Object extra)
  {
    addComparisonCriteria(criteria, " = ", extra);
    return null;
  }
  
  public final Object visit(Criteria.NotEqual criteria, Object extra)
  {
    addComparisonCriteria(criteria, " <> ", extra);
    return null;
  }
  
  public final Object visit(Criteria.LessThan criteria, Object extra)
  {
    addComparisonCriteria(criteria, " < ", extra);
    return null;
  }
  
  public final Object visit(Criteria.GreaterThan criteria, Object extra)
  {
    addComparisonCriteria(criteria, " > ", extra);
    return null;
  }

  public final Object visit(Criteria.LessThanOrEqual criteria, Object extra)
  {
    addComparisonCriteria(criteria, " <= ", extra);
    return null;
  }

  public final Object visit(Criteria.GreaterThanOrEqual criteria, Object extra)
  {
    addComparisonCriteria(criteria, " >= ", extra);
    return null;
  }
    
  public final Object visit(Criteria.Soundex criteria, Object extra)
  {
    Result result = (Result)extra;
    result.buffer.append(new StringBuffer("soundex(")
      .append(columnNameFor(criteria.name(), result.alias))
      .append(")")
      .toString());
    // Both sides go through soundex(), so the database compares phonetic codes rather than the raw
    // text.
    result.buffer.append('=');
    result.buffer.append(new StringBuffer("soundex(")
      .append(renderValue(criteria.name(), criteria.value()))
      .append(")")
      .toString());
    return null;
  }
  
  public final Object visit(Criteria.StartsWith criteria, Object extra)
  {
    // The value must be a String. Its own wildcards stay active: "ab" becomes "ab*", rendered as
    // 'ab%'.
    return visit(new Criteria.Like(criteria.name(), new StringBuffer()
      .append((String)criteria.value())
      .append("*")
      .toString(), criteria.ignoreCase()), extra);
  }
  
  public final Object visit(Criteria.EndsWith criteria, Object extra)
  {
    return visit(new Criteria.Like(criteria.name(), new StringBuffer()
      .append("*")
      .append((String)criteria.value())
      .toString(), criteria.ignoreCase()), extra);
  }
  
  public final Object visit(Criteria.Like criteria, Object extra)
  {
    Result result = (Result)extra;
    if (criteria.ignoreCase())
    {
      result.buffer.append("UPPER(");
      result.buffer.append(columnNameFor(criteria.name(), result.alias));
      result.buffer.append(")");
      result.buffer.append(" LIKE ");
      // The value is rendered before wildcards are translated. Quotes and doubled quotes are
      // already in place and pass through unchanged. The column side is also wrapped in UPPER.
      result.buffer.append(toSqlLike(renderValue(criteria.name(), criteria.value()).toUpperCase()));
      result.buffer.append(" ESCAPE '\\'");
    }
    else
    {
      result.buffer.append(columnNameFor(criteria.name(), result.alias));
      result.buffer.append(" LIKE ");
      result.buffer.append(toSqlLike(renderValue(criteria.name(), criteria.value())));
      result.buffer.append(" ESCAPE '\\'");
    }
    return null;
  }
  
  public final Object visit(Criteria.OneOf criteria, Object extra)
  {
    Result result = (Result)extra;
    result.buffer.append(columnNameFor(criteria.name(), result.alias));
    // Each value is rendered separately. Example: values "a" and "b" give "code IN ('a','b')".
    result.buffer.append(" IN (");
    String comma = "";
    for(Enumeration e = criteria.values(); e.hasMoreElements(); /* empty */ )
    {
      result.buffer.append(comma);
      result.buffer.append(renderValue(criteria.name(), e.nextElement()));
      comma = ",";
    }
    result.buffer.append(")");
    return null;
  }
  
  public final Object visit(Criteria.Null criteria, Object extra)
  {
    Result result = (Result)extra;
    result.buffer.append(columnNameFor(criteria.name(), result.alias));
    result.buffer.append(" is NULL");
    return null;
  }
  
  public final Object visit(Criteria.EqualIgnoreCase criteria, Object extra)
  {
    Result result= (Result)extra;
    
    result.buffer.append("UPPER(");
    result.buffer.append(columnNameFor(criteria.name(), result.alias));
    result.buffer.append(")");
    result.buffer.append(" = ");
    // use whatever formatting is put into place then uppercase it
    result.buffer.append(renderValue(criteria.name(), criteria.value()).toUpperCase());
    return null;
  }
  
  public final Object visit(Criteria.ValidTime criteria, Object extra)
  {
    Result result = (Result)extra;
    
    // restrict the id to the owners of the history rows (alias "h")
    // that satisfy the condition, rendered by the valid time generator
    result.buffer.append(columnNameFor("id", result.alias));
    result.buffer.append(" IN ");
    result.buffer.append("(select ");
    result.buffer.append(validTimeGenerator_.columnNameFor("owner", "h"));
    result.buffer.append(" from ");
    result.buffer.append(columnNameFor("_history", null));
    result.buffer.append(" h where ");
    
    // The condition is rendered with alias "h", so its columns refer to the history rows of the
    // subquery.
    Result condition = new Result("h");
    criteria.condition().apply(validTimeGenerator_, condition);
    result.buffer.append(condition.buffer.toString());
    result.buffer.append(')');
    return null;
  }
  
  private Hashtable nameMap_ = new Hashtable();
  private Hashtable formatterMap_ = new Hashtable();
  private SQLQueryGenerator validTimeGenerator_ = null;
  
  /**
   * Read once per instance when it is constructed. When unset it is null, which selects the quoted
   * timestamp form.
   */
  private String driver = 
      Settings.instance()
         .propertiesFor("gov.va.med.term.access.maint.factory.db.hibernate.TransactionFactory")
         .getProperty("hibernate.connection.driver_class");

}
