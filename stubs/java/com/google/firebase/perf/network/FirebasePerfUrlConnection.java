// Stand-in for Firebase Performance Monitoring's FirebasePerfUrlConnection (firebase-perf is not served
// by the registries here). A monitoring service: it only hands the connection back, unmeasured.
package com.google.firebase.perf.network;

public class FirebasePerfUrlConnection {

    public static Object instrument(Object connection) {
        return connection;
    }
}
