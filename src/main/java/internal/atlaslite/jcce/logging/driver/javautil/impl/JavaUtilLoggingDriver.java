package internal.atlaslite.jcce.logging.driver.javautil.impl;

import internal.atlaslite.jcce.exception.CoreException;
import internal.atlaslite.jcce.exception.CoreInitializationException;
import internal.atlaslite.jcce.i18n.resources.localization.LoggableMessage;
import internal.atlaslite.jcce.io.file.FilePathBuilder;
import internal.atlaslite.jcce.logging.DriverContext;
import internal.atlaslite.jcce.logging.LogEntry;
import internal.atlaslite.jcce.logging.driver.javautil.configuration.ConfigJavaUtilLoggingDriver;
import internal.atlaslite.jcce.logging.driver.javautil.configuration.JavaUtilLoggingDriverConstants;
import internal.atlaslite.jcce.logging.driver.javautil.configuration.JavaUtilLoggingDriverUtil;
import internal.atlaslite.jcce.logging.driver.shared.impl.ShareableLoggerBaseEx;
import internal.atlaslite.jcce.pool.thread.CommonThreadPool;
import internal.atlaslite.jcce.util.RandomUtil;
import internal.atlaslite.jcce.util.StringUtil;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.FileHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.Logger;

/**
 * This class implements the core of the file logging driver for the 
 * logger facility.
 */
public class JavaUtilLoggingDriver extends ShareableLoggerBaseEx<ConfigJavaUtilLoggingDriver>
{


  /**
   * This constant is the date format string minus the log file filename prefix.
   * To see the full date format string for the default log filename format,
   * see calculateLogFileName().
   */
  private static final String FILENAME_DATEFORMAT_FULL = "yyyy-MM-dd_HH-mm-ss";

  /**
   * Used for both the week and the day wrap periods, so a week file and a day file can carry the
   * same date text.
   */
  private static final String FILENAME_DATEFORMAT_FORDAY = "yyyy-MM-dd";

  /**
   * Used only for the month wrap period.
   */
  private static final String FILENAME_DATEFORMAT_FORMONTH = "yyyy-MM";

  /**
   * Percentage of the maximum log file byte size above which an existing log file is archived on startup.
   */
  private static final long INITIAL_SIZE_THRESHOLD = 95L;

    private final String m_applicationName;
    private final String m_uniqueDeviceSpecifier;
    private final String m_parentLoggerName;
    private final String m_logFilePrefix;
    private final File m_logFilePath;
    private final ScheduledExecutorService m_executor;
    private final Logger m_logger;

    private String m_logFile;
    /**
     * Absolute time at which the current file's period ends. It is set only as a side effect of
     * calculateLogFileName().
     */
    private long m_logFileExpiration = 0;


  /**
   * Delay in milliseconds for starting a GZip roll task.
   */
  public static final long GZIP_ON_ROLL_START_DELAY = 60L * 1000L; // 1 minutes

  /**
   * Next time a size-based wrap check is due. It is pushed forward only when a wrap actually
   * happens.
   */
  private long m_nextCurrentFileCheckTime;

    /**
   * This field holds a time in the future until <code>JavaUtilLoggingDriver</code> doesn't
   * try to wrap the current log file.  This is to prevent the <code>JavaUtilLoggingDriver</code>
   * from thrashing when there are consecutive log messages generated very close to the same time.
   */
  private long m_doNotWrapUntil = 0;

  /**
   * <p/>Data Tag: {@value} identifier for the monitorData Map entry identifying the
   * name of the log file for this driver instance.  The
   * value of the entry will be of type String.
   *
   * @see #populateMonitorData()
   */
  public static final String MD_KEY_JAVAUTIL_LOG_FILENAME = "DriverSpecific:LogFileName";

    /**
     * Data Tag: {@value} identifier for the monitorData Map entry identifying the
     * name of the log file for this driver instance.  The
     * value of the entry will be of type String.
     * @deprecated
     */
    @Deprecated
    public static final String MONITORABLE_LOGDATATAG_JAVAUTIL_LOG_FILENAME = "DriverSpecific:LogFileName";

