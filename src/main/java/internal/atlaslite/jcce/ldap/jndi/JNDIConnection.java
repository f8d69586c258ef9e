package internal.atlaslite.jcce.ldap.jndi;

import internal.atlaslite.jcce.crypto.PasswordHolder;
import internal.atlaslite.jcce.datasource.SimpleWritableDataSource;
import internal.atlaslite.jcce.datasource.WritableDataSource;
import internal.atlaslite.jcce.interfaces.base.HasBuildString;
import internal.atlaslite.jcce.interfaces.base.HasId;
import internal.atlaslite.jcce.ldap.jndi.schema.SchemaDescriptor;
import internal.atlaslite.jcce.logging.LogMessageBuilder;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.util.uuid.UUIDFactory;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Map.Entry;
import java.util.function.LongConsumer;
import java.util.function.ObjLongConsumer;

import javax.naming.AuthenticationException;
import javax.naming.AuthenticationNotSupportedException;
import javax.naming.CommunicationException;
import javax.naming.CompositeName;
import javax.naming.Context;
import javax.naming.Name;
import javax.naming.NameAlreadyBoundException;
import javax.naming.NameNotFoundException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.OperationNotSupportedException;
import javax.naming.PartialResultException;
import javax.naming.ServiceUnavailableException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.DirContext;
import javax.naming.directory.ModificationItem;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.Control;
import javax.naming.ldap.ExtendedRequest;
import javax.naming.ldap.ExtendedResponse;
import javax.naming.ldap.InitialLdapContext;
import javax.naming.ldap.LdapContext;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;
import javax.naming.ldap.StartTlsRequest;
import javax.naming.ldap.StartTlsResponse;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLSocketFactory;

/**
 * One LDAP connection of a replica, over a JNDI {@link InitialLdapContext}, bound as the store's
 * administrator or as a user. Each operation reports its duration or failure to the replica and
 * gives a JNDI failure as the JNDIException class that names it. An established connection is
 * registered with {@link JNDIConnectionList}, which closes it some time after it is invalidated.
 */
public class JNDIConnection implements HasId, HasBuildString
{
    /**
     * Who the connection is bound as.
     */
    public enum ConnectionType
    {
        ADMIN_CONNECTION,
        USER_CONNECTION
    }

    /**
     * An operation on the context.
     */
    private interface Operation<T>
    {
        T run(LdapContext context) throws NamingException;
    }

    private final String m_id = UUIDFactory.newRandomUUID();

    private final JNDIStoreReplica m_replica;

    private final ConnectionType m_type;

    private final String m_socketFactoryClassname;

    private final String m_secureSocketFactoryClassname;

    /** Null until connected and after close. */
    private volatile LdapContext m_context;

    private volatile String m_bindName;

    /** When the connection was invalidated, zero while it is valid. */
    private volatile long m_invalidatedTime;

    private volatile long m_lastTimeUsed = System.currentTimeMillis();

    private volatile boolean m_checkedOut;

    /**
     * @param replica the replica connected to
     * @param type who the connection is bound as
     * @param socketFactoryClassname the socket factory for plain connections, or null
     * @param secureSocketFactoryClassname the socket factory for SSL and StartTLS, or null
     */
    JNDIConnection(final JNDIStoreReplica replica, final ConnectionType type,
                   final String socketFactoryClassname, final String secureSocketFactoryClassname)
    {
        m_replica = replica;
        m_type = type;
        m_socketFactoryClassname = socketFactoryClassname;
        m_secureSocketFactoryClassname = secureSocketFactoryClassname;
    }

