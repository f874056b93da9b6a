/*
 * Declares the app's HTTP API as a Retrofit interface: Retrofit builds the implementation, and
 * each void method sends one request and hands the result to its Callback instead of returning it.
 * Every method sends the header "Accept: application/jsonrequest". Annotated parameters become the
 * path, the query string, form fields or multipart parts. Most calls take the Authorization header
 * value as a whole string, so the caller adds any scheme; the user list screen sends "Bearer "
 * plus the token. Methods with Callback<Response> receive the raw response with no body
 * conversion, and the others get the body converted to the callback's type.
 */
package ir.obrelin.doqa.API;

import ir.obrelin.doqa.Modal.AddResult;
import ir.obrelin.doqa.Modal.Answers;
import ir.obrelin.doqa.Modal.BlogPosts;
import ir.obrelin.doqa.Modal.Category;
import ir.obrelin.doqa.Modal.Login;
import ir.obrelin.doqa.Modal.Message;
import ir.obrelin.doqa.Modal.Messages;
import ir.obrelin.doqa.Modal.Question;
import ir.obrelin.doqa.Modal.Questions;
import ir.obrelin.doqa.Modal.RelatedQuestion;
import ir.obrelin.doqa.Modal.Tag;
import ir.obrelin.doqa.Modal.User;
import ir.obrelin.doqa.Modal.UserAnswers;
import ir.obrelin.doqa.Modal.Users;

import java.util.ArrayList;
import java.util.List;

import retrofit.Callback;
import retrofit.client.Response;
import retrofit.http.DELETE;
import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.GET;
import retrofit.http.Header;
import retrofit.http.Headers;
import retrofit.http.Multipart;
import retrofit.http.POST;
import retrofit.http.PUT;
import retrofit.http.Part;
import retrofit.http.Path;
import retrofit.http.Query;
import retrofit.mime.TypedFile;

public interface RestServices {

    /**
     * Lists users filtered by type, one page per call; the user list screen sends type
     * "profession" and counts pages from 1.
     */
    @GET("/api/porsa/resource/user")
    @Headers("Accept: application/jsonrequest")
    void UserList(@Header("Authorization") String Token, @Query("type") String type, @Query("page") int page, Callback<Users> callback);

    /**
     * The id is sent in the query string next to sort and page, not in the path as GetQuestion
     * sends it.
     */
    @GET("/api/porsa/resource/question/")
    @Headers("Accept: application/jsonrequest")
    void GetQuestions(@Header("Authorization") String Token, @Query("sort") String sort, @Query("id") int id, @Query("page") int page, Callback<Questions> callback);

    /**
     * Sends the username and password as form fields with no Authorization header; the Login
     * result is what the caller takes its token from.
     */
    @FormUrlEncoded
    @Headers("Accept: application/jsonrequest")
    @POST("/api/auth/login")
    void UserLogin(@Field("username") String username, @Field("password") String password, Callback<Login> callback);

    /**
     * Same login endpoint as UserLogin, with an added register_id field that carries the device
     * ID.
     */
    @FormUrlEncoded
    @Headers("Accept: application/jsonrequest")
    @POST("/api/auth/login")
    void UserLoginWithNotif(@Field("username") String username, @Field("password") String password, @Field("register_id") String deviceID, Callback<Login> callback);

    /**
     * A GET with the device ID in the query parameter alias, the same name UpdateDevice uses for
     * the old device ID.
     */
    @GET("/api/auth/logout")
    @Headers("Accept: application/jsonrequest")
    void Logout(@Header("Authorization") String Token, @Query("alias") String deviceID, Callback<Response> callback);

    /**
     * Every field name has the suffix _r, and the password is sent twice for confirmation; the raw
     * Response leaves status checks to the caller.
     */
    @FormUrlEncoded
    @Headers("Accept: application/jsonrequest")
    @POST("/api/auth/register")
    void UserRegister(@Field("username_r") String username, @Field("phone_r") String phone, @Field("password_r") String password, @Field("password_r_confirmation") String repassword, Callback<Response> callback);

