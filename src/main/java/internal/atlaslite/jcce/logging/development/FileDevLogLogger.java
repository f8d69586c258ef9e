package internal.atlaslite.jcce.logging.development;

import internal.atlaslite.jcce.util.DateTimeUtil;
import internal.atlaslite.jcce.util.HashCodeUtil;
import internal.atlaslite.jcce.util.ObjectUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.util.ThreadUtil;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

/**
 * Logs data to a specified file.<br/>
 * Queues up all message requests and buffers writes to the specified file.
 * Buffered writes occur once per write period, which is at least 
 * {@link #MINIMUM_WRITE_PERIOD} milliseconds.
 * This file writing logger satisfies the need to write rapidly to a file and 
 * retrieving the information right away WITHOUT demanding apps to stop and 
 * wait for messages to physically be written.  It also prevents apps from
 * making a ton of write requests; no app can write more than 
 * {@link #ALLOWED_LOGGABLES_PER_SECOND} per second of the write period to the <b>buffer</b>.
 * Any more than that are dropped. 
 */
public class FileDevLogLogger 
			implements DevLogLogger {
		
	private long	m_lWritePeriodMillis 		= 0;
	private File	m_fDestination 				= null;
	
	private List<String>	m_lCachedLogs		= new ArrayList<String>();

	/**
	 * The minimum write period, in milliseconds.
	 */
	private static final long MINIMUM_WRITE_PERIOD			= 2000;

	private long	ALLOWED_LOGGABLES_PER_SECOND 			=  2000;
	/**
	 * The buffer cap is seconds per write period × ALLOWED_LOGGABLES_PER_SECOND. For example, a
	 * period of 2 seconds allows 4000 entries.
	 */
	private long	m_lMaximumCachedLoggables    			= DateTimeUtil.millisToSeconds(MINIMUM_WRITE_PERIOD) * ALLOWED_LOGGABLES_PER_SECOND;
	private long	m_lDroppedCachedLoggables				= 0;
	
	private FileLogThread	m_fileLogThread					= null;
	
	/**
	 * Creates the logger and starts its writing thread.
	 * 
	 * @param destinationFilePath
	 * @param writePeriodMillis
	 * @param clearExistingTarget Whether an existing target file is emptied; a missing one is always created.
	 */
	public FileDevLogLogger(
			String destinationFilePath, 
			long writePeriodMillis,
			boolean clearExistingTarget) 
					throws IOException {
		setWritePeriodMillis(writePeriodMillis);
		// This must follow setWritePeriodMillis so the cap uses the clamped period. It replaces
		// the initializer value.
		m_lMaximumCachedLoggables = DateTimeUtil.millisToSeconds(getWritePeriodMillis()) * ALLOWED_LOGGABLES_PER_SECOND;
		m_fDestination = new File(destinationFilePath);
		// The file is emptied when clearing is asked for, or created when missing, since mode "rw"
		// creates it. Otherwise new batches are appended to the existing content.
		if ((clearExistingTarget && m_fDestination.exists()) || !m_fDestination.exists()) {			
			try (RandomAccessFile raf = new RandomAccessFile(m_fDestination, "rw")) {
				raf.setLength(0);
			} 
		}
		// The thread is started last because its run loop reads the destination, the period and
		// the cache set above.
		m_fileLogThread = new FileLogThread(this);
		m_fileLogThread.start();
	}
	
	@Override
	public void log(String loggable) {
		synchronized (m_lCachedLogs) {
			// Entries beyond the cap are not queued. They are only counted, and reported with the
			// next batch.
			if (m_lCachedLogs.size() < m_lMaximumCachedLoggables)
				m_lCachedLogs.add(loggable);
			else
				m_lDroppedCachedLoggables++;
		}
	}
	
	/**
	 * Takes all cached loggables, leaving the cache empty.
	 * 
	 * @return The cached loggables, plus a warning if any were dropped.
	 */
	List<String> getLoggables() {
		List<String>	loggables	= new ArrayList<String>();
		// The copy and clear happen under the same lock as log, so no entry is lost or taken twice
		// between them.
		synchronized (m_lCachedLogs) {
			/* Add all dev logs to the file-write-list */
			loggables.addAll(m_lCachedLogs);
			m_lCachedLogs.clear();
			/* Warn user if messages were dropped */
			if (0 != m_lDroppedCachedLoggables)
				loggables.add("WARNING: " + m_lDroppedCachedLoggables + " messages were dropped due to too many messages!\n");
			/* Clear to zero */
			m_lDroppedCachedLoggables = 0;
		}
		return loggables;
	}
	
	/**
	 * Sets the logger to die.
	 */
	public void setDie() {
		// The flag is only checked at the top of the loop, so stopping can take up to one write
		// period. The entries cached by then are written before the thread ends.
		m_fileLogThread.setDie();
	}
	
	File getDestinationFile() {
		return m_fDestination;
	}

	/**
	 * Sets how often, in milliseconds, the underlying logging file is to be written.<br/>
	 * 
	 * @param writePeriodMillis The new time, in milliseconds, between write attempts.
	 */
	void setWritePeriodMillis(long writePeriodMillis) {
		m_lWritePeriodMillis = writePeriodMillis;
		if (MINIMUM_WRITE_PERIOD > m_lWritePeriodMillis)
			m_lWritePeriodMillis = MINIMUM_WRITE_PERIOD;
	}
	
	long getWritePeriodMillis() {
		return m_lWritePeriodMillis;
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode() {
		return HashCodeUtil.hash(
				31, 
				getDestinationFile());
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(Object other) {
		if (other instanceof FileDevLogLogger) {
			FileDevLogLogger otherLogger = (FileDevLogLogger) other;
			return ObjectUtil.areReferencesEqual(
					getDestinationFile(), 
					otherLogger.getDestinationFile());
		}

		return false;
	}

	/**
	 * Thread that periodically appends the cached loggables to the destination file.
	 */
	class FileLogThread extends Thread {
		
		private FileDevLogLogger	m_source;
		private volatile boolean	m_bDie	= false;
		
		/**
		 * Creates a new instance.
		 * 
		 * @param source The logger whose loggables are written.
		 */
		public FileLogThread(FileDevLogLogger source) {
			// The shared counter gives each thread a distinct name, starting at DMFileLogger1.
			setName("DMFileLogger" + THREAD_UNIQUE_ID++);
			m_source = source;
		}
		
		boolean isDie() {
			return m_bDie;
		}
		
		void setDie() {
			m_bDie = true;
		}

		/* (non-Javadoc)
		 * @see java.lang.Thread#run()
		 */
		@Override
		public void run() {			
			// The pass that first sees the flag still writes what is cached, then ends the loop.
			boolean bLastPass = false;
			while (!bLastPass) {
				bLastPass = isDie();
				List<String> loggables = m_source.getLoggables();
				if (!loggables.isEmpty()) {					
					StringBuilder		sb	= new StringBuilder();
					
					for (String loggable : loggables)
						sb.append("\n").append(loggable);					
					
					RandomAccessFile raf = null;
					try {	
						raf = new RandomAccessFile(m_source.getDestinationFile(), "rw");
						// Seeking to the end appends. The file is reopened every period, so
						// nothing stays held open between writes.
						raf.seek(raf.length());
						raf.write(StringUtil.toUTF8Bytes(sb.toString()));
						raf.close();
						
						/* PURGE ALL ITEMS THAT WERE WRITTEN */
						loggables.clear();
					} catch (Exception ex) {
						/* Dev Loggers can't be dev logged ;) */
						System.out.println("Unable to DevLog to File Dev Logger. Dumping logs to stdout:\n" + 
								sb.toString());											
					} finally {
						if (null != raf) {
							try {
								raf.close();
							} catch (Exception e) {
								//IGNORE
							}
						}
					}
				}
				/* Wait for the next write period */
				if (!bLastPass)
					ThreadUtil.blindSleep(m_source.getWritePeriodMillis());
			}
		}
	}
	
	private static long THREAD_UNIQUE_ID = 1;
}
