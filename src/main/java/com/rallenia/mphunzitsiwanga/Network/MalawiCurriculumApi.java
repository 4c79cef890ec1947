/*
 * Declares the Retrofit endpoints of the curriculum API; every method targets the same
 * curriculum.mjs path and selects the operation with a fixed action query value, to which Retrofit
 * appends each @Query argument. Implementations come from CurriculumClient, so calls carry
 * whatever auth headers it adds. List endpoints decode into ApiResponse, single events into
 * SingleResponse, and mutations into their own response types.
 */
package com.rallenia.mphunzitsiwanga.Network;

import com.rallenia.mphunzitsiwanga.Models.AIChatRequest;
import com.rallenia.mphunzitsiwanga.Models.AIChatResponse;
import com.rallenia.mphunzitsiwanga.Models.Curriculum.ApiResponse;
import com.rallenia.mphunzitsiwanga.Models.Curriculum.BookmarkItem;
import com.rallenia.mphunzitsiwanga.Models.Curriculum.BookmarkMutationResponse;
import com.rallenia.mphunzitsiwanga.Models.Curriculum.BookmarkRequest;
import com.rallenia.mphunzitsiwanga.Models.Curriculum.CurriculumResource;
import com.rallenia.mphunzitsiwanga.Models.Curriculum.DownloadRequest;
import com.rallenia.mphunzitsiwanga.Models.Curriculum.DownloadTokenResponse;
import com.rallenia.mphunzitsiwanga.Models.Curriculum.Level;
import com.rallenia.mphunzitsiwanga.Models.Curriculum.PricingResponse;
import com.rallenia.mphunzitsiwanga.Models.Curriculum.SingleResponse;
import com.rallenia.mphunzitsiwanga.Models.Curriculum.Subject;
import com.rallenia.mphunzitsiwanga.Models.DashboardEvent;
import com.rallenia.mphunzitsiwanga.Models.FcmTokenRequest;
import com.rallenia.mphunzitsiwanga.Models.GenericMutationResponse;
import com.rallenia.mphunzitsiwanga.Models.PaymentRequest;
import com.rallenia.mphunzitsiwanga.Models.PaymentResponse;
import com.rallenia.mphunzitsiwanga.Models.ReferralRequest;
import com.rallenia.mphunzitsiwanga.Models.TimetableEntry;
import com.rallenia.mphunzitsiwanga.Models.VerifyPaymentResponse;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.Headers;
import retrofit2.http.POST;
import retrofit2.http.Query;

public interface MalawiCurriculumApi {

    @GET("curriculum.mjs?action=levels")
    Call<ApiResponse<Level>> getLevels();

    @GET("curriculum.mjs?action=subjects")
    Call<ApiResponse<Subject>> getSubjects(@Query("level") String levelCode);

    /**
     * String and Integer filters are left out of the URL when null, while limit and offset are
     * primitive and always sent; passing only level and limit 20, offset 0 produces
     * action=resources&level=...&limit=20&offset=0.
     */
    @GET("curriculum.mjs?action=resources")
    Call<ApiResponse<CurriculumResource>> getResources(
            @Query("level") String level,
            @Query("subject") String subject,
            @Query("type") String type,
            @Query("year") Integer year,
            @Query("fromYear") Integer fromYear,
            @Query("toYear") Integer toYear,
            @Query("limit") int limit,
            @Query("offset") int offset
    );

    /**
     * Shares the resources action with getResources but filters by ids, which are sent as one
     * preformatted string together with paging values.
     */
    @GET("curriculum.mjs?action=resources")
    Call<ApiResponse<CurriculumResource>> getResourcesByIds(
            @Query("ids") String ids,
            @Query("limit") int limit,
            @Query("offset") int offset
    );

    /**
     * A null limit omits the parameter from the request entirely.
     */
    @GET("curriculum.mjs?action=events")
    Call<ApiResponse<DashboardEvent>> getEvents(
            @Query("limit") Integer limit
    );

    /**
     * Unlike the list endpoints, the event details decode into SingleResponse, so getData yields
     * one DashboardEvent rather than a list.
     */
    @GET("curriculum.mjs?action=event_details")
    Call<SingleResponse<DashboardEvent>> getEventById(@Query("id") int id);

    @GET("curriculum.mjs?action=event_timetable")
    Call<ApiResponse<TimetableEntry>> getEventTimetable(@Query("id") int id);

    /**
     * Level and subject are optional narrowing filters; a null value drops the parameter and
     * leaves only the q search text.
     */
    @GET("curriculum.mjs?action=search")
    Call<ApiResponse<CurriculumResource>> searchResources(
            @Query("q") String query,
            @Query("level") String level,
            @Query("subject") String subject
    );

    @GET("curriculum.mjs?action=related")
    Call<ApiResponse<CurriculumResource>> getRelatedResources(
            @Query("resourceId") int resourceId,
            @Query("level") String level,
            @Query("subject") String subject,
            @Query("type") String type
    );

    /**
     * Download is a two-step exchange: this POST sends resource id and purpose as JSON, and
     * redeemDownloadToken later sends a token string as a query parameter; both decode into
     * DownloadTokenResponse.
     */
    @POST("curriculum.mjs?action=download_request")
    Call<DownloadTokenResponse> requestDownloadToken(@Body DownloadRequest body);

    @GET("curriculum.mjs?action=download_redeem")
    Call<DownloadTokenResponse> redeemDownloadToken(@Query("token") String token);

    @GET("curriculum.mjs?action=get_price")
    Call<PricingResponse> getPrice(@Query("resourceId") int resourceId);

    /**
     * Both paging values are nullable, so a call with nulls sends no paging parameters.
     */
    @GET("curriculum.mjs?action=bookmarks")
    Call<ApiResponse<BookmarkItem>> getBookmarks(
            @Query("limit") Integer limit,
            @Query("offset") Integer offset
    );

    @POST("curriculum.mjs?action=bookmarks_add")
    Call<BookmarkMutationResponse> addBookmark(@Body BookmarkRequest body);

    /**
     * Removal sends the resource id as a query parameter on DELETE, whereas addBookmark posts a
     * BookmarkRequest body keyed resource_id.
     */
    @DELETE("curriculum.mjs?action=bookmarks_remove")
    Call<BookmarkMutationResponse> removeBookmark(@Query("resourceId") int resourceId);

    @Headers("Content-Type: application/json")
    @POST("curriculum.mjs?action=update_fcm_token")
    Call<GenericMutationResponse> updateFcmToken(@Body FcmTokenRequest body);

    @POST("curriculum.mjs?action=initiate_payment")
    Call<PaymentResponse> initiatePayment(@Body PaymentRequest body);

    /**
     * Verification is a GET that passes chargeId as a query parameter.
     */
    @GET("curriculum.mjs?action=verify_payment")
    Call<VerifyPaymentResponse> verifyPayment(@Query("chargeId") String chargeId);

    @POST("curriculum.mjs?action=claim_referral")
    Call<GenericMutationResponse> claimReferral(@Body ReferralRequest body);

    /**
     * The resource id goes in the query as "id" and the chat payload goes in the JSON body.
     */
    @POST("curriculum.mjs?action=chat")
    Call<AIChatResponse> getAIChatResponse(@Query("id") int resourceId, @Body AIChatRequest body);
}
