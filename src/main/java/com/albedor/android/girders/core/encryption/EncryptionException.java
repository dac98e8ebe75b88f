/*
 * Checked exception thrown by Encryption's methods, carrying the underlying cause when one is
 * given.
 */
package com.albedor.android.girders.core.encryption;

public class EncryptionException extends Exception {

  private static final long serialVersionUID = 7629149259620340962L;

  public EncryptionException(String detailMessage) {
    super(detailMessage);
  }

  public EncryptionException(String detailMessage, Throwable throwable) {
    super(detailMessage, throwable);
  }
}
