package internal.atlaslite.jcce.logging;

import internal.atlaslite.jcce.xdas.XdasTaxonomy;

import java.util.logging.Level;

/**
 * Receives the audit records of a component.
 */
public interface AuditSink
{
    /**
     * @param taxonomy the event class of a candidate record
     * @param level the level of a candidate record
     * @return true if such records are audited
     */
    public boolean isAuditable(XdasTaxonomy taxonomy, Level level);

    /**
     * @param entry the record to audit
     */
    public void audit(LogEntry entry);
}
