package com.calvovia.ufm.objects;

/**
 * This is the exception UFM's actions throw when their work fails; the details are already
 * logged and in UFM.globalErrorText.
 */
public class UFMException extends Exception
{
    /**
     * The serial form's version; change it only when that form changes.
     */
    private static final long serialVersionUID = 1L;

    public UFMException(String message)
    {
        super(message);
    }
}