    /**
     * Both the username and the activation code are placed in the path, not sent as fields.
     */
    @GET("/api/porsa/activation/{username}/{token}")
    @Headers("Accept: application/jsonrequest")
    void UserActivate(@Path("username") String username, @Path("token") String code, Callback<Response> callback);

    /**
     * Takes only the username in the path and needs no Authorization header.
     */
    @GET("/api/porsa/resend/{username}")
    @Headers("Accept: application/jsonrequest")
    void ResendCode(@Path("username") String username, Callback<Response> callback);

    /**
     * Shares its endpoint with UserForgetPassEmail; only the field name differs, phone here and
     * email there, so the caller picks the method by what the user typed.
     */
    @FormUrlEncoded
    @Headers("Accept: application/jsonrequest")
    @POST("/auth/password/email")
    void UserForgetPassPhone(@Field("phone") String phoneoremail, Callback<String> callback);

    @FormUrlEncoded
    @Headers("Accept: application/jsonrequest")
    @POST("/auth/password/email")
    void UserForgetPassEmail(@Field("email") String phoneoremail, Callback<String> callback);

    /**
     * Sends the phone, the code from the reset request and the new password twice.
     */
    @FormUrlEncoded
    @Headers("Accept: application/jsonrequest")
    @POST("/auth/password/reset")
    void ResetPass(@Field("phone") String phone, @Field("token") String code, @Field("password") String password, @Field("password_confirmation") String repassword, Callback<Response> callback);

    /**
     * The path ends in a fixed 0 and takes no user ID, unlike GetUser, which puts the ID in the
     * path.
     */
    @GET("/api/porsa/resource/user_info/0")
    @Headers("Accept: application/jsonrequest")
    void UserProfile(@Header("Authorization") String Token, Callback<User> callback);

    @GET("/api/porsa/resource/user/{user_id}")
    @Headers("Accept: application/jsonrequest")
    void GetUser(@Header("Authorization") String Token, @Path("user_id") int uid, Callback<User> callback);

    /**
     * Form-encoded POST to the same path that UpdateAvatar posts to as multipart; each profile
     * value is its own field.
     */
    @FormUrlEncoded
    @Headers("Accept: application/jsonrequest")
    @POST("/api/porsa/resource/user_info")
    void UpdateProfile(@Header("Authorization") String Token, @Field("first_name") String firstname, @Field("last_name") String lastname, @Field("education") String education, @Field("email") String email, @Field("about") String about, Callback<Response> callback);

    /**
     * Sends the image file as the multipart part avatar, so the body is not form-encoded.
     */
    @Multipart
    @Headers("Accept: application/jsonrequest")
    @POST("/api/porsa/resource/user_info")
    void UpdateAvatar(@Header("Authorization") String Token, @Part("avatar") TypedFile avatar, Callback<Response> callback);


    /**
     * A PUT to user/0 with the old password and the new one twice.
     */
    @FormUrlEncoded
    @PUT("/api/porsa/resource/user/0")
    @Headers("Accept: application/jsonrequest")
    void ChangePassword(@Header("Authorization") String Token, @Field("old_password") String oldpassword, @Field("new_password") String newpassword, @Field("new_password_confirmation") String repassword, Callback<Response> callback);

    /**
     * The body is a bare JSON array of categories, with no page wrapper.
     */
    @GET("/api/porsa/resource/category/")
    @Headers("Accept: application/jsonrequest")
    void GetCategories(@Header("Authorization") String Token, @Query("sort_type") String sort_type, Callback<List<Category>> callback);

    /**
     * Lives under /search rather than /api; the title is sent as keywords, and the result type is
     * the one SearchQuestion uses.
     */
    @GET("/search/related_questions")
    @Headers("Accept: application/jsonrequest")
    void GetRelatedQuestion(@Header("Authorization") String Token, @Query("keywords") String title, Callback<List<RelatedQuestion>> callback);

