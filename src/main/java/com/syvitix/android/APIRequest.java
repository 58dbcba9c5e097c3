package com.syvitix.android;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;

import org.json.JSONObject;
import org.json.JSONTokener;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One API call: a POST form to <api_url>/method/<name>. Requests run on the API thread of
 * APIController. exec(View) and exec(Activity) call back on the UI thread, exec() on the API
 * thread and execSync() on the calling thread. A network failure or an unreadable reply reaches
 * the callback as error -1.
 */
public class APIRequest{
	public static class ErrorResponse{
		public int errorCode;
		public String errorMessage;

		public ErrorResponse(int code, String msg){
			errorCode=code;
			errorMessage=msg;
		}
	}

	public interface APIHandler{
		void success(JSONObject response);
		void fail(int ecode, String emsg);
	}

	private String method;
	private LinkedHashMap<String, String> params=new LinkedHashMap<String, String>();
	private APIHandler handler;
	private boolean https;
	private volatile boolean cancelled;
	private Context progressContext;
	private ProgressDialog progress;

	public APIRequest(String method){
		this.method=method;
	}

	public APIRequest param(String name, int value){
		params.put(name, String.valueOf(value));
		return this;
	}

	public APIRequest param(String name, String value){
		params.put(name, value);
		return this;
	}

	public APIRequest handler(APIHandler h){
		handler=h;
		return this;
	}

	public APIRequest forceHTTPS(boolean force){
		https=force;
		return this;
	}

	/**
	 * Shows a progress dialog from exec until just before the callback.
	 */
	public APIRequest wrapProgress(Context c){
		progressContext=c;
		return this;
	}

	public Object parse(JSONObject root){
		return root;
	}

	/**
	 * By default the result goes to the handler: an ErrorResponse to fail, anything else to
	 * success. Subclasses with their own callbacks override this.
	 */
	public void invokeCallback(Object result){
		if(handler==null)
			return;
		if(result instanceof ErrorResponse){
			ErrorResponse e=(ErrorResponse)result;
			handler.fail(e.errorCode, e.errorMessage);
		}else{
			handler.success((JSONObject)result);
		}
	}

	/**
	 * No callback arrives after this; a progress dialog is dismissed.
	 */
	public void cancel(){
		cancelled=true;
		dismissProgress();
	}

	public APIRequest exec(){
		start();
		APIController.runInApi(new Runnable(){
			@Override
			public void run(){
				Object result=getResult();
				dismissProgress();
				if(!cancelled)
					invokeCallback(result);
			}
		});
		return this;
	}

	public APIRequest exec(View v){
		return execOnUi();
	}

	public APIRequest exec(Activity a){
		return execOnUi();
	}

	private APIRequest execOnUi(){
		start();
		APIController.runInApi(new Runnable(){
			@Override
			public void run(){
				final Object result=getResult();
				new Handler(Looper.getMainLooper()).post(new Runnable(){
					@Override
					public void run(){
						dismissProgress();
						if(!cancelled)
							invokeCallback(result);
					}
				});
			}
		});
		return this;
	}

	public Object execSync(){
		cancelled=false;
		Object result=getResult();
		if(!cancelled)
			invokeCallback(result);
		return result;
	}

	private void start(){
		cancelled=false;
		if(progressContext!=null){
			progress=new ProgressDialog(progressContext);
			progress.setMessage(progressContext.getResources().getString(R.string.loading));
			progress.setCancelable(false);
			progress.show();
		}
	}

	private void dismissProgress(){
		final ProgressDialog p=progress;
		progress=null;
		if(p==null)
			return;
		new Handler(Looper.getMainLooper()).post(new Runnable(){
			@Override
			public void run(){
				try{
					p.dismiss();
				}catch(Exception x){
					Log.w("vk", x);
				}
			}
		});
	}

	private Object getResult(){
		JSONObject root=doExec();
		if(root==null)
			return new ErrorResponse(-1, "network error");
		JSONObject err=root.optJSONObject("error");
		if(err!=null)
			return new ErrorResponse(err.optInt("error_code"), err.optString("error_msg"));
		return parse(root);
	}

	/**
	 * Logged in, the request carries access_token and, over plain HTTP, sig = md5 of the path with
	 * its query and the session secret. HTTPS is used when the request or the settings ask for it.
	 */
	public JSONObject doExec(){
		try{
			Context ctx=VKApplication.context;
			SharedPreferences session=ctx.getSharedPreferences((String) null, 0);
			SharedPreferences prefs=PreferenceManager.getDefaultSharedPreferences(ctx);
			String base=prefs.getString("api_url", ctx.getResources().getString(R.string.api_url));
			boolean secure=https || prefs.getBoolean("useHTTPS", false) || session.getBoolean("forceHTTPS", false);
			if(secure && base.startsWith("http://"))
				base="https://"+base.substring(7);
			LinkedHashMap<String, String> p=new LinkedHashMap<String, String>(params);
			String token=session.getString("access_token", null);
			if(Global.uid!=0 && token!=null)
				p.put("access_token", token);
			StringBuilder plain=new StringBuilder(), form=new StringBuilder();
			for(Map.Entry<String, String> e:p.entrySet()){
				if(e.getValue()==null)
					continue;
				if(plain.length()>0){
					plain.append('&');
					form.append('&');
				}
				String v=e.getValue();
				plain.append(e.getKey()).append('=').append(v);
				form.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=').append(URLEncoder.encode(v, "UTF-8"));
			}
			String secret=session.getString("secret", null);
			if(!base.startsWith("https://") && p.containsKey("access_token") && secret!=null)
				form.append("&sig=").append(md5("/method/"+method+"?"+plain+secret));
			Object r=new JSONTokener(post(base+"/method/"+method, form.toString())).nextValue();
			return r instanceof JSONObject ? (JSONObject)r : null;
		}catch(Exception x){
			Log.w("vk", x);
			return null;
		}
	}

	/**
	 * POSTs a UTF-8 form and returns the reply's body, also when the HTTP status is an error (the
	 * servers answer errors in JSON too).
	 */
	static String post(String url, String form) throws IOException{
		HttpURLConnection conn=(HttpURLConnection)new URL(url).openConnection();
		conn.setConnectTimeout(15000);
		conn.setReadTimeout(30000);
		conn.setDoOutput(true);
		conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
		try{
			OutputStream out=conn.getOutputStream();
			out.write(form.getBytes("UTF-8"));
			out.close();
			InputStream in=conn.getResponseCode()>=400 ? conn.getErrorStream() : conn.getInputStream();
			ByteArrayOutputStream buf=new ByteArrayOutputStream();
			byte[] b=new byte[8192];
			int n;
			while(in!=null && (n=in.read(b))>0)
				buf.write(b, 0, n);
			if(in!=null)
				in.close();
			return new String(buf.toByteArray(), "UTF-8");
		}finally{
			conn.disconnect();
		}
	}

	public static String md5(String s){
		try{
			byte[] d=MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"));
			StringBuilder sb=new StringBuilder();
			for(byte x:d)
				sb.append(String.format("%02x", x&0xFF));
			return sb.toString();
		}catch(Exception x){
			Log.w("vk", x);
			return "";
		}
	}
}
