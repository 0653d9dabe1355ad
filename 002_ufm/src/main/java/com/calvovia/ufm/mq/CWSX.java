package com.calvovia.ufm.mq;

import biz.calvovia.mqausx.MQAUSXJ;
import biz.calvovia.mqausx.MQAUSXJ2EE;

import com.calvovia.ufm.mq.objects.MQObject;
import com.ibm.mq.MQSecurityExit;

/**
 * This is the CWSX class.
 * <p>
 * This class allows UFM to dynamically handle the CalvoVia 
 * security exit supplied with TCP/IP connections to IBM MQ.
 */
public class CWSX
{
    /**
     * This is the empty constructor
     */
    private CWSX()
    {
        // Nothing to do.
    }
    /**
     * Gets the appropriate CalvoVia security exit.
     * 
     * @param mqObject is the MQObject structure
     * 
     * @return the CalvoVia security exit
     */
    static public MQSecurityExit getMQAUSXJ(MQObject mqObject)
    {
        MQSecurityExit mqse = null;
        
        // Only an exact match on the MQAUSXJ2EE class name selects that exit; any other value,
        // including null, falls through to MQAUSXJ.
        if ("biz.calvovia.mqausx.MQAUSXJ2EE".equals(mqObject.securityExit)) {
            // Security exit data takes priority over the user ID and password, so credentials are
            // ignored whenever exit data is set.
            if (mqObject.securityExitData != null) {
                mqse = new MQAUSXJ2EE(mqObject.securityExitData);
            } else if (mqObject.userID != null && mqObject.password != null) {
                mqse = new MQAUSXJ2EE(mqObject.userID, mqObject.password);
            } else {
                mqse = new MQAUSXJ2EE();
            }
        } else {
            if (mqObject.securityExitData != null) {
                mqse = new MQAUSXJ(mqObject.securityExitData);
            } else if (mqObject.userID != null && mqObject.password != null) {
                mqse = new MQAUSXJ(mqObject.userID, mqObject.password);
            } else {
                mqse = new MQAUSXJ();
            }
        }
        
        return mqse;
    }
}
