package com.dorsafen.goalswizard.GPT

import android.os.Handler
import android.os.Looper
import com.dorsafen.goalswizard.ApplicationUtil
import com.dorsafen.goalswizard.R
import okhttp3.OkHttpClient
import retrofit2.Call
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.Body
import retrofit2.http.POST
import java.util.concurrent.TimeUnit

/**
 * The chat-completion service. Its address is the string resource `gpt_api_url`, or the system property
 * `goalswizard.gptApiUrl` when set; the key comes with each sync answer (SyncManager). Answers are handed over on
 * the main thread.
 */
object ApiClient {
    const val API_URL_PROPERTY = "goalswizard.gptApiUrl"

    @Volatile
    private var authKey: String? = null

    fun setAuthKey(key: String) {
        authKey = key
    }

    private val httpClient: OkHttpClient by lazy {
        OkHttpClient.Builder()
            // A whole action plan takes the service a while to write.
            .readTimeout(2, TimeUnit.MINUTES)
            .addInterceptor { chain ->
                val request = chain.request().newBuilder()
                authKey?.let { request.header("Authorization", "Bearer $it") }
                chain.proceed(request.build())
            }
            .build()
    }

    val model: String
        get() = ApplicationUtil.appContext?.getString(R.string.gpt_model) ?: ""

    private val apiUrl: String
        get() = System.getProperty(API_URL_PROPERTY)
            ?: ApplicationUtil.appContext?.getString(R.string.gpt_api_url)
            ?: throw IllegalStateException("No chat-completion address")

    fun chatService(): ChatService = Retrofit.Builder()
        .baseUrl(apiUrl)
        .client(httpClient)
        .callbackExecutor { Handler(Looper.getMainLooper()).post(it) }
        .addConverterFactory(GsonConverterFactory.create())
        .build()
        .create(ChatService::class.java)
}

interface ChatService {

    @POST("chat/completions")
    fun createChatCompletion(@Body request: ChatRequest): Call<ChatResponse>
}
