/*
 * Maps the picker's numeric text keys to string resources of the app. Lookups go through the
 * application context, so they work without an activity.
 */
package com.syvitix.android.mediapicker.providers;

import com.syvitix.android.Global;
import com.syvitix.android.R;

/**
 * The picker's texts by key, read from the app's string resources. An unknown key gives an empty
 * string, never null.
 */
public class LangProvider
{
	private static int getStringRes(int key)
	{
		// Listed keys only; any other, such as 3 or 12, falls through to 0.
		switch (key)
		{
			case 1: return R.string.picker_attach;
			case 2: return R.string.picker_cancel;
			case 4: return R.string.picker_retry;
			case 5: return R.string.picker_crop_reset;
			case 6: return R.string.picker_done;
			case 7: return R.string.picker_crop_apply;
			case 8: return R.string.picker_caption_title;
			case 9: return R.string.picker_caption_hint;
			case 10: return R.string.picker_caption_remove;
			case 11: return R.string.picker_choose;
			case 16: return R.string.picker_selected;
			case 17: return R.string.picker_gallery;
			case 18: return R.string.picker_select_photos;
			case 19: return R.string.picker_select_photo;
			case 20: return R.string.picker_camera;
			case 32: return R.string.picker_no_photos;
			case 33: return R.string.picker_no_storage;
			case 34: return R.string.picker_load_error;
			case 48: return R.string.picker_thumb_failed;
			case 49: return R.string.picker_thumb_failed_1;
			case 50: return R.string.picker_thumb_failed_2;
			case 51: return R.string.picker_filters_unsupported;
			case 52: return R.string.picker_options_one;
			case 53: return R.string.picker_options_many;
		}
		return 0;
	}

	public static String getLocalizedString(int key)
	{
		int res = getStringRes(key);
		// Resource id 0 marks an unknown key, which becomes the empty string.
		return res == 0 ? "" : ResourceProvider.getApplicationContext().getString(res);
	}

	public static String getLocalizedPluralString(int key, int count)
	{
		// Only key 80 is pluralised from the picker_photos array; any other key gives the bare
		// count, so key 81 with count 3 gives "3".
		return key == 80 ? Global.langPlural(R.array.picker_photos, count, ResourceProvider.getApplicationContext().getResources()) : String.valueOf(count);
	}
}
