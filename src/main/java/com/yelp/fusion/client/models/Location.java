/*
 * Jackson model of a postal address. Each getter's annotation gives the JSON property name, which
 * differs from the field only for zip_code and display_address. Parts missing from a response stay
 * null.
 */
package com.yelp.fusion.client.models;

import com.fasterxml.jackson.annotation.JsonGetter;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Postal address of a business; displayAddress holds the lines as Yelp formats them.
 */
public class Location implements Serializable {
    public String address1;
    public String address2;
    public String address3;
    public String city;
    public String zipCode;
    public String country;
    /**
     * Ready-made display lines, as opposed to the separate parts above; null when the response has
     * none.
     */
    public ArrayList<String> displayAddress;

    @JsonGetter("address1")
    public String getAddress1(){
        return address1;
    }

    @JsonGetter("address2")
    public String getAddress2(){
        return address2;
    }

    @JsonGetter("address3")
    public String getAddress3(){
        return address3;
    }

    @JsonGetter("city")
    public String getCity(){
        return city;
    }

    @JsonGetter("zip_code")
    public String getZipCode(){
        return zipCode;
    }

    @JsonGetter("country")
    public String getCountry(){
        return country;
    }

    @JsonGetter("display_address")
    public ArrayList<String> getDisplayAddress(){
        return displayAddress;
    }
}
