/*
 * Entry point that picks a workflow XML file, optionally enforces a lock file, and runs the file's
 * actions. main chooses the file from the arguments, which can be a direct path, a service lookup
 * or an MQ trigger message, then calls doWork. doWork parses the file, hands its actions and
 * properties to ProcessActions, and on any exception runs the file's OnError handling. The class
 * shares static state: xmlFilename must be set before doWork, onError is set by doWork before
 * handleOnError reads it, and processLock tells the shutdown hook whether to delete the lock file.
 */
package com.calvovia.ufm;

import com.calvovia.ufm.action.handlers.ProcessActions;
import com.calvovia.ufm.action.objects.OnErrorObject;
import com.calvovia.ufm.action.objects.UFMObject;
import com.calvovia.ufm.actions.SendEmailAction;
import com.calvovia.ufm.handlers.IO;
import com.calvovia.ufm.handlers.InternalMessageQueue;
import com.calvovia.ufm.handlers.RunJob;
import com.calvovia.ufm.mq.MQTrigger;
import com.calvovia.ufm.objects.UFMException;
import com.calvovia.ufm.other.GeneralInfo;
import com.calvovia.ufm.xml.UFMXml;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.jdom.JDOMException;

/**
 * This class is the main class for the UFM application.
 *
 */
public class UFM
{
	/**
	 * Used when no arguments are given, and as the fallback for service startup.
	 */
	private static final String UFM_XML_FILENAME = "ufm.xml";
	/**
	 * Static and shared by the whole process; set by main, isTrigger or setXmlFilename, and read
	 * by doWork.
	 */
	private static       String xmlFilename      = null;

    public final static  String WHO_AM_I         = "UFM";
    public static        Logger logger           = Logger.getLogger(WHO_AM_I);
    /**
     * Holds the last exception message caught in doWork; handleOnError passes it to the OnError
     * job launch.
     */
    public static        String globalErrorText  = null;

    /**
     * This is the persistent Hashtable to retain values between actions.
     */
    public static Hashtable<String, UFMObject> actionObjectValues = new Hashtable<String, UFMObject>();

    /**
     * This is the "GLOBAL" process lock file.
     */
    public static String     processFileLock  = null;

    /**
     * True only when this process created the lock file itself, so the shutdown hook never deletes
     * a lock owned by another instance.
     */
    public static boolean    processLock      = false;
    
    public static boolean    useFileLocking   = true;
    
    /**
     * This is the "GLOBAL" onError object.
     */
    public static OnErrorObject onError       = null;
    
    /**
     * These are the "GLOBAL" threads that are running.
     */
    public static ArrayList<Thread> runningThreads = new ArrayList<Thread>();

    public static String getXmlFilename()
    {
		return xmlFilename;
	}

	/**
	 * Instance method that writes the static field, so the value is shared by every UFM instance.
	 */
	public void setXmlFilename(String p_xmlFilename)
	{
		xmlFilename = p_xmlFilename;
	}

	/**
	 * Add a thread to the running threads collection.
	 * 
	 * @param p_thread
	 */
    public static void addThread(Thread p_thread)
    {
    	runningThreads.add(p_thread);
    }
    
    /**
     * Interrupt all threads.
     */
	public static void stopAllThreads()
    {
        // Interrupts each registered thread but neither waits for it nor removes it from the list,
        // so a later call interrupts the same threads again.
        for (int i = 0; i < runningThreads.size(); i++)
        {
    		Thread nextThread = runningThreads.get(i);
    		nextThread.interrupt();
        }
    }
    
