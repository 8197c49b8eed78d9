/*
 * Builds the Retrofit service for the portal API from a Gson with the app's custom deserializers
 * and an OkHttp client whose TLS trust comes from a certificate bundled as a raw resource. Every
 * request passes the error, token and logging interceptors in that order. Network failures trigger
 * an offline toast on MainActivity, requests gain a stored token, and a 401 can lead to one token
 * refresh and retry. The static helpers read the base URL from shared preferences, falling back to
 * the built-in hosts.
 */
package org.telmerel.eh.api.adapter;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.annotation.NonNull;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.logging.HttpLoggingInterceptor;

import org.telmerel.eh.MainActivity;
import org.telmerel.eh.R;
import org.telmerel.eh.api.BackpackDeserializer;
import org.telmerel.eh.api.EntryDeserializer;
import org.telmerel.eh.api.EntryListDeserializer;
import org.telmerel.eh.api.StaticPageDeserializer;
import org.telmerel.eh.api.TagListDeserializer;
import org.telmerel.eh.api.TopicDeserializer;
import org.telmerel.eh.api.TopicListDeserializer;
import org.telmerel.eh.api.TelmerelApiEndpointInterface;
import org.telmerel.eh.api.UserDetailsDeserializer;
import org.telmerel.eh.model.Backpack;
import org.telmerel.eh.model.Entry;
import org.telmerel.eh.model.StaticPage;
import org.telmerel.eh.model.Tag;
import org.telmerel.eh.model.Topic;
import org.telmerel.eh.model.User;
import org.telmerel.eh.sync.ConnectionDetector;
import org.telmerel.eh.sync.DataSynchronizer;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.converter.scalars.ScalarsConverterFactory;

public class TelmerelApiAdapter {
    public static final String AUTHORIZATION = "Authorization";
    public static final String ENDPOINT_PATH = "https://cms.handbook-portal.example";
    public static final String DOCUMENT_ENDPOINT_PATH = "https://docs.handbook-portal.example";
    /**
     * The preference that points the app at another server: its value, e.g.
     * "http://127.0.0.1:8080", replaces both ENDPOINT_PATH and DOCUMENT_ENDPOINT_PATH.
     */
    public static final String ENDPOINT_SETTING = "endpoint";
    private static final String TAG = "TelmerelApiAdapter";
    /**
     * Created once in the constructor via instantiateService and handed out by getService.
     */
    TelmerelApiEndpointInterface service;
    Context context;

    public TelmerelApiAdapter(Context context, @NonNull String endpoint) {
        this.context = context;
        instantiateService(endpoint);
    }

    /**
     * Each deserializer is keyed by its exact type. So List<Entry>, List<Tag> and List<Topic>
     * responses use the list deserializers, while single Entry, Topic, User, Backpack and
     * StaticPage responses use their own.
     */
    protected void instantiateService(String endpoint) {
        GsonBuilder gsonBuilder = new GsonBuilder();
        gsonBuilder.registerTypeAdapter(
                new TypeToken<List<Topic>>() {
                }.getType(),
                new TopicListDeserializer());
        gsonBuilder.registerTypeAdapter(
                new TypeToken<List<Tag>>() {
                }.getType(),
                new TagListDeserializer());
        gsonBuilder.registerTypeAdapter(
                new TypeToken<List<Entry>>() {
                }.getType(),
                new EntryListDeserializer());
        gsonBuilder.registerTypeAdapter(
                Entry.class,
                new EntryDeserializer());
        gsonBuilder.registerTypeAdapter(
                User.class,
                new UserDetailsDeserializer()
        );
        gsonBuilder.registerTypeAdapter(
                Backpack.class,
                new BackpackDeserializer()
        );

        gsonBuilder.registerTypeAdapter(
                Topic.class,
                new TopicDeserializer());

        gsonBuilder.registerTypeAdapter(
                StaticPage.class,
                new StaticPageDeserializer());

        Gson gson = gsonBuilder
                .create();

        // Client setup failures are rethrown unchecked, so the constructor fails instead of
        // leaving service null.
        OkHttpClient okHttpClient = null;
        try {
            okHttpClient = initHttpClient();
        } catch (Exception e) {
            Log.e(TAG, "Error initializing http client", e);
            throw new RuntimeException(e);
        }

        // Scalars is added first so String bodies are handled as plain text before Gson could
        // claim them.
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(endpoint)
                .addConverterFactory(ScalarsConverterFactory.create())
                .addConverterFactory(GsonConverterFactory.create(gson))
                .client(okHttpClient)
                .build();

        service = retrofit.create(TelmerelApiEndpointInterface.class);

    }

    private OkHttpClient initHttpClient() throws Exception{
        HttpLoggingInterceptor loggingInterceptor = new HttpLoggingInterceptor();
        // HEADERS level logs request and response headers but no bodies.
        loggingInterceptor.setLevel(HttpLoggingInterceptor.Level.HEADERS);
        // keep the auth token out of the logs
        loggingInterceptor.redactHeader(AUTHORIZATION);

        TrustManagerFactory trustManagerFactory = initTrustManFactoryForCustomCert();
        SSLSocketFactory sslSocketFactory = initSslSocketFactory(trustManagerFactory);

        // Interceptors run in the order added. ErrorInterceptor wraps everything after it, and the
        // logger comes last, so it sees the Authorization header that TokenInterceptor adds; that
        // is why the header is redacted. Reads may stall up to 60 minutes, while connects get only
        // 30 seconds.
        return new OkHttpClient.Builder()
                .connectTimeout(30, TimeUnit.SECONDS)
                .readTimeout(60, TimeUnit.MINUTES)
                .addInterceptor(new ErrorInterceptor(context))
                .addInterceptor(new TokenInterceptor())
                .addInterceptor(loggingInterceptor)

                .sslSocketFactory(
                        sslSocketFactory,
                        (X509TrustManager) trustManagerFactory.getTrustManagers()[0]
                )

                .build();
    }

