// Stand-in for a Tapjoy error.
package com.tapjoy;

public class TJError {
    public String message;
}
