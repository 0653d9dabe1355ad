package biz.calvovia.utils.handlers;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Write diagnostic data to a file.
 */
public class FileLogger
implements Serializable
{

	public FileLogger()
	{
	}

    /**
     * Write a record to the log file.
     * Wrapper for writeRecord(), which supports synchronizing.
     * @param severity - Severity:  V=Verbose, D=Debugging.
     * @param pathToLogFile - Path to the log file
     * @param eod - Indicate if offset to end of file is needed.
     * @param bytesOfText - The bytes to be written to the log.
     */
    public synchronized static void logBytes(String severity, String pathToLogFile,
           boolean eod, byte[] bytesOfText)
    {
       // The static synchronized lock on the class keeps records from different threads from
       // interleaving within this JVM.
       writeRecord(severity, pathToLogFile, eod, bytesOfText, false);
    }
    
    /**
     * Write a record to the log file, followed by a line separator.
     * Wrapper for writeRecord(), which supports synchronizing.
     * @param severity - Severity:  V=Verbose, D=Debugging.
     * @param pathToLogFile - Path to the log file
     * @param eod - Indicate if offset to end of file is needed.
     * @param bytesOfText - The bytes to be written to the log.
     */
    public synchronized static void logBytesLine(String severity, String pathToLogFile,
           boolean eod, byte[] bytesOfText)
    {
       writeRecord(severity, pathToLogFile, eod, bytesOfText, true);
    }

    /**
     * Write a record to the log file.
     * @param severity - Severity:  V=Verbose, D=Debugging.
     * @param pathToLogFile - Path to the log file
     * @param eod - Indicate if offset to end of file is needed.
     * @param bytesOfText - The bytes to be written to the log.
     * @param effectNewLine - Append a line separator after the bytes.
     */
    private synchronized static void writeRecord(String severity, String pathToLogFile,
    		boolean eod, byte[] bytesOfText, boolean effectNewLine)
    {
        // Only severities V and D are written. Null and every other value are dropped without
        // notice.
        if (severity != null && ("V".equalsIgnoreCase(severity) || "D".equalsIgnoreCase(severity)))
        {
    		RandomAccessFile raf = null;
    		// Rotation runs before the file is opened, so a new day starts in a fresh file.
    		rotateIfNewDay(pathToLogFile);
    
    		SimpleDateFormat formatter = new SimpleDateFormat ("yyyy/MM/dd HH:mm:ss.SSS");
    		String dateTimeInfo = formatter.format(new Date());
            try
            {
                raf = new RandomAccessFile(pathToLogFile, "rw");
                // When eod is false, writing starts at offset 0 and overwrites earlier content in
                // place.
                if (eod)
                {
                    raf.seek(raf.length());
                }
                // The thread's hashCode is shown unsigned so that it never prints as negative.
                raf.writeBytes(dateTimeInfo + " [" + toUnsigned(Thread.currentThread().hashCode()) + "] ");
                raf.write(bytesOfText);
                if (effectNewLine)
                    raf.write(StringUtils.lineSeparatorBytes());
            }
            catch (Exception ex)
            {
                // Failures are only reported to stdout and never reach the caller.
                System.out.println("Write2LogRecord : Exception: " + ex.toString());
            }
            finally
            {
                try
                {
                    if (raf != null) raf.close();
                }
                catch (java.io.IOException ioe)
                {} //no-op
            }
        }
    }
    
    /**
     * Return the unsigned value of the int.
     *
     * @param signed The possibly negative value to be converted.
     * @return The unsigned value.
     */
    private static long toUnsigned(int signed)
    {
		long longValue = signed;
		if (signed < 0)
        {
			// Adding 2^32 maps -1 to 4294967295.
			longValue += 1L << 32;
		}
		return longValue;
	}
    
    /** Write a record to the log file with hex dump.
     @param severity  Severity:  V=Verbose, D=Debugging.
     @param pathToLogFile  Path to the log file
     @param eod  Indicate if offset to end of file is needed.
     @param note  The text to be written to the log.
     @param valueInHex  The bytes to be dumped in hex.
     */
    public synchronized static void logHexDump(String severity, String pathToLogFile,
    		boolean eod, String note, byte[] valueInHex)
    {
        // Note that this path prints the hashCode signed, unlike writeRecord.
        if (severity != null && ("V".equalsIgnoreCase(severity) || "D".equalsIgnoreCase(severity)))
        {
            RandomAccessFile raf = null;
    		String sep = StringUtils.lineSeparator();
    		rotateIfNewDay(pathToLogFile);
            int bytesPerLine = 32;
    		int savedCurrentBytesPerLine = bytesPerLine;
    		// A null valueInHex throws here, outside the try, so the exception reaches the caller.
    		int dataLength = valueInHex.length;
    		byte[] tmp;
    		tmp = new byte[bytesPerLine];
    
    		SimpleDateFormat formatter	=   new SimpleDateFormat ("yyyy/MM/dd HH:mm:ss.SSS");
    		String dateTimeInfo			=   formatter.format(new Date());
    		String threadInfo			=   " [" + Thread.currentThread().hashCode() + "] ";
    		dateTimeInfo = dateTimeInfo + threadInfo;
    
    		try
    		{
    			raf = new RandomAccessFile(pathToLogFile, "rw");
    			if (eod)
    				raf.seek(raf.length());
    			raf.writeBytes(dateTimeInfo + note + sep);
    
    			for (int ix = 0; ix < dataLength; ix += bytesPerLine)
    			{
    				// The last chunk copies only the bytes that remain. Bytes left in tmp from the
    				// previous chunk are not shown, because the content size passed below is
    				// limited the same way.
    				if ((ix + bytesPerLine) >= dataLength)
    					savedCurrentBytesPerLine = dataLength - ix;
    				// Copy from the big array.
                    for (int i = 0; i < savedCurrentBytesPerLine; i++)
    					tmp[i] = valueInHex[ix + i];
    				// Each line carries the timestamp and thread prefix, with the offset of the
    				// chunk inside the array, not inside the file.
    				raf.writeBytes(dateTimeInfo + StringUtils.hexDumpLine(tmp, (ix + bytesPerLine) < dataLength ? bytesPerLine : dataLength - ix, ix, bytesPerLine) + sep);
    			}
    		}
    		catch (Exception ex)
    		{
    			System.out.println("HexDump2Log : Exception: " + ex.toString());
    		}
    		finally
    		{ // Close the file here.
    			try
    			{
    				if (raf != null)
                        raf.close();
    			}
    			catch (java.io.IOException ioe)
    			{
                    //no-op
    			}
    		}
        }
    }
    
	/**
	 * Rotate the log files when the day recorded in the marker file has changed.
	 * @param path
	 */
	private static void rotateIfNewDay(String path)
	{
		// The marker file next to the log records the day of the month of the last write.
		String markerPath = path + ".day";
		SimpleDateFormat sdf = new SimpleDateFormat("dd");
		String dayNow = sdf.format(new java.util.Date());
		File f = new File(markerPath);
		if (f.exists())
		{
			String savedDay = readMarkerFile(markerPath);
			// Only the day of the month is compared. A gap of exactly one month on the same day
			// does not rotate. A marker that cannot be read (null) always rotates.
			if (!dayNow.equals(savedDay))
			{
				rotateFiles(path);
				// The marker is rewritten in place with "rw". Two bytes overwrite the old two.
				writeMarkerFile(markerPath, dayNow);
			}
		}
		else
        {
			writeMarkerFile(markerPath, dayNow);
        }
	}

	/**
	* Read the two-character day from the marker file.
	* @param path
	* @return the saved day, or null if it could not be read
	*/
   private static String readMarkerFile(String path)
   {
	   String savedDay = null;
	   byte[] buf = new byte[2];
	   RandomAccessFile raf = null;
	   try
	   {
		   raf = new RandomAccessFile(path, "r");
		   // A marker shorter than two bytes leaves zero bytes in buf, which then fails the
		   // compare and causes a rotation.
		   raf.read(buf);
		   savedDay = new String(buf);
	   }
	   catch (FileNotFoundException e)
	   {
		   System.out.println("readMarkerFile: " + e.getLocalizedMessage());
	   }
	   catch (IOException e1)
	   {
		   System.out.println("readMarkerFile: " + e1.getLocalizedMessage());
	   }
	   finally
	   {
		   try
		   {
			   if (raf != null) raf.close();
		   }
		   catch (IOException e2)
		   {
			   //no-op
		   }
	   }
	   return savedDay;
   }

   /**
    * Write the day to the marker file.
    * @param path
    * @param day - 01 to 31
    */
   private static void writeMarkerFile(String path, String day)
   {
	   RandomAccessFile raf = null;
	   try
	   {
		   raf = new RandomAccessFile(path, "rw");
		   raf.writeBytes(day);
	   }
	   catch (FileNotFoundException e)
	   {
		   System.out.println("writeMarkerFile: " + e.getLocalizedMessage());
	   }
	   catch (IOException e1)
	   {
		   System.out.println("writeMarkerFile: " + e1.getLocalizedMessage());
	   }
	   finally
	   {
		   try
		   {
			   if (raf != null) raf.close();
		   }
		   catch (IOException e2)
		   {
			   //no-op
		   }
	   }
   }

   /**
    * Do daily rotation of logs.
    * @param path
    */
   private static void rotateFiles(String path)
   {
	   //remove last entry
	   String one = path + ".9";
	   // Keeps at most nine rotated files. The oldest, ".9", is removed before the shift.
	   if (new File(one).exists())
		   new File(one).delete();

	   // Shifts from highest to lowest so that no file is overwritten before it has been moved.
	   for (int ix = 9; ix >= 2; ix--)
	   {
		   String source = path + "." + (ix - 1);
		   String dest = path + "." + ix;
		   if (new File(source).exists())
			   new File(source).renameTo(new File(dest));
	   }
	   String source = path;
	   String dest = path + ".1";
	   // The live log becomes ".1". The next write then creates a new file.
	   if (new File(source).exists())
		   new File(source).renameTo(new File(dest));
   }

   /**
    * Determine path to log file.
    * @param programName Name of the program, which names the log file
    * @param dirProperty Name of the system property holding an alternate directory
    * @return String Path to log file
    */
   public static String logFilePath(final String programName, final String dirProperty)
   {
	   String pathToLogFile = programName + ".log";
	   String alternateDir = System.getProperty(dirProperty);
	   if (alternateDir!= null)
	   {
		   int lengthOfDir = alternateDir.length();
		   // Avoids doubling the separator when the directory already ends with one.
		   if (alternateDir.lastIndexOf(System.getProperty("file.separator")) == lengthOfDir - 1)
		   {
			   pathToLogFile = alternateDir + programName + ".log";
		   }
		   else
		   {
			   pathToLogFile = alternateDir + System.getProperty("file.separator") + programName + ".log";
		   }
	   }
	   return pathToLogFile;
   }
}
