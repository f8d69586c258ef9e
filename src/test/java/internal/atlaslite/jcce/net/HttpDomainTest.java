/*
 * Checks how HttpDomain handles a host and port. A "host:port" string is split, or the port is
 * given on its own, and toXml writes the value back as host or host:port. A port that is not a
 * number reads as INVALID_PORT, and a missing one reads as NO_PORT. validate reports a port out of
 * range as SEVERE, or as a WARNING when the messages object is in mitigating mode, and in that
 * mode the port is also cleared.
 */
package internal.atlaslite.jcce.net;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import internal.atlaslite.jcce.validation.ValidationMessages;

import org.junit.jupiter.api.Test;

/**
 * Host and port values.
 */
class HttpDomainTest {

    @Test
    void parsesHostAndPort() {
        final HttpDomain domain = new HttpDomain("web", "example.com:8080");
        assertEquals("example.com", domain.getHost());
        assertEquals(8080, domain.getPort());
        assertEquals("example.com:8080", domain.toXml());
        assertEquals("h:443", new HttpDomain("web", "h", 443).toXml());
        assertEquals(HttpDomain.NO_PORT, new HttpDomain("web", "h").getPort());
        assertEquals(HttpDomain.NO_PORT, new HttpDomain("web", "h", HttpDomain.NO_PORT).getPort());
        assertEquals(HttpDomain.INVALID_PORT, new HttpDomain("web", "h:x").getPort());

        final ValidationMessages messages = new ValidationMessages();
        domain.validate(messages);
        new HttpDomain("web", "h", HttpDomain.NO_PORT).validate(messages);
        assertFalse(messages.anyErrors());
    }

    @Test
    void badPortIsAnErrorOrIgnoredWhenMitigating() {
        final ValidationMessages messages = new ValidationMessages();
        // 99999 is larger than 65535, the highest TCP port, so this port counts as invalid.
        new HttpDomain("web", "h:99999").validate(messages);
        assertEquals("SEVERE: web: Invalid TCP port.\n", messages.toString());

        // With mitigation the bad port is reset to NO_PORT rather than kept, so toXml below gives
        // only "h".
        final HttpDomain mitigated = new HttpDomain("web", "h", 99999);
        final ValidationMessages mitigating = new ValidationMessages(true);
        mitigated.validate(mitigating);
        assertFalse(mitigating.anyErrors());
        assertTrue(mitigating.toString().startsWith("WARNING: web: Invalid TCP port."));
        assertEquals(HttpDomain.NO_PORT, mitigated.getPort());
        assertEquals("h", mitigated.toXml());
    }
}
