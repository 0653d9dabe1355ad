package com.calvovia.ufm.handlers;

import com.calvovia.ufm.UFM;
import com.calvovia.ufm.objects.UFMException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.ReadableByteChannel;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CharsetEncoder;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;

/**
 * This is a class of utility methods to perform file based operations.
 * 
 */
public class IO
{
    /**
     * Private constructor: the class only holds static helpers and is never instantiated.
     */
    private IO() {}
    
    /**
     * This method reads a file into a byte array.
     * 
     * 
     * @param filePath The string containing the full path and filename.
     * 
     * @return Returns a byte array containing the file data.
     * 
     * @throws UFMException throws if an IO exception occurs
     *
     **/
	public static byte[] readFile(String filePath) 
        throws UFMException
	{
	    RandomAccessFile  srcFile = null;
	    FileChannel       srcChannel = null;
	    FileLock          srcLock = null;
	    boolean			  haveError = false;
	    byte[]			  buf = null;
	    
		try
		{
			// Mode "r" needs the file to exist. A missing file raises FileNotFoundException, which
			// is logged and rethrown as UFMException.
			srcFile = new RandomAccessFile(filePath, "r"); //read file 
			long fileLength = srcFile.length();
		
			if (UFM.useFileLocking)
			{
				srcChannel = srcFile.getChannel();
				// Shared lock over the whole current length, so other readers can still read.
				// tryLock returns null at once instead of waiting when another process holds a
				// conflicting lock.
				srcLock = srcChannel.tryLock(0, fileLength, true);
			}
			
			// Reads when locking is off, or when it is on and the lock was granted. Otherwise buf
			// stays null.
			if ((srcLock != null && UFM.useFileLocking) || (!UFM.useFileLocking))
			{
				// The array is sized from the length taken before locking. A file that grows
				// afterwards is read only up to that length.
				buf = new byte[(int)fileLength];
				
				srcFile.read(buf);
				
				UFM.logger.info("Read completed.");
			}
			else
			{
				UFM.logger.fatal("IO.readFile cannot acquire lock for file: " + filePath);
				UFM.globalErrorText = "IO.readFile cannot acquire lock for file: " + filePath;
				haveError = true;
			}
		}
		catch(FileNotFoundException ex)
        {
			UFM.logger.fatal("FileNotFoundException: " + ex.getLocalizedMessage());
			UFM.globalErrorText = ex.getLocalizedMessage();
			haveError = true;
        }
        catch (IOException ex)
        {
        	UFM.logger.fatal("IOException: " + ex.getLocalizedMessage());
        	UFM.globalErrorText = ex.getLocalizedMessage();
			haveError = true;
        }
        catch (Exception ex)
        {
        	UFM.logger.fatal("Exception: " + ex.getLocalizedMessage());
        	UFM.globalErrorText = ex.getLocalizedMessage();
			haveError = true;
        }
        finally
        {
        	try
			{
        		if (srcLock != null)
        		{
        			srcLock.release();
        		}
        	}
        	catch(IOException ex)
            {
        		UFM.logger.fatal("IOException: " + ex.getLocalizedMessage());
        		haveError = true;
            }
			
        	try
			{
        		if (srcChannel != null)
        		{
        			srcChannel.close();
        		}
        	}
        	catch(IOException ex)
            {
        		UFM.logger.fatal("IOException: " + ex.getLocalizedMessage());
        		haveError = true;
            }
        	try
			{
        		if (srcFile != null)
        		{
        			srcFile.close();
        		}
        	}
        	catch(IOException ex)
            {
        		UFM.logger.fatal("IOException: " + ex.getLocalizedMessage());
        		haveError = true;
            }
        	
        	// Any error seen in the body or during cleanup becomes one UFMException. The detail is
        	// only in the log and UFM.globalErrorText.
        	if (haveError)
			{
        		throw new UFMException("IO.readFile had an error. Please check log for more details.");
			}
        }
		
		return buf;
	}
    
    /**
     * This method writes a byte array to a file.
     * 
     * @param filePath The full path and filename of the file to be written.
     * @param buf    A byte array containing the file data to be written.
     * @param append Flag to indicate if the file should be newly created or appended to.
     *               true indicates the file should be appended to.
     *               false indicates the file should be newly created.
     * 
     * @throws UFMException throws if an IO exception occurs
     *
     **/
    public static void writeFile(String filePath, byte[] buf, boolean append) 
        throws UFMException
    {
        RandomAccessFile  tgtFile = null;
        FileChannel		  tgtChannel = null;
        FileLock		  tgtLock = null;
		boolean			  haveError = false;
        
        // Mode "rw" does not truncate an existing file. Without this delete, writing fewer bytes
        // than the old file holds would leave its old tail in place.
        if ((append == false) && (new File(filePath).exists()))
		{
			// deleteFile throws UFMException when it cannot delete. That happens before the try,
			// so it reaches the caller directly and nothing is opened.
			deleteFile(filePath);
		} 
		
        try
        {
        	tgtFile = new RandomAccessFile(filePath, "rw"); //write file 
            
        	if (UFM.useFileLocking)
			{
        		tgtChannel = tgtFile.getChannel();
        		// Exclusive lock over the whole file. It returns null without blocking if another
        		// holder exists.
        		tgtLock = tgtChannel.tryLock();
			}
			
			if ((tgtLock != null && UFM.useFileLocking) || (!UFM.useFileLocking))
			{
				if (append == true)
				{
					// Seeking to the current length makes the write land after the existing bytes.
					// Without it, "rw" starts at offset 0 and would overwrite.
					tgtFile.seek(tgtFile.length()); // Position at end of file so can append.
				}
                
				tgtFile.write(buf);
				
				UFM.logger.info("Successfully completed write to file: " + filePath);
			}
			else
			{
				UFM.logger.fatal("IO.writeFile cannot acquire lock for file: " + filePath);
				UFM.globalErrorText = "IO.writeFile cannot acquire lock for file: " + filePath;
				haveError = true;
			}
        }
        catch(FileNotFoundException ex)
        {
        	UFM.logger.fatal("FileNotFoundException: " + ex.getLocalizedMessage());
        	UFM.globalErrorText = ex.getLocalizedMessage();
			haveError = true;
        }
        catch (IOException ex)
        {
        	UFM.logger.fatal("IOException: " + ex.getLocalizedMessage());
        	UFM.globalErrorText = ex.getLocalizedMessage();
			haveError = true;
        }
        catch (Exception ex)
        {
        	UFM.logger.fatal("Exception: " + ex.getLocalizedMessage());
        	UFM.globalErrorText = ex.getLocalizedMessage();
			haveError = true;
        }
        finally
        {
        	try
			{
        		if (tgtLock != null)
        		{
        			tgtLock.release();
        		}
        	}
        	catch(IOException ex)
            {
        		UFM.logger.fatal("IOException: " + ex.getLocalizedMessage());
        		haveError = true;
            }
        	
        	try
			{
        		if (tgtChannel != null)
        		{
        			tgtChannel.close();
        		}
        	}
        	catch(IOException ex)
            {
        		UFM.logger.fatal("IOException: " + ex.getLocalizedMessage());
        		haveError = true;
            }
        	
        	try
			{
        		if (tgtFile != null)
        		{
        			tgtFile.close();
        		}
        	}
        	catch(IOException ex)
            {
        		UFM.logger.fatal("IOException: " + ex.getLocalizedMessage());
        		haveError = true;
            }
        	
        	if (haveError)
			{
        		throw new UFMException("IO.writeFile had an error. Please check log for more details.");
			}
        }
    }
    
