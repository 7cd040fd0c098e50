/*
 * Plain holder of a business position; the getters name the JSON properties, which here match the
 * field names.
 */
package com.yelp.fusion.client.models;

import com.fasterxml.jackson.annotation.JsonGetter;

import java.io.Serializable;

/**
 * Latitude and longitude of a business in degrees.
 */
public class Coordinates implements Serializable {
    public double latitude;
    public double longitude;

    @JsonGetter("latitude")
    public double getLatitude(){
        return latitude;
    }

    @JsonGetter("longitude")
    public double getLongitude(){
        return longitude;
    }
}
