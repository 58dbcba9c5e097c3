/*
 * Keeps album cover art per track, keyed by oid and aid, in an external-storage ".covers" file.
 * The file holds three length-prefixed blobs: the original image bytes, a 170×170 JPEG and a
 * blurred 100×100 JPEG. saveCovers builds that file, and getCoverImage reads it back on a new
 * thread, keeping the last set read in static fields for instant lookups. saveCoversFromFile takes
 * embedded art from a cached audio file's ID3v2 tag; when none is usable, it hands the artist and
 * album to a Discogs search. Both paths announce success with a broadcast.
 */
package com.syvitix.android.cache;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import com.syvitix.android.Log;
import com.syvitix.android.StackBlur;
import com.syvitix.android.VKApplication;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

public class AlbumArtRetriever {
    public static final boolean USE_DISCOGS = false;
    /**
     * The most recently loaded cover set, guarded by the class lock. All three bitmaps belong to
     * cachedOid/cachedAid. Before any load, the ids are 0 and the bitmaps are null, so a request
     * for ids 0,0 gets null.
     */
    private static Bitmap cachedBlur;
    private static Bitmap cachedFull;
    private static Bitmap cachedSmall;
    private static int cachedAid;
    private static int cachedOid;

    /**
     * notAvailable and onImageLoaded run on the loader thread after a file read. onImageLoaded
     * also runs on the caller's thread on a cache hit.
     */
    public interface ImageLoadCallback {
        void notAvailable(int oid, int aid);

        void onImageLoaded(Bitmap bitmap, int oid, int aid);
    }

    /**
     * Announces through the ALBUM_ART_AVAILABLE intent, which carries both ids, that a covers file
     * now exists for this track.
     */
    static void broadcastCoverAvailable(int oid, int aid) {
        Intent intent = new Intent("com.syvitix.android.ALBUM_ART_AVAILABLE");
        intent.putExtra("aid", aid);
        intent.putExtra("oid", oid);
        VKApplication.context.sendBroadcast(intent);
    }

    /**
     * A lookup that never blocks on disk. Size 0 gives the full image, 1 the small one and 2 the
     * blurred one; a cache miss or any other size gives null.
     */
    public static Bitmap getCoverImage(int aid, int oid, int size) {
        synchronized (AlbumArtRetriever.class) {
            if (cachedAid == aid && cachedOid == oid) {
                switch (size) {
                    case 0:
                        return cachedFull;
                    case 1:
                        return cachedSmall;
                    case 2:
                        return cachedBlur;
                }
            }
        }
        return null;
    }

    /**
     * On a cache hit, the callback runs synchronously on the caller's thread while the class lock
     * is held, and an unknown size returns without calling it. On a miss, a new thread reads the
     * covers file.
     */
    public static void getCoverImage(final int aid, final int oid, final int size, final ImageLoadCallback callback) {
        synchronized (AlbumArtRetriever.class) {
            if (cachedAid == aid && cachedOid == oid) {
                switch (size) {
                    case 0:
                        callback.onImageLoaded(cachedFull, oid, aid);
                        return;
                    case 1:
                        callback.onImageLoaded(cachedSmall, oid, aid);
                        return;
                    case 2:
                        callback.onImageLoaded(cachedBlur, oid, aid);
                        return;
                    default:
                        return;
                }
            }
        }
        new Thread(new Runnable() {
            @Override // java.lang.Runnable
            public void run() {
                try {
                    File f = new File(Environment.getExternalStorageDirectory(), ".vkontakte/cache/audio/" + oid + "_" + aid + ".covers");
                    if (!f.exists()) {
                        callback.notAvailable(oid, aid);
                        return;
                    }
                    FileInputStream is = new FileInputStream(f);
                    Bitmap full;
                    Bitmap small;
                    Bitmap blur;
                    try {
                        DataInputStream dis = new DataInputStream(is);
                        // Reads the three blobs in the order saveCovers wrote them, each as a
                        // 4-byte big-endian length followed by that many bytes.
                        int len = dis.readInt();
                        byte[] buffer = new byte[len];
                        dis.read(buffer);
                        full = BitmapFactory.decodeByteArray(buffer, 0, buffer.length);
                        int len2 = dis.readInt();
                        byte[] buffer2 = new byte[len2];
                        dis.read(buffer2);
                        small = BitmapFactory.decodeByteArray(buffer2, 0, buffer2.length);
                        int len3 = dis.readInt();
                        byte[] buffer3 = new byte[len3];
                        dis.read(buffer3);
                        blur = BitmapFactory.decodeByteArray(buffer3, 0, buffer3.length);
                    } finally {
                        is.close();
                    }
                    // The ids and bitmaps are replaced together under the class lock, so a cache
                    // hit only reports a fully read set of the same track.
                    synchronized (AlbumArtRetriever.class) {
                        AlbumArtRetriever.cachedFull = full;
                        AlbumArtRetriever.cachedSmall = small;
                        AlbumArtRetriever.cachedBlur = blur;
                        AlbumArtRetriever.cachedAid = aid;
                        AlbumArtRetriever.cachedOid = oid;
                    }
                    // The callback gets the local bitmap rather than the static field, so a
                    // concurrent load of another track cannot swap it. Other size values still
                    // refresh the cache but call nothing.
                    switch (size) {
                        case 0:
                            callback.onImageLoaded(full, oid, aid);
                            break;
                        case 1:
                            callback.onImageLoaded(small, oid, aid);
                            break;
                        case 2:
                            callback.onImageLoaded(blur, oid, aid);
                            break;
                    }
                } catch (Exception x) {
                    // A read or decode exception is only logged, and the callback is not called.
                    Log.w("vk", x);
                }
            }
        }).start();
    }

