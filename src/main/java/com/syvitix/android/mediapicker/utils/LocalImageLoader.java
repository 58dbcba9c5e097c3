/*
 * Loads gallery bitmaps, thumbnails and filter previews away from the UI thread through a lazily
 * created singleton. Light work (thumbnail enqueueing, filter previews, limit changes) runs on the
 * "thread" queue. A dedicated consumer drains thumbTasks. Heavy decodes go through
 * dispatchHighload into highloadTasks, which six worker queues drain in parallel. getImage decodes
 * with getBitmapByPath, which samples with getSampleSize and turns with rotateImage, then styles
 * the result through ImageProcessor. Every result goes back through exec on the working thread or
 * through post, and images that fail to load are replaced by a generated placeholder from
 * getFailedBitmap.
 */
package com.syvitix.android.mediapicker.utils;

import android.app.Activity;
import android.content.Context;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.util.DisplayMetrics;

import com.syvitix.android.mediapicker.entries.ActionCallback;
import com.syvitix.android.mediapicker.entries.BitmapEntry;
import com.syvitix.android.mediapicker.entries.CancellableRunnable;
import com.syvitix.android.mediapicker.entries.ImageDataEntry;
import com.syvitix.android.mediapicker.entries.ImageEntry;
import com.syvitix.android.mediapicker.gl.ImageProcessor;
import com.syvitix.android.mediapicker.providers.ActivityClassProvider;
import com.syvitix.android.mediapicker.providers.AssetsProvider;
import com.syvitix.android.mediapicker.providers.LangProvider;
import com.syvitix.android.mediapicker.providers.LruCacheProvider;
import com.syvitix.android.mediapicker.providers.ResourceProvider;

import java.io.File;
import java.io.InputStream;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Semaphore;

