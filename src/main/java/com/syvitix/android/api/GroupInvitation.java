package com.syvitix.android.api;

import com.syvitix.android.UserProfile;

public class GroupInvitation {
	public Group group;
	// Who sent the invitation; null when the server gave no profile for it
	public UserProfile inviter;
	// Number of members of the group
	public int size;
}
