package internal.atlaslite.jcce.virtual;

/**
 * The statistics of a virtual queue.
 *
 * @deprecated Statistics are no longer collected; see {@link IVirtualQueue#getStatistics()}.
 */
@Deprecated
public interface IVirtualQueueStatistics
{
}
