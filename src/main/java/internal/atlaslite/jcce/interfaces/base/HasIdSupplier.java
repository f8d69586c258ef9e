package internal.atlaslite.jcce.interfaces.base;

/**
 * Gives the identifier of an object of type T.
 *
 * @param <T> the type of the objects
 */
@FunctionalInterface
public interface HasIdSupplier<T>
{
	/**
	 * @param item the object
	 * @return its identifier
	 */
	public String getId(T item);
}