  /**
   * Constructor.
   *
   * @param config  configuration to be applied, may not be <code>null</code>
   * @param context handle/object containing handles of the environments this driver is
   *                being instantiated into
   * @throws CoreInitializationException if this driver is unable to initialize
   */
  public JavaUtilLoggingDriver(ConfigJavaUtilLoggingDriver config, DriverContext context) throws CoreInitializationException
  {
    super(config, context);

    String tmpName = config.getApplicationName();
    if (!StringUtil.isDefined(tmpName)) {
      // Part of the file prefix, so changing this default renames every file the driver looks for.
      tmpName = "JCCE";
    }
    m_applicationName = tmpName;

    tmpName = config.getInstanceName();
    if (!StringUtil.isDefined(tmpName)) {
      // A generated id makes the file prefix differ from run to run unless an instance name is
      // configured.
      tmpName = RandomUtil.generateTimeBasedId(false);
    }
    m_uniqueDeviceSpecifier = tmpName;

    tmpName = config.getLoggerName();
    if (!StringUtil.isDefined(tmpName)) {
      tmpName = RandomUtil.generateTimeBasedId(false);
    }
    m_parentLoggerName = tmpName;

    File logFilePath;
    if (StringUtil.isDefined(config.getLogFilePath())) {
      logFilePath = new File(config.getLogFilePath());
    }
    else {
      logFilePath = config.getDefaultLogFilePath();
      if (logFilePath == null) {
        logFilePath = new File("");
      }
    }
    m_logFilePath = logFilePath;
    // Prefix of every log and archive file this driver handles. For example, "JCCE" and "node1"
    // give "JCCEnode1.", and the log file becomes "JCCEnode1.<date>.log".
    m_logFilePrefix = getApplicationName() + getUniqueDeviceSpecifier() + '.';

    // Loggers are shared by name within the LogManager, so any handlers already on this logger are
    // removed below.
    m_logger = Logger.getLogger(getParentLoggerName());
    m_logger.setLevel(config.getLevel());

    
    ScheduledExecutorService executor;
    
    if (CommonThreadPool.isInitialized()) {
    	executor = CommonThreadPool.getExecutor();
    }
    else {
    	// Private single-thread scheduler used for the zip and delete tasks when the common pool
    	// is not available. close() shuts it down.
    	executor = Executors.newScheduledThreadPool(1);
    }
    m_executor = executor;

    try {
      // Create the log file path if it doesn't already exist
      if (!getLogFilePath().exists()) {
        // Failure is only printed here. A missing directory then surfaces as an IOException from
        // the FileHandler below.
        if (!getLogFilePath().mkdirs()) {
          System.out.println("Error: unable to create logging file directory: " + getLogFilePath());
          // No error exception yet.  Just ignore at this point
        }
      }

      String logFile;
      // Must run before the first wrap check, because this call also sets m_logFileExpiration.
      m_logFile = logFile = calculateLogFileName();

      /* Leave the lock files in place on initial startup.  We'll delete them after all the new
       * archive files are zipped or deleted.  No need to add new lock files for these zip or
       * delete operations know since none are required yet.
       */
      
      /* The behavior that creates one individual log file for each date segment of time has the following
       * problem:
       * If the archive file roll period is large enough, what may happen is that the oldest file
       * that needs archived never ends up being archived since the log file roll period never occurs before
       * the application shuts down and then starts up within the same date segment.
       * 
       * We provide additional behavior such that, if the current file being written to is small enough to represent
       * that the same day or hour of activity, then continue writing to that same file.
       * 
       */

      // Size threshold above which the existing current log file is archived
      long archiveSizeThreshold = (getConfig().getMaxLogFileByteSizeAllowed() * INITIAL_SIZE_THRESHOLD) / 100L;
      
      File currentFile = new File(logFile);
      String fileParm = currentFile.getName();
      // With an unlimited size the threshold is 0, so an existing current file is always archived
      // at startup. With a 100,000,000-byte limit, a file of at least 95,000,000 bytes is
      // archived, and a smaller one is kept and appended to.
      if (currentFile.exists() && (currentFile.length() >= archiveSizeThreshold)) { 
        /* If the max threshold is 100 megabytes, then any size up to 95 megabytes
         * will be considered to be the same writing day and in danger of not having its data
         * archived. Therefore default the fileParm to "" which is identical to specifying just
         * the archive filename when the user tells us to wrap the log file on some arbitrary
         * boundary like a day or hours.
         * 
         * For this environment we don't really want to think of the logFileParm as the
         * thing we are going to skip archiving.  That will happen anyway during the archive
         * task pass.  This is just to see if there is any hope to making one for this specific
         * date logging section.
         */
        fileParm = "";
      }
      
      //We need to archive any left over log file from previous runs!
    	// Look for old files to archive
     JavaUtilDeleteLogFilesTask.archiveOldLogFiles(getLogFilePath(), getLogFilePrefix(), fileParm);

      //look for lock files from old runs and delete them!
      JavaUtilDeleteLogFilesTask.deleteOldLockFiles(getLogFilePath(), getLogFilePrefix(), 0);

      // Zipping runs before the pruning steps, so those steps count and measure the archives in
      // their final form.
      if (getConfig().isZipOnArchive()) {
        // Zip the existing archive files
        JavaUtilGZipOnRollTask.zipArchiveFiles(getLogFilePath(), getLogFilePrefix());
      }

      // Delete the oldest archive files beyond the maximum count
      JavaUtilDeleteLogFilesTask.deleteArchiveFilesToMaxCount(getLogFilePath(), getLogFilePrefix(), config.getMaxArchiveFilesAllowed());
      
      // Delete the oldest archive files beyond the maximum total size
      JavaUtilDeleteLogFilesTask.deleteArchiveFilesToMaxSize(getLogFilePath(), getLogFilePrefix(), config.getMaxArchiveByteSizeAllowed());

      // Closes and detaches earlier handlers so that only the file handler added below writes
      // through this logger.
      removeAllHandlers(m_logger);
    	    	
      // Append mode lets a restart within the same period continue the kept file instead of
      // truncating it.
      FileHandler fileHandler = new FileHandler(logFile, true);
      fileHandler.setFormatter(new JavaUtilFlowThruFormatter());
      fileHandler.setEncoding(StringUtil.UTF_8.name());
      m_logger.addHandler(fileHandler);

      // Disconnect the parent handler(s)
      m_logger.setUseParentHandlers(false);

      // Establish the first time to check to see if the current log file needs wrapped.
      m_nextCurrentFileCheckTime = System.currentTimeMillis() + config.getLogFileCheckPeriod();

    }
    catch (IOException ioe) {
    	// Only IOException is wrapped. Other exceptions from the startup archive steps propagate
    	// unchanged.
    	System.out.println("JavaUtilLoggingDriver.initialize(): Exception initializing Java Util Logging driver: " + ioe.toString());
        throw new CoreInitializationException(new LoggableMessage("Exception initializing Java Util Logging driver.", Level.SEVERE), ioe);
    }

  }

