/*
 * Builds the beans that describe certificate sources and certificates. The two buildSourceBean
 * overloads choose the source type by their argument list: a driver and slot give a smart-card
 * source, while a file, store type, alias and password give a key-store file source.
 * buildCertificateBean reads the commonName from the DER-encoded issuer and subject names. A
 * shared instance is available through getDEFAULT.
 */
package com.brabebex.sign.file.beans;

import com.brabebex.x509.DistinguishedName;

import java.io.File;
import java.security.cert.X509Certificate;
import java.util.List;

public class BeanFactory {
    private static final BeanFactory DEFAULT = new BeanFactory();

    public SourceBean buildSourceBean(File driver, Long slot) {
        SourceSmartCardBean result = new SourceSmartCardBean();
        result.setDriver(driver);
        result.setSlot(slot);
        return result;
    }

    public SourceBean buildSourceBean(File file, String storeType, String alias, char[] password) {
        SourceLocalFileBean result = new SourceLocalFileBean();
        result.setFile(file);
        result.setStoreType(storeType);
        result.setAlias(alias);
        result.setPassword(password);
        return result;
    }

    public CertificateBean buildCertificateBean(X509Certificate cert, SourceBean source) {
        CertificateBean result = new CertificateBean();
        result.setCertificate(cert);
        result.setSource(source);
        // With a null certificate, both common names stay null.
        if (cert != null) {
            // 2.5.4.3 is the commonName attribute OID
            DistinguishedName dn = new DistinguishedName();
            dn.x500Name(cert.getIssuerX500Principal().getEncoded());
            List<String> values = dn.get("2.5.4.3");
            // Only the first commonName value is kept. If the name has none, the field stays null.
            if (values.size() > 0) {
                result.setIssuerCommonName(values.get(0));
            }
            // A new DistinguishedName parses the subject.
            dn = new DistinguishedName();
            dn.x500Name(cert.getSubjectX500Principal().getEncoded());
            values = dn.get("2.5.4.3");
            if (values.size() > 0) {
                result.setSubjectCommonName(values.get(0));
            }
        }
        return result;
    }

    public static BeanFactory getDEFAULT() {
        return DEFAULT;
    }
}
