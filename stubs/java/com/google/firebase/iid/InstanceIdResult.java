// Stand-in for Firebase (com.google.firebase:firebase-installations, firebase-iid): the real clients need a
// configured Firebase project and Google's servers. Ids are made on the device, as the real client makes
// its first id before it registers it, and kept for the process.
package com.google.firebase.iid;

public interface InstanceIdResult {
  String getId();
  String getToken();
}
