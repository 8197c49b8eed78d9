/*
 * Declares the Retrofit calls the app makes to the portal's REST paths, relative to the adapter's
 * base URL. Each method returns an unexecuted Call whose type picks the converter: ResponseBody
 * and Void come back raw, String bodies go through the scalars converter, and model types go
 * through the adapter's Gson deserializers.
 */
package org.telmerel.eh.api;

import java.util.List;

import okhttp3.ResponseBody;

import org.telmerel.eh.model.Backpack;
import org.telmerel.eh.model.Entry;
import org.telmerel.eh.model.Feedback;
import org.telmerel.eh.model.StaticPage;
import org.telmerel.eh.model.Tag;
import org.telmerel.eh.model.Topic;
import org.telmerel.eh.model.User;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.HEAD;
import retrofit2.http.Header;
import retrofit2.http.Headers;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;
import retrofit2.http.Streaming;

public interface TelmerelApiEndpointInterface {

    /**
     * The email travels in the query string. The String body, named emptyBody, exists so the POST
     * carries a body, and the fixed header declares its content type.
     */
    @Headers({"Content-Type: application/x-www-form-urlencoded"})
    @POST("/REST-portlet/user/forgotPassword")
    Call<ResponseBody>
    forgotPassword(@Query("email") String email, @Body String emptyBody);

    @GET("/REST-portlet/allEntries")
    Call<List<Entry>> getAllEntries() throws Exception;

    /**
     * The sync=true query is fixed in the path template, so every entry fetch sends it.
     */
    @GET("/REST-portlet/entry/{entryId}?sync=true")
    Call<Entry> getEntry(@Path("entryId") String entryId) throws Exception;

    @GET("/REST-portlet/staticPage/{staticPageId}")
    Call<StaticPage> getStaticPage(@Path("staticPageId") String staticPageId) throws Exception;

    @GET("/REST-portlet/topic/{topicId}")
    Call<Topic> getTopic(@Path("topicId") String topicId) throws Exception;

    @GET("/REST-portlet/tag")
    Call<List<Tag>> getAllTags() throws Exception;

    @Streaming
    @GET("/REST-portlet/document/{path}")
    Call<ResponseBody> downloadAttachment(@Path(value = "path", encoded = false) String path) throws Exception;

    @Headers({"Accept: image/*"})
    @GET("/image/journal/article")
    Call<ResponseBody> downloadImage(@Query("img_id") String imgId) throws Exception;

    /**
     * A HEAD request to the same path as downloadAttachment, so only the status code shows whether
     * the document can be fetched.
     */
    @HEAD("/REST-portlet/document/{path}")
    Call<Void> checkAttachmentAccessibility(@Path(value = "path", encoded = false) String path) throws Exception;

    /**
     * The token is passed explicitly here; TokenInterceptor only adds its own header when none is
     * present.
     */
    @GET("/REST-portlet/user")
    Call<User> getUserDetails(@Header("Authorization") String token) throws Exception;

    /**
     * Name and email go as query parameters, while the password is the String body.
     */
    @POST("/REST-portlet/addUser")
    Call<ResponseBody> addUser(@Query("email") String username,
                               @Query("firstName") String firstName,
                               @Query("lastName") String lastName,
                               @Body String password) throws Exception;

    @FormUrlEncoded
    @POST("/REST-portlet/user/changePassword")
    Call<ResponseBody> changePassword(@Field("oldPassword") String oldPassword,
                                      @Field("password") String newPassword,
                                      @Field("confirmPassword") String confirmNewPassword) throws Exception;

    @POST("/REST-portlet/backpack/addEntries")
    Call<ResponseBody> addToBackpack(@Query("id") String entryId, @Body String emptyBody) throws Exception;

    @POST("/REST-portlet/backpack/removeEntries")
    Call<ResponseBody> removeFromBackpack(@Query("id") String entryId, @Body String emptyBody) throws Exception;

    @GET("/REST-portlet/favorites")
    Call<Backpack> getUserBackpack() throws Exception;

    @POST("/REST-portlet/feedback")
    Call<ResponseBody> postFeedback(@Body Feedback feedback) throws Exception;

    /**
     * The caller supplies the Accept header to request the export format matching type.
     */
    @GET("/REST-portlet/downloadEntries/format/{type}")
    Call<ResponseBody> downloadEntry(@Path("type") String type, @Query("id") String id, @Header("Accept") String  contentType);
}