    /**
     * This method appends the contents of the sourcePath file to the targetPath file.
     * 
     * @param sourcePath The file whose contents are appended to targetPath.
     * @param targetPath The file which the contents of sourcePath are appended to.
     * 
     * @throws UFMException throws if an IO exception occurs
     *
     **/
	public static void appendFile(String sourcePath, String targetPath)
	    throws UFMException
	{
		FileInputStream srcStream = null;
		FileChannel srcChannel = null;
		FileOutputStream tgtStream = null;
		FileChannel tgtChannel = null;
        FileLock srcLock = null;
        FileLock tgtLock = null;
        boolean	 haveError = false;
 
        try
        {
			srcStream = new FileInputStream(sourcePath);
			
			srcChannel = srcStream.getChannel();
			// Source size is taken once. Only these bytes are appended even if the source grows
			// during the call.
			long srcFileSize = srcChannel.size();
			
			if (UFM.useFileLocking)
			{
				// Shared lock on the source, exclusive lock on the target.
				srcLock = srcChannel.tryLock(0, srcFileSize, true);
			}
			
			tgtStream = new FileOutputStream(targetPath, true); //append to file 
			
			tgtChannel = tgtStream.getChannel();
			
			if (UFM.useFileLocking)
			{
				tgtLock = tgtChannel.tryLock();
			}
			
			// Target size is read after opening, so the transfer writes at the current end.
			// Example: target 300 bytes and source 120 bytes gives bytes 300 to 419.
			long tgtFileSize = tgtChannel.size();
			// Both locks are needed when locking is on. If either is null nothing is copied and no
			// exception is thrown.
			if ((tgtLock != null && srcLock != null && UFM.useFileLocking) || (!UFM.useFileLocking))
			{
				tgtChannel.transferFrom(srcChannel, tgtFileSize, srcFileSize);
				
				UFM.logger.info("Successfully appended file: " + sourcePath + " to " + targetPath);
			}
			else
			{
				String errorStr;
				// When both locks are missing, only the target is named in the message.
				if (tgtLock == null)
				{
					errorStr = "IO.appendFile cannot acquire lock for file: " + targetPath;
				}
				else
				{
					errorStr = "IO.appendFile cannot acquire lock for file: " + sourcePath;
				}
				UFM.logger.fatal(errorStr);
				UFM.globalErrorText = errorStr;
				haveError = true;
			}
        }
        catch(FileNotFoundException ex)
        {
        	UFM.logger.fatal("FileNotFoundException: " + ex.getLocalizedMessage());
        	UFM.globalErrorText = ex.getLocalizedMessage();
			haveError = true;
        }
        catch (IOException ex)
        {
        	UFM.logger.fatal("IOException: " + ex.getLocalizedMessage());
        	UFM.globalErrorText = ex.getLocalizedMessage();
			haveError = true;
        }
        catch (Exception ex)
        {
        	UFM.logger.fatal("Exception: " + ex.getLocalizedMessage());
        	UFM.globalErrorText = ex.getLocalizedMessage();
			haveError = true;
        }
        finally
        {
        	try
			{
        		if (tgtLock != null)
        		{
        			tgtLock.release();
        		}
        	}
        	catch(IOException ex)
            {
        		UFM.logger.fatal("IOException: " + ex.getLocalizedMessage());
        		haveError = true;
            }
			
			try
			{
	    		if (srcLock != null)
	    		{
	    			srcLock.release();
	    		}
			}
	    	catch(IOException ex)
	        {
	    		UFM.logger.fatal("IOException: " + ex.getLocalizedMessage());
	    		haveError = true;
	        }
        	
        	try
			{
        		if (srcChannel != null)
        		{
        			srcChannel.close();
        		}
        	}
        	catch(IOException ex)
            {
        		UFM.logger.fatal("IOException: " + ex.getLocalizedMessage());
        		haveError = true;
            }
        	
        	try
			{
        		if (tgtChannel != null)
        		{
        			tgtChannel.close();
        		}
        	}
        	catch(IOException ex)
        	{
        		UFM.logger.fatal("IOException: " + ex.getLocalizedMessage());
        		haveError = true;
        	}
        	
        	try
			{
        		if (srcStream != null)
        		{
        			srcStream.close();
        		}
        	}
        	catch(IOException ex)
        	{
        		UFM.logger.fatal("IOException: " + ex.getLocalizedMessage());
        		haveError = true;
        	}
        	
        	try
			{
        		if (tgtStream != null)
        		{
        			tgtStream.close();
        		}
        	}
            catch(IOException ex)
            {
            	UFM.logger.fatal("IOException: " + ex.getLocalizedMessage());
            	haveError = true;
            }
        	
        	if (haveError)
			{
        		throw new UFMException("IO.appendFile had an error. Please check log for more details.");
			}
        }
    }
    
    /**
     * This method copies the contents of the sourcePath file to the targetPath file.
     * 
     * @param sourcePath The source (from) file.
     * @param targetPath The target (to) file.
     * 
     * @throws UFMException throws if an IO exception occurs
     *
     **/
	public static void copyFile(String sourcePath, String targetPath)
	    throws UFMException
	{
		FileInputStream srcStream = null;
		FileChannel srcChannel = null;
		FileOutputStream tgtStream = null;
		FileChannel tgtChannel = null;
		FileLock srcLock = null;
        FileLock tgtLock = null;
        boolean	 haveError = false;
        
        try
        {
			srcStream = new FileInputStream(sourcePath);
			srcChannel = srcStream.getChannel();
			long srcFileSize = srcChannel.size();
			
			if (UFM.useFileLocking)
			{
				srcLock = srcChannel.tryLock(0, srcFileSize, true);
			}
				
			// Opened for append, so targetPath is created but not truncated before its lock is held.
			tgtStream = new FileOutputStream(targetPath, true);
			tgtChannel = tgtStream.getChannel();
			
			if (UFM.useFileLocking)
			{
				tgtLock = tgtChannel.tryLock();
			}

			if ((tgtLock != null && srcLock != null && UFM.useFileLocking) || (!UFM.useFileLocking))
			{
				// Truncates the target, then copies from position 0 using the source size at this
				// moment.
				tgtChannel.truncate(0);
				tgtChannel.transferFrom(srcChannel, 0, srcChannel.size());
				
				UFM.logger.info("Successfully copied file: " + sourcePath + " to " + targetPath);
			}
			else
			{
				String errorStr;
				if (tgtLock == null)
				{
					errorStr = "IO.copyFile cannot acquire lock for file: " + targetPath;
				}
				else
				{
					errorStr = "IO.copyFile cannot acquire lock for file: " + sourcePath;
				}
				UFM.logger.fatal(errorStr);
				UFM.globalErrorText = errorStr;
				haveError = true;
			}
        }
        catch(FileNotFoundException ex)
        {
        	UFM.logger.fatal("FileNotFoundException: " + ex.getLocalizedMessage());
			UFM.globalErrorText = ex.getLocalizedMessage();
			haveError = true;
        }
        catch(IOException ex)
        {
            UFM.logger.fatal("IOException: " + ex.getLocalizedMessage());
            UFM.globalErrorText = ex.getLocalizedMessage();
			haveError = true;
        }
        catch (Exception ex)
        {
        	UFM.logger.fatal("Exception: " + ex.getLocalizedMessage());
        	UFM.globalErrorText = ex.getLocalizedMessage();
			haveError = true;
        }
        finally
        {
        	try
			{
        		if (tgtLock != null)
        		{
        			tgtLock.release();
        		}
        	}
        	catch(IOException ex)
            {
        		UFM.logger.fatal("IOException: " + ex.getLocalizedMessage());
        		haveError = true;
            }
			
			try
			{
	    		if (srcLock != null)
	    		{
	    			srcLock.release();
	    		}
			}
	    	catch(IOException ex)
	        {
	    		UFM.logger.fatal("IOException: " + ex.getLocalizedMessage());
	    		haveError = true;
	        }
        	
        	try
			{
        		if (srcChannel != null)
        		{
        			srcChannel.close();
        		}
        	}
        	catch(IOException ex)
            {
        		UFM.logger.fatal("IOException: " + ex.getLocalizedMessage());
        		haveError = true;
            }
        	
        	try
			{
        		if (tgtChannel != null)
        		{
        			tgtChannel.close();
        		}
        	}
        	catch(IOException ex)
        	{
        		UFM.logger.fatal("IOException: " + ex.getLocalizedMessage());
        		haveError = true;
        	}
        	
        	try
			{
        		if (srcStream != null)
        		{
        			srcStream.close();
        		}
        	}
        	catch(IOException ex)
        	{
        		UFM.logger.fatal("IOException: " + ex.getLocalizedMessage());
        		haveError = true;
        	}
        	
        	try
			{
        		if (tgtStream != null)
        		{
        			tgtStream.close();
        		}
        	}
            catch(IOException ex)
            {
            	UFM.logger.fatal("IOException: " + ex.getLocalizedMessage());
            	haveError = true;
            }
        	
        	if (haveError)
			{
        		throw new UFMException("IO.copyFile had an error. Please check log for more details.");
			}
        }
    }
	
