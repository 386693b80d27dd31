/*
 * Static entry points that take certificate text, as a string or a JDBC Clob, turn it into an
 * X509Certificate, and then either return the validator's verdict string or flatten the parsed
 * X509Cert into one quoted name/value line. The Clob overloads only read the whole text and hand
 * it to the String overloads. Each failure is rethrown as an unchecked RuntimeException, and no
 * state is kept between calls.
 */
package com.brabebex.x509.db;

import com.brabebex.x509.CertificateValidator;
import com.brabebex.x509.X509Toolkit;
import com.brabebex.x509.parse.X509Cert;
import com.brabebex.x509.parse.X509CertGroup;

import java.lang.reflect.Method;
import java.security.cert.X509Certificate;
import java.sql.Clob;
import java.sql.SQLException;
import java.util.ArrayList;

public class DataBaseFacade {

	/**
	 * Builds the field bundle for the certificate. A null result, meaning the issuer was not
	 * recognised, is thrown inside the try, so it is caught and wrapped a second time, like any
	 * other lookup failure.
	 */
	private static X509Cert parse(X509Certificate cert) {
		X509Cert info;

		try {
			info = X509CertGroup.getCertificateInfo(cert);
			if (info == null) {
				String errorMessage = String.format("issuerDN = %s, subjectDN = %s, serialNumber = %s", cert.getIssuerDN(), cert.getSubjectDN(), cert.getSerialNumber());
				throw new RuntimeException(errorMessage);
			}
		} catch (Exception ex) {
			throw new RuntimeException("Не успях да разпозная издателя", ex);
		}

		return info;
	}

	private static String toCsvString(X509Cert info) {

		ArrayList<String> tmpBuffer = new ArrayList<String>();

		// Each public no-argument getter returning String, inherited ones included, adds a pair:
		// its name without the get prefix, then its value. Getters returning null add nothing, and
		// the pairs follow the order getMethods gives, which the JDK leaves unspecified.
		for (Method tmp : X509Cert.class.getMethods()) {

			if (tmp.getName().matches("^get.*") && tmp.getParameterTypes().length == 0 && tmp.getReturnType().equals(String.class)) {
				try {
					String tmpStr = (String) tmp.invoke(info);
					if (tmpStr != null) {
						tmpBuffer.add(tmp.getName().replaceAll("^get", ""));
						tmpBuffer.add(tmpStr);
					}
				} catch (Exception ex) {
					throw new RuntimeException(" Метод " + info.getClass().getCanonicalName() + "." + tmp.getName() + " гърми ", ex);
				}
			}
		}

		StringBuilder sb = new StringBuilder();
		{

			String delim = "";

			// Each item is quoted with inner quotes doubled, and each item after the first is
			// preceded by a space and a comma. For example, serialNumber 12 and personMail a"b
			// give "SerialNumber" ,"12" ,"PersonMail" ,"a""b".
			for (int i = 0; i < tmpBuffer.size(); i++) {
				String tmp = tmpBuffer.get(i);
				sb.append(delim).append("\"").append(tmp.replaceAll("\"", "\"\"")).append("\"");

				delim = " ,";
			}
		}

		return sb.toString();
	}

	private static X509Certificate text2object(String text) {

		X509Certificate cert;

		try {
			cert = X509Toolkit.readX509Certificate(text);
		} catch (Exception ex) {
			throw new RuntimeException("text to X509Certificate", ex);
		}

		return cert;
	}

	public static String validateX509(Clob certClob) {
		String x509 = null;

		try {
			// Clob positions start at 1, so this reads the whole value; the length is cast to int.
			x509 = certClob.getSubString(1, (int) certClob.length());
		} catch (SQLException ex) {
			throw new RuntimeException("clob->string", ex);
		}

		return validateX509(x509);
	}

	public static String validateX509(String x509) {

		X509Certificate cert = text2object(x509);

		return CertificateValidator.check(cert);
	}

	public static String parseX509(Clob certClob) {
		String x509 = null;

		try {
			x509 = certClob.getSubString(1, (int) certClob.length());
		} catch (SQLException ex) {
			throw new RuntimeException("clob->string", ex);
		}

		return parseX509(x509);
	}

	public static String parseX509(String x509) {

		X509Certificate cert = text2object(x509);
		X509Cert info = parse(cert);

		return toCsvString(info);
	}

	public static String parseX509(X509Certificate cert) {

		X509Cert info = parse(cert);

		return toCsvString(info);
	}

	public static void println(String x509) {

		X509Certificate cert = text2object(x509);

		// Unlike parseX509, an unknown issuer or a failing getter is reported on standard output
		// instead of thrown.
		if (cert != null) {
			System.out.println("issuerDN = " + cert.getIssuerDN());
			System.out.println("subjectDN = " + cert.getSubjectDN());
			System.out.println("serialNumber = " + cert.getSerialNumber());

			X509Cert info = X509CertGroup.getCertificateInfo(cert);
			if (info != null) {

				for (Method tmp : X509Cert.class.getMethods()) {

					if (tmp.getName().matches("^get.*") && tmp.getParameterTypes().length == 0 && tmp.getReturnType().equals(String.class)) {
						try {
							String tmpStr = (String) tmp.invoke(info);
							if (tmpStr != null) {
								System.out.println(tmp.getName() + " = " + tmpStr);
							}
						} catch (Exception ex) {
							System.out.println("[EXCEPTION] method = " + info.getClass().getCanonicalName() + "." + tmp.getName());
							ex.printStackTrace(System.out);
						}
					}
				}

			} else {
				System.out.println("[ERROR] unknowen issuer");
			}
		}
	}
}
