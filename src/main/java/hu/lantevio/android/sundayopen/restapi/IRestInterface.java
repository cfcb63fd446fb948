/*
 * Retrofit endpoint declarations in which every call is a POST. Path placeholders are filled from
 * the @Path arguments, and the @Body argument is serialized by whatever converter the client is
 * given. Each method returns its parsed result type directly. Calls that have nothing to send take
 * a noData body, so the request still has a body to convert.
 */
package hu.lantevio.android.sundayopen.restapi;

import hu.lantevio.android.sundayopen.restapi.beans.DuplicateReportResult;
import hu.lantevio.android.sundayopen.restapi.beans.InfoMsgResult;
import hu.lantevio.android.sundayopen.restapi.beans.Shop;
import hu.lantevio.android.sundayopen.restapi.beans.ShopsResult;
import hu.lantevio.android.sundayopen.restapi.beans.SingleShopResult;
import hu.lantevio.android.sundayopen.util.Logging;

import java.util.List;

import retrofit.http.Body;
import retrofit.http.POST;
import retrofit.http.Path;

public interface IRestInterface {

    /**
     * Both the language code and the from_date string go into the URL path, so they must be valid
     * path segments.
     */
    @POST("/shops/get/{lang}/{from_date}")
    ShopsResult getShops(@Path("lang") String lang, @Path("from_date") String fromDate, @Body Object noData);

    @POST("/infomsg/get/{lang}")
    InfoMsgResult getInfoMsg(@Path("lang") String lang, @Body Object noData);

    @POST("/shop/update/{shop_server_id}")
    SingleShopResult updateShop(@Path("shop_server_id") int serverId, @Body Shop shop);

    @POST("/shop/insertnew")
    SingleShopResult insertShop(@Body Shop shop);

    @POST("/shop/report_duplicate/{shop_server_id}")
    DuplicateReportResult reportDuplicate(@Path("shop_server_id") int shopServerId, @Body Object noData);

    /**
     * The vote direction is sent as the whole request body, a single integer.
     */
    @POST("/shop/vote/{shop_server_id}")
    SingleShopResult voteOnShop(@Path("shop_server_id") int shopServerId, @Body Integer voteDirection);

    /**
     * Uploads a batch of log items in one request.
     */
    @POST("/log/upload")
    Logging.LogResult uploadLog(@Body List<Logging.LogItem> data);

}
