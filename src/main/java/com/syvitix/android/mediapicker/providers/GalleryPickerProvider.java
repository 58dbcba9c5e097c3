/*
 * Turns picker image paths into files and bitmaps: it maps styled paths back to source files,
 * renders a styled copy to a JPEG, picks a size limit from the display and fetches or stores
 * thumbnails. Styled paths carry a file path followed by parameters after the last question mark.
 * Rendering runs on the image loader's high-load queue while the caller blocks on a semaphore
 * until it finishes.
 */
package com.syvitix.android.mediapicker.providers;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Build;
import android.util.DisplayMetrics;

import com.syvitix.android.mediapicker.entries.ActionCallback;
import com.syvitix.android.mediapicker.entries.BitmapEntry;
import com.syvitix.android.mediapicker.entries.ImageEntry;
import com.syvitix.android.mediapicker.entries.StyleEntry;
import com.syvitix.android.mediapicker.gl.ImageProcessor;
import com.syvitix.android.mediapicker.gl.TextPainter;
import com.syvitix.android.mediapicker.utils.GalleryPickerUtils;
import com.syvitix.android.mediapicker.utils.LocalImageLoader;
import com.syvitix.android.mediapicker.utils.Loggable;
import com.syvitix.android.mediapicker.utils.StrictCache;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.concurrent.Semaphore;

public class GalleryPickerProvider
{
	public static final String UNSTYLED_URI_SCHEME = "file://";

	public static final String STYLED_IMAGE_URI_SCHEME = "impick";
	public static final String STYLED_IMAGE_URI_START = STYLED_IMAGE_URI_SCHEME + "://";
	
	private static final int DEFAULT_SMALL_IMAGE_SIZE = 1024;
	private static final int DEFAULT_BIG_IMAGE_SIZE = 1280;
	
	private static final GalleryPickerProvider instance = new GalleryPickerProvider();
	
	public static Uri getOriginalUri(String thumbPath) 
	{
		if (!thumbPath.startsWith(GalleryPickerProvider.STYLED_IMAGE_URI_START)) {
			return Uri.parse(thumbPath);
		}
		
		String path = thumbPath.substring(GalleryPickerProvider.STYLED_IMAGE_URI_START.length());
		String last = path.substring(0, path.lastIndexOf("?"));
		return Uri.fromFile(new File(last));
	}
	
	public static GalleryPickerProvider instance()
	{
		return instance;
	}
	
	public boolean getNeedUseStyledThumb(String styledImagePath)
	{
		// With no question mark, lastIndexOf gives -1, so the whole string is examined.
		String directParams = styledImagePath == null ? null : styledImagePath.substring(styledImagePath.lastIndexOf("?")+1, styledImagePath.length()); 
		
 		// A filter counts only as the first parameter; enhancement or cropping counts anywhere.
 		return directParams != null && (directParams.startsWith("filter=") || directParams.contains("enhanced=1") || directParams.contains("crop="));
	}
	
