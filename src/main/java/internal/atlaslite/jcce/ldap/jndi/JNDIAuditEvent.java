/*
 * Collects one audit event. Its name, XDAS taxonomy and level are fixed at construction, while the
 * description, target service name and component, and outcome are optional and set afterwards.
 * getAudit turns the collected fields into a LogEntry built fresh on each call.
 */
package internal.atlaslite.jcce.ldap.jndi;

import internal.atlaslite.jcce.logging.LogEntry;
import internal.atlaslite.jcce.xdas.XdasOutcome;
import internal.atlaslite.jcce.xdas.XdasTaxonomy;

import java.util.logging.Level;

/**
 * An audit event of the JNDI subsystem; the setters chain.
 */
public class JNDIAuditEvent
{
    private final String m_name;

    private final XdasTaxonomy m_taxonomy;

    private final Level m_level;

    /**
     * The optional fields stay null until their setter is called.
     */
    private String m_description;

    private String m_targetServiceName;

    private String m_targetServiceComponent;

    private XdasOutcome m_outcome;

    /**
     * @param name the event name
     * @param taxonomy the XDAS event class
     * @param level the level
     */
    public JNDIAuditEvent(final String name, final XdasTaxonomy taxonomy, final Level level)
    {
        m_name = name;
        m_taxonomy = taxonomy;
        m_level = level;
    }

    public JNDIAuditEvent setDescription(final String description)
    {
        m_description = description;
        return this;
    }

    public JNDIAuditEvent setTargetServiceName(final String targetServiceName)
    {
        m_targetServiceName = targetServiceName;
        return this;
    }

    public JNDIAuditEvent setTargetServiceComponent(final String targetServiceComponent)
    {
        m_targetServiceComponent = targetServiceComponent;
        return this;
    }

    public JNDIAuditEvent setOutcome(final XdasOutcome outcome)
    {
        m_outcome = outcome;
        return this;
    }

    public XdasTaxonomy getTaxonomy()
    {
        return m_taxonomy;
    }

    public Level getLevel()
    {
        return m_level;
    }

    /**
     * @return the event as the entry an audit sink receives
     */
    public LogEntry getAudit()
    {
        // The event id joins the name and the taxonomy's toString with one space. The initiator is
        // always the same subsystem label. An unset outcome passes null, otherwise the enum
        // constant's name. Unset description and target fields are passed on as null.
        return LogEntry.getInstance().level(m_level)
                .initiatorSvcComp("JNDI SubSystem")
                .eventId(m_name + ' ' + m_taxonomy)
                .eventLogData(m_description)
                .targetSvcName(m_targetServiceName)
                .targetSvcComp(m_targetServiceComponent)
                .outcome(null == m_outcome ? null : m_outcome.name());
    }
}