    /**
     * Multipart, so the image travels as a file next to the text parts; the tags list is one part,
     * tags_str, not one part per tag.
     */
    @Multipart
    @Headers("Accept: application/jsonrequest")
    @POST("/api/porsa/resource/question")
    void AskQuestion(@Header("Authorization") String Token, @Part("question_title") String title, @Part("question_category") int category, @Part("question_description") String description, @Part("tags_str") List<String> tags, @Part("image") TypedFile image, Callback<AddResult> callback);

    @FormUrlEncoded
    @Headers("Accept: application/jsonrequest")
    @POST("/api/porsa/notification/clear")
    void ClearNotification(@Header("Authorization") String Token, @Field("time") String time, Callback<Response> callback);

    /**
     * Blog posts under /api/blog, paged like the other list calls.
     */
    @GET("/api/blog/resource/post")
    @Headers("Accept: application/jsonrequest")
    void GetBlogPosts(@Header("Authorization") String Token, @Query("page") int page, Callback<BlogPosts> callback);

    @GET("/api/porsa/resource/question/{id}")
    @Headers("Accept: application/jsonrequest")
    void GetQuestion(@Header("Authorization") String Token, @Path("id") int qid, Callback<Question> callback);

    /**
     * Uses the same answer endpoint as GetUserAnswers but filters by question_id and converts to
     * Answers.
     */
    @GET("/api/porsa/resource/answer/")
    @Headers("Accept: application/jsonrequest")
    void GetAnswers(@Header("Authorization") String Token, @Query("question_id") int qid, @Query("page") int page, Callback<Answers> callback);

    /**
     * Same endpoint as GetAnswers filtered by user_id instead, with the body read as UserAnswers.
     */
    @GET("/api/porsa/resource/answer/")
    @Headers("Accept: application/jsonrequest")
    void GetUserAnswers(@Header("Authorization") String Token, @Query("user_id") int uid, @Query("page") int page, Callback<UserAnswers> callback);

    /**
     * Posts to /omniajax rather than the REST resources; action and type are strings and id is the
     * target's number, and the reply comes back as a String.
     */
    @FormUrlEncoded
    @Headers("Accept: application/jsonrequest")
    @POST("/omniajax")
    void Vote(@Header("Authorization") String Token, @Field("action") String action, @Field("type") String type, @Field("id") int id, Callback<String> callback);

    @GET("/api/porsa/resource/message")
    @Headers("Accept: application/jsonrequest")
    void GetMessages(@Header("Authorization") String Token, @Query("user_id") int uid, @Query("page") int page, Callback<Messages> callback);

    @GET("/api/porsa/resource/message/{id}")
    @Headers("Accept: application/jsonrequest")
    void GetMessage(@Header("Authorization") String Token, @Path("id") int mid, Callback<Message> callback);

    /**
     * Like GetCategories, returns a bare list and takes a sort_type query value.
     */
    @GET("/api/porsa/resource/tag/")
    @Headers("Accept: application/jsonrequest")
    void GetTags(@Header("Authorization") String Token, @Query("sort_type") String sort_type, Callback<List<Tag>> callback);

    /**
     * The body converts directly to an Integer count.
     */
    @GET("/api/porsa/resource/statistics/new-messages")
    @Headers("Accept: application/jsonrequest")
    void GetNewMessageCount(@Header("Authorization") String Token, Callback<Integer> callback);

    @FormUrlEncoded
    @Headers("Accept: application/jsonrequest")
    @POST("/api/porsa/notification/device/add")
    void AddDevice(@Header("Authorization") String Token, @Field("register_id") String deviceID, Callback<String> callback);

    /**
     * Sends the new device ID as register_id and the previous one as alias.
     */
    @FormUrlEncoded
    @Headers("Accept: application/jsonrequest")
    @POST("/api/porsa/notification/device/update")
    void UpdateDevice(@Header("Authorization") String Token, @Field("register_id") String deviceID, @Field("alias") String oldDeviceID, Callback<String> callback);


    /**
     * Under /search with keywords as the query; it returns the same RelatedQuestion list as
     * GetRelatedQuestion.
     */
    @GET("/search")
    @Headers("Accept: application/jsonrequest")
    void SearchQuestion(@Header("Authorization") String Token, @Query("keywords") String q, Callback<List<RelatedQuestion>> callback);

