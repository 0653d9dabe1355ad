/*
 * Caches connection credentials in JVM system properties so that later connections in the same JVM
 * can reuse them until a timeout passes. saveState stores the user id, the two
 * PasswordCodec-encoded passwords and a millisecond timestamp. restoreState checks that timestamp
 * through isStateCurrent, then decodes the values into the fields read by the getters. Both
 * methods cut any "(...)" suffix off the connection name and use a matching group from GroupPref
 * (numbers 1 to 9), falling back to per-connection keys when loading the group file throws
 * FileNotFoundException. Setting the no-SSO system property turns off all property reads and
 * writes.
 */
package biz.calvovia.mqausx.handlers;

import java.io.FileNotFoundException;
import java.util.Date;
import java.util.Properties;

import biz.calvovia.mqausx.objects.AppConstants;
import biz.calvovia.mqausx.utils.PatternFilter;
import biz.calvovia.utils.handlers.FileLogger;
import biz.calvovia.utils.handlers.PasswordCodec;

public class UserState 
{
	private static final String LOG_PREFIX = "UserState.java: ";
	private String logMode = "N";	
	private String logFile = "MQAUSXJ.log";
	/**
	 * Stay null until saveState runs or restoreState finds a current entry.
	 */
	private String userId   = null;
	private String password = null;
	private String qmgrPassword = null;
	
	public UserState(String aLogMode, String aLogFile)
	{
		logMode = aLogMode;
		logFile = aLogFile;
	}
	
	/**
	 * Returns true only when a stored entry exists and is still within the timeout, and only then
	 * sets the three fields. Returns false when SSO is disabled, when nothing matches, or when the
	 * entry has expired, in which case isStateCurrent deletes it.
	 */
	public synchronized boolean restoreState(String aConName)
	{					
		boolean rc = false;
		FileLogger.logBytesLine(logMode, logFile, true, (LOG_PREFIX + "getPopUpOnlyJVMParms()").getBytes()); 					
		PatternFilter filter = new PatternFilter(logMode, logFile);
		
		if (System.getProperty(AppConstants.SYS_PROP_NO_SSO) == null)
		{									
			// aConName must not be null.
			String conName = aConName.trim();
			
			// For example, "abc(1414)" becomes "abc", so the keys depend only on the text before
			// the first parenthesis.
			if (conName.indexOf('(') != -1)
			{
				conName = conName.substring(0, conName.indexOf('('));
			}
			FileLogger.logBytesLine(logMode, logFile, true, (LOG_PREFIX + "getPopUpOnlyJVMParms() conName=" + conName).getBytes());
			
			try
			{							
				GroupPref groupPref = new GroupPref(logMode, logFile);
				groupPref.loadPref();			
				
				// Unused group numbers return null and are skipped.
				for (int g = 1; g <= 9; g++)
				{				
					if (groupPref.getGroup(g) != null)
					{
						boolean match = filter.matchesAny(conName, groupPref.getGroup(g), "Group");				
						if (match)
						{
							FileLogger.logBytesLine(logMode, logFile, true, (LOG_PREFIX + "getPopUpOnlyJVMParms() match group #" + g).getBytes()); 			
							
							// The loop stops at the first matching group that has both a uid and a
							// pwd, even if isStateCurrent then rejects it.
							if (System.getProperty(groupUidKey(g)) != null && System.getProperty(groupPwdKey(g)) != null)
		 					{
								FileLogger.logBytesLine(logMode, logFile, true, (LOG_PREFIX + "getPopUpOnlyJVMParms() match group #" + g + " and retrieve Uid & Pwd").getBytes());
								 			
								// An expired group entry is removed here and rc stays false.
								rc = isStateCurrent(groupUidKey(g), groupPwdKey(g), groupQmgrPwdKey(g), groupTimeKey(g));
								if (rc)
								{
									userId   = System.getProperty(groupUidKey(g));
									FileLogger.logBytesLine(logMode, logFile, true, (LOG_PREFIX + "getPopUpOnlyJVMParms() Group userId='" + userId + "'").getBytes()); 	
									
									String tmpPass = System.getProperty(groupPwdKey(g));
									FileLogger.logBytesLine(logMode, logFile, true, (LOG_PREFIX + "getPopUpOnlyJVMParms() Group pwd='********'").getBytes()); 	
									password = PasswordCodec.decode(tmpPass);
									
									
									String qmPass = System.getProperty(groupQmgrPwdKey(g));
									FileLogger.logBytesLine(logMode, logFile, true, (LOG_PREFIX + "getPopUpOnlyJVMParms() Group qmPwd='********'").getBytes()); 	
									qmgrPassword = PasswordCodec.decode(qmPass);
								}
		 						break;
		 					} 
	 					}
	 				}
	 			}						
				
			}
			catch (FileNotFoundException fnf)
			{
				// no group file, fall back to per-connection keys
				FileLogger.logBytesLine(logMode, logFile, true, (LOG_PREFIX + "getPopUpOnlyJVMParms() group file not found.").getBytes());
				
				// Per-connection keys are built from the trimmed, suffix-free conName, in the same
				// way saveState writes them.
				try
				{
					if (System.getProperty(uidKey(conName)) != null && System.getProperty(pwdKey(conName)) != null)
		 			{
		 				rc = isStateCurrent(uidKey(conName), pwdKey(conName), qmgrPwdKey(conName), timeKey(conName));
		 				if (rc)
						{
		 					userId   = System.getProperty(uidKey(conName));
		 					FileLogger.logBytesLine(logMode, logFile, true, (LOG_PREFIX + "getPopUpOnlyJVMParms() userId='" + userId + "'").getBytes()); 	
		 					
		 					String tmpPass = System.getProperty(pwdKey(conName));
		 					FileLogger.logBytesLine(logMode, logFile, true, (LOG_PREFIX + "getPopUpOnlyJVMParms() pwd='********'").getBytes()); 	
		 					password = PasswordCodec.decode(tmpPass);
		 					
		 					String qmPass = System.getProperty(qmgrPwdKey(conName));
		 					FileLogger.logBytesLine(logMode, logFile, true, (LOG_PREFIX + "getPopUpOnlyJVMParms() qmPwd='********'").getBytes()); 	
		 					qmgrPassword = PasswordCodec.decode(qmPass);
		 				}
		 			}
				}
				catch (Exception e)
				{
					FileLogger.logBytesLine(logMode, logFile, true, (LOG_PREFIX + "getPopUpOnlyJVMParms() error: " + e.getMessage() + "").getBytes());
				}
			}
		}	
		
		return rc;
	}
	
