// Stand-in for Google Play Billing (com.android.billingclient:billing): the real library needs the Play
// Store's billing service, which no registry serves. See PlayStore for what it answers.
package com.android.billingclient.api;

public final class BillingFlowParams {
  final SkuDetails skuDetails;
  final String accountId;
  final String profileId;
  final SubscriptionUpdateParams subscriptionUpdateParams;

  private BillingFlowParams(Builder b) {
    skuDetails = b.skuDetails;
    accountId = b.accountId;
    profileId = b.profileId;
    subscriptionUpdateParams = b.subscriptionUpdateParams;
  }

  public static Builder newBuilder() {
    return new Builder();
  }

  public static final class Builder {
    private SkuDetails skuDetails;
    private String accountId;
    private String profileId;
    private SubscriptionUpdateParams subscriptionUpdateParams;

    public Builder setSkuDetails(SkuDetails skuDetails) {
      this.skuDetails = skuDetails;
      return this;
    }

    public Builder setObfuscatedAccountId(String accountId) {
      this.accountId = accountId;
      return this;
    }

    public Builder setObfuscatedProfileId(String profileId) {
      this.profileId = profileId;
      return this;
    }

    public Builder setSubscriptionUpdateParams(SubscriptionUpdateParams params) {
      this.subscriptionUpdateParams = params;
      return this;
    }

    /**
     * Builds even when no SkuDetails was set, unlike Play Billing, whose build() throws
     * IllegalArgumentException in that case.
     */
    public BillingFlowParams build() {
      return new BillingFlowParams(this);
    }
  }

  public static final class SubscriptionUpdateParams {
    final String oldPurchaseToken;
    final int prorationMode;

    private SubscriptionUpdateParams(String oldPurchaseToken, int prorationMode) {
      this.oldPurchaseToken = oldPurchaseToken;
      this.prorationMode = prorationMode;
    }

    public static Builder newBuilder() {
      return new Builder();
    }

    public static final class Builder {
      private String oldPurchaseToken;
      private int prorationMode;

      public Builder setOldPurchaseToken(String token) {
        this.oldPurchaseToken = token;
        return this;
      }

      public Builder setReplaceProrationMode(int mode) {
        this.prorationMode = mode;
        return this;
      }

      public SubscriptionUpdateParams build() {
        return new SubscriptionUpdateParams(oldPurchaseToken, prorationMode);
      }
    }
  }
}
