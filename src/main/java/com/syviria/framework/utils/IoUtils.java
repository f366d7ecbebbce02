package com.syviria.framework.utils;

import java.io.IOException;
import java.io.InputStream;

/**
 * Użyteczne metody do pracy z wejściami i wyjściami.
 */
public class IoUtils
{

	/**
	 * Reads exactly the given number of bytes from the stream.
	 *
	 * @param is - buffered stream
	 * @param length - number of bytes to read
	 *
	 * @return binary data
	 * @throws java.io.IOException in case of error or when the stream ends too early
	 */
	public static byte[] readFully(InputStream is, int length) throws IOException
	{
		byte[] buffer = new byte[length];

		int nbytes = -1;
		int offset;
		for (offset = 0; offset < buffer.length; offset += nbytes)
		{
			nbytes = is.read(buffer, offset, buffer.length - offset);
			if (nbytes == -1)
			{
				break;
			}
		}

		if (offset != buffer.length)
		{
			throw new IOException("Expected " + length + " bytes, read " + offset + " bytes");
		}

		return buffer;
	}

}