    /**
     * Connect and bind, then register with the connection list.
     * @param name the name to bind as
     * @param credential the password
     * @throws JNDIException the bind failure as the store's directory plugin or the JNDI failure
     * names it
     */
    void connect(final String name, final PasswordHolder credential) throws JNDIException
    {
        long start = System.currentTimeMillis();
        Hashtable<String, Object> env = new Hashtable<String, Object>();
        env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
        env.put(Context.PROVIDER_URL, m_replica.getServerUrl());
        env.put("com.sun.jndi.ldap.connect.timeout", String.valueOf(m_replica.getBindTimeout()));
        if(JNDIStoreReplica.READ_TIMEOUT_NONE != m_replica.getReadTimeout())
            env.put("com.sun.jndi.ldap.read.timeout", String.valueOf(m_replica.getReadTimeout()));
        env.put("java.naming.ldap.attributes.binary", getUserStore().getSpaceSeperatedBinaryLdapAttributeNames());
        String socketFactory = m_replica.isSecureConnection() ? m_secureSocketFactoryClassname
                                                              : m_socketFactoryClassname;
        if(StringUtil.isDefined(socketFactory))
            env.put("java.naming.ldap.factory.socket", socketFactory);
        if(!m_replica.isStartTls())
            putCredentials(env, name, credential);
        getUserStore().onCreateConnection(env);
        LdapContext context = null;
        try
        {
            context = new InitialLdapContext(env, null);
            if(m_replica.isStartTls())
            {
                // Bind only once the connection is protected.
                StartTlsResponse tls = (StartTlsResponse) context.extendedOperation(new StartTlsRequest());
                if(StringUtil.isDefined(m_secureSocketFactoryClassname))
                    tls.negotiate((SSLSocketFactory) Class.forName(m_secureSocketFactoryClassname)
                            .getMethod("getDefault").invoke(null));
                else
                    tls.negotiate();
                bind(context, name, credential);
            }
        }
        catch(Exception e)
        {
            closeQuietly(context);
            m_replica.addLdapFailedCreateConnDuration(e.getClass().getSimpleName(),
                                                      System.currentTimeMillis() - start);
            throw toBindException("Bind as " + name + " to " + m_replica.getServerUrl() + " failed", e);
        }
        m_context = context;
        m_bindName = name;
        m_replica.addLdapCreateConnDuration(System.currentTimeMillis() - start);
        JNDIConnectionList.getInstance().add(this);
    }

    /**
     * Bind this connection as another user.
     * @param name the name to bind as
     * @param credential the password
     * @throws JNDIException the bind failure; the connection is then invalidated
     */
    void rebind(final String name, final PasswordHolder credential) throws JNDIException
    {
        long start = System.currentTimeMillis();
        LdapContext context = getContext();
        try
        {
            bind(context, name, credential);
        }
        catch(Exception e)
        {
            setInvalidated();
            m_replica.addLdapFailedRebindOperationDuration(e.getClass().getSimpleName(),
                                                           System.currentTimeMillis() - start);
            if(e instanceof AuthenticationException)
                m_replica.incFailedRebindAuthenticationException();
            JNDIException mapped = toBindException("Rebind as " + name + " failed", e);
            if(mapped instanceof JNDIExceptionCommunication)
                m_replica.incFailedRebindCommunicationException();
            throw mapped;
        }
        m_bindName = name;
        m_replica.addLdapRebindOperationDuration(System.currentTimeMillis() - start);
        m_replica.incSuccessfulRebind();
    }

    private static void putCredentials(final Hashtable<String, Object> env, final String name,
                                       final PasswordHolder credential)
    {
        env.put(Context.SECURITY_AUTHENTICATION, "simple");
        env.put(Context.SECURITY_PRINCIPAL, null == name ? "" : name);
        // A copy: the context keeps it for reconnects after the caller wipes the holder.
        char[] password = null == credential ? null : credential.getPassword();
        env.put(Context.SECURITY_CREDENTIALS, null == password ? new char[0] : password.clone());
    }

    private static void bind(final LdapContext context, final String name, final PasswordHolder credential)
            throws NamingException
    {
        Hashtable<String, Object> credentials = new Hashtable<String, Object>();
        putCredentials(credentials, name, credential);
        for(Entry<String, Object> entry : credentials.entrySet())
            context.addToEnvironment(entry.getKey(), entry.getValue());
        context.reconnect(null);
    }

