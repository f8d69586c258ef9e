/*
 * Exercises lookup of localized strings through the ResourceManager singleton, with bundles that
 * come from class-path folders or file-system folders. It also covers the per-group records of
 * bundle loads, unmappable keys and loaded or unloadable resources, and the naming, tag and
 * ordering helpers of ResDesc. Each descriptor pairs a group id and the key prefix app with its
 * bundles and locale fallback types. Lookups try the sources and the fallback locales in order,
 * and return null when a key is missing everywhere. State is cached per group inside the shared
 * singleton, so unload must follow any change to a descriptor's bundles.
 */
package internal.atlaslite.jcce.i18n.resources;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Localised strings through the ResourceManager singleton. Bundles "msgs" ship on the class path
 * under testbundles (root, en, fr); the tests write more into a temporary folder. Each test uses
 * its own group ids, since the manager caches per group.
 */
class ResourceManagerTest
{
	/**
	 * The marker prefix makes this a class-path folder rather than a file-system path; loads from
	 * it are recorded as testbundles/msgs_fr.properties.
	 */
	static final String CP = "%AS-CLASSPATH-RESOURCE%testbundles";
	/**
	 * Fallback order: the exact locale, then its language alone, then English.
	 */
	static final List<ResLocaleType> TYPES = List.of(ResLocaleType.SPECIFIED,
			ResLocaleType.SPECIFIED_LANGUAGE_ONLY, new ResLocaleType(Locale.ENGLISH));

	final ResourceManager m_rm = ResourceManager.getInstance();

	static ResDesc desc(final String groupId, final Collection<? extends ResLocaleType> types,
			final ResBundleDesc... bundles)
	{
		// An anonymous subclass with key prefix app.
		return new ResDesc(groupId, "app", List.of(bundles), types)
		{
		};
	}

	static ResBundleDesc bundle(final String source)
	{
		return new ResBundleDesc("msgs", List.of(source));
	}

	/**
	 * Writes one properties file and returns its folder, which ResBundleDesc takes as a source.
	 */
	static String dirWith(final Path dir, final String file, final String text) throws Exception
	{
		Files.writeString(dir.resolve(file), text);
		return dir.toString();
	}

	@Test
	void getStringFromClassPathAndFolder(@TempDir final Path dir) throws Exception
	{
		String folder = dirWith(dir, "msgs_de.properties", "app.greeting=Hallo {0}\n");
		// asked first: the folder bundle has the same name as the missing class-path one
		assertTrue(m_rm.isLocaleSupported(desc("strings-de", null, bundle(CP), bundle(folder)), Locale.GERMAN));
		ResDesc desc = desc("strings", TYPES, bundle(CP), bundle(folder));
		// GERMANY is supported through its language via the folder's msgs_de; Japanese is not,
		// even though the English fallback would supply strings for it.
		assertTrue(m_rm.isLocaleSupported(desc, Locale.GERMANY));
		assertFalse(m_rm.isLocaleSupported(desc, Locale.JAPANESE));

		// {0} is replaced by the extra argument; CANADA_FRENCH falls back to the fr bundle.
		assertEquals("Hallo Bo", m_rm.getString(desc, "app.greeting", Locale.GERMAN, "Bo"));
		assertEquals("Bonjour Ann", m_rm.getString(desc, "app.greeting", Locale.CANADA_FRENCH, "Ann"));
		// the bare key in fr wins over the full key in the later en fallback
		assertEquals("Au revoir", m_rm.getString(desc, "app.farewell", Locale.FRENCH));
		// This key is missing in fr and comes from the English fallback; a key missing everywhere
		// gives null and is recorded as unmappable for the group.
		assertEquals("English only", m_rm.getString(desc, "app.only.en", Locale.FRENCH));
		assertNull(m_rm.getString(desc, "app.missing", Locale.FRENCH));
		assertTrue(m_rm.existsString(desc, "app.greeting", Locale.FRENCH));
		assertFalse(m_rm.existsString(desc, "app.missing", Locale.FRENCH));

		// The resolver maps app.* keys to desc and every other key to an empty descriptor of its
		// own group, so other.key is recorded as unmappable there.
		IResourceKeyResolver resolver = key -> desc.isTagForThisDescriptor(key) ? desc : new EmptyResDesc("strings-unmapped");
		assertEquals("Bonjour Cy", m_rm.getString(resolver, "app.greeting", Locale.FRENCH, "Cy"));
		assertNull(m_rm.getString(resolver, "other.key", Locale.FRENCH));
		assertTrue(m_rm.existsString(resolver, "app.only.en", Locale.GERMAN));
		assertFalse(m_rm.isLocaleSupported(new EmptyResDesc("strings-unmapped"), Locale.FRENCH));
		assertEquals(List.of("app.missing"), m_rm.getUnmappableResourceKeys("strings"));
		assertEquals(List.of("other.key"), m_rm.getUnmappableResourceKeys("strings-unmapped"));

		// The prefix is the text before the first dot, and the non-unique key is what follows it;
		// a key without a dot is its own non-unique key. Group ids join their parts with colons.
		assertEquals("ui", ResourceManager.getKeyPrefix("ui.button.ok"));
		assertEquals("button.ok", ResourceManager.getNonUniqueKey("ui.button.ok"));
		assertEquals("ok", ResourceManager.getNonUniqueKey("ok"));
		assertEquals("app:msgs:err", ResourceManager.buildResourceGroupId("app", "msgs", "err"));
	}

