package internal.atlaslite.jcce.logging.development;

import internal.atlaslite.jcce.convenience.Duet;
import internal.atlaslite.jcce.util.HashCodeUtil;
import internal.atlaslite.jcce.util.ObjectUtil;
import internal.atlaslite.jcce.util.StringUtil;

/**
 * Represents a unit of logging: holds everything that may be necessary for proper 
 * interpretative logging.<br/>
 */
public class DevLogMessage {
	
	private Class					m_messageClass		= null;
	private Duet<String, Integer>	m_token				= null;
	private String					m_strMessage		= "";
	private StackTraceElement		m_stackElement		= null;
	private long					m_lTime				= 0;
	
	/**
	 * Creates a new message, stamped with the current time and the most recent 
	 * stack frame of the given <code>messageClass</code>.
	 * 
	 * @param messageClass
	 * @param token
	 * @param message
	 */
	public DevLogMessage(
			Class					messageClass,
			Duet<String, Integer>	token,
			String					message
			) {
		m_messageClass	= messageClass;
		m_token			= token;
		m_strMessage	= message;
		m_lTime			= System.currentTimeMillis();
				
		// The new Exception captures the current stack. The first frame from messageClass is the
		// call closest to this constructor. The frame is null when messageClass is null or absent
		// from the stack.
		m_stackElement	= getMostRecentCallFrom(
				messageClass,
				new Exception()
				);
	}
	
	/**
	 * Creates a new instance by cloning the given <code>source</code>, assigning the given <code>message</code> to represent
	 * the log message.<br/>
	 * 
	 * @param source The source to clone.
	 * @param message The new message.
	 */
	DevLogMessage(
			DevLogMessage source,
			String message) {
		
		// This stamps a fresh time and frame, which the next two lines overwrite. The copy
		// therefore keeps the source's time and call site, and only the text changes.
		this(
				source.getMessageClass(), 
				source.getToken(), 
				message);
		
		m_lTime			= source.getTime();
		m_stackElement	= source.getStackElement();
	}
			
	public Class getMessageClass() {
		return m_messageClass;
	}
	
	public boolean isMessageClass(Class messageClass) {
		return ObjectUtil.areReferencesEqual(
				getMessageClass(), 
				messageClass);
	}

	public Duet<String, Integer> getToken() {
		return m_token;
	}
	
	public boolean isToken(Duet<String, Integer> duet) {
		return ObjectUtil.areReferencesEqual(
				getToken(),
				duet);
	}
	
	public String getMessage() {
		return m_strMessage;
	}
	
	public boolean isMessage(String message) {
		return StringUtil.areReferencesEqual(
				getMessage(), 
				message);
	}
	
	public StackTraceElement getStackElement() {
		return m_stackElement;
	}
	
	public long getTime() {
		return m_lTime;
	}
	
	/**
	 * Finds the first frame of the given <code>exception</code>'s stack trace that 
	 * belongs to the given <code>validClass</code>.
	 * 
	 * @param validClass
	 * @param exception
	 * @return The matching frame, or <code>null</code> if none.
	 */
	private static StackTraceElement getMostRecentCallFrom(
			Class	validClass,
			Throwable exception) {
				
		if (null != validClass) {
			
			String validClassName	= validClass.getName();
			
			for (StackTraceElement element : 
						exception.getStackTrace()) {
				
				// Frames are matched by exact class name, so frames from nested or anonymous
				// classes of messageClass do not match.
				if (StringUtil.isDefined(element.getClassName()) &&
						element.getClassName().equals(validClassName))
					return element;
			}
		}		
		return null;
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode() {

		// Time and stack frame are left out, as equals leaves them out.
		return HashCodeUtil.hash(
					HashCodeUtil.hash(
						HashCodeUtil.hash(
								71, 
								getMessage()
								), 
						getMessageClass()), 
					getToken());
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(Object other) {
		if (other instanceof DevLogMessage) {
			DevLogMessage otherMessage = (DevLogMessage) other;
			// Time and stack frame take no part in equality. Two messages with the same token,
			// class and text compare equal whenever they were logged.
			return isToken(otherMessage.getToken()) &&
					isMessageClass(otherMessage.getMessageClass()) &&
					isMessage(otherMessage.getMessage());
		}
		return false;
	}

}
