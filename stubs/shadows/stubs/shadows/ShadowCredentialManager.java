/*
 * Stand-in for the device's credential provider behind Credential Manager (stubs/, see README),
 * as a Robolectric shadow of android.credentials.CredentialManager, registered for every run in
 * robolectric.properties. A Google ID request is answered with a GoogleIdTokenCredential for the
 * device's Google account (the AccountManager account of type "com.google"); without one, or for
 * any other request, the answer is TYPE_NO_CREDENTIAL.
 */
package stubs.shadows;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.credentials.Credential;
import android.credentials.CredentialManager;
import android.credentials.CredentialOption;
import android.credentials.GetCredentialException;
import android.credentials.GetCredentialRequest;
import android.credentials.GetCredentialResponse;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.OutcomeReceiver;
import android.util.Base64;

import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.Executor;

@Implements(value = CredentialManager.class, minSdk = 34)
public class ShadowCredentialManager {
    private static final String KEY_SERVER_CLIENT_ID = "com.google.android.libraries.identity.googleid.BUNDLE_KEY_SERVER_CLIENT_ID";

    @Implementation
    protected void getCredential(Context context, GetCredentialRequest request, CancellationSignal cancellationSignal,
            Executor executor, final OutcomeReceiver<GetCredentialResponse, GetCredentialException> callback) {
        Account[] accounts = AccountManager.get(context).getAccountsByType("com.google");
        for (CredentialOption option : request.getCredentialOptions()) {
            if (accounts.length > 0 && GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL.equals(option.getType())) {
                String audience = option.getCredentialRetrievalData().getString(KEY_SERVER_CLIENT_ID);
                Bundle data = new GoogleIdTokenCredential.Builder()
                        .setId(accounts[0].name)
                        .setIdToken(idToken(accounts[0].name, audience))
                        .build()
                        .getData();
                final GetCredentialResponse response = new GetCredentialResponse(
                        new Credential(GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL, data));
                executor.execute(() -> callback.onResult(response));
                return;
            }
        }
        executor.execute(() -> callback.onError(new GetCredentialException(
                GetCredentialException.TYPE_NO_CREDENTIAL, "No Google account on this device.")));
    }

    /** An unsigned JWT naming the account and the server client id it is meant for. */
    private static String idToken(String email, String audience) {
        JSONObject claims = new JSONObject();
        try {
            claims.put("iss", "https://accounts.google.com").put("aud", audience).put("email", email).put("sub", email);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return encode("{\"alg\":\"none\"}") + "." + encode(claims.toString()) + ".";
    }

    private static String encode(String text) {
        return Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8),
                Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
    }
}