    /**
     * Returns true only after the whole file is written. Undecodable data deletes any existing
     * covers file and returns false.
     */
    public static boolean saveCovers(byte[] data, int oid, int aid) {
        File f;
        try {
            f = new File(Environment.getExternalStorageDirectory(), ".vkontakte/cache/audio/" + oid + "_" + aid + ".covers");
            Bitmap bmp = BitmapFactory.decodeByteArray(data, 0, data.length);
            if (bmp == null) {
                f.delete();
                return false;
            } else {
                FileOutputStream os = new FileOutputStream(f);
                boolean ok = false;
                try {
                    DataOutputStream dos = new DataOutputStream(os);
                    // Layout: an int length and the original bytes, an int length and the 170×170
                    // JPEG at quality 93, then an int length and the blurred JPEG at quality 99.
                    dos.writeInt(data.length);
                    dos.write(data);
                    Bitmap small = Bitmap.createScaledBitmap(bmp, 170, 170, true);
                    ByteArrayOutputStream boas = new ByteArrayOutputStream();
                    small.compress(Bitmap.CompressFormat.JPEG, 93, boas);
                    dos.writeInt(boas.size());
                    dos.write(boas.toByteArray());
                    // Reset reuses the buffer, so the size written for the blurred JPEG excludes
                    // the small one.
                    boas.reset();
                    // The blur source is the small copy scaled to 100×100 without filtering. It is
                    // passed to StackBlur.blurBitmap and then compressed from that same bitmap.
                    Bitmap blurred = Bitmap.createScaledBitmap(small, 100, 100, false);
                    StackBlur.blurBitmap(blurred, 4);
                    blurred.compress(Bitmap.CompressFormat.JPEG, 99, boas);
                    dos.writeInt(boas.size());
                    dos.write(boas.toByteArray());
                    ok = true;
                } finally {
                    // A half-written file is deleted if any step throws, so getCoverImage will not
                    // later misread a truncated file. The exception then reaches the outer catch
                    // and the method returns false.
                    if (!ok) {
                        f.delete();
                    }
                    os.close();
                }
            }
            return true;
        } catch (Throwable x) {
            Log.w("vk", x);
            return false;
        }
    }

    public static void getCoversFromDiscogs(String artist, String album, int oid, int aid) {
        // Runs the search on its own thread, so the caller returns at once.
        new Thread(new DiscogsCoverSearch(album, artist, oid, aid)).start();
    }

    public static void saveCoversFromFile(int oid, int aid) {
        // Skipped when the cover version is already 1 or higher (DiscogsCoverSearch sets 1 when it
        // finds nothing) or when a covers file already exists.
        if (AudioCache.getCoverVersion(oid, aid) < 1) {
            File f = new File(Environment.getExternalStorageDirectory(), ".vkontakte/cache/audio/" + oid + "_" + aid + ".covers");
            if (!f.exists()) {
                try {
                    // The cached audio file has the same oid_aid name without an extension.
                    File f2 = new File(Environment.getExternalStorageDirectory(), ".vkontakte/cache/audio/" + oid + "_" + aid);
                    FileInputStream is = new FileInputStream(f2);
                    ByteArrayOutputStream tos = null;
                    byte[] buffer = new byte[10240];
                    int pos = 0;
                    int tagLen = 0;
                    // Reads 10 KB chunks. The loop exits only at end of file or on an exception,
                    // even after the tag has been handled.
                    while (true) {
                        int read = is.read(buffer);
                        if (read <= 0) {
                            is.close();
                            return;
                        }
                        if (buffer[0] == 73 && buffer[1] == 68 && buffer[2] == 51) {
                            // "ID3" header; the tag size is stored as 7 bits per byte
                            tagLen = (buffer[9] | buffer[8] << 7 | buffer[7] << 14 | buffer[6] << 21) + 20;
                            // For example, size bytes 00 00 02 01 give 2·128+1 = 257, plus 20 =
                            // 277 bytes to collect.
                            Log.i("vk", "Found ID3v2 tag, len=" + tagLen);
                            // For tags of 1,024,000 bytes or more, tos stays null, so nothing is
                            // collected or parsed.
                            if (tagLen < 1024000) {
                                tos = new ByteArrayOutputStream();
                            }
                        }
                        // Writes only the bytes still missing from the tag, but pos advances by
                        // the whole chunk. With tagLen 277 and a first read of 10240, it writes
                        // 277 bytes and pos becomes 10240.
                        if (tos != null && pos < tagLen) {
                            tos.write(buffer, 0, Math.min(tagLen - pos, read));
                            pos += read;
                        }
                        // Once the tag is complete, tos is cleared so the tag is parsed only once.
                        // Art that saves is broadcast; otherwise the tag's artist and album go to
                        // a Discogs search.
                        if (tos != null && pos >= tagLen) {
                            Log.i("vk", "Tag read, len=" + tos.size());
                            ID3Parser parser = new ID3Parser(tos.toByteArray());
                            tos = null;
                            if (parser.getAlbumArt() == null || !saveCovers(parser.getAlbumArt(), oid, aid)) {
                                getCoversFromDiscogs(parser.getArtist(), parser.getAlbum(), oid, aid);
                            } else {
                                broadcastCoverAvailable(oid, aid);
                            }
                        }
                    }
                } catch (Exception x) {
                    Log.w("vk", "error saving covers", x);
                }
            }
        }
    }
}
