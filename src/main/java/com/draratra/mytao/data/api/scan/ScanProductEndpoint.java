/*
 * Retrofit interface declaring product-scan and wishlist HTTP calls, each returning an RxJava
 * Observable of the parsed response. Only the EAN lookup uses the ws/v2 path with a base-site
 * segment; the four deprecated calls use webservices paths.
 */
package com.draratra.mytao.data.api.scan;

import com.draratra.mytao.data.api.scan.model.CrossSellingProductsResponseModel;
import com.draratra.mytao.data.api.scan.model.ScanProductResponseModel;
import com.draratra.mytao.data.api.scan.model.WishlistResponseModel;
import com.draratra.mytao.data.api.scan.model.WishlistUpdateResponseModel;

import io.reactivex.Observable;

import retrofit2.http.GET;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface ScanProductEndpoint {

    @GET("ws/v2/{baseSiteId}/products")
    Observable<ScanProductResponseModel> getProductFromEanV2(@Path("baseSiteId") String baseSiteId, @Query("ean") String ean);

    /**
     * login and password are sent as query parameters of a GET request.
     */
    @Deprecated
    @GET("webservices/wishlist")
    Observable<WishlistResponseModel> getWishlist(@Query("login") String login,
                                                  @Query("password") String password);

    @Deprecated
    @GET("webservices/addToWishlist")
    Observable<WishlistUpdateResponseModel> addToWishlist(@Query("login") String login,
                                                          @Query("password") String password,
                                                          @Query("code") String productCode);

    @Deprecated
    @GET("webservices/removeFromWishlist")
    Observable<WishlistUpdateResponseModel> removeFromWishlist(@Query("login") String login,
                                                               @Query("password") String password,
                                                               @Query("code") String productCode);

    @Deprecated
    @GET("webservices/productCrossSell")
    Observable<CrossSellingProductsResponseModel> getCrossSellingProducts(@Query("productCode") String productCode);


}
