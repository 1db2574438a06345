/*
 * Builds Retrofit service proxies, caching one Retrofit per resolved host in either a plain or a
 * logging map. create first decides from Android log tags whether to log bodies, then resolves the
 * host once per process from a system property, the SDK channel or a fixed fallback, then fetches
 * or builds the matching Retrofit. buildRetrofit also registers the package name header on the
 * shared HeaderInterceptor used by the clients create builds.
 */
package app.net.client;

import android.text.TextUtils;
import android.util.Log;

import androidx.collection.SimpleArrayMap;

import app.athena.DeviceUtils;
import app.auth.CoreSdk;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.PUT;

public final class RetrofitFactory {

  /** {@link Retrofit} data container, <String baseUrl, Retrofit retrofit> */
  public static final SimpleArrayMap<String, Retrofit> retrofitMap =
      new SimpleArrayMap<>(4);

  /** {@link Retrofit} data container, <String baseUrl, Retrofit retrofit> */
  public static volatile SimpleArrayMap<String, Retrofit> loggingRetrofitMap;

  public static volatile StaticListHolder config;

  public static <T> T create(Class<T> service) {
    final String baseUrl = null;
    StaticListHolder configuration;

    // Body logging needs the OkHttp tag at DEBUG; the LogAll tag then enables it for every
    // service, otherwise a per-endpoint tag decides.
    final boolean logOkHttp = Log.isLoggable("OkHttp", Log.DEBUG);
    boolean logging = logOkHttp;
    if (logOkHttp && !Log.isLoggable("LogAll", Log.DEBUG)) { // try to retrieve client preference
      {
        // the log tag is derived from the first annotated endpoint path
        String path = null;

        // Only the first method with a GET, POST, PUT or DELETE path is used, and Java does not
        // define the order getDeclaredMethods returns.
        final Method[] methods = service.getDeclaredMethods();
        for (Method method : methods) {
          final GET httpGetMethod = method.getAnnotation(GET.class);
          if (httpGetMethod != null) {
            path = httpGetMethod.value();
          } else {
            final POST httpPostMethod = method.getAnnotation(POST.class);
            if (httpPostMethod != null) {
              path = httpPostMethod.value();
            } else {
              final PUT httpPutMethod = method.getAnnotation(PUT.class);
              if (httpPutMethod != null) {
                path = httpPutMethod.value();
              } else {
                final DELETE httpDeleteMethod = method.getAnnotation(DELETE.class);
                if (httpDeleteMethod != null) {
                  path = httpDeleteMethod.value();
                }
              }
            }
          }
          if (path != null) {
            break;
          }
        }

        String logTagK = null, logTagV = null;
        if (!TextUtils.isEmpty(path)) {
          // Example: "/game-sdk/api/login" splits to "", "game-sdk", "api", "login"; scanning
          // backwards gives logTagV "login" and logTagK "api", so the tag becomes "apilogin".
          String[] paths = path.split("/");
          for (int i = paths.length - 1; i >= 0; i--) {
            String seg = paths[i];
            if (seg != null && (seg = seg.trim()).length() > 0) {
              if (logTagV == null) {
                logTagV = seg;
              } else {
                logTagK = seg;
                break;
              }
            }
          }
        }

        // With no annotated path, or only empty segments, logging stays off.
        logging = false;
        if (logTagV != null) {
          // tag is the last two path segments joined together
          if (logTagK != null) {
            logTagV = logTagK + logTagV;
          }
          logging = Log.isLoggable(logTagV, Log.DEBUG);
        }
      }
    }
    String host = baseUrl;
    // baseUrl is null, so this branch runs on every call and reads the cached host when present.
    if (TextUtils.isEmpty(host)) {
      configuration = getConfig();

      final String defaultBaseUrl;

      // The resolved host is cached in DeviceUtils.cachedBaseUrl, so this lookup runs once per
      // process.
      if ((defaultBaseUrl = DeviceUtils.cachedBaseUrl) == null) {
        final CoreSdk coreSdk = CoreSdk.getInstance();
        final String packageName = coreSdk.application.getPackageName();
        String payHost = null;
        // the host may be overridden through a system property
        try {
          Class<?> clazz = Class.forName("android.os.SystemProperties");
          Method method = clazz.getMethod("get", String.class, String.class);
          // Reads the "<package>.Host" system property through reflection with a null default; any
          // reflection failure leaves payHost null.
          Object o = method.invoke(null, packageName + ".Host", null);
          if (o instanceof String) {
            payHost = (String) o;
          }
        } catch (ClassNotFoundException
            | NoSuchMethodException
            | IllegalAccessException
            | InvocationTargetException e) {
          e.printStackTrace();
        }
        // When getPayBaseUrl returns null for the property value, the channel is tried, then the
        // fixed URL.
        String pattern = DeviceUtils.getPayBaseUrl(payHost);
        if (pattern == null) {
          pattern = DeviceUtils.getPayBaseUrl(coreSdk.channel);
        }
        host =
            pattern != null
                ? pattern
                : "https://pay-api.example";
        DeviceUtils.cachedBaseUrl = host;
      } else {
        host = defaultBaseUrl;
      }
      if (TextUtils.isEmpty(host)) {
        throw new NullPointerException(
            StaticListHolder.class.getName()
                + " Class Method defaultBaseUrl return empty value");
      }
    }

    Retrofit retrofit = null;
    if (logging) {
      configuration = getConfig();
      // The logging map is created lazily under the class lock, only when logging is first needed.
      SimpleArrayMap<String, Retrofit> map = loggingRetrofitMap;
      if (map == null) {
        synchronized (RetrofitFactory.class) {
          if ((map = loggingRetrofitMap) == null) {
            loggingRetrofitMap = map = new SimpleArrayMap<>(4);
          }
        }
      }
      synchronized (RetrofitFactory.class) {
        retrofit = map.get(host);
      }
      // Building happens outside the lock, so concurrent first calls for one host may each build a
      // Retrofit, and the last put is kept.
      if (retrofit == null) {
        {
          retrofit = buildRetrofit(configuration, host, true);
        }
        synchronized (RetrofitFactory.class) {
          map.put(host, retrofit);
        }
      }
    } else {
      configuration = getConfig();
      synchronized (retrofitMap) {
        retrofit = retrofitMap.get(host);
      }
      if (retrofit == null) {
        {
          retrofit = buildRetrofit(configuration, host, false);
        }
        synchronized (retrofitMap) {
          retrofitMap.put(host, retrofit);
        }
      }
    }

    // The proxy's calls run on the cached client, so its timeouts and interceptors apply to them.
    return retrofit.create(service);
  }

