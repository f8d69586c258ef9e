package internal.atlaslite.jcce.xml;

/**
 * An object that can tell whether it holds anything worth writing out.
 */
public interface HasIsEmpty {

    /**
     * @return {@code true} if the object has no content
     */
    public boolean isEmpty();
}
