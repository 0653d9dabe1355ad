package biz.calvovia.utils.handlers;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.StringReader;
import java.util.Vector;

/**
 * String utilities.
 */
public class StringUtils
{
    // Used by byteToHex()
    public static final String HEX_DIGITS = "0123456789ABCDEF";

    /**
     * This constructor is here to keep instantiations from occurring.
     */
    private StringUtils()
    {
        // no need to construct an instance of this class.
    }

	/**
	 * Returns a String with each occurrence of a selected "old substring" in a target string replaced with a 'new' (replacement) substring.
	 * @param text - string to be updated.
	 * @param old - old substring.
	 * @param replacement - new substring.
	 * @return <code>String</code> with all (case-sensitive) occurrences of <code>old</code> in <code>text</code> replaced by 'new'.
	 */
	public static String replace(String text, String old, String replacement)
	{
		// A null text or old throws NullPointerException; an empty old matches at every
		// position, and the loop only stops when indexOf passes the end.
		String result = text;
		int index = result.indexOf(old);
        
		while (index >= 0)
		{
			result = result.substring(0, index) + replacement + result.substring(index + old.length());
			// Searching from after the inserted text keeps a replacement that contains old from being
			// matched again. For replace("aa", "a", "ba") the result is "baba", not an endless
			// loop.
			index = result.indexOf(old, index + replacement.length());
		}
		return result;
	}
    
    /**Pad a string on the left with a set of characters.
        @param start     pad w/this string
        @param padChars  Pad characters
        @param minSize   Min-width of string
    */
    public static String padLeft(String start, String padChars, int minSize)
    {
        // Calling program must ensure that start & padChars are proper lengths...
        if (start == null || padChars == null || minSize < 1 || start.length() >= minSize)
            return start;
        // Only the first pad character is used, so padLeft("7", "0x", 3) gives "007".
        if (padChars.length() > 1)
        // Ensure proper length of padChars...
            padChars = padChars.substring(0, 1);
        // Iterate while appending chars...
        while (start.length() < minSize)
            start = padChars + start;
        // A padChars of "" would loop forever here, because start never grows.
        return start;
    }

    /**Pad a string on the right with a set of characters.
        @param start     pad with this string
        @param padChars  Pad characters
        @param minSize   Min-width of string
    */
    public static String padRight(String start, String padChars, int minSize)
    {
        // Calling program must ensure that start & padChars are proper lengths...
        if (start == null || padChars == null || minSize < 1 || start.length() >= minSize)
            return start;
        // Only the first pad character is used, so padRight("7", "ab", 3) gives "7aa".
        if (padChars.length() > 1)
        // Ensure proper length of padChars...
            padChars = padChars.substring(0, 1);
        // Iterated while appending chars...
        while (start.length() < minSize)
            start += padChars;
        // An empty padChars makes the loop above never end.
        return start;
    }

    /**Copy a string to another array without the empty elements.
        @param orig Original string
    */
    public static String[] removeEmpty(String[] orig)
	{
		String[] trimmed = null;
		int inx = 0;
    
		// A null orig is caught as a NullPointerException and turned into a null result.
		try
		{
			trimmed = new String[orig.length];
			for (int i = 0; i < orig.length; i++)
				if (orig[i] != null && orig[i].length() > 0)
					trimmed[inx++] = orig[i];
		}
		catch (NullPointerException npe)
		{
			// Return null if the input array is null.
			return null;
		}
    
		// Check if we need to do the works.
        if (inx == orig.length)
			return orig; // No need to copy.
    
		// Compress the array.
        String[] newlyTrimmed = new String[inx];
		// Non-empty entries keep their order. For {"a", "", null, "b"} the result is {"a", "b"}.
		System.arraycopy(trimmed, 0, newlyTrimmed, 0, inx);
		return newlyTrimmed;
	}
    
