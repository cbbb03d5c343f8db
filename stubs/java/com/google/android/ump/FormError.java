// Stand-in for the User Messaging Platform form error.
package com.google.android.ump;

public class FormError {
}
