/*
 * Builds test key material at run time. It makes one RSA key pair shared by every certificate,
 * self-signed certificates, key store files that hold that key under several aliases, and a
 * SoftHSM2 token prepared once per JVM. token rewrites the SoftHSM2 configuration, sets up a fresh
 * token with the softhsm2-util command, links the driver name to the SoftHSM2 library and stores
 * the card key on the token.
 */
package com.brabebex.sign.file;

import java.io.File;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.Provider;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/**
 * Test helper: keys, self-signed certificates and key stores made at test time, and a SoftHSM2
 * token standing in for the smart card.
 */
public class TestKeys {

    /**
     * Every certificate and store entry made here shares this one key pair, so any signature made
     * with it can be checked with its public half.
     */
    public static final KeyPair KEYS = keyPair();
    public static final char[] PIN = "1234".toCharArray();
    public static final X509Certificate CARD_CERTIFICATE = certificate("CN=Card Holder, O=Test");
    /** The link in the folder that the surefire variable Path names. */
    public static final File DRIVER = new File("target/drivers/softhsm2.dll").getAbsoluteFile();
    /**
     * Slot of the prepared token; it stays null until token first succeeds.
     */
    private static Long slot;

    static KeyPair keyPair() {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            return generator.generateKeyPair();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Self-signed: the subject and issuer are the same name. The nanoTime serial keeps
     * certificates distinct, and starting one minute back lets a certificate be used at once
     * despite small clock differences; it is valid for one day.
     */
    public static X509Certificate certificate(String subject) {
        try {
            X500Name name = new X500Name(subject);
            return new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(name,
                    BigInteger.valueOf(System.nanoTime()), new Date(System.currentTimeMillis() - 60_000),
                    new Date(System.currentTimeMillis() + 86_400_000L), name, KEYS.getPublic())
                    .build(new JcaContentSignerBuilder("SHA256withRSA").build(KEYS.getPrivate())));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** A key store whose key entries, one an alias, have the common name of their alias. */
    public static File keyStore(Path dir, String type, char[] password, String... aliases) throws Exception {
        KeyStore ks = KeyStore.getInstance(type);
        ks.load(null, null);
        for (String alias : aliases) {
            // The store password also protects each key entry.
            ks.setKeyEntry(alias, KEYS.getPrivate(), password, new Certificate[]{certificate("CN=" + alias)});
        }
        // The file name depends only on the type, so a later call with the same type in the same
        // folder overwrites the earlier store.
        File file = dir.resolve("store." + type.toLowerCase()).toFile();
        try (FileOutputStream fos = new FileOutputStream(file)) {
            ks.store(fos, password);
        }
        return file;
    }

    /**
     * Makes a token under target/softhsm2 (SOFTHSM2_CONF), links softhsm2.dll to the SoftHSM2
     * library and puts the key with CARD_CERTIFICATE on the token; returns its slot.
     */
    public static synchronized long token() throws Exception {
        // Later calls reuse the first token; the method is synchronized, so concurrent callers do
        // not set it up twice.
        if (slot != null) {
            return slot;
        }
        // SOFTHSM2_CONF must be set; its folder holds the configuration and the token directory.
        Path home = Paths.get(System.getenv("SOFTHSM2_CONF")).getParent();
        Path tokens = home.resolve("tokens");
        if (Files.exists(tokens)) {
            // Reverse path order deletes children before their folders, so each folder is empty
            // when its turn comes; this clears the tokens left by an earlier run.
            Files.walk(tokens).sorted((a, b) -> b.compareTo(a)).forEach(p -> p.toFile().delete());
        }
        Files.createDirectories(tokens);
        Files.write(home.resolve("softhsm2.conf"), ("directories.tokendir = " + tokens + "\nobjectstore.backend = file\n").getBytes(StandardCharsets.UTF_8));
        // --free takes the first free slot. SoftHSM2 then gives the token a new slot number, which
        // the regex reads from the combined output.
        Process init = new ProcessBuilder("softhsm2-util", "--init-token", "--free", "--label", "test", "--pin", new String(PIN), "--so-pin", "5678")
                .redirectErrorStream(true).start();
        String out = new String(init.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        Matcher matcher = Pattern.compile("reassigned to slot (\\d+)").matcher(out);
        // A non-zero exit or a missing slot message fails the setup, reporting the tool's output.
        if (init.waitFor() != 0 || !matcher.find()) {
            throw new IllegalStateException("softhsm2-util : " + out);
        }
        Files.createDirectories(DRIVER.toPath().getParent());
        Files.deleteIfExists(DRIVER.toPath());
        // The symbolic link gives the Linux library the name of a Windows driver, so the program's
        // driver search finds it.
        Files.createSymbolicLink(DRIVER.toPath(), Paths.get("/usr/lib/softhsm/libsofthsm2.so"));

        // The leading "--" tells SunPKCS11 that the argument is configuration text, not a file
        // name.
        Provider provider = Security.getProvider("SunPKCS11").configure(
                "--name = setup\nlibrary = " + DRIVER + "\nslot = " + matcher.group(1));
        KeyStore ks = KeyStore.getInstance("PKCS11", provider);
        ks.load(null, PIN);
        // No entry password is given; the token login done by load covers the key.
        ks.setKeyEntry("card", KEYS.getPrivate(), null, new Certificate[]{CARD_CERTIFICATE});
        ((java.security.AuthProvider) provider).logout();
        slot = Long.valueOf(matcher.group(1));
        return slot;
    }
}
