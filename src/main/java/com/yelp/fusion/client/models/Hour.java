/*
 * Serializable holder for a business's opening hours: the hours type, an open-now flag and a list
 * of Open periods. Each getter is marked with its snake_case JSON name, such as is_open_now.
 */
package com.yelp.fusion.client.models;

import com.fasterxml.jackson.annotation.JsonGetter;

import java.io.Serializable;
import java.util.ArrayList;

public class Hour implements Serializable {
    public String hoursType;
    public boolean isOpenNow;
    public ArrayList<Open> open;

    @JsonGetter("hours_type")
    public String getHoursType(){
        return hoursType;
    }

    @JsonGetter("is_open_now")
    public boolean getIsOpenNow(){
        return isOpenNow;
    }

    @JsonGetter("open")
    public ArrayList<Open> getOpen(){
        return open;
    }

    public void setHoursType(String hoursType){
        this.hoursType=hoursType;
    }

    public void setIsOpenNow(boolean isOpenNow){
        this.isOpenNow=isOpenNow;
    }

    public void setOpen(ArrayList<Open> open){
        this.open=open;
    }
}
