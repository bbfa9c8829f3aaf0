// Stand-in for the Tapjoy SDK (com.tapjoy), which no registry serves and which needs Tapjoy's servers.
// It connects with any non-empty SDK key; a connected placement always has content to show.
package com.tapjoy;

public class TJError {
  public final int code;
  public final String message;

  public TJError(int code, String message) {
    this.code = code;
    this.message = message;
  }
}