  /**
   * This MUST return a static string identifying the application area.
   * It is permissible, for policy overhead efficientcy, to cache this value, since
   * is will by policy be static.
   *
   * @return a value, should not be <code>null</code>. May throw <code>RuntimeException</code>
   *         but constructor priming may require some implementation compromises
   */
  protected String getApplicationName()
  {
    return m_applicationName;
  }

  /**
   * This method returns the instance name for the entire unit that this driver instance
   * is running on.
   * May throw <code>RuntimeException</code> but constructor priming may require some implementation compromises
   * It is permissible, for policy overhead efficientcy, to cache this value, since
   * is will by policy be static.
   *
   * @return a value, should not be <code>null</code>
   */
  protected String getUniqueDeviceSpecifier()
  {
    return m_uniqueDeviceSpecifier;
  }

  protected String getLogFilePrefix()
  {
    return m_logFilePrefix;
  }

  protected String getParentLoggerName()
  {
    return m_parentLoggerName;
  }

  protected File getLogFilePath()
  {
    return m_logFilePath;
  }

  protected ScheduledExecutorService getExecutor()
  {
    return m_executor;
  }

    @Override
    public void revertLogLevel() throws CoreException
    {
        super.revertLogLevel();
        if ((null != getCurrentConfiguration()) && (m_logger != null)) {
            // Keeps the java.util.logging level in step with the driver's own level, since
            // isLoggable requires both to pass.
            m_logger.setLevel(getCurrentConfiguration().getLevel());
        }

    }

    @Override
    public void setLogLevel(Level level)
    {
        super.setLogLevel(level);
        if (m_logger != null) {
            // Every level change of HasLogging reaches the java.util.logging logger too, since
            // isLoggable requires both to pass.
            m_logger.setLevel(level);
        }
    }

