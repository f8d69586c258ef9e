package internal.atlaslite.jcce.xdas;

/**
 * XDAS (Open Group Distributed Audit Service) outcomes of audited events.
 */
public enum XdasOutcome
{
    /** The service the event concerns is not available. */
    XDAS_OUT_SERVICE_UNAVAILABLE
}
