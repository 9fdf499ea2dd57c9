/*
 * Parcelable outcome of a verification: either an accuracy and a GPS distance, or an error code
 * and message. Any numeric field a constructor leaves unset keeps -1, and errorMessage keeps null,
 * so -1 means "not provided". writeToParcel and the private Parcel constructor must handle the
 * same five fields in the same order. CREATOR links them so Android can rebuild a Results taken
 * from an Intent or Bundle.
 */
package com.nornedex.positioning;

import android.os.Parcel;
import android.os.Parcelable;

public class Results implements Parcelable{
	private double accuracy = -1;
	private double gpsDistance = -1;
	private boolean hasError = false;
	private String errorMessage;
	private int errorCode = -1;
	
	public Results(double accuracy, double gpsDistance){
		this.gpsDistance = gpsDistance;
		this.accuracy = accuracy;
		hasError = false;
	}
	
	/**
	 * gpsDistance stays -1 with this constructor.
	 */
	public Results(double accuracy){
		this.accuracy = accuracy;
		hasError = false;
	}
	
	/**
	 * accuracy and gpsDistance stay -1 here. getError only reports the code and message when
	 * hasError is true, so passing false hides them.
	 */
	public Results(boolean hasError, int errorCode, String message) {
		this.hasError = hasError;
		this.errorCode = errorCode;
		this.errorMessage = message;
	}
	
	public double getAccuracy(){
		return accuracy;
	}
	
	public double getGPSDistance(){
		return gpsDistance;
	}
	
	/**
	 * Builds a new NornedexError on each call rather than returning a stored one.
	 */
	public NornedexError getError(){
		if(hasError)
			return new NornedexError(errorCode, errorMessage);
		else 
			return null;
	}
	
	public boolean hasError(){
		return hasError;
	}
	@Override
	public int describeContents() {
		return 0;
	}
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeDouble(accuracy);
		dest.writeDouble(gpsDistance);
		// The boolean travels as a byte, 1 for true; the reader maps only 1 back to true.
		dest.writeByte((byte) (hasError ? 1:0));
		dest.writeString(errorMessage);
		dest.writeInt(errorCode);
	}
	    
	public static final Parcelable.Creator<Results> CREATOR = new Creator<Results>() {
		@Override
		public Results[] newArray(int size) {
			return new Results[size];
		}
	    	
		@Override
		public Results createFromParcel(Parcel source) {
			return new Results(source);
		}
	};
	    
	private Results(Parcel source) {
		this.accuracy = source.readDouble();
		this.gpsDistance = source.readDouble();
		this.hasError = source.readByte() == 1;
		this.errorMessage = source.readString();
		this.errorCode = source.readInt();
	}
}