    @Override
    public void close() throws CoreException
    {
        removeAllHandlers(m_logger);
        // Only the private scheduler is shut down, as the common pool is shared. Tasks already
        // scheduled on it still run, then its thread ends.
        if (m_executor != CommonThreadPool.getExecutor()) {
            m_executor.shutdown();
        }
        super.close();
    }

    public void setMostVerboseLevel()
  {
    super.setMostVerboseLogLevel();
    if (m_logger != null) {
      // Both levels are raised, because isLoggable requires the driver level and the logger level
      // to allow an entry.
      m_logger.setLevel(Level.ALL);
    }
  }

  @Override
  public boolean isLoggable(Level level)
  {
    return super.isLoggable(level) && (m_logger != null) && m_logger.isLoggable(level);
  }

  @Override
  protected void output(LogEntry entry)
  {

    ProcessedConfig messageFormatter = getCurrentConfiguration();

      // This is purposely here even though it has nothing to do this actual entry
      wrapLogIfNeeded();

    StringBuilder logLine = new StringBuilder(256);
    // Do the ouput processing here

    switch (messageFormatter.getOutputFormatting().getOutputFormat()) {
    case XML:
      logLine.append("<logEntry>\n");
      fieldFormat(logLine, entry, messageFormatter.getFieldNameFormatting().getFieldNameFormat()); // same format as non-tagged data
      logLine.append("</logEntry>\n\n");
      break;
    case RAW:
      logLine.append(entry.toString()); // still printed in simple field:value format
      break;
    case PARSEABLE:
    case JSON:
    case READABLE:
      fieldFormat(logLine, entry, messageFormatter.getFieldNameFormatting().getFieldNameFormat());


      // Make sure the entry ends with two CR/LF
      int retunsSeen = StringUtil.terminatedByHowManyCrLf(logLine);
      // Pads to exactly two trailing line endings when fewer are present. For example, one
      // trailing line ending gets one more appended.
      while (retunsSeen < 2) {
        logLine.append("\n");
        retunsSeen++;
      }

      break;
    // Any other format logs an empty line.
    default:
      break;
    }

    // add the message (logger will handle CR/LF)
    m_logger.log(entry.getLevel(), logLine.toString());
  }