	/**
	 * The fields are set before the no-SSO check, so the getters return these values even when
	 * nothing is written to system properties.
	 */
	public synchronized void saveState(String aConName, String aUserId, String aPassword, String aQmgrPassword)
	{
		userId         = aUserId;
		password       = aPassword;
		qmgrPassword   = aQmgrPassword;
		
		FileLogger.logBytesLine(logMode, logFile, true, (LOG_PREFIX + "setPopUpOnlyJVMParms()").getBytes());
				
		PatternFilter filter = new PatternFilter(logMode, logFile);
		
		if (System.getProperty(AppConstants.SYS_PROP_NO_SSO) == null)
		{					
			String conName = aConName.trim();
			
			if (conName.indexOf('(') != -1)
			{
				conName = conName.substring(0, conName.indexOf('('));
			}
			
			try
			{							
				GroupPref groupPref = new GroupPref(logMode, logFile);
				groupPref.loadPref();			
				
				for (int g = 1; g <= 9; g++)
				{				
					if (groupPref.getGroup(g) != null)
					{
						boolean match = filter.matchesAny(conName, groupPref.getGroup(g), "Group");
						if (match)
						{
							FileLogger.logBytesLine(logMode, logFile, true, (LOG_PREFIX + "setPopUpOnlyJVMParms() match group #" + g).getBytes()); 			
							
							// Writes only to a matching group whose uid and pwd are both unset, so
							// an existing group entry is never overwritten. If every matching
							// group is taken, or none matches, nothing is stored.
							if (System.getProperty(groupUidKey(g)) == null && System.getProperty(groupPwdKey(g)) == null)
		 					{
								FileLogger.logBytesLine(logMode, logFile, true, (LOG_PREFIX + "setPopUpOnlyJVMParms() group userId='" + userId + "'").getBytes()); 	
		 						// userId must be non-null because of trim().
		 						System.setProperty(groupUidKey(g), userId.trim());
		 						
		 						String tmpPass = PasswordCodec.encode(password);
		 						System.setProperty(groupPwdKey(g), tmpPass);
		 						
		 						String tmpQmPass = PasswordCodec.encode(qmgrPassword);
		 						System.setProperty(groupQmgrPwdKey(g), tmpQmPass);
		 						
		 						// Stored as a decimal string of epoch milliseconds, which
		 						// isStateCurrent parses back with Long.parseLong.
		 						System.setProperty(groupTimeKey(g), currentTimeMillis() + "");
		 						
		 						FileLogger.logBytesLine(logMode, logFile, true, (LOG_PREFIX + "setPopUpOnlyJVMParms() match group #" + g + " and set Uid & Pwd").getBytes());
		 						break;
		 					} 
	 					}
	 				}
	 			}								
			}
			catch (FileNotFoundException fnf)
			{
				// no group file, fall back to per-connection keys
				FileLogger.logBytesLine(logMode, logFile, true, (LOG_PREFIX + "setPopUpOnlyJVMParms() group file not found. userId='" + userId + "'").getBytes());
 				
				// Unlike the group path, this overwrites any existing per-connection entry.
				System.setProperty(uidKey(conName), userId.trim());
 				
				String tmpPass = PasswordCodec.encode(password);
				System.setProperty(pwdKey(conName), tmpPass);
				
				String tmpQmPass = PasswordCodec.encode(qmgrPassword);
				System.setProperty(qmgrPwdKey(conName), tmpQmPass);
				
				System.setProperty(timeKey(conName), currentTimeMillis() + "");
			}
		}
	}
	
