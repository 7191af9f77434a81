/*
 * Wraps Google's OAuth authorization-code flow for a web client with profile and email scopes.
 * buildAuthorizationUrl produces the URL the user is sent to, carrying a caller-chosen state.
 * exchangeCode turns the code that comes back to the redirect URI into tokens. Both go through one
 * flow built at construction and send the same redirectUri, which the token request must repeat.
 */
package io.ralraro.studio.internal.core.studio

import com.google.api.client.googleapis.auth.oauth2.GoogleAuthorizationCodeFlow
import com.google.api.client.googleapis.auth.oauth2.GoogleClientSecrets
import com.google.api.client.googleapis.auth.oauth2.GoogleTokenResponse
import com.google.api.client.http.javanet.NetHttpTransport
import com.google.api.client.json.gson.GsonFactory

class GoogleOAuthHelper(
    private val clientId: String,
    private val clientSecret: String,
    private val redirectUri: String
) {
    /**
     * Built during construction, after the constructor properties, so createFlow can already read
     * clientId and clientSecret.
     */
    private val flow: GoogleAuthorizationCodeFlow = createFlow()

    private fun createFlow(): GoogleAuthorizationCodeFlow {
        val httpTransport = NetHttpTransport()
        val jsonFactory = GsonFactory.getDefaultInstance()
        val clientSecrets = GoogleClientSecrets().setWeb(
            GoogleClientSecrets.Details()
                .setClientId(clientId)
                .setClientSecret(clientSecret)
        )
        val scopes = listOf(
            "https://www.googleapis.com/auth/userinfo.profile",
            "https://www.googleapis.com/auth/userinfo.email"
        )
        // Offline access asks Google for a refresh token along with the access token.
        return GoogleAuthorizationCodeFlow.Builder(httpTransport, jsonFactory, clientSecrets, scopes)
            .setAccessType("offline")
            .build()
    }

    /**
     * Makes a blocking HTTP request to the token endpoint. The IllegalArgumentException is thrown
     * only when execute hands back null.
     */
    fun exchangeCode(code: String): GoogleTokenResponse {
        return flow.newTokenRequest(code)
            .setRedirectUri(redirectUri)
            .execute() ?: throw IllegalArgumentException("Google authorization failed")
    }

    fun buildAuthorizationUrl(state: String): String {
        // Forcing the consent prompt makes Google return a refresh token on every authorization,
        // not just the first. Google hands the state back to the callback unchanged.
        return flow.newAuthorizationUrl()
            .setRedirectUri(redirectUri).setState(state).apply {
                set("prompt", "consent")
            }.build()
    }
}
