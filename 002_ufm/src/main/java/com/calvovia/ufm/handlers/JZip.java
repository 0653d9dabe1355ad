/*
 * Static helpers that turn a byte array into zlib-compressed form and back. decompressData expects
 * one complete zlib stream, such as the one compressData produces. Truncated or corrupt input is
 * reported as an IOException, not returned as partial data.
 */
package com.calvovia.ufm.handlers;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

/**
 * Compresses and decompresses message data (zlib, java.util.zip).
 */
public class JZip
{
    private JZip()
    {
    }

    public static byte[] compressData(byte[] data)
    {
        // Uses the highest compression level, trading speed for size.
        Deflater deflater = new Deflater(Deflater.BEST_COMPRESSION);
        deflater.setInput(data);
        deflater.finish();
        // Only a size hint for the output buffer. The stream grows as needed.
        ByteArrayOutputStream out = new ByteArrayOutputStream(data.length / 2 + 64);
        byte[] buf = new byte[65536];
        // Drains the output 64 KB at a time. Calling finish() beforehand is what lets finished()
        // eventually become true.
        while (!deflater.finished())
        {
            out.write(buf, 0, deflater.deflate(buf));
        }
        // end() releases the native zlib memory right away instead of waiting for garbage
        // collection.
        deflater.end();
        return out.toByteArray();
    }

    public static byte[] decompressData(byte[] data) throws IOException
    {
        Inflater inflater = new Inflater();
        inflater.setInput(data);
        ByteArrayOutputStream out = new ByteArrayOutputStream(data.length * 2 + 64);
        byte[] buf = new byte[65536];
        try
        {
            while (!inflater.finished())
            {
                int n = inflater.inflate(buf);
                // Getting zero bytes while the inflater still wants input or a dictionary means
                // the stream stopped before its end. Without this check, the loop would never end
                // on truncated data.
                if (n == 0 && (inflater.needsInput() || inflater.needsDictionary()))
                {
                    throw new IOException("Compressed data is incomplete.");
                }
                out.write(buf, 0, n);
            }
        }
        catch (DataFormatException e)
        {
            // A DataFormatException becomes an IOException, so callers handle a single exception
            // type.
            throw new IOException("Compressed data is not valid: " + e.getLocalizedMessage(), e);
        }
        finally
        {
            // Frees the native memory whether decompression succeeded or failed.
            inflater.end();
        }
        return out.toByteArray();
    }
}
