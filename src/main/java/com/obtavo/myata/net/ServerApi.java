/*
 * Retrofit endpoint definitions for two calls that return the raw ResponseBody, leaving parsing to
 * the caller.
 */
package com.obtavo.myata.net;

import com.google.gson.JsonObject;
import com.squareup.okhttp.ResponseBody;

import retrofit.Call;
import retrofit.http.Body;
import retrofit.http.GET;
import retrofit.http.POST;
import retrofit.http.Query;

public interface ServerApi {

    @GET("client/versions.json")
    Call<ResponseBody> getVersion();

    /**
     * The JsonObject goes in the request body and every other argument as a query parameter; the
     * timestamp argument is sent as deviceTime.
     */
    @POST("api/0.1/device.dumpOldSettings")
    Call<ResponseBody> putPreferences(
            @Query("appVersion") String appVersion,
            @Query("appToken") String appToken,
            @Query("sessionId") String sessionId,
            @Query("deviceTime") long timestamp,
            @Query("deviceIdToken") String deviceIdToken,
            @Query("signature") String signature,
            @Body JsonObject body
    );
}
