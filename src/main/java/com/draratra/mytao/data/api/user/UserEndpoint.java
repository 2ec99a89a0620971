/*
 * Retrofit interface for the signed-in customer's loyalty card, credit notes and profile, and for
 * linking a loyalty card to the account. None of the calls takes a user identifier; the paths
 * address customer/current, and two of them omit the base-site segment.
 */
package com.draratra.mytao.data.api.user;

import com.draratra.mytao.data.api.user.model.CardLinkResponseModel;
import com.draratra.mytao.data.api.user.model.CardResponseModel;
import com.draratra.mytao.data.api.user.model.CreditNoteResponse;
import com.draratra.mytao.data.api.user.model.TaoCustomerWsDTO;

import io.reactivex.Observable;

import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface UserEndpoint {

    @GET("ws/v2/{baseSiteId}/customer/current/loyaltyCard")
    Observable<CardResponseModel> getFidelityCardByLoginV2(@Path("baseSiteId") String baseSiteId);

    @GET("ws/v2/creditnotes")
    Observable<CreditNoteResponse> getCreditNotesByLoginV2();

    @GET("ws/v2/customer/current")
    Observable<TaoCustomerWsDTO> getUserInfoV2();

    /**
     * A POST with no body: the card id and name go as query parameters.
     */
    @POST("ws/v2/{baseSiteId}/customer/current/loyaltyCard")
    Observable<CardLinkResponseModel> linkCardToAccountV2(@Path("baseSiteId") String baseSiteId,
                                                          @Query("cardId") String cardID,
                                                          @Query("name") String name);

}