	/**Extract digit characters from a string.
	    @param original Original string
    */
	public static String extractDigits(String original)
	{
		// Null and "" are handed back as they are.
		if (original == null || original.length() <= 0)
			return original;
    
		// The trimmed result is not used.
        original.trim();
    
		// First count how many digits there are for making the destination buffer.
        int digix = 0;

		// First pass only counts digits, so dest can be sized exactly.
		for (int ix = 0; ix < original.length(); ix++)
			if (java.lang.Character.isDigit(original.charAt(ix)))
				digix++;

		// No digit to extract.
        if (digix == 0)
			return original;
    
		// Set the destination character buffer now.
        char[] dest = new char[digix];
		// The count is reused as the write index for the second pass.
		digix = 0;
    
		for (int ix = 0; ix < original.length(); ix++)
		{
			char source_char = original.charAt(ix);
			if (java.lang.Character.isDigit(source_char))
            {
				dest[digix++] = source_char;
				// Stops as soon as every counted digit is copied, so the rest of the string is not
				// scanned.
				if (digix >= dest.length)
					break;
			}
		}
		// For "a1b2" the result is "12". A string with no digits comes back whole, not as "".
		return new String(dest);
	}
    
	/**
	    Pad a string with null characters up to a fixed length.
     @param inputString
     @param padLength
     @return
         A StringBuffer containing inputString,
         followed by enough nulls to pad it out to padLength.
	 */
	public static StringBuffer padWithNull(String inputString, int padLength)
    {
       // A null inputString throws NullPointerException.
       int len = inputString.length();
       StringBuffer buf = new StringBuffer(padLength);
       buf.append(inputString);
       // Nulls are inserted at the end, one per missing position. For "ab" and 4 the buffer holds
       // 'a', 'b', '\0', '\0'.
       for (int ix = len; ix < padLength; ix++)
       {
           buf.insert(ix,(char)0);
       }
       // Truncates when inputString is longer than padLength, so the length is always exactly
       // padLength.
       buf.setLength(padLength);
       return buf;
    }
        
    /**Split up a text into lines.
     * @param scratchBuffer - Original buffer.
     * @return String array containing each individual line.
    */
    public static String[] splitLines(StringBuffer scratchBuffer) throws IOException
    {
		// Reads the characters themselves, so every character comes back as it went in.
		BufferedReader dataStream = new BufferedReader(new StringReader(scratchBuffer.toString()));
		Vector lines = new Vector(); // For keeping the string representation of lines.
		String newString = null;

		// readLine ends a line at \n, \r or \r\n, and leaves out the terminator.
		while ((newString = dataStream.readLine()) != null)
			lines.addElement(newString);
		String[] result = new String[lines.size()];
		lines.copyInto(result);
		return result;
    }
    
    /**Split up a text into lines.
     * @param scratchBuffer - Original buffer.
     * @return String array containing each individual line.
    */
    public static String[] splitLines(byte[] scratchBuffer) throws IOException
	{
		// Each byte becomes one char, with no charset decoding.
		DataInputStream dataStream = new DataInputStream(new ByteArrayInputStream(scratchBuffer));
		Vector lines = new Vector(); // For keeping the string representation of lines.
		String newString = null;

		while ((newString = dataStream.readLine()) != null)
			lines.addElement(newString);
		String[] result = new String[lines.size()];
		lines.copyInto(result);
		return result;
	}
    
