// Part of the Google account picker stand-in (GoogleAccountPickerStandIn): the service the app
// manifest declares only to carry the androidx.credentials.CREDENTIAL_PROVIDER_KEY meta-data that
// names the provider class. It is never bound.
package stubs.credentials

import android.app.Service
import android.content.Intent
import android.os.IBinder

class CredentialProviderMetadataHolder : Service() {
    override fun onBind(intent: Intent?): IBinder? = null
}
