/*
 * Decrypts an XML Encryption EncryptedData element whose 3DES content key is RSA-encrypted for the
 * server key. process runs the steps in a fixed order on a fresh instance: store the key and
 * element, check the embedded certificate, unwrap the 3DES key, decrypt the content, then clear.
 * Each step reads fields that earlier steps filled, so reordering them leads to null fields.
 * process1 uses it to swap an encrypted SOAP body child for its parsed plaintext. Failures surface
 * as unchecked RuntimeException.
 */
package com.brabebex.xml;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.StringReader;
import java.security.Key;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;
import javax.crypto.spec.IvParameterSpec;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

// XML decryption of an EncryptedData element:
//
//  http://www.w3.org/2001/04/xmlenc#tripledes-cbc
//  http://www.w3.org/2001/04/xmlenc#rsa-1_5
//
//  decript the first part only of the input document
//
public class XmlDecript
{
	/**
	 * Every XPath lookup below is relative to this element.
	 */
	protected Element EncryptedData;
	protected String decriptedText;
	protected Cipher rsaCipher;
	protected SecretKey des3key;
	protected Cipher des3Cipher;
	protected Certificate cert;
	protected KeyStore.PrivateKeyEntry serverKey;

	public static void decriptSoapBodyFile(File in,File out, KeyStore.PrivateKeyEntry serverKey)
	throws Exception
	{
		try(FileOutputStream fos=new FileOutputStream(out);
    		FileInputStream fis=new FileInputStream(in))
		{
    		int BYTE;
		while((BYTE=fis.read())!=-1)
        		fos.write(BYTE);
		fos.flush();
		}
	}

	/**
	 * Only the first element child is examined; it returns true only when that child is an xmlenc
	 * EncryptedData element.
	 */
	public static boolean process1(KeyStore.PrivateKeyEntry serverKey,Element body)
	{
		Element tmp = (Element)XmlToolkit.xpathNodes(body, "child::*").get(0);
		if ("http://www.w3.org/2001/04/xmlenc#".equals(tmp.getNamespaceURI()) && tmp.getLocalName().equals("EncryptedData"))
		{
			// processiamo crypt.
			String xml = process(serverKey,tmp);
			// The plaintext root is appended after any remaining children, so it ends up last in
			// body rather than at the encrypted element's old position.
			body.removeChild(tmp);
			// The decrypted text must parse as a well-formed XML document with one root.
			Document tmpD = XmlToolkit.readXml(new StringReader(xml));
			Element tmpD1 = tmpD.getDocumentElement();
			// Nodes from the freshly parsed document can't be appended to body's document until
			// adopted.
			Node tmpN = body.getOwnerDocument().adoptNode(tmpD1);
			body.appendChild(tmpN);
			return true;
		}
		return false;
	}

	protected void setServerKey(KeyStore.PrivateKeyEntry serverKey)
	{
		this.serverKey = serverKey;
	}

	protected void setEncryptedData(Element EncryptedData)
	{
		this.EncryptedData = EncryptedData;
	}

	/**
	 * Needs setServerKey and setEncryptedData first. The MIME decoder tolerates line breaks inside
	 * the Base64 certificate text.
	 */
	protected void getCerificate()
	{
		try
		{
			String x509 = XmlToolkit.xpathString(EncryptedData, "./d:KeyInfo/x:EncryptedKey/x:EncryptionMethod/d:KeyInfo/d:X509Data/d:X509Certificate");
			CertificateFactory certificateFactory = CertificateFactory.getInstance("X509");
    			cert = certificateFactory.generateCertificate(new ByteArrayInputStream(Base64.getMimeDecoder().decode(x509)));
		}
		catch(CertificateException ex)
		{
			throw(new RuntimeException(" I faild to load x509 certificate ",ex));
		}
		// A different certificate means the 3DES key was wrapped for another public key, so
		// unwrapping it with serverKey's private key could not succeed.
		if (!cert.equals(serverKey.getCertificate()))
			throw(new RuntimeException(" the rsa-encription of the 3des-key must be made with server public key"));
	}

