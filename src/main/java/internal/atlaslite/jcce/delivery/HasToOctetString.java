package internal.atlaslite.jcce.delivery;

/**
 * An element that can be written to a delivery queue as bytes.
 */
public interface HasToOctetString
{
    /**
     * Returns the bytes of this element; an {@link ElementFactory} builds the element back from them.
     *
     * @return                      The bytes of this element.
     */
    byte[] toOctetString ();
}
