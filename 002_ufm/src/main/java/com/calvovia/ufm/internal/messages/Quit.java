package com.calvovia.ufm.internal.messages;

/**
 * This is the Quit class.
 * <p>
 * This class is instantiated when UFM needs to shutdown.
 */
public class Quit 
{
    /**
     * This is the constructor for Quit.
     */
    public Quit()
    {
    	// Nothing to do
    }
}