  private String calculateLogFileName() {

      Calendar now = Calendar.getInstance();

      Calendar archiveStart = Calendar.getInstance();
      Calendar archiveEnd = Calendar.getInstance();
      SimpleDateFormat dateFormat = null;

      if (JavaUtilLoggingDriverConstants.INT_FILEWRAP_MONTH == getConfig().getLogFileWrapTime()) {
         dateFormat = new SimpleDateFormat(FILENAME_DATEFORMAT_FORMONTH);

          // s : set to beginning of the month
          archiveStart.set(Calendar.HOUR_OF_DAY, 0);
          archiveStart.set(Calendar.MINUTE, 0);
          archiveStart.set(Calendar.SECOND, 0);
          archiveStart.set(Calendar.MILLISECOND, 0);
          archiveStart.set(Calendar.DAY_OF_MONTH, 1);

          //e = 0:00:00.000 on first day of the next month
          archiveEnd.set(Calendar.HOUR_OF_DAY, 0);
          archiveEnd.set(Calendar.MINUTE, 0);
          archiveEnd.set(Calendar.SECOND, 0);
          archiveEnd.set(Calendar.MILLISECOND, 0);
          archiveEnd.set(Calendar.DAY_OF_MONTH, 1);
          archiveEnd.add(Calendar.MONTH, 1);

      } else if (JavaUtilLoggingDriverConstants.INT_FILEWRAP_WEEK == getConfig().getLogFileWrapTime()) {
         dateFormat = new SimpleDateFormat(FILENAME_DATEFORMAT_FORDAY);
          // s : set to beginning of the week

          archiveStart.set(Calendar.HOUR_OF_DAY, 0);
          archiveStart.set(Calendar.MINUTE, 0);
          archiveStart.set(Calendar.SECOND, 0);
          archiveStart.set(Calendar.MILLISECOND, 0);
          // Steps back to this week's Sunday whatever day the locale starts its week on.
          archiveStart.add(Calendar.DAY_OF_WEEK, Calendar.SUNDAY - now.get(Calendar.DAY_OF_WEEK));

          //e = 0:00:00.000 on next Sunday
          archiveEnd.set(Calendar.HOUR_OF_DAY, 0);
          archiveEnd.set(Calendar.MINUTE, 0);
          archiveEnd.set(Calendar.SECOND, 0);
          archiveEnd.set(Calendar.MILLISECOND, 0);
          // Sunday is 1 in Calendar, so this adds 8 minus the day number. For example, Wednesday
          // (4) adds 4 days, and Sunday (1) adds 7 days.
          archiveEnd.add(Calendar.DAY_OF_WEEK, (7 - now.get(Calendar.DAY_OF_WEEK)) + 1);

      } else if (JavaUtilLoggingDriverConstants.INT_FILEWRAP_DAY == getConfig().getLogFileWrapTime()) {
         dateFormat = new SimpleDateFormat(FILENAME_DATEFORMAT_FORDAY);
          // s : set to beginning of the current day
          archiveStart.set(Calendar.HOUR_OF_DAY, 0);
          archiveStart.set(Calendar.MINUTE, 0);
          archiveStart.set(Calendar.SECOND, 0);
          archiveStart.set(Calendar.MILLISECOND, 0);

          // set to start of next day
          archiveEnd.set(Calendar.HOUR_OF_DAY, 0);
          archiveEnd.set(Calendar.MINUTE, 0);
          archiveEnd.set(Calendar.SECOND, 0);
          archiveEnd.set(Calendar.MILLISECOND, 0);
          archiveEnd.add(Calendar.DAY_OF_YEAR, 1);

      } else if (JavaUtilLoggingDriverConstants.INT_FILEWRAP_HOUR == getConfig().getLogFileWrapTime()) {
         dateFormat = new SimpleDateFormat(FILENAME_DATEFORMAT_FULL);
          //s : Start of current hour
          archiveStart.set(Calendar.MINUTE, 0);
          archiveStart.set(Calendar.SECOND, 0);
          archiveStart.set(Calendar.MILLISECOND, 0);
          
          //e  : s + 1 hour
          archiveEnd.set(Calendar.MINUTE, 0);
          archiveEnd.set(Calendar.SECOND, 0);
          archiveEnd.set(Calendar.MILLISECOND, 0);

          archiveEnd.add(Calendar.HOUR_OF_DAY, 1);
      } else {
          dateFormat = new SimpleDateFormat(FILENAME_DATEFORMAT_FULL);
    	  
          // s: set to start of current minute
          archiveStart.set(Calendar.SECOND, 0);
          archiveStart.set(Calendar.MILLISECOND, 0);

          //e = s + the configured wrap time in minutes
          archiveEnd.set(Calendar.SECOND, 0);
          archiveEnd.set(Calendar.MILLISECOND, 0);

          // The period starts at the current minute, not at a multiple of the wrap time. For
          // example, 15 at 10:07:42 starts 10:07:00 and expires 10:22:00.
          archiveEnd.add(Calendar.MINUTE, getConfig().getLogFileWrapTime());

      }

    m_logFileExpiration = archiveEnd.getTimeInMillis();

    //File name has the form: <prefix><date>.log (date range could be month or week or min...)

    // construct proper log file name
    String fileName = getLogFilePrefix()
            + dateFormat.format(archiveStart.getTime())
            + ".log";

    // Absolute path of the log file, which is used as the FileHandler pattern and as the monitor
    // value.
    return new FilePathBuilder(getLogFilePath()).append(fileName).toAbsolutePath();

}

