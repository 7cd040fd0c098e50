/*
 * Serializable holder for one opening period: a day number, start and end kept as strings, and an
 * overnight flag. Getters carry the JSON names, such as is_overnight.
 */
package com.yelp.fusion.client.models;

import com.fasterxml.jackson.annotation.JsonGetter;

import java.io.Serializable;

public class Open implements Serializable {
    public int day;
    public String end;
    /**
     * Stored as given. Nothing here checks it against start and end.
     */
    public boolean isOvernight;
    public String start;

    @JsonGetter("day")
    public int getDay(){
        return day;
    }

    @JsonGetter("end")
    public String getEnd(){
        return end;
    }

    @JsonGetter("is_overnight")
    public boolean getIsOvernight(){
        return isOvernight;
    }

    @JsonGetter("start")
    public String getStart(){
        return start;
    }

    public void setDay(int day){
        this.day=day;
    }

    public void setEnd(String end){
        this.end=end;
    }

    public void setIsOvernight(boolean isOvernight){
        this.isOvernight=isOvernight;
    }

    public void setStart(String start){
        this.start=start;
    }
}
