/*
 * Checks a TLS session against a host stored at construction rather than the hostname passed in,
 * using the platform's default HTTPS verifier and logging each result.
 */
package com.velnovo.apollo.apollovoice.httpclient;

import com.velnovo.apollo.ApolloVoiceLog;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

public class FastHostnameVerifier implements HostnameVerifier {

    public String mHost;

    public FastHostnameVerifier(String host) {
        this.mHost = host;
    }

    @Override
    public boolean verify(String hostname, SSLSession session) {
        // The hostname argument is only logged; the certificate must match mHost.
        boolean result = HttpsURLConnection.getDefaultHostnameVerifier().verify(this.mHost, session);
        ApolloVoiceLog.LogI("hostname: " + hostname + " verify result: " + result);
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        // A null or empty host never equals anything, itself included.
        if (mHost == null || mHost.equals(""))
            return false;
        if (obj instanceof FastHostnameVerifier) {
            FastHostnameVerifier hostnameVerifier = (FastHostnameVerifier) obj;
            if (hostnameVerifier.mHost != null && !hostnameVerifier.mHost.equals("")) {
                return mHost.equals(hostnameVerifier.mHost);
            }
        }
        return false;
    }

}
