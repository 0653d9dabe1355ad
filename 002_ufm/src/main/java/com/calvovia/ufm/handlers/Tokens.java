package com.calvovia.ufm.handlers;

import java.util.Hashtable;
import java.util.Map;

/**
 * Replaces tokens in the values of a workflow. A token is written ${NAME}; the properties hold
 * each token as written (key "${NAME}") with its value.
 */
public class Tokens
{
    /** The token that the file name fills in a value computed from a file (see replace/3). */
    public static final String FILE_NAME_TOKEN = "${FILE_NAME}";

    private Tokens()
    {
    }

    /**
     * Replaces every token of the properties in text; null text stays null.
     */
    public static String replace(String text, Hashtable<String, String> properties)
    {
        // Null properties leave the text as it is.
        if (text == null || properties == null)
        {
            return text;
        }
        String result = text;
        // Hashtable order is not defined, so when one value holds another token, whether that
        // token is replaced depends on order.
        for (Map.Entry<String, String> e : properties.entrySet())
        {
            if (e.getValue() != null)
            {
                result = result.replace(e.getKey(), e.getValue());
            }
        }
        return result;
    }

    /**
     * A value taken from a file: without a value the given file name or path itself, else the
     * value with ${FILE_NAME} replaced by the name part of fileName. Never null.
     */
    public static String replace(String actionName, String value, String fileName)
    {
        String name = (fileName == null) ? "" : fileName;
        if (value == null)
        {
            // Without a value the whole fileName, path included, is returned.
            return name;
        }
        // E.g. value "${FILE_NAME}.bak" with file a.txt gives "a.txt.bak".
        return value.replace(FILE_NAME_TOKEN, IO.getFileName(name));
    }
}
