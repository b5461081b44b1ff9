/*
 * Reports whether the installed app is signed with the Android debug certificate. It reads the
 * package's signing certificates and checks each subject name for the three debug DN components.
 */
package br.com.renrabex.taxifonecliente.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.List;

public class EnvironmentUtil {

    private static final List<String> DEBUG_DN_COMPONENTS = Arrays.asList(
            "C=US", "O=Android", "CN=Android Debug");

    public static boolean isDebuggable(Context context) {
        boolean debuggable = false;
        try {
            if (context == null) return false;

            // Each signature is parsed as an X.509 certificate so that its subject name can be
            // read.
            Signature[] signatures = context.getPackageManager().
                    getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES).signatures;
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            for (Signature signature : signatures) {
                ByteArrayInputStream stream = new ByteArrayInputStream(signature.toByteArray());
                X509Certificate cert = (X509Certificate) cf.generateCertificate(stream);
                // getName() yields an RFC 2253 string of comma-separated components, such as
                // CN=Android Debug,O=Android,C=US. Splitting on commas lets containsAll find the
                // three components in any order.
                debuggable = Arrays.asList(
                        cert.getSubjectX500Principal().getName().split(","))
                        .containsAll(DEBUG_DN_COMPONENTS);
                // The loop stops at the first debug certificate, so one match among several
                // signatures is enough.
                if (debuggable) {
                    break;
                }
            }
        } catch (Exception e) {
            debuggable = false;
        }
        return debuggable;
    }

}
