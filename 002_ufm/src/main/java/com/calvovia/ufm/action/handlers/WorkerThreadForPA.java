package com.calvovia.ufm.action.handlers;

import com.calvovia.ufm.UFM;
import com.calvovia.ufm.action.objects.UFMObject;
import com.calvovia.ufm.handlers.InternalMessageQueue;

import java.util.ArrayList;
import java.util.Hashtable;

/**
 * Runs a copy of an action list with its own property values in a thread of its own, e.g. the
 * actions nested in an MQ receive action for each received file.
 */
public class WorkerThreadForPA extends Thread
{
    private final ArrayList<UFMObject>      actions;
    private final Hashtable<String, String> variables;
    private final InternalMessageQueue      queue;

    @SuppressWarnings("unchecked")
    public WorkerThreadForPA(ArrayList actions, Hashtable variables, InternalMessageQueue queue)
    {
        super("WorkerThreadForPA");
        this.actions = actions;
        this.variables = variables;
        this.queue = queue;
        // Registered on construction, so a receive action can find it in UFM.runningThreads and
        // join it.
        UFM.addThread(this);
    }

    @Override
    public void run()
    {
        try
        {
            // A new ProcessActions shares the status queue but uses this thread's own variables.
            int rc = new ProcessActions(this.queue).doWork(this.actions, this.variables);
            // A non-zero code has already run OnError inside doWork().
            UFM.logger.info("Nested actions ended with return code " + rc);
        }
        catch (Exception e)
        {
            UFM.logger.fatal("Nested actions failed: " + e.getLocalizedMessage());
            UFM.globalErrorText = e.getLocalizedMessage();
            UFM.handleOnError(this.variables, this.queue);
        }
    }
}