    /**
     * Map a failed bind, letting the store's directory plugin name it first.
     */
    private JNDIException toBindException(final String message, final Exception e) throws JNDIException
    {
        if(e instanceof AuthenticationException)
            getUserStore().onCreateConnectionException((AuthenticationException) e);
        else if(e instanceof OperationNotSupportedException)
            getUserStore().onCreateConnectionException((OperationNotSupportedException) e);
        return toJNDIException(message, e, true);
    }

    /**
     * @param message the message of the new exception
     * @param e a JNDI or I/O failure
     * @param binding true while connecting or binding
     * @return the JNDIException class that names the failure
     */
    static JNDIException toJNDIException(final String message, final Exception e, final boolean binding)
    {
        Throwable root = e instanceof NamingException ? ((NamingException) e).getRootCause() : e.getCause();
        if(e instanceof SSLHandshakeException || root instanceof SSLHandshakeException)
            return new JNDIExceptionSSLHandshake(message, e);
        // A read timeout comes as a plain NamingException that says so.
        if(root instanceof SocketTimeoutException || String.valueOf(e.getMessage()).contains("timed out"))
            return binding ? new JNDIExceptionConnectionTimeout(message, e)
                           : new JNDIExceptionSocketTimeout(message, e);
        // A connection the server closed comes as a plain NamingException that says so.
        if(e instanceof CommunicationException || e instanceof ServiceUnavailableException
                || e instanceof IOException || String.valueOf(e.getMessage()).contains("connection has been closed"))
            return new JNDIExceptionCommunication(message, e);
        if(e instanceof NameNotFoundException)
            return new JNDIExceptionNameNotFound(message, e);
        if(e instanceof NameAlreadyBoundException)
            return new JNDIExceptionDuplicateName(message, e);
        if(e instanceof AuthenticationException)
            return new JNDIExceptionIncorrectPassword(message, e);
        if(binding || e instanceof AuthenticationNotSupportedException)
            return new JNDIExceptionBind(message, e);
        return new JNDIException(message, e);
    }

    private LdapContext getContext() throws JNDIException
    {
        LdapContext context = m_context;
        if(null == context)
            throw new JNDIExceptionCommunication("The connection to " + m_replica.getServerUrl() + " is closed");
        return context;
    }

    /**
     * Run an operation, report its duration or failure, and map its failure. A communication
     * failure invalidates the connection.
     */
    private <T> T perform(final String what, final Operation<T> operation, final LongConsumer duration,
                          final ObjLongConsumer<String> failure) throws JNDIException
    {
        long start = System.currentTimeMillis();
        m_lastTimeUsed = start;
        LdapContext context = getContext();
        try
        {
            context.setRequestControls(null);
            T result = operation.run(context);
            duration.accept(System.currentTimeMillis() - start);
            return result;
        }
        catch(NamingException e)
        {
            failure.accept(e.getClass().getSimpleName(), System.currentTimeMillis() - start);
            JNDIException mapped = toJNDIException(what + " failed", e, false);
            if(mapped instanceof JNDIExceptionCommunication || mapped instanceof JNDIExceptionSocketTimeout)
                setInvalidated();
            throw mapped;
        }
    }

    /**
     * A DN as a JNDI name of one component, so that a '/' in it is not taken as a separator; the
     * empty DN (the root DSE) as the empty name.
     */
    private static Name toName(final String dn) throws NamingException
    {
        return null == dn || dn.isEmpty() ? new CompositeName() : new CompositeName().add(dn);
    }

    private static String[] toArray(final Collection<? extends String> names)
    {
        return null == names ? null : names.toArray(new String[names.size()]);
    }

