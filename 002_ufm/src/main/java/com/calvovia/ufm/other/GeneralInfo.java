/*
 * Writes the start-of-run banner and the sorted global properties to UFM.logger; both methods are
 * static and the private constructor prevents instances.
 */
package com.calvovia.ufm.other;

import com.calvovia.ufm.UFM;
import com.calvovia.ufm.mq.MQLevel;

import java.util.Hashtable;
import java.util.Map;
import java.util.TreeMap;

/**
 * Logs the run's header (program, Java, the IBM MQ classes) and the global properties.
 */
public class GeneralInfo
{
    private GeneralInfo()
    {
    }

    public static void dumpHeader()
    {
        UFM.logger.info("--------------------------------------------------");
        UFM.logger.info(UFM.WHO_AM_I);
        UFM.logger.info("Java: " + System.getProperty("java.vendor") + " " + System.getProperty("java.version")
                        + " : OS: " + System.getProperty("os.name") + " " + System.getProperty("os.version"));
        // Catching Throwable rather than Exception also covers linkage errors, such as
        // NoClassDefFoundError, raised when the MQ classes cannot be loaded, so the banner is
        // still written.
        try
        {
            MQLevel level = new MQLevel();
            UFM.logger.info("IBM MQ classes: " + level.getName() + " " + level.getVersion());
        }
        catch (Throwable t)
        {
            UFM.logger.info("IBM MQ classes: not in the class path.");
        }
        UFM.logger.info("--------------------------------------------------");
    }

    public static void globalValues(Hashtable<String, String> globals)
    {
        UFM.logger.info("Global properties:");
        // Copying into a TreeMap lists the entries sorted by key, where the Hashtable itself gives
        // no stable order.
        for (Map.Entry<String, String> e : new TreeMap<String, String>(globals).entrySet())
        {
            UFM.logger.info("     " + e.getKey() + " = " + e.getValue());
        }
    }
}
