/*
 * Builds one criteria, a name pattern and a status equality joined by And, and uses it twice. The
 * SQL generator, given field-to-column mappings before generate is called, renders it as a WHERE
 * condition for "t". The object matcher applies it to an in-memory array of terms.
 */
import gov.va.med.term.access.criteria.Criteria;
import gov.va.med.term.access.criteria.ObjectMatcher;
import gov.va.med.term.access.criteria.SQLQueryGenerator;

/**
 * Builds a criteria, prints the SQL condition made of it and the terms it keeps.
 */
public class Example
{
    /** A term with a name and a status. */
    public static class Term
    {
        public String name;
        public int status;

        public Term(String name, int status)
        {
            this.name = name;
            this.status = status;
        }
    }

    public static void main(String[] args)
    {
        Criteria criteria = new Criteria.And(new Criteria.Like("name", "asp*", true),
                new Criteria.Equal("status", Integer.valueOf(1)));

        SQLQueryGenerator generator = new SQLQueryGenerator();
        generator.setNameMapping("name", "TERM_NAME");
        generator.setNameMapping("status", "STATUS_ID");
        System.out.println("WHERE " + generator.generate(criteria, "t"));

        Term[] terms = { new Term("Aspirin", 1), new Term("aspartame", 0), new Term("Ibuprofen", 1) };
        Object[] kept = ObjectMatcher.filter(criteria, terms);
        for (int i = 0; i < kept.length; i++)
        {
            // filter returns Object[], so each kept element is cast back to Term to read its name.
            System.out.println("kept: " + ((Term) kept[i]).name);
        }
    }
}