    /**
     * This method is the main of the program.
     * 
     * @param args the command-line arguments
     */
    public static void main(String[] args)
    {
        UFM pmt = new UFM();
        int rc = 0;
        // 'S' is the normal mode and 'T' marks a trigger start; doWork receives the value but does
        // not read it.
        char run_mode = 'S';
        boolean is_windows_service = false;
        boolean doWork = true;
        
        // Beyond three arguments there is no supported form, so the program exits with 99 before
        // reading any file.
        if (args.length > 3)
        {
            GeneralInfo.dumpHeader();
            logger.fatal("Invalid number of command-line parameters");

            pmt.usage();
            rc = 99;
            System.exit(rc);
        }
        else if (args.length == 0)
        {
        	xmlFilename = UFM_XML_FILENAME;
        }
        else if ("WindowsService".equals(args[0]))
        {
            is_windows_service = true;
            // The exit code from this path is forced to 0 at the end of main, whatever doWork
            // returns.
            xmlFilename = pmt.handleServiceStartup();
        }
        else if (pmt.isTrigger(args))
        {
            // isTrigger has already stored the file name taken from the trigger message in
            // xmlFilename.
            run_mode = 'T';
        }
        else
        {
        	xmlFilename = args[0];
        }
        
        // Only the three-argument form uses locking: args[1] is the lock path and args[2] is
        // parsed as "true" or "false". With two arguments the second one is ignored.
        if (args.length == 3)
        {
            processFileLock = args[1];
            File file_lock = new File (processFileLock);
            // Boolean.parseBoolean gives false for any text other than "true", so a misspelled
            // flag selects normal locking.
            boolean use_inverse_lock = Boolean.parseBoolean(args[2].toLowerCase());
            
            // Inverse locking runs only while the lock file exists. processLock stays false in
            // that case, so the shutdown hook never deletes a file this process did not create.
            if (file_lock.exists() && use_inverse_lock) // inverse locking
            {
                doWork = true;
            }
            else if (file_lock.exists() && !use_inverse_lock) 
            {
                // Normal locking: an existing file means another instance holds the lock.
                doWork = false;
                logger.info("UFM is now ending as another instance is running.");
            }
            else if (!file_lock.exists() && use_inverse_lock) 
            {
                doWork = false;
                logger.info("UFM is now ending a lock file does not exist and inverse locking is enabled.");
            }
            else
               try
                {
                    // createNewFile checks for the file and creates it in a single step. It
                    // returns false if another process created the file after the exists() checks
                    // above. Example: args "flow.xml /tmp/ufm.lock false" with no lock file
                    // creates it and sets processLock to true.
                    processLock = file_lock.createNewFile();  // create the lock
                    if (processLock)
                    {
                        logger.info("Process lock file " + processFileLock + " created");
                        doWork = true;
                    }
                    else
                    {
                        doWork = false;
                        logger.fatal("Cannot create file for process lock: " + processFileLock);
                    }
                }
                catch (IOException ioe)
                {
                    doWork = false;
                    logger.fatal("IOException: " + ioe.getLocalizedMessage());
                    if (ioe.getCause() != null)
                        logger.fatal(ioe.getCause().toString());
                }
        }
        
        if (doWork)
        {
            // The hook is registered only when work will run, and it also fires on System.exit, so
            // a lock created above is removed however the run ends.
            Runtime.getRuntime().addShutdownHook(new ShutdownThread());
            rc = pmt.doWork(run_mode, true);
        }
        logger.info("UFM is now ending.");
        
        if (is_windows_service)
            System.exit(0);
        else 
            System.exit(rc);
    }

