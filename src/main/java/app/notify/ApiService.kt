/*
 * Declares the server calls that Retrofit implements for ApiClient. Every method is a suspend
 * function returning a Response, so an HTTP error status comes back as a value that callers check
 * with isSuccessful. A network or parse failure is thrown from the call instead.
 */
package app.notify

import dev.torlenor.smsgateway.services.ApiResponse
import dev.torlenor.smsgateway.services.DeviceDefaultRequest
import dev.torlenor.smsgateway.services.DeviceDefaultResponse
import dev.torlenor.smsgateway.services.LoginData
import dev.torlenor.smsgateway.services.LoginRequest
import dev.torlenor.smsgateway.services.MessageFetchRequest
import dev.torlenor.smsgateway.services.MessageResponse
import dev.torlenor.smsgateway.services.PairData
import dev.torlenor.smsgateway.services.PairRequest
import dev.torlenor.smsgateway.services.ReceivedRequest
import dev.torlenor.smsgateway.services.ReceivedResponse
import dev.torlenor.smsgateway.services.ReportRequest
import dev.torlenor.smsgateway.services.ReportResponse
import dev.torlenor.smsgateway.services.TokenRequest
import dev.torlenor.smsgateway.services.TokenResponse
import dev.torlenor.smsgateway.services.UssdFetchRequest
import dev.torlenor.smsgateway.services.UssdRequestResponse
import dev.torlenor.smsgateway.services.UssdResponse
import dev.torlenor.smsgateway.services.UssdResponseRequest
import okhttp3.ResponseBody
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Url

/**
 * The gateway server's calls, one per request class. A refusal is a non-2xx answer.
 */
interface ApiService {
    /**
     * Paths are relative, so Retrofit resolves them against the base URL given to ApiClient; Gson
     * writes each request body as JSON and reads the reply.
     */
    @POST("login")
    suspend fun login(@Body request: LoginRequest): Response<ApiResponse<LoginData>>

    @POST("pair")
    suspend fun pair(@Body request: PairRequest): Response<ApiResponse<PairData>>

    @POST("device")
    suspend fun getDeviceDefaults(@Body request: DeviceDefaultRequest): Response<DeviceDefaultResponse>

    @POST("token")
    suspend fun updateToken(@Body request: TokenRequest): Response<TokenResponse>

    @POST("messages")
    suspend fun getMessages(@Body request: MessageFetchRequest): Response<MessageResponse>

    @POST("ussd")
    suspend fun getUssdRequests(@Body request: UssdFetchRequest): Response<UssdResponse>

    /**
     * The nested path resolves to ussd/response under the base URL, next to the ussd fetch.
     */
    @POST("ussd/response")
    suspend fun sendUssdResponse(@Body request: UssdResponseRequest): Response<UssdRequestResponse>

    @POST("report")
    suspend fun sendReport(@Body request: ReportRequest): Response<ReportResponse>

    @POST("received")
    suspend fun sendReceived(@Body request: ReceivedRequest): Response<ReceivedResponse>

    @GET
    suspend fun downloadAttachment(@Url url: String): Response<ResponseBody>
}