	/**
     * This method copies the contents of the file located at the specified URL to
     * targetPath on the local system.
     * 
     * @param fromURL The source (from) URL.
     * @param targetPath The target (to) file.
     * 
     * @throws UFMException throws if an IO exception occurs
     *
     **/
	public static void copyFileFromURL(String fromURL, String targetPath)
	    throws UFMException
	{
		FileOutputStream tgtStream = null;
		FileChannel tgtChannel = null;
		FileLock tgtLock = null;
        boolean	 haveError = false;
        
        try
        {
			// Opened for append, so targetPath is not truncated before its lock is held.
			tgtStream = new FileOutputStream(targetPath, true);
			tgtChannel = tgtStream.getChannel();
			
			if (UFM.useFileLocking)
			{
				tgtLock = tgtChannel.tryLock();
			}

			if ((tgtLock != null && UFM.useFileLocking) || (!UFM.useFileLocking))
			{
				tgtChannel.truncate(0);
				// A malformed URL throws MalformedURLException, an IOException, which is caught
				// below.
				URL url = new URL(fromURL);
				// transferFrom moves everything up to the end of the URL stream, which is closed
				// afterwards.
				try (ReadableByteChannel urlChannel = Channels.newChannel(url.openStream()))
				{
					tgtChannel.transferFrom(urlChannel, 0, Long.MAX_VALUE);
				}
				
				UFM.logger.info("Successfully copied file: " + fromURL + " to " + targetPath);
			}
			else
			{
				String errorStr;
				errorStr = "IO.copyFileFromURL cannot acquire lock for file: " + targetPath;
				UFM.logger.fatal(errorStr);
				UFM.globalErrorText = errorStr;
				haveError = true;
			}
        }
        catch(FileNotFoundException ex)
        {
        	UFM.logger.fatal("FileNotFoundException: " + ex.getLocalizedMessage());
			UFM.globalErrorText = ex.getLocalizedMessage();
			haveError = true;
        }
        catch(IOException ex)
        {
            UFM.logger.fatal("IOException: " + ex.getLocalizedMessage());
            UFM.globalErrorText = ex.getLocalizedMessage();
			haveError = true;
        }
        catch (Exception ex)
        {
        	UFM.logger.fatal("Exception: " + ex.getLocalizedMessage());
        	UFM.globalErrorText = ex.getLocalizedMessage();
			haveError = true;
        }
        finally
        {
        	try
			{
        		if (tgtLock != null)
        		{
        			tgtLock.release();
        		}
        	}
        	catch(IOException ex)
            {
        		UFM.logger.fatal("IOException: " + ex.getLocalizedMessage());
        		haveError = true;
            }
        	
        	try
			{
        		if (tgtChannel != null)
        		{
        			tgtChannel.close();
        		}
        	}
        	catch(IOException ex)
        	{
        		UFM.logger.fatal("IOException: " + ex.getLocalizedMessage());
        		haveError = true;
        	}
        	
        	try
			{
        		if (tgtStream != null)
        		{
        			tgtStream.close();
        		}
        	}
            catch(IOException ex)
            {
            	UFM.logger.fatal("IOException: " + ex.getLocalizedMessage());
            	haveError = true;
            }
        	
        	if (haveError)
			{
        		throw new UFMException("IO.copyFileFromURL had an error. Please check log for more details.");
			}
        }
    }

	/**
     * This method merges the string file array into the destTarget file.  The files
     * are merged in the order given in the array.
     *
     * @param fileNames Array of source files to be merged.
     * @param destTarget Target file to merge into.
     * 
     * @throws UFMException throws if an IO exception occurs
     *
     **/
	public static void mergeFiles(String[] fileNames, String destTarget)
	    throws UFMException
	{
        FileInputStream fis = null;
        FileOutputStream fos = null;
        FileChannel out = null;
        FileChannel in = null;
        FileLock srcLock = null;
        FileLock tgtLock = null;
        boolean	 haveError = false;
        long offset = 0;
        
        try
        {
            // destTarget is truncated once its lock is held, so the merge always starts from an
            // empty file.
            fos = new FileOutputStream(destTarget, true);
            out = fos.getChannel();
           
            if (UFM.useFileLocking)
			{
            	tgtLock = out.tryLock();
			}
         
            if ((tgtLock != null && UFM.useFileLocking) || (!UFM.useFileLocking))
			{
            	out.truncate(0);
	            // A source whose lock is refused ends the merge with a logged message and an
	            // exception.
	            for (int i=0; i<fileNames.length; i++) 
	            {
	                // A missing source throws FileNotFoundException out of the loop. Files already
	                // merged stay in destTarget.
	                fis = new FileInputStream(fileNames[i]);
	                in = fis.getChannel();
	                long size = in.size();
	                
	    			if (UFM.useFileLocking)
	    			{
	    				srcLock = in.tryLock(0, size, true);
	    			}
	    			
	    			if ((srcLock != null && UFM.useFileLocking) || (!UFM.useFileLocking))
					{
	    				// offset is the running total of bytes written. Example: sizes 100 and 50
	    				// put the second file at offset 100 and end at 150.
	    				out.transferFrom(in, offset, size);
	    				offset += size;
	    			
	                    // Each source's lock and streams are closed inside the loop, because the
	                    // finally block only tracks the last values of fis and in.
	                    try
	                    {
	                        if (srcLock != null)
	                        {
	                    		srcLock.release();
	                        }
	                    }
	                    catch(IOException ex)
	                    {
	                    	UFM.logger.fatal("IOException: " + ex.getLocalizedMessage());
	                    	haveError = true;
	                    }
	                    
	                    try
	                    {
	                        if (in != null)
	                        {
	                    		in.close();
	                        }
	                    }
	                    catch(IOException ex)
	                    {
	                    	UFM.logger.fatal("IOException: " + ex.getLocalizedMessage());
	                    	haveError = true;
	                    }
	                    
	                    try
	                    {
	                        if (fis != null)
	                        {
	                    		fis.close();
	                        }
	                    }
	                    catch(IOException ex)
	                    {
	                    	UFM.logger.fatal("IOException: " + ex.getLocalizedMessage());
	                    	haveError = true;
	                    }
					}
	    			else
					{
	    				String errorStr;
	    				errorStr = "IO.mergeFiles cannot acquire lock for file: " + fileNames[i];
	    				
	    				UFM.logger.fatal(errorStr);
	    				UFM.globalErrorText = errorStr;
	    				haveError = true;
	    				break;
					}
	            }
			}
			else
			{
				String errorStr;
				errorStr = "IO.mergeFiles cannot acquire lock for file: " + destTarget;
				UFM.logger.fatal(errorStr);
				UFM.globalErrorText = errorStr;
				haveError = true;
			}
        }
        catch(FileNotFoundException ex)
        {
        	UFM.logger.fatal("FileNotFoundException: " + ex.getLocalizedMessage());
        	UFM.globalErrorText = ex.getLocalizedMessage();
			haveError = true;
        }
        catch (IOException ex)
        {
        	UFM.logger.fatal("IOException: " + ex.getLocalizedMessage());
        	UFM.globalErrorText = ex.getLocalizedMessage();
			haveError = true;
        }
        catch (Exception ex)
        {
        	UFM.logger.fatal("Exception: " + ex.getLocalizedMessage());
        	UFM.globalErrorText = ex.getLocalizedMessage();
			haveError = true;
        }
        finally
        {
        	try
            {
                if (tgtLock != null)
                {
            		tgtLock.release();
                }
            }
            catch(IOException ex)
            {
            	UFM.logger.fatal("IOException: " + ex.getLocalizedMessage());
            	haveError = true;
            }
            
        	try
            {
                if (out != null)
                {
                	out.close();
                }
            }
            catch(IOException ex)
            {
            	UFM.logger.fatal("IOException: " + ex.getLocalizedMessage());
            	haveError = true;
            }
            
            try
            {
                if (fos != null)
                {
            		fos.close();
                }
            }
            catch(IOException ex)
            {
            	UFM.logger.fatal("IOException: " + ex.getLocalizedMessage());
            	haveError = true;
            }
            
            // The source of a merge that stopped early is still open; closing it again is harmless.
            try
            {
                if (fis != null)
                {
            		fis.close();
                }
            }
            catch(IOException ex)
            {
            	UFM.logger.fatal("IOException: " + ex.getLocalizedMessage());
            	haveError = true;
            }
        	
        	if (haveError)
			{
        		throw new UFMException("IO.mergeFiles had an error. Please check log for more details.");
			}
        }
    }
	
