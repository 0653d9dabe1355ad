package com.calvovia.ufm.mq.objects;

/**
 * The connection and queue settings of an MQ action: the queue manager (and, for a client
 * connection, host, port and channel), the security exit and its credentials, and the queue or
 * the distribution list (queue names separated by ',').
 */
public class MQObject
{
    public String qMgrName         = null;
    public String hostName         = null;
    /**
     * 1414 is the usual MQ listener port. It is used only for a client connection, that is, when
     * hostName is set.
     */
    public int    port             = 1414;
    public String channel          = null;
    public String userID           = null;
    public String password         = null;
    public String securityExit     = null;
    public String securityExitData = null;
    public String qObject          = null;
    /**
     * openOutDL also accepts ';' and whitespace between names.
     */
    public String disListOfQNames  = null;
}