  /**
   * This method closes the current file handlers, renames the old log file to an archive file
   * and starts writing to the current log file.
   *
   * @param oldLogFile the path of the log file to archive, may be <code>null</code>
   * @return the name of the archive file if the old log file was renamed, otherwise <code>oldLogFile</code>
   */
  private String restartLog(String oldLogFile)
  {
        try {
            // Close current file
            if (m_logFile != null) {
                Handler[] handlerCollection = m_logger.getHandlers();
                List<Handler> fileHandlersFound = new ArrayList<Handler>();
                // look for all file handlers that need to be closed
                for (int i = 0; i < handlerCollection.length; i += 1) {
                    if (handlerCollection[i] instanceof FileHandler) {
                        // Save our file handlers as we can't modify this
                        // collection while iterating over it
                        fileHandlersFound.add(handlerCollection[i]);
                    }
                }

                // remove all the file handlers
                for (int i = 0; i < fileHandlersFound.size(); i += 1) {
                    m_logger.removeHandler(fileHandlersFound.get(i));
                }

                // close all file handlers
                for (int i = 0; i < fileHandlersFound.size(); i += 1) {
                    fileHandlersFound.get(i).close();
                }
                // Archive file before restarting
                if (null != oldLogFile) {
                    String oldLogFileName = oldLogFile;
                    // determine new name for old file (tag on date/time with .archive extension)
                    SimpleDateFormat dateFormat = new SimpleDateFormat("yyMMddHHmmss");
                    // The archive name is the old path plus a second-resolution timestamp. For
                    // example, "X.log" becomes "X.log.<yyMMddHHmmss>.archive".
                    oldLogFileName += "." + dateFormat.format(new Date());
                    oldLogFileName += ".archive";

                    File archiveFileSpec = new File(oldLogFile);

                    // Rename the old log file
                    if (archiveFileSpec.renameTo(new File(oldLogFileName))) {
                        // The new name is returned only when the rename succeeds. Otherwise the
                        // original path comes back, still non-null, so the caller still schedules
                        // zipping.
                        oldLogFile = oldLogFileName;
                    } else {
                        System.out.println("Unable to rename logging file from " + archiveFileSpec + " to " + oldLogFileName);
                    }
                }

                // Restart with fresh file
                FileHandler fileHandler = new FileHandler(m_logFile, true); // true == append
                fileHandler.setFormatter(new JavaUtilFlowThruFormatter());
                fileHandler.setEncoding(StringUtil.UTF_8.name());
                m_logger.addHandler(fileHandler);

            }
        } catch (java.io.IOException e) {
            // If reopening fails, the logger keeps no file handler until a later wrap succeeds.
            System.out.println("Exception clearing log: " + e.getLocalizedMessage());
        }
    return oldLogFile;

  }

