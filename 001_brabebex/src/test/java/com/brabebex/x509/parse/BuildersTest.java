/*
 * Checks each provider's builder against certificates made at test time, whose issuer and subject
 * names carry the attributes that builder reads. Each test issues one certificate through parse,
 * hands it to one builder and compares the getters of the resulting X509Cert. The issuer name is
 * not always the issuer's CN: B-Trust becomes Bank Service and SEP becomes SEP Bulgaria, while
 * Mitko returns the CN demo as given.
 */
package com.brabebex.x509.parse;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.brabebex.TestCa;
import com.brabebex.x509.parse.builders.BankserviceBuilder;
import com.brabebex.x509.parse.builders.EvrotrustBuilder;
import com.brabebex.x509.parse.builders.InfonotaryBuilder;
import com.brabebex.x509.parse.builders.MitkoBuilder;
import com.brabebex.x509.parse.builders.SepBuilder;
import com.brabebex.x509.parse.builders.SpektarBuilder;
import com.brabebex.x509.parse.builders.StampItBuilder;

import java.util.Date;

import org.bouncycastle.asn1.x500.X500Name;
import org.junit.jupiter.api.Test;

/** Each provider's parse rules, on certificates carrying the attributes that builder reads. */
class BuildersTest {

    /**
     * Shortcut for certificates with no extensions.
     */
    static X509Cert parse(X509CertBuilder builder, String issuer, String subject) {
        return parse(builder, issuer, subject, null);
    }

    /**
     * Signs with the shared TestCa key under whatever issuer name is given, valid from now for one
     * minute, so the builder sees a current certificate; extensions may be null.
     */
    static X509Cert parse(X509CertBuilder builder, String issuer, String subject, TestCa.Extensions extensions) {
        return builder.buildCertificateInfo(TestCa.issue(new X500Name(issuer), TestCa.KEYS.getPrivate(), subject,
                new Date(), new Date(System.currentTimeMillis() + 60_000), extensions));
    }

    @Test
    void bankserviceAndMitko() {
        // BULSTAT in OU gives the company id and the Professional type. The EIK value after the
        // space in the issuer O becomes the issuer company id, and the street loses its
        // surrounding spaces. The first and third words of the three-word CN become the first and
        // last name.
        X509Cert info = parse(new BankserviceBuilder(), "O=EIK 831641791, CN=B-Trust",
                "CN=Ivan Ivanov Petrov, OU=BULSTAT:123456789, OU=EGN:8001010000, STREET= Sofia 1 ");
        assertEquals("123456789", info.getCompanyId());
        assertEquals("8001010000", info.getPersonId());
        assertEquals("831641791", info.getIssuerCompanyId());
        assertEquals("Professional", info.getCertificateType());
        assertEquals("Sofia 1", info.getCompanyAddress());
        assertEquals("Bank Service", info.getIssuerName());
        assertEquals("Ivan", info.getPersonFirstName());
        assertEquals("Petrov", info.getPersonLastName());
        // This builder reports "na" for the test flag.
        assertEquals("na", info.getForTesting());

        // The ST=PID prefix is stripped to leave the person id. With no company id the type is
        // Personal, and a one-word CN leaves the last name empty.
        X509Cert mitko = parse(new MitkoBuilder(), "CN=demo", "CN=Ivan, ST=PID7001010000");
        assertEquals("7001010000", mitko.getPersonId());
        assertEquals("Personal", mitko.getCertificateType());
        assertEquals("demo", mitko.getIssuerName());
        assertEquals("", mitko.getPersonLastName());
    }

    @Test
    void evrotrust() {
        X509Cert info = parse(new EvrotrustBuilder(), "2.5.4.97=NTRBG-177205392, CN=Evrotrust",
                "2.5.4.97=NTRBG-123456789, SERIALNUMBER=PNOBG-8001010000, GIVENNAME=Ivan, SURNAME=Petrov");
        assertEquals("123456789", info.getCompanyId());
        assertEquals("8001010000", info.getPersonId());
        assertEquals("177205392", info.getIssuerCompanyId());
        assertEquals("Ivan Petrov", info.getPersonFullName());
        assertEquals("Evrotrust", info.getIssuerName());
    }