    private static void fill(final WritableDataSource<String> dataSource, final Attributes attributes)
            throws NamingException
    {
        for(NamingEnumeration<? extends Attribute> all = attributes.getAll(); all.hasMore();)
        {
            Attribute attribute = all.next();
            for(NamingEnumeration<?> values = attribute.getAll(); values.hasMore();)
                dataSource.addValue(attribute.getID(), values.next());
        }
    }

    /**
     * @return the context, for reads the store does itself
     */
    public LdapContext getDirContext()
    {
        m_lastTimeUsed = System.currentTimeMillis();
        return m_context;
    }

    /**
     * Search. With response controls asked for, they are kept in responseControls[0] once the
     * results have been read to the end.
     * @throws JNDIException if the search cannot start
     */
    public NamingEnumeration<SearchResult> doSearch(final String dn, final SearchControls searchControls,
                                                    final String filter, final Control[] requestControls,
                                                    final Control[][] responseControls,
                                                    final LogMessageBuilder builder, final int depth)
            throws JNDIException
    {
        return perform("Search of " + dn, context ->
        {
            context.setRequestControls(requestControls);
            NamingEnumeration<SearchResult> results = context.search(toName(dn), filter, searchControls);
            return (null == responseControls || 0 == responseControls.length)
                    ? results : new SearchResults(results, context, responseControls);
        }, m_replica::addLdapSearchDuration, m_replica::addLdapFailedSearchDuration);
    }

    /**
     * @param attributes the attributes to read, or null for all
     * @return the object's attributes, named by its DN
     */
    public SearchResult getObject(final String dn, final Collection<? extends String> attributes,
                                  final LogMessageBuilder builder, final int depth) throws JNDIException
    {
        return perform("Read of " + dn, context ->
        {
            SearchResult result = new SearchResult(dn, null,
                    context.getAttributes(toName(dn), toArray(attributes)), false);
            result.setNameInNamespace(dn);
            return result;
        }, m_replica::addLdapGetObjectDuration, m_replica::addLdapFailedGetObjectDuration);
    }

    /**
     * Read an object's attributes into a data source, one value at a time.
     */
    public void getObject(final String dn, final Collection<? extends String> attributes,
                          final WritableDataSource<String> dataSource,
                          final LogMessageBuilder builder, final int depth) throws JNDIException
    {
        perform("Read of " + dn, context ->
        {
            fill(dataSource, context.getAttributes(toName(dn), toArray(attributes)));
            return null;
        }, m_replica::addLdapGetObjectDuration, m_replica::addLdapFailedGetObjectDuration);
    }

    /**
     * @param attributes the attributes to read, or null for all
     * @param categoryName the object class of the children to read, or null for all
     * @return the immediate children, each named by its DN and in the given category
     */
    public Collection<SimpleWritableDataSource> getChildren(final String dn,
                                                            final Collection<? extends String> attributes,
                                                            final String categoryName) throws JNDIException
    {
        return perform("Read of the children of " + dn, context ->
        {
            SearchControls controls = new SearchControls();
            controls.setSearchScope(SearchControls.ONELEVEL_SCOPE);
            controls.setReturningAttributes(toArray(attributes));
            NamingEnumeration<SearchResult> results = StringUtil.isDefined(categoryName)
                    ? context.search(toName(dn), "(objectClass={0})", new Object[] { categoryName }, controls)
                    : context.search(toName(dn), "(objectClass=*)", controls);
            Collection<SimpleWritableDataSource> children = new ArrayList<SimpleWritableDataSource>();
            try
            {
                while(results.hasMore())
                {
                    SearchResult result = results.next();
                    SimpleWritableDataSource child =
                            new SimpleWritableDataSource(result.getNameInNamespace(), categoryName);
                    fill(child, result.getAttributes());
                    children.add(child);
                }
            }
            catch(PartialResultException e)
            {
                // Referrals are not followed; the children found here are the answer.
            }
            return children;
        }, m_replica::addLdapSearchDuration, m_replica::addLdapFailedSearchDuration);
    }

