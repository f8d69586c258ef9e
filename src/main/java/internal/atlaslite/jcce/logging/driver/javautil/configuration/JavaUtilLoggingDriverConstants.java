package internal.atlaslite.jcce.logging.driver.javautil.configuration;

/**
 * This interface defines well known values and constants for use exclusively by the JavaUtilLoggingDriver and
 * related classes.
 */
public interface JavaUtilLoggingDriverConstants
{

  /**
   * Constant to specify whether or not to zip archived log files on roll.
   */
  boolean LOG_FILES_ZIPONROLL_DEFAULT = true;

    /**
     * Constant to denote that there is no upper bound on the number of archived log files being kept as far as the
     * FileLogger is concerned.
     */
    int MAX_ARCHIVE_FILES_ALLOWED_UNLIMITED = -1;

    /**
     * Constant to denote that archived log files are not to be retained.
     */
    int MAX_ARCHIVE_FILES_ALLOWED_NONE = 0;

    /**
     * Constant representing the default upper bound on the number of archived log files being kept as far as the
     * FileLogger is concerned.  The default number is {@value}.
     */
    int MAX_ARCHIVE_FILES_ALLOWED_DEFAULT = 10;

    /**
     * Constant to denote that there is no upper bound on the size allowed for all archived log files in total.
     */
    long MAX_ARCHIVE_BYTE_SIZE_ALLOWED_UNLIMITED = 0;

    /**
     * Constant representing the default upper bound on the number of archived log bytes being kept as far as the
     * FileLogger is concerned.
     */
    long MAX_ARCHIVE_BYTE_SIZE_ALLOWED_DEFAULT = 0 * 1000000L; //0 megabytes == unlimited

    /**
     * Value could represent megabytes or gigabytes, either way, multiplied by 1 million to calculate the byte
     * quantity.
     */
    long MAX_ARCHIVE_BYTE_SIZE_MULTIPLIER = 1000000L;


    /**
     * Textual names for the wrap periods. The driver branches only on the integer wrap time from
     * its configuration, whose codes are the INT_FILEWRAP values below.
     */
    String FILEWRAP_MONTH = "month";

    String FILEWRAP_WEEK = "week";

    String FILEWRAP_DAY = "day";

    String FILEWRAP_HOUR = "hour";

    /**
     * Daily wrapping. In the driver the day code gives one file per calendar day, named by its
     * yyyy-MM-dd start date and expiring at the next midnight.
     */
    String FILEWRAP_DEFAULT = FILEWRAP_DAY;

    /**
     * Any wrap time other than -1 to -4 reaches the driver's minute branch, which adds it to the
     * start of the current minute. For example, 30 at 09:12:40 gives a file that expires at
     * 09:42:00.
     */
    int INT_FILEWRAP_MINUTE_UPPER_BOUNDRY = 0;

    /**
     * Month files are named yyyy-MM and expire at midnight on the first of the next month.
     */
    int INT_FILEWRAP_MONTH = -1;

    /**
     * Week files carry the yyyy-MM-dd date of the Sunday set as the week's start. The driver sets
     * their expiry to midnight on the next Sunday.
     */
    int INT_FILEWRAP_WEEK = -2;

    /**
     * Day files start at midnight today and expire at midnight tomorrow, including across a year
     * end, since the driver uses Calendar.add.
     */
    int INT_FILEWRAP_DAY = -3;

    /**
     * Hour files use the full yyyy-MM-dd_HH-mm-ss pattern, so their names end in -00-00. They
     * expire one hour after the start of the current hour.
     */
    int INT_FILEWRAP_HOUR = -4;

    int INT_FILEWRAP_MINUTE_LOWER_BOUNDRY = -5;

    int FILE_WRAP_MIN_ALLOWED = 5;



    /**
     * Constant to denote that there is no upper bound on the size allowed for the current log file.
     */
    int MAX_LOGFILE_BYTE_SIZE_ALLOWED_UNLIMITED = 0;

