// Stand-in for Firebase (com.google.firebase:firebase-installations, firebase-iid): the real clients need a
// configured Firebase project and Google's servers. Ids are made on the device, as the real client makes
// its first id before it registers it, and kept for the process.
package com.google.firebase.installations;

import android.util.Base64;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.nio.ByteBuffer;
import java.util.UUID;

public class FirebaseInstallations {
  private static final FirebaseInstallations INSTANCE = new FirebaseInstallations();
  private final String fid = newId();

  public static FirebaseInstallations getInstance() { return INSTANCE; }

  /** 22 url-safe base64 characters of a random UUID, its first four bits 0111, as a Firebase id. */
  public static String newId() {
    UUID uuid = UUID.randomUUID();
    byte[] bytes = ByteBuffer.allocate(17).putLong(uuid.getMostSignificantBits()).putLong(uuid.getLeastSignificantBits()).array();
    bytes[16] = bytes[0];
    bytes[0] = (byte) ((0b00001111 & bytes[0]) | 0b01110000);
    return new String(Base64.encode(bytes, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING)).substring(0, 22);
  }

  public Task<String> getId() { return Tasks.forResult(fid); }

  public Task<InstallationTokenResult> getToken(boolean forceRefresh) {
    return Tasks.forResult(new InstallationTokenResult(fid + "." + newId()));
  }
}
