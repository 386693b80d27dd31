/*
 * Keeps every field rule of the parent builder and changes only the fixed issuer name.
 */
package com.brabebex.x509.parse.builders;

import com.brabebex.x509.parse.X509Cert;

public class MitkoBuilder extends BankserviceBuilder {
    @Override
    protected void buildIssuerName(X509Cert result) {
        result.setIssuerName("demo");
    }
}