    private TrustManagerFactory initTrustManFactoryForCustomCert()
            throws Exception
    {
        // generate a new certificate based on the contents of the cert file
        CertificateFactory cf = CertificateFactory.getInstance("X.509");
        InputStream caIn = context.getResources().openRawResource(R.raw.letsencryptauthorityx3);
        Certificate ca = cf.generateCertificate(caIn);

        // create a KeyStore for our CA Certificate
        String keyStoreType = KeyStore.getDefaultType();
        KeyStore keyStore = KeyStore.getInstance(keyStoreType);
        // Loading with null initializes an empty store; setCertificateEntry throws on a store that
        // was never loaded.
        keyStore.load(null, null);
        keyStore.setCertificateEntry("ca", ca);

        // create a TrustManager that trusts ONLY the CA in our KeyStore
        String tmfAlg = TrustManagerFactory.getDefaultAlgorithm();
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(tmfAlg);
        tmf.init(keyStore);

        return tmf;
    }

    private SSLSocketFactory initSslSocketFactory(TrustManagerFactory trustManagerFactory) throws Exception {
        // This local SSLContext shadows the Android context field inside the method.
        SSLContext context = SSLContext.getInstance("SSL");
        context.init(
                /* keyManagers= */null,
                /* trustManagers= */trustManagerFactory.getTrustManagers(),
                /* secureRandom= */new SecureRandom()
        );
        return context.getSocketFactory();
    }

    public TelmerelApiEndpointInterface getService() {
        return service;
    }

    public static String endpoint(Context context) {
        // Returns the stored override, or ENDPOINT_PATH when no value is stored.
        return PreferenceManager.getDefaultSharedPreferences(context).getString(ENDPOINT_SETTING, ENDPOINT_PATH);
    }

    public static String documentEndpoint(Context context) {
        // Reads the same key as endpoint, so once an override is stored both helpers return that
        // value.
        return PreferenceManager.getDefaultSharedPreferences(context).getString(ENDPOINT_SETTING, DOCUMENT_ENDPOINT_PATH);
    }


    /**
     * Inner, not static, so it can read the adapter's context to look up the logged-in user and
     * the DataSynchronizer.
     */
    public final class TokenInterceptor implements Interceptor {
        @Override
        public Response intercept(Interceptor.Chain chain)
                throws IOException {

            Request request = chain.request();

            // A header already on the request, such as the one from getUserDetails, is kept.
            // Otherwise "Token <token>" is added, but only for a logged-in user with a stored
            // token.
            if (getAuthHeader(request) == null
                    && User.getUserLoggedIn(context)
                    && User.getUser(context) != null
                    && User.getUser(context).getToken() != null
            ) {
                request = chain.request().newBuilder()
                        .addHeader(AUTHORIZATION, "Token " + User.getUser(context).getToken())
                        .build();
            }

            Response response = chain.proceed(request);
            // Refresh and retry happen only for a 401 on a request carrying a Token header, and
            // only while the shared flag is unset.
            if (!response.isSuccessful()
                    && hasToken(request)
                    && isUnauthorized(response.code())
                    && !DataSynchronizer.getInstance(context).isAuthenticationErrorReceived
            ) {
                // The flag is set before refreshing, so while it stays set, later 401s, including
                // one on the retry, are returned as they are.
                DataSynchronizer.getInstance(context).isAuthenticationErrorReceived = true;
                String authHeader = DataSynchronizer.getInstance(context).refreshToken();
                // A null result from refreshToken leaves the original 401 response to be returned.
                if (authHeader != null) {
                    request = chain.request().newBuilder()
                            .removeHeader(AUTHORIZATION)
                            .addHeader(AUTHORIZATION, "Token " + authHeader)
                            .build();
                    // The first response is closed before the retry so its connection is released.
                    response.close();
                    response = chain.proceed(request);
                }
            }
            return response;
        }

        private String getAuthHeader(Request request) {
            return request.header(AUTHORIZATION);
        }

        private boolean hasToken(Request request) {
            String authHeader = getAuthHeader(request);
            return (authHeader != null && authHeader.startsWith("Token "));
        }

        private boolean isUnauthorized(int code) {
            return code == 401;
        }
    }

    /**
     * Static and given its own Context, since it needs one only for the toast.
     */
    protected static class ErrorInterceptor implements Interceptor {

        private final Context context;

        public ErrorInterceptor(Context context) {
            this.context = context;
        }

        @Override
        public Response intercept(Chain chain) throws IOException {
            Request request = chain.request();
            try {
                // Only IOExceptions are caught; the response itself, including error codes, passes
                // through.
                return chain.proceed(request);
            } catch (IOException e) {
                Log.e("adapter", "network error", e);
                // The toast is posted through MainActivity's handler with arg1 set to the offline
                // tag; other contexts only get the log line.
                if (context instanceof MainActivity) {
                    Handler messageHandler = ((MainActivity) context).toastHandler;
                    Message msg = messageHandler.obtainMessage();
                    msg.arg1 = ConnectionDetector.offlineToastTag;
                    messageHandler.sendMessage(msg);
                }
                // Rethrown so the caller still sees the failure.
                throw e;
            }
        }
    }
}