    /**
     * This method does the work for this class.
     * 
     * @param p_runMode
     * @param p_dumpGlobalVals
     * @return 0 on success, otherwise a non-zero return code
     */
    public int doWork(char p_runMode, boolean p_dumpGlobalVals)
    {
        Hashtable<String, String> global_values = null;
        UFMXml               ufm_xml            = null;
        ProcessActions       pmta               = null;
        InternalMessageQueue p2pq               = null;

        int rc = 0;

        try
        {
            ufm_xml = new UFMXml ();
            ufm_xml.setLogger(logger);
            
            // Parsing must succeed before onError and the properties are read. If it throws,
            // global_values and p2pq are still null when handleOnError runs, and onError keeps its
            // earlier value, which is null on the first run.
            ufm_xml.readXMLFile (xmlFilename);

            if (p_dumpGlobalVals)
                GeneralInfo.dumpHeader();

            logger.info("UFM has processed " + xmlFilename);
            onError = ufm_xml.getOnError();
            
            global_values = ufm_xml.getProperties();

            if (p_dumpGlobalVals)
                GeneralInfo.globalValues(ufm_xml.getProperties());

            pmta = new ProcessActions(ufm_xml.getStatusObject());
            p2pq = pmta.getInternalQueue();
            // The return code from ProcessActions becomes this method's result, and 0 means every
            // action completed.
            rc = pmta.doWork(ufm_xml.getActions(), global_values);

            logger.info("");
            if (rc != 0)
                logger.fatal("UFM Workflow XML file is abnormally terminating.");
        }
        catch (JDOMException jde)
        {
            logger.fatal("JDOMException: " + jde.getLocalizedMessage());
            if (jde.getCause() != null)
                logger.fatal(jde.getCause().toString());
            globalErrorText = jde.getLocalizedMessage();
            // Each catch logs the message, records it in globalErrorText and then runs OnError, so
            // the OnError job gets the text of the failure.
            handleOnError(global_values, p2pq);
            rc = 99;
        }
        catch (FileNotFoundException fnfe)
        {
            logger.fatal("FileNotFoundException: " + fnfe.getLocalizedMessage());
            if (fnfe.getCause() != null)
                logger.fatal(fnfe.getCause().toString());
            globalErrorText = fnfe.getLocalizedMessage();
            handleOnError(global_values, p2pq);
            rc = 99;
        }
        catch (IOException ioe)
        {
            logger.fatal("IOException: " + ioe.getLocalizedMessage());
            if (ioe.getCause() != null)
                logger.fatal(ioe.getCause().toString());
            globalErrorText = ioe.getLocalizedMessage();
            handleOnError(global_values, p2pq);
            rc = 99;
        }
        catch (Exception e)
        {
            logger.fatal("Exception: " + e.getLocalizedMessage());
            if (e.getCause() != null)
                logger.fatal(e.getCause().toString());
            globalErrorText = e.getLocalizedMessage();
            handleOnError(global_values, p2pq);
            rc = 99;
        }

        // Runs after both success and failure, so worker threads registered through addThread are
        // interrupted before the return code goes back to main.
        UFM.stopAllThreads();
        
        return rc;
    }

	/**
	 * Both OnError branches can run: the 'Execute Action' job launches first and the e-mail is
	 * sent second. Unchecked exceptions are not caught here and pass to the caller.
	 */
	public static void handleOnError(Hashtable<String, String> p_global_values,
			InternalMessageQueue p_p2pq)
	{
		try
		{
            // No OnError section in the parsed file, or a parse failure on the first run, leaves
            // onError null, and then nothing is done.
            if (onError != null)
            {
		        if (onError.eo != null)
		        {
            		logger.fatal("OnError 'Execute Action' is now being performed.");

		            RunJob rj_by_name = new RunJob (p_p2pq);
		        	// globalErrorText is passed as an argument to the launched job, so it must be
		        	// set before this method is called.
		        	rj_by_name.launch(onError.eo.xmlFile, globalErrorText, p_global_values, "", "");
		        }
		        if (onError.seo != null)
		        {
            		logger.fatal("OnError 'SendEmail Action' is now being performed.");

		        	SendEmailAction seoa = new SendEmailAction(onError.seo, p_p2pq);
		            
		            seoa.doWork();
		        }
            }
		}
        catch (JDOMException jde)
        {
            logger.fatal("JDOMException: OnError: " + jde.getLocalizedMessage());
            if (jde.getCause() != null)
                logger.fatal(jde.getCause().toString());
        }
        catch (FileNotFoundException fnfe)
        {
            logger.fatal("FileNotFoundException: " + fnfe.getLocalizedMessage());
            if (fnfe.getCause() != null)
                logger.fatal(fnfe.getCause().toString());
        }
        catch (IOException ioe)
        {
            logger.fatal("IOException: OnError: " + ioe.getLocalizedMessage());
            if (ioe.getCause() != null)
                logger.fatal(ioe.getCause().toString());
        }
	}

