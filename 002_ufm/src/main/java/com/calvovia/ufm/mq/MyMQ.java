/*
 * Holds one queue manager connection for the MQ actions, built from an MQObject's settings.
 * connect must run first: it makes a bindings connection when hostName is null and a client
 * connection otherwise, and every later open, close and backout goes through the resulting _qMgr.
 * Errors in these calls are not thrown. failed logs them as fatal and stores the text in
 * UFM.globalErrorText, and the open methods then return null instead of a queue.
 */
package com.calvovia.ufm.mq;

import com.calvovia.ufm.UFM;
import com.calvovia.ufm.mq.objects.MQObject;
import com.ibm.mq.MQDistributionList;
import com.ibm.mq.MQDistributionListItem;
import com.ibm.mq.MQException;
import com.ibm.mq.MQQueue;
import com.ibm.mq.MQQueueManager;
import com.ibm.mq.constants.CMQC;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * The queue manager connection of the MQ actions: connects with the settings of MQObject (a client
 * connection goes through the security exit that CWSX picks), opens and closes their queues.
 */
public class MyMQ
{
    protected MQObject       mqo;
    /**
     * Null until connect succeeds, and null again after disconnect; backout and the open methods
     * dereference it, so they need a prior connect.
     */
    protected MQQueueManager _qMgr = null;

    public MyMQ(MQObject mqo)
    {
        this.mqo = mqo;
    }

    public void connect() throws MQException
    {
        // Left empty for a local bindings connection; the host, port and channel entries are what
        // turn MQQueueManager into a client connection.
        Hashtable<String, Object> props = new Hashtable<String, Object>();
        if (this.mqo.hostName != null)
        {
            props.put(CMQC.HOST_NAME_PROPERTY, this.mqo.hostName);
            props.put(CMQC.PORT_PROPERTY, Integer.valueOf(this.mqo.port));
            props.put(CMQC.CHANNEL_PROPERTY, this.mqo.channel);
            if (this.mqo.securityExit != null)
            {
                // The exit object comes from CWSX and is built from the whole MQObject, so the
                // exit class name and its data travel with the action's settings.
                props.put(CMQC.CHANNEL_SECURITY_EXIT_PROPERTY, CWSX.getMQAUSXJ(this.mqo));
            }
        }
        UFM.logger.info("Connecting to queue manager '" + this.mqo.qMgrName + "'"
                        + (this.mqo.hostName == null ? "" : " at " + this.mqo.hostName + "(" + this.mqo.port + ") channel " + this.mqo.channel));
        this._qMgr = new MQQueueManager(this.mqo.qMgrName, props);
    }

    public void disconnect()
    {
        if (this._qMgr != null)
        {
            try
            {
                this._qMgr.disconnect();
            }
            catch (MQException e)
            {
                failed("disconnect", e);
            }
            // Cleared even when disconnect failed, so a second call does nothing instead of
            // retrying a broken connection.
            this._qMgr = null;
        }
    }

    public void backout()
    {
        try
        {
            this._qMgr.backout();
        }
        catch (MQException e)
        {
            failed("backout", e);
        }
    }

    MQQueue openInQ(String queueName)
    {
        // The queue definition decides shared or exclusive input, and the open fails rather than
        // waits while the queue manager is quiescing.
        return open(queueName, CMQC.MQOO_INPUT_AS_Q_DEF | CMQC.MQOO_FAIL_IF_QUIESCING);
    }

    MQQueue openOutQ(String queueName, boolean setContext)
    {
        return open(queueName, outputOptions(setContext));
    }

    private static int outputOptions(boolean setContext)
    {
        // With setContext the put may also set identity context fields; without it the bit is 0
        // and only plain output is requested.
        return CMQC.MQOO_OUTPUT | CMQC.MQOO_FAIL_IF_QUIESCING | (setContext ? CMQC.MQOO_SET_IDENTITY_CONTEXT : 0);
    }

    private MQQueue open(String queueName, int options)
    {
        try
        {
            return this._qMgr.accessQueue(queueName, options);
        }
        catch (MQException e)
        {
            failed("open queue '" + queueName + "'", e);
            // Callers must check for null; the reason is already in the log and in
            // UFM.globalErrorText.
            return null;
        }
    }

    MQDistributionList openOutDL(String disListOfQNames, boolean setContext)
    {
        List<MQDistributionListItem> items = new ArrayList<MQDistributionListItem>();
        // Commas, semicolons and whitespace all separate names, so "FILES.Q, COPY.Q" gives two
        // items; the empty token that a leading separator produces is skipped below.
        for (String name : disListOfQNames.split("[,;\\s]+"))
        {
            if (name.length() > 0)
            {
                MQDistributionListItem item = new MQDistributionListItem();
                item.queueName = name;
                items.add(item);
            }
        }
        try
        {
            return this._qMgr.accessDistributionList(items.toArray(new MQDistributionListItem[items.size()]), outputOptions(setContext));
        }
        catch (MQException e)
        {
            failed("open distribution list '" + disListOfQNames + "'", e);
            return null;
        }
    }

    void closeQ(MQQueue q)
    {
        if (q != null)
        {
            try
            {
                q.close();
            }
            catch (MQException e)
            {
                failed("close queue", e);
            }
        }
    }

    void closeDL(MQDistributionList dl)
    {
        if (dl != null)
        {
            try
            {
                dl.close();
            }
            catch (MQException e)
            {
                failed("close distribution list", e);
            }
        }
    }

    private static void failed(String what, MQException e)
    {
        // The completion and reason codes are kept numeric in the text, so a caller can look for
        // one such as 2035 in UFM.globalErrorText.
        String text = "MQException: cannot " + what + " : MQCC=" + e.completionCode + " : MQRC=" + e.reasonCode;
        UFM.logger.fatal(text);
        UFM.globalErrorText = text;
    }
}
