/*
 * Binds name directly and maps the JSON image_url onto imageUrl.
 */
package com.yelp.fusion.client.models;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

/**
 * Author of a review.
 */
public class User implements Serializable {
    public String name;
    @JsonProperty("image_url")
    public String imageUrl;
}
