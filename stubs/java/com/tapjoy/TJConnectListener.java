// Stand-in for the Tapjoy SDK (com.tapjoy), which no registry serves and which needs Tapjoy's servers.
// It connects with any non-empty SDK key; a connected placement always has content to show.
package com.tapjoy;

public interface TJConnectListener {
  void onConnectSuccess();
  void onConnectFailure();
}
