/*
 * Wraps the centre of a search region in a serializable bean that Jackson maps to and from the
 * JSON key center.
 */
package com.yelp.fusion.client.models;

import com.fasterxml.jackson.annotation.JsonGetter;

import java.io.Serializable;

/**
 * Search region, modelled only by its centre.
 */
public class Region implements Serializable {
    public Center center;

    @JsonGetter("center")
    public Center getCenter(){
        return center;
    }

    public void setCenter(Center center){
        this.center=center;
    }
}
