package com.welsavo.user;

/**
 * Package-private, so inside com.welsavo.user this name hides
 * java.lang.UnsupportedOperationException.
 */
class UnsupportedOperationException extends RuntimeException {
    // Intentionally left empty
}