    /**Create a line for HexDump function.
	 * @param scratchBuffer - Buffer to be read from.
	 * @param contentSize - Show content size only this size.
	 * @param fileOffset - The offset for display.
	 * @param lineSize - Input is how many chars per line to generate, indicate this.
	 * @return New formatted string.
	*/
	public static String hexDumpLine(byte[] scratchBuffer, int contentSize, int fileOffset, int lineSize)
	{
        // With lineSize 16: 4 words, then 36 dump columns (4 words of 8 hex digits plus a space
        // each).
        int wordsPerLine2Show = lineSize/4;
		int wordsPerLine2Dump = wordsPerLine2Show * 9;	// With separating space

		// Only lineSize values whose quarter is a multiple of 4 pass, such as 16 or 32. Anything
		// else, and bad arguments, give an empty string.
		if ((scratchBuffer == null) || (contentSize < 1) || (contentSize > lineSize) || (fileOffset < 0) ||
        	(wordsPerLine2Show % 4 != 0) || (wordsPerLine2Dump < 36))
			return "";

		StringBuffer wholeLine = new StringBuffer();
        String hexStringBuffer;

		hexStringBuffer = Integer.toHexString(fileOffset);
		// The offset is zero-padded to six hex digits, so 0x20 prints as "000020: ". Longer
		// offsets print unpadded.
		if (hexStringBuffer.length() <= 6)
			wholeLine.append("000000".substring(0, 6 - hexStringBuffer.length()) + hexStringBuffer + ": ");
		else
            wholeLine.append(hexStringBuffer + ": ");

		for (int ix = 0; ix < contentSize; ix++)
		{
			wholeLine.append(byteToHex(scratchBuffer[ix]));
			// A space follows each group of four bytes.
			if ((ix + 1) % 4 == 0)
                wholeLine.append(" ");
		}
		if (contentSize < lineSize)
		{
			// Fills a short line so the character column stays aligned. With lineSize 32 (72
			// columns) and 5 bytes: 72 - 10 - 1 = 61 spaces.
			int deltaSpaces = wordsPerLine2Dump - (2 * contentSize) - (contentSize/4);
			for (int ix = 0; ix < deltaSpaces; ix++)
                wholeLine.append(" "); // Filling up the line with blank.
		}
        
        // Shows the bytes in the same line...
		wholeLine.append(" "); // Add a separate space here.

		for (int ix = 0; ix < contentSize; ix++)
        {
			// Each byte is shown as the ISO-8859-1 character of its value. Only control
			// characters become '.'.
			if (java.lang.Character.isISOControl((char)(scratchBuffer[ix] & 0xFF)))
                wholeLine.append(".");
            else
                wholeLine.append((char)(scratchBuffer[ix] & 0xFF));
        }
		if (contentSize < lineSize)
		{
			// Pads the character column out to lineSize, so every line has the same width.
			int deltaSpaces = lineSize - contentSize;
			for (int ix = 0; ix < deltaSpaces; ix++)
                wholeLine.append(" "); // Filling up the line with blank.
		}
		return wholeLine.toString();
	}
    
    /**Convert a string to integer with provided default value.
        @param intValue  Value to be converted to int type
        @param defaultValue Value to be returned in case of invalid value provided in the 1st param
        @return int representation of the 1st param,
                or the 'defaultValue' if the int 'parse' failed.
    */
    public static int parseIntOr(String intValue, int defaultValue)
    {
        int result = 0;
        try
        {
            // Any failure falls back to defaultValue, including null and out-of-range input.
            result = Integer.parseInt(intValue);
        }
        catch (Exception e)
        {
            result = defaultValue;
        }
        return result;
    }
    
    /**
     * Converts a string to a byte array of a fixed size.
     * @param value
     * @param maxLength The number of bytes the record allocates.
     * @return Bytes of the input string in the default charset, padded with zeros.
     */
    public static byte[] toFixedBytes(String value, int maxLength)
    {
        // Prepare the fixed-size array.
        byte[] bytes4Value = new byte[maxLength];
        // Encodes with the platform default charset. Characters that take several bytes can be cut
        // in the middle by maxLength.
        byte[] source = value.getBytes();    // Straight conversion.
        int sourceLength = source.length;

        // Pure straight assignments.
        int ix = 0;
        // Longer input is truncated to maxLength bytes. A negative maxLength throws when the array
        // is created.
        for (; ix < sourceLength && ix < maxLength; ix++)
            bytes4Value[ix] = source[ix];

        // Pad out remainder with zeros, if any.
        for (; ix < maxLength; ix++)
            bytes4Value[ix] = 0;
        return bytes4Value;     // Whether padded or not, always the same length.
    }
    
    /**
     * Converts a input string to a safe name, i.e. remove all the forbbiden characters and replaces with underscores '_'.
     * @param potentiallyNotSafeName - Orignal string.
     * @return Modified string.
     */
    public static String makeSafeName(String potentiallyNotSafeName)
    {
		// Only '/' and '%' are replaced, so "a/b%c" becomes "a_b_c".
		String newName = replace(potentiallyNotSafeName, "/", "_");
		newName = replace(newName, "%", "_");
		return newName;
    }

    /**
     * Convert a byte array to a hexadecimal string of chars.
     * @param bytes The array of bytes.
     * @return A string with the contents of bytes in hex.
     */
    public static String toHexString(byte[] bytes)
    {
        StringBuffer hexString = new StringBuffer();
        // A null array throws NullPointerException.
        for (int i=0; i<bytes.length; i++)
        {
            hexString.append(byteToHex(bytes[i]));
        }
        return hexString.toString();
    }

