/*
 * Retrofit interface for calls that do not address the current customer. They look up a loyalty
 * card by id and name and a gift card by its number, and request a password reset.
 */
package com.draratra.mytao.data.api.user;

import com.draratra.mytao.data.api.user.model.CardResponseModel;
import com.draratra.mytao.data.api.user.model.GiftCardResponse;
import com.draratra.mytao.data.api.user.model.PasswordForgottenRequestModel;
import com.draratra.mytao.data.api.user.model.PasswordForgottenResponseModel;

import io.reactivex.Observable;

import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface UserGuestEndpoint {


    @GET("ws/v2/{baseSiteId}/customer/loyaltyCard")
    Observable<CardResponseModel> getFidelityCardByIdV2(@Path("baseSiteId") String baseSiteId,
                                                        @Query("cardId") String cardID,
                                                        @Query("name") String name);


    /**
     * The gift card number becomes a path segment that Retrofit percent-encodes; a null number
     * throws IllegalArgumentException.
     */
    @GET("ws/v2/giftcard/{giftcardnumber}")
    Observable<GiftCardResponse> getGiftCardByIdV2(@Path("giftcardnumber") String giftcardnumber);

    /**
     * The request model is sent as the POST body, converted by whichever converter the Retrofit
     * instance is configured with.
     */
    @POST("ws/v2/{baseSiteId}/customer/requestpwd")
    Observable<PasswordForgottenResponseModel> passwordForgottenV2(@Path("baseSiteId") String baseSiteId,
                                                                   @Body PasswordForgottenRequestModel model);

}
