/*
 * Holds the three lists of an autocomplete result, businesses, categories and terms, as a
 * serializable bean that Jackson reads and writes through the annotated getters and the setters,
 * with JSON keys matching the field names.
 */
package com.yelp.fusion.client.models;

import com.fasterxml.jackson.annotation.JsonGetter;

import java.io.Serializable;
import java.util.ArrayList;

public class AutoComplete implements Serializable{
    /**
     * Each list stays null when its key is absent from the JSON, and each setter stores the list
     * reference it is given.
     */
    public ArrayList<Business> businesses;
    public ArrayList<Category> categories;
    public ArrayList<Term> terms;

    @JsonGetter("businesses")
    public ArrayList<Business> getBusinesses(){
        return businesses;
    }

    @JsonGetter("categories")
    public ArrayList<Category> getCategories(){
        return categories;
    }

    @JsonGetter("terms")
    public ArrayList<Term> getTerms(){
        return terms;
    }

    public void setBusinesses(ArrayList<Business> businesses){
        this.businesses=businesses;
    }

    public void setCategories(ArrayList<Category> categories){
        this.categories=categories;
    }

    public void setTerms(ArrayList<Term> terms){
        this.terms=terms;
    }
}
