package internal.atlaslite.jcce.delivery;

/**
 * Builds the elements of a delivery queue back from their bytes.
 *
 * @param <E> The element type.
 */
public interface ElementFactory<E extends HasToOctetString>
{
    /**
     * Builds an element from the bytes its {@link HasToOctetString#toOctetString()} gave.
     *
     * @param abBytes               The bytes of the element.
     *
     * @return                      The element.
     *
     * @throws Exception            Throws an exception when the bytes are no element.
     */
    E newElement (byte[] abBytes) throws Exception;
}
