package store.stefano.lynkinstaller.auth

import store.stefano.lynkinstaller.BuildConfig

/** The account service's endpoints, from the build settings (see pom.xml). */
object SupabaseConfig {
    val url: String = BuildConfig.SUPABASE_URL.trimEnd('/')
    val anonKey: String = BuildConfig.SUPABASE_ANON_KEY
    val authEmailDomain: String = BuildConfig.AUTH_EMAIL_DOMAIN

    val authTokenUrl = "$url/auth/v1/token?grant_type=password"
    val refreshTokenUrl = "$url/auth/v1/token?grant_type=refresh_token"
    val bindVinUrl = "$url/rest/v1/rpc/bind_vin"

    fun profileVinUrl(userId: String) = "$url/rest/v1/profiles?id=eq.$userId&select=vin"

    fun profileUrl(userId: String) = "$url/rest/v1/profiles?id=eq.$userId&select=first_name"
}
