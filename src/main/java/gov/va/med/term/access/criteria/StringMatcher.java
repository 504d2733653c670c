/*
 * Decides whether one string satisfies a Criteria tree by visiting it. The matches method passes
 * the string as the visitor's extra argument, and each visit returns a Boolean. And, Or and Not
 * recurse into their children with the same string. Comparisons use the string forms of values, so
 * ordering is lexicographic. Like, StartsWith, EndsWith and Soundex defer to the criteria's own
 * match method.
 */
package gov.va.med.term.access.criteria;

import java.util.Enumeration;

/**
 * An object that determines if a <code>Criteria</code> matches a given string.
 * Values are compared by their string representations.
 */
public class StringMatcher
  implements Criteria.Visitor
, Criteria.Any.Visitor
, Criteria.None.Visitor
, Criteria.Equal.Visitor
, Criteria.NotEqual.Visitor
, Criteria.LessThan.Visitor
, Criteria.GreaterThan.Visitor
, Criteria.LessThanOrEqual.Visitor
, Criteria.GreaterThanOrEqual.Visitor
, Criteria.And.Visitor
, Criteria.Or.Visitor
, Criteria.Not.Visitor
, Criteria.Like.Visitor
, Criteria.EqualIgnoreCase.Visitor
, Criteria.StartsWith.Visitor
, Criteria.EndsWith.Visitor
, Criteria.Soundex.Visitor
, Criteria.OneOf.Visitor
, Criteria.InRange.Visitor
, Criteria.Null.Visitor
{
  public StringMatcher(Criteria criteria)
  {
    criteria_ = criteria;
  }

  /**
   * A null string reaches the visits as a null extra; only the Null visit and the equals-based
   * checks are written to take it.
   */
  public boolean matches(String string)
  {
    return criteria_.apply(this, string).equals(Boolean.TRUE);
  }
  
  public Object visit(Criteria.And criteria, Object extra)
  {
    Enumeration e = criteria.elements();
    // Starts true and stops at the first false term, so an empty And matches every string.
    Boolean result = Boolean.TRUE;
    while(result && e.hasMoreElements())
    {
      result = (Boolean)((Criteria)e.nextElement()).apply(this, extra);
    }
    return result;
  }
  
  public Object visit(Criteria.Or criteria, Object extra)
  {
    Enumeration e = criteria.elements();
    // An Or with no terms matches every string; otherwise it returns true at the first matching
    // term.
    if (!e.hasMoreElements())
    {
      return Boolean.TRUE;
    }
    else
    {
      while(e.hasMoreElements())
      {
        Boolean termResult = (Boolean)((Criteria)e.nextElement()).apply(this, extra);
        if (termResult)
        {
          return termResult;
        }
      }
    }
    return Boolean.FALSE;
  }
  
  public Object visit(Criteria.InRange criteria, Object extra)
  {
    // Bounds are compared as strings, not numbers. For example, with lower "10" and upper "20",
    // the value "100" is in range because "10" < "100" < "20" lexicographically.
    boolean result = criteria.isExclusive()
                   ? criteria.lower().toString().compareTo(extra.toString()) < 0 && extra.toString().compareTo(criteria.upper().toString()) < 0
                   : criteria.lower().toString().compareTo(extra.toString()) <= 0 && extra.toString().compareTo(criteria.upper().toString()) <= 0;
    return (result ? Boolean.TRUE : Boolean.FALSE);
  }
  
  public Object visit(Criteria.Any criteria, Object extra)
  {
    return Boolean.TRUE;
  }
  
  public Object visit(Criteria.None criteria, Object extra)
  {
    return Boolean.FALSE;
  }
  
  public Object visit(Criteria.Not criteria, Object extra)
  {
    return (((Boolean)criteria.element().apply(this, extra)).booleanValue() ? Boolean.FALSE : Boolean.TRUE);
  }
  
  public Object visit(Criteria.Equal criteria, Object extra)
  {
    // The criteria value's string is compared with the extra object by equals, so a null extra
    // gives false rather than an exception.
    return criteria.value().toString().equals(extra) ? Boolean.TRUE : Boolean.FALSE;
  }

  public Object visit(Criteria.NotEqual criteria, Object extra)
  {
    return criteria.value().toString().equals(extra) ? Boolean.FALSE : Boolean.TRUE;
  }
  
  public Object visit(Criteria.LessThan criteria, Object extra)
  {
    // The ordering is lexicographic: "9" is not less than "10", because '9' sorts after '1'.
    return extra.toString().compareTo(criteria.value().toString()) < 0 ? Boolean.TRUE : Boolean.FALSE;
  }
  
  public Object visit(Criteria.GreaterThan criteria, Object extra)
  {
    return extra.toString().compareTo(criteria.value().toString()) > 0 ? Boolean.TRUE : Boolean.FALSE;
  }
  
  public Object visit(Criteria.LessThanOrEqual criteria, Object extra)
  {
    return extra.toString().compareTo(criteria.value().toString()) <= 0 ? Boolean.TRUE : Boolean.FALSE;
  }
  
  public Object visit(Criteria.GreaterThanOrEqual criteria, Object extra)
  {
    return extra.toString().compareTo(criteria.value().toString()) >= 0 ? Boolean.TRUE : Boolean.FALSE;    
  }
  
  public Object visit(Criteria.Like criteria, Object extra)
  {
    return criteria.match(extra.toString()) ? Boolean.TRUE : Boolean.FALSE;
  }
  
  public Object visit(Criteria.EqualIgnoreCase criteria, Object extra)
  {
    return criteria.value().toString().equalsIgnoreCase(extra.toString()) ? Boolean.TRUE : Boolean.FALSE;
  }
  
  public Object visit(Criteria.StartsWith criteria, Object extra)
  {
    return criteria.match(extra.toString()) ? Boolean.TRUE : Boolean.FALSE;
  }
  
  public Object visit(Criteria.EndsWith criteria, Object extra)
  {
    return criteria.match(extra.toString()) ? Boolean.TRUE : Boolean.FALSE;
  }
  
  public Object visit(Criteria.Soundex criteria, Object extra)
  {
    return criteria.match(extra.toString()) ? Boolean.TRUE : Boolean.FALSE;
  }
  
  public Object visit(Criteria.OneOf criteria, Object extra)
  {
    // Returns true at the first value whose string equals the input; an empty value list gives
    // false.
    for(Enumeration e = criteria.values(); e.hasMoreElements(); /* empty */ )
    {
      if (e.nextElement().toString().equals(extra))
      {
        return Boolean.TRUE;
      }
    }
    return Boolean.FALSE;
  }
  
  public Object visit(Criteria.Null criteria, Object extra)
  {
    // True only for a null input; an empty string does not count as null.
    return extra == null ? Boolean.TRUE : Boolean.FALSE;
  }
  
  /**
   * Set once in the constructor; matches keeps no other state between calls, so one matcher can
   * test many strings.
   */
  private Criteria criteria_;
}
