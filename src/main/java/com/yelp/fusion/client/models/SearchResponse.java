/*
 * Serializable holder for a search result: a list of businesses, a region and a total count. Each
 * getter is marked with its JSON name for Jackson.
 */
package com.yelp.fusion.client.models;

import com.fasterxml.jackson.annotation.JsonGetter;

import java.io.Serializable;
import java.util.ArrayList;

public class SearchResponse implements Serializable {
    public ArrayList<Business> businesses;
    public Region region;
    /**
     * Set on its own, not from businesses, so it can differ from that list's size.
     */
    public int total;

    @JsonGetter("businesses")
    public ArrayList<Business> getBusinesses(){
        return businesses;
    }

    @JsonGetter("region")
    public Region getRegion(){
        return region;
    }

    @JsonGetter("total")
    public int getTotal(){
        return total;
    }

    public void setBusinesses(ArrayList<Business> businesses){
        this.businesses=businesses;
    }

    public void setRegion(Region region){
        this.region=region;
    }

    public void setTotal(int total){
        this.total=total;
    }
}