	/**
	 * Picks the timeout in minutes in this order: the SSO-timeout system property, then the
	 * Preferences value if it is not -1, then the 12-hour default. A non-numeric system property
	 * falls through to Preferences. For example, "30" gives 30 * 60000 = 1,800,000 ms.
	 */
	private synchronized boolean isStateCurrent(String uidKey, String pwdKey, String qmgrPwdKey, String timeKey)
 	{
		long ssoTimeOutVal = -1;
		long ssoTimeOut    = AppConstants.DEFAULT_SSO_TIMEOUT_MILLIS; // 12 hours
		
		Preferences preferences = new Preferences();
 		
 		if (System.getProperty(AppConstants.SYS_PROP_SSO_TIMEOUT) != null)
 		{
 			try
 			{
 				ssoTimeOutVal = Long.parseLong(System.getProperty(AppConstants.SYS_PROP_SSO_TIMEOUT).trim());
 				ssoTimeOut = ssoTimeOutVal * AppConstants.MILLIS_PER_MINUTE; // convert to milliseconds
 				FileLogger.logBytesLine(logMode, logFile, true, (LOG_PREFIX + "checkStateTime() found SSO Timeout = " + ssoTimeOutVal + "").getBytes());
 			}
 			catch (NumberFormatException e)
 			{
 				if (preferences.getSsoTimeOut() != -1)
 				{
 					ssoTimeOut = preferences.getSsoTimeOut() * AppConstants.MILLIS_PER_MINUTE; // convert to milliseconds
 	 				FileLogger.logBytesLine(logMode, logFile, true, (LOG_PREFIX + "checkStateTime() found SSO Timeout = " + preferences.getSsoTimeOut() + " from property file").getBytes());
 				}    				
 	    	}
 		}
 		else if (preferences.getSsoTimeOut() != -1)
 		{
 			ssoTimeOut = preferences.getSsoTimeOut() * AppConstants.MILLIS_PER_MINUTE; // convert to milliseconds
 			FileLogger.logBytesLine(logMode, logFile, true, (LOG_PREFIX + "checkStateTime() found SSO Timeout = " + preferences.getSsoTimeOut() + " from property file").getBytes());
 		}    		
 		
 		long   theTime = 0;
 		
 		try
 		{
 			theTime = Long.parseLong(System.getProperty(timeKey).trim());
 		}
 		catch (NumberFormatException ex)
 		{
 			// An unparsable timestamp counts as 0, so the entry is treated as expired unless the
 			// timeout is very large.
 			theTime = 0;
 		}
 		
 		boolean bRestore = true;
 		
 		// For example, with a save at time T and a timeout of 1,800,000, a check at T+1,800,000
 		// still restores, but T+1,800,001 expires the entry and deletes it.
 		if (currentTimeMillis() > (theTime + ssoTimeOut))
 		{
 			bRestore = false;
 			deleteState(uidKey, pwdKey, qmgrPwdKey, timeKey);
 		}
 		
 		return bRestore;
    }
	
