/*
 * Retrofit endpoint that posts a login request and returns the encrypted response envelope,
 * resolved against the host root because the path starts with a slash.
 */
package app.auth.api;

import com.transsion.gamecore.bean.EncryptResponseFormat;
import com.transsion.gamecore.bean.RequestFormat;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;

public interface LoginService {

    @POST("/game-sdk/api/login")
    Call<EncryptResponseFormat> login(@Body RequestFormat request);

}
