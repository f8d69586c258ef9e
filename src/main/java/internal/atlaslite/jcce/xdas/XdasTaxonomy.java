package internal.atlaslite.jcce.xdas;

/**
 * XDAS (Open Group Distributed Audit Service) event classes audited by this library.
 */
public enum XdasTaxonomy
{
    /** A peer association, such as a connection to a server, ended. */
    XDAS_AE_TERMINATE_PEER_ASSOC
}
