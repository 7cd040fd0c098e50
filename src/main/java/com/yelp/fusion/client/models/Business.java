/*
 * Jackson model of a business. Each getter's annotation names its JSON property, so snake_case
 * keys such as display_phone, review_count and image_url match the camelCase fields. A field
 * absent from a response keeps its default: null for objects and lists, 0 for numbers.
 */
package com.yelp.fusion.client.models;

import com.fasterxml.jackson.annotation.JsonGetter;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A business from a search or a details request; photos come only with the details.
 */
public class Business implements Serializable {
    public String id;
    public String name;
    public String displayPhone;
    public double distance;
    public double rating;
    public int reviewCount;
    public String imageUrl;
    public String url;
    /**
     * Stays null for search results, which carry no photos.
     */
    public ArrayList<String> photos;
    public Coordinates coordinates;
    /**
     * The model's own Location type, not the platform's location class.
     */
    public Location location;

    @JsonGetter("id")
    public String getId(){
        return id;
    }

    @JsonGetter("name")
    public String getName(){
        return name;
    }

    @JsonGetter("display_phone")
    public String getDisplayPhone(){
        return displayPhone;
    }

    @JsonGetter("distance")
    public double getDistance(){
        return distance;
    }

    @JsonGetter("rating")
    public double getRating(){
        return rating;
    }

    @JsonGetter("review_count")
    public int getReviewCount(){
        return reviewCount;
    }

    @JsonGetter("image_url")
    public String getImageUrl(){
        return imageUrl;
    }

    @JsonGetter("url")
    public String getUrl(){
        return url;
    }

    @JsonGetter("photos")
    public ArrayList<String> getPhotos(){
        return photos;
    }

    @JsonGetter("coordinates")
    public Coordinates getCoordinates(){
        return coordinates;
    }

    @JsonGetter("location")
    public Location getLocation(){
        return location;
    }
}
