package com.calvovia.ufm.action.handlers;

import com.calvovia.ufm.UFM;
import com.calvovia.ufm.action.objects.MQReceiveObject;
import com.calvovia.ufm.action.objects.MQSendObject;
import com.calvovia.ufm.action.objects.MergeSortObject;
import com.calvovia.ufm.action.objects.MoveObject;
import com.calvovia.ufm.action.objects.ReEncodeObject;
import com.calvovia.ufm.action.objects.RemoveDirObject;
import com.calvovia.ufm.action.objects.RemoveItemsObject;
import com.calvovia.ufm.action.objects.RenameObject;
import com.calvovia.ufm.action.objects.UFMObject;
import com.calvovia.ufm.handlers.IO;
import com.calvovia.ufm.handlers.InternalMessageQueue;
import com.calvovia.ufm.internal.messages.UpdateStatus;
import com.calvovia.ufm.mq.MQGetMsg;
import com.calvovia.ufm.mq.MQPutFile;
import com.calvovia.ufm.objects.UFMException;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;

/**
 * Runs the actions of a workflow in order: each is given this class (and so the properties for
 * its tokens), tokenized, checked, printed, performed, and its status record is queued.
 */
public class ProcessActions
{
    /**
     * doWork() replaces this with the caller's globalValues table itself, so changes made by
     * actions are seen by the caller.
     */
    public Hashtable<String, String> actionProperties = new Hashtable<String, String>();

    private final InternalMessageQueue queue;

    /**
     * @param statusFile the status file named in the workflow, or null for the log
     */
    public ProcessActions(String statusFile)
    {
        this(new InternalMessageQueue(statusFile));
    }

    public ProcessActions(InternalMessageQueue queue)
    {
        this.queue = queue;
    }

    public InternalMessageQueue getInternalQueue()
    {
        return this.queue;
    }

    /**
     * Runs the actions; a failing check or action throws and ends the workflow. A non-zero return
     * code of an action runs the OnError actions and is returned.
     */
    public int doWork(ArrayList<UFMObject> actions, Hashtable<String, String> globalValues) throws Exception
    {
        // With null globalValues the table already held is kept.
        if (globalValues != null)
        {
            this.actionProperties = globalValues;
        }
        for (UFMObject action : actions)
        {
            // Set before tokenizing, because the action resolves its tokens through this object's
            // actionProperties.
            action.paClass = this;
            UFM.logger.info("Action " + action.actionName + " (" + action.labelName + "):");
            action.performTokenization();
            action.checkObject();
            action.printValues();
            int rc = perform(action);
            // OnError runs with the same properties and queue. The remaining actions are skipped,
            // and the failed one gets no status record.
            if (rc != 0)
            {
                UFM.logger.fatal("Action " + action.actionName + " (" + action.labelName + ") ended with return code " + rc);
                UFM.handleOnError(this.actionProperties, this.queue);
                return rc;
            }
            // Only actions that succeeded get a status record, always with return code 0.
            status(action.toStringForStatusUpdate(action.actionName));
        }
        return 0;
    }

