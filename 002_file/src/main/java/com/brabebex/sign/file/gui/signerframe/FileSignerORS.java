/*
 * Signs an XML file with a private key and writes the signed document to another file, taking the
 * key either from a key store file on disk or from a PKCS#11 smart card. The setters fill in the
 * input, output, charset, certificate and journal id, and run() then uses them. run() checks the
 * settings, reads the XML, picks the key path by the certificate source's type, signs the document
 * and writes it with an XML declaration. Progress text goes to notifyObservers throughout, and any
 * failure reaches the caller as a RuntimeException.
 */
package com.brabebex.sign.file.gui.signerframe;

import com.brabebex.sign.file.ORS;
import com.brabebex.sign.file.beans.CertificateBean;
import com.brabebex.sign.file.beans.SourceLocalFileBean;
import com.brabebex.sign.file.beans.SourceSmartCardBean;
import com.brabebex.xml.XmlSigner;
import com.brabebex.xml.XmlToolkit;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.security.KeyStore;
import java.security.Provider;
import java.security.Security;
import java.security.cert.X509Certificate;
import java.util.Objects;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.w3c.dom.Document;

import sun.security.pkcs11.SunPKCS11;

public class FileSignerORS extends ORS {
    private static final Logger log = Logger.getLogger(FileSignerORS.class.getName());
    /**
     * A unique Object, so it can only be matched by identity.
     */
    public static final Object SUCCESS = new Object();

    /**
     * Starts as a random id. It only tags this run's log lines, so a failure logged at FINE can be
     * matched to one signing.
     */
    private UUID journalId = UUID.randomUUID();
    private File input;
    private File output;
    /**
     * Defaults to UTF-8. Its name is also written into the XML declaration.
     */
    private Charset outputCharset = Charset.forName("utf-8");
    private CertificateBean certificate;