	/**
     * This method deletes the specified file.
     * 
     * @param filePath Name of the file to be deleted.
     * 
     * @return Returns true if delete is successful.
     * 
     * @throws UFMException throws if the file cannot be deleted
     *
     **/
    public static boolean deleteFile(String filePath)
        throws UFMException
    {
        // File.delete reports failure only through its return value, so the cause is not known
        // here.
        if (new File(filePath).delete())
        {
			UFM.logger.info("Successfully deleted file: " + filePath);
        	
        	return true;
        }
        else
        {
        	String errorStr = "Error: Cannot delete file: " + filePath;
			
			UFM.logger.fatal(errorStr);
			UFM.globalErrorText = errorStr;
			
    		throw new UFMException("IO.deleteFile had an error. Please check log for more details.");
        }
    }
    
    /**
     * This method deletes the specified directory and all files and 
     * sub-directories under the specified directory.  It fails 
     * if a file or subdirectory cannot be deleted.
     * 
     * @param dir Name of the directory to be deleted.
     * 
     * @return Returns true if delete is successful and false if not.
     *
     **/
    public static boolean deleteDir(File dir)
    {
        if (dir.isDirectory()) 
        {
            // list() returns null if the directory cannot be read. The loop is then skipped and
            // the final delete is tried on the directory itself.
            String[] children = dir.list();
        	if (children != null)
        	{
	            for (int i=0; i<children.length; i++) 
	            {
	                if (!deleteDir(new File(dir, children[i])))
	                {
	                    return false;
	                }
	            }
        	}
        }
    
        // The directory is now empty so delete it
        return dir.delete();
    }

     /**
     * This method touches the file.  If the file does not exist,
     * it will be created as a zero byte file.  If the file does
     * exist, the last updated timestamp will be reset to the
     * current date/time.
     * 
     * @param filePath Name of the file to be touched.
     * 
     * @return Returns true if touch is successful and false if not.
     * 
     * @throws UFMException throws if an IO exception occurs
     *
     **/
    public static boolean touchFile(String filePath)
        throws UFMException
    {
		boolean successful = false;
		
		File file = new File(filePath);

		if (file.exists())
		{
			// The log line below is written even when setLastModified returns false.
			successful = file.setLastModified(new Date().getTime());
			
			UFM.logger.info("Successfully touched file: " + filePath);
		}
		else
		{
			try
	        {
				// createNewFile returns false if the file appeared between the exists check and
				// this call.
				successful = file.createNewFile();
				
				UFM.logger.info("Successfully touched (created) file: " + filePath);
	        } 
	        catch (IOException ex)
	        {
	        	String errorStr = "Error: Cannot touch (create) file: " + filePath + " : " + ex.getLocalizedMessage();
				
				UFM.logger.fatal(errorStr);
			
	    		throw new UFMException("IO.touchFile had an error. Please check log for more details.");
	        }			
		}
		
        return successful;
    }
    
    /**
     * This method moves the file specified by sourcePath to the path specified 
     * by newPath using newFileName, or the file name of sourcePath if newFileName is null.
     *
     * @param sourcePath The source (from) file.
     * @param newPath The target (to) path.
     * @param newFileName The new name of the archived file
     * 
     * @throws UFMException throws if an IO exception occurs
     *
     **/
    public static void archiveFile(String sourcePath, String newPath, String newFileName)
        throws UFMException
    {
    	// The name is split on File.separator only. A path using another separator is kept whole.
    	String fileName = getFileName(sourcePath);
    	String targetPath = null; 
    	if (newFileName != null)
    	{
    		// If newPath is null, apendFileToPath returns the bare name, which is then relative to
    		// the working directory.
    		targetPath = apendFileToPath(newPath, newFileName);
    	}
    	else
    	{
    		targetPath = apendFileToPath(newPath, fileName);
    	}
        
    	try
		{
			copyFile(sourcePath, targetPath);
    	}
    	catch (UFMException ex)
		{
    		// The new exception carries only the message text, not the original exception as its
    		// cause.
    		throw new UFMException(ex.getLocalizedMessage());
    	}
    	
    	deleteFile(sourcePath);
    }

