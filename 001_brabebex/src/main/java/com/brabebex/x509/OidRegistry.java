/*
 * Keeps a two-way, case-sensitive lookup between dotted object identifiers and attribute names,
 * preloaded when the class loads with the X.500 attribute types under 2.5.4. register writes to
 * both static maps. Each oid maps to a sorted set of every name ever given to it, while each name
 * maps to the first oid it was registered with. getNames and getOid read those maps directly and
 * return null for anything unknown. The maps are static, so a registration made at runtime is seen
 * by every later caller.
 */
package com.brabebex.x509;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public class OidRegistry {

    private static final Map<String, Set<String>> OIDS = new HashMap<>();
    /**
     * Reverse index from name to oid; a name keeps the oid it was first registered under.
     */
    private static final Map<String, String> NAMES = new HashMap<>();

    static {
        register("2.5.4.0", "objectClass");
        register("2.5.4.1", "aliasedEntryName");
        register("2.5.4.2", "knowledgeInformation");
        register("2.5.4.3", "commonName", "CN");
        register("2.5.4.4", "surname");
        register("2.5.4.5", "serialNumber");
        register("2.5.4.6", "countryName", "C");
        register("2.5.4.7", "localityName", "locality", "L");
        register("2.5.4.8", "stateOrProvinceName", "ST");
        register("2.5.4.9", "streetAddress", "STREET");
        register("2.5.4.10", "organizationName", "O");
        register("2.5.4.11", "organizationUnitName", "organizationalUnitName", "OU");
        register("2.5.4.12", "title");
        register("2.5.4.13", "description");
        register("2.5.4.14", "searchGuide");
        register("2.5.4.15", "businessCategory");
        register("2.5.4.16", "postalAddress");
        register("2.5.4.17", "postalCode");
        register("2.5.4.18", "postOfficeBox");
        register("2.5.4.19", "physicalDeliveryOfficeName");
        register("2.5.4.20", "telephoneNumber");
        register("2.5.4.21", "telexNumber");
        register("2.5.4.22", "teletexTerminalIdentifier");
        register("2.5.4.23", "facsimileTelephoneNumber");
        register("2.5.4.24", "x121Address");
        register("2.5.4.25", "internationalISDNNumber");
        register("2.5.4.26", "registeredAddress");
        register("2.5.4.27", "destinationIndicator");
        register("2.5.4.28", "preferredDeliveryMethod");
        register("2.5.4.29", "presentationAddress");
        register("2.5.4.30", "supportedApplicationContext");
        register("2.5.4.31", "member");
        register("2.5.4.32", "owner");
        register("2.5.4.33", "roleOccupant");
        register("2.5.4.34", "seeAlso");
        register("2.5.4.35", "userPassword");
        register("2.5.4.36", "userCertificate");
        register("2.5.4.37", "cACertificate");
        register("2.5.4.38", "authorityRevocationList");
        register("2.5.4.39", "certificateRevocationList");
        register("2.5.4.40", "crossCertificatePair");
        register("2.5.4.41", "name");
        register("2.5.4.42", "givenName");
        register("2.5.4.43", "initials");
        register("2.5.4.44", "generationQualifier");
        register("2.5.4.45", "uniqueIdentifier");
        register("2.5.4.46", "dnQualifier");
        register("2.5.4.47", "enhancedSearchGuide");
        register("2.5.4.48", "protocolInformation");
        register("2.5.4.49", "distinguishedName");
        register("2.5.4.50", "uniqueMember");
        register("2.5.4.51", "houseIdentifier");
        register("2.5.4.52", "supportedAlgorithms");
        register("2.5.4.53", "deltaRevocationList");
        register("2.5.4.54", "dmdName");
        register("2.5.4.55", "clearance");
        register("2.5.4.56", "defaultDirQop");
        register("2.5.4.57", "attributeIntegrityInfo");
        register("2.5.4.58", "attributeCertificate");
        register("2.5.4.59", "attributeCertificateRevocationList");
        register("2.5.4.60", "confKeyInfo");
        register("2.5.4.61", "aACertificate");
        register("2.5.4.62", "attributeDescriptorCertificate");
        register("2.5.4.63", "attributeAuthorityRevocationList");
        register("2.5.4.64", "family-information");
        register("2.5.4.65", "pseudonym");
        register("2.5.4.66", "communicationsService");
        register("2.5.4.67", "communicationsNetwork");
        register("2.5.4.68", "certificationPracticeStmt");
        register("2.5.4.69", "certificatePolicy");
        register("2.5.4.70", "pkiPath");
        register("2.5.4.71", "privPolicy");
        register("2.5.4.72", "role");
        register("2.5.4.73", "delegationPath");
        register("2.5.4.74", "protPrivPolicy");
        register("2.5.4.75", "xMLPrivilegeInfo");
        register("2.5.4.76", "xmlPrivPolicy");
        register("2.5.4.77", "uuidpair");
        register("2.5.4.78", "tagOid");
        register("2.5.4.79", "uiiFormat");
        register("2.5.4.80", "uiiInUrh");
        register("2.5.4.81", "contentUrl");
        register("2.5.4.82", "permission");
        register("2.5.4.83", "uri");
        register("2.5.4.84", "pwdAttribute");
        register("2.5.4.85", "userPwd");
        register("2.5.4.86", "urn");
        register("2.5.4.87", "url");
        register("2.5.4.88", "utmCoordinates");
        register("2.5.4.89", "urnC");
        register("2.5.4.90", "uii");
        register("2.5.4.91", "epc");
        register("2.5.4.92", "tagAfi");
        register("2.5.4.93", "epcFormat");
        register("2.5.4.94", "epcInUrn");
        register("2.5.4.95", "ldapUrl");
        register("2.5.4.96", "tagLocation");
        register("2.5.4.97", "organizationIdentifier");

    }

    /**
     * registers an OID with its names
     *
     * @param oid oid to register
     * @param names name are case-sensitive!
     */
    public static void register(String oid, String... names) {
        // Repeated calls for the same oid merge into its existing set instead of replacing it;
        // duplicate names collapse because it is a set, and a call with no names still leaves an
        // empty set, so getNames then gives an empty set rather than null.
        Set<String> tmp = OIDS.get(oid);
        if (tmp == null) {
            tmp = new TreeSet<>();
            OIDS.put(oid, tmp);
        }

        tmp.addAll(Arrays.asList(names));

        for (String name : names) {
            if (!NAMES.containsKey(name)) {
                NAMES.put(name, oid);
            }
        }

    }

    /**
     * lookup by oid, name are case-sensitive!
     *
     * @param oid oids
     * @return set of names
     */
    public static Set<String> getNames(String oid) {
        // Returns the set held by the registry, so later register calls for this oid show up in
        // it; an oid never registered gives null.
        return OIDS.get(oid);
    }

    /**
     * lookup by name, name are case-sensitive!
     *
     * @param name name
     * @return found oid or null
     */
    public static String getOid(String name) {
        return NAMES.get(name);
    }

}
