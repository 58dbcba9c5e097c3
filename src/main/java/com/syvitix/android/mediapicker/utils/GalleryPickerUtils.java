/*
 * Groups media-store images into albums on a worker and provides view helpers for animations,
 * selectors, caption limits and device checks. One eager instance is shared. invokeGetAlbums wraps
 * getAlbums in a Runnable and passes it to invoke, which hands it to LocalImageLoader, so album
 * results reach the caller only through the ActionCallback arguments. Device and hard-animation
 * checks are computed on their first call and cached in static fields with no locking. The
 * animation helpers set the end value again in onAnimationEnd; for a null view, bounce and fade
 * run the follow-up at once, and below API 12 fade uses AlphaAnimation while bounce and scale skip
 * animating.
 */
package com.syvitix.android.mediapicker.utils;

import android.animation.Animator;
import android.annotation.TargetApi;
import android.content.ContentResolver;
import android.database.Cursor;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.provider.MediaStore.Images.Media;
import android.util.StateSet;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.EditText;
import android.widget.Toast;

import com.syvitix.android.mediapicker.GalleryPickerActivity;
import com.syvitix.android.mediapicker.entries.ActionCallback;
import com.syvitix.android.mediapicker.entries.AlbumEntry;
import com.syvitix.android.mediapicker.entries.ImageEntry;
import com.syvitix.android.mediapicker.providers.ActivityClassProvider;
import com.syvitix.android.mediapicker.providers.LangProvider;
import com.syvitix.android.mediapicker.providers.ResourceProvider;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class GalleryPickerUtils extends Loggable {
    public static final boolean SMALL_SCREEN_FILTERS_ENABLED = false;

    /**
     * Created when the class is loaded, so the constructor's call to LocalImageLoader.instance()
     * also runs at that point.
     */
    private static GalleryPickerUtils instance =
            new GalleryPickerUtils();

    public static GalleryPickerActivity sharedInstance;
    private static final int MaximumCaptionLength = 176;
    /**
     * Written by setForceFiltersDisabled and read by getAreFiltersSupported; when true it turns
     * filters off at any density.
     */
    private static boolean force_filters_disabled = false;

    /**
     * Cache for getHardAnimationsEnabled: hanim_enabled is meaningful only after hanim_inited
     * becomes true on the first call.
     */
    private static boolean hanim_inited = false, hanim_enabled;

    public static View.OnClickListener emptyOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {}
    };

    /**
     * Entries are matched as substrings of Build.MODEL, so a model only has to contain one of
     * them; "GT-S6102" therefore also matches a model named "GT-S6102B".
     */
    private static String[] shittyDevices = {
            "GT-S5360", "GT-S5830M", "GT-S5830i", "GT-S5830C", "GT-S5570I", "GT-S5363", "GT-S5367",
            "GT-S6102", "GT-S6102B", "GT-S5300", "GT-S5839i", "GT-S6802B", "GT-S5302B", "GT-S6802",
            "GT-S5369", "GT-B5330", "GT-B5512B", "ZTE V768", "MS1", "PSPR355", "ONE TOUCH 983",
            "Vodafone Smart II", "TREND", "OMNI", "Multilaser Orion"
    };

    /**
     * Holds the cached result of getIsDeviceShitty, valid only once is_device_shitty_inited is
     * true.
     */
    private static boolean is_device_shitty = false;
    private static boolean is_device_shitty_inited = false;

    private GalleryPickerUtils() {
        LocalImageLoader.instance();
    }

    /**
     * Accepts null and logs close failures instead of throwing, so getAlbums can call it on both
     * its normal and its error path.
     */
    public static void closeCursor(Cursor cursor) {
        if (cursor != null) {
            try {
                cursor.close();
            } catch (Throwable e) {
                Loggable.Error("Cannot close an album cursor", e);
            }
        }
    }

    /**
     * Groups each image row into an AlbumEntry keyed by bucket id and posts the albums in display
     * order. The callback receives null when the query returns no cursor, an empty list when there
     * are no rows, and null after an exception unless it has already been handled.
     */
    private void getAlbums(ContentResolver resolver, ActionCallback<List<AlbumEntry>> callback,
            ActionCallback<Integer[]> cameraBucketCallback) {
        final String[] projection = {
                Media._ID,
                Media.BUCKET_ID,
                Media.BUCKET_DISPLAY_NAME,
                Media.DATA,
                Media.DATE_TAKEN,
                Media.ORIENTATION
        };

        Cursor cursor = null;
        try {
            // Sorting by DATE_TAKEN descending means the first row seen for each bucket is its
            // newest image, which supplies the album's id and the path used for the camera test.
            cursor = Media.query(resolver, Media.EXTERNAL_CONTENT_URI,
                    projection, "", null, Media.DATE_TAKEN + " DESC");

            // A null cursor and an empty result are told apart: null is posted for the first, an
            // empty list for the second.
            if (cursor == null || !cursor.moveToFirst()) {
                closeCursor(cursor);
                callback.post(cursor == null ? null : new ArrayList<>());
                return;
            }

            final List<Integer> orderedKeys = new ArrayList<>();
            final HashMap<Integer, AlbumEntry> albums = new HashMap<>();

            // Column indexes are resolved once here instead of on every row of the loop.
            final int idCol = cursor.getColumnIndex(Media._ID);
            final int bucketIdCol = cursor.getColumnIndex(Media.BUCKET_ID);
            final int bucketNameCol = cursor.getColumnIndex(Media.BUCKET_DISPLAY_NAME);
            final int dataCol = cursor.getColumnIndex(Media.DATA);
            final int dateTakenCol = cursor.getColumnIndex(Media.DATE_TAKEN);
            final int orientationCol = cursor.getColumnIndex(Media.ORIENTATION);

            // The trailing slash keeps the prefix test to files inside the directory: with a
            // camera dir of ".../Camera", a path ".../Camera2/a.jpg" does not start with
            // ".../Camera/".
            final String cameraDir = CameraUtils.getCameraDir() + "/";
            final String vkCameraDir = CameraUtils.getVKCameraDir() + "/";

            // Bucket ids reported through cameraBucketCallback; the two flags make sure only the
            // first matching bucket of each kind is marked as a camera album.
            int cameraEntry = -1;
            int vkCameraEntry = -1;
            boolean cameraSet = false;
            boolean vkCameraSet = false;

            do {
                final int id = cursor.getInt(idCol);
                final int bucketId = cursor.getInt(bucketIdCol);
                final String bucketName = cursor.getString(bucketNameCol);
                final String path = cursor.getString(dataCol);
                // DATE_TAKEN is in milliseconds and is cut to whole seconds, e.g.
                // 1,500,000,000,123 becomes 1,500,000,000.
                final int dateTaken = (int) (cursor.getLong(dateTakenCol) / 1000);
                final int orientation = cursor.getInt(orientationCol);

                final ImageEntry imageEntry =
                        new ImageEntry(bucketId, id, dateTaken, path, orientation);

                // The camera test runs only when a bucket is first seen, so it checks only the
                // bucket's newest path.
                if (!albums.containsKey(bucketId)) {
                    AlbumEntry album = new AlbumEntry(bucketId, bucketName, id);
                    album.addImage(imageEntry);
                    // Camera albums go first, the system camera before the VK camera
                    if (!cameraSet && path != null && path.startsWith(cameraDir)) {
                        album.setIsCamera(true);
                        orderedKeys.add(0, album.getBucketId());
                        cameraEntry = album.getBucketId();
                        cameraSet = true;
                    } else if (!vkCameraSet && path != null && path.startsWith(vkCameraDir)) {
                        album.setIsCamera(true);
                        // If the VK camera bucket is met first it goes to index 0; a system camera
                        // bucket found later is inserted at 0 and pushes it to 1, so both orders
                        // end the same way.
                        orderedKeys.add(cameraSet ? 1 : 0, album.getBucketId());
                        vkCameraEntry = album.getBucketId();
                        vkCameraSet = true;
                    } else {
                        orderedKeys.add(album.getBucketId());
                    }
                    albums.put(album.getBucketId(), album);
                } else {
                    // Later rows of a known bucket are only appended to its album.
                    albums.get(bucketId).addImage(imageEntry);
                }
            } while (cursor.moveToNext());

            // The cursor is closed before the list is built and the callbacks run.
            closeCursor(cursor);

            // Walks orderedKeys to emit albums in display order, updating each album's counter and
            // flagging every album except the last with setHasNext.
            final List<AlbumEntry> rawAlbums = new ArrayList<>();
            if (orderedKeys.size() > 0) {
                final Integer lastKey = orderedKeys.get(orderedKeys.size() - 1);
                for (Integer key : orderedKeys) {
                    final AlbumEntry album = albums.get(key);
                    album.updateCounter();
                    if (key != lastKey) {
                        album.setHasNext();
                    }
                    rawAlbums.add(album);
                }
            }

            // Posted only when at least one camera bucket was found, and before the album list.
            // Index 0 holds the system camera bucket id, index 1 the VK one, and a kind that was
            // not found is null.
            if (cameraSet || vkCameraSet) {
                cameraBucketCallback.post(new Integer[] {
                    cameraSet ? cameraEntry : null,
                    vkCameraSet ? vkCameraEntry : null
                });
            }

            callback.post(rawAlbums);
        } catch (final Throwable e) {
            closeCursor(cursor);
            // Any failure closes the cursor; null is posted only when getHasExecuted reports the
            // callback has not yet been handled, so it is not posted twice.
            if (!callback.getHasExecuted()) {
                callback.post(null);
            }
        }
    }

    /**
     * The non-short-circuit & evaluates every operand; the result is true when density is at least
     * 1 and filters are not forced off, so density 0.75 gives false.
     */
    public static boolean getAreFiltersSupported() {
        return true & ActivityClassProvider.getDensity() >= 1 & !force_filters_disabled;
    }

    public static String getFilePath(String original) {
        String file = original;
        if (original == null) {
            file = null;
        } else if (original.startsWith("file://")) {
            file = original.substring("file://".length());
        } else if (original.startsWith("impick://")) {
            file = file.substring("impick://".length(), file.lastIndexOf("?"));
        }

        return file;
    }

    /**
     * Scans the model list once and caches the result; both branches then return the same cached
     * flag.
     */
    public static boolean getIsDeviceShitty() {
        if (!is_device_shitty_inited) {
            for (String device : shittyDevices) {
                if (Build.MODEL.indexOf(device) != -1) {
                    is_device_shitty = true;
                    break;
                }
            }

            is_device_shitty_inited = true;
            return is_device_shitty;
        } else {
            return is_device_shitty;
        }
    }

    /**
     * Pressed and selected states show the color and every other state a transparent
     * ColorDrawable. StateListDrawable uses the first matching entry, so the WILD_CARD state must
     * be added last or it would match every state.
     */
    private Drawable getSelector(int color) {
        StateListDrawable stateListDrawable = new StateListDrawable();

        Drawable selected;

        if (Build.VERSION.SDK_INT >= 11) {
            selected = new ColorDrawable(color);
        } else {
            // Below API 11 the color is drawn by an anonymous Drawable that fills its bounds with
            // a Paint of that color.
            selected = new Drawable() {
                final Paint paint = new Paint() {
                    {
                        setColor(color);
                    }
                };

                @Override
                public void draw(Canvas canvas) {
                    canvas.drawRect(getBounds(), paint);
                }

                @Override
                public void setAlpha(int i) {}

                @Override
                public void setColorFilter(ColorFilter colorFilter) {}

                @Override
                public int getOpacity() {
                    return 0;
                }
            };
        }

        stateListDrawable.addState(new int[] {
                android.R.attr.state_pressed
        }, selected);

        stateListDrawable.addState(new int[]{
                android.R.attr.state_selected
        }, selected);

        stateListDrawable.addState(StateSet.WILD_CARD, new ColorDrawable(0));

        if (Build.VERSION.SDK_INT >= 11) {
            // setExitFadeDuration exists only from API 11, hence the guard; older devices switch
            // states without a fade.
            stateListDrawable.setExitFadeDuration(150);
        }

        return stateListDrawable;
    }

    public static int getThumbnailAnimationDuration() {
        // 250 ms when hard animations are enabled, otherwise 300 ms.
        return instance().getHardAnimationsEnabled() ? 250 : 300;
    }

    public static GalleryPickerUtils instance() {
        return instance;
    }

    public static boolean isFileStyled(String file) {
        return file != null && file.startsWith("impick");
    }

    public static void setForceFiltersDisabled(boolean forceFiltersDisabled) {
        GalleryPickerUtils.force_filters_disabled = forceFiltersDisabled;
    }

    /**
     * Makes the view ignore clicks and focus; a null view is ignored.
     */
    public static void setViewNotFocusable(View view) {
        if (view != null) {
            view.setClickable(false);
            view.setFocusable(false);
            view.setFocusableInTouchMode(false);
        }
    }

    public static void showFiltersToast() {
        // Uses the application context from ResourceProvider, so no activity is needed to show the
        // toast.
        Toast.makeText(ResourceProvider.getApplicationContext(),
                       LangProvider.getLocalizedString(51),
                       Toast.LENGTH_LONG)
                       .show();
    }

    @TargetApi(12)
    public void bounce(View view, boolean _unhide) {
        bounce(view, _unhide, null);
    }

    @TargetApi(12)
    public void bounce(final View view, final boolean _unhide, final Runnable onToggled) {
        // With no view or below API 12 nothing animates; only onToggled runs, and its exceptions
        // are logged.
        if (view == null || Build.VERSION.SDK_INT < 12) {
            if (onToggled != null) {
                try {
                    onToggled.run();
                } catch (final Throwable e) {
                    Loggable.Error("Cannot toggle in bouncer", e);
                }
            }
        } else {
            final float ratio = _unhide ? 0.83f : 1.17f;
            try {
                view.animate()
                        .scaleX(ratio)
                        .scaleY(ratio)
                        .setDuration(78)
                        .setListener(new Animator.AnimatorListener() {
                    @Override public void onAnimationStart(Animator animation) {}
                    @Override public void onAnimationRepeat(Animator animation) {}
                    @Override public void onAnimationCancel(Animator animation) {}

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // The peak scale is set explicitly before the return animation starts; the
                        // second animate() call replaces this listener with the one that resets to
                        // 1.
                        view.setScaleX(ratio);
                        view.setScaleY(ratio);

                        if (onToggled != null) {
                            onToggled.run();
                        }

                        view.animate()
                                .scaleX(1f)
                                .scaleY(1f)
                                .setDuration(90)
                                .setListener(new Animator.AnimatorListener() {
                            @Override public void onAnimationStart(Animator animation) {}
                            @Override public void onAnimationRepeat(Animator animation) {}
                            @Override public void onAnimationCancel(Animator animation) {}

                            @Override public void onAnimationEnd(Animator animation) {
                                view.setScaleY(1f);
                                view.setScaleX(1f);
                            }
                        });
                    }
                });
            } catch (final Throwable e) {
                // If starting the animation throws, the view snaps back to scale 1 and onToggled
                // runs directly; on this path its exceptions are not caught.
                Loggable.Error("Cannot bounce badge, setting scale & calling onToggled");

                view.setScaleX(1f);
                view.setScaleY(1f);
                if (onToggled != null) {
                    onToggled.run();
                }
            }
        }
    }

    /**
     * Keeps at most 176 characters and moves the cursor one place left, at most to the end. For
     * example, typing the 177th character at the end leaves the cursor at 176.
     */
    public void clearTextInput(EditText editText, String string) {
        if (string.length() != 0) {
            // The cursor position is read before setText replaces the text and its selection.
            final int position = editText.getSelectionStart();
            if (string.length() > MaximumCaptionLength) {
                editText.setText(string.substring(0, MaximumCaptionLength));
                editText.setSelection(Math.min(position - 1, MaximumCaptionLength));
            }
        }
    }

    @TargetApi(12)
    public void fade(final View view, final float from, final float to,
            final int duration, final Runnable after) {
        if (view == null) {
            if (after != null) {
                try {
                    after.run();
                } catch (final Throwable e) {
                    Loggable.Error("Cannot execute action \"after\" in ImagePickerUtils.fade", e);
                }
            }
        } else if (Build.VERSION.SDK_INT >= 12) {
            view.setAlpha(from);
            try {
                view.animate()
                        .alpha(to)
                        .setDuration(duration)
                        .setListener(new Animator.AnimatorListener() {
                    @Override public void onAnimationStart(Animator animation) {}
                    @Override public void onAnimationRepeat(Animator animation) {}
                    @Override public void onAnimationCancel(Animator animation) {}

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        view.setAlpha(to);
                        if (after != null) {
                            try {
                                after.run();
                            } catch (final Throwable e) {
                                Loggable.Error("Cannot call after action", e);
                            }
                        }
                    }
                });
            } catch (final Throwable e) {
                Loggable.Error("Cannot animate view, setting alpha", e);
                view.setAlpha(to);
                if (after != null) {
                    try {
                        after.run();
                    } catch (final Throwable e2) {
                        Loggable.Error("Cannot call after action", e2);
                    }
                }
            }
        } else {
            // Below API 12 an AlphaAnimation is used, which changes how the view is drawn but not
            // its alpha property; exceptions from after are not caught here.
            final Animation fadeOutAnimation = new AlphaAnimation(from, to);

            fadeOutAnimation.setDuration(duration);
            fadeOutAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {}

                @Override
                public void onAnimationRepeat(Animation animation) {}

                @Override
                public void onAnimationEnd(Animation animation) {
                    if (after != null) {
                        after.run();
                    }
                }
            });

            view.startAnimation(fadeOutAnimation);
        }
    }

    @TargetApi(12)
    public void fade(final View view, Runnable after, boolean outgoing, int duration) {
        fade(view, outgoing ? 1f : 0f, outgoing ? 0f : 1f, duration, after);
    }

    public void fadeIn(final View view, Runnable after, int duration) {
        fade(view, after, false, duration);
    }

    public void fadeOut(final View view, Runnable after, int duration) {
        fade(view, after, true, duration);
    }

    /**
     * Computed on the first call: true only on API 14 or higher with density at least 2, so
     * density 1.5 gives false and a 300 ms thumbnail duration.
     */
    public boolean getHardAnimationsEnabled() {
        if (!hanim_inited) {
            hanim_enabled = Build.VERSION.SDK_INT >= 14 && ActivityClassProvider.getDensity() >= 2;
            hanim_inited = true;
        }

        return hanim_enabled;
    }

    public void invoke(Runnable task) {
        // Delegates to LocalImageLoader, so every task passed here goes to the same loader
        // instance.
        LocalImageLoader.instance().invoke(task);
    }

    public void invokeGetAlbums(final ContentResolver resolver,
            final ActionCallback<List<AlbumEntry>> callback,
            final ActionCallback<Integer[]> cameraBucketCallback) {
        // getAlbums is private and runs only through this wrapper, which hands it to invoke.
        invoke(new Runnable() {
            @Override
            public void run() {
                getAlbums(resolver, callback, cameraBucketCallback);
            }
        });
    }

    public void scale(View view, float scale, int duration) {
        scale(view, scale, duration, null);
    }

    @TargetApi(12)
    public void scale(final View view, final float scale, final int duration, final Runnable after) {
        if (Build.VERSION.SDK_INT >= 12) {
            view.animate()
                    .scaleX(scale)
                    .scaleY(scale)
                    .setDuration(duration)
                    .setListener(new Animator.AnimatorListener() {
                @Override public void onAnimationStart(Animator animation) {}
                @Override public void onAnimationRepeat(Animator animation) {}
                @Override public void onAnimationCancel(Animator animation) {}

                @Override
                public void onAnimationEnd(Animator animation) {
                    if (after != null) {
                        after.run();
                    }
                }
            });
        }
    }

    @TargetApi(12)
    public void setAlpha(View view, float alpha) {
        // Below API 12 or for a null view the call does nothing.
        if (Build.VERSION.SDK_INT >= 12 && view != null) {
            view.setAlpha(alpha);
        }
    }

    public void setSelector(View view) {
        // Uses a fixed default color and lets setSelector make the view non-focusable.
        setSelector(view, false, 0x9933B5E5);
    }

    /**
     * Each call builds a new selector, so views never share a StateListDrawable and its state. API
     * 16 and later use setBackground; older devices use setBackgroundDrawable.
     */
    public void setSelector(View view, boolean keepFocusable, int customColor) {
        if (Build.VERSION.SDK_INT >= 16) {
            view.setBackground(getSelector(customColor));
        } else {
            view.setBackgroundDrawable(getSelector(customColor));
        }

        // Unless focus is kept, the view is made clickable so the pressed state can show, but it
        // cannot take focus.
        if (!keepFocusable) {
            view.setClickable(true);
            view.setFocusableInTouchMode(false);
            view.setFocusable(false);
        }
    }
}
