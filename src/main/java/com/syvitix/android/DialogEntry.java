package com.syvitix.android;

/**
 * One row of the dialog list: the peer (a user, or a chat with uid 2000000000+chat_id) and the last
 * message.
 */
public class DialogEntry {
	public UserProfile profile;
	public Message lastMessage;
}
