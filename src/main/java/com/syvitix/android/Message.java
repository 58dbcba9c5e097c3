/*
 * Holds one message's ids, text, flags and attachments; setText keeps text, displayableText and
 * isServiceMessage in step. The nested FwdMessage is a forwarded message that writes its author,
 * time and text to a data stream.
 */
package com.syvitix.android;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;

/**
 * One message of a conversation. time is local (server date plus Global.timeDiff).
 */
public class Message {
	public int id, peer, sender, time;
	public String text;
	public CharSequence displayableText="";
	public boolean out, readState, sendFailed, isServiceMessage;
	public ArrayList<Attachment> attachments=new ArrayList<Attachment>();
	public ArrayList<FwdMessage> fwdMessages;

	public void setText(String s){
		text=s;
		// A text starting with "%act" marks a service message; a null text never does, and its
		// displayable form becomes "".
		isServiceMessage=s!=null && s.startsWith("%act");
		displayableText=s==null ? "" : s;
	}

	public static class FwdMessage {
		public int sender, time;
		public String text;

		public void serialize(DataOutputStream out) throws IOException {
			out.writeInt(sender);
			out.writeInt(time);
			// A null text is written as "", so a reader of this stream gets "" back rather than
			// null.
			out.writeUTF(text==null ? "" : text);
		}
	}
}