	/**
	 * Removes all four keys of one entry, so a later restoreState finds nothing and a later group
	 * saveState can claim the slot again.
	 */
	private synchronized void deleteState(String uidKey, String pwdKey, String qmgrPwdKey, String timeKey)
	{			
		FileLogger.logBytesLine(logMode, logFile, true, (LOG_PREFIX + "deleteState() uidKey=" + uidKey + " : pwdKey=" + pwdKey + " : qMgrPwdKey=" + qmgrPwdKey+ " : timeKey=" + timeKey).getBytes()); 					
		Properties props = System.getProperties();
		props.remove(uidKey);
		props.remove(pwdKey);
		props.remove(qmgrPwdKey);
		props.remove(timeKey);
		// Resets to the default properties and then installs the edited Properties object again as
		// the system properties.
		System.setProperties(null);
		System.setProperties(props);
	}
	
	/**
	 * Example: PRODUCT_ID "MQAUSX  " is trimmed, so connection "abc" gives "MQAUSX_abc_uid". The
	 * sibling key methods differ only in their suffix.
	 */
	private synchronized String uidKey(String aConName)
	{
		return new StringBuffer().append(AppConstants.PRODUCT_ID.trim()).
								  append("_").append(aConName).
								  append("_uid").toString();
	}
	
	private synchronized String pwdKey(String aConName)
	{
		return new StringBuffer().append(AppConstants.PRODUCT_ID.trim()).
								  append("_").append(aConName).
								  append("_pwd").toString();
	}
	
	private synchronized String qmgrPwdKey(String aConName)
	{
		return new StringBuffer().append(AppConstants.PRODUCT_ID.trim()).
				  append("_").append(aConName).
				  append("_qmgr_pwd").toString();
	}
	
	private synchronized String timeKey(String aConName)
	{
		return new StringBuffer().append(AppConstants.PRODUCT_ID.trim()).
								  append("_").append(aConName).
								  append("_time").toString();
	}
	
	/**
	 * Example: group 3 gives "MQAUSX_Group3_uid". This cannot clash with per-connection keys
	 * unless a connection is itself named "Group3".
	 */
	private synchronized String groupUidKey(int aGroup)
	{
		return new StringBuffer().append(AppConstants.PRODUCT_ID.trim()).
								  append("_Group").append(aGroup).
								  append("_uid").toString();
	}
	
	private synchronized String groupPwdKey(int aGroup)
	{
		return new StringBuffer().append(AppConstants.PRODUCT_ID.trim()).
								  append("_Group").append(aGroup).
								  append("_pwd").toString();
	}
	
	private synchronized String groupQmgrPwdKey(int aGroup)
	{
		return new StringBuffer().append(AppConstants.PRODUCT_ID.trim()).
				  append("_Group").append(aGroup).
				  append("_qmgr_pwd").toString();
	}
	
	private synchronized String groupTimeKey(int aGroup)
	{
		return new StringBuffer().append(AppConstants.PRODUCT_ID.trim()).
								  append("_Group").append(aGroup).
								  append("_time").toString();
	}
	
	public synchronized String getUserId()
	{
		return userId;
	}
	
	public synchronized String getPassword()
	{
		return password;
	}
	
    public synchronized String getQmgrPassword()
	{
		return qmgrPassword;
	}
    
    /**
     * Wall-clock epoch milliseconds; both the stored timestamps and the expiry check use it.
     */
    private synchronized long currentTimeMillis()
    {
    	Date now = new Date();
    	return now.getTime();
    }
}
