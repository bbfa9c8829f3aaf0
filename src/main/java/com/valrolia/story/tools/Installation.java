/*
 * Queries the Play install referrer through a new client connection per call. When setup finishes,
 * it reads the details only on an OK response code, ends the connection, and then calls the
 * listener once. The listener gets exactly one of details or exception, with the other null; a
 * service disconnect produces no listener call.
 */
package com.valrolia.story.tools;

import android.content.Context;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.android.installreferrer.api.ReferrerDetails;

/**
 * Asks Google Play for the install referrer once and hands the details, or the error, to the
 * listener.
 */
public class Installation {

    public interface OnInstallReferrerDetails {
        void onDetails(Exception exception, ReferrerDetails referrerDetails);
    }

    public void getReferrerDetails(Context context, OnInstallReferrerDetails listener) {
        InstallReferrerClient client = InstallReferrerClient.newBuilder(context).build();
        client.startConnection(new InstallReferrerStateListener() {
            @Override
            public void onInstallReferrerSetupFinished(int responseCode) {
                Exception exception = null;
                ReferrerDetails details = null;
                try {
                    if (responseCode == InstallReferrerClient.InstallReferrerResponse.OK) {
                        details = client.getInstallReferrer();
                    } else {
                        // Any non-OK setup code becomes an exception whose message carries that
                        // numeric code.
                        exception = new Exception("Install referrer setup failed: " + responseCode);
                    }
                } catch (Exception e) {
                    exception = e;
                }
                // The connection is closed before the listener runs, so the listener gets details
                // already read and cannot query the client again.
                client.endConnection();
                listener.onDetails(exception, details);
            }

            @Override
            public void onInstallReferrerServiceDisconnected() {
            }
        });
    }
}
