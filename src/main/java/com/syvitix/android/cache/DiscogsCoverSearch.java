/*
 * Searches the Discogs API for one track's album art and downloads the first acceptable thumbnail
 * result. A near-square image is saved and announced through AlbumArtRetriever. If no image is
 * downloaded at all, the cover version is set to 1 so saveCoversFromFile does not search again.
 */
package com.syvitix.android.cache;

import android.graphics.BitmapFactory;
import android.net.Uri;

import com.syvitix.android.Global;
import com.syvitix.android.Log;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

class DiscogsCoverSearch implements Runnable {
    private final String album;
    private final int aid;
    private final String artist;
    private final int oid;

    DiscogsCoverSearch(String album, String artist, int oid, int aid) {
        this.album = album;
        this.artist = artist;
        this.oid = oid;
        this.aid = aid;
    }

    @Override // java.lang.Runnable
    public void run() {
        try {
            String al = this.album;
            if (al != null) {
                // Removes parenthesised parts, so "Album (Remastered)" becomes "Album " before it
                // is encoded.
                al = al.replaceAll("\\([^\\)]+\\)", "");
            }
            // Uri.encode escapes both values, and a null album or artist sends an empty parameter.
            String url = String.format(Locale.US, "http://api.discogs.com/database/search?type=master&release_title=%s&artist=%s", al != null ? Uri.encode(al) : "", this.artist != null ? Uri.encode(this.artist) : "");
            Log.d("vk", "Sending request -> " + url);
            byte[] result = Global.getURL(url);
            String resp = new String(result, "UTF-8");
            Log.d("vk", "Discogs Resp=" + resp);
            JSONObject json = (JSONObject) new JSONTokener(resp).nextValue();
            JSONArray jsonResults = json.getJSONArray("results");
            boolean foundCover = false;
            // the first pass skips unofficial, vinyl and compilation releases
            for (int pass = 0; pass < 2 && !foundCover; pass++) {
                int i = 0;
                while (i < jsonResults.length()) {
                    JSONObject acceptable = jsonResults.getJSONObject(i);
                    JSONArray formats = acceptable.getJSONArray("format");
                    boolean ok = true;
                    int j = 0;
                    while (true) {
                        if (j >= formats.length()) {
                            break;
                        }
                        String format = formats.getString(j).toLowerCase();
                        // Formats are matched by lowercase prefix. In the second pass the check is
                        // bypassed, so every result qualifies.
                        if (pass != 0 || (!format.startsWith("unofficial") && !format.startsWith("vinyl") && !format.startsWith("compilation"))) {
                            j++;
                        } else {
                            ok = false;
                            break;
                        }
                    }
                    if (!ok) {
                        i++;
                    } else {
                        // Removes "R-90-" from the thumb URL before downloading. Results whose URL
                        // is on s.pixogs.com are skipped.
                        String coverUrl = acceptable.getString("thumb").replace("R-90-", "R-");
                        if (coverUrl.startsWith("http://s.pixogs.com")) {
                            i++;
                        } else {
                            Log.d("vk", "Downloading image " + coverUrl);
                            // Set before the shape check, so once any image is downloaded no
                            // second pass runs and the version stays unmarked, even if nothing is
                            // saved.
                            foundCover = true;
                            byte[] cover = Global.getURL(coverUrl);
                            Log.d("vk", "Download ok, size=" + cover.length);
                            BitmapFactory.Options bopts = new BitmapFactory.Options();
                            bopts.inJustDecodeBounds = true;
                            BitmapFactory.decodeByteArray(cover, 0, cover.length, bopts);
                            // Near-square means the sides differ by at most 100 pixels. For
                            // example, 600×550 is accepted and 600×400 is rejected, after which
                            // the scan moves to the next result. Only the bounds are decoded here.
                            if (Math.abs(bopts.outWidth - bopts.outHeight) <= 100) {
                                if (AlbumArtRetriever.saveCovers(cover, this.oid, this.aid)) {
                                    AlbumArtRetriever.broadcastCoverAvailable(this.oid, this.aid);
                                }
                                // Ends the result scan, and the true foundCover then stops the
                                // pass loop.
                                break;
                            } else {
                                Log.d("vk", "not square");
                                i++;
                            }
                        }
                    }
                }
            }
            if (!foundCover) {
                AudioCache.setCoverVersion(this.oid, this.aid, 1);
            }
        } catch (Exception x) {
            Log.w("vk", x);
        }
    }
}
