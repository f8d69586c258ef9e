package internal.atlaslite.jcce.ldap.jndi.schema;

import java.util.Collection;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import javax.naming.NameClassPair;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;

/**
 * The object classes of a directory's schema, read at once from the JNDI schema
 * tree. Each definition is the set of its RFC 4512 fields as JNDI names them (NAME, DESC, SUP, MUST,
 * MAY, SYNTAX, ...). Names compare ignoring case.
 */
public class SchemaDescriptor
{
    private final Map<String, Attributes> m_objectClasses =
            new TreeMap<String, Attributes>(String.CASE_INSENSITIVE_ORDER);

    /**
     * @param schema the schema tree, as DirContext.getSchema gives it
     * @throws NamingException if the tree cannot be read
     */
    public SchemaDescriptor(final DirContext schema) throws NamingException
    {
        NamingEnumeration<NameClassPair> names = schema.list("ClassDefinition");
        while(names.hasMore())
        {
            String name = names.next().getName();
            m_objectClasses.put(name, schema.getAttributes("ClassDefinition/" + name));
        }
    }

    /**
     * @param name an object class name
     * @return its definition, or null when the schema has no such class
     */
    public Attributes getObjectClass(final String name)
    {
        return m_objectClasses.get(name);
    }

    /**
     * @param objectClass an object class name
     * @return the names of the attributes the class and its superclasses require or allow; empty for
     * an unknown class
     * @throws NamingException if a definition cannot be read
     */
    public Set<String> getAttributeNames(final String objectClass) throws NamingException
    {
        Set<String> names = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);
        addAttributeNames(objectClass, names, new TreeSet<String>(String.CASE_INSENSITIVE_ORDER));
        return names;
    }

    private void addAttributeNames(final String objectClass, final Set<String> names,
                                   final Set<String> visited) throws NamingException
    {
        Attributes definition = getObjectClass(objectClass);
        if(null == definition || !visited.add(objectClass))
            return;
        addValues(definition.get("MUST"), names);
        addValues(definition.get("MAY"), names);
        Set<String> superClasses = new TreeSet<String>();
        addValues(definition.get("SUP"), superClasses);
        for(String superClass : superClasses)
            addAttributeNames(superClass, names, visited);
    }

    private static void addValues(final Attribute attribute, final Collection<String> values)
            throws NamingException
    {
        if(null != attribute)
            for(NamingEnumeration<?> e = attribute.getAll(); e.hasMore();)
                values.add(e.next().toString());
    }
}
