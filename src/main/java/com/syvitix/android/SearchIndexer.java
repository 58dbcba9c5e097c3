package com.syvitix.android;

import com.syvitix.android.api.Group;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Local name search over a bound list of profiles or groups. A query matches when every one of its
 * words starts a word of the item's name, ignoring case; results keep the list's order.
 */
public class SearchIndexer<T> {
	private List<T> items=new ArrayList<T>();
	private ArrayList<String[]> index=new ArrayList<String[]>();

	public void bind(List<T> items){
		this.items=items;
	}

	public void build(){
		ArrayList<String[]> idx=new ArrayList<String[]>();
		for(T item:new ArrayList<T>(items))
			idx.add(getText(item).toLowerCase(Locale.getDefault()).split("[\\s\\-]+"));
		index=idx;
	}

	public List<T> search(String q){
		ArrayList<T> res=new ArrayList<T>();
		String[] qw=q.trim().toLowerCase(Locale.getDefault()).split("\\s+");
		ArrayList<String[]> idx=index;
		for(int i=0;i<idx.size() && i<items.size();i++){
			boolean all=true;
			for(String w:qw){
				boolean found=false;
				for(String word:idx.get(i)){
					if(word.startsWith(w)){
						found=true;
						break;
					}
				}
				if(!found){
					all=false;
					break;
				}
			}
			if(all)
				res.add(items.get(i));
		}
		return res;
	}

	private String getText(T item){
		if(item instanceof UserProfile){
			UserProfile u=(UserProfile) item;
			return u.firstName!=null ? u.firstName+" "+u.lastName : String.valueOf(u.fullName);
		}
		if(item instanceof Group)
			return String.valueOf(((Group) item).name);
		return String.valueOf(item);
	}
}
