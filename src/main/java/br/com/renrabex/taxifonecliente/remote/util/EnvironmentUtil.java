/*
 * Detects whether the installed package is signed with the standard Android debug certificate. It
 * reads the package's signatures from the package manager, parses each one as an X.509
 * certificate, and compares its subject with the debug distinguished name.
 */
package br.com.renrabex.taxifonecliente.remote.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.security.auth.x500.X500Principal;

public class EnvironmentUtil {

    private static final X500Principal DEBUG_DN = new X500Principal("CN=Android Debug,O=Android,C=US");

    /**
     * Tells whether the app is signed with the Android debug certificate.
     */
    public static boolean isDebuggable(Context ctx) {
        boolean debuggable = false;

        // A null context reports false without touching the package manager.
        if (ctx == null) {
            return false;
        }

        // Any failure while reading the package or parsing a certificate is swallowed and reports
        // false, because the loop breaks as soon as a match is found.
        try {
            PackageInfo pinfo = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), PackageManager.GET_SIGNATURES);
            Signature signatures[] = pinfo.signatures;

            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            for (int i = 0; i < signatures.length; i++) {
                ByteArrayInputStream stream = new ByteArrayInputStream(signatures[i].toByteArray());
                X509Certificate cert = (X509Certificate) cf.generateCertificate(stream);
                debuggable = cert.getSubjectX500Principal().equals(DEBUG_DN);

                // One matching signature is enough, so the loop stops at the first match.
                if (debuggable)
                    break;
            }
        } catch (Exception e) {
                /*NOP*/
        }

        return debuggable;
    }
}
