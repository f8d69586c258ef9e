package internal.atlaslite.jcce.uri;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A URI of the form [scheme://]host[:port], such as an LDAP server URL. Unlike {@link java.net.URI}
 * it accepts a bare "host" or "host:port".
 */
public class GenericURI
{
    private static final Pattern URI_PATTERN =
            Pattern.compile("(?:([A-Za-z][A-Za-z0-9+.-]*)://)?(\\[[^\\]]*\\]|[^:/?#]*)(?::(\\d+))?.*");

    private String m_scheme;

    private String m_host;

    /** Zero when the URI names no port. */
    private int m_port;

    /**
     * An empty URI, filled through the setters.
     */
    public GenericURI()
    {
    }

    /**
     * @param uri the text to parse; null gives an empty URI
     */
    public GenericURI(final String uri)
    {
        Matcher matcher = URI_PATTERN.matcher(null == uri ? "" : uri.trim());
        if(matcher.matches())
        {
            m_scheme = matcher.group(1);
            m_host = matcher.group(2);
            m_port = null == matcher.group(3) ? 0 : Integer.parseInt(matcher.group(3));
        }
    }

    public String getScheme()
    {
        return m_scheme;
    }

    public void setScheme(final String scheme)
    {
        m_scheme = scheme;
    }

    public String getHost()
    {
        return m_host;
    }

    public void setHost(final String host)
    {
        m_host = host;
    }

    /**
     * @return the port, or zero when there is none
     */
    public int getPort()
    {
        return m_port;
    }

    public void setPort(final int port)
    {
        m_port = port;
    }

    /**
     * @return [scheme://]host[:port]
     */
    @Override
    public String toString()
    {
        StringBuilder uri = new StringBuilder();
        if(null != m_scheme)
            uri.append(m_scheme).append("://");
        if(null != m_host)
            uri.append(m_host);
        if(0 != m_port)
            uri.append(':').append(m_port);
        return uri.toString();
    }
}
