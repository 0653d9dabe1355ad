package com.calvovia.ufm.internal.messages;

/**
 * This is the NewStatus class.
 * <p>
 * This class is instantiated when a new status needs to be passed to UFM.
 */
public class NewStatus 
{
    /**
     * This variable is the message.
     */
    private String _msg;
    
    /**
     * This is the constructor for NewStatus.
     * @param msg is the message
     */
    public NewStatus(String msg)
    {
    	// The message is stored as given, so a null message is kept as null and getMsg and
    	// toString both return it.
    	_msg = msg;
    }
    
    /**
     * This method gets the message.
     * 
     * @return the message
     */
    public String getMsg()
    {
    	return _msg;
    }
    
    @Override
	public String toString()
    {
	    // toString returns only the message text, so logging this object prints the status message
	    // alone.
	    return _msg;
    }
}
