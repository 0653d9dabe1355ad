package com.calvovia.ufm.internal.messages;

/**
 * This is the UpdateStatus class.
 * <p>
 * This class is instantiated when UFM needs to update the status.
 */
public class UpdateStatus 
{
    /**
     * This variable is the message.
     */
    private String _msg;
    
    /**
     * This variable is the exit code.
     */
    private String _exitCode;
    
    /**
     * This is the constructor for UpdateStatus.
     */
    public UpdateStatus(String exitCode, String msg)
    {
        // The exit code is kept as a String, not parsed, so any text passes through unchanged to
        // getStatus.
        _exitCode = exitCode;
    	_msg = msg;
    }
    
    /**
     * This method gets the status (or exit code).
     * 
     * @return the status
     */
    public String getStatus()
    {
    	return _exitCode;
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
	    // toString returns only the message and leaves out the exit code, so callers that need the
	    // code must call getStatus.
	    return _msg;
    }
}
