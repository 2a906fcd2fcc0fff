/*
 * Carries a card binding's id and masked number between Android components as a Parcelable.
 */
package ru.quarorel.dpsorder.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A card bound for payment (an element of CreditCardResponse.bindings).
 */
public class CreditCard implements Parcelable {
    public String bindingId;
    public String maskedPan;

    public CreditCard() {
    }

    /**
     * Reads in the order writeToParcel writes, bindingId then maskedPan. Changing one order
     * without the other swaps the two strings.
     */
    protected CreditCard(Parcel in) {
        bindingId = in.readString();
        maskedPan = in.readString();
    }

    public String getBindingId() {
        return bindingId;
    }

    public String getMaskedPan() {
        return maskedPan;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(bindingId);
        dest.writeString(maskedPan);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Android looks up this static field by name to rebuild cards, and arrays of cards, from a
     * Parcel.
     */
    public static final Creator<CreditCard> CREATOR = new Creator<CreditCard>() {
        @Override
        public CreditCard createFromParcel(Parcel in) {
            return new CreditCard(in);
        }

        @Override
        public CreditCard[] newArray(int size) {
            return new CreditCard[size];
        }
    };
}