    @Test
    void infonotaryReadsAlternativeNameAndIssuerDn() {
        X509Cert info = parse(new InfonotaryBuilder(), "2.5.4.3.100.1.1=831641791, CN=InfoNotary CA",
                "CN=Ivan Petrov, 2.5.4.10.100.1.1=123456789",
                TestCa.sanDirectoryName("2.5.4.3.100.1.1=8001010000, 1.2.840.113549.1.9.8=Sofia 2, 2.5.4.20=00359888"));
        assertEquals("123456789", info.getCompanyId());
        assertEquals("8001010000", info.getPersonId());
        assertEquals("831641791", info.getIssuerCompanyId());
        assertEquals("Sofia 2", info.getCompanyAddress());
        assertEquals("00359888", info.getPersonPhoneNumber());
        assertEquals("InfoNotary", info.getIssuerName());
    }

    @Test
    void stampIt() {
        // The B: and EGN: values both sit in ST attributes and are told apart by prefix. The
        // issuer's STREET becomes the issuer address; the subject has no street, so the company
        // address is empty rather than null.
        X509Cert info = parse(new StampItBuilder(), "ST=B:831641791, STREET=Issuer street, CN=StampIT",
                "CN=Ivan Petrov, ST=EGN:8001010000, ST=B:123456789");
        assertEquals("123456789", info.getCompanyId());
        assertEquals("8001010000", info.getPersonId());
        assertEquals("831641791", info.getIssuerCompanyId());
        assertEquals("Issuer street", info.getIssuerAddress());
        assertEquals("", info.getCompanyAddress());
        assertEquals("StampIT", info.getIssuerName());
    }

    @Test
    void spektarCompanyAndPerson() {
        // With OU=B: the certificate counts as a company one. The company name comes from O=NT:,
        // the person id from T=EGNT:, and the first and last names from the CN.
        X509Cert company = parse(new SpektarBuilder(), "O=B:831641791, CN=Spektar",
                "CN=Ivan Ivanov Petrov, OU=B:123456789, O=NT:Firm Ltd, T=EGNT:8001010000");
        assertEquals("123456789", company.getCompanyId());
        assertEquals("Firm Ltd", company.getCompanyName());
        assertEquals("8001010000", company.getPersonId());
        assertEquals("831641791", company.getIssuerCompanyId());
        assertEquals("Ivan", company.getPersonFirstName());
        assertEquals("Petrov", company.getPersonLastName());
        assertEquals("Spektar", company.getIssuerName());

        // Without a company id the type is Personal: the name is taken from O=NT: and the CN is
        // ignored, and the id comes from OU after the PIN prefix.
        X509Cert person = parse(new SpektarBuilder(), "CN=Spektar", "CN=ignored, O=NT:Maria Ivanova, OU=PIN8001010000");
        assertEquals("Personal", person.getCertificateType());
        assertEquals("Maria Ivanova", person.getPersonFullName());
        assertEquals("Ivanova", person.getPersonLastName());
        assertEquals("8001010000", person.getPersonId());
    }

    @Test
    void sep() {
        X509Cert info = parse(new SepBuilder(), "O=BULSTAT 831641791, STREET=Issuer street, CN=SEP",
                "CN=Ivan Petrov, OU=EIK123456789, UID=EGN8001010000, 2.5.4.16=Sofia 3");
        assertEquals("123456789", info.getCompanyId());
        assertEquals("8001010000", info.getPersonId());
        assertEquals("831641791", info.getIssuerCompanyId());
        assertEquals("Sofia 3", info.getCompanyAddress());
        assertEquals("Issuer street", info.getIssuerAddress());
        assertEquals("SEP Bulgaria", info.getIssuerName());
    }
}