    /**
     * This code splits a file into a number of smaller files.  The size of the 
     * smaller files is specified by maxCount. This is measured in bytes. 
     * The file names will follow the format of filename_0001, filename_0002, ..., 
     * filename_n. 
     * 
     * @param filePath The name of the file that is to be split.
     * @param newFilePath The path where the smaller files will be created.
     * @param maxCount The size of each file in bytes.
     * @param newFileName The file prefix of the smaller files.
     * @param newFileNameExt The file extension of the smaller files.
     * @return Returns how many files were created from the split.
     * 
     * @throws UFMException If the file is not found, an IO error occurs reading or writing 
     * the file, and end of the file is encountered unexpectedly.
     */
    public static int splitByBytes(String filePath, String newFilePath, long maxCount, String newFileName, String newFileNameExt)
	    throws UFMException
	{
	    // The pattern "0000" zero-pads the part number to four digits, so part 1 is _0001. Parts
	    // beyond 9999 simply get more digits.
	    DecimalFormat myFormatter = new DecimalFormat("0000");
	    RandomAccessFile src = null;
	    FileChannel		 srcChannel = null;
	    FileLock		 srcLock = null;
	    RandomAccessFile out = null;
	    FileChannel		 dstChannel = null;
	    FileLock		 dstLock = null;
	    boolean			 haveError = false;
	    long 			 count = maxCount;
	    long 			 totalBytesRead = 0;
	    int 			 numberOfSplitFiles = 0;
	    byte[] 			 buf = null;
	    
        try 
        {
        	src = new RandomAccessFile(filePath, "r"); //read file 
			long fileLength = src.length();
			
			srcChannel = src.getChannel();
			// Locks are always taken here, whatever UFM.useFileLocking is set to.
			srcLock = srcChannel.tryLock(0, fileLength, true);
			
			long srcFileSize = src.length();
			String newFile;
			if (newFilePath != null)
			{
				newFile = apendFileToPath(newFilePath, newFileName + "_" + myFormatter.format(numberOfSplitFiles+1));
			}
			else
			{
				newFile = newFileName + "_" + myFormatter.format(numberOfSplitFiles+1);
			}
			if (newFileNameExt != null)
			{
				newFile = newFile + "." + newFileNameExt;
			}
			// The first part is opened before the loop, so the count starts at 1 even if no data
			// follows.
			out = new RandomAccessFile(newFile, "rw"); //write file 
        	
        	dstChannel = out.getChannel();
			dstLock = dstChannel.tryLock();
			
			numberOfSplitFiles++;
			
			if (dstLock != null && srcLock != null) 
			{
				out.setLength(0);
	            while (true) 
	            {
	                // The clamp keeps count within what is left, so the final part holds only the
	                // remainder.
	                if (count > srcFileSize) 
	                {
	                    count = srcFileSize;
	                }
	                if ((totalBytesRead + count) > srcFileSize)
	                {
	                	count = srcFileSize - totalBytesRead;
	                }
	                
	                buf = new byte[(int)count];
	                // read may return fewer bytes than asked. The full buffer is written and the
	                // total still grows by count.
	                src.read(buf);
	                
	                out.write(buf);
	                buf = null;
	                totalBytesRead = totalBytesRead + count;
	                
	                if (totalBytesRead >= srcFileSize) 
	                {
	                	
	                    break;
	                }
	                else
	                {
                    	// The current part's lock, channel and file are closed before the next
                    	// part is opened, because out and dstChannel are reassigned.
                    	try
                        {
	                		//clean up current output file
	                        if (dstLock != null)
	                        {
	                        	dstLock.release();
	                        }
                        }
                        catch (IOException ex)
                        {
			                String message = "IOException: dstLock: " + ex.getLocalizedMessage();
							UFM.logger.fatal(message);
                        }
                        
                    	try
                        {
	                        if (dstChannel != null)
	                        {
	                    		dstChannel.close();
	                        }
                        }
                        catch(IOException ex)
                        {
	                        String message = "IOException: dstChannel: " + ex.getLocalizedMessage();
							UFM.logger.fatal(message);
                        }
                        
                    	try
                        {
	                        if (out != null)
	                        {
	                    		out.close();
	                        }
                        }
                        catch(IOException ex)
                        {
	                		String message = "IOException: out:" + ex.getLocalizedMessage();
							UFM.logger.fatal(message);
                        }
	                    
	                    //start next output file
						if (newFilePath != null)
						{
							newFile = apendFileToPath(newFilePath, newFileName + "_" + myFormatter.format(numberOfSplitFiles+1));
						}
						else
						{
							newFile = newFileName + "_" + myFormatter.format(numberOfSplitFiles+1);
						}
						if (newFileNameExt != null)
						{
							newFile = newFile + "." + newFileNameExt;
						}
	                    out = new RandomAccessFile(newFile, "rw"); //write file 
                    	
                    	dstChannel = out.getChannel();
						// Locks on later parts are not checked. A null lock here does not stop
						// writing.
						dstLock = dstChannel.tryLock();
						out.setLength(0);
						
						numberOfSplitFiles++;
                	}
	            }
	            
	            UFM.logger.info("Successfully split file: " + filePath + " into " + numberOfSplitFiles + " files.");
	            
			}
			else
			{
				String errorStr;
				errorStr = "splitByLine cannot acquire lock for file: ";
				if (dstLock == null)
				{
					errorStr += newFile;
				}
				else
				{
					errorStr += filePath;
				}
				
				UFM.logger.fatal(errorStr);
				UFM.globalErrorText = errorStr;
				haveError = true;
			}
	    } 
        catch(FileNotFoundException ex)
        {
        	UFM.logger.fatal("FileNotFoundException: " + ex.getLocalizedMessage());
        	UFM.globalErrorText = ex.getLocalizedMessage();
			haveError = true;
        }
        catch (IOException ex)
        {
        	UFM.logger.fatal("IOException: " + ex.getLocalizedMessage());
        	UFM.globalErrorText = ex.getLocalizedMessage();
			haveError = true;
        }
        catch (Exception ex)
        {
        	UFM.logger.fatal("Exception: " + ex.getLocalizedMessage());
        	UFM.globalErrorText = ex.getLocalizedMessage();
			haveError = true;
        }
        finally
        {
        	try
            {
                if (srcLock != null)
                {
            		srcLock.release();
                }
            }
            catch(IOException ex)
            {
            	UFM.logger.fatal("IOException: " + ex.getLocalizedMessage());
            	haveError = true;
            }
            
        	try
            {
                if (srcChannel != null)
                {
            		srcChannel.close();
                }
            }
            catch(IOException ex)
            {
            	UFM.logger.fatal("IOException: " + ex.getLocalizedMessage());
            	haveError = true;
            }
            
           	try
            {
                if (src != null)
                {
                	src.close();
                }
            }
            catch(IOException ex)
            {
            	UFM.logger.fatal("IOException: " + ex.getLocalizedMessage());
            	haveError = true;
            }
           
           	try
            {
                if (dstLock != null)
                {
            		dstLock.release();
                }
            }
            catch(IOException ex)
            {
            	UFM.logger.fatal("IOException: " + ex.getLocalizedMessage());
            	haveError = true;
            }
            
        	try
            {
                if (dstChannel != null)
                {
            		dstChannel.close();
                }
            }
            catch(IOException ex)
            {
            	UFM.logger.fatal("IOException: " + ex.getLocalizedMessage());
            	haveError = true;
            }
            
           	try
            {
                if (out != null)
                {
                	out.close();
                }
            }
            catch(IOException ex)
            {
            	UFM.logger.fatal("IOException: " + ex.getLocalizedMessage());
            	haveError = true;
            }    
        	
        	if (haveError)
			{
        		throw new UFMException("IO.unique had an error. Please check log for more details.");
			}
        }
        
        return numberOfSplitFiles;
    }

    /**
     * This code splits a file into a number of smaller files.  The size of the 
     * smaller files is specified by maxLines. This is measured in lines. 
     * The file names will follow the format of filename_0001, filename_0002, ..., 
     * filename_n. 
     * 
     * @param filePath The name of the file that is to be split.
     * @param newFilePath The path where the smaller files will be created.
     * @param maxLines The size of each file in lines.
     * @param newFileName The file prefix of the smaller files.
     * @param newFileNameExt The file extension of the smaller files.
     * @return Returns how many files were created from the split.
     * 
     * @throws UFMException If the file is not found, an IO error occurs reading or writing 
     * the file, and end of the file is encountered unexpectedly.
     */
    public static int splitByLines(String filePath, String newFilePath, long maxLines, String newFileName, String newFileNameExt)
	    throws UFMException
	{
		String line;
	    // Output lines end with the platform separator, whatever separator the source used.
	    String lineSep = System.getProperty("line.separator");
	    DecimalFormat myFormatter = new DecimalFormat("0000");
	    RandomAccessFile src = null;
	    FileChannel		 srcChannel = null;
	    FileLock		 srcLock = null;
	    RandomAccessFile dst = null;
	    FileChannel		 dstChannel = null;
	    FileLock		 dstLock = null;
	    boolean			 haveError = false;
	    long 			 linct = 0L;
	    int 			 numberOfSplitFiles = 0;
	    
        try 
        {
			src = new RandomAccessFile(filePath, "r"); //read file 
			long fileLength = src.length();
			
			srcChannel = src.getChannel();
			srcLock = srcChannel.tryLock(0, fileLength, true);
			
			String newFile;
			if (newFilePath != null)
			{
				newFile = apendFileToPath(newFilePath, newFileName + "_" + myFormatter.format(numberOfSplitFiles+1));
			}
			else
			{
				newFile = newFileName + "_" + myFormatter.format(numberOfSplitFiles+1);
			}
			if (newFileNameExt != null)
			{
				newFile = newFile + "." + newFileNameExt;
			}
			dst = new RandomAccessFile(newFile, "rw"); //write file 
        	
        	dstChannel = dst.getChannel();
			dstLock = dstChannel.tryLock();
			
			numberOfSplitFiles++;
			
			if (dstLock != null && srcLock != null) 
			{
				dst.setLength(0);
				// RandomAccessFile.readLine turns each byte into one char. Multi-byte encodings
				// are therefore not decoded.
				while((line = src.readLine()) != null)
	            {
	                // A new part is opened only when another line exists, so an exact multiple of
	                // maxLines never leaves a trailing empty part.
	                if (linct >= maxLines) 
	                {
	                    try
                        {
	                        if (dstLock != null)
	                        {
	                    		dstLock.release();
	                        }
                        }
                        catch (IOException ex)
                        {
			                String message = "IOException: dstLock: " + ex.getLocalizedMessage();
							UFM.logger.fatal(message);
                        }
                        
                    	try
                        {
	                        if (dstChannel != null)
	                        {
	                        	dstChannel.close();
	                        }
                        }
                        catch(IOException ex)
                        {
	                        String message = "IOException: dstChannel: " + ex.getLocalizedMessage();
							UFM.logger.fatal(message);
                        }
                        
                    	try
                        {
	                        if (dst != null)
	                        {
	                        	dst.close();
	                        }
                        }
                        catch(IOException ex)
                        {
	                		String message = "IOException: out:" + ex.getLocalizedMessage();
							UFM.logger.fatal(message);
                        }
	                    
	                    //start next output file
						if (newFilePath != null)
						{
							newFile = apendFileToPath(newFilePath, newFileName + "_" + myFormatter.format(numberOfSplitFiles+1));
						}
						else
						{
							newFile = newFileName + "_" + myFormatter.format(numberOfSplitFiles+1);
						}
						if (newFileNameExt != null)
						{
							newFile = newFile + "." + newFileNameExt;
						}
	                    numberOfSplitFiles++;
	                    dst = new RandomAccessFile(newFile, "rw"); //write file 
	                	
						dstChannel = dst.getChannel();
						dstLock = dstChannel.tryLock();						
						dst.setLength(0);
	
	                    // The counter is reset before the current line is written, so this line
	                    // becomes the first line of the new part.
	                    linct = 0;
	                }
	                // writeBytes writes only the low byte of each char, which reverses readLine's
	                // byte-to-char mapping.
	                dst.writeBytes(line);
	                dst.writeBytes(lineSep);
	                linct++;
	            }
	            
	            UFM.logger.info("Successfully split file: " + filePath + " into " + numberOfSplitFiles + " files.");
	            
			}
			else
			{
				String errorStr;
				errorStr = "splitByLine cannot acquire lock for file: ";
				if (dstLock == null)
				{
					errorStr += newFile;
				}
				else
				{
					errorStr += filePath;
				}
				
				UFM.logger.fatal(errorStr);
				UFM.globalErrorText = errorStr;
				haveError = true;
			}
	    } 
        catch(FileNotFoundException ex)
        {
        	UFM.logger.fatal("FileNotFoundException: " + ex.getLocalizedMessage());
			UFM.globalErrorText = ex.getLocalizedMessage();
			haveError = true;
        }
        catch (IOException ex)
        {
        	UFM.logger.fatal("IOException: " + ex.getLocalizedMessage());
        	UFM.globalErrorText = ex.getLocalizedMessage();
			haveError = true;
        }
        catch (Exception ex)
        {
        	UFM.logger.fatal("Exception: " + ex.getLocalizedMessage());
        	UFM.globalErrorText = ex.getLocalizedMessage();
			haveError = true;
        }
        finally
        {
        	try
            {
                if (srcLock != null)
                {
            		srcLock.release();
                }
            }
            catch(IOException ex)
            {
            	UFM.logger.fatal("IOException: " + ex.getLocalizedMessage());
            	haveError = true;
            }
            
        	try
            {
                if (srcChannel != null)
                {
            		srcChannel.close();
                }
            }
            catch(IOException ex)
            {
            	UFM.logger.fatal("IOException: " + ex.getLocalizedMessage());
            	haveError = true;
            }
            
           	try
            {
                if (src != null)
                {
                	src.close();
                }
            }
            catch(IOException ex)
            {
            	UFM.logger.fatal("IOException: " + ex.getLocalizedMessage());
            	haveError = true;
            }
           
           	try
            {
                if (dstLock != null)
                {
            		dstLock.release();
                }
            }
            catch(IOException ex)
            {
            	UFM.logger.fatal("IOException: " + ex.getLocalizedMessage());
            	haveError = true;
            }
            
        	try
            {
                if (dstChannel != null)
                {
            		dstChannel.close();
                }
            }
            catch(IOException ex)
            {
            	UFM.logger.fatal("IOException: " + ex.getLocalizedMessage());
            	haveError = true;
            }
            
           	try
            {
                if (dst != null)
                {
                	dst.close();
                }
            }
            catch(IOException ex)
            {
            	UFM.logger.fatal("IOException: " + ex.getLocalizedMessage());
            	haveError = true;
            }        
        	
        	if (haveError)
			{
        		throw new UFMException("IO.unique had an error. Please check log for more details.");
			}
        }
        
        return numberOfSplitFiles;
    }
    
