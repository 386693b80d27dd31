/*
 * Builds an XML Encryption EncryptedData element from text. A new 3DES key encrypts the text, and
 * that key is RSA-encrypted with the recipient certificate's public key. Both values go into a
 * fixed template as Base64, together with the certificate. process runs createDocument,
 * processCertificate, set3desKey and setEncriptedText in that order: each fills a placeholder that
 * createDocument located and relies on fields set by earlier steps. process1 uses it to replace a
 * SOAP body's first element child, in the layout XmlDecript reads back.
 */
package com.brabebex.xml;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

// XML encryption into an EncryptedData element:
//
//  http://www.w3.org/2001/04/xmlenc#tripledes-cbc
//  http://www.w3.org/2001/04/xmlenc#rsa-1_5
//
public class XmlEncript
{
	/**
	 * One charset serves both the Encoding attribute and the text-to-bytes conversion, so the
	 * receiver decodes the text with the charset the sender used.
	 */
	private final static String encoding = "utf-8";

	// io uso -> http://www.w3.org/2001/04/xmlenc#tripledes-cbc
	private final static String encriptionTemplate = "<x:EncryptedData" +
	"    x:Encoding='" + encoding + "'" +
	"    x:MimeType='text/xml'" +
	"    x:Type='http://www.w3.org/2001/04/xmlenc#Element'" +
	"    xmlns:x='http://www.w3.org/2001/04/xmlenc#'" +
	">" +
	"<x:EncryptionMethod x:Algorithm='http://www.w3.org/2001/04/xmlenc#tripledes-cbc'/>" +
	"<ds:KeyInfo xmlns:ds='http://www.w3.org/2000/09/xmldsig#'>" +
	"<x:EncryptedKey>" +
	"<x:EncryptionMethod x:Algorithm='http://www.w3.org/2001/04/xmlenc#rsa-1_5'>" +
	"<ds:KeyInfo><ds:X509Data><ds:X509Certificate>...</ds:X509Certificate></ds:X509Data></ds:KeyInfo>" +
	"</x:EncryptionMethod>" +
	"</x:EncryptedKey>" +
	"<x:CipherData><x:CipherValue>...</x:CipherValue></x:CipherData>" +
	"</ds:KeyInfo>" +
	"<x:CipherData>" +
	"<x:CipherValue>...</x:CipherValue>" +
	"</x:CipherData>" +
	"</x:EncryptedData>";

	protected Certificate cert;
	protected Cipher rsaCipher;
	protected SecretKey des3Key;
	protected Cipher des3Cipher;
	protected String textToEncript;
	protected Document result;
	protected Element X509Certificate;
	protected Element keyCipherValue;
	protected Element textCipherValue;

	public static void encriptSoapBodyFile(File in,File out, PublicKey publicKey)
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
	 * Serializes the first element child to text, encrypts it, and replaces it in place after
	 * adopting the new element into body's document.
	 */
	public static void process1(X509Certificate x509Obj,Element body)
	{
		Element tmp = (Element)XmlToolkit.xpathNodes(body, "child::*").get(0);
		StringWriter xml = new StringWriter();
		XmlToolkit.writeXml(tmp, xml);
		Node tmpN = body.getOwnerDocument().adoptNode(process(x509Obj, xml.toString()));
		body.replaceChild(tmpN, tmp);
	}

	protected void createDocument()
	{
		// The template is parsed again on each call, so every encryption gets its own document.
		// The XPath expressions below must match the template's structure.
		result = XmlToolkit.readXml(new StringReader(encriptionTemplate));
		X509Certificate = (Element)XmlToolkit.xpathNode(result, "/x:EncryptedData/d:KeyInfo/x:EncryptedKey/x:EncryptionMethod/d:KeyInfo/d:X509Data/d:X509Certificate");
		keyCipherValue =  (Element)XmlToolkit.xpathNode(result, "/x:EncryptedData/d:KeyInfo/x:CipherData/x:CipherValue");
		// variable length
		textCipherValue =  (Element)XmlToolkit.xpathNode(result, "/x:EncryptedData/x:CipherData/x:CipherValue");
	}

	protected void processCertificate(Certificate cert)
	{
		try
		{
			this.cert = cert;
    			// Stores the certificate's encoded bytes as single-line Base64, which XmlDecript's
    			// MIME decoder also accepts.
    			X509Certificate.getFirstChild().setNodeValue(Base64.getEncoder().encodeToString(cert.getEncoded()));
		}
		catch(CertificateEncodingException ex)
		{
			throw(new RuntimeException(" I failed to convert x509 certificate ",ex));
		}
	}

