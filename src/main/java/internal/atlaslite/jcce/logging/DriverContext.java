package internal.atlaslite.jcce.logging;

/**
 * The environment a logging driver is created in, handed to the driver's constructor and kept by
 * it.
 */
public class DriverContext
{
}