	/**
	 * Blocks the calling thread until the worker is done and returns the absolute path written, or
	 * null after any failure.
	 */
	public String getPathForStyledImage(final String path, final int maxSize, final int quality, final String toPath) 
	{
		String toReturn = null;

		try
		{
			// Starts with no permits, so acquire below waits for the worker's release in its
			// finally block; the one-element array carries the result out of the anonymous class.
			final Semaphore lock = new Semaphore(0);
			final String[] result = new String[1];
			LocalImageLoader.instance().dispatchHighload(new Runnable() 
			{
				public void run()
				{
					try
					{
						ImageEntry imageEntry = new ImageEntry(ImageEntry.parseImagePath(path));
						File file = new File(GalleryPickerUtils.getFilePath(path));
						if (!file.exists())
							Loggable.Error("GalleryPickerProvider whispers: image doesn't exist on this path %s", imageEntry.getPath());
						
						// Orientations other than 0 and 180 turn the image sideways, so decoded
						// width and height are swapped to give the displayed size.
						boolean needReplaceWH = imageEntry.getOrientation()!=0 && imageEntry.getOrientation()!=180;
						
						BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
						// The first pass reads only the dimensions, without allocating pixels, to
						// choose a sample size against maxSize.
						bitmapOptions.inJustDecodeBounds = true;
						BitmapFactory.decodeFile(file.getAbsolutePath(), bitmapOptions);
						int width = needReplaceWH ? bitmapOptions.outHeight:bitmapOptions.outWidth;
	                    int height = needReplaceWH ? bitmapOptions.outWidth:bitmapOptions.outHeight;
						
	                    int sample = LocalImageLoader.instance().getSampleSize(width, height, maxSize);
	                    
						bitmapOptions.inSampleSize = sample;
						bitmapOptions.inJustDecodeBounds = false;
						bitmapOptions.inDither = true;
						bitmapOptions.inPurgeable = true;
						// Mutable decoding lets a Canvas draw the caption into this bitmap later;
						// that caption step is guarded by the same version check.
						if (Build.VERSION.SDK_INT>11)
							bitmapOptions.inMutable = true;
						
						Bitmap rawBmp = BitmapFactory.decodeFile(file.getAbsolutePath(), bitmapOptions);
						if (rawBmp==null)
							throw new IllegalAccessException("Image doesnt exist or corrupted");
						
						final BitmapEntry bitmapEntry = new BitmapEntry(rawBmp);

						// After the real decode, outWidth and outHeight hold the sampled size, so
						// the crop size matches the decoded bitmap, with the same orientation
						// swap.
						int cropWidth = needReplaceWH ? bitmapOptions.outHeight:bitmapOptions.outWidth;
	                    int cropHeight = needReplaceWH ? bitmapOptions.outWidth:bitmapOptions.outHeight;
						
						imageEntry.setCropWidth(cropWidth);
						imageEntry.setCropHeight(cropHeight);
						
						LocalImageLoader.instance().rotateImage(imageEntry, bitmapEntry);

						if (imageEntry.getIsStyled()&&imageEntry.getStyle().getIsCropped())
						{
							float[] cropData = imageEntry.getStyle().getCropData();
							Loggable.Error("width %d (%d) -> %f, height %d (%d) -> %f", bitmapOptions.outWidth, bitmapEntry.get().getWidth(), cropData[4], bitmapOptions.outHeight, bitmapEntry.get().getHeight(), cropData[5]);
							// Scale crop data from the stored reference size to the full image size
							float widthRatio = (needReplaceWH ? bitmapOptions.outHeight:bitmapOptions.outWidth)/cropData[4];
							float heightRatio = (needReplaceWH ? bitmapOptions.outWidth:bitmapOptions.outHeight)/cropData[5];
							
							// Indices 0, 2 and 4 scale with width and 1, 3 and 5 with height; a
							// decoded width of 1000 against a stored 500 doubles each width value.
							cropData[0] *= widthRatio;
					    	cropData[1] *= heightRatio;
					    	cropData[2] *= widthRatio;
					    	cropData[3] *= heightRatio;
					    	cropData[4] *= widthRatio;
					    	cropData[5] *= heightRatio;
					    	
					    	imageEntry.getStyle().setCropped(cropData);
						}
						
				    	// The callback swaps the processed bitmap into bitmapEntry; a null left
				    	// there is treated as failure below.
				    	ImageProcessor.instance().style(imageEntry, bitmapEntry.get(), false, false, new ActionCallback<Bitmap>() 
				    	{
							@Override
							public void run(Bitmap result)
							{
								bitmapEntry.set(result);		
							}
						}, false, maxSize, ImageProcessor.CONTEXT_PUBLIC);
				    	
						if (bitmapEntry.get()==null)
							throw new IllegalAccessException("Error processing image (perhaps, there is no enought memory)");
				    	
						if (Build.VERSION.SDK_INT>11&&imageEntry.getIsStyled()&&imageEntry.getStyle().getIsTexted()&&imageEntry.getStyle().getText().length()>0)
						{
							// A new style holding just the caption text is passed to the painter,
							// which draws across the whole processed bitmap.
							StyleEntry newStyle = new StyleEntry();
							newStyle.setText(imageEntry.getStyle().getText());
							
							Bitmap processedBitmap = bitmapEntry.get();
					    	Canvas canvas = new Canvas(processedBitmap);
					    	TextPainter.drawLobsterForBitmap(canvas, processedBitmap.getWidth(), processedBitmap.getHeight(), newStyle);
						}
						
				    	// toPath is read as a URI whose path names the output file, created if
				    	// missing and written as JPEG at the given quality.
				    	File newFile = new File(Uri.parse(toPath).getPath());
				    	if (!newFile.exists())
				    		newFile.createNewFile();
				    	
				    	FileOutputStream outputStream = new FileOutputStream(newFile);
				    	try
				    	{
				    		bitmapEntry.get().compress(Bitmap.CompressFormat.JPEG, quality, outputStream);
				    		
							outputStream.flush();
				    	}
				    	finally
				    	{
							outputStream.close();
				    	}
						
						result[0] = newFile.getAbsolutePath(); 
					}
					catch (IllegalAccessException e)
					{
						Loggable.Error("Error getPathForStyledImage", e);
						result[0] = null;
					}
					catch (Throwable e)
					{
						Loggable.Error("Error getPathForStyledImage ",  e);
					}
					finally
					{
						lock.release();
					}
				}
			});
			
			Loggable.ThreadBlock("ImagePickerProvider, near 274");
			
			// Exceptions from dispatching or waiting also end in null.
			lock.acquire();
			
			toReturn = result[0]; 
		}
		catch (Throwable e)
		{
			Loggable.Error("Some errors in getStyledImagePath", e);
    		toReturn = null;
		}
		
    	return toReturn;
	}
	
