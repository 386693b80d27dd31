/*
 * Serializable holder for the details read from one certificate: the parsed names, the certificate
 * and its chain, and string fields for key, holder, company, issuer and validity. Lombok's @Data
 * supplies getters, setters, equals and hashCode, while the hand-written toString takes the place
 * of the generated one. DataBaseFacade reflects over its String getters to build output, so a new
 * String field also becomes a new output column there.
 */
package com.brabebex.x509.parse;

import com.brabebex.x509.DistinguishedName;
import lombok.Data;

import java.io.Serializable;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

@Data
public class X509Cert implements Serializable {

	// x509
	protected DistinguishedName issuerDN;
	protected DistinguishedName subjectDN;
	protected DistinguishedName subjectAlternativeName;
	protected X509Certificate certificate;
	/**
	 * Final, so Lombok generates no setter for it; each instance starts with an empty list that
	 * callers fill in place.
	 */
	protected final List<X509Certificate> certificateChane = new ArrayList<>();

	protected String certificateType;

	// key
	protected String serialNumber;
	protected String thumbprint;

	// person
	protected String personId;
	protected String personMail;
	protected String personFullName;
	protected String personFirstName;
	protected String personLastName;
	protected String personPhoneNumber;
	protected String personAddress;
	protected String personLocation;

	// company
	protected String companyId;
	protected String companyName;        // person.company.name
	protected String companyAddress;

	// issuer
	protected String issuerName;        // issuer.name
	protected String issuerPhoneNumber;
	protected String issuerMail;
	protected String issuerAddress;
	protected String issuerLocation;
	protected String issuerCompanyId;

	/**
	 * Because these dates are Strings, the reflective String-getter export includes them; a Date
	 * type would drop them from it.
	 */
	protected String validFrom;

	protected String validTo;
	protected String forTesting;

	/**
	 * Every field starts null and the chain starts empty.
	 */
	public X509Cert() {
	}

	@Override
	public String toString() {
		// Writes one field per line. Null fields print as null, the chain shows only its size, and
		// certificate and forTesting are left out.
		StringBuilder sb = new StringBuilder();

		sb.append("{");

		sb.append("\n\t issuerDN = ").append(issuerDN);
		sb.append("\n\t, subjectDN = ").append(subjectDN);
		sb.append("\n\t, subjectAlternativeName = ").append(subjectAlternativeName);
		sb.append("\n\t, certificateChane(size) = ").append(certificateChane.size());

		sb.append("\n\t, certificateType = ").append(certificateType);
		sb.append("\n\t, serialNumber = ").append(serialNumber);
		sb.append("\n\t, thumbprint = ").append(thumbprint);
		sb.append("\n\t, validFrom = ").append(validFrom);
		sb.append("\n\t, validTo = ").append(validTo);

		sb.append("\n\t, personId = ").append(personId);
		sb.append("\n\t, personMail = ").append(personMail);
		sb.append("\n\t, personFullName = ").append(personFullName);
		sb.append("\n\t, personFirstName = ").append(personFirstName);
		sb.append("\n\t, personLastName = ").append(personLastName);
		sb.append("\n\t, personPhoneNumber = ").append(personPhoneNumber);
		sb.append("\n\t, personAddress = ").append(personAddress);
		sb.append("\n\t, personLocation = ").append(personLocation);

		sb.append("\n\t, companyId = ").append(companyId);
		sb.append("\n\t, companyName = ").append(companyName);
		sb.append("\n\t, companyAddress = ").append(companyAddress);

		sb.append("\n\t, issuerName = ").append(issuerName);
		sb.append("\n\t, issuerPhoneNumber = ").append(issuerPhoneNumber);
		sb.append("\n\t, issuerMail = ").append(issuerMail);
		sb.append("\n\t, issuerAddress = ").append(issuerAddress);
		sb.append("\n\t, issuerLocation = ").append(issuerLocation);
		sb.append("\n\t, issuerCompanyId = ").append(issuerCompanyId);

		sb.append("}");

		return sb.toString();
	}
}