  /**
   * Lazily creates the shared StaticListHolder; a non-null one is what enables timeouts, headers
   * and the callback executor in buildRetrofit.
   */
  public static StaticListHolder getConfig() {
    StaticListHolder cfg;
    if ((cfg = config) == null) {
      synchronized (RetrofitFactory.class) {
        if ((cfg = config) == null) {
          config = cfg = new StaticListHolder();
        }
      }
    }
    return cfg;
  }

  public static Retrofit buildRetrofit(
      StaticListHolder configuration, String host, boolean logging) {
    final Retrofit.Builder retrofitBuilder = new Retrofit.Builder();
    retrofitBuilder.addConverterFactory(GsonConverterFactory.create());
    OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder();
    {
      if (configuration != null) {
        // Connect and read timeouts are 20 seconds each.
        clientBuilder
            .connectTimeout(20000L, TimeUnit.MILLISECONDS)
            .readTimeout(20000L, TimeUnit.MILLISECONDS);

        clientBuilder.addInterceptor(HeaderInterceptor.getInstance());
        final String packageName = CoreSdk.getInstance().application.getPackageName();
        HeaderInterceptor interceptor = HeaderInterceptor.getInstance();
        interceptor.writeLock.lock();
        // put replaces an existing key, so building clients for several hosts keeps a single
        // X-PackageName header.
        interceptor.headers.put("X-PackageName", packageName);
        interceptor.writeLock.unlock();
      }
      if (logging) {
        HttpLoggingInterceptor loggingInterceptor = new HttpLoggingInterceptor();
        loggingInterceptor.setLevel(HttpLoggingInterceptor.Level.BODY);
        // Added after the header interceptor, so BODY logging shows the extra headers on each
        // request.
        clientBuilder.addInterceptor(loggingInterceptor);
      }
    }
    retrofitBuilder.client(clientBuilder.build());
    if (configuration != null) {
      // callbacks are delivered on the SDK's executor
      retrofitBuilder.callbackExecutor(CoreSdk.getInstance().executor);
    }
    // Endpoint paths starting with "/" are absolute, so they resolve against the host root
    // whatever path the base URL carries.
    retrofitBuilder.baseUrl(host);
    return retrofitBuilder.build();
  }
}
