/*
 * Checks CacheFileHelper, which reads cache settings from a configuration element. The tests cover
 * parsing sizes and the limit action, creating the cache folder on demand, writing the settings
 * back to an element, and reporting them as monitor data. validate() runs the helper's validation
 * rules through an XMLBase, as a configuration holding the helper would, and returns the message
 * text. Bad or missing values fall back to defaults and still produce equal helpers, while
 * validation reports each problem.
 */
package internal.atlaslite.jcce.logging.driver.configuration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import internal.atlaslite.jcce.exception.CoreInitializationException;
import internal.atlaslite.jcce.validation.ConstructionMessagesImpl;
import internal.atlaslite.jcce.validation.ValidationMessages;
import internal.atlaslite.jcce.validation.items.ValidationItem;
import internal.atlaslite.jcce.xml.w3c.XMLBase;
import internal.atlaslite.jcce.xml.w3c.XMLUtil;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Element;

class CacheFileHelperTest
{
	@TempDir
	Path m_dir;

	private static Element element(final String... attributes)
	{
		Element element = XMLUtil.newDocument().createElementNS(null, "cache");
		// Arguments are name/value pairs. An odd count would fail on the last name, since it has
		// no value.
		for (int i = 0; i < attributes.length; i += 2)
			element.setAttributeNS(null, attributes[i], attributes[i + 1]);
		return element;
	}

	/**
	 * Validates the element through an XMLBase that takes its rules from the helper, as a
	 * configuration that holds one does.
	 */
	private static String validate(final Element element, final CacheFileHelper helper, final boolean errors)
	{
		ValidationMessages messages = new ValidationMessages();
		new XMLBase(element)
		{
			@Override
			public Collection<ValidationItem> getValidationItems(final Collection<ValidationItem> items)
			{
				return helper.getValidationItems(items);
			}
		}.validate(messages);
		// Message text is returned so callers can search it; an empty string means no messages at
		// all.
		assertEquals(errors, messages.anyErrors(), messages.toString());
		return messages.toString();
	}

	@Test
	void readsCreatesTheFolderWritesBackAndReports() throws Exception
	{
		// Neither the cache folder nor its queue subfolder exists yet.
		String path = m_dir.resolve("cache").resolve("queue").toString();
		Element element = element("cachePath", path, "cacheFileUniqueId", "q1", "meanCacheSize", "1M",
				"maxCacheSize", "3000", "cacheSizeLimitAction", "drop");
		CacheFileHelper helper = new CacheFileHelper(element, new ConstructionMessagesImpl());
		// "1M" is read as 1024 × 1024 = 1048576 bytes, while "3000" is taken as plain bytes.
		assertEquals(1024L * 1024L, helper.getMeanCacheSize());
		assertEquals(3000L, helper.getMaxCacheSize());
		assertEquals(CacheSizeLimitAction.DROP, helper.getCacheSizeLimitAction());
		// An explicit unique id was given, so none is generated.
		assertFalse(helper.getCacheFileUniqueIdRandomGenerated());
		assertEquals("", validate(element, helper, false));

		// Asking for the directory creates both missing folder levels.
		File folder = helper.getCacheFileDirectory();
		assertTrue(folder.isDirectory());
		assertEquals(path, folder.getPath());

		Element written = element();
		helper.append(written);
		// The mean size is written back in its original "1M" form, not as a byte count.
		assertEquals("1M", written.getAttribute("meanCacheSize"));
		assertEquals("3000", written.getAttribute("maxCacheSize"));
		assertEquals("DROP", written.getAttribute("cacheSizeLimitAction"));
		CacheFileHelper reread = new CacheFileHelper(written, new ConstructionMessagesImpl());
		// Re-reading the written element must give an equal helper that also validates without
		// messages.
		assertEquals(helper, reread);
		assertEquals("", validate(written, reread, false));

		Map<String, Object> md = new HashMap<String, Object>();
		helper.populateMonitorData(md);
		// The monitor data holds exactly these five entries. The mean size appears as a byte count
		// and the action as its enum name.
		assertEquals(Map.of(CacheFileHelper.MD_KEY_CACHECONFIG_MEANCACHESIZE, 1024L * 1024L,
				CacheFileHelper.MD_KEY_CACHECONFIG_MAXCACHESIZE, 3000L,
				CacheFileHelper.MD_KEY_CACHECONFIG_CACHEFILE_PATH, path,
				CacheFileHelper.MD_KEY_CACHECONFIG_CACHEFILE_UNIIQUEID, "q1",
				CacheFileHelper.MD_KEY_CACHECONFIG_CACHE_SIZELIMIT_ACTION, "DROP"), md);
	}

	@Test
	void badAndMissingValuesFallBackToDefaultsAndAreReported() throws Exception
	{
		// There is no cachePath and no unique id, and every given value is invalid.
		Element element = element("meanCacheSize", "lots", "maxCacheSize", "-5", "cacheSizeLimitAction", "explode");
		CacheFileHelper helper = new CacheFileHelper(element, new ConstructionMessagesImpl());
		assertEquals(CacheFileHelper.MEAN_CACHE_SIZE_DEFAULT, helper.getMeanCacheSize());
		assertEquals(CacheFileHelper.MAX_CACHE_SIZE_DEFAULT, helper.getMaxCacheSize());
		// The unknown action "explode" also falls back to DROP.
		assertEquals(CacheSizeLimitAction.DROP, helper.getCacheSizeLimitAction());
		assertTrue(helper.getCacheFileUniqueIdRandomGenerated());
		// With no path configured, there is no directory to return.
		assertNull(helper.getCacheFileDirectory());

		// Generated ids differ, yet the helpers are equal, so their hash codes must be too.
		CacheFileHelper other = new CacheFileHelper(element, new ConstructionMessagesImpl());
		assertEquals(helper, other);
		assertEquals(helper.hashCode(), other.hashCode());

		String messages = validate(element, helper, true);
		// Validation must name the missing cachePath and each of the three bad values.
		assertTrue(messages.contains("cachePath") && messages.contains("lots") && messages.contains("-5")
				&& messages.contains("explode"), messages);

		Path file = Files.writeString(m_dir.resolve("file"), "");
		// A path that points at an existing regular file cannot become the cache folder, so asking
		// for it fails.
		helper.setCacheFilePath(file.toString());
		assertThrows(CoreInitializationException.class, helper::getCacheFileDirectory);
	}
}