    /**
     * This method copies the source file to the target file, dropping any line
     * that is the same as the line immediately before it.
     *
     * @param sourceFile
     * @param targetFile
     * 
     * @return Returns how many duplicate records were found.
     * 
     * @throws UFMException throws if an IO exception occurs
     */
	public static int unique(String sourceFile, String targetFile)
	    throws UFMException
	{
		String line;
	    String lineSep = System.getProperty("line.separator");
	    RandomAccessFile in = null;
	    FileChannel		 sourceChannel = null;
	    FileLock		 sourceLock = null;
	    RandomAccessFile dst = null;
	    FileChannel		 targetChannel = null;
	    FileLock		 targetLock = null;
	    boolean			 haveError = false;
	    // Starting with null means a leading empty line is written like any other first line.
	    String previous = null;
	    int dupCount = 0;
	    
        try
        {
        	in = new RandomAccessFile(sourceFile, "r"); //read file 
			
			long fileLength = in.length();
			
			sourceChannel = in.getChannel();
			sourceLock = sourceChannel.tryLock(0, fileLength, true);
			
        	// Mode "rw" does not truncate the target; it is truncated once its lock is held.
        	dst = new RandomAccessFile(targetFile, "rw"); //write file 
        	
			targetChannel = dst.getChannel();
			targetLock = targetChannel.tryLock();

            if (targetLock != null && sourceLock != null)
            {
            	dst.setLength(0);
	            while ((line = in.readLine()) != null)
	            {
	            	// The comparison is exact, with no trimming or case folding.
	            	if (!line.equals(previous))
					{
		                dst.writeBytes(line);
		                dst.writeBytes(lineSep);
		                previous = line;
	            	}
					else
					{
						dupCount++;
					}
	            }
            }
            else
            {
              	String errorStr = "IO.unique cannot acquire lock for file: ";
				if (targetLock == null)
				{
					errorStr += targetFile;
				}
				else
				{
					errorStr += sourceFile;
				}
				
				UFM.logger.fatal(errorStr);
				UFM.globalErrorText = errorStr;
				haveError = true;
            }
        }
        catch(FileNotFoundException ex)
        {
        	UFM.logger.fatal("FileNotFoundException: " + ex.getLocalizedMessage());
			UFM.globalErrorText = ex.getLocalizedMessage();
			haveError = true;
        }
        catch (IOException ex)
        {
        	UFM.logger.fatal("IOException: " + ex.getLocalizedMessage());
        	UFM.globalErrorText = ex.getLocalizedMessage();
			haveError = true;
        }
        catch (Exception ex)
        {
        	UFM.logger.fatal("Exception: " + ex.getLocalizedMessage());
        	UFM.globalErrorText = ex.getLocalizedMessage();
			haveError = true;
        }
        finally
        {
        	try
            {
                if (sourceLock != null)
                {
            		sourceLock.release();
                }
            }
            catch(IOException ex)
            {
            	UFM.logger.fatal("IOException: " + ex.getLocalizedMessage());
            	haveError = true;
            }
            
        	try
            {
                if (sourceChannel != null)
                {
            		sourceChannel.close();
                }
            }
            catch(IOException ex)
            {
            	UFM.logger.fatal("IOException: " + ex.getLocalizedMessage());
            	haveError = true;
            }
            
           	try
            {
                if (in != null)
                {
                	in.close();
                }
            }
            catch(IOException ex)
            {
            	UFM.logger.fatal("IOException: " + ex.getLocalizedMessage());
            	haveError = true;
            }
           
           	try
            {
                if (targetLock != null)
                {
            		targetLock.release();
                }
            }
            catch(IOException ex)
            {
            	UFM.logger.fatal("IOException: " + ex.getLocalizedMessage());
            	haveError = true;
            }
            
        	try
            {
                if (targetChannel != null)
                {
            		targetChannel.close();
                }
            }
            catch(IOException ex)
            {
            	UFM.logger.fatal("IOException: " + ex.getLocalizedMessage());
            	haveError = true;
            }
            
           	try
            {
                if (dst != null)
                {
                	dst.close();
                }
            }
            catch(IOException ex)
            {
            	UFM.logger.fatal("IOException: " + ex.getLocalizedMessage());
            	haveError = true;
            }
           
           	if (haveError)
			{
        		throw new UFMException("IO.unique had an error. Please check log for more details.");
			}
        }
                   
        return dupCount;
    } 
    
