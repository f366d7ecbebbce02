/*
 * Takes a snapshot of the screen when constructed: pixel size from the default Display's metrics,
 * density from the Resources, orientation, and whether the screen layout size is large or xlarge.
 * The Activity and Fragment constructors both lead into the protected constructor, which computes
 * every value once. The getters only return those stored fields, with the dp sizes derived from
 * pixels and density.
 */
package com.syviria.framework.utils.device;

import android.app.Activity;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

public class DisplayInfo
{

	protected final float density;
	protected boolean landscape;
	protected final int heightPixels;
	protected final int widthPixels;
	protected boolean tablet;

	public DisplayInfo(final Activity activity)
	{
		this(activity.getWindowManager(), activity.getResources());
	}

	public DisplayInfo(final Fragment fragment)
	{
		// getActivity() is null for a fragment that is not attached, and the next constructor then
		// fails with a NullPointerException, so build this only after attachment.
		this(fragment.getActivity());
	}

	protected DisplayInfo(final WindowManager windowManager, final Resources resources)
	{
		final Display display = windowManager.getDefaultDisplay();
		final DisplayMetrics displayMetrics = new DisplayMetrics();
		display.getMetrics(displayMetrics);

		density = resources.getDisplayMetrics().density;

		if (resources.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
		{
			landscape = true;
		}
		else if (resources.getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
		{
			landscape = false;
		}
		else
		{
			// Reached only when the configuration reports neither landscape nor portrait.
			// Rotations 0 and 180 are then taken as landscape, while 90, 270 and any other value
			// are taken as portrait.
			switch (display.getRotation())
			{
				case Surface.ROTATION_0:
				case Surface.ROTATION_180:
				{
					landscape = true;
					break;
				}

				case Surface.ROTATION_90:
				case Surface.ROTATION_270:
				{
					landscape = false;
					break;
				}

				default:
				{
					landscape = false;
					break;
				}
			}

		}

		heightPixels = displayMetrics.heightPixels;
		widthPixels = displayMetrics.widthPixels;

		final float xDpi = getWidthPixels() / getWidthDp();
		final float xDens = getHeightPixels() / getHeightDp();

		final float realDpi = (float) Math.sqrt(Math.pow(xDpi, 2) + Math.pow(xDens, 2));

		// The mask keeps only the size bits, so tablet is true just for the large and xlarge
		// buckets, and small or normal give false.
		boolean isXLarge = (resources.getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE;
		boolean isLarge = (resources.getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE;

		tablet = (isXLarge || isLarge);

	}

	public float getWidthDp()
	{
		// A density of 0 returns 0 instead of dividing by zero; e.g. 1080 px at density 3.0 gives
		// 360 dp.
		return density != 0 ? widthPixels / density : 0;
	}

	public float getHeightDp()
	{
		return density != 0 ? heightPixels / density : 0;
	}

	public int getWidthPixels()
	{
		return widthPixels;
	}

	public int getHeightPixels()
	{
		return heightPixels;
	}

	public boolean isLandscape()
	{
		return landscape;
	}

	public boolean isTablet()
	{
		return tablet;
	}

}
