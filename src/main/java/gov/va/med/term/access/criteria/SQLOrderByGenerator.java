package gov.va.med.term.access.criteria;

import java.util.HashMap;

/**
 * 
 * This is a helper class for generating the expression needed
 * for a select-statements' <code>ORDER-BY</code> phrase. It receives
 * an OQL-style expression that refers to java-attibutes, and converts
 * it to one that refers to database column names. If no column name
 * is provided, then the field-name is used.
 *
 */
@SuppressWarnings("unchecked")
public class SQLOrderByGenerator {
	private HashMap nameMap_ = new HashMap();
    
    /**
     * Constructs an ordering expression generator.
     */
    public SQLOrderByGenerator() {
    }
	
	/**
	 * Sets a "hint" for how to convert a java attribute name to SQL column name.
	 * @param fieldName OQL field name
	 * @param columnName SQL column name
	 */
	public void setNameMapping(String fieldName, String columnName) {
		// A later mapping for the same field replaces the earlier one.
		nameMap_.put(fieldName, columnName);
	}

	/**
	 * Generates a fully-qualified column name based on a field name
	 * and an optional alias.
	 * @param fieldName the java attribute name
	 * @param alias the optional alias or table name used to qualify the 
	 * column name.
	 * @return a fully-qualified column name.
	 */
	public String columnNameFor(String fieldName, String alias) {
		StringBuffer qualifiedColumnName = new StringBuffer();
		// A null alias leaves the column unqualified.
		if (alias != null) {
			qualifiedColumnName.append(alias);
			qualifiedColumnName.append('.');
		}
		
		String columnName = (String)nameMap_.get(fieldName);
		// Fields with no mapping keep their Java name as the column name.
		qualifiedColumnName.append(columnName == null ? fieldName : columnName);
		return qualifiedColumnName.toString();
	}
	
	/**
	 * Same as generate(fields, null), so no alias qualifies the columns.
	 */
	public String generate(String fields) {
		return generate(fields, null);
	}
	
	/**
	 * Converts an order-by phrase from one based on the Java field names
	 * to one based on the column names. The alias, if given, is used to
	 * qualify the column names. Words following a field name are copied
	 * unchanged.
	 * @param fields the order-by phrase using Java field names
	 * @param alias the optional alias used to qualify the column names
	 * @return the order-by phrase using column names
	 */
	public String generate(String fields, String alias) {
		StringBuffer result = new StringBuffer();
		// With code mapped to CODE_ID, "code desc, name" and alias "t" give "t.CODE_ID desc,
		// t.name".
		String array[] = fields.split(",");
		for (int i = 0; i < array.length; i++) {
			String parts[] = array[i].trim().split("\\s+");
			if (i != 0) {
				result.append(", ");
			}
			for (int j = 0; j < parts.length; j++) {
				// Only the first word of each term is translated. Direction words are copied as
				// written.
				if (j == 0) {
					result.append(columnNameFor(parts[j].trim(), alias));
				}
				else {
					result.append(' ');
					result.append(parts[j].trim());
				}
				
			}	
		}
		return result.toString();
	}

}
