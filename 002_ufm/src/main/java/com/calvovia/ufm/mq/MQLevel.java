package com.calvovia.ufm.mq;

import com.ibm.mq.MQJavaLevel;

/**
 * Names the name and level values of MQJavaLevel.queryValue.
 */
public class MQLevel extends MQJavaLevel
{
    /**
	 * Return the name of the IBM MQ for Java being used
	 */
	public String getName()
	{
        return queryValue(0);
    }

    /**
     * Return the level of the IBM MQ for Java being used
     */
    public String getVersion()
    {
        return queryValue(1);
    }
}