    /**
     * Replace the values of one attribute.
     * @param value the new value; an Object[] gives several values, null removes the attribute
     */
    public void modifyAttribute(final String dn, final String attrName, final Object value,
                                final LogMessageBuilder builder, final int depth) throws JNDIException
    {
        Attribute attribute = new BasicAttribute(attrName);
        if(value instanceof Object[])
            for(Object item : (Object[]) value)
                attribute.add(item);
        else if(null != value)
            attribute.add(value);
        modify(dn, new ModificationItem[] { new ModificationItem(DirContext.REPLACE_ATTRIBUTE, attribute) });
    }

    /**
     * Replace the values of several attributes; an empty or null collection removes one.
     */
    public void modifyAttributes(final String dn,
                                 final Collection<? extends Entry<? extends String,
                                                                  ? extends Collection<? extends Object>>> attributes,
                                 final LogMessageBuilder builder, final int depth) throws JNDIException
    {
        ModificationItem[] items = new ModificationItem[attributes.size()];
        int i = 0;
        for(Entry<? extends String, ? extends Collection<? extends Object>> entry : attributes)
        {
            Attribute attribute = new BasicAttribute(entry.getKey());
            if(null != entry.getValue())
                for(Object item : entry.getValue())
                    attribute.add(item);
            items[i++] = new ModificationItem(DirContext.REPLACE_ATTRIBUTE, attribute);
        }
        modify(dn, items);
    }

    private void modify(final String dn, final ModificationItem[] items) throws JNDIException
    {
        perform("Modification of " + dn, context ->
        {
            context.modifyAttributes(toName(dn), items);
            return null;
        }, m_replica::addLdapModifyObjectDuration, m_replica::addLdapFailedModifyObjectDuration);
    }

    /**
     * @param containerDn the parent's DN
     * @param rdn the new object's relative DN, such as "cn=name"
     * @param attributes the new object's attributes
     */
    public void createObject(final String containerDn, final String rdn, final Attributes attributes)
            throws JNDIException
    {
        perform("Creation of " + rdn + " in " + containerDn, context ->
        {
            LdapName name = new LdapName(containerDn);
            name.add(new Rdn(rdn));
            context.createSubcontext(toName(name.toString()), attributes).close();
            return null;
        }, m_replica::addLdapCreateObjectDuration, m_replica::addLdapFailedCreateObjectDuration);
    }

    public void deleteObject(final String dn) throws JNDIException
    {
        perform("Deletion of " + dn, context ->
        {
            context.destroySubcontext(toName(dn));
            return null;
        }, m_replica::addLdapDeleteObjectDuration, m_replica::addLdapFailedDeleteObjectDuration);
    }

    public ExtendedResponse extendedOperation(final ExtendedRequest request, final LogMessageBuilder builder,
                                              final int depth) throws JNDIException
    {
        return perform("Extended operation " + request.getID(), context -> context.extendedOperation(request),
                       m_replica::addLdapExtOperationDuration, m_replica::addLdapFailedExtOperationDuration);
    }

    /**
     * @param dn the object whose schema is read; empty for the server's
     */
    public SchemaDescriptor getSchema(final String dn) throws JNDIException
    {
        return perform("Read of the schema of " + dn, context ->
        {
            DirContext schema = context.getSchema(toName(dn));
            try
            {
                return new SchemaDescriptor(schema);
            }
            finally
            {
                schema.close();
            }
        }, m_replica::addLdapGetSchemaDuration, m_replica::addLdapFailedGetSchemaDuration);
    }

    public void close() throws JNDIException
    {
        close(null, 0);
    }

    /**
     * Close the connection; nothing happens when it is not established.
     * @throws JNDIException if the context fails to close
     */
    public void close(final LogMessageBuilder builder, final int indent) throws JNDIException
    {
        LdapContext context = m_context;
        m_context = null;
        if(null != context)
        {
            long start = System.currentTimeMillis();
            try
            {
                context.close();
            }
            catch(NamingException e)
            {
                m_replica.addLdapFailedCloseConnDuration(e.getClass().getSimpleName(),
                                                         System.currentTimeMillis() - start);
                throw toJNDIException("Close failed", e, false);
            }
            m_replica.addLdapCloseConnDuration(System.currentTimeMillis() - start);
        }
    }