    /**
     * The answer text goes in description, and reply_to is an int field sent with every call.
     */
    @FormUrlEncoded
    @Headers("Accept: application/jsonrequest")
    @POST("/api/porsa/resource/answer")
    void StoreAnswer(@Header("Authorization") String Token, @Field("question_id") int qid, @Field("description") String text, @Field("reply_to") int rid, Callback<AddResult> callback);


    @FormUrlEncoded
    @Headers("Accept: application/jsonrequest")
    @POST("/api/porsa/resource/message")
    void StoreMessage(@Header("Authorization") String Token, @Field("user_id") int uid, @Field("title") String title, @Field("message") String text, Callback<String> callback);

    /**
     * The slug fills the last path segment under statistics, the same pattern that GetTerms and
     * GetNewMessageCount reach with fixed slugs.
     */
    @GET("/api/porsa/resource/statistics/{title}")
    @Headers("Accept: application/jsonrequest")
    void GetHelps(@Header("Authorization") String Token, @Path("title") String slug, Callback<String> callback);

    @GET("/api/porsa/resource/statistics/terms")
    @Headers("Accept: application/jsonrequest")
    void GetTerms(@Header("Authorization") String Token, Callback<String> callback);

    @DELETE("/api/porsa/resource/question/{id}")
    @Headers("Accept: application/jsonrequest")
    void DeleteQuesstion(@Header("Authorization") String Token, @Path("id") int qid, Callback<String> callback);

    @DELETE("/api/porsa/resource/answer/{id}")
    @Headers("Accept: application/jsonrequest")
    void DeleteAnswer(@Header("Authorization") String Token, @Path("id") int aid, Callback<String> callback);

    /**
     * Form-encoded PUT that replaces only the description of the answer whose ID is in the path.
     */
    @PUT("/api/porsa/resource/answer/{id}")
    @FormUrlEncoded
    @Headers("Accept: application/jsonrequest")
    void UpdateAnswer(@Header("Authorization") String Token, @Path("id") int aid, @Field("description") String description, Callback<String> callback);

    /**
     * Sends the target's id, a type string and a free-text description.
     */
    @FormUrlEncoded
    @Headers("Accept: application/jsonrequest")
    @POST("/api/porsa/resource/report")
    void Report(@Header("Authorization") String Token, @Field("id") int id, @Field("type") String type, @Field("description") String description, Callback<String> callback);

    /**
     * Paged list of blocked users, read into the same Users type that UserList returns.
     */
    @GET("/api/porsa/resource/blocked_user")
    @Headers("Accept: application/jsonrequest")
    void BlockedUserList(@Header("Authorization") String Token, @Query("page") int page, Callback<Users> callback);

    /**
     * Blocking posts the user_id as a field; UnBlockUser deletes by ID in the path.
     */
    @FormUrlEncoded
    @Headers("Accept: application/jsonrequest")
    @POST("/api/porsa/resource/blocked_user")
    void BlockUser(@Header("Authorization") String Token, @Field("user_id") int uid, Callback<Response> callback);

    @DELETE("/api/porsa/resource/blocked_user/{user_id}")
    @Headers("Accept: application/jsonrequest")
    void UnBlockUser(@Header("Authorization") String Token, @Path("user_id") int uid, Callback<Response> callback);

    /**
     * Retrofit repeats a field once for each element of an Iterable, so ["a", "b"] is sent as
     * alias[]=a and alias[]=b; an empty list sends no alias field.
     */
    @FormUrlEncoded
    @Headers("Accept: application/jsonrequest")
    @POST("/api/porsa/notification/devices/disable")
    void DisableNotification(@Header("Authorization") String Token, @Field("alias[]") ArrayList<String> aliases, Callback<Response> callback);

    @DELETE("/api/porsa/resource/message/{id}")
    @Headers("Accept: application/jsonrequest")
    void DeleteMessage(@Header("Authorization") String Token, @Path("id") int mid, Callback<String> callback);
}
