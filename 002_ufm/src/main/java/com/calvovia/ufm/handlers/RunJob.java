package com.calvovia.ufm.handlers;

import com.calvovia.ufm.UFM;
import com.calvovia.ufm.action.handlers.ProcessActions;
import com.calvovia.ufm.xml.UFMXml;

import java.io.IOException;
import java.util.Hashtable;

import org.jdom.JDOMException;

/**
 * Runs another workflow XML file with given property values: the OnError Execute workflow, the
 * job a sender asks for, or the job that follows a received message.
 */
public class RunJob
{
    /** The property that holds the error text in an OnError workflow. */
    public static final String ERROR_TEXT_TOKEN = "${ERROR_TEXT}";

    private InternalMessageQueue queue;

    public RunJob()
    {
        // Without a queue, launched workflows report to their own status object.
        this(null);
    }

    public RunJob(InternalMessageQueue queue)
    {
        this.queue = queue;
    }

    /**
     * Runs xmlFile with the global values and the error text as ${ERROR_TEXT}.
     */
    public void launch(String xmlFile, String errorText, Hashtable<String, String> globalValues,
                       String actionName, String labelName) throws JDOMException, IOException
    {
        Hashtable<String, String> variables = new Hashtable<String, String>();
        if (globalValues != null)
        {
            variables.putAll(globalValues);
        }
        // Put after the global values, so the error text wins over a global of the same name; null
        // becomes empty.
        variables.put(ERROR_TEXT_TOKEN, errorText == null ? "" : errorText);
        launch(xmlFile, variables, actionName, labelName);
    }

    /**
     * Runs xmlFile; the given variables are added to (and win over) the workflow's own properties.
     */
    @SuppressWarnings("unchecked")
    public void launch(String xmlFile, Hashtable variables, String actionName, String labelName)
        throws JDOMException, IOException
    {
        // The file name only sees the given variables, since the workflow's own properties are not
        // read yet.
        String fileName = Tokens.replace(xmlFile, variables);
        UFM.logger.info("Launching workflow " + fileName + " (" + actionName + ", " + labelName + ")");

        UFMXml job = new UFMXml();
        job.setLogger(UFM.logger);
        job.readXMLFile(fileName);
        Hashtable<String, String> properties = job.getProperties();
        if (variables != null)
        {
            // The given variables replace workflow properties with the same key.
            properties.putAll(variables);
        }
        // With a queue, the launched workflow's status goes into the caller's status file.
        ProcessActions pa = (this.queue != null) ? new ProcessActions(this.queue) : new ProcessActions(job.getStatusObject());
        try
        {
            int rc = pa.doWork(job.getActions(), properties);
            UFM.logger.info("Workflow " + fileName + " ended with return code " + rc);
        }
        catch (Exception e)
        {
            UFM.logger.fatal("Workflow " + fileName + " failed: " + e.getLocalizedMessage());
        }
    }
}