    /**
     * Check to see if this execution of the program is a "Trigger" from IBM MQ.<br>
     * <br>
     * The program was a trigger if the parameter is at least 684 bytes long and
     * starts with "TMC ". In addition, there must be 1 or 2 command-line parameters.
     * <br>
     * The MQTrigger class handles the parsing of the trigger parm and returns the trigger
     * definition data which has the xmlFilename.<br> 
     * 
     * @param args the command-line arguments
     * @return True if this is a trigger start or false otherwise.
     */
    private boolean isTrigger(String[] args)
    {
        MQTrigger mqt = null;
        boolean rc = false;
        
        // A trigger needs one or two arguments, and the first must be at least 684 characters long
        // and start with "TMC ". A three-argument call never counts as a trigger, even when it
        // carries a trigger message.
        if ((args.length == 1 || args.length == 2)
            && args[0].length() >= 684
            && args[0].startsWith("TMC "))
        {
            try
            {
                mqt = new MQTrigger(args[0]);
                if (!"".equals(mqt.getUserData()))
                {
                	xmlFilename = mqt.getUserData();
                    logger.info("UserData=" + xmlFilename);
                }
                // TriggerData is checked after UserData, so it wins when both are non-empty.
                // Example: UserData "a.xml" and TriggerData "b.xml" leave xmlFilename as "b.xml".
                // If both are empty, xmlFilename stays unchanged.
                if (!"".equals(mqt.getTriggerData()))
                {
                	xmlFilename = mqt.getTriggerData();
                    logger.info("TriggerData=" + xmlFilename);
                }
                
                // A parse exception below skips this line, so the arguments are then not treated
                // as a trigger.
                rc = true;
            }
            catch (Exception e)
            {
                logger.fatal("Exception: " + e.getLocalizedMessage());
                rc = false;
            }
        }
        return rc;
    }

    /**
     * Get the XML file to process
     * 
     * @return The XML file to process
     */
    private String handleServiceStartup()
    {
        FileInputStream fis = null;
        File file = null;
        Properties services_props = new Properties();
        String xmlfile = UFM_XML_FILENAME;
        
        try
        {
            // The relative path is resolved against the working directory of the process, which is
            // why the absolute path is logged.
            file = new File("service.properties");
            
            logger.info("service.properties absolute path is '" + file.getAbsolutePath() + "'");
            
            fis = new FileInputStream(file);
            services_props.load(fis);
            // The launch name of the service is the key into service.properties. Example: a line
            // "Nightly=flows/nightly.xml" with launch name "Nightly" returns "flows/nightly.xml".
            String service_name = System.getProperty("exe4j.launchName");
            if (service_name != null)
            {
                // A launch name with no matching key falls back to the default file name.
                xmlfile = services_props.getProperty(service_name, UFM_XML_FILENAME);
                logger.info("Found '" + xmlfile + "' for service name '" + service_name + "'");
            }
            else
            {
                logger.info("Using default value of '" + xmlfile + "'");
            }
        }
        catch (FileNotFoundException fnfe)
        {
            logger.fatal("FileNotFoundException: " + fnfe.getLocalizedMessage());
            if (fnfe.getCause() != null)
                logger.fatal(fnfe.getCause().toString());
            xmlfile = UFM_XML_FILENAME;
            logger.info("Using default value of '" + xmlfile + "'");
        }
        catch (Exception e)
        {
            logger.fatal("Exception: " + e.getLocalizedMessage());
            if (e.getCause() != null)
                logger.fatal(e.getCause().toString());
            xmlfile = UFM_XML_FILENAME;
            logger.info("Using default value of '" + xmlfile + "'");
        }
        finally
        {
            // The stream is closed in finally so it is released on both success and failure. A
            // failed close is logged and does not change the returned file name.
            try
            {
                if (fis != null)
                    fis.close();
            }
            catch (IOException ioe)
            {
                logger.fatal("IOException: " + ioe.getLocalizedMessage());
                if (ioe.getCause() != null)
                    logger.fatal(ioe.getCause().toString());
            }
        }
        
        return xmlfile;
    }

    /**
     * This method will display the usage information for the user.
     */
    private void usage()
    {
        logger.fatal("Usage : UFM efm_filename.xml");
        System.err.println();
        System.err.println("Usage : UFM efm_filename.xml");
        System.err.println();
    }
    
    /**
     * This Class implements the shutdown thread.
     * 
     */
    private static class ShutdownThread extends Thread
    {
        public ShutdownThread()
        {
        }
        
        public void run()
        {
            logger.debug(WHO_AM_I + ": ShutdownThread.");            

            try
            {
                // processLock is true only when main created the lock file, so inverse locking and
                // failed creation leave any existing file in place.
                if (processLock) 
                {
                    logger.info(WHO_AM_I + ": Shutdown - handle process file lock.");
                    IO.deleteFile(processFileLock);
                }
            }
            catch (UFMException ioe)
            {
                logger.fatal("IOException: " + ioe.getLocalizedMessage());
            }
        } // run
    } // ShutdownThread
}