public class LocalImageLoader 
	extends Loggable {

	/**
	 * Created on the first call to instance(); the constructor starts both dispatcher queues, so
	 * any later call can post work straight away.
	 */
	private static LocalImageLoader instance;

	/**
	 * When positive, the thumbnail consumer cancels tasks instead of running them once the backlog
	 * reaches this size; -1 disables the check.
	 */
	private int thumbnailTasksLimit = -1;

	/**
	 * Each flag guards a one-time startup of consumer threads. thumbload_inited is only touched on
	 * the "thread" queue and highload_inited only on highloadThread, so each startup happens once.
	 */
	private boolean thumbload_inited = false;
	private boolean highload_inited = false;

	/**
	 * Bounded queues: when full, offer returns false and the task is not queued.
	 */
	private ArrayBlockingQueue<CancellableRunnable> thumbTasks =
			new ArrayBlockingQueue<CancellableRunnable>(1000);

	private ArrayBlockingQueue<Runnable> highloadTasks =
			new ArrayBlockingQueue<Runnable>(500);

	/**
	 * "thread" serialises light work; highloadThread only starts and feeds the highload workers
	 * and runs the delayed watchdog from getImage.
	 */
	private DispatchQueue thread = null, highloadThread = null;

	/**
	 * Thumbnail sizing values, computed once on the first getThumbnailForImage call.
	 */
	private boolean use_small_thumb;

	private int use_thumb_size;
	private int use_thumb_sample_size;
	private int use_thumb_small_sample_size;

	private boolean use_small_thumb_inited = false;

	/**
	 * Result of the device check in getSampleSize, evaluated at most once.
	 */
	private static boolean deviceIsSamsung = false;
	private static boolean deviceIsSamsungInited = false;

	public static LocalImageLoader instance() {
		if (instance == null) {
			instance = new LocalImageLoader();
		}
		return instance;
	}

	private LocalImageLoader() {

		thread = new DispatchQueue("ImagePickerThumbQueue");
		thread.start();

		highloadThread = new DispatchQueue("ImagePickerDiskQueue");
		highloadThread.start();
	}

	/**
	 * Enqueueing is done on the "thread" queue, so starting the consumer and offering the task are
	 * ordered with setThumbTasksLimit and other invoke work.
	 */
	private void dispatchThumbnail(final CancellableRunnable runnable) {
		LocalImageLoader.this.invoke(new Runnable() {

			@Override
			public void run() {
				initThumbQueue();
				thumbTasks.offer(runnable);
			}
		});
	}

	/**
	 * Draws a size×size RGB_565 square on a dark background with two centred localized lines. Size
	 * -1 means a default edge of dp(146) with 10 dp text, and only that default variant is cached,
	 * under "thumb_error_image-1".
	 */
	private Bitmap getFailedBitmap(int size) {

		String key = "thumb_error_image" + size;
		boolean defaultSize = size == -1;
		// A cached default bitmap is reused only while it is not recycled; otherwise a new one is
		// drawn and put back under the same key.
		if (size == -1 && LruCacheProvider.instance().isCached(key)) {
			Bitmap bmp = LruCacheProvider.instance().isCached(key)
					? LruCacheProvider.instance().get(key)
					: null;
			if (bmp != null && !bmp.isRecycled()) {
				return LruCacheProvider.instance().get(key);
			}
		}

		int textSize = 16;
		float textHeightOffset = ActivityClassProvider.dp(7.0F);
		if (size == -1) {
			size = ActivityClassProvider.dp(146.0F);
			textSize = 10;
		}

		Bitmap bmp = Bitmap.createBitmap(size, size, Bitmap.Config.RGB_565);
		Paint p = new Paint();
		p.setAntiAlias(true);
		p.setColor(0xffffffff);
		p.setTextSize(ActivityClassProvider.dp(textSize));
		p.setTypeface(ActivityClassProvider.getDefaultTypeface());
		Canvas canvas = new Canvas(bmp);
		canvas.drawColor(0xff111111);

		boolean singleFailText = false;

		if (singleFailText) {
			String s = LangProvider.getLocalizedString(48);
			canvas.drawText(s,
					(int) (((float) size / 2f)
							- (p.measureText(s, 0, s.length()) / 2f)),
					(int) ((((float) size / 2f) + textHeightOffset)),
					p);
		} else {
			String s1 = LangProvider.getLocalizedString(49);
			String s2 = LangProvider.getLocalizedString(50);

			float s1w = p.measureText(s1, 0, s1.length());
			float s2w = p.measureText(s2, 0, s2.length());

			float textSizeDp = ActivityClassProvider.dp(textSize);

			// "top" is the centre coordinate used for both axes. For size 300 it is 150, and the
			// two baselines sit at 150 ∓ textSizeDp/2 + dp(7), so the lines stack around the
			// middle.
			int top = (int) ((float) size / 2f);

			canvas.drawText(s1,
					(int) (top - (s1w / 2f)),
					(int) (top - (textSizeDp / 2f) + textHeightOffset),
					p);

			canvas.drawText(s2,
					(int) (top - (s2w / 2f)),
					(int) (top + (textSizeDp / 2f) + textHeightOffset),
					p);
		}

		if (defaultSize) {
			LruCacheProvider.instance().put(key, bmp);
		}

		return bmp;
	}

	/**
	 * Columns read by both MediaStore queries in getImageByUri.
	 */
	private String[] getMediaColumnsProjection() {
		return new String[] { MediaStore.Images.ImageColumns._ID, 
				MediaStore.Images.ImageColumns.DATA, 
				MediaStore.Images.ImageColumns.ORIENTATION, 
				MediaStore.Images.ImageColumns.BUCKET_ID };
	}

	/**
	 * Starts one consumer that blocks on take() and runs each task in arrival order; a Throwable
	 * escaping a task is logged and ends the loop.
	 */
	private void initThumbQueue() {
		if (!thumbload_inited) {

			DispatchQueue thumbQueue = 
					new DispatchQueue("ThumbnailLoadQueue");
			thumbQueue.start();
			thumbQueue.postRunnable(new Runnable() {
				@Override
				public void run() {
					try {
						while (true) {
							CancellableRunnable task = thumbTasks.take();
							if (task != null) {
								// Example: with a limit of 10, a task taken while 9 or more others
								// are still queued is cancelled, which drops the oldest requests
								// during fast scrolling.
								if (thumbnailTasksLimit > 0 
										&& (thumbTasks.size() + 1) 
										>= thumbnailTasksLimit) {
									task.cancel();
								} else {
									task.toRunnable().run();
								}
							} else {
								break;
							}
						}
					} catch (Throwable e) {
						Error(
								"Error in thumbnail loop", 
								e);
					}
				}
			}, 0);
			thumbload_inited = true;
		}
	}

	/**
	 * Returns true only when the callback was executed synchronously on the caller's thread.
	 * Alternate thumbnails are looked up in StrictCache first, then in the LRU cache like any
	 * other thumbnail.
	 */
	private boolean postThumbnailFromMemcache(String cacheKey,
											  boolean alternateFile,
											  ActionCallback<Object> callback) {
		if (alternateFile) {
			if (StrictCache.instance().isCached(cacheKey)) {
				callback.exec(StrictCache
						.instance()
						.get(cacheKey));
				return true;
			} else {
				// This would be kinda...pretty much strange
				Warn(
						"Something went wrong: strict cache doesn't conatin "
						+ "the thumb with key: %s", 
						cacheKey);
			}
		}
		if (LruCacheProvider
				.instance()
				.isCached(cacheKey)) {
			callback.exec(LruCacheProvider
					.instance()
					.get(cacheKey));
			return true;
		}

		return false;
	}

	/**
	 * Scales so the longer side becomes toSize while keeping the aspect ratio; for example,
	 * 400×200 to 100 gives a multiplier of 0.25, so 100×50.
	 */
	@SuppressWarnings("unused")
	private Bitmap scaleThumbnail(int toSize, final Bitmap bitmap) {

		float multiplier = Math.min(((float) toSize / (float) bitmap.getWidth()),
				((float) toSize / (float) bitmap.getHeight()));
		int width = (int) (bitmap.getWidth() * multiplier);
		int height = (int) (bitmap.getHeight() * multiplier);
		Bitmap scaledBitmap = 
				Bitmap.createScaledBitmap(bitmap, width, height, true);
		return scaledBitmap;
	}

	private String tryFixContentPath(String contentPath) {
		String resultPath = null;
		contentPath = contentPath.substring("content://".length());
		if (contentPath.contains("/")) {
			contentPath = contentPath.substring(contentPath.indexOf("/"));
			if (new File(contentPath).exists()) {
				resultPath = contentPath;
			}
		}
		return resultPath;
	}

	/////////////////////// PUBLIC METHODS ---------------------------

	public void dispatchHighload(final Runnable runner) {
		// On the first dispatch, six worker queues are started, all taking from the shared
		// highloadTasks. Tasks may therefore run up to six at a time and finish out of submission
		// order.
		invokeHighload(new Runnable() {
			@Override
			public void run() {
				if (!highload_inited) {
					for (int index = 0; index < 6; index++) {
						DispatchQueue queue = 
								new DispatchQueue(
										"ImagePickerDiskQueue#" 
												+ index);
						queue.start();
						queue.postRunnable(new Runnable() {
							@Override
							public void run() {
								try {
									while (true) {
										final Runnable task =
												highloadTasks.take();
										if (task != null) {
											task.run();
										} else {
											break;
										}
									}
								} catch (Throwable e) {
									Error(Thread.currentThread()
											+ " error "
											+ e.getClass().getSimpleName()
											+ " "
											+ e.getMessage(), e);
								}
							}
						}, 0);
					}
					highload_inited = true;
				}
				highloadTasks.offer(runner);
			}
		});
	}

	/**
	 * Decodes in two passes: a bounds-only pass, then a sampled decode. For orientations other
	 * than 0 and 180, width and height are swapped so that sampling uses the displayed dimensions.
	 * On any error the bitmap is null; when imageEntry is given, it is replaced by a screen-sized
	 * placeholder and the entry is marked failed.
	 */
	public BitmapEntry getBitmapByPath(String imagesPath,
									   int toMaxSize,
									   ImageEntry imageEntry) {
		BitmapEntry entry = new BitmapEntry();

		try {
			boolean rotated = false;
			if (imageEntry != null) {
				if (imageEntry.getOrientation() != 0 
						&& imageEntry.getOrientation() != 180) {
					rotated = true;
				}
			}
			imagesPath = GalleryPickerUtils.getFilePath(imagesPath);
			File image = new File(imagesPath);
			BitmapFactory.Options bfo = new BitmapFactory.Options();
			bfo.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(image.getAbsolutePath(), 
					bfo);
			int imageWidth =
					rotated ? bfo.outHeight : bfo.outWidth;
			int imageHeight =
					rotated ? bfo.outWidth : bfo.outHeight;

			int sampleSize = 
					getSampleSize(
							imageWidth, 
							imageHeight, 
							toMaxSize);
			int resizedWidth = 
					imageWidth / sampleSize;
			int resizedHeight =
					imageHeight / sampleSize;

			bfo.inSampleSize = 
					sampleSize;
			bfo.inJustDecodeBounds = false;
			bfo.inDither = true;
			bfo.inPurgeable = true;

			entry.set(BitmapFactory.decodeFile(
					image.getAbsolutePath(),
					bfo));

			// After the real decode, outWidth and outHeight hold the sampled size; with no size
			// cap, that size (swapped for rotated images) is recorded as the crop size.
			if (toMaxSize == -1 
					&& imageEntry != null) {
				imageEntry.setCropWidth(rotated ? bfo.outHeight : bfo.outWidth);
				imageEntry.setCropHeight(rotated ? bfo.outWidth : bfo.outHeight);
			}

			rotateImage(imageEntry, entry);
		} catch (Throwable e) {
			Error(
					"Cannot get image", 
					e);
			entry.set(
					null);
		}
		if (entry.get() == null && imageEntry != null) {
			entry.set(
					getFailedBitmap(
							ActivityClassProvider.getScreenMinSize()));
			entry.setFailed();
			return entry;
		}
		return entry;
	}

	/**
	 * Works on a new ImageEntry built from inputEntry. A failed decode is returned to the callback
	 * unstyled; otherwise the decoded bitmap is styled and the styled bitmap is handed over. With
	 * sync the callback is executed on the worker thread, otherwise it is posted. Errors deliver
	 * null.
	 */
	public void getImage(ImageEntry inputEntry,
						 final boolean nofilter,
						 final boolean noEnhance,
						 final ActionCallback<BitmapEntry> callback,
						 final boolean sync,
						 final int toMaxSize,
						 final int context) {

		final ImageEntry image = new ImageEntry(inputEntry);

		final Runnable getter = new Runnable() {
			@Override
			public void run() {
				try {
					final BitmapEntry entry = 
							getBitmapByPath(
									image.getPath(),
									toMaxSize,
									image);

					// If bitmap is failed, we shouldn't process it
					if (entry.getFailed()) {

						if (sync) {
							callback.exec(
									entry);
						} else {
							callback.post(
									entry);
						}

						return;
					}

					if (image.getIsStyled() && image.getStyle().getIsCropped()) {
						image.getStyle().getCropData();
					}

					ImageProcessor.instance()
							.style(
									image,
									entry.get(),
									nofilter,
									noEnhance,
									new ActionCallback<Bitmap>() {
										@Override
										public void run(Bitmap bitmap) {

											entry.set(bitmap);

											if (sync) {
												callback.exec(entry);
											} else {
												callback.post(entry);
											}
										}
									}, 
									false, 
									toMaxSize, 
									context);

				} catch (Throwable e) {
					Error(
							"Error.. Fuck :(",
							e);
					
					if (sync) {
						callback.exec(null);
					} else {
						callback.post(null);
					}
				}
			}
		};

		// Sync mode blocks the caller on a semaphore until a highload worker has run the getter.
		// Since the dispatch is queued on highloadThread, the caller must not be that thread.
		// unlockExecuted makes the release happen only once.
		if (sync) {
			final Semaphore lock = new Semaphore(0);
			try {

				final boolean[] unlockExecuted = new boolean[1];

				final Runnable unlock = new Runnable() {
					@Override
					public void run() {
						if (!unlockExecuted[0]) {
							lock.release();
							unlockExecuted[0] = true;
						}
					}
				};
				dispatchHighload(new Runnable() {
					@Override
					public void run() {
						getter.run();
						unlock.run();
					}
				});

				// The watchdog fires 10 s later on highloadThread and only logs the caller's
				// thread name if the getter has not finished; it does not release the caller.
				final String threadName =
						Thread.currentThread().getName();
				invokeHighload(new Runnable() {
					@Override
					public void run() {
						if (!unlockExecuted[0]) {
							Error("!!!WARNING!!!"
									+ " IMAGE GETTER IS STILL RUNNING IN 10 "
									+ "SECONDS ON %s THREAD",
									threadName);
						}
					}
				}, 10000);
				lock.acquire();
			} catch (Throwable e) {
				Error("Cannot get image sync");
			}
		} else {
			dispatchHighload(getter);
		}
	}

	/**
	 * Resolves a URI to an ImageEntry, or returns null when neither a file path nor a file scheme
	 * is available. The path is then looked up in external MediaStore by its DATA column. A path
	 * with no MediaStore row gets id -1 and the flagged constructor, and a missing rotation is
	 * read from EXIF.
	 */
	public ImageEntry getImageByUri(Activity activity,
									Uri uri) {
		boolean notExists = false;
		ImageEntry entry = null;

		String filePath = null;
		int orientation = 0;
		int imageId;
		Warn("Getting image by uri %s, scheme: %s file: %s",
				uri.getPath(), uri.getScheme(), uri.getLastPathSegment());

		if ("content".equals(uri.getScheme())) {
			Cursor cursor = ResourceProvider
					.getApplicationContext()
					.getContentResolver()
					.query(uri,
							getMediaColumnsProjection(),
							null,
							null,
							null);
			if (cursor != null 
					&& cursor.getCount() != 0) {
				int dataIndex =
						cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
				int imageIdIndex =
						cursor.getColumnIndex(MediaStore.Images.ImageColumns._ID);
				int orientationIndex =
						cursor.getColumnIndex(MediaStore.Images.ImageColumns.ORIENTATION);

				cursor.moveToFirst();
				imageId = 
						cursor.getInt(
								imageIdIndex);
				filePath = 
						cursor.getString(
								dataIndex);
				orientation = 
						cursor.getInt(
								orientationIndex);

				// MediaStore can report a path that no longer exists. The code first tries the
				// path embedded in the URI, then the same path with each segment URI-encoded.
				if (filePath != null && !(new File(filePath).exists())) {
					String fixedPath = tryFixContentPath(uri.toString());
					if (fixedPath == null) {
						// Example: "/sdcard/my pic.jpg" splits into "", "sdcard" and "my pic.jpg",
						// and becomes "/sdcard/my%20pic.jpg". Empty segments add nothing, so the
						// leading slash is not doubled.
						String[] segments = filePath.split("/");
						String encodedPath = "";
						for (String segment : segments) {
							encodedPath += (segment.length() == 0
									? "" : "/" + Uri.encode(segment));
						}
						if (new File(encodedPath).exists()) {
							filePath = encodedPath;
						}
					} else {
						filePath = fixedPath;
					}
				}
			} else {
				String fixedPath = tryFixContentPath(uri.toString());
				if (fixedPath != null) {
					filePath = fixedPath;
				}
			}
			GalleryPickerUtils.closeCursor(cursor);
		}

		if (filePath != null || "file".equals(uri.getScheme())) {

			int bucketId = 0;
			String bucketName = null;

			// Reset so that a path not found in MediaStore keeps id -1, even when the content
			// query produced an id.
			imageId = -1;

			if (filePath == null) {
				filePath = GalleryPickerUtils.getFilePath(
						uri.toString());
			}

			notExists = true;

			Cursor cursor = activity
					.getContentResolver()
					.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
							getMediaColumnsProjection(),
							MediaStore.Images.ImageColumns.DATA + "=? ",
							new String[]{filePath},
							null);
			Error("Getting content image by path result. Path: %s, count: %d",
					filePath, cursor == null ? 0 : cursor.getCount());

			if (cursor != null 
					&& cursor.moveToFirst()) {

				notExists = false;

				imageId = 
						cursor.getInt(
								cursor.getColumnIndex(MediaStore.Images.ImageColumns._ID));
				orientation = 
						cursor.getInt(
								cursor.getColumnIndex(MediaStore.Images.ImageColumns.ORIENTATION));

			}

			GalleryPickerUtils.closeCursor(cursor);

			if (notExists) {
				entry = new ImageEntry(imageId,
						filePath,
						true,
						orientation);
			} else {
				entry = new ImageEntry(
						imageId,
						filePath,
						orientation);
			}


			if (bucketName != null) {
				entry.setBucketId(bucketId);
			}

			File file = new File(filePath);

			// EXIF is consulted only when MediaStore reported no rotation.
			if (orientation == 0) {
				setOrientationByPath(entry, file);
			}
		}

		return entry;
	}

	/**
	 * A cache hit is executed synchronously on the caller. A miss loads "<previews
	 * folder><lowercased filter name>.jpg" from assets on the "thread" queue and posts the result.
	 * A failed load posts a placeholder of sizeOnFail, which is not cached.
	 */
	public void getPreviewForFilter(final Context context,
									final int filter_id,
									final int sizeOnFail,
									final ActionCallback<Object> callback) {

		final String key = LruCacheProvider
				.instance()
				.getFilterPreviewCacheKey(filter_id);

		if (LruCacheProvider
				.instance()
				.isCached(key)) {
			callback.exec(LruCacheProvider
					.instance()
					.get(key));
			return;
		}

		invoke(new Runnable() {
			@Override
			public void run() {
				// Checked again because an earlier queued request for the same filter may have
				// filled the cache meanwhile.
				if (LruCacheProvider
						.instance()
						.isCached(key)) {
					callback.post(LruCacheProvider
							.instance()
							.get(key));
					return;
				}

				AssetManager am = 
						context
								.getAssets();

				Bitmap bmp;
				boolean failed = false;
				try {

					String previewsFolder = AssetsProvider.getPreviewsFolder();
					previewsFolder += ImageProcessor.Filters[filter_id][0].toLowerCase();
					InputStream previewStream = 
							am.open(
									previewsFolder + ".jpg");
					try {
						bmp = 
								BitmapFactory.decodeStream(previewStream);
					} finally {
						previewStream.close();
					}
				} catch (Throwable e) {
					bmp = null;
					failed = true;
					Error(
							"Cannot get preview for filter %d", 
							e, 
							filter_id);
				}

				if (!failed) {
					LruCacheProvider
							.instance()
							.put(key, 
									bmp);
				} else {
					bmp = getFailedBitmap(sizeOnFail);
				}
				callback.post(bmp);
			}
		});
	}

	public DispatchQueue getQueue() {
		return thread;
	}

	/**
	 * Returns an integer divisor for inSampleSize, not limited to powers of two. For images larger
	 * than the screen, rounding is down only once the device has been detected as Samsung; for
	 * images that fit, it is down only on non-Samsung devices when the image is within 1300×780 in
	 * either orientation.
	 */
	public int getSampleSize(int width, int height, int toMaxSize) {
		DisplayMetrics displayMetrics =
				ResourceProvider
						.getApplicationContext()
						.getResources()
						.getDisplayMetrics();
		int screenWidth = displayMetrics.widthPixels;
		int screenHeight = displayMetrics.heightPixels;
		// When set, the sample size is rounded down instead of up
		boolean roundDown = deviceIsSamsung;
		if ((width <= screenWidth && height <= screenHeight) 
				|| (width <= screenHeight && height <= screenWidth)) {
			if (!deviceIsSamsungInited) {
				String device = Build.DEVICE.toLowerCase();
				String manufacturer = Build.MANUFACTURER.toLowerCase();

				deviceIsSamsung =
						((device.indexOf("samsung") != -1) 
								|| (manufacturer.indexOf("samsung") != -1));
				deviceIsSamsungInited = true;
			}

			// Example: toMaxSize 500 with a 1200×700 image on a non-Samsung device gives 2.4,
			// floored to 2. A 4000×3000 image larger than the screen gives ceil(8) = 8.
			roundDown = (!deviceIsSamsung) && 
					((width <= 1300 && height <= 780) 
							|| (width <= 780 && height <= 1300));
		}

		int sampleSize = 1;
		if (toMaxSize > 0) {
			if (width > toMaxSize || height > toMaxSize) {

				float divisor = 
						(float) Math.max(width, 
								height) 
								/ (float) toMaxSize;
				sampleSize = (int) (roundDown 
						? Math.floor(divisor) 
						: Math.ceil(divisor));
			}
		} else {
			// Without a cap, the target is the longer screen side limited to 1024. On a 1080×1920
			// screen that is 1024, so a 3000×2000 image gives ceil(2.93) = 3.
			int toWidth = Math.min(1024, Math.max(
					displayMetrics.widthPixels, 
					displayMetrics.heightPixels));
			if (toMaxSize > 0) {
				toWidth = Math.min(toWidth, toMaxSize);
			}

			if (width > toWidth 
					|| height > toWidth) {

				float divisor = (float) Math.max(width, 
						height) 
						/ (float) toWidth;
				sampleSize = (int) (roundDown 
						? Math.floor(divisor) 
						: Math.ceil(divisor));
			}
		}

		return sampleSize;
	}

	public int getThumbTasksLimit() {
		return thumbnailTasksLimit;
	}

	/**
	 * A memory-cache hit is executed synchronously. Otherwise a cancellable task on the thumbnail
	 * consumer rechecks the cache and builds the bitmap. It caches and posts the result with its
	 * load time; a missing bitmap is replaced by the default placeholder and is not cached.
	 */
	public void getThumbnailForImage(final ImageEntry image,
									 final boolean gridThumb,
									 final ActionCallback<Object> imageCallback) {

		final ActionCallback<Object> callback = imageCallback;

		// For example, a thumb size of 292 px gives a sample of ceil(512/292) = 2 and a small
		// sample of ceil(512/146) = 4. Below 192 px, small thumbnails are used throughout.
		if (!use_small_thumb_inited) {
			use_thumb_size = ActivityClassProvider.dp(146.0F, 2.5F);
			use_small_thumb = use_thumb_size < 192;
			use_thumb_sample_size = (int) Math.max(
					(float) Math.ceil((float) 512 / (float) use_thumb_size),
					1);
			use_thumb_small_sample_size = (int) Math.max((float)
							Math.ceil((float) 512 / ((float) use_thumb_size / 2f)),
					1);
			use_small_thumb_inited = true;
		}

		// The key is the large variant for alternate thumbnails, or for grid thumbs when small
		// thumbs are off; every other case uses the small key.
		final boolean smallThumbKey = !(image.getUseAlternateThumb() || gridThumb && !use_small_thumb);
		final String cacheKey = image.getCacheKey(smallThumbKey);

		if (postThumbnailFromMemcache(cacheKey, image.getUseAlternateThumb(), callback)) {
			return;
		}

		dispatchThumbnail(new CancellableRunnable() {

			@Override
			public void run() {
				final long tl = System.currentTimeMillis();

				final ImageDataEntry entry = new ImageDataEntry(
						image.getImageId());

				if (image.getIsTemp()) {
					entry.setIsTemp(true);
				}

				if (LruCacheProvider.instance().isCached(cacheKey)) {
					entry.setBitmap(LruCacheProvider.instance().get(
							cacheKey));
					callback.post(entry);
					return;
				}

				// Temporary images are not in MediaStore, so they are decoded from the file: 96 px
				// for small use, otherwise the thumb size.
				if (image.getIsTemp()) {
					BitmapEntry tempEntry =
							!gridThumb || use_small_thumb
									? getBitmapByPath(
									image.getPath(), 96, image)
									: getBitmapByPath(
									image.getPath(), use_thumb_size,
									image);

					if (!tempEntry.getFailed() 
							&& tempEntry.get() != null) {
						entry.setBitmap(tempEntry.get());
					}
				} else {
					// The MICRO thumbnail is tried only for small use. If it is missing, or for
					// large grid thumbs, the MINI thumbnail is decoded with the matching sample
					// size.
					boolean useMicroThumb = !gridThumb || use_small_thumb;

					Bitmap original = useMicroThumb
							? MediaStore.Images.Thumbnails.getThumbnail(ResourceProvider
							.getApplicationContext().getContentResolver(), image
							.getImageId(), MediaStore.Images.Thumbnails.MICRO_KIND, null)
							: null;

					if (original == null) {
						BitmapFactory.Options opts = new BitmapFactory.Options();
						opts.inSampleSize = useMicroThumb 
								? use_thumb_small_sample_size
								: use_thumb_sample_size;
						original = 
								MediaStore.Images.Thumbnails.getThumbnail(
										ResourceProvider
												.getApplicationContext()
												.getContentResolver(), 
										image.getImageId(), 
										MediaStore.Images.Thumbnails.MINI_KIND, 
										opts);
					}

					BitmapEntry bitmapEntry = 
							new BitmapEntry(original);

					rotateImage(
							image, 
							bitmapEntry);

					entry.setBitmap(
							bitmapEntry.get());
				}

				if (entry.getBitmap() == null) {
					entry.setBitmap(
							getFailedBitmap(
									-1));
				} else {
					LruCacheProvider
							.instance()
							.put(cacheKey, 
									entry.getBitmap());
				}

				entry.setLoadedIn((int) (System.currentTimeMillis() - tl));

				callback.post(entry);
			}
		});
	}

	/**
	 * Runs on the same single queue as thumbnail enqueueing and limit changes, so these keep their
	 * posting order.
	 */
	public void invoke(Runnable runnable) {
		thread.postRunnable(runnable, 0);
	}

	public void invoke(Runnable runnable,
					   int delay) {
		thread.postRunnable(runnable, delay);
	}

	public void invokeHighload(Runnable runnable) {
		highloadThread.postRunnable(runnable, 0);
	}

	public void invokeHighload(Runnable runnable,
							   int delay) {
		highloadThread.postRunnable(runnable, delay);
	}

	/**
	 * Replaces the bitmap with a new one turned by the entry's orientation in degrees. A null
	 * bitmap or zero orientation leaves it unchanged, and if creating the new bitmap fails, the
	 * original stays.
	 */
	public void rotateImage(ImageEntry imageEntry,
							BitmapEntry bitmapEntry) {
		if (imageEntry == null) {
			Warn("Image cannot be rotated, because it's null");
			return;
		}

		if (bitmapEntry.get() == null || imageEntry == null || imageEntry.getOrientation() == 0) {
			return;
		}

		final Matrix resultMatrix = new Matrix();
		resultMatrix.preRotate(imageEntry.getOrientation());

		try {
			Bitmap rotated =
					Bitmap.createBitmap(
							bitmapEntry.get(), 0, 0,
							bitmapEntry.get().getWidth(),
							bitmapEntry.get().getHeight(),
							resultMatrix,
							false);
			bitmapEntry.set(rotated);
		} catch (Throwable e) {
			Error(
					"Cannot rotate bitmap", 
					e);
		}
	}

	/**
	 * Maps the EXIF orientation tag to 0, 90, 180 or 270 degrees; any other tag value stays 0. If
	 * reading fails, the error is logged and the entry is left untouched.
	 */
	public void setOrientationByPath(
			ImageEntry entry, 
			File file) {
		try {
				ExifInterface exif = 
						new ExifInterface(
								file.getAbsolutePath());
				int value = 
						exif.getAttributeInt(
								ExifInterface.TAG_ORIENTATION, 
								ExifInterface.ORIENTATION_UNDEFINED);
				int angle = 0;
				switch (value) {
					case ExifInterface.ORIENTATION_NORMAL:
					case ExifInterface.ORIENTATION_UNDEFINED:
						angle = 0;
						break;
					case ExifInterface.ORIENTATION_ROTATE_90:
						angle = 90;
						break;
					case ExifInterface.ORIENTATION_ROTATE_180:
						angle = 180;
						break;
					case ExifInterface.ORIENTATION_ROTATE_270:
						angle = 270;
						break;
				}
				entry.setOrientation(
						angle);
		} catch (Throwable e) {
			Error(
					"Cannot read orientation from EXIF", 
					e);
		}
	}

	/**
	 * The new limit is applied on the "thread" queue, after work already invoked there; the
	 * thumbnail consumer reads the field from its own thread.
	 */
	public void setThumbTasksLimit(final int limit) {

		invoke(new Runnable() {
			@Override
			public void run() {
				thumbnailTasksLimit = limit;
			}
		});

	}
}