    private static void closeQuietly(final LdapContext context)
    {
        try
        {
            if(null != context)
                context.close();
        }
        catch(NamingException e)
        {
            // The connection failed already.
        }
    }

    @Override
    public String getId()
    {
        return m_id;
    }

    public ConnectionType getType()
    {
        return m_type;
    }

    public JNDIStoreReplica getUserStoreReplica()
    {
        return m_replica;
    }

    public JNDIStore getUserStore()
    {
        return m_replica.getUserStore();
    }

    public boolean isConnectionEstablished()
    {
        return null != m_context;
    }

    public boolean isCheckedOut()
    {
        return m_checkedOut;
    }

    void setCheckedOut(final boolean checkedOut)
    {
        m_checkedOut = checkedOut;
        m_lastTimeUsed = System.currentTimeMillis();
    }

    /**
     * Mark the connection as not to be used again; the first call counts.
     */
    public void setInvalidated()
    {
        if(0L == m_invalidatedTime)
            m_invalidatedTime = System.currentTimeMillis();
    }

    /**
     * @return milliseconds since the connection was invalidated (at least 1), or 0 while it is valid
     */
    public long getInvalidatedInterval()
    {
        long invalidated = m_invalidatedTime;
        return 0L == invalidated ? 0L : Math.max(1L, System.currentTimeMillis() - invalidated);
    }

    /**
     * @return milliseconds since the connection was last used
     */
    public long getLastTimeUsedInterval()
    {
        return System.currentTimeMillis() - m_lastTimeUsed;
    }

    @Override
    public StringBuilder buildString(final StringBuilder sb, final int indent)
    {
        StringUtil.toStringSimpleClass(sb, this, indent);
        StringUtil.toString(sb, "Id", getId(), indent + 1);
        StringUtil.toString(sb, "Type", getType(), indent + 1);
        StringUtil.toString(sb, "Bound as", m_bindName, indent + 1);
        StringUtil.toString(sb, "Established", isConnectionEstablished(), indent + 1);
        StringUtil.toString(sb, "Checked out", isCheckedOut(), indent + 1);
        StringUtil.toString(sb, "Invalidated", 0L != getInvalidatedInterval(), indent + 1);
        return sb;
    }

    @Override
    public String toString()
    {
        return buildString(new StringBuilder(), 0).toString();
    }

    /**
     * Search results that keep the context's response controls once they are read to the end.
     */
    private static final class SearchResults implements NamingEnumeration<SearchResult>
    {
        private final NamingEnumeration<SearchResult> m_results;

        private final LdapContext m_context;

        private final Control[][] m_responseControls;

        SearchResults(final NamingEnumeration<SearchResult> results, final LdapContext context,
                      final Control[][] responseControls)
        {
            m_results = results;
            m_context = context;
            m_responseControls = responseControls;
        }

        @Override
        public boolean hasMore() throws NamingException
        {
            try
            {
                boolean more = m_results.hasMore();
                if(!more)
                    m_responseControls[0] = m_context.getResponseControls();
                return more;
            }
            catch(NamingException e)
            {
                m_responseControls[0] = m_context.getResponseControls();
                throw e;
            }
        }

        @Override
        public SearchResult next() throws NamingException
        {
            return m_results.next();
        }

        @Override
        public boolean hasMoreElements()
        {
            try
            {
                return hasMore();
            }
            catch(NamingException e)
            {
                return false;
            }
        }

        @Override
        public SearchResult nextElement()
        {
            return m_results.nextElement();
        }

        @Override
        public void close() throws NamingException
        {
            m_results.close();
        }
    }
}
