/*
 * Parcelable holder for one passenger, so it can travel in an Intent or Bundle. The private
 * constructor reads the fields in exactly the order that writeToParcel writes them.
 */
package com.chinamobile.mobileticket.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 常用旅客: one frequent passenger (name, ID card number, phone, server id) and whether it is
 * picked for the order.
 */
public class TicketPassengerModel implements Parcelable {

	private String name;
	private String IDNumber;
	private String phone;
	private String id;
	private boolean select;

	public TicketPassengerModel() {
	}

	/**
	 * Reads name, IDNumber, phone and id, then the flag, in the same order as writeToParcel; a new
	 * field must be added at the same place in both.
	 */
	private TicketPassengerModel(Parcel in) {
		name = in.readString();
		IDNumber = in.readString();
		phone = in.readString();
		id = in.readString();
		// The flag travels as an int, 1 for true and 0 for false.
		select = in.readInt() == 1;
	}

	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
	public String getIDNumber() { return IDNumber; }
	public void setIDNumber(String IDNumber) { this.IDNumber = IDNumber; }
	public String getPhone() { return phone; }
	public void setPhone(String phone) { this.phone = phone; }
	public String getId() { return id; }
	public void setId(String id) { this.id = id; }
	public boolean isSelect() { return select; }
	public void setSelect(boolean select) { this.select = select; }

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(name);
		dest.writeString(IDNumber);
		dest.writeString(phone);
		dest.writeString(id);
		dest.writeInt(select ? 1 : 0);
	}

	public static final Parcelable.Creator<TicketPassengerModel> CREATOR = new Parcelable.Creator<TicketPassengerModel>() {
		@Override
		public TicketPassengerModel createFromParcel(Parcel in) {
			return new TicketPassengerModel(in);
		}

		@Override
		public TicketPassengerModel[] newArray(int size) {
			// Used by the platform to build typed arrays when a list is unparcelled.
			return new TicketPassengerModel[size];
		}
	};
}
