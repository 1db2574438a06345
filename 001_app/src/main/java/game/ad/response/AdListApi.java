/*
 * Retrofit interface for the float ad list endpoint: a GET whose appkey, offset and size query
 * parameters page through the list.
 */
package game.ad.response;

import com.transsion.gamead.bean.FloatAdInfoResponse;
import com.transsion.gamecore.bean.ResponseFormat;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

public interface AdListApi {
    @GET("/game-sdk/api/ad/list")
    Call<ResponseFormat<FloatAdInfoResponse>> fetchFloatAds(@Query("appkey") String appKey, @Query("offset") int offset, @Query("size") int size);
}
