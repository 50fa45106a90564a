package store.stefano.lynkinstaller.auth

sealed class AuthResult {
    data class Success(val accessToken: String) : AuthResult()
    data class Error(val message: String) : AuthResult()
}

/** The session is gone (refused or no longer refreshable); the user has to sign in again. */
class SessionExpiredException(message: String) : Exception(message)

object VinReader {
    private val VIN = Regex("[A-HJ-NPR-Z0-9]{17}")

    /** The 17-character VIN, upper-cased, or null when [vin] is not one. */
    fun normalize(vin: String?): String? = vin?.trim()?.uppercase()?.takeIf { VIN.matches(it) }
}
