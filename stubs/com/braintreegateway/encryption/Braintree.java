package com.braintreegateway.encryption;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

/**
 * Stand-in for the card encryption library, which no registry serves: it takes the merchant's
 * public key, and refuses one that is not a Base64 X.509 RSA public key.
 */
public class Braintree {
    public Braintree(String publicKey) throws GeneralSecurityException {
        KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.getMimeDecoder().decode(publicKey)));
    }
}