    /**
     * Constant representing the default upper bound on the byte size of the current log file.
     */
    int MAX_LOGFILE_BYTE_SIZE_ALLOWED_DEFAULT = 0 * 1000000; //0 megabytes == unlimited

    /**
     * Value could represent megabytes or gigabytes, either way, multiplied by 1 million to calculate the byte
     * quantity.
     */
    int MAX_LOGFILE_BYTE_SIZE_MULTIPLIER = 1000000;



    /**
     * Constant representing the default period between checks of whether the log file needs wrapped based on its
     * byte size.  This is in milliseconds.
     */
    long LOG_FILE_SIZE_CHECK_PERIOD_DEFAULT = 5 * 60 * 1000; //5 minutes

  /**
   * This constant denotes the minimum allowed check period.
   */
  long LOG_FILE_SIZE_CHECK_PERIOD_MINIMUM = 2 * 60 * 1000; //2 minutes


    /**
     * Constant representing the file extension of the main log files.
     */
    String LOGFILE_EXTENSION = ".log";

    /**
     * Constant representing the file extension of archived files.
     */
    String ARCHIVEFILE_EXTENSION = ".archive";

    /**
     * Constant representing the file extension of zipped archived files on nix systems.
     */
    String ZIPPED_ARCHIVEFILE_EXTENSION = ".gz";

    /**
     * Constant representing the file extension of zipped archived files on windows systems.
     */
    String WIN_ZIPPED_ARCHIVEFILE_EXTENSION = ".zip";

    /**
     * Constant representing the file extension of lock files.
     */
    String LOCKFILE_EXTENSION = ".lck";

    /**
     * Data Tag: {@value} identifier for the monitorData Map entry identifying the configured application name of
     * this driver
     */
    String MD_KEY_JAVAUTIL_APPLICATION_NAME = "DriverSpecific:ApplicationName";

    /**
     * Data Tag: {@value} identifier for the monitorData Map entry identifying the configured instance name of
     * this driver
     */
    String MD_KEY_JAVAUTIL_INSTANCE_NAME = "DriverSpecific:InstanceName";

    /**
     * Data Tag: {@value} identifier for the monitorData Map entry identifying the configured parent logger name of
     * this driver
     */
    String MD_KEY_JAVAUTIL_LOGGER_NAME = "DriverSpecific:LoggerName";

    /**
     * Data Tag: {@value} identifier for the monitorData Map entry identifying the configured path to the log
     * file.
     */
    String MD_KEY_JAVAUTIL_LOG_FILE_PATH = "DriverSpecific:LogFilePath";

    /**
     * Data Tag: {@value} identifier for the monitorData Map entry identifying the boolean flag configure indicator
     * of whether or not to zip archived log files.
     */
    String MD_KEY_JAVAUTIL_ZIPONARCHIVE = "DriverSpecific:ZipOnArchive";

    /**
     * Data Tag: {@value} identifier for the monitorData Map entry identifying the maximum number of archive files
     * allowed for this logger driver
     */
    String MD_KEY_JAVAUTIL_MAX_ARCHIVE_FILE_COUNT = "DriverSpecific:MaximumArchiveFileCount";

    /**
     * Data Tag: {@value} identifier for the monitorData Map entry identifying the maximum number of bytes
     * worth of archive files allowed for this logger driver
     */
    String MD_KEY_JAVAUTIL_MAX_ARCHIVE_FILE_BYTESIZE = "DriverSpecific:MaximumArchiveFileByteSize";

    /**
     * Data Tag: {@value} identifier for the monitorData Map entry identifying the time period after which
     * the current log file wraps
     */
    String MD_KEY_JAVAUTIL_LOG_FILE_WRAP_PERIOD = "DriverSpecific:LogFileWrapTimePeriod";

    /**
     * Data Tag: {@value} identifier for the monitorData Map entry identifying the maximum number of bytes
     * allowed for the current log file before it wraps
     */
    String MD_KEY_JAVAUTIL_MAX_LOG_FILE_WRAP_BYTE_SIZE = "DriverSpecific:MaximumLogFileWrapByteSize";

