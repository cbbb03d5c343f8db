// Stand-in for a Tapjoy action request.
package com.tapjoy;

public interface TJActionRequest {
    void completed();
}
