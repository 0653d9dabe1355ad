package biz.calvovia.mqausx.handlers;

import biz.calvovia.utils.handlers.FileLogger;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.Properties;

/**
 * Loads the group names from the group ini file.
 */
public class GroupPref
{
    private String  logMode    = "N";
    private String  logFile    = "MQAUSXJ.log";
    private static final String logPrefix = "GroupPref.java: ";
    
	private String 	groups[];
	private String	fileName = "mqausx_group.ini";
	private Properties properties;
	
    public GroupPref(String logMode, String logFile)
    {
        super();
        this.logMode = logMode;
        this.logFile = logFile;
    }
    
    public void loadPref() throws FileNotFoundException
    {
	    FileLogger.logBytesLine(logMode, logFile, true, (logPrefix + "loadPref()").getBytes());
	
		// Slots 1 to 9 hold Group1 to Group9 and slot 0 is never filled, so getGroup can index by
		// the group number directly.
		groups = new String[10]; // zero offset array so only use 1 to 9.
		
		String homeDir = System.getProperty("MQAUSXCLNT_HOME");
		if (homeDir == null)
		{
			// default the default log file location to the user.home
			
			homeDir = System.getProperty("user.home");
		}
		
		String filename = homeDir + System.getProperty("file.separator") + this.fileName;
		
		// don't add a second separator if the dir already ends in one
		int lastCharPos = homeDir.length();
		// When the directory already ends in the separator, the name is appended directly, so
		// "/home/u/" gives "/home/u/mqausx_group.ini".
		if (homeDir.lastIndexOf(System.getProperty("file.separator")) == lastCharPos - 1)
		{
			filename = homeDir  + this.fileName;
		}
		
		properties = new Properties();
		try (FileInputStream fi = new FileInputStream(filename))
		{
			properties.load(fi);
			
	        for (int i = 1; i <= 9; i++)
	        {
	    		// An absent key is stored as "", which getGroup treats the same as null.
	    		groups[i] = properties.getProperty("Group" + i, "");
	        }
			
			// close input file
			fi.close();
		}
		catch (FileNotFoundException e)
		{
		    // A missing file is passed to the caller, while any other read error leaves every
		    // group null.
		    throw e;
		}
		catch (Exception e)
		{
			// reset to defaults since the file is corrupt
			
			resetGroups();
		}
    }
    
    private void resetGroups()
    {
		groups = new String[10]; // zero offset array so only using 1 to 9.

    }
    
	/**
	 * Returns the trimmed name for 1 to 9, or null when out of range, not loaded or blank.
	 */
	public String getGroup(int val)
	{
		if (val < 1 || val > 9)
		{
		    return null;
		}
		
		if (groups[val] == null)
		{
		    return null;
		}
		
		if ("".equals(groups[val].trim()))
		{
		    return null;
		}
		
		return groups[val].trim();
	}
}
