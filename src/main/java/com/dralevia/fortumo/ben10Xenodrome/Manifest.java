/*
 * Holds the custom permission names as string constants, one for push-message delivery and one for
 * payment broadcasts.
 */
package com.dralevia.fortumo.ben10Xenodrome;

public final class Manifest {
   public static final class permission {
      public static final String C2D_MESSAGE = "com.dralevia.fortumo.ben10Xenodrome.permission.C2D_MESSAGE";
      public static final String PAYMENT_BROADCAST_PERMISSION="galnofen.android.iap.fortumo.PAYMENT_BROADCAST_PERMISSION";
   }
}
