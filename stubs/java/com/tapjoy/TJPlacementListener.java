// Stand-in for the Tapjoy SDK (com.tapjoy), which no registry serves and which needs Tapjoy's servers.
// It connects with any non-empty SDK key; a connected placement always has content to show.
package com.tapjoy;

public interface TJPlacementListener {
  void onRequestSuccess(TJPlacement placement);
  void onRequestFailure(TJPlacement placement, TJError error);
  void onContentReady(TJPlacement placement);
  void onContentShow(TJPlacement placement);
  void onContentDismiss(TJPlacement placement);
  void onPurchaseRequest(TJPlacement placement, TJActionRequest request, String productId);
  void onRewardRequest(TJPlacement placement, TJActionRequest request, String itemId, int quantity);
  void onClick(TJPlacement placement);
}
