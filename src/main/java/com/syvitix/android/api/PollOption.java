package com.syvitix.android.api;

public class PollOption {
	public int id;
	public String title;
	public int numVotes;
	// Share of all votes, in percent
	public float percent;
}
