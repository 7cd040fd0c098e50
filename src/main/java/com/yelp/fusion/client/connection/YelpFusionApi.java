/*
 * Retrofit declarations for the business endpoints. Each method returns a Call that sends nothing
 * until it is executed or enqueued, using the base URL and headers set up in YelpFusionApiFactory.
 */
package com.yelp.fusion.client.connection;

import com.yelp.fusion.client.models.Business;
import com.yelp.fusion.client.models.Reviews;
import com.yelp.fusion.client.models.SearchResponse;

import java.util.Map;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Path;
import retrofit2.http.Query;
import retrofit2.http.QueryMap;

/**
 * Yelp Fusion v3 business endpoints.
 */
public interface YelpFusionApi {

    /**
     * Each map entry becomes one query parameter of the search.
     */
    @GET("/v3/businesses/search")
    Call<SearchResponse> getBusinessSearch(@QueryMap Map<String, String> params);

    /**
     * businessId fills the {id} path segment.
     */
    @GET("/v3/businesses/{id}")
    Call<Business> getBusiness(@Path("id") String businessId);

    /** A null locale is left out of the query. */
    @GET("/v3/businesses/{id}/reviews")
    Call<Reviews> getBusinessReviews(@Path("id") String businessId, @Query("locale") String locale);
}
