/*
 * OkHttp interceptor that copies a shared set of extra headers onto every outgoing request.
 * Writers change the headers map under writeLock, as RetrofitFactory does, while intercept reads
 * it under readLock, so every client using the singleton sends the same headers.
 */
package app.net.client;

import androidx.collection.ArrayMap;
import androidx.collection.SimpleArrayMap;

import java.io.IOException;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

public class HeaderInterceptor implements Interceptor {

  public final SimpleArrayMap<String, String> headers = new ArrayMap<>();
  public final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();
  public final ReentrantReadWriteLock.ReadLock readLock = lock.readLock();
  public final ReentrantReadWriteLock.WriteLock writeLock = lock.writeLock();

  public static volatile HeaderInterceptor instance;

  /**
   * Double-checked lazy singleton; the volatile field makes the constructed instance visible to
   * other threads.
   */
  public static HeaderInterceptor getInstance() {
    HeaderInterceptor hi = instance;
    if (hi == null) {
      synchronized (HeaderInterceptor.class) {
        hi = instance;
        if (instance == null) {
          instance = hi = new HeaderInterceptor();
        }
      }
    }
    return hi;
  }

  public HeaderInterceptor() {}

  @Override
  public Response intercept(Chain chain) throws IOException {
    final Request request = chain.request();
    Request.Builder requestBuilder = null;
    readLock.lock();
    final int size = headers.size();
    if (size > 0) {
      requestBuilder = request.newBuilder();
      for (int i = 0; i < size; i++) {
        // addHeader appends, so a header already on the request gains a second value instead of
        // being replaced.
        requestBuilder.addHeader(headers.keyAt(i), headers.valueAt(i));
      }
    }
    readLock.unlock();
    return chain.proceed(requestBuilder == null ? request : requestBuilder.build());
  }
}
