// Stand-in for the Tapjoy SDK (com.tapjoy), which no registry serves and which needs Tapjoy's servers.
// It connects with any non-empty SDK key; a connected placement always has content to show.
package com.tapjoy;

public class TJPlacement {
  private final String name;
  private final TJPlacementListener listener;
  private boolean contentReady;

  TJPlacement(String name, TJPlacementListener listener) {
    this.name = name;
    this.listener = listener;
  }

  public String getName() { return name; }
  public TJPlacementListener getListener() { return listener; }
  public boolean isContentReady() { return contentReady; }

  public void requestContent() {
    if (!Tapjoy.isConnected()) {
      listener.onRequestFailure(this, new TJError(0, "SDK not connected"));
      return;
    }
    listener.onRequestSuccess(this);
    contentReady = true;
    listener.onContentReady(this);
  }

  public void showContent() {
    if (!contentReady) return;
    contentReady = false;
    listener.onContentShow(this);
    listener.onContentDismiss(this);
  }
}
