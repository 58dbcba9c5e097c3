package com.syvitix.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.syvitix.android.data.Friends;
import com.syvitix.android.data.Groups;

/**
 * The launcher and home screen: the fragment named by the "class" extra (NewsFragment by default)
 * with its "args", inside the side menu, as FragmentWrapperActivity shows any screen. Logged out,
 * it sends the user to LoginActivity first and starts itself again once logged in.
 */
public class MainActivity extends FragmentWrapperActivity{
	private static final int LOGIN_RESULT=100;

	@Override
	public void onCreate(Bundle savedInstanceState){
		if(getIntent().getStringExtra("class")==null)
			getIntent().putExtra("class", "NewsFragment");
		super.onCreate(savedInstanceState);
		if(Global.uid==0 && savedInstanceState==null)
			startActivityForResult(new Intent(this, LoginActivity.class), LOGIN_RESULT);
		// Logged in, the friends and groups are loaded for the menu's quick search, as their screens load them
		if(Global.uid!=0){
			Friends.reload(false);
			Groups.reload(false);
		}
	}

	@Override
	protected void initFragment(){
		// Logged out there is nothing to show behind the login screen.
		if(Global.uid!=0)
			super.initFragment();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data){
		super.onActivityResult(requestCode, resultCode, data);
		if(requestCode!=LOGIN_RESULT)
			return;
		// Built again now that Global.uid is set, so the home screen and the menu show the user.
		if(resultCode==RESULT_OK)
			startActivity(new Intent(this, MainActivity.class).putExtras(getIntent()));
		finish();
	}

	/**
	 * After LongPollService.logOut: a new task whose MainActivity finds no session and shows the
	 * login screen.
	 */
	public static void restartAfterLogout(Activity act){
		Intent intent=new Intent(act, MainActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK);
		act.startActivity(intent);
		act.finish();
	}

	public static void showAbout(Activity act){
		new VKAlertDialog.Builder(act).setTitle(R.string.app_name).setMessage(R.string.about_text).setPositiveButton(R.string.ok, null).show();
	}
}
