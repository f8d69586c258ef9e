package internal.atlaslite.jcce.xml.w3c;

/**
 * Holds the parser pool shared by the whole process.
 */
public final class XMLParserPoolInstance {

    private static final XMLParserPool POOL = new XMLParserPool();

    private XMLParserPoolInstance() {
    }

    /**
     * @return the shared pool
     */
    public static XMLParserPool getPool() {
        return POOL;
    }
}
