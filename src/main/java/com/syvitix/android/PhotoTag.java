package com.syvitix.android;

/**
 * A person tagged on a photo. userID is 0 or less for a tag that names no user.
 */
public class PhotoTag {
	public int userID;
	public String userName;

	public PhotoTag(int userID, String userName){
		this.userID=userID;
		this.userName=userName;
	}
}