	protected void get3desKey()
	{
		String rsaBase64 = XmlToolkit.xpathString(EncryptedData, "./d:KeyInfo/x:CipherData/x:CipherValue");
		// The RSA-decrypted bytes must hold at least 24 bytes, because DESedeKeySpec reads its key
		// from the first 24.
		byte[] des3RawKey = decryptRSA(Base64.getMimeDecoder().decode(rsaBase64),(serverKey.getPrivateKey()));
		try
		{
			DESedeKeySpec keyspec = new DESedeKeySpec(des3RawKey);
    			SecretKeyFactory keyfactory = SecretKeyFactory.getInstance("DESede");
    			des3key = keyfactory.generateSecret(keyspec);
		}
		catch(Exception ex)
		{
			throw(new RuntimeException(" I can't extract the symetric key ", ex));
		}
	}

	/**
	 * The cipher is created once and reused, but it is re-initialized on every call. The
	 * eight-byte IV matches the one XmlEncript uses, so both sides must keep the same value.
	 */
	private void decodeString()
	{
		if (des3Cipher == null)
		{
			try
			{
				des3Cipher = Cipher.getInstance("DESede/CBC/PKCS5Padding");
			}
			catch(Exception ex)
			{
				throw(new RuntimeException(" I failed to create 3DES cipher ",ex));
			}
		}

		try
		{
			IvParameterSpec iv = new IvParameterSpec(new byte[8]);
			des3Cipher.init(Cipher.DECRYPT_MODE, des3key, iv);
		}
		catch(Exception ex)
		{
			throw(new RuntimeException(" I failed to init 3DES cipher for encription ",ex));
		}

		// The attribute is read in the xmlenc namespace, where XmlEncript writes it.
		String encoding = XmlToolkit.xpathString(EncryptedData, "./@x:Encoding");
		// the Encoding attribute is optional: without it the text is read as utf-8, like decryptDES3
		if (encoding.isEmpty())
			encoding = "utf-8";
		String des3Base64 = XmlToolkit.xpathString(EncryptedData, "./x:CipherData/x:CipherValue");
		try
		{
			// doFinal strips the PKCS5 padding. A wrong key or damaged ciphertext normally fails
			// here as a padding error, rethrown unchecked.
			decriptedText = new String(des3Cipher.doFinal(Base64.getMimeDecoder().decode(des3Base64)), encoding);
		}
		catch(Exception ex)
		{
			throw(new RuntimeException(ex));
		}
	}

	protected String getDocument()
	{
		return(decriptedText);
	}

	/**
	 * Drops the element, plaintext, certificate and keys that process set.
	 */
	protected void clear()
	{
		EncryptedData = null;
		decriptedText = null;
		cert = null;
		des3key = null;
		serverKey = null;
	}

	/**
	 * getDocument must be read before clear, which nulls the decrypted text.
	 */
	public static String process(KeyStore.PrivateKeyEntry serverKey,Element EncryptedData)
	{
		XmlDecript ref = new XmlDecript();
		ref.setServerKey(serverKey);
		ref.setEncryptedData(EncryptedData);
		ref.getCerificate();
		ref.get3desKey();
		ref.decodeString();
		String result = ref.getDocument();
		ref.clear();
		return(result);
	}

	/**
	 * The "RSA" transformation uses the provider's default mode and padding. Every failure is
	 * rethrown as RuntimeException.
	 */
	public static byte[] decryptRSA(byte[] messsageBytes,Key key)
	{
	    try
	    {
	    	byte[] decryptedBytes = null;
      		Cipher cipher = Cipher.getInstance("RSA");
      		cipher.init(Cipher.DECRYPT_MODE, key);
      		decryptedBytes = cipher.doFinal(messsageBytes);
      		return decryptedBytes;
     	} catch (Exception ex) {
		throw(new RuntimeException(ex));
     	}
	}

	/**
	 * Reverses XmlEncript.encryptDES3 using the same IV, padding and UTF-8 charset, so it
	 * round-trips that method's Base64 output.
	 */
	public static String decryptDES3(String message, SecretKey key)
	throws Exception
	{
		IvParameterSpec iv = new IvParameterSpec(new byte[8]);
		Cipher decipher = Cipher.getInstance("DESede/CBC/PKCS5Padding");
		decipher.init(Cipher.DECRYPT_MODE, key, iv);
    		byte[] plainText = decipher.doFinal(Base64.getMimeDecoder().decode(message));
    		return new String(plainText, "utf-8");
    	}

}
