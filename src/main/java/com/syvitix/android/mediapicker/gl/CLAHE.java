package com.syvitix.android.mediapicker.gl;

import android.graphics.Bitmap;

/**
 * Contrast-limited adaptive histogram equalisation on the CPU. The image is cut into a grid of
 * tiles; each tile's brightness histogram is clipped and equalised, and every pixel takes its new
 * brightness from the four nearest tiles' curves. Colours keep their hue by scaling R, G and B
 * together. It never touches GL, so it runs on any thread.
 */
public class CLAHE {
	private static final int TILES = 8;
	private static final float CLIP_LIMIT = 2.5f;

	/**
	 * Returns a new bitmap; src is left as it is.
	 */
	public static Bitmap process(Bitmap src) {
		int width = src.getWidth(), height = src.getHeight();
		int[] pixels = new int[width * height];
		src.getPixels(pixels, 0, width, 0, 0, width, height);

		int[] luma = new int[pixels.length];
		for (int i = 0; i < pixels.length; i++) {
			int c = pixels[i];
			luma[i] = (((c >> 16) & 0xff) * 299 + ((c >> 8) & 0xff) * 587 + (c & 0xff) * 114) / 1000;
		}

		int tilesX = Math.min(TILES, width), tilesY = Math.min(TILES, height);
		float tileW = (float) width / tilesX, tileH = (float) height / tilesY;
		int[][][] maps = new int[tilesY][tilesX][];
		for (int ty = 0; ty < tilesY; ty++) {
			for (int tx = 0; tx < tilesX; tx++) {
				int x0 = Math.round(tx * tileW), x1 = Math.round((tx + 1) * tileW);
				int y0 = Math.round(ty * tileH), y1 = Math.round((ty + 1) * tileH);
				maps[ty][tx] = tileMap(luma, width, x0, y0, x1, y1);
			}
		}

		for (int y = 0; y < height; y++) {
			float gy = (y + 0.5f) / tileH - 0.5f;
			int ty0 = clamp((int) Math.floor(gy), tilesY), ty1 = clamp((int) Math.floor(gy) + 1, tilesY);
			float fy = Math.min(Math.max(gy - (float) Math.floor(gy), 0f), 1f);
			for (int x = 0; x < width; x++) {
				float gx = (x + 0.5f) / tileW - 0.5f;
				int tx0 = clamp((int) Math.floor(gx), tilesX), tx1 = clamp((int) Math.floor(gx) + 1, tilesX);
				float fx = Math.min(Math.max(gx - (float) Math.floor(gx), 0f), 1f);

				int i = y * width + x;
				int l = luma[i];
				float top = maps[ty0][tx0][l] * (1 - fx) + maps[ty0][tx1][l] * fx;
				float bottom = maps[ty1][tx0][l] * (1 - fx) + maps[ty1][tx1][l] * fx;
				float mapped = top * (1 - fy) + bottom * fy;

				int c = pixels[i];
				float ratio = l == 0 ? 0 : mapped / l;
				int r = l == 0 ? Math.round(mapped) : Math.min(255, Math.round(((c >> 16) & 0xff) * ratio));
				int g = l == 0 ? Math.round(mapped) : Math.min(255, Math.round(((c >> 8) & 0xff) * ratio));
				int b = l == 0 ? Math.round(mapped) : Math.min(255, Math.round((c & 0xff) * ratio));
				pixels[i] = (c & 0xff000000) | (r << 16) | (g << 8) | b;
			}
		}

		Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		result.setPixels(pixels, 0, width, 0, 0, width, height);
		return result;
	}

	private static int clamp(int tile, int count) {
		return Math.max(0, Math.min(tile, count - 1));
	}

	/**
	 * The equalising curve of one tile, with every histogram bin clipped at CLIP_LIMIT times the
	 * average and the excess spread over all bins.
	 */
	private static int[] tileMap(int[] luma, int width, int x0, int y0, int x1, int y1) {
		int[] hist = new int[256];
		for (int y = y0; y < y1; y++)
			for (int x = x0; x < x1; x++)
				hist[luma[y * width + x]]++;
		int count = Math.max(1, (x1 - x0) * (y1 - y0));

		int limit = Math.max(1, Math.round(CLIP_LIMIT * count / 256f));
		int excess = 0;
		for (int i = 0; i < 256; i++) {
			if (hist[i] > limit) {
				excess += hist[i] - limit;
				hist[i] = limit;
			}
		}
		int share = excess / 256, rest = excess % 256;
		for (int i = 0; i < 256; i++)
			hist[i] += share + (i < rest ? 1 : 0);

		int[] map = new int[256];
		int sum = 0;
		for (int i = 0; i < 256; i++) {
			sum += hist[i];
			map[i] = Math.min(255, Math.round(sum * 255f / count));
		}
		return map;
	}
}