	/**
	 * Returns currentLimit for a null path or one with both filter=0 and enhanced=0; otherwise the
	 * limit depends on the screen alone.
	 */
	public int getSuggestedSizeLimit(String styledImagePath, int currentLimit) 
	{
		if (styledImagePath == null||(styledImagePath.contains("filter=0")&&styledImagePath.contains("enhanced=0")))
			return currentLimit;

		DisplayMetrics displayMetrics = ResourceProvider.getApplicationContext().getResources().getDisplayMetrics();

        int width = displayMetrics.widthPixels;
        int height = displayMetrics.heightPixels;
        float density = displayMetrics.density;
        int maxDimension = Math.max(width, height);
        int minDimension = Math.min(width, height);

        int toReturn;
    	
        // Example: 480x800 at density 1.5 passes both tests and 800 is not below 800, giving 1024;
        // 480x782 gives 720, density 0.75 gives 640, and a short side of 720 or density 2 gives
        // 1280.
        if (minDimension < 720 && !(density >= 2))
        {
        	if (!(density < 1) && maxDimension > 480)
        		toReturn = maxDimension < 800 && minDimension <= 480 ? 720 : DEFAULT_SMALL_IMAGE_SIZE;
        	else 
        		toReturn = 640;
        } 
        else toReturn = DEFAULT_BIG_IMAGE_SIZE;
        
        return toReturn;
	}
	
	/**
	 * Returns the cached bitmap and also writes it to thumbnailPath as JPEG, or when not cached
	 * decodes whatever is already at thumbnailPath; null on any failure.
	 */
	public Bitmap getThumbnail(String imagePath, String thumbnailPath)
	{
		HashMap<String, String> info = ImageEntry.parseImagePath(imagePath);
		
		Bitmap toReturn = null;
		
		try
		{
			// A missing image_id or orientation makes parseInt throw, which the outer catch turns
			// into null.
			ImageEntry entry = new ImageEntry(Integer.parseInt(info.get("image_id")), info.get("path"), Integer.parseInt(info.get("orientation")));
			if (info.containsKey("temp"))
				entry.setIsTemp(true);
			
			if (StrictCache.instance().isCached(entry.getCacheKey(false), true))
			{
				toReturn = StrictCache.instance().get(entry.getCacheKey(false), true);
				
				File file = new File(thumbnailPath);
				file.getParentFile().mkdirs();
				if (!file.exists())
		    		file.createNewFile();
				
				// Write failures are only logged, so the cached bitmap is still returned.
				try
				{
					FileOutputStream outputStream = new FileOutputStream(file);
					try
					{
						toReturn.compress(Bitmap.CompressFormat.JPEG, 89, outputStream);
						outputStream.flush();
					}
					finally
					{
						outputStream.close();
					}
				}
				catch (Throwable e)
				{
					Loggable.Error("Cannot store thumbnail", e);
				}
			}
			else
			{
				try
				{
					toReturn = BitmapFactory.decodeFile(thumbnailPath);
				}
				catch (Throwable e)
				{
					Loggable.Error("Cannot read thumbnail from disk", e);
				}
			}
		}
		catch (Throwable e)
		{
			Loggable.Error("Cannot get thumbnail", e);
			toReturn = null;
		}
		
		return toReturn;
	}
}
