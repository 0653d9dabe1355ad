/*
 * Decides whether an incoming connection name or queue manager name is on a reject list, and logs
 * each step. Each check reads its list from Preferences and lets a JVM system property replace it.
 * It then passes the normalized name and list to PatternFilter.matchesAny, and an empty list never
 * rejects. Both methods are static and synchronized, so concurrent checks wait on the class lock.
 */
package biz.calvovia.mqausx.handlers;

import biz.calvovia.mqausx.utils.PatternFilter;
import biz.calvovia.utils.handlers.FileLogger;

public class Reject 
{
	private final static String logPrefix    = "Reject.java: ";

	/**
	 * Private constructor, because the class offers only static checks.
	 */
	private Reject()
	{
	}
	
	public synchronized static boolean isConnectionNameRejected(String rcvdConName, String logMode, String logFile)
	{
		boolean reject = false;
		
		String rejectIP = new Preferences().getRejectConName();
		
		PatternFilter filter = new PatternFilter(logMode, logFile);
		
		if (rcvdConName == null) { return reject; }
		
		rcvdConName = rcvdConName.trim().toLowerCase();
		
		if (rcvdConName.indexOf('(') != -1)
		{
			rcvdConName = rcvdConName.substring(0, rcvdConName.indexOf('('));
		}
		
		FileLogger.logBytesLine(logMode, logFile, true, (logPrefix + "rejectConName() - From MyPreferences rejectIP=" + rejectIP).getBytes());		
		
		// When MQAUSX_REJECT_CONNAME is set, it replaces the Preferences value entirely; set to an
		// empty string, it turns rejection off.
		if (System.getProperty("MQAUSX_REJECT_CONNAME") != null)
		{
			rejectIP = System.getProperty("MQAUSX_REJECT_CONNAME");
		}
		
		rejectIP = rejectIP.trim().toLowerCase();
		
		FileLogger.logBytesLine(logMode, logFile, true, (logPrefix + "rejectConName() - rejectIP=" + rejectIP).getBytes());
				
		if (!"".equals(rejectIP))
		{
			if ( filter.matchesAny(rcvdConName, rejectIP, "RejectConName") )
			{
				FileLogger.logBytesLine(logMode, logFile, true, (logPrefix + "rejectConName() match found - reject it.").getBytes());
				reject = true;
			}
		}
		
		return reject;
	}
	
	public synchronized static boolean isQueueManagerNameRejected(String rcvdQMgrName, String logMode, String logFile)
	{
		boolean reject = false;
		
		String rejectQMgrName = new Preferences().getRejectQMgrName();
		
		PatternFilter filter = new PatternFilter(logMode, logFile);
		
		if (rcvdQMgrName == null) { return reject; }
		
		// The queue manager name is only trimmed, not lowercased, and its list is neither trimmed
		// nor lowercased, so case and surrounding spaces count here.
		rcvdQMgrName = rcvdQMgrName.trim();
		
		FileLogger.logBytesLine(logMode, logFile, true, (logPrefix + "rejectQMgrName() - From MyPreferences rejectQMgrName=" + rejectQMgrName).getBytes());		
		
		if (System.getProperty("MQAUSX_REJECT_QMGR_NAME") != null)
		{
			rejectQMgrName = System.getProperty("MQAUSX_REJECT_QMGR_NAME");
		}
		
		FileLogger.logBytesLine(logMode, logFile, true, (logPrefix + "rejectQMgrName() - rejectQMgrName=" + rejectQMgrName).getBytes());
				
		if (!"".equals(rejectQMgrName))
		{
			if ( filter.matchesAny(rcvdQMgrName, rejectQMgrName, "RejectQMgrName") )
			{
				FileLogger.logBytesLine(logMode, logFile, true, (logPrefix + "rejectQMgrName() match found - reject it.").getBytes());
				reject = true;
			}
		}
		
		return reject;
	}
}
