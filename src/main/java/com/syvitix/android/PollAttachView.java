/*
 * Shows a poll: loadData asks for it by owner and poll id, and show rebuilds all children from the
 * answer, making the user's choice bold. When the user has voted, a button takes the vote back and
 * reloads the poll, so the counts and the bold answer refresh together.
 */
package com.syvitix.android;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.syvitix.android.api.PollOption;
import com.syvitix.android.api.PollsDeleteVote;
import com.syvitix.android.api.PollsGetById;

/**
 * A poll in full: the question and each answer with its share of the votes. The user's own
 * answer is bold, and a vote can be taken back.
 */
public class PollAttachView extends LinearLayout {
	private int oid, pid;
	/**
	 * Id of the user's chosen answer; 0 means no vote, and then no take-back button is shown.
	 */
	private int answerID;

	public PollAttachView(Context context, int oid, int pid){
		super(context);
		this.oid=oid;
		this.pid=pid;
		setOrientation(VERTICAL);
		setPadding(Global.scale(12), Global.scale(6), Global.scale(12), Global.scale(6));
	}

	public void loadData(){
		new PollsGetById(oid, pid).setCallback(new PollsGetById.Callback(){
			@Override
			public void success(String question, int ansID, PollOption[] options, boolean notAnonymous){
				answerID=ansID;
				show(question, options);
			}

			// A failed load is ignored, leaving whatever is already shown, or nothing at first.
			@Override
			public void fail(int ecode, String emsg){
			}
		}).exec(this);
	}

	private void show(String question, PollOption[] options){
		removeAllViews();
		TextView q=new TextView(getContext());
		q.setText(question);
		q.setTypeface(Typeface.DEFAULT_BOLD);
		q.setTextColor(0xff222222);
		addView(q);
		for(PollOption o:options){
			TextView t=new TextView(getContext());
			// The share is rounded half up, so 33.5 shows as 34%.
			t.setText(o.title+" — "+Math.round(o.percent)+"% ("+o.numVotes+")");
			t.setTextColor(0xff2b587a);
			if(o.id==answerID)
				t.setTypeface(Typeface.DEFAULT_BOLD);
			t.setPadding(0, Global.scale(4), 0, 0);
			addView(t);
		}
		if(answerID!=0){
			Button b=new Button(getContext());
			b.setText(R.string.poll_delete_vote);
			b.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View v){
					// answerID is read when the button is tapped, not when it was built.
					new PollsDeleteVote(oid, pid, answerID, false).setCallback(new PollsDeleteVote.Callback(){
						@Override
						public void success(boolean deleted){
							loadData();
						}

						@Override
						public void fail(int ecode, String emsg){
							Toast.makeText(getContext(), R.string.error, Toast.LENGTH_SHORT).show();
						}
					}).exec(PollAttachView.this);
				}
			});
			addView(b);
		}
	}
}
