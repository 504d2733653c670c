package gov.va.med.term.access.types;

/**
 * An object that can be referred to by a key.
 */
public interface Referenceable
{
  /**
   * Returns the key of this object, as it is rendered into SQL.
   * @return the key string.
   */
  public String getKeyString();
}
