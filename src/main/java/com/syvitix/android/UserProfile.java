package com.syvitix.android;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A user as shown in lists. Groups are stored with a negative uid, chats above 2000000000.
 */
public class UserProfile implements Parcelable {
	public int uid;
	public String firstName, lastName, fullName, photo;
	// 0 offline, 1 online, >1 online from a mobile device
	public int online;
	// Subtitle line: university, place or any other short info
	public String university;
	// Female
	public boolean f;
	public String bdate;
	public int city, country;
	// Raw contact or outside id the profile was matched from
	public String extra;
	public boolean isFriend;
	public boolean verified;

	public UserProfile(){
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel p, int flags) {
		p.writeInt(uid);
		p.writeString(firstName);
		p.writeString(lastName);
		p.writeString(fullName);
		p.writeString(photo);
		p.writeInt(online);
		p.writeString(university);
		p.writeInt(f ? 1 : 0);
		p.writeString(bdate);
		p.writeInt(city);
		p.writeInt(country);
		p.writeString(extra);
		p.writeInt(isFriend ? 1 : 0);
		p.writeInt(verified ? 1 : 0);
	}

	public static final Parcelable.Creator<UserProfile> CREATOR = new Parcelable.Creator<UserProfile>() {
		public UserProfile createFromParcel(Parcel p) {
			UserProfile u=new UserProfile();
			u.uid=p.readInt();
			u.firstName=p.readString();
			u.lastName=p.readString();
			u.fullName=p.readString();
			u.photo=p.readString();
			u.online=p.readInt();
			u.university=p.readString();
			u.f=p.readInt()==1;
			u.bdate=p.readString();
			u.city=p.readInt();
			u.country=p.readInt();
			u.extra=p.readString();
			u.isFriend=p.readInt()==1;
			u.verified=p.readInt()==1;
			return u;
		}

		public UserProfile[] newArray(int size) {
			return new UserProfile[size];
		}
	};
}
