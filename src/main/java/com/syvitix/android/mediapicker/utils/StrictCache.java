/*
 * Caches decoded bitmaps in one process-wide map keyed by a normalized form of the key, with
 * "local" and "styled" removed so that variants of the same image share one slot. Stores and
 * removals run as posted runnables rather than on the caller's thread, so a change becomes visible
 * only once its task has run. get and isCached read the map directly or, when sync is set and the
 * caller is not the loader queue thread, post the read to that queue and block until it answers.
 */
package com.syvitix.android.mediapicker.utils;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Semaphore;

public class StrictCache {

    private static StrictCache instance;

    /**
     * Created on first use; every caller shares this one map.
     */
    public static StrictCache instance() {
        if (instance == null)
            instance = new StrictCache();
        return instance;
    }

    private StrictCache() {
        values = new HashMap<String, Bitmap>();
    }

    private HashMap<String, Bitmap> values;

    /**
     * Invokes runnable on this queue
     */
    private void invoke(Runnable runnable) {
        // Posts to the loader's dispatch queue, the same thread that sync reads compare against.
        LocalImageLoader.instance().invoke(runnable);
    }

    /**
     * @return queue thread
     */
    private DispatchQueue queue() {
        return LocalImageLoader.instance().getQueue();
    }

    public void cache(final String key, final Bitmap value) {
        // A null key is ignored; a null value deletes the entry instead of storing null.
        if (key == null)
            return;

        invoke(new Runnable() {
            @Override
            public void run() {
                if (value != null)
                    values.put(getRawKey(key), value);
                else
                    values.remove(getRawKey(key));
            }
        });
    }

    public void clear() {
        // Recycles every cached bitmap before emptying the map, so bitmaps handed out earlier can
        // no longer be drawn.
        GalleryPickerUtils.instance().invoke(new Runnable() {
            @Override
            public void run() {
                for (String key : values.keySet()) {
                    Bitmap bitmap = values.get(key);
                    if (bitmap != null && !bitmap.isRecycled())
                        bitmap.recycle();
                }
                values.clear();
            }
        });
    }

    public void clearExcept(final List<String> me) {
        GalleryPickerUtils.instance().invoke(new Runnable() {
            @Override
            public void run() {
                Set<String> keys = values.keySet();
                Set<String> tempS = new HashSet<String>();
                // Kept keys are normalized the same way stored keys are, and the caller's list is
                // emptied afterwards.
                for (String key : me)
                    if (key != null)
                        tempS.add(getRawKey(key));
                me.clear();
                // Keys to drop are collected first because removing while iterating keySet would
                // fail; each remove posts its own task, so the deletion happens later.
                List<String> removeList = new ArrayList<String>();
                for (String key : keys) {
                    if (key != null && !tempS.contains(key)) {
                        get(key);
                        removeList.add(key);
                    }
                }
                for (String s : removeList)
                    remove(s);
            }
        });
    }

    public Bitmap get(String key) {
        return get(key, false);
    }

    public Bitmap get(final String key, boolean sync) {
        // On the queue thread itself the map is read inline, since a posted task would wait behind
        // the blocked caller forever.
        if (sync && Thread.currentThread() != queue()) {
            // A one-element array carries the result out of the runnable, and the semaphore starts
            // at zero so acquire waits for the release.
            final Bitmap[] bitmap = new Bitmap[1];
            final Semaphore lock = new Semaphore(0);

            invoke(new Runnable() {
                @Override
                public void run() {
                    bitmap[0] = get(key, false);
                    lock.release();
                }
            });

            try {
                Loggable.ThreadBlock("StrictCache.get, near 194");

                // Waits out an interrupt, so the cached value is still returned; the interrupt
                // status is set again on return.
                lock.acquireUninterruptibly();
            } catch (Throwable e) {
                Loggable.Error("Cannot block thread", e);
            }

            return bitmap[0];
        }

        if (key == null)
            return null;
        return values.get(getRawKey(key));
    }

    public String getRawKey(final String key) {
        String raw = null;
        if (key == null)
            return null;
        raw = key;
        // Every occurrence is removed; for example "stylediconlocal" becomes "icon".
        if (raw.contains("local"))
            raw = raw.replace("local", "");
        if (raw.contains("styled"))
            raw = raw.replace("styled", "");
        return raw;
    }

    public boolean isCached(String key) {
        return isCached(key, false);
    }

    public boolean isCached(final String key, boolean sync) {
        if (sync && Thread.currentThread() != queue()) {
            final boolean[] bitmap = new boolean[1];
            final Semaphore lock = new Semaphore(0);

            invoke(new Runnable() {
                @Override
                public void run() {
                    bitmap[0] = isCached(key, false);
                    lock.release();
                }
            });

            try {
                Loggable.ThreadBlock("LocalImageCache.check, near 225");

                lock.acquireUninterruptibly();
            } catch (Throwable e) {
                Loggable.Error("Cannot block thread", e);
            }

            return bitmap[0];
        }

        if (key == null)
            return false;
        // The lookup uses the normalized key, so a bitmap stored as "localA" is found when asked
        // for as "styledA".
        return values.containsKey(getRawKey(key));
    }

    public void remove(final String key) {
        if (key == null)
            return;

        GalleryPickerUtils.instance().invoke(new Runnable() {
            @Override
            public void run() {
                // Normalized like every other key, so removing any variant drops the shared entry.
                values.remove(getRawKey(key));
            }
        });
    }
}
