/*
 * Builds the SDK's shared HTTP stack: initialize creates one OkHttpClient and a Retrofit instance
 * on top of it, and stores both with the header interceptor in this singleton. The session token
 * lives only inside the header interceptor, so setSessionToken and sessionToken work only between
 * initialize and reset. createService needs initialize first, and reset clears all three fields so
 * that services must wait for the next initialize.
 */
package me.didit.sdk.core.network

import android.content.Context
import android.util.Log
import java.util.concurrent.TimeUnit
import me.didit.sdk.core.utils.SdkLogger
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * OkHttp/Retrofit client with auth and logging interceptors.
 */
object ApiClient {

    private var retrofit: Retrofit? = null

    @Volatile
    private var httpClient: OkHttpClient? = null

    private var headerInterceptor: HeaderInterceptor? = null

    /**
     * Access to the underlying OkHttp client, or null before initialization.
     */
    internal fun getHttpClient(): OkHttpClient? = httpClient

    /**
     * Only retrofit is tested; it is assigned last in initialize, after httpClient.
     */
    val isInitialized: Boolean
        get() = retrofit != null

    /**
     * Initialize the API client with the application context.
     */
    fun initialize(context: Context) {
        // The interceptor holds the application context, not the caller's, which may be an
        // Activity.
        val appContext = context.applicationContext

        headerInterceptor = HeaderInterceptor(appContext)

        // Interceptors run in the order added, so the header interceptor handles each request
        // before the other three and the logging one.
        val client = OkHttpClient.Builder()
            .connectTimeout(30L, TimeUnit.SECONDS)
            .readTimeout(60L, TimeUnit.SECONDS)
            .writeTimeout(60L, TimeUnit.SECONDS)
            .addInterceptor(headerInterceptor!!)
            .addInterceptor(InsufficientCredits)
            .addInterceptor(ConnectionTrouble)
            .addInterceptor(DeferredBackendSteps)
            .apply {
                // The logger is attached only if logging was enabled at initialize; the inner
                // check drops messages once logging is later turned off.
                if (SdkLogger.isEnabled) {
                    val loggingInterceptor = HttpLoggingInterceptor { message ->
                        if (SdkLogger.isEnabled) {
                            Log.d("DiditSDK", "HTTP: $message")
                        }
                    }.apply {
                        level = HttpLoggingInterceptor.Level.BODY
                    }
                    addInterceptor(loggingInterceptor)
                }
            }
            .build()
            .also { httpClient = it }

        retrofit = Retrofit.Builder()
            .baseUrl(ApiConfig.baseUrl + "/")
            .client(client)
            .addConverterFactory(GsonConverterFactory.create())
            .build()

        if (SdkLogger.isEnabled) {
            Log.i("DiditSDK", "ApiClient initialized with base URL: ${ApiConfig.baseUrl}")
        }
    }

    /**
     * Set the session token for authenticated requests.
     */
    fun setSessionToken(token: String?) {
        // Before initialize or after reset the interceptor is null, so the token is dropped and
        // sessionToken reads null.
        headerInterceptor?.sessionToken = token
        if (SdkLogger.isEnabled) {
            if (token != null) {
                Log.d("DiditSDK", "Session token updated")
            } else {
                Log.d("DiditSDK", "Session token cleared")
            }
        }
    }

    /**
     * The current session token.
     */
    val sessionToken: String?
        get() = headerInterceptor?.sessionToken

    /**
     * Create a service interface implementation.
     */
    fun <T> createService(serviceClass: Class<T>): T {
        return retrofit?.create(serviceClass)
            ?: throw IllegalStateException("ApiClient must be initialized before creating services. Call ApiClient.initialize(context) first.")
    }

    /**
     * Reset the client.
     */
    internal fun reset() {
        retrofit = null
        headerInterceptor = null
        httpClient = null
        if (SdkLogger.isEnabled) {
            Log.d("DiditSDK", "ApiClient reset")
        }
    }
}