    private void status(String text)
    {
        // A new SimpleDateFormat on each call, because that class is not thread-safe and worker
        // threads run their own ProcessActions.
        String date = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date());
        this.queue.addMessage(new UpdateStatus("0", date + ", 0, " + text));
    }

    private int perform(UFMObject action) throws Exception
    {
        if (action instanceof MoveObject)
        {
            MoveObject o = (MoveObject) action;
            IO.archiveFile(o.srcFilename, o.toDir, o.toFile);
        }
        else if (action instanceof RenameObject)
        {
            RenameObject o = (RenameObject) action;
            // Rename archives the file into its own directory under the new name.
            IO.archiveFile(o.srcFilename, IO.getPath(o.srcFilename), o.toFile);
        }
        else if (action instanceof MergeSortObject)
        {
            MergeSortObject o = (MergeSortObject) action;
            // The sources are merged into the target first, then the target is sorted in place.
            // 'D' or 'd' sorts descending; any other order sorts ascending.
            String target = IO.apendFileToPath(o.toDir, o.toFile);
            IO.mergeFiles(IO.buildStringArrayOfFiles(o.srcFilenames), target);
            sortLines(target, o.column, o.order == 'D' || o.order == 'd');
        }
        else if (action instanceof ReEncodeObject)
        {
            ReEncodeObject o = (ReEncodeObject) action;
            // Without toFile, the output keeps the source file's name inside toDir.
            IO.reencodeFile(o.srcFilename, o.inputEncoding, target(o.toDir, o.toFile, o.srcFilename), o.outputEncoding);
        }
        else if (action instanceof RemoveItemsObject)
        {
            RemoveItemsObject o = (RemoveItemsObject) action;
            int removed = IO.removeItems(o.srcFilename, o.itemFilename, target(o.toDir, o.toFile, o.srcFilename));
            UFM.logger.info("Removed " + removed + " items.");
        }
        else if (action instanceof RemoveDirObject)
        {
            RemoveDirObject o = (RemoveDirObject) action;
            File dir = new File(o.targetDir);
            // removeAll deletes the whole tree. Otherwise File.delete() removes only an empty
            // directory, hence the hint in the message.
            if (!(o.removeAll ? IO.deleteDir(dir) : dir.delete()))
            {
                return fail("Error: Cannot remove directory: " + o.targetDir + (o.removeAll ? "" : " (is it empty?)"));
            }
            UFM.logger.info("Successfully removed directory: " + o.targetDir);
        }
        else if (action instanceof MQSendObject)
        {
            MQSendObject o = (MQSendObject) action;
            MQPutFile put = new MQPutFile(o.mqObject);
            put.connect();
            try
            {
                // A * in the source name takes the many-files path; otherwise the single named
                // file is put.
                return (o.srcFilename.indexOf('*') != -1) ? put.putManyMsgs(o, this.queue) : put.simplePut(o, this.queue);
            }
            finally
            {
                // Disconnects even when the put throws.
                put.disconnect();
            }
        }
        else if (action instanceof MQReceiveObject)
        {
            MQReceiveObject o = (MQReceiveObject) action;
            MQGetMsg get = new MQGetMsg(o.mqObject);
            get.connect();
            int rc;
            try
            {
                rc = get.retrieveMsg(o, this.queue);
            }
            finally
            {
                get.disconnect();
            }
            // the nested actions of the received files end before the workflow goes on
            for (Thread t : new ArrayList<Thread>(UFM.runningThreads))
            {
                if (t instanceof WorkerThreadForPA && t != Thread.currentThread())
                {
                    t.join();
                }
            }
            // The receive's own code is returned even if nested actions failed; those failures run
            // OnError in their own thread.
            return rc;
        }
        else
        {
            return fail("Error: Unknown action " + action.actionName);
        }
        return 0;
    }

    private static String target(String toDir, String toFile, String srcFilename)
    {
        // A null toFile means the file name part of srcFilename is used under toDir.
        return IO.apendFileToPath(toDir, (toFile == null) ? IO.getFileName(srcFilename) : toFile);
    }

    private static int fail(String errorStr) throws UFMException
    {
        UFM.logger.fatal(errorStr);
        // The text is kept in UFM.globalErrorText and also thrown. The int return type only lets
        // callers write "return fail(...)"; the method never returns normally.
        UFM.globalErrorText = errorStr;
        throw new UFMException(errorStr);
    }

    /**
     * Sorts the lines of a file on the text from the given column (1-based) on; a line shorter
     * than that sorts first. The sort is stable, so equal keys keep their merge order. Lines are
     * read and written as ISO-8859-1, so their bytes come out as they went in.
     */
    static void sortLines(String fileName, final int column, boolean descending) throws UFMException
    {
        try
        {
            File file = new File(fileName);
            List<String> lines = Files.readAllLines(file.toPath(), StandardCharsets.ISO_8859_1);
            Comparator<String> byColumn = new Comparator<String>()
            {
                public int compare(String a, String b)
                {
                    return key(a).compareTo(key(b));
                }

                private String key(String line)
                {
                    // Column is 1-based and must be at least 1. E.g. with column 5, "abcdefg"
                    // sorts on "efg", while "abc" sorts on "" and so comes first.
                    return line.length() < column ? "" : line.substring(column - 1);
                }
            };
            // Collections.sort is stable for any comparator, so even in descending order lines
            // with equal keys keep their merge order.
            Collections.sort(lines, descending ? Collections.reverseOrder(byColumn) : byColumn);
            // Every line, the last included, is ended with the platform line separator.
            Files.write(file.toPath(), lines, StandardCharsets.ISO_8859_1);
            UFM.logger.info("Sorted " + lines.size() + " lines of " + fileName + " on column " + column + (descending ? " descending." : " ascending."));
        }
        catch (IOException e)
        {
            // fail() always throws, so the sort ends here with a UFMException.
            fail("Error: Cannot sort file " + fileName + " : " + e.getLocalizedMessage());
        }
    }

    /**
     * Called after a sent file was archived or deleted. Only a file-watching action keeps track
     * of the files it found, and no such action is part of this program, so there is nothing to do.
     */
    public void handleDeletedWatchFoundFile()
    {
        UFM.logger.debug("Sent file archived or deleted.");
    }
}
