/*
 * Immutable location record with an id, a name, a list id, coordinates, accuracy, an optional
 * score and optional JSON extras, which Android can pass between components as a Parcelable. Of
 * the four public constructors, those without a score set it to -1.0, and those without extras set
 * extra to null. writeToParcel and the protected Parcel constructor must stay in step, field by
 * field and in the same order. Extras cross the parcel as JSON text.
 */
package com.nornedex.positioning.data;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class NornedexLocation implements Parcelable {
    public final String locationId;
    public final String locationName;
    public final String listId;
    public final double latitude;
    public final double longitude;
    public final double accuracy;
    /**
     * Holds -1.0 when built through a constructor that takes no score.
     */
    public final double score;
    /**
     * Null when no extras were supplied, or when the parceled JSON text fails to parse on the way
     * back.
     */
    public final JSONObject extra;

    public NornedexLocation(String locationId, String locationName, String listId, double latitude, double longitude, double accuracy) {
        this.locationId = locationId;
        this.locationName = locationName;
        this.listId = listId;
        this.latitude = latitude;
        this.longitude = longitude;
        this.accuracy = accuracy;
        // -1.0 marks that no score was given, so callers can tell it apart from a real score.
        this.score = -1.0;
        this.extra = null;
    }

    public NornedexLocation(String locationId, String locationName, String listId, double latitude, double longitude, double accuracy, double score) {
        this.locationId = locationId;
        this.locationName = locationName;
        this.listId = listId;
        this.latitude = latitude;
        this.longitude = longitude;
        this.accuracy = accuracy;
        this.score = score;
        this.extra = null;
    }

    public NornedexLocation(String locationId, String locationName, String listId, double latitude, double longitude, double accuracy, JSONObject extra) {
        this.locationId = locationId;
        this.locationName = locationName;
        this.listId = listId;
        this.latitude = latitude;
        this.longitude = longitude;
        this.accuracy = accuracy;
        this.score = -1.0;
        this.extra = extra;
    }

    public NornedexLocation(String locationId, String locationName, String listId, double latitude, double longitude, double accuracy, double score, JSONObject extra) {
        this.locationId = locationId;
        this.locationName = locationName;
        this.listId = listId;
        this.latitude = latitude;
        this.longitude = longitude;
        this.accuracy = accuracy;
        this.score = score;
        this.extra = extra;
    }

    public String getLocationId() {
        return locationId;
    }

    public String getLocationName() {
        return locationName;
    }

    @Override
    public int describeContents() {
        // Zero declares that the parceled contents hold no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This write order must match the read order in the Parcel constructor exactly, because
        // parcels are read positionally and one swap shifts every later value.
        dest.writeString(locationId);
        dest.writeString(locationName);
        dest.writeString(listId);
        dest.writeDouble(latitude);
        dest.writeDouble(longitude);
        dest.writeDouble(accuracy);
        dest.writeDouble(score);
        // A null extra is written as a null string, so it reads back as null rather than as an
        // empty object.
        dest.writeString(extra != null ? extra.toString() : null);
    }

    /**
     * Android looks up this static field by name to rebuild instances and typed arrays from a
     * Parcel.
     */
    public static final Parcelable.Creator<NornedexLocation> CREATOR = new Parcelable.Creator<NornedexLocation>() {
        public NornedexLocation createFromParcel(Parcel in) {
            return new NornedexLocation(in);
        }

        public NornedexLocation[] newArray(int size) {
            return new NornedexLocation[size];
        }
    };

    /**
     * Reads fields in the same sequence writeToParcel wrote them, ending with the optional JSON
     * string.
     */
    protected NornedexLocation(Parcel in) {
        this.locationId = in.readString();
        this.locationName = in.readString();
        this.listId = in.readString();
        this.latitude = in.readDouble();
        this.longitude = in.readDouble();
        this.accuracy = in.readDouble();
        this.score = in.readDouble();
        String tmp = in.readString();
        JSONObject tmpJSONObject = null;
        if (tmp != null) {
            try {
                tmpJSONObject = new JSONObject(tmp);
            } catch (JSONException e) {
                // A parse failure is only logged, and the object is still built with extra left
                // null instead of failing.
                e.printStackTrace();
            }
        }
        this.extra = tmpJSONObject;
    }
}
