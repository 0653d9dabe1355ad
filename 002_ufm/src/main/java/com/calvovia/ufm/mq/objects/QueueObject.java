package com.calvovia.ufm.mq.objects;

/**
 * A queue manager and queue name, e.g. the reply-to queue of a received message.
 */
public class QueueObject
{
    public String qMgrName;
    public String qName;

    /**
     * After construction, neither name is null or padded with blanks.
     */
    public QueueObject(String qMgrName, String qName)
    {
        this.qMgrName = (qMgrName == null) ? "" : qMgrName.trim();
        this.qName = (qName == null) ? "" : qName.trim();
    }
}