  /**
   * This method detects if the files are maxed out and makes sure to move to a new one
   * if need be, while or after the current file has reached its maximum allowable
   * size
   */
  private synchronized void wrapLogIfNeeded()
  {
      // Make sure we are initialized
      if (null == getCurrentConfiguration()) {
          // Entries arriving before a configuration is in place never trigger a wrap.
          return;
      }

    // Check for file wraparound
    // Find out what time slot we are in now
      boolean willNeedToBeWrapped = (System.currentTimeMillis() > m_doNotWrapUntil);

      boolean isTimeToWrap = false;
      boolean isTimeToSendToArchive = false;
      boolean isTimeToCheckMaxByteSize = false;

      if (willNeedToBeWrapped) {
          // An expired period forces a wrap whatever the file size.
          isTimeToSendToArchive = (System.currentTimeMillis() >= m_logFileExpiration);

          // An unlimited size means the file length is never checked.
          if (JavaUtilLoggingDriverUtil.isMaxLogFileByteSizeAllowedUnlimited(getConfig())) {
              //do nothing
          } else if (System.currentTimeMillis() >= m_nextCurrentFileCheckTime) {
              isTimeToCheckMaxByteSize = true;
          }
          isTimeToWrap = isTimeToSendToArchive || isTimeToCheckMaxByteSize;
      }

      if (isTimeToWrap) {
          //do we need to do expiry check and or size check?
          boolean overallMaxReached = false;

          if (isTimeToSendToArchive) {
              overallMaxReached = true;
          } else if ((m_logger != null) && (null != m_logFile)) {
            try {
                // Flush out the data to disk so that the file length is accurate
                Handler[] handlerCollection = m_logger.getHandlers();
                for (int i = 0; i < handlerCollection.length; i += 1) {
                  if (handlerCollection[i] instanceof FileHandler) {
                    handlerCollection[i].flush();
                  }
                }
                // The limit is exclusive. A file exactly at the limit does not wrap.
                if (new File(m_logFile).length() > getConfig().getMaxLogFileByteSizeAllowed()) {
                  overallMaxReached = true;
                }
            } catch (Exception e) {
            	// Ignored; the size is checked again on a later entry
            }
          }
          // When the size is checked and found under the limit, the next check time is left
          // unchanged, so every later entry repeats the flush and the size check.
          if (overallMaxReached) {
          //reschedule the nextCurrentFileCheckTime
          m_nextCurrentFileCheckTime = System.currentTimeMillis() + getConfig().getLogFileCheckPeriod();
          // Need to archive and reset
            // Set this here so we can reuse it
            String oldLogFile = m_logFile;

            // Deploy a new log file name
            m_logFile = calculateLogFileName();

            // Restart
            oldLogFile = restartLog(oldLogFile);

            System.out.println("Log output will now go to log file: " + m_logFile);

            // Delay between 1000 and 5000 ms, shared by the zip task and, with 30 s added, the
            // delete task.
            long randomDelayMillis = RandomUtil.generateRandom(1000, 5000, false);

            // Schedule something to leisurely zip the old one
            if ((JavaUtilLoggingDriverUtil.isMaxArchiveFilesAllowedUnlimited(getConfig())) || (!JavaUtilLoggingDriverUtil.isMaxArchiveFilesAllowedNone(getConfig()))) {

              // A null oldLogFile means no file was rolled, so there is nothing to zip.
              if (getConfig().isZipOnArchive() && (oldLogFile != null)) { // only want to zip if we rolled on existing data
                JavaUtilGZipOnRollTask zipTask = new JavaUtilGZipOnRollTask(getLogFilePath(), getLogFilePrefix());
                getExecutor().schedule(zipTask, randomDelayMillis, TimeUnit.MILLISECONDS);
              }
            }

            // Delete old archive files when the maximum archive file count is not unlimited
            if (!JavaUtilLoggingDriverUtil.isMaxArchiveFilesAllowedUnlimited(getConfig())) {
              // The delete task starts 31 to 35 s after the wrap, after the zip task has been
              // scheduled.
              long delayedArchiveDeletionStart =
                      randomDelayMillis + 30000L;

              // This blocks all wrap checks for 36 to 40 s. Entries in that window go to the new
              // file even if its period or size limit is passed.
              m_doNotWrapUntil = System.currentTimeMillis() + delayedArchiveDeletionStart + 5000;

              // Receives only the new file's bare name, not its path. The roll-time size limit is
              // applied only here, so with an unlimited count it is enforced only at startup.
              JavaUtilDeleteLogFilesTask deleteTask = new JavaUtilDeleteLogFilesTask(getLogFilePath(), getLogFilePrefix(), getLogFileName(m_logFile), getConfig().getMaxArchiveFilesAllowed(), getConfig().getMaxArchiveByteSizeAllowed());
              getExecutor().schedule(deleteTask, delayedArchiveDeletionStart, TimeUnit.MILLISECONDS);
            }

          }
        } // end isTimeToWrap
  }

  /**
   * Every handler is removed, but only FileHandlers are closed.
   */
  private void removeAllHandlers(Logger logger) {

      Handler[] handlerCollection = logger.getHandlers();
      for (int i = 0; i < handlerCollection.length; i += 1) {
          if (handlerCollection[i] instanceof FileHandler) {
              handlerCollection[i].close();
          }
          logger.removeHandler(handlerCollection[i]);
      }
  }

  /**
   * This method will strip off any directory information and give back
   * just the file name and extension of the file who's pathSpec was passed to this method
   *
   * @param fileSpecString the path specification of a some file
   * @return file name without any directory information
   */
  private String getLogFileName(String fileSpecString)
  {
    // A null path gives an empty name.
    String logFileName = "";
    if (null != fileSpecString) {
      logFileName = new File(fileSpecString).getName();
    }
    return logFileName;
  }

  /**
   * This method will return the <code>java.util.logging.Level</code> that is in effect for a
   * particular logger.  Java Logging did not provide this service as part of its API.
   * <p/>
   * The logger's level is located first,  otherwise the parent logger's level is located.
   * If that turns up nothing, then the parent of that parent is used, and so on up the list of
   * dominos.  Exhaustion of the search tree results in a return value of <code>Level.OFF</code>.
   *
   * @param java_util_logger the logger of interest
   * @return either the level found, or <code>Level.OFF</code>
   */
  public static Level getLoggerLogLevel(Logger java_util_logger)
  {
    Level loggerLevel = null;

    if (null != java_util_logger) {
      loggerLevel = java_util_logger.getLevel();

      if (null != loggerLevel) {
        return loggerLevel;
      }

      Logger parentLogger = java_util_logger.getParent();
      while (null != parentLogger) {
        loggerLevel = parentLogger.getLevel();

        if (null != loggerLevel) {
          return loggerLevel;
        }

        parentLogger = parentLogger.getParent();
      }
    }
    // Default of exhaustion
    return Level.OFF;
  }

