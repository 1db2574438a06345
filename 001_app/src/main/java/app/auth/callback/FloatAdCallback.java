/*
 * Retrofit callback for float-ad info requests that turns each outcome into exactly one onResult
 * call, storing the ad info on the FloatAdLoader.FloatAdResponseCallback subclass when the server
 * accepts it. Stage 1 means an HTTP success, 2 an HTTP error status and 3 a transport failure;
 * success is true only when the body's code is 1000.
 */
package app.auth.callback;

import android.util.Log;

import androidx.annotation.NonNull;

import game.ad.FloatAd;
import game.ad.FloatAdLoader;

import com.transsion.gamead.bean.FloatAdInfoResponse;
import com.transsion.gamecore.bean.ResponseFormat;

import java.io.IOException;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Must be subclassed by FloatAdLoader.FloatAdResponseCallback, since onResponse casts this to
 * that type and the result to FloatAdInfoResponse.
 */
public abstract class FloatAdCallback<T> implements Callback<ResponseFormat<T>> {

  @Override
  public final void onResponse(
      @NonNull Call<ResponseFormat<T>> call,
      @NonNull Response<ResponseFormat<T>> response) {
    final boolean successful = response.isSuccessful();
    response.code();
    boolean success = false;
    if (successful) {
      final ResponseFormat<T> responseFormat = response.body();
      // A missing body counts as code 0, so it can never report success.
      int code = responseFormat == null ? 0 : responseFormat.code;
      success = 1000 == code;
      final T result = success ? responseFormat.result : null;
      final FloatAdLoader.FloatAdResponseCallback adResponseCallback =
          (FloatAdLoader.FloatAdResponseCallback) this;
      final FloatAdInfoResponse adInfo = (FloatAdInfoResponse) result;
      // Code 1000 with a null result still reports success to onResult but leaves responseReceived
      // and response untouched.
      if (success && adInfo != null) {
        adResponseCallback.responseReceived = true;
        adResponseCallback.response = adInfo;
        if (FloatAd.DEBUG) {
          Log.v(
              "GameFloatAd",
              "successful()-> ad switch enable = "
                  + (adInfo.status == 1));
        }
      }
    } else {
      final ResponseBody errorBody = response.errorBody();
      response.message();

      if (errorBody != null) {
        try {
          // The error body is read and dropped; string() also closes it.
          errorBody.string();
        } catch (IOException e) {
          e.printStackTrace();
        }
      }
    }
    // Example: HTTP 200 with code 1000 gives onResult(1, true), while HTTP 500 gives onResult(2,
    // false).
    onResult(successful ? 1 : 2, success);
  }

  @Override
  public final void onFailure(
      @NonNull Call<ResponseFormat<T>> call, @NonNull Throwable t) {
    onResult(3, false);
  }

  public abstract void onResult(int stage, boolean success);
}
