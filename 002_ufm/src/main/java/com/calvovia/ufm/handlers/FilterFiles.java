package com.calvovia.ufm.handlers;

import java.io.File;
import java.io.FilenameFilter;
import java.util.regex.Pattern;

/**
 * Accepts the file names that match a pattern in which '*' stands for any characters
 * (e.g. file*.log, *.log); every other character is taken literally.
 */
public class FilterFiles implements FilenameFilter
{
    private final Pattern pattern;

    public FilterFiles(String filterPattern)
    {
        StringBuilder regex = new StringBuilder();
        // Limit -1 keeps empty parts at either end, e.g. "file*.log" gives \Qfile\E.*\Q.log\E and
        // "file*" ends with .*. A pattern without '*' must equal the whole name.
        for (String part : filterPattern.split("\\*", -1))
        {
            // With a leading '*' the first part is empty, so .* must still be put before it.
            if (regex.length() > 0 || filterPattern.startsWith("*"))
            {
                regex.append(".*");
            }
            regex.append(Pattern.quote(part));
        }
        this.pattern = Pattern.compile(regex.toString());
    }

    public boolean accept(File dir, String name)
    {
        // The whole name must match; directories are refused even when their name matches.
        return this.pattern.matcher(name).matches() && new File(dir, name).isFile();
    }
}
