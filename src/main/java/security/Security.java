package security;

import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.garvevex.tcmclinic.MyApplication;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

/**
 * Checks purchase data against its signature with the app's RSA public key, which the native
 * "keys" library supplies as base64 X.509. Without a key no purchase verifies.
 */
public class Security {
    private static final String TAG = Security.class.getName();

    public static boolean verifyPurchase(String signedData, String signature) {
        String base64PublicKey = MyApplication.getInstance().getAppLicenceKey();
        if (TextUtils.isEmpty(base64PublicKey) || TextUtils.isEmpty(signedData)
                || TextUtils.isEmpty(signature)) {
            Log.e(TAG, "Purchase verification failed: missing key, data or signature");
            return false;
        }

        try {
            byte[] keyBytes = Base64.decode(base64PublicKey, Base64.DEFAULT);
            PublicKey key = KeyFactory.getInstance("RSA")
                    .generatePublic(new X509EncodedKeySpec(keyBytes));

            Signature verifier = Signature.getInstance("SHA1withRSA");
            verifier.initVerify(key);
            verifier.update(signedData.getBytes());
            if (!verifier.verify(Base64.decode(signature, Base64.DEFAULT))) {
                Log.e(TAG, "Purchase verification failed: signature does not match");
                return false;
            }
            return true;
        } catch (Exception e) {
            // A malformed key or signature, or a missing algorithm, ends up here.
            Log.e(TAG, "Purchase verification failed: " + e);
            return false;
        }
    }
}
