/*
 * Builds asset-relative paths by prefixing one fixed base folder, so filters, previews and fonts
 * resolve under it.
 */
package com.syvitix.android.mediapicker.providers;

public class AssetsProvider
{	
	public static String getBaseFolder()
	{
		return "imagepicker/";
	}
	
	public static String getFiltersFolder()
	{
		return getBaseFolder() + "filters/";
	}
	
	public static String getFontPath(String fontName)
	{
		return getBaseFolder() + fontName;
	}
	
	public static String getPreviewsFolder()
	{
		return getBaseFolder() + "previews/";
	}
}
