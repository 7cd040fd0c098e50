/*
 * Serializable holder for a list of reviews and a total count, exposed to Jackson under the JSON
 * names reviews and total.
 */
package com.yelp.fusion.client.models;

import com.fasterxml.jackson.annotation.JsonGetter;

import java.io.Serializable;
import java.util.ArrayList;

public class Reviews implements Serializable {
    public ArrayList<Review> reviews;
    /**
     * Set on its own and not taken from the list's size.
     */
    public int total;

    @JsonGetter("reviews")
    public ArrayList<Review> getReviews(){
        return reviews;
    }

    @JsonGetter("total")
    public int getTotal(){
        return total;
    }

    public void setReviews(ArrayList<Review> reviews){
        this.reviews=reviews;
    }

    public void setTotal(int total){
        this.total=total;
    }
}