	protected void set3desKey()
	{
		// A new random key is generated for each call; 112 selects the two-key size.
		des3Key = createDES3Key(112);
		if (rsaCipher == null)
		{
			try
			{
				rsaCipher = Cipher.getInstance("RSA");
			}
			catch(Exception ex)
			{
				throw(new RuntimeException(" I failed to create RSA cipher ",ex));
			}
		}

		try
		{
			// Requires processCertificate first, because cert is still null before that step.
			rsaCipher.init(Cipher.ENCRYPT_MODE, cert.getPublicKey());
		}
		catch(Exception ex)
		{
			throw(new RuntimeException(" I failed to init RSA cipher for encription ",ex));
		}
		try
		{
			// Wraps the key's raw encoded bytes, which XmlDecript later feeds to DESedeKeySpec.
			keyCipherValue.getFirstChild().setNodeValue(Base64.getEncoder().encodeToString(rsaCipher.doFinal(des3Key.getEncoded())));
		}
		catch(Exception ex)
		{
			throw(new RuntimeException(" I failed to convert x509 certificate ",ex));
		}
	}

	/**
	 * Requires set3desKey first, so that des3Key exists. The cipher is created once and
	 * re-initialized on every call.
	 */
	protected void setEncriptedText(String textToEncript)
	{
		this.textToEncript = textToEncript;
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
			des3Cipher.init(Cipher.ENCRYPT_MODE, des3Key, iv);
		}
		catch(Exception ex)
		{
			throw(new RuntimeException(" I failed to init 3DES cipher for encription ",ex));
		}
		try
		{
			// PKCS5 always adds 1 to 8 bytes of padding. For example, 20 UTF-8 bytes pad to 24 and
			// encode to 32 Base64 characters, while exactly 16 bytes also pad to 24.
			textCipherValue.getFirstChild().setNodeValue(Base64.getEncoder().encodeToString(des3Cipher.doFinal(textToEncript.getBytes(encoding))));
		}
		catch(Exception ex)
		{
			throw(new RuntimeException(" I failed to convert x509 certificate ",ex));
		}
	}

	protected Document getDocument()
	{
		return(result);
	}

	protected void clear()
	{
		cert = null;
		des3Key = null;
		textToEncript = null;
		result = null;
		X509Certificate = null;
		keyCipherValue = null;
		textCipherValue = null;
	}

	/**
	 * The returned root still belongs to the template document, so callers must adopt or import it
	 * before inserting it elsewhere, as process1 does.
	 */
	public static Element process(Certificate cert,String textToEncript)
	{
		XmlEncript ref = new XmlEncript();
		ref.createDocument();
		ref.processCertificate(cert);
		ref.set3desKey();
		ref.setEncriptedText(textToEncript);
		Document result = ref.getDocument();
		ref.clear();
		return(result.getDocumentElement());
	}


/**
 * Output is single-line Base64; decryptDES3 in XmlDecript reverses it with the same IV and
 * charset.
 */
public static String encryptDES3(String message,SecretKey key)
throws Exception
{
    	IvParameterSpec iv = new IvParameterSpec(new byte[8]);
 	Cipher cipher = Cipher.getInstance("DESede/CBC/PKCS5Padding");
    	cipher.init(Cipher.ENCRYPT_MODE, key, iv);
     	byte[] plainTextBytes = message.getBytes("utf-8");
     	byte[] cipherText = cipher.doFinal(plainTextBytes);
    	// Base64 class
     	String encodedCipherText = Base64.getEncoder().encodeToString(cipherText);
      	return(encodedCipherText);
 }
 
 /**
  * Only NoSuchAlgorithmException is wrapped here. A size the generator rejects throws its own
  * unchecked exception from init.
  */
 public static SecretKey createDES3Key(int size)
 {
 	// 112 for DES EDE and 168 for DES EDE3
 	try
 	{
    		KeyGenerator keyGenerator = KeyGenerator.getInstance("DESede");
		keyGenerator.init(size);
    		return(keyGenerator.generateKey());
    	}
    	catch(NoSuchAlgorithmException ex)
    	{
    		throw(new RuntimeException(" I can't create (DESede) key ",ex));
    	}
 }
 
/**
 * Counterpart to XmlDecript.decryptRSA: it uses the same "RSA" transformation and wraps every
 * failure unchecked.
 */
public static byte[] encrypRSA(byte[] messsageBytes,Key key)
{
  try
  {
      	byte[] encryptedBytes = null;
      	Cipher cipher = Cipher.getInstance("RSA");
      	cipher.init(Cipher.ENCRYPT_MODE, key);
      	encryptedBytes = cipher.doFinal(messsageBytes);
   	return encryptedBytes;
  }
  catch (Exception ex)
  {
	  throw(new RuntimeException(ex));
  }
 }

}
