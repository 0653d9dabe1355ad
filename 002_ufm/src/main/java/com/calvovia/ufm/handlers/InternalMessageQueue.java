package com.calvovia.ufm.handlers;

import com.calvovia.ufm.UFM;
import com.calvovia.ufm.internal.messages.NewStatus;
import com.calvovia.ufm.internal.messages.Quit;
import com.calvovia.ufm.internal.messages.UpdateStatus;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;

/**
 * Carries the status records of a workflow run to the status file named in the workflow, or to
 * the log when it names none. Records are written in the order they arrive; a Quit message ends
 * the queue and later records are only logged.
 */
public class InternalMessageQueue
{
    private final String statusFile;
    private boolean      ended = false;

    public InternalMessageQueue(String statusFile)
    {
        this.statusFile = statusFile;
    }

    /**
     * Synchronized, so records from concurrent actions are handled one at a time in arrival order.
     */
    public synchronized void addMessage(Object msg)
    {
        if (msg instanceof Quit)
        {
            // After Quit, UpdateStatus records are still logged but no longer written; NewStatus
            // is only ever logged.
            this.ended = true;
        }
        else if (msg instanceof NewStatus)
        {
            UFM.logger.info("Status: " + msg);
        }
        else if (msg instanceof UpdateStatus)
        {
            String text = msg.toString();
            UFM.logger.info("Status: " + text.trim());
            if (this.statusFile != null && !this.ended)
            {
                write(text);
            }
        }
    }

    private void write(String text)
    {
        try
        {
            // Opened in append mode for each record and closed again, so the file keeps earlier
            // runs; always UTF-8 whatever the platform.
            Writer out = new OutputStreamWriter(new FileOutputStream(this.statusFile, true), "UTF-8");
            try
            {
                out.write(text);
                // Records already ending with a line separator ("\n" or "\r\n") get none added.
                if (!text.endsWith("\n"))
                {
                    out.write(System.getProperty("line.separator"));
                }
            }
            finally
            {
                out.close();
            }
        }
        catch (IOException e)
        {
            // A write error only logs; that record is lost and the run goes on.
            UFM.logger.fatal("IOException: cannot write status file " + this.statusFile + " : " + e.getLocalizedMessage());
        }
    }
}
