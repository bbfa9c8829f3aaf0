// Stand-in for Google Play Billing (com.android.billingclient:billing): the real library needs the Play
// Store's billing service, which no registry serves. See PlayStore for what it answers.
package com.android.billingclient.api;

public final class AccountIdentifiers {
  private final String accountId;
  private final String profileId;

  AccountIdentifiers(String accountId, String profileId) {
    this.accountId = accountId;
    this.profileId = profileId;
  }

  public String getObfuscatedAccountId() {
    return accountId;
  }

  public String getObfuscatedProfileId() {
    return profileId;
  }
}
