package com.yelp.fusion.client.models;

import java.io.Serializable;

/**
 * A business category: its alias and its title.
 */
public class Category implements Serializable {
    public String alias;
    public String title;
}