	/**
     * This method takes the removeListFile and removes those items from the sourceFile.
     *
     * @param sourceFile containing items that are to be removed.
     * @param removeListFile containing items to be removed from the sourceFile.
     * @param targetFile receives the items of sourceFile that are not in removeListFile.
     * 
     * @return Returns how many records were removed.
     * 
     * @throws UFMException throws if an IO exception occurs
     */
	public static int removeItems(String sourceFile, String removeListFile, String targetFile)
	    throws UFMException
	{
		String line;
	    String lineSep = System.getProperty("line.separator");
	    RandomAccessFile in = null;
	    FileChannel		 sourceChannel = null;
	    FileLock		 sourceLock = null;
	    RandomAccessFile rm = null;
	    FileChannel		 removeChannel = null;
	    FileLock		 removeLock = null;
	    RandomAccessFile dst = null;
	    FileChannel		 targetChannel = null;
	    FileLock		 targetLock = null;
	    boolean			 haveError = false;
	    int tossCount = 0;
	    String key = null;
	    String val = null;
        // Only the keys are used; "" is stored as a non-null marker so that get tells present from
        // absent.
        Hashtable ht = new Hashtable();

        try
        {
			rm = new RandomAccessFile(removeListFile, "r"); //read file 
			long fileLength = rm.length();
			
			removeChannel = rm.getChannel();
			removeLock = removeChannel.tryLock(0, fileLength, true);
			
    	    in = new RandomAccessFile(sourceFile, "r"); //read file 
			fileLength = in.length();
			
			sourceChannel = in.getChannel();
			sourceLock = sourceChannel.tryLock(0, fileLength, true);
			
        	// Mode "rw" does not truncate the target; it is truncated once its lock is held.
        	dst = new RandomAccessFile(targetFile, "rw"); //write file 
        	
			targetChannel = dst.getChannel();
			targetLock = targetChannel.tryLock();

			if (removeLock != null && targetLock != null && sourceLock != null)
			{
				dst.setLength(0);

	            while ((line = rm.readLine()) != null)
				{
	            	// Blank lines in the remove list are ignored, so they never match anything.
	            	if (!"".equals(line.trim()))
	            	{
	            		ht.put(line.trim(), "");
	            	}
				}
	
	            while ((line = in.readLine()) != null)
	            {
	            	if (!"".equals(line.trim()))
	            	{
		            	key = line.trim();
		            	val = (String)ht.get(key);
		            	if (null == val)
						{
			                // The source line is written untrimmed; only the lookup uses the
			                // trimmed form.
			                dst.writeBytes(line);
			                dst.writeBytes(lineSep);
						}
		            	else
						{
		            		tossCount++;
		            		UFM.logger.debug("Removing item: " + line);
						}
	            	}
	            }
            }
            else
            {
              	String errorStr = "IO.removeItems cannot acquire lock for file: ";
				// Missing locks are reported in the order remove list, target, source. Only the
				// first one found is named.
				if (removeLock == null)
				{
					errorStr += removeListFile;
				}
				else if (targetLock == null)
				{
					errorStr += targetFile;
				}
				else
				{
					errorStr += sourceFile;
				}
				
				UFM.logger.fatal(errorStr);
				UFM.globalErrorText = errorStr;
				haveError = true;
            }
        }
        catch(FileNotFoundException ex)
        {
        	UFM.logger.fatal("FileNotFoundException: " + ex.getLocalizedMessage());
			UFM.globalErrorText = ex.getLocalizedMessage();
			haveError = true;
        }
        catch (IOException ex)
        {
        	UFM.logger.fatal("IOException: " + ex.getLocalizedMessage());
        	UFM.globalErrorText = ex.getLocalizedMessage();
			haveError = true;
        }
        catch (Exception ex)
        {
        	UFM.logger.fatal("Exception: " + ex.getLocalizedMessage());
        	UFM.globalErrorText = ex.getLocalizedMessage();
			haveError = true;
        }
        finally
        {
        	try
            {
                if (sourceLock != null)
                {
            		sourceLock.release();
                }
            }
            catch(IOException ex)
            {
            	UFM.logger.fatal("IOException: " + ex.getLocalizedMessage());
            	haveError = true;
            }
            
        	try
            {
                if (sourceChannel != null)
                {
            		sourceChannel.close();
                }
            }
            catch(IOException ex)
            {
            	UFM.logger.fatal("IOException: " + ex.getLocalizedMessage());
            	haveError = true;
            }
            
           	try
            {
                if (in != null)
                {
                	in.close();
                }
            }
            catch(IOException ex)
            {
            	UFM.logger.fatal("IOException: " + ex.getLocalizedMessage());
            	haveError = true;
            }
           
        	try
            {
                if (removeLock != null)
                {
            		removeLock.release();
                }
            }
            catch(IOException ex)
            {
            	UFM.logger.fatal("IOException: " + ex.getLocalizedMessage());
            	haveError = true;
            }
            
        	try
            {
                if (removeChannel != null)
                {
            		removeChannel.close();
                }
            }
            catch(IOException ex)
            {
            	UFM.logger.fatal("IOException: " + ex.getLocalizedMessage());
            	haveError = true;
            }
            
           	try
            {
                if (rm != null)
                {
                	rm.close();
                }
            }
            catch(IOException ex)
            {
            	UFM.logger.fatal("IOException: " + ex.getLocalizedMessage());
            	haveError = true;
            }
           	
           	try
            {
                if (targetLock != null)
                {
            		targetLock.release();
                }
            }
            catch(IOException ex)
            {
            	UFM.logger.fatal("IOException: " + ex.getLocalizedMessage());
            	haveError = true;
            }
            
        	try
            {
                if (targetChannel != null)
                {
            		targetChannel.close();
                }
            }
            catch(IOException ex)
            {
            	UFM.logger.fatal("IOException: " + ex.getLocalizedMessage());
            	haveError = true;
            }
            
           	try
            {
                if (dst != null)
                {
                	dst.close();
                }
            }
            catch(IOException ex)
            {
            	UFM.logger.fatal("IOException: " + ex.getLocalizedMessage());
            	haveError = true;
            }
           
           	if (haveError)
			{
        		throw new UFMException("IO.removeItems had an error. Please check log for more details.");
			}
        }
                   
        return tossCount;
    } 
    
    /**
     * Re-encode the specified file from the sourceCharSet to the targetCharSet.
     * 
     * @param sourceFile The name of the file that is to be re-encoded.
     * 
     * @param sourceCharSet The character set of the source file.
     * 
     * @param targetFile The name of the output file.
     *
     * @param targetCharSet The character set of the target file.
     * 
     * @throws UFMException If an IO error occurs reading or writing.
	 */
	public static void reencodeFile(String sourceFile, String sourceCharSet, String targetFile, String targetCharSet)
	    throws UFMException
    {
		// The buffer size is 4096 for bytes in and chars; bytes out take room for the widest encoding.
		int size = 4096;
	    FileInputStream fis = null;
		FileChannel srcChannel = null;
	    FileOutputStream fos = null;
		FileChannel tgtChannel = null;
	    ByteBuffer bb = null;
	    ByteBuffer bb_out = null;
	    CharBuffer cb = null;
	    boolean			 haveError = false;
	    
		Charset sCharset = Charset.forName(sourceCharSet);
		Charset dCharset = Charset.forName(targetCharSet);

		CharsetDecoder decoder = sCharset.newDecoder();
		CharsetEncoder encoder = dCharset.newEncoder();

  		try
		{
  			fis = new FileInputStream(sourceFile);
			srcChannel = fis.getChannel();
	    	
			fos = new FileOutputStream(targetFile);
			tgtChannel = fos.getChannel();

			bb = ByteBuffer.allocate(size);
			bb_out = ByteBuffer.allocate(size * (int) Math.ceil(encoder.maxBytesPerChar()));
			cb = CharBuffer.allocate(size);

			decoder.reset();
			encoder.reset();
			while (srcChannel.read(bb) != -1) 
			{
				bb.flip();
				
				// Passing false lets a multi-byte sequence that is split across reads stay in bb
				// for the next round.
				decoder.decode(bb, cb, false);
				
				// Flipping switches cb from being filled to being read for encoding.
				cb.flip();
				encoder.encode(cb, bb_out, false);

				bb_out.flip();
				// write may take only part of the buffer, so the loop repeats until all of it is
				// out.
				while (bb_out.hasRemaining())
					tgtChannel.write(bb_out);

				// compact() keeps what is left unread (a character split across reads) for the next round.
				bb.compact();
				cb.compact();
				bb_out.clear();
			}

			// The final true call tells the decoder and encoder that no more input follows.
			bb.flip();
			decoder.decode(bb, cb, true);
			decoder.flush(cb);
			cb.flip();
			encoder.encode(cb, bb_out, true);
			encoder.flush(bb_out);
			bb_out.flip();
			while (bb_out.hasRemaining())
				tgtChannel.write(bb_out);
			
			UFM.logger.info("Successfully re-encoded file: " + sourceFile + " to " + targetFile);
		}
		catch(IOException ex)
        {
        	UFM.logger.fatal("IOException: " + ex.getLocalizedMessage());
        	UFM.globalErrorText = ex.getLocalizedMessage();
			haveError = true;
        }
        catch (Exception ex)
        {
        	UFM.logger.fatal("Exception: " + ex.getLocalizedMessage());
        	UFM.globalErrorText = ex.getLocalizedMessage();
			haveError = true;
        }
        finally
        {
        	try
            {
                if (srcChannel != null)
                {
                	srcChannel.close();
                }
            }
            catch(IOException ex)
            {
            	UFM.logger.fatal("IOException: " + ex.getLocalizedMessage());
            	haveError = true;
            }
            
           	try
            {
                if (tgtChannel != null)
                {
                	tgtChannel.close();
                }
            }
            catch(IOException ex)
            {
            	UFM.logger.fatal("IOException: " + ex.getLocalizedMessage());
            	haveError = true;
            }
           	
           	try
            {
                if (fis != null)
                {
                	fis.close();
                }
            }
            catch(IOException ex)
            {
            	UFM.logger.fatal("IOException: " + ex.getLocalizedMessage());
            	haveError = true;
            }
            
           	try
            {
                if (fos != null)
                {
                	fos.close();
                }
            }
            catch(IOException ex)
            {
            	UFM.logger.fatal("IOException: " + ex.getLocalizedMessage());
            	haveError = true;
            }
           	
           	if (haveError)
			{
        		throw new UFMException("IO.reencodeFile had an error. Please check log for more details.");
			}
        }
    }

