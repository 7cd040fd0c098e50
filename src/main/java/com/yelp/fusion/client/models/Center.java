package com.yelp.fusion.client.models;

import java.io.Serializable;

/**
 * Centre of a search region in degrees.
 */
public class Center implements Serializable {
    public double latitude;
    public double longitude;
}
