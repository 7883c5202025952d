/*
 * Holds a contact's name and phone plus a selection flag that the UI toggles, and writes all three
 * into a Parcel; CREATOR reads them back in the same order.
 */
package com.bravario.car.model.bean;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A contact read from the phone's address book. Parcelable, since the selected contacts go back
 * to the member-auth screen in an intent.
 */
public class ContactsBean implements Parcelable {
	private String name;
	private String phone;
	private boolean isSelected;

	public ContactsBean(String name, String phone) {
		this.name = name;
		this.phone = phone;
	}

	public String getName() {
		return name;
	}

	public String getPhone() {
		return phone;
	}

	public boolean isSelected() {
		return isSelected;
	}

	public void setIsSelected(boolean isSelected) {
		this.isSelected = isSelected;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(name);
		dest.writeString(phone);
		// The flag travels as an int, 1 for selected and 0 otherwise; createFromParcel must read
		// name, phone and this int in exactly this order.
		dest.writeInt(isSelected ? 1 : 0);
	}

	public static final Parcelable.Creator<ContactsBean> CREATOR = new Parcelable.Creator<ContactsBean>() {
		@Override
		public ContactsBean createFromParcel(Parcel source) {
			// Java evaluates arguments left to right, so the first readString is the name and the
			// second is the phone, matching writeToParcel.
			ContactsBean contacts = new ContactsBean(source.readString(), source.readString());
			contacts.isSelected = source.readInt() == 1;
			return contacts;
		}

		@Override
		public ContactsBean[] newArray(int size) {
			return new ContactsBean[size];
		}
	};
}