	/**
	 * Create a string array of all of the files in the string array that match the
	 * pattern.  You can pass directly filenames as well as ones with wildcards and these
	 * will be added to the list.
	 * 
	 * For example, if you passed "checksums.txt", "file-*.txt", and "file-*.dat", then
	 * the list would include: checksums.txt, all of the files beginning with "file-" and
	 * ending in ".txt", and all of the files beginning with "file-" and ending in ".dat".
	 * 
	 * @param filePatterns - Array of new strings to be added that includes file names and partially filenames.
	 * 
	 * @return A string array of all of the files whose filenames match the filePatterns strings.
	 * 
	 * @throws UFMException if a IO exception occurs
	 */
	public static String[] buildStringArrayOfFiles(String[] filePatterns)
	    throws UFMException
	{
	    ArrayList fileList = new ArrayList();
	    
		for (int i=0; i<filePatterns.length; i++)
		{
			// Only '*' triggers expansion; '?' or other characters are taken literally as file
			// names.
			if (filePatterns[i].indexOf('*') != -1)
			{
				File[] files;
		    	try
		    	{
					files = getFilteredFileList(filePatterns[i]);
					for (int j=0; j<files.length; j++)
		    		{
		    			fileList.add(files[j].toString());
		    		}
		    	}
		    	catch (IOException ex1)
		    	{
		    		String message = "IOException: " + ex1.getLocalizedMessage();
		            UFM.logger.fatal(message);
		            if (ex1.getCause() != null)
		            {
		            	message = ex1.getCause().toString();
		            	UFM.logger.fatal(message);
		            }
		            throw new UFMException("IO.buildStringArrayOfFiles had an error. Please check log for more details.");
		    	}
			}
			else
			{
				fileList.add(filePatterns[i]);
			}
		}
		
		/* turn the list into an array */
		String[] arrayOfFiles = new String[fileList.size()];
		for (int i=0; i< fileList.size(); i++)
		{
			arrayOfFiles[i] = (String) fileList.get(i);
		}
		
		return arrayOfFiles;
	}	
    
	/**
	 * This retrieves file name portion of the path.
	 * 
	 * @param filePath The full path and file name.
	 * 
	 * @return The file name portion of the string.
	 */
	public static String getFileName(String filePath)
	{
		String fileName;
		
		int slashPos = filePath.lastIndexOf(File.separator);
		
		if (slashPos != -1)
		{
			fileName = filePath.substring(slashPos + 1);
		}
		else
		{
			fileName = filePath;
		}
		
		return fileName;
	}
	
	/**
	 * This retrieves path portion of the path.
	 * 
	 * @param filePath The full path and file name.
	 * 
	 * @return The path portion of the string.
	 */
	public static String getPath(String filePath)
	{
		String pathOnly = null;
		
		if (filePath.indexOf(File.separator) != -1)
		{
			pathOnly = filePath.substring(0, filePath.lastIndexOf(File.separator));
		}
		
		return pathOnly;
	}
	
	/**
     * This method takes a path and a file name and combines the two together
     * by appending the fileName to path using the File.separator for the OS 
     * of the system. 
     * 
     * It assumes that the fileName portion does not contain any path 
     * information; otherwise, the results might not be as expected.
     * 
     * @param path The name of the path.
     * @param fileName The name of the file.
     * 
	 * @return the path appended to the fileName.
     *
     **/
	public static String apendFileToPath(String path, String fileName)
	{
		return apendFileToPath(path, fileName, File.separator);
	}
	
	/**
     * This method takes a path and a file name and combines the two together
     * by appending the fileName to path using the seperator string as the
     * path seperator.
     * 
     * It assumes that the fileName portion does not contain any path 
     * information; otherwise, the results might not be as expected.
     * 
     * @param path The name of the path.
     * @param fileName The name of the file.
     * @param seperator The string that is to be used for the path seperator.
     * 
	 * @return the path appended to the fileName.
     *
     **/
	public static String apendFileToPath(String path, String fileName, String seperator)
	{
	    String newPath;
	    
	    if (path != null)
	    {
	    	if (path.endsWith(seperator))
	    	{
	    		newPath = path + fileName;
	    	}
	    	else
	    	{
	    		newPath = path + seperator + fileName;
	    	}
	    }
	    else
	    {
	    	newPath = fileName;
	    }
	    
	    return newPath;
	}

	/**
	 * This will return a filtered list (ie. with wildcard characters) of File objects.
	 * 
	 * @param filePath The form of the filePath can either be just the filePart (filterFile)
	 * which assumes the current working directory or the filePath (dirPart) with the filePart 
	 * (filterFile). This will end up being either c:\\temp\\file*.log or *.log by itself.
	 * 
	 * @return A list of File objects of the filtered files.
	 * 
	 * @throws IOException if the directory is invalid.
	 */
	public static File[] getFilteredFileList(String filePath)
	    throws IOException
    {
		String filterStr;
		String dirPart;
		File myFilterFile;
		
		if (filePath.lastIndexOf(File.separator) != -1)
		{
			dirPart = filePath.substring(0, filePath.lastIndexOf(File.separator));
			filterStr = filePath.substring(filePath.lastIndexOf(File.separator) + 1);
		}
		else
		{
			dirPart = System.getProperty("user.dir");
			filterStr = filePath;
		}
		
		myFilterFile = new File(dirPart);
	
		// FilterFiles receives only the name part after the last separator. listFiles returns
		// null for a missing path, a plain file or a directory that cannot be listed.
		File[] files = myFilterFile.listFiles(new FilterFiles(filterStr));
		if (files == null)
		{
		    throw new IOException("Invalid directory : " + dirPart);
		}
		return files;
	}
	
    /**
	 * Helper method that copy InputStream to OutputStream.
	 * 
	 */
	public static void streamCopier(InputStream in, OutputStream out)
	    throws IOException
	{
	    // Locks are taken in the order in, then out. Callers locking the same pair in the opposite
	    // order could deadlock with this method.
	    synchronized (in) 
	    {
			synchronized (out) 
			{
	            byte[] buffer = new byte[4096];
	            while (true) 
	            {
					int bytes_read = in.read(buffer);
					if (bytes_read == -1)
					{
						break;
					}
					// Only bytes_read bytes are written, so a short final read does not repeat
					// stale buffer data.
					out.write(buffer, 0, bytes_read);
	            }
	        }
		}
	}

}
