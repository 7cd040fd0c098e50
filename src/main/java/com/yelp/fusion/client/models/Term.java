/*
 * Holds only the suggested text, read from the JSON field text.
 */
package com.yelp.fusion.client.models;

import java.io.Serializable;

/**
 * An autocomplete term.
 */
public class Term implements Serializable {
    public String text;
}
