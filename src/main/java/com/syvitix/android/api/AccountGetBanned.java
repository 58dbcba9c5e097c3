/*
 * Builds an account.getBanned request for one page of banned users, parses the reply into a total
 * count plus a list of UserProfile objects, and hands the outcome to a Callback. parse returns an
 * Object[] or null, and invokeCallback maps an ErrorResponse, a null or that array onto fail or
 * success. If no callback has been set, the result is silently dropped.
 */
package com.syvitix.android.api;

import com.syvitix.android.APIRequest;
import com.syvitix.android.Global;
import com.syvitix.android.Log;
import com.syvitix.android.UserProfile;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class AccountGetBanned extends APIRequest {
	Callback callback;

	public AccountGetBanned(int offset, int count) {
		super("account.getBanned");
		// offset and count select the page, and fields asks for both photo sizes so parse can
		// choose one by screen density.
		param("offset", offset).param("count", count);
		param("fields", "photo_rec,photo_medium_rec");
	}

	@Override
	public void invokeCallback(Object result) {
		if(callback!=null) {
			if (result instanceof ErrorResponse) {
				ErrorResponse r = (ErrorResponse) result;
				callback.fail(r.errorCode, r.errorMessage);
			} else if (result == null) {
				// This parse returns null only after catching an exception, which is reported as
				// code -1.
				callback.fail(-1, "Parse error");
			} else {
				Object[] r = (Object[]) result;
				callback.success((Integer) r[0], (ArrayList<UserProfile>) r[1]);
			}
		}
	}

	@Override
	public Object parse(JSONObject response) {
		try {
			ArrayList<UserProfile> users = new ArrayList<UserProfile>();

			JSONArrayWithCount wrapped = APIUtils.unwrapArray(response, "response");
			JSONArray arr = wrapped != null ? wrapped.array : null;

			if(arr!=null) {
				for (int i = 0; i < arr.length(); i++) {
					JSONObject o = arr.getJSONObject(i);
					UserProfile u = new UserProfile();
					u.firstName = o.getString("first_name");
					u.lastName = o.getString("last_name");
					u.fullName = u.firstName + " " + u.lastName;
					// Screens with a density above 1 get the larger medium photo.
					u.photo = o.getString(Global.displayDensity > 1 ? "photo_medium_rec" : "photo_rec");
					u.uid = o.getInt("id");
					u.online = Global.getUserOnlineStatus(o);
					users.add(u);
				}
			}
			// Count is read from the raw response again, so a missing wrapper throws here and
			// parse yields null even though arr was null-checked. Index 0 holds the count and
			// index 1 the list, matching the casts in invokeCallback.
			return new Object[]{response.getJSONObject("response").getInt("count"), users};
		} catch (Exception x) {
			Log.w("vk", x);
		}
		return null;
	}

	public APIRequest setCallback(Callback callback) {
		this.callback = callback;
		return this;
	}

	public static interface Callback {
		void success(int count, ArrayList<UserProfile> ids);
        void fail(int ecode, String emsg);
	}
}