  /**
   * Data Tag: {@value} identifier for the monitorData Map entry identifying the minimum period of time that must elapse
   * between checks to see if the log file needs wrapped.
   */
  String MD_KEY_JAVAUTIL_LOG_FILE_WRAP_BYTE_SIZE_CHECK_PERIOD = "DriverSpecific:LogFileWrapByteSizeCheckPeriod";


    /**
     * Data Tag: {@value} identifier for the monitorData Map entry identifying the configured application name of
     * this driver
     * @deprecated
     */
    @Deprecated
    String MONITORABLE_LOGDATATAG_JAVAUTIL_APPLICATION_NAME = "DriverSpecific:ApplicationName";

    /**
     * Data Tag: {@value} identifier for the monitorData Map entry identifying the configured instance name of
     * this driver
     * @deprecated
     */
    @Deprecated
    String MONITORABLE_LOGDATATAG_JAVAUTIL_INSTANCE_NAME = "DriverSpecific:InstanceName";

    /**
     * Data Tag: {@value} identifier for the monitorData Map entry identifying the configured parent logger name of
     * this driver
     * @deprecated
     */
    @Deprecated
    String MONITORABLE_LOGDATATAG_JAVAUTIL_LOGGER_NAME = "DriverSpecific:LoggerName";

    /**
     * Data Tag: {@value} identifier for the monitorData Map entry identifying the configured path to the log
     * file.
     * @deprecated
     */
    @Deprecated
    String MONITORABLE_LOGDATATAG_JAVAUTIL_LOG_FILE_PATH = "DriverSpecific:LogFilePath";

    /**
     * Data Tag: {@value} identifier for the monitorData Map entry identifying the boolean flag configure indicator
     * of whether or not to zip archived log files.
     * @deprecated
     */
    @Deprecated
    String MONITORABLE_LOGDATATAG_JAVAUTIL_ZIPONARCHIVE = "DriverSpecific:ZipOnArchive";

    /**
     * Data Tag: {@value} identifier for the monitorData Map entry identifying the maximum number of archive files
     * allowed for this logger driver
     * @deprecated
     */
    @Deprecated
    String MONITORABLE_LOGDATATAG_JAVAUTIL_MAX_ARCHIVE_FILE_COUNT = "DriverSpecific:MaximumArchiveFileCount";

    /**
     * Data Tag: {@value} identifier for the monitorData Map entry identifying the maximum number of bytes
     * worth of archive files allowed for this logger driver
     * @deprecated
     */
    @Deprecated
    String MONITORABLE_LOGDATATAG_JAVAUTIL_MAX_ARCHIVE_FILE_BYTESIZE = "DriverSpecific:MaximumArchiveFileByteSize";

    /**
     * Data Tag: {@value} identifier for the monitorData Map entry identifying the time period after which
     * the current log file wraps
     * @deprecated 
     */
    @Deprecated
    String MONITORABLE_LOGDATATAG_JAVAUTIL_LOG_FILE_WRAP_PERIOD = "DriverSpecific:LogFileWrapTimePeriod";

    /**
     * Data Tag: {@value} identifier for the monitorData Map entry identifying the maximum number of bytes
     * allowed for the current log file before it wraps
     * @deprecated
     */
    @Deprecated
    String MONITORABLE_LOGDATATAG_JAVAUTIL_MAX_LOG_FILE_WRAP_BYTE_SIZE = "DriverSpecific:MaximumLogFileWrapByteSize";

  /**
   * Data Tag: {@value} identifier for the monitorData Map entry identifying the minimum period of time that must elapse
   * between checks to see if the log file needs wrapped.
   */
  @Deprecated
  String MONITORABLE_LOGDATATAG_JAVAUTIL_LOG_FILE_WRAP_BYTE_SIZE_CHECK_PERIOD = "DriverSpecific:LogFileWrapByteSizeCheckPeriod";

}