    public static String intToHex(int intValue)
    {
       // The top byte is kept by masking off the low 24 bits. lowByteToHex masks again, so the
       // sign extension from >> does not matter. -1 gives "FFFFFFFF".
       return lowByteToHex((intValue &~ 0xffffff) >> 24)
            + lowByteToHex((intValue & 0xff0000) >> 16)
            + lowByteToHex((intValue & 0xff00) >> 8)
            + lowByteToHex((intValue & 0xff));
    }
    
    /**
     * Convert a signed byte to a hexadecimal string of chars.
     * @param b Byte datum
     * @return Returns a string having the hex value of input byte(s).
     */
    public static String byteToHex(byte b)
    {
        // Returns hex String representation of byte b
        char[] hexDigit = {
            HEX_DIGITS.charAt((b & 0xf0) >> 4),
            HEX_DIGITS.charAt(b & 0x0f)};
        // Masking with 0xf0 works on the sign-extended int, so -1 still gives "FF".
        return new String(hexDigit);
    }
    
    /**
     * Convert the low order byte of an int to a hexadecimal string of chars.
     * @param value
     * @return String -  A bye into the two character of hex chars
     */
    public static String lowByteToHex(int value)
    {
       // Returns hex String representation of the 8-bit value.
       char[] hexDigit = {
          HEX_DIGITS.charAt((value & 0xf0) >> 4),
          HEX_DIGITS.charAt((value & 0x0f))
       };
       // Only bits 0-7 are used, and higher bits are ignored.
       return new String(hexDigit);
    }

    /**
     * Convert a character to a hexadecimal string of chars.
     * @param charValue Character datum
     * @return A bye into the two character of hex chars
    */
    public static String charToHex(char charValue)
    {
       // Returns hex String representation of char c
       char[] hexDigit = {
          HEX_DIGITS.charAt((charValue & 0xf0) >> 4),
          HEX_DIGITS.charAt((charValue & 0x0f)) };
       return new String(hexDigit);
    }

    /**Hex digit value.
        @param hexvalue
     */
     public static char hexDigit(int hexvalue)
     {
        // Returns hexadecimal value level as a char
        char someHexDigit = 0;
        // 0-9 map to '0'-'9' and 10-15 to 'A'-'F'. Values outside 0-15 are not checked and give
        // other characters.
        if (0 <= hexvalue && hexvalue <= 9)
        {
            // Check if it is 0..9
           someHexDigit = (char)(hexvalue + 0x30);
        }
        else
        {
           // Not 0..9, then it A..F
           someHexDigit = (char)(0x41 + (hexvalue - 10));
        }
        return someHexDigit;
     }
     
            /**Returns round up to next higher multiple of base.
         *  Use this to round up the next multiple
         * @param originalValue Original value to be rounded up
         * @param base - base value for the round-up
         * @return rounded up multiple of base
         */
        public static int roundUp(int originalValue, int base)
        {
            // For 10 and base 4: (10 + 3) / 4 = 3, so the result is 12. A base of 0 throws
            // ArithmeticException.
            int multiplier = (originalValue + (base - 1))/base;
            return multiplier * base; 
        }
    
        /** Multi-platform handling of line separator.
         */
     public static byte[] lineSeparatorBytes()
     {
        byte[] separator = "\n".getBytes();
        try
        {
            // If the property is missing, getBytes throws, and the catch keeps "\n".
            separator = System.getProperty("line.separator").getBytes();
        }
        catch (Exception e)
        { }
        return separator;
     }

     public static String lineSeparator()
     {
        String sep = "\n";
        try
        {
           // A missing property returns null here without throwing, so null can be returned.
           sep = System.getProperty("line.separator");
        }
        catch (Exception e)
        {
        }
        return sep;
     }

    /**
     * Joins the strings of an array into one value, separated by ';', so that it can stand as
     * a single field of a comma separated record; null gives "".
     */
    public static String toStringFromArrayOfString(String[] array)
    {
        StringBuffer buf = new StringBuffer();
        for (int i = 0; array != null && i < array.length; i++)
        {
            if (i > 0) buf.append(';');
            buf.append(array[i]);
        }
        return buf.toString();
    }
}
