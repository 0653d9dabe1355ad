/*
 * STAND-IN for a distribution list of the IBM MQ queue manager (see MQQueueManager). It is not
 * IBM's class: it opens each listed queue of the stand-in and puts a copy of a message to each.
 */
package com.ibm.mq;

import com.ibm.mq.constants.CMQC;

import java.util.ArrayList;
import java.util.List;

public class MQDistributionList
{
    private final List<MQQueue> queues = new ArrayList<MQQueue>();

    /**
     * Ignores alternateUserId, which IBM MQ uses for authority checks under
     * MQOO_ALTERNATE_USER_AUTHORITY.
     */
    public MQDistributionList(MQQueueManager qMgr, MQDistributionListItem[] items, int openOptions,
                              String alternateUserId) throws MQException
    {
        for (MQDistributionListItem item : items)
        {
            try
            {
                this.queues.add(qMgr.accessQueue(item.queueName, openOptions));
                item.completionCode = CMQC.MQCC_OK;
                item.reasonCode = CMQC.MQRC_NONE;
            }
            catch (MQException e)
            {
                item.completionCode = e.completionCode;
                item.reasonCode = e.reasonCode;
                throw e;
            }
        }
    }

    /** One message id for all copies: the first put makes it, the others keep it. */
    public synchronized void put(MQMessage msg, MQPutMessageOptions pmo) throws MQException
    {
        int options = pmo.options;
        try
        {
            for (MQQueue q : this.queues)
            {
                q.put(msg, pmo);
                pmo.options &= ~CMQC.MQPMO_NEW_MSG_ID;
            }
        }
        finally
        {
            pmo.options = options;
        }
    }

    public synchronized void close() throws MQException
    {
        for (MQQueue q : this.queues)
        {
            q.close();
        }
    }
}
