package internal.atlaslite.jcce.xml.w3c;

import internal.atlaslite.jcce.exception.CoreException;
import internal.atlaslite.jcce.util.Base64Util;
import internal.atlaslite.jcce.util.HexUtil;
import internal.atlaslite.jcce.util.LazyAllocator;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class XML {

    /**
     * Registers an XMLEntityResolver for the given schema resource base with the shared parser pool.
     *
     * @param schemaFilesResourceBase the schema resource base path
     *
     * @throws Exception if problems occur
     */
    public XML(final String schemaFilesResourceBase)
            throws Exception {

        this();
        XMLParserPoolInstance.getPool()
                             .registerResolver(new XMLEntityResolver(schemaFilesResourceBase));
    }

    private XML() {
        // disallow direct creation except by ourselves
    }

    /**
     * Registers the XMLEntityResolver which will access the supplied schema base path.
     *
     * @param schemaPath the schema base path
     *
     * @throws CoreException -
     */
    public static void register(final String schemaPath)
            throws CoreException {

        // Use a lazy allocator so the XMLEntityResolver constructor doesn't get called (and probably propagate an
        // exception) unless it needs to be invoked because it isn't already registered.
        final LazyAllocator<XMLEntityResolver> lazy = new LazyAllocator<>(
                new LazyAllocator.HasAllocate<XMLEntityResolver>() {
            @Override
            public XMLEntityResolver allocate() {
                try {
                    return new XMLEntityResolver(schemaPath);
                } catch (CoreException e) {
                    throw new IllegalStateException(e);
                }
            }
        });
        XMLParserPoolInstance.getPool()
                             .registerResolver(XMLEntityResolver.class, lazy);
    }

    /**
     * Compute the SHA1 digest of the given string using the platform default encoding. Intended
     * to be used to create IDs for sources
     * @param id the source string to be digested
     * @return the SHA1 digest
     * @throws NoSuchAlgorithmException which should never occur
     */
    public static byte[] createSourceID(String id) throws NoSuchAlgorithmException {
        return MessageDigest.getInstance("SHA1").digest(id.getBytes());
    }

    /**
     * Compute the SHA1 digest of the given string using the platform default encoding and return the result as
     * a Base64 string.
     *
     * @param id the source string to be digested
     *
     * @return a Base64 formatted SHA1 value
     *
     * @throws Exception if problems occur
     */
    public static String createB64SourceID(String id)
            throws Exception {

        return Base64Util.encode(createSourceID(id));
    }

    /**
     * Compute the SHA1 digest of the given string using the platform default encoding and return the result as
     * a Hex string.
     *
     * @param id the source string to be digested
     *
     * @return a Hex formatted SHA1 value
     *
     * @throws Exception if problems occur
     */
    public static String createHexSourceID(String id)
            throws Exception {

        return encodeHex(createSourceID(id));
    }

    /**
     * Decode a Hex encoded string.
     *
     * @param value hex encoded string
     *
     * @return decoded bytes
     */
    public static byte[] decodeHex(final String value) {

        return HexUtil.hexToBytes(value);
    }

    /**
     * Encode the given bytes into a Hex formatted string.
     *
     * @param value the values to encode.
     *
     * @return a non-{@code null} encoded string
     */
    public static String encodeHex(final byte[] value) {

        return HexUtil.bytesToHex(value)
                      .replaceAll(" ", "")
                      .toLowerCase();
    }
}