	@Test
	void monitoringRecordsLoadsKeysAndResources(@TempDir final Path dir)
	{
		// One bundle with two sources: the empty temporary folder first, then the class path.
		// SPECIFIED alone gives no language fallback, so fr_CA finds nothing.
		ResDesc desc = desc("monitoring", List.of(ResLocaleType.SPECIFIED), new ResBundleDesc("msgs", List.of(dir.toString(), CP)));
		assertEquals("Bonjour x", m_rm.getString(desc, "app.greeting", Locale.FRENCH, "x"));
		assertNull(m_rm.getString(desc, "app.greeting", Locale.CANADA_FRENCH));

		List<ResourceMonitorBundleLoad> loads = new ArrayList<>(m_rm.getBundleLoads("monitoring"));
		// There are four loads in order: fr from the folder (fails) and from the class path
		// (succeeds), then fr_CA from both (the last fails).
		assertEquals(4, loads.size());
		assertEquals(dir.resolve("msgs_fr.properties").toAbsolutePath().toString(), loads.get(0).getLocation());
		assertEquals(ResourceMonitorBundleLoad.eLoadType.FILE, loads.get(0).getLoadType());
		assertFalse(loads.get(0).isSuccess());
		assertEquals("testbundles/msgs_fr.properties", loads.get(1).getLocation());
		assertEquals(ResourceMonitorBundleLoad.eLoadType.CLASSPATH, loads.get(1).getLoadType());
		assertTrue(loads.get(1).isSuccess());
		assertFalse(loads.get(3).isSuccess());
		assertEquals(List.of("msgs_fr.properties-0"), new ArrayList<>(m_rm.getLoadedResources("monitoring")));
		assertEquals(List.of("msgs_fr_CA.properties-0"), new ArrayList<>(m_rm.getUnloadableResources("monitoring")));
		assertEquals(List.of("app.greeting"), m_rm.getUnmappableResourceKeys("monitoring"));
		String dump = m_rm.toString();
		assertTrue(dump.contains("monitoring") && dump.contains("msgs_fr.properties-0"), dump);

		// Resetting and unloading empties every record for the group and drops it from the dump.
		m_rm.resetBundleLoads("monitoring");
		m_rm.resetUnmappableResourceKeys("monitoring");
		m_rm.unload("monitoring");
		assertTrue(m_rm.getBundleLoads("monitoring").isEmpty());
		assertTrue(m_rm.getUnmappableResourceKeys("monitoring").isEmpty());
		assertTrue(m_rm.getLoadedResources("monitoring").isEmpty());
		assertTrue(m_rm.getUnloadableResources("monitoring").isEmpty());
		assertFalse(m_rm.toString().contains("monitoring"));
	}

	@Test
	void bundleNamesTagsAndDescriptorOrder(@TempDir final Path dir) throws Exception
	{
		// Root and null locales give the bare name; a full locale adds the language and the
		// country.
		assertEquals("msgs.properties", ResDesc.buildCompleteBundleName("msgs", Locale.ROOT));
		assertEquals("msgs.properties", ResDesc.buildCompleteBundleName("msgs", null));
		assertEquals("msgs_fr_CA.properties", ResDesc.buildCompleteBundleName("msgs", Locale.CANADA_FRENCH));

		ResBundleDesc cp = bundle(CP);
		ResDesc desc = desc("descriptors", null, cp);
		assertEquals("Base text", m_rm.getString(desc, "app.base", Locale.ROOT));
		assertEquals("msgs_en_US.properties", desc.buildCompleteBundleNameFromDescriptor("msgs", Locale.US));
		// Null when the descriptor has no bundle with that base name.
		assertNull(desc.buildCompleteBundleNameFromDescriptor("other", Locale.US));

		// A key belongs to the descriptor only when it is app followed by a dot and more.
		// getTagPostfix strips "app." and leaves other keys unchanged, so the bare key app is
		// looked up as it is and not found.
		assertTrue(desc.isTagForThisDescriptor("app.x"));
		assertFalse(desc.isTagForThisDescriptor("apple.x"));
		assertFalse(desc.isTagForThisDescriptor("app"));
		assertEquals("x", desc.getTagPostfix("app.x"));
		assertEquals("apple.x", desc.getTagPostfix("apple.x"));
		assertEquals("app", desc.getTagPostfix("app"));
		assertNull(m_rm.getString(desc, "app", Locale.FRENCH));

		ResBundleDesc folder = bundle(dirWith(dir, "msgs_fr.properties", "app.greeting=Salut {0}\n"));
		ResBundleDesc later = new ResBundleDesc("later", List.of(CP));
		// add appends and insert puts the bundle first; inserting the same descriptor twice keeps
		// one entry.
		desc.addBundleDescriptor(later);
		desc.insertBundleDescriptor(folder);
		desc.insertBundleDescriptor(folder);
		assertEquals(List.of(folder, cp, later), new ArrayList<>(desc.getBaseBundleDescriptors()));
		assertTrue(desc.contains(folder));
		// the group caches bundles by position: unload it after reordering
		m_rm.unload("descriptors");
		// After the unload, the inserted folder, now first, supplies the French greeting.
		assertEquals("Salut Di", m_rm.getString(desc, "app.greeting", Locale.FRENCH, "Di"));
	}
}
