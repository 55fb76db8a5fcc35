/*
 * Builds one Retrofit client on serverURL and exposes five service interfaces whose endpoints all
 * POST a String body and answer a Gson JsonObject. Callers write the JSON text themselves, the
 * private converter sends it as it is, and result() runs a call, turning a failed answer or an
 * "error" field into WizardException. Retrofit requires serverURL to end in a slash, or build()
 * fails.
 */
package com.dorsafen.goalswizard.wizard.network

import com.dorsafen.goalswizard.wizard.WizardException
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.lang.reflect.Type
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import retrofit2.Call
import retrofit2.Converter
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.Body
import retrofit2.http.POST

/**
 * The app's backend services. Every call posts a JSON text body and gets a JSON object back.
 */
class WizardNetwork(serverURL: String) {

    /**
     * Factories are asked in order: the text one comes first so String bodies go out raw, since
     * Gson would encode a String as a quoted JSON string. Gson still reads the JsonObject answers,
     * as the text factory offers no response converter.
     */
    private val retrofit = Retrofit.Builder()
        .baseUrl(serverURL)
        .client(OkHttpClient.Builder().build())
        .addConverterFactory(JsonTextConverterFactory)
        .addConverterFactory(GsonConverterFactory.create())
        .build()

    val accountService: AccountService = retrofit.create(AccountService::class.java)
    val collaboratorService: CollaboratorService = retrofit.create(CollaboratorService::class.java)
    val friendService: FriendService = retrofit.create(FriendService::class.java)
    val dailyTipsService: DailyTipsService = retrofit.create(DailyTipsService::class.java)
    val syncService: SyncService = retrofit.create(SyncService::class.java)

    /** Sends a String body as it is, as JSON. */
    private object JsonTextConverterFactory : Converter.Factory() {
        // Null for any type but String lets Retrofit fall through to Gson.
        override fun requestBodyConverter(
            type: Type,
            parameterAnnotations: Array<out Annotation>,
            methodAnnotations: Array<out Annotation>,
            retrofit: Retrofit
        ): Converter<*, RequestBody>? =
            if (type == String::class.java) Converter<String, RequestBody> { it.toRequestBody("application/json".toMediaType()) }
            else null
    }
}

/**
 * Each method only builds a Call; nothing is sent until it is executed, as result() does.
 */
interface AccountService {

    @POST("account/signUp")
    fun signUp(@Body body: String): Call<JsonObject>

    @POST("account/login")
    fun login(@Body body: String): Call<JsonObject>

    @POST("account/convertTempAccount")
    fun convertTempAccount(@Body body: String): Call<JsonObject>

    @POST("account/changePassword")
    fun changePassword(@Body body: String): Call<JsonObject>

    @POST("account/deactivate")
    fun deactivate(@Body body: String): Call<JsonObject>

    @POST("account/delete")
    fun delete(@Body body: String): Call<JsonObject>

    @POST("account/status")
    fun status(@Body body: String): Call<JsonObject>

    @POST("account/registerDevice")
    fun registerDevice(@Body body: String): Call<JsonObject>

    @POST("account/resetPassword")
    fun resetPassword(@Body body: String): Call<JsonObject>

    @POST("account/updateEmail")
    fun updateEmail(@Body body: String): Call<JsonObject>

    @POST("account/exportData")
    fun exportData(@Body body: String): Call<JsonObject>
}

interface CollaboratorService {

    @POST("collaborators/invite")
    fun invite(@Body body: String): Call<JsonObject>
}

interface FriendService {

    @POST("friends/invite")
    fun invite(@Body body: String): Call<JsonObject>

    @POST("friends/claimDiscount")
    fun claimDiscount(@Body body: String): Call<JsonObject>
}

interface DailyTipsService {

    @POST("dailyTips")
    fun get(@Body body: String): Call<JsonObject>
}

interface SyncService {

    @POST("sync/get")
    fun get(@Body body: String): Call<JsonObject>

    @POST("sync/send")
    fun send(@Body body: String): Call<JsonObject>
}

/**
 * Runs the call and gives the answer's body. A failed answer, or one whose body carries an "error"
 * text, throws WizardException with the answer's code and that text.
 */
fun Call<JsonObject>.result(): JsonObject {
    // execute() blocks until the answer arrives, so result() belongs off the main thread.
    val response = execute()
    val body = response.body()
    // A successful code with no body (Retrofit gives null for 204 and 205) is also reported as a
    // failure.
    if (!response.isSuccessful || body == null) {
        // Reading the error body is best-effort: a missing, non-JSON or non-object body, or a null
        // "error", ends in null and the HTTP status message is used, e.g. a 401 with
        // {"error":"Wrong password"} throws WizardException(401, "Wrong password").
        val error = try {
            JsonParser.parseString(response.errorBody()?.string() ?: "").asJsonObject["error"]?.asString
        } catch (e: Exception) {
            null
        }
        throw WizardException(response.code(), error ?: response.message())
    }
    // A successful answer still throws when "error" is a primitive; an object or array under
    // "error" does not.
    if (body.has("error") && body["error"].isJsonPrimitive) {
        throw WizardException(response.code(), body["error"].asString)
    }
    return body
}
