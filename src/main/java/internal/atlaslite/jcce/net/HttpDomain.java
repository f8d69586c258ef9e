/*
 * Parses and holds a host with an optional TCP port, taken from either a "host:port" string or
 * separate values, and renders it back as text. An absent port is NO_PORT, and an unusable one is
 * INVALID_PORT; neither is written out. Validation reports an invalid port as an error, or as a
 * warning when errors may be mitigated. In that case it also makes getPort report NO_PORT from
 * then on, so output produced after validate can differ from output produced before it.
 */
package internal.atlaslite.jcce.net;

import internal.atlaslite.jcce.interfaces.base.HasBuildString;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.validation.HasValidation;
import internal.atlaslite.jcce.validation.ValidationMessages;
import internal.atlaslite.jcce.validation.items.ValidationItem;

import java.util.Collection;

public class HttpDomain implements HasBuildString, HasValidation {

    public static final int NO_PORT = 0;
    public static final int INVALID_PORT = -1;

    private final String m_validationName;
    private final String m_host;
    private final int m_port;
    private boolean m_ignorePort = false;

    public HttpDomain(final String validationName, final String hostAndPort) {
        m_validationName = validationName;
        int port = NO_PORT;
        String host = hostAndPort;
        // Splits at the first colon, so "host:8080" gives host "host" and port 8080, while "host:"
        // or "host:abc" keeps INVALID_PORT because parsing fails.
        final int portStart = hostAndPort.indexOf(':');
        if (portStart >= 0) {
            host = hostAndPort.substring(0, portStart);
            // Set before parsing so a NumberFormatException leaves the port invalid rather than
            // NO_PORT.
            port = INVALID_PORT;
            try {
                port = validatePort(Integer.parseInt(hostAndPort.substring(portStart + 1)));
            } catch (final NumberFormatException e) {
                // remain invalid
            }
        }
        m_host = host;
        m_port = port;
    }

    public HttpDomain(final String validationName, final String host, final int port) {
        m_validationName = validationName;
        m_host = host;
        // NO_PORT stays no port, as in the string constructor when no port is given.
        m_port = port == NO_PORT ? NO_PORT : validatePort(port);
    }

    private static int validatePort(final int port) {
        // Accepts 1 to 65535, so "host:0" from the string constructor becomes INVALID_PORT,
        // whereas 0 passed to the three-argument constructor stays NO_PORT.
        return port > 0 && port < 65536 ? port : INVALID_PORT;
    }

    public String getHost() {
        return m_host;
    }

    public int getPort() {
        // m_ignorePort is only set by validate.
        return m_ignorePort ? NO_PORT : m_port;
    }

    public boolean isPortValid() {
        return getPort() != NO_PORT && getPort() != INVALID_PORT;
    }

    public String toXml() {
        final StringBuilder stringBuilder = new StringBuilder(32);
        stringBuilder.append(getHost());
        if (isPortValid()) {
            stringBuilder.append(':').append(getPort());
        }
        return stringBuilder.toString();
    }

    @Override
    public void validate(final ValidationMessages messages) {
        // Messages added below go into the pushed context, which try-with-resources closes on
        // exit.
        try (final ValidationMessages validationMessages = messages.pushContext(this)) {
            if (getPort() == INVALID_PORT) {
                if (validationMessages.isMitigateErrors()) {
                    validationMessages.addWarning("Invalid TCP port. Configured port will be ignored.");
                    m_ignorePort = true;
                } else {
                    validationMessages.addError("Invalid TCP port.");
                }
            }
        }
    }

    @Override
    public String getValidationName() {
        return m_validationName;
    }

    @Override
    public Collection<ValidationItem> getValidationItems(final Collection<ValidationItem> mustValidateFirst) {
        // No nested items, so the given collection is returned unchanged.
        return mustValidateFirst;
    }

    @Override
    public StringBuilder buildString(final StringBuilder stringBuilder, final int indentation) {
        stringBuilder.append(StringUtil.getSpaces(indentation)).append(getHost());
        if (isPortValid()) {
            stringBuilder.append(':').append(getPort());
        }
        // Unlike toXml, ends with a newline, which toString therefore includes.
        stringBuilder.append('\n');
        return stringBuilder;
    }

    @Override
    public final String toString() {
        return buildString(new StringBuilder(32), 0).toString();
    }
}