    @Override
    public void run() {

        notifyObservers("подписване : начало ");

        try {

            // The checks run in this order, so only the first missing setting is reported. Its
            // NullPointerException is wrapped by the outer catch, and the end message is still
            // sent.
            Objects.requireNonNull(input, "Не е избран входен файл | No input file");
            Objects.requireNonNull(output, "Не е избран изходящ файл | No output file");
            Objects.requireNonNull(outputCharset, "Не е избрана кодова таблица | No charset");
            Objects.requireNonNull(certificate, "Не е избран сертификат | No certificate");

            notifyObservers("подписване : изчитане на XML документа");
            Document xmlDocument = XmlToolkit.readXml(input);

            // A null source fails both instanceof tests and ends in the "bad impl : null" error.
            if (certificate.getSource() instanceof SourceLocalFileBean) {

                SourceLocalFileBean localFile = (SourceLocalFileBean) certificate.getSource();

                notifyObservers("подписване : зареждане на хранилище"
                        + "\n\t, файл = " + localFile.getFile()
                        + "\n\t, тип = " + localFile.getStoreType() );

                // The store type must be known to an installed provider, or a KeyStoreException is
                // thrown.
                KeyStore ks = KeyStore.getInstance(localFile.getStoreType());

                try (FileInputStream fis = new FileInputStream(localFile.getFile())) {
                    // A wrong store password fails here. That error is not turned into the bad
                    // certificate/password message; it goes straight to the outer catch.
                    ks.load(fis, localFile.getPassword());
                }

                notifyObservers("подписване : зареждане на частен ключ"
                        + "\n\t, кратко-име = " + localFile.getAlias());

                KeyStore.PrivateKeyEntry entry = null;
                // An unknown alias returns null, a wrong key password throws, and an entry that is
                // not a private key fails the cast. All three leave entry null, and the detail is
                // only logged at FINE.
                try {
                    entry = (KeyStore.PrivateKeyEntry) ks.getEntry(
                            localFile.getAlias(),
                            new KeyStore.PasswordProtection( localFile.getKeyPassword() )
                    );
                } catch (Exception exc) {
                    log.log(Level.FINE, journalId + " : Bad certificate/password", exc);
                }
                if (entry == null)
                    throw new RuntimeException("Лоша комбинация сертификат/парола | Bad certificate/password");

                notifyObservers("подписване : подписване");
                XmlSigner xmlSigner = new XmlSigner();
                // The cast assumes the entry's certificate is an X.509 certificate.
                xmlSigner.setX509Certificate( (X509Certificate)entry.getCertificate() );
                xmlSigner.setPrivateKey(entry.getPrivateKey());
                // Any return value of sign is ignored. What gets written later is xmlDocument
                // itself.
                xmlSigner.sign(xmlDocument);

            } else if ( certificate.getSource() instanceof SourceSmartCardBean ) {

                SourceSmartCardBean smartCard = (SourceSmartCardBean) certificate.getSource();

                // Declared outside the try so the finally block can unregister it.
                SunPKCS11 pkcs = null;
                try {
                    notifyObservers("подписване : добавяне на драйвер/слот"
                            + "\n\t, драйвер = " + smartCard.getDriver()
                            + "\n\t, слот = " + smartCard.getSlot());

                    // PKCS#11 provider configuration for the selected driver and slot
                    String config = String.format("name = %s\nlibrary = %s\nslot = %d",
                            smartCard.getDriver().getName(),
                            smartCard.getDriver().getAbsolutePath(),
                            smartCard.getSlot()
                    );
                    // The provider takes its settings inline: "--" followed by the text.
                    pkcs = (SunPKCS11) Security.getProvider("SunPKCS11").configure("--" + config);

                    // Registration is process-wide, so the finally block must remove it again.
                    Security.addProvider(pkcs);

                    notifyObservers("подписване : зареждане на хранилище");
                    // Binds the store to this configured provider instance rather than looking a
                    // provider up by name.
                    KeyStore ks = KeyStore.getInstance("PKCS11", pkcs);
                    char[] charPass = smartCard.getPassword();

                    notifyObservers("подписване : зареждане на частен ключ");

                    KeyStore.PrivateKeyEntry entry = null;
                    try {
                        // PKCS#11 key stores are loaded from the token itself, so the stream is null
                        // and only the PIN is given. A wrong PIN fails here, which ends in the bad
                        // certificate/password error below.
                        ks.load(null, charPass);
                        // Finds the alias by matching the chosen certificate. If the card does not
                        // hold it, the alias is null, getEntry fails, and entry stays null.
                        String alias = ks.getCertificateAlias(
                                certificate.getCertificate()
                        );
                        entry = (KeyStore.PrivateKeyEntry) ks.getEntry(
                                alias,
                                new KeyStore.PasswordProtection( smartCard.getPassword() )
                        );
                    } catch (Exception exc) {
                        log.log(Level.FINE, journalId + " : Bad certificate/password", exc);
                    }
                    if (entry == null)
                        throw new RuntimeException("Лоша комбинация сертификат/парола | Bad certificate/password");

                    notifyObservers("подписване : подписване");
                    XmlSigner xmlSigner = new XmlSigner();
                    xmlSigner.setX509Certificate( (X509Certificate)entry.getCertificate() );
                    xmlSigner.setPrivateKey(entry.getPrivateKey());
                    xmlSigner.sign(xmlDocument);

                } finally {
                    // Runs whether signing succeeded or failed.
                    if (pkcs != null ) {
                        notifyObservers("подписване : премахване на драйвер/слот");

                        // unload
                        try {
                            // Errors while removing the provider or logging out are only logged as
                            // warnings, so they do not replace the signing result.
                            Security.removeProvider(pkcs.getName());
                            pkcs.logout();
                        } catch (Exception e) {
                            log.log(Level.WARNING, String.format("removing provider = %s, class = %s", pkcs.getName(), pkcs.getClass().getName()), e);
                        }
                        pkcs = null;
                    }
                }

            } else {
                // The message shows the source's toString, which helps identify an unsupported
                // source type.
                throw new RuntimeException("bad impl : "+certificate.getSource());
            }

            notifyObservers("подписване : запис на XML документа");

            // The output file is only created or truncated after signing succeeds, so a failure
            // leaves an existing output file untouched.
            try (
                FileOutputStream fos = new FileOutputStream(output);
                OutputStreamWriter osw = new OutputStreamWriter(fos, outputCharset);
            ) {
                // The declaration carries the writer's own charset name, so it matches the bytes
                // that follow. For example, with windows-1251 it reads encoding="windows-1251".
                osw.write(
                        "<?xml version=\"1.0\" encoding=\"" + outputCharset.name() + "\"?>\n"
                );
                XmlToolkit.writeXml(xmlDocument, osw);
            }

        } catch (Exception exc) {
            // Wraps every failure, including the null checks, so callers see a RuntimeException
            // whose cause is the original exception.
            throw new RuntimeException(exc);
        } finally {
            // The end message is sent on both success and failure.
            notifyObservers("подписване : край ");
        }
    }

    /**
     * Replaces the random default, so a caller's own id appears in this run's log lines.
     */
    public void setJournalId(UUID journalId) {
        this.journalId = journalId;
    }

    public void setInput(File input) {
        this.input = input;
    }

    public void setOutput(File output) {
        this.output = output;
    }

    public void setOutputCharset(Charset outputCharset) {
        this.outputCharset = outputCharset;
    }

    public void setCertificate(CertificateBean certificate) {
        this.certificate = certificate;
    }

}
