package com.syvitix.android;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Opens the server's validation (or web restore) page given by the "url" extra. The page ends on
 * a URL whose fragment or query carries access_token, secret and user_id; with "return_result"
 * they are returned as extras, otherwise the session is saved here. An "error" there cancels.
 */
public class ValidationActivity extends Activity{
	private boolean done;

	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		WebView web=new WebView(this);
		web.getSettings().setJavaScriptEnabled(true);
		web.setWebViewClient(new WebViewClient(){
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url){
				return checkUrl(url);
			}

			@Override
			public void onPageFinished(WebView view, String url){
				checkUrl(url);
			}
		});
		setContentView(web);
		web.loadUrl(getIntent().getStringExtra("url"));
	}

	private boolean checkUrl(String url){
		if(done)
			return true;
		Uri u=Uri.parse(url);
		// The fragment is read as a query: "#a=1&b=2" becomes "?a=1&b=2".
		Uri params=Uri.parse("x://x?"+(u.getFragment()!=null ? u.getFragment() : (u.getQuery()!=null ? u.getQuery() : "")));
		if(params.getQueryParameter("access_token")!=null){
			done=true;
			final String token=params.getQueryParameter("access_token"), secret=params.getQueryParameter("secret");
			final int uid=Integer.parseInt(params.getQueryParameter("user_id"));
			if(getIntent().getBooleanExtra("return_result", false)){
				Intent result=new Intent();
				result.putExtra("access_token", token);
				result.putExtra("secret", secret);
				result.putExtra("user_id", uid);
				setResult(RESULT_OK, result);
			}else{
				new Thread(new Runnable(){
					@Override
					public void run(){
						Auth.setData(token, secret, uid, true);
					}
				}).start();
				setResult(RESULT_OK);
			}
			finish();
			return true;
		}
		if(params.getQueryParameter("error")!=null){
			done=true;
			setResult(RESULT_CANCELED);
			finish();
			return true;
		}
		return false;
	}
}
