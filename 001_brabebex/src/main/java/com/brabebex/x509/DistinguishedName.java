/*
 * Holds name attributes as a map from a key (an attribute OID, or a readable alias) to a list of
 * values, filled through Asn1Toolkit from encoded X.500 names or from a certificate's
 * subjectAltName directory names. The filling methods merge into existing lists rather than
 * replacing them.
 */
package com.brabebex.x509;

import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DistinguishedName {
    
    protected Map<String,List<String>> fields=new HashMap<>();

    public Set<String> getFields() {
        return fields.keySet();
    }
    public List<String> get(String field,List<String> ifnull){
        List<String> result=fields.get(field);
        return ((result==null)?ifnull:result);
    }
    public List<String> get(String field){
        // A missing field yields an immutable empty list, so callers must not add to the result.
        return get(field,Collections.emptyList());
    }
    public List<String> set(String field,List<String> value){
        // A null value removes the field; either way the previous list, or null, is returned.
        if(value==null) return fields.remove(field);
        else return fields.put(field, value);
    }
    public void add(String field,String value){
        List<String> result=fields.get(field);
        if(result==null){
            result=new ArrayList<>();
            fields.put(field, result);
        }
        result.add(value);
    }
    public void addAll(String field,List<String> values){
        List<String> result=fields.get(field);
        if(result==null){
            result=new ArrayList<>();
            fields.put(field, result);
        }
        result.addAll(values);  
    }
    
    @Override
    public String toString(){
        StringBuilder sb=new StringBuilder();
        sb.append("DN{");
        String delim=" ";
        ArrayList<String> temp=new ArrayList<>(fields.keySet());
        Collections.sort(temp);
        for(String field:temp){
            sb.append(delim).append(field).append(" = ").append(fields.get(field));
            delim=", ";
        }
        sb.append("}");
        return sb.toString();
    }
    
    // also store each known OID's values under its readable name
    public void commonOids(Map<String,String> oid2name){
        for(String oid:oid2name.keySet()){
            if(fields.containsKey(oid)){
                // The alias shares the same list object as the OID key, so later additions under
                // either key show under both.
                fields.put(oid2name.get(oid), fields.get(oid));
            }
        }
    }
    public void x500Name(byte[] bytes){
        Asn1Toolkit.x500name(bytes, fields);
    }
    public void x509SAN(X509Certificate x509Certificate){
    try {
            Asn1Toolkit.x509SAN(x509Certificate.getEncoded(),fields);
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }
}
