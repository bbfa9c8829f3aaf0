// Stand-in for Firebase (com.google.firebase:firebase-installations, firebase-iid): the real clients need a
// configured Firebase project and Google's servers. Ids are made on the device, as the real client makes
// its first id before it registers it, and kept for the process.
package com.google.firebase.iid;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.installations.FirebaseInstallations;

public class FirebaseInstanceId {
  private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();
  private final String id = FirebaseInstallations.newId().substring(0, 11);
  private final String token = id + ":" + FirebaseInstallations.newId() + FirebaseInstallations.newId();

  public static FirebaseInstanceId getInstance() { return INSTANCE; }

  public Task<InstanceIdResult> getInstanceId() {
    return Tasks.forResult(new InstanceIdResult() {
      @Override public String getId() { return id; }
      @Override public String getToken() { return token; }
    });
  }
}
