/*
 * Gives the app an installation identifier: a random UUID written once to a file in the given
 * directory, read back on the first call in each process and then cached in a static field. The
 * methods are synchronized on the class, so concurrent callers in one process do not both create
 * the file. If creating or reading fails, a fresh UUID is returned without caching, so the next
 * call tries the file again.
 */
package com.syviria.framework.utils.device;

import android.util.Log;

import com.syviria.framework.utils.BuildFlags;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.UUID;

public class InstallationId
{

	protected static final String INSTALLATION_FILE_NAME = "appMainDataInstallResult";

	//
	// Constants
	//

	private static final String TAG = "Installation";
	private static final boolean LOGGING = BuildFlags.INSTALLATION_LOGGING;

	//
	// Members
	//

	private static String cachedId = null; // cached id of installation

	//
	// Functions
	//

	public static synchronized String getInstallationId(final File staticFilesDir)
	{
		// The cache is filled from the first directory passed, and later calls with a different
		// directory still get that value.
		if (cachedId == null)
		{
			final File installationFile = new File(staticFilesDir, InstallationId.INSTALLATION_FILE_NAME);
			try
			{
				if (!installationFile.exists())
				{
					writeNewId(installationFile);
				}
				cachedId = readId(installationFile);
			}
			catch (Throwable err)
			{
				if (LOGGING)
				{
					Log.e(TAG, "error during getting InstallationId", err);
				}
				return UUID.randomUUID().toString();
			}
		}
		return cachedId;
	}

	protected static String readId(final File installation) throws IOException
	{
		RandomAccessFile f = new RandomAccessFile(installation, "r");
		byte[] bytes;
		try
		{
			// Reads the whole file at once; a UUID string written by writeNewId is 36 bytes long.
			bytes = new byte[(int) f.length()];
			f.readFully(bytes);
		}
		finally
		{
			f.close();
		}

		return new String(bytes);
	}

	protected static void writeNewId(final File installation) throws IOException
	{
		FileOutputStream out = new FileOutputStream(installation);
		try
		{
			String id = UUID.randomUUID().toString();
			out.write(id.getBytes());
		}
		finally
		{
			out.close();
		}
	}

}
