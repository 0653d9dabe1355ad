package com.calvovia.ufm.mq;

import com.ibm.mq.MQJavaLevel;

public class MQLevel extends MQJavaLevel
{
    /**
	 * Return the name of the IBM MQ for Java being used
	 */
	public String getName()
	{
        int i = 0;
        return super.queryValue(i);
    }

    /**
     * Return the level of the IBM MQ for Java being used
     */
    public String getVersion()
    {
        int i = 1;
        return super.queryValue(i);
    }
}
