/*
 * Exposes MQJavaLevel's queryValue results for indexes 0 and 1 as public getters.
 */
package biz.calvovia.mqausx.mq;

import com.ibm.mq.MQJavaLevel;

public class MQJavaLevelInfo extends MQJavaLevel
{
	public String getFirstValue()
	{
		return queryValue(0);
	}
	
	public String getSecondValue()
	{
		return queryValue(1);
	}
}
