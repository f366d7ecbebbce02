/*
 * Checks whether one fixed package is installed and starts system screens that uninstall a package
 * or show its store listing. Each method needs a Context from its caller and keeps no state.
 */
package com.syviria.tp.device;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;

import java.util.List;

public class AppPackageUtils 
{
	public static final String APP_PACKAGE = "pl.twojapogoda";
	
	public AppPackageUtils() 
	{
		
	}
	
	public static boolean isAppInstalled(Context context)
	{
	    PackageManager pm = context.getPackageManager();
	    // Scans every installed application and compares package names ignoring case, so it
	    // returns true at the first match and false when nothing matches.
	    List<ApplicationInfo> packages = pm.getInstalledApplications(PackageManager.GET_ACTIVITIES);
	    for (ApplicationInfo packageInfo : packages)
	    {
	        if(APP_PACKAGE.equalsIgnoreCase(packageInfo.packageName))
	        {
	        	return true;
	        }
	    }
	    return false;
	}
	
	public static void uninstallApp(Context context)
	{
		uninstallPackage(context, APP_PACKAGE);
	}
	
	public static void uninstallPackage(Context context, final String PACKAGE_NAME)
	{
		// The package: URI tells ACTION_DELETE which app to target; the system shows its own
		// confirmation screen rather than removing anything directly.
		Uri packageURI = Uri.parse("package:" + PACKAGE_NAME);
		Intent uninstallIntent = new Intent(Intent.ACTION_DELETE, packageURI);
		context.startActivity(uninstallIntent);
	}
	
	public static void openMarketPage(Context context, final String PACKAGE_NAME)
	{
		final Intent intent = new Intent(Intent.ACTION_VIEW);
		// Uses the market: scheme; if no app on the device handles it, startActivity throws
		// ActivityNotFoundException.
		intent.setData(Uri.parse("market://details?id=" + PACKAGE_NAME));
		context.startActivity(intent);
	}
}
