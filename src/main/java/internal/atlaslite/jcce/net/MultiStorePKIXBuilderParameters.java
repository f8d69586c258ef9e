package internal.atlaslite.jcce.net;

import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.cert.Certificate;
import java.security.cert.PKIXBuilderParameters;
import java.security.cert.TrustAnchor;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Set;

/**
 * {@link PKIXBuilderParameters} whose trust anchors are the certificates of several {@link KeyStore}s together.
 */
public class MultiStorePKIXBuilderParameters extends PKIXBuilderParameters {
	/**
	 * Collects the X.509 certificates of the given stores as trust anchors: every certificate entry and the
	 * certificate of every key entry, as the JDK's default trust manager reads a trust store.
	 * 
	 * @param stores The loaded stores.
	 * @return The anchors; an empty set, not an exception, when the stores hold none.
	 * @throws KeyStoreException If a store is not loaded.
	 */
	public static Set<TrustAnchor> getTrustAnchors(final Collection<? extends KeyStore> stores) throws KeyStoreException {
		final Set<TrustAnchor> anchors = new HashSet<>();
		for (final KeyStore store : stores) {
			for (final Enumeration<String> aliases = store.aliases(); aliases.hasMoreElements();) {
				final Certificate cert = store.getCertificate(aliases.nextElement());
				if (cert instanceof X509Certificate) {
					anchors.add(new TrustAnchor((X509Certificate) cert, null));
				}
			}
		}
		return anchors;
	}

	/**
	 * Standard constructor.
	 * 
	 * @param anchors The trust anchors, see {@link #getTrustAnchors(Collection)}.
	 * @throws InvalidAlgorithmParameterException If {@code anchors} is empty.
	 */
	public MultiStorePKIXBuilderParameters(final Set<TrustAnchor> anchors) throws InvalidAlgorithmParameterException {
		super(anchors, null);
	}
}
