/*
 * Builds a messages.send request and reports the new message id, or the error code and message, to
 * an optional callback. The peer id picks the target: for example, 2000000005 is sent as chat_id
 * 5.
 */
package com.syvitix.android.api;

import android.os.Build;
import android.text.TextUtils;

import com.syvitix.android.APIRequest;
import com.syvitix.android.GeoAttachment;

import java.util.ArrayList;

import org.json.JSONObject;

public class MessagesSend extends APIRequest {

	Callback callback;

	public MessagesSend(int peer, String text, ArrayList<?> attachments, ArrayList<Integer> fwdMessages, GeoAttachment geoAtt) {
		super("messages.send");
		// The device value is brand, manufacturer, model and product joined with colons.
		param("device", Build.BRAND + ":" + Build.MANUFACTURER + ":" + Build.MODEL + ":" + Build.PRODUCT);
		// peer ids from 2000000000 on denote chats
		if (peer < 2000000000)
			param("user_id", peer);
		else
			param("chat_id", peer - 2000000000);
		// Text, location, attachments and forwarded ids are optional: null or empty values leave
		// their parameter out entirely.
		if (text != null && text.length() > 0)
			param("message", text);
		// Coordinates are sent as separate string parameters through string concatenation.
		if (geoAtt != null)
			param("lat", geoAtt.lat + "").param("long", geoAtt.lon + "");
		// Each attachment is turned into text with its toString and joined with commas.
		if (attachments != null && attachments.size() > 0)
			param("attachment", TextUtils.join(",", attachments));
		if (fwdMessages != null && fwdMessages.size() > 0)
			param("forward_messages", TextUtils.join(",", fwdMessages));
	}
	public APIRequest setCallback(Callback c){
		callback=c;
		return this;		
	}
	
	@Override
	public void invokeCallback(Object resp) {
		if(callback!=null){
			if(resp instanceof ErrorResponse){
				ErrorResponse err=(ErrorResponse)resp;
				callback.fail(err.errorCode, err.errorMessage);
			}else{
				callback.success((Integer)resp);
			}
		}
	}
	
	/**
	 * Returns the integer "response" field, or null if the body lacks it.
	 */
	public Object parse(JSONObject r){
		try{
			return r.getInt("response");
		}catch(Exception x){}
		return null;
	}
	
	public interface Callback{
		public void success(int id);
		public void fail(int ecode, String emsg);
	}

}
