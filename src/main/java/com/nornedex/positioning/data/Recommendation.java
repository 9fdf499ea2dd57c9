package com.nornedex.positioning.data;

/**
 * One recommended location as the server lists it: its id, name, score and the type of list it
 * comes from.
 */
public class Recommendation {
    public final String locationId;
    public final String locationName;
    public final double score;
    public final String type;

    public Recommendation(String locationId, String locationName, double score, String type) {
        this.locationId = locationId;
        this.locationName = locationName;
        this.score = score;
        this.type = type;
    }
}
