/*
 * Loads a table of strings from a stream. The stream holds a 4-byte length, then a block with an
 * encoding name (one-byte length, ISO8859_1), a 4-byte count, and count strings, each prefixed by
 * a one-byte length. get returns a string by index, or null outside 0..count-1.
 */
package unnamed;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;

public final class StringMap 
{
	public String encoding;
	public String[] strings;
	public int count;
	public int totalLength;
	public int charWidth;// bytes per character, taken from the first non-empty string
	
	public StringMap(InputStream in) throws ResourceException 
	{
		load(in);
	}
	
	public final String get (int idx)  
	{
		if (0 <= idx && idx < count) 
		{
			return strings[idx];
		}
		return null;
	}
	
	private void load(InputStream in) throws ResourceException 
	{
		byte[] tmp;
		byte[] data;
		int pos, len, keyLen;
		
		tmp = new byte[4];
		ByteUtil.readFully("SMa", tmp, in);
		data = new byte[len = ByteUtil.readInt(tmp, 0)];
		ByteUtil.readFully("SMb", data, in);

		pos = 0;
		len = 0;
		totalLength = 0;
		charWidth = 0;


		try 
		{
			
			keyLen = data[pos++];
			this.encoding = new String(data, pos, keyLen, "ISO8859_1");
			pos += keyLen;
						
			this.count = ByteUtil.readInt(data, pos);
			pos += 4;
			this.strings = new String[count];
			for (int i = 0; i < count; i++)
			{
				len = data[pos++];
				this.strings[i] = new String(data, pos, len, encoding);
				pos += len;

				if (charWidth == 0 && len > 0)
				{
					// For a 6-byte string that decodes to 3 characters, charWidth becomes 2; later
					// strings leave it unchanged.
					charWidth = len / this.strings[i].length();
				}
				totalLength += this.strings[i].length();
			}
		}
		catch (UnsupportedEncodingException ex) 
		{
			// Only an unknown encoding is turned into a ResourceException here.
			throw new ResourceException(" StringMap : Unsupported Encoding " + encoding + "   " + ex.getMessage());
		}
	}
}
