/*
 * Keeps the logged-in user's groups in memory with a search index over them, loaded through
 * GroupsGet. The groups list is the lock for all the static state, and currentReq limits reload to
 * one request at a time until a callback clears it; clear cancels it and resets the loaded flag.
 */
package com.syvitix.android.data;

import android.content.Intent;

import com.syvitix.android.APIRequest;
import com.syvitix.android.Global;
import com.syvitix.android.Log;
import com.syvitix.android.SearchIndexer;
import com.syvitix.android.VKApplication;
import com.syvitix.android.api.Group;
import com.syvitix.android.api.GroupsGet;

import java.util.ArrayList;
import java.util.List;

/**
 * The logged-in user's groups and events. reload sends GROUP_LIST_CHANGED when they arrive, or with
 * "error" and "msg" when the load failed.
 */
public class Groups {
	private static final ArrayList<Group> groups=new ArrayList<Group>();
	private static final SearchIndexer<Group> indexer=new SearchIndexer<Group>();
	private static boolean loaded=false;
	private static APIRequest currentReq;

	public static void getGroups(ArrayList<Group> out){
		synchronized(groups){
			out.addAll(groups);
		}
	}

	public static void reload(boolean force){
		synchronized(groups){
			// Skips when a load already succeeded and force is false, or while a request is
			// running; force does not interrupt a running request.
			if((loaded && !force) || currentReq!=null)
				return;
			currentReq=new GroupsGet(Global.uid).setCallback(new GroupsGet.Callback(){
				@Override
				public void success(ArrayList<Group> result){
					synchronized(groups){
						currentReq=null;
						// A null result keeps the old list and loaded flag, yet the broadcast
						// below is still sent, without error extras.
						if(result!=null){
							groups.clear();
							groups.addAll(result);
							indexer.bind(groups);
							indexer.build();
							loaded=true;
						}
					}
					VKApplication.context.sendBroadcast(new Intent("com.syvitix.android.GROUP_LIST_CHANGED"), "com.syvitix.android.permission.ACCESS_DATA");
				}
				@Override
				public void fail(int ecode, String emsg){
					synchronized(groups){
						currentReq=null;
					}
					Log.w("vk", "groups.get failed: "+ecode+" "+emsg);
					VKApplication.context.sendBroadcast(new Intent("com.syvitix.android.GROUP_LIST_CHANGED").putExtra("error", ecode).putExtra("msg", emsg), "com.syvitix.android.permission.ACCESS_DATA");
				}
			}).exec();
		}
	}

	/** On log out: forgets the groups and drops a load under way. */
	public static void clear(){
		synchronized(groups){
			if(currentReq!=null)
				currentReq.cancel();
			currentReq=null;
			groups.clear();
			loaded=false;
		}
	}

	public static List<Group> search(String q){
		synchronized(groups){
			return indexer.search(q);
		}
	}

	public static void getAdminedGroups(ArrayList<Group> out){
		synchronized(groups){
			// Only groups with isAdmin set; out is appended to, not cleared.
			for(Group g:groups)
				if(g.isAdmin)
					out.add(g);
		}
	}

	public static boolean isGroupAdmin(int gid){
		synchronized(groups){
			for(Group g:groups)
				if(g.id==gid)
					return g.isAdmin;
		}
		return false;
	}
}
