package com.draratra.mytao.data.api.oauth;

import com.draratra.mytao.data.api.oauth.model.OAuthTokenModel;

import io.reactivex.Observable;

import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.Header;
import retrofit2.http.POST;

/**
 * OAuth 2.0 token endpoint. Retrofit leaves out the header and the form fields that are null.
 */
public interface OAuthEndPoint {

    /**
     * authToken, when given, is sent as it is in the Authorization header (the previous access
     * token, for the logged-in client credentials grant).
     */
    @FormUrlEncoded
    @POST("authorizationserver/oauth/token")
    Observable<OAuthTokenModel> postOAuthToken(@Header("Authorization") String authToken,
                                               @Field("client_id") String clientId,
                                               @Field("client_secret") String clientSecret,
                                               @Field("grant_type") String grantType,
                                               @Field("username") String username,
                                               @Field("password") String password,
                                               @Field("refresh_token") String refreshToken);
}
