/*
 * Jackson model of a review; its annotation maps time_created onto timeCreated, while rating and
 * user bind by field name.
 */
package com.yelp.fusion.client.models;

import com.fasterxml.jackson.annotation.JsonGetter;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

/**
 * One review excerpt with its rating and author.
 */
public class Review implements Serializable {
    public String text;
    public int rating;
    @JsonProperty("time_created")
    public String timeCreated;
    public User user;

    @JsonGetter("text")
    public String getText(){
        return text;
    }
}
