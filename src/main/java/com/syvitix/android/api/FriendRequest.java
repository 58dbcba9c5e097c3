package com.syvitix.android.api;

import com.syvitix.android.UserProfile;

public class FriendRequest {
	public UserProfile profile;
	public String message, info;
	// At most the first few mutual friends; null when the request has none listed
	public UserProfile[] mutualFriends;
	public int numMutualFriends;
}
