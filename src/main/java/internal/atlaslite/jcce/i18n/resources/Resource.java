package internal.atlaslite.jcce.i18n.resources;

import internal.atlaslite.jcce.util.StringUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.PropertyResourceBundle;

/**
 * Holds a resource bundle for a particular resource group.
 */
class Resource
{
    private final Locale                    m_locale;
    private final String                    m_completeBundleName;
    private final PropertyResourceBundle    m_bundle;

    /**
     * The only constructor for this class.
     * @param inputStream         The stream the resource bundle is read from.
     * @param completeBundleName  The complete name of this resource bundle.
     * @param locale              The readonly locale.
     * @throws IOException
     */
    Resource(final InputStream inputStream,
                     final String completeBundleName,
                     final Locale locale)
        throws IOException
    {
        // The stream is read fully here. The caller still owns it and must close it.
        m_bundle = new PropertyResourceBundle(inputStream);
        m_locale = locale;
        m_completeBundleName = completeBundleName;
    }

    /**
     * @return The read-only locale.
     */
    Locale getLocale()
    {
        return m_locale;
    }

    String getCompleteBundleName()
    {
        return m_completeBundleName;
    }

    /**
     * @param tag    The tag that identifies the string desired.
     * @return       The internationalized string.
     * @throws MissingResourceException Shouldn't happen.
     */
    String getString(final String tag)
        throws MissingResourceException
    {
        return m_bundle.getString(tag);
    }

    /**
     * @param tag    The tag that identifies the string desired.
     * @param number A number that is to be passed into the internationalized string.
     * @return       The internationalized string with the number substituted.
     * @throws MissingResourceException Shouldn't happen.
     */
    String getString(final String tag, final long number)
        throws MissingResourceException
    {
        // The number is rendered as decimal text and passed as the only replacement string.
        return getString(tag, new String[]{new String(""+number)});
    }

    /**
     * @param tag    The tag that identifies the string desired.
     * @param replaceStrings Strings that are to be passed into the internationalized
     *                          string.
     * @return       The internationalized string with the number substituted.
     * @throws MissingResourceException Shouldn't happen.
     */
    String getString(final String tag, final String... replaceStrings)
        throws MissingResourceException
    {
        try
        {
            // Looking up the key first means an unknown tag fails with the bundle's
            // MissingResourceException before any formatting. A NullPointerException or
            // ClassCastException is turned into MissingResourceException, so callers catch a
            // single type.
            String template = m_bundle.getString(tag); // validate the key and issue the ClassCastException
            return StringUtil.format(template, replaceStrings);
        }
        catch (NullPointerException e)
        {
            throw new MissingResourceException("A null key tag was supplied.", "NullPointerException", "");
        }
        catch (ClassCastException e)
        {
            throw new MissingResourceException("The resultant object was not a String.", "ClassCastException", tag);
        }
    }

    /**
     * Attempts to load a resource for a specific bundle and locale.
     * @param resourceMonitor The resource monitor.
     * @param resourceDescriptor The resource group descriptor.
     * @param baseBundleDescriptor The base bundle descriptor.
     * @param locale The locale.
     * @return The resource if found; null otherwise.
     */
    static Resource load(ResourceMonitor resourceMonitor, ResDesc resourceDescriptor, ResBundleDesc baseBundleDescriptor, Locale locale)
    {
        // The name is built once and tried against every source in order. The first source that
        // loads returns at once.
        String completeBundleName = ResDesc.buildCompleteBundleName(baseBundleDescriptor.getBaseBundleName(), locale);

        for (String bundleSource : baseBundleDescriptor.getBundleSources())
        {
            // Sources with this marker are class-path locations. All other sources are treated as
            // file-system directories.
            if (bundleSource.startsWith("%AS-CLASSPATH-RESOURCE%"))
            {
                // here we will load the resource with the class path loader

                // Remove the AS-CLASSPATH specifier from the bundle source string.
                String classPath = bundleSource.substring("%AS-CLASSPATH-RESOURCE%".length());

                // A slash is appended so the path and file name join correctly. An empty remainder
                // is left as is, so the name is resolved relative to the descriptor class's
                // package.
                if (StringUtil.isDefined(classPath) && !classPath.endsWith("/"))
                {
                    classPath += "/";
                }

                String fullFileName = classPath + completeBundleName;

                // Tries the descriptor class first, then its class loader, which treats the name
                // as absolute. The loader is null for bootstrap classes, so that fallback is
                // skipped for them.
                InputStream resourceStream = baseBundleDescriptor.getClass().getResourceAsStream(fullFileName);
                try
                {
                    if (resourceStream == null)
                    {
                        if (baseBundleDescriptor.getClass().getClassLoader() != null)
                        {
                            resourceStream = baseBundleDescriptor.getClass().getClassLoader().getResourceAsStream(fullFileName);
                        }
                    }

                    if (null != resourceStream)
                    {
                        try
                        {
                            // A parse failure falls through and is recorded as a failed load
                            // below. The finally block closes the stream on both paths.
                            Resource newResource = new Resource(resourceStream, completeBundleName, locale);
                            resourceMonitor.putBundleLoad(resourceDescriptor.getGroupId(), new ResourceMonitorBundleLoad(fullFileName, ResourceMonitorBundleLoad.eLoadType.CLASSPATH, true));
                            return newResource;
                        }
                        catch (Exception e)
                        {
                            // a problem loading it from the location specified is recorded below
                        }
                    }
                }
                finally
                {
                    if (resourceStream != null)
                    {
                        try
                        {
                            resourceStream.close();
                        }
                        catch (IOException e)
                        {
                            // spurious exception
                        }
                    }
                }

                // if the load didn't work out, make a record of that fact.
                resourceMonitor.putBundleLoad(resourceDescriptor.getGroupId(), new ResourceMonitorBundleLoad(fullFileName, ResourceMonitorBundleLoad.eLoadType.CLASSPATH, false));
            }
            else
            {
                // here we will attempt to load the resource as a file.

                File fileAt = new File(new File(bundleSource), completeBundleName);
                // A missing or unreadable file is recorded as a failed load under its absolute
                // path, and the next source is tried.
                if (fileAt.exists())
                {
                    try (InputStream inputStream = new FileInputStream(fileAt))
                    {
                        Resource newResource = new Resource(inputStream, completeBundleName, locale);
                        resourceMonitor.putBundleLoad(resourceDescriptor.getGroupId(), new ResourceMonitorBundleLoad(fileAt.getAbsolutePath(), ResourceMonitorBundleLoad.eLoadType.FILE, true));
                        return newResource;
                    }
                    catch (Exception e)
                    {
                        // there was an exception.. that's ok.
                    }
                }
                resourceMonitor.putBundleLoad(resourceDescriptor.getGroupId(), new ResourceMonitorBundleLoad(fileAt.getAbsolutePath(), ResourceMonitorBundleLoad.eLoadType.FILE, false));
            }
        }
        // Null means no source produced the bundle, and every attempt has been recorded with the
        // monitor.
        return null;
    }
}