  /**
   * This method will return what ever the sub class thinks best identifies
   * the destination that log entries are initially going to.  It is often
   * times a group or collection, e.g. a folder or a cabinet, so more than one
   * logger may identify the same destination.
   *
   * @return a String identifying the output destination: <code>null</code> if the destination
   *         object doesn't exist
   */
  @Override
  protected String getDestinationIdentifier()
  {
    // Null until a file name has been calculated.
    return (m_logFile != null ? m_logFile : null);
  }

  /**
   * This routine is called to gather data or information that is recent (at the time of the method call) to this
   * particular <code>Monitorable</code> object.
   *
   * @return the monitor data of the base class plus the current log file name
   */
  @Override
  public synchronized Map<String, Object> populateMonitorData()
  {
    Map<String, Object> md = super.populateMonitorData();

    // Add the current file name
    if (null != m_logFile) {
      // The key is omitted entirely while no file name exists.
      md.put(MD_KEY_JAVAUTIL_LOG_FILENAME, m_logFile);
    }

    return md;
  }

  @Override
  public StringBuilder buildString(StringBuilder builder, int indent)
  {
    builder = super.buildString(builder, indent);
    StringUtil.toString(builder, getConfig(), indent + 1);
    return builder;
  }

  private static void buildStringLogger(StringBuilder b, Logger logger)
  {
    b.append("Logger: ").append(logger.getName()).append('\n');

    // A null level means the logger inherits its parent's level.
    String levelString = "[Inherited from parent!]";
    Level level = logger.getLevel();
    if (null != level) {
      levelString = level.toString();
    }
    StringUtil.toString(b, "Level", levelString, 1);

    String parentString = "[No Parent]";
    Logger parent = logger.getParent();
    if (null != parent) {
      parentString = parent.getName();
    }
    StringUtil.toString(b, "Parent", parentString, 1);

    StringUtil.toString(b, "Using Parent Handlers", logger.getUseParentHandlers(), 1);

    Handler[] handlers = logger.getHandlers();
    for (Handler h : handlers) {
      StringUtil.toString(b, "Handler", h.getClass().getName(), 1);
      if (h.getFormatter() != null) {
        StringUtil.toString(b, "Formatter", h.getFormatter().getClass().getName(), 1);
      }
    }
  }

  public static String toStringAllLoggers()
  {
    StringBuilder b = new StringBuilder();
    b.append("All Loggers:");
    LogManager logManager = LogManager.getLogManager();
    Enumeration<String> loggerNames = logManager.getLoggerNames();
    while (loggerNames.hasMoreElements()) {
      Logger logger = logManager.getLogger(loggerNames.nextElement());
      // A logger collected since its name was listed is skipped.
      if (null != logger) {
        b.append('\n');
        buildStringLogger(b, logger);
      }
    }
    return b.toString();
  }

  /**
   * @return a description of the parent logger and of all loggers whose names start with its name
   */
  public String toStringLoggers()
  {
    StringBuilder b = new StringBuilder();
    String loggerName = getParentLoggerName();
    b.append("Loggers for parent: ").append(loggerName);
    LogManager logManager = LogManager.getLogManager();

    Logger logger = logManager.getLogger(loggerName);

    if (null != logger) {
      b.append('\n');
      buildStringLogger(b, logger);

      Enumeration<String> loggerNames = logManager.getLoggerNames();
      while (loggerNames.hasMoreElements()) {
        String name = loggerNames.nextElement();
        // This is a plain prefix match. For example, parent "app" includes "app.db" and also
        // "apple".
        if (0 == name.indexOf(loggerName)) {
          if (!name.equals(loggerName)) {
            logger = logManager.getLogger(name);
            if (null != logger) {
              b.append('\n');
              buildStringLogger(b, logger);
            }
          }
        }
      }
    }
    return b.toString();
  }

}
