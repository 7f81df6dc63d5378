// Stand-in for Google's account picker (Sign in with Google through Play services), used because
// Play services can't be had here. androidx.credentials finds it by the service meta-data
// androidx.credentials.CREDENTIAL_PROVIDER_KEY in the app manifest, its way when the device has no
// framework Credential Manager service. It answers a GetGoogleIdOption request with a
// GoogleIdTokenCredential for one stand-in account; the ID token is an unsigned JWT.
package stubs.credentials

import android.content.Context
import android.os.CancellationSignal
import androidx.credentials.ClearCredentialStateRequest
import androidx.credentials.CreateCredentialRequest
import androidx.credentials.CreateCredentialResponse
import androidx.credentials.CredentialManagerCallback
import androidx.credentials.CredentialProvider
import androidx.credentials.GetCredentialRequest
import androidx.credentials.GetCredentialResponse
import androidx.credentials.exceptions.ClearCredentialException
import androidx.credentials.exceptions.CreateCredentialException
import androidx.credentials.exceptions.CreateCredentialUnsupportedException
import androidx.credentials.exceptions.GetCredentialException
import androidx.credentials.exceptions.NoCredentialException
import com.google.android.libraries.identity.googleid.GetGoogleIdOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import java.util.Base64
import java.util.concurrent.Executor
import org.json.JSONObject

/** androidx.credentials builds it by reflection with its (Context) constructor. */
@Suppress("UNUSED_PARAMETER")
class GoogleAccountPickerStandIn(context: Context) : CredentialProvider {

    /** The one Google account on this device; picking it needs no tap. */
    object Account {
        const val EMAIL = "stand.in.user@gmail.example"
        const val NAME = "Stand In User"
        const val SUB = "104200000000000000042"
    }

    override fun isAvailableOnDevice(): Boolean = true

    override fun onGetCredential(
        context: Context,
        request: GetCredentialRequest,
        cancellationSignal: CancellationSignal?,
        executor: Executor,
        callback: CredentialManagerCallback<GetCredentialResponse, GetCredentialException>
    ) {
        val option = request.credentialOptions.filterIsInstance<GetGoogleIdOption>().firstOrNull()
        if (option == null) {
            executor.execute { callback.onError(NoCredentialException("No Google ID option in the request.")) }
            return
        }
        val credential = GoogleIdTokenCredential.Builder()
            .setId(Account.EMAIL)
            .setIdToken(idToken(option.serverClientId))
            .setDisplayName(Account.NAME)
            .build()
        executor.execute { callback.onResult(GetCredentialResponse(credential)) }
    }

    override fun onClearCredential(
        request: ClearCredentialStateRequest,
        cancellationSignal: CancellationSignal?,
        executor: Executor,
        callback: CredentialManagerCallback<Void?, ClearCredentialException>
    ) {
        executor.execute { callback.onResult(null) }
    }

    override fun onCreateCredential(
        context: Context,
        request: CreateCredentialRequest,
        cancellationSignal: CancellationSignal?,
        executor: Executor,
        callback: CredentialManagerCallback<CreateCredentialResponse, CreateCredentialException>
    ) {
        executor.execute { callback.onError(CreateCredentialUnsupportedException("The Google account picker stand-in only signs in.")) }
    }

    // header.payload.signature, base64url without padding; alg "none" leaves the signature empty
    private fun idToken(audience: String): String {
        val now = System.currentTimeMillis() / 1000
        val header = JSONObject().put("alg", "none").put("typ", "JWT")
        val payload = JSONObject()
            .put("iss", "https://accounts.google.com")
            .put("aud", audience)
            .put("sub", Account.SUB)
            .put("email", Account.EMAIL)
            .put("email_verified", true)
            .put("name", Account.NAME)
            .put("iat", now)
            .put("exp", now + 3600)
        val encoder = Base64.getUrlEncoder().withoutPadding()
        return encoder.encodeToString(header.toString().toByteArray()) + "." +
            encoder.encodeToString(payload.toString().toByteArray()) + "."
    }
}
