/*
 * Declares a Retrofit GET whose Call, once executed or enqueued, asks the server about one user id
 * and yields SubscriptionData.
 */
package api

import fenterel.app.keyboard.services.MyInputMethodService.SubscriptionData
import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Path

// The base URL ends in "checkUserSubscription/", so the user id is the next path segment.
interface SubscriptionService {
    @GET("{userId}")
    fun checkUserSubscription(@Path("userId") userId: String): Call<SubscriptionData>
}
