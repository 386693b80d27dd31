package com.brabebex.x509;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.bouncycastle.asn1.ASN1Boolean;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.ASN1String;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.asn1.DERPrintableString;

public class Asn1Toolkit {
    /**
     * Turns a decoded attribute value into text: a BOOLEAN becomes "true" or "false", an INTEGER
     * its decimal digits, and any ASN.1 string type its string content. Any other type, such as an
     * OCTET STRING or a nested SEQUENCE, throws, and the exception propagates out of x509name to
     * its caller.
     */
    protected static String value(Object o){
        Objects.requireNonNull(o, "object is null?!");
        String result=null;
        if(o instanceof ASN1Boolean){
            result=((ASN1Boolean)o).isTrue()+"";
        } else if(o instanceof ASN1Integer){
            result=((ASN1Integer)o).getValue()+"";
        } else if(o instanceof ASN1String){
            result=((ASN1String)o).getString();
        } else if(o instanceof DERPrintableString){
            result=((DERPrintableString)o).getString();
        } else{
            throw new RuntimeException("no impl : "+o.getClass().getName());
        }
        return result;
    }
    
    // read DirectoryName from GeneralName
    protected static void name(byte[] bytes,Map<String,List<String>> result){
        try(ByteArrayInputStream bais=new ByteArrayInputStream(bytes);
            ASN1InputStream asn1Stream=new ASN1InputStream(bais);){
            Object o;
            while ((o=asn1Stream.readObject())!=null) {
                if (o instanceof ASN1Sequence) {
                    ASN1Sequence seq1 = (ASN1Sequence)o;
                    Enumeration seq1Enum=seq1.getObjects();
                    while(seq1Enum.hasMoreElements()){
                        Object seq1Obj=seq1Enum.nextElement();
                        if(seq1Obj instanceof ASN1TaggedObject){
                            if(((ASN1TaggedObject)seq1Obj).getTagNo()==4){
                                ASN1TaggedObject tagged=(ASN1TaggedObject)seq1Obj;
                                Object taggedObj=tagged.getObject();
                                if (taggedObj instanceof ASN1Sequence){
                                    ASN1Sequence nameSequence=(ASN1Sequence) taggedObj;
                                    Asn1Toolkit.x509name(nameSequence,result);
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception ex) {
            throw new RuntimeException("bytes = "+bytes,ex);
        }
    }
    /**
     * Walks the DER layout of a certificate: the Certificate SEQUENCE, then each inner SEQUENCE
     * (tbsCertificate is the one carrying extensions), then the [3] tagged extensions list, then
     * each Extension SEQUENCE. Only subjectAltName is decoded, and its directory names are merged
     * into result under their attribute OIDs. Null arguments throw directly, while parse errors,
     * including an unsupported value type, come back wrapped in a RuntimeException.
     */
    public static void x509SAN(byte[] x509,Map<String,List<String>> result){
        Objects.requireNonNull(x509);
        Objects.requireNonNull(result);
        try(ByteArrayInputStream bais=new ByteArrayInputStream(x509);
            ASN1InputStream bIn = new ASN1InputStream(bais); 
            ){
            ASN1Primitive rootObj;
            while ((rootObj=bIn.readObject())!=null){
                if(rootObj instanceof ASN1Sequence){
                    Enumeration seqEnum=((ASN1Sequence)rootObj).getObjects();
                    while(seqEnum.hasMoreElements()){
                        Object seqItem=seqEnum.nextElement();
                        if(seqItem instanceof ASN1Sequence){
                            Enumeration seq1Enum=((ASN1Sequence)seqItem).getObjects();
                            while(seq1Enum.hasMoreElements()){
                                Object seq1Item=seq1Enum.nextElement();
                                if(seq1Item instanceof ASN1TaggedObject){
                                    // Within tbsCertificate, [0] is the version and [1] and [2]
                                    // are the unique IDs, so tag 3 is the only tag holding
                                    // extensions.
                                    if(((ASN1TaggedObject)seq1Item).getTagNo()==3){
                                        ASN1TaggedObject tagged=(ASN1TaggedObject)seq1Item;
                                        Object taggedObj=tagged.getObject();
                                        if (taggedObj instanceof ASN1Sequence){
                                            Enumeration seq3Enum=((ASN1Sequence)taggedObj).getObjects();
                                            while(seq3Enum.hasMoreElements()){
                                                Object seq3Item=seq3Enum.nextElement();
                                                if (seq3Item instanceof ASN1Sequence){
                                                    Enumeration seq4Enum=((ASN1Sequence)seq3Item).getObjects();
                                                    while(seq4Enum.hasMoreElements()){
                                                        Object oidObj=seq4Enum.nextElement();
                                                        if(oidObj instanceof ASN1ObjectIdentifier){
                                                            if("2.5.29.17".equals(((ASN1ObjectIdentifier)oidObj).getId())){
                                                                Object value=null;
                                                                // The element after the OID is looked at, or the one
                                                                // after the critical flag when the extension carries it,
                                                                // and it is decoded only when it is an OCTET STRING.
                                                                // Any other element in that position means the
                                                                // extension is not read.
                                                                if(seq4Enum.hasMoreElements()){
                                                                    value=seq4Enum.nextElement();
                                                                }
                                                                if((value instanceof ASN1Boolean)&&seq4Enum.hasMoreElements()){
                                                                    value=seq4Enum.nextElement();
                                                                }
                                                                if((value!=null)&&((value instanceof ASN1OctetString))){
                                                                    ASN1OctetString octetString=(ASN1OctetString)value;
                                                                    name(octetString.getOctets(), result);
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception ex) {
            throw new RuntimeException("failed to extract data from x509",ex);
        }
    }
    /**
     * Reads a Name: a SEQUENCE of RDN SETs, each holding SEQUENCEs of an attribute OID followed by
     * its value. Input that is not a SEQUENCE is ignored without error, and so are members that
     * are not SETs or SEQUENCEs.
     */
    public static void x509name(Object x500,Map<String,List<String>> result){
        Objects.requireNonNull(x500);
        Objects.requireNonNull(result);
        if(x500 instanceof ASN1Sequence){
            Enumeration seqEnum=((ASN1Sequence)x500).getObjects();
            while(seqEnum.hasMoreElements()){
                Object seqObj=seqEnum.nextElement();
                if(seqObj instanceof ASN1Set){
                    Enumeration seqSetEnum=((ASN1Set)seqObj).getObjects();
                    while(seqSetEnum.hasMoreElements()){
                        Object seqSetSeqObj=seqSetEnum.nextElement();
                        if(seqSetSeqObj instanceof ASN1Sequence){
                            ASN1Sequence seqSetSeq=(ASN1Sequence)seqSetSeqObj;
                            Enumeration seqSetSeqEnum=seqSetSeq.getObjects();
                            // For each attribute sequence, the last OID seen becomes the key and
                            // every other element is converted by value; an attribute with no OID
                            // stores its values under the key null.
                            String oid=null;
                            List<String> values=new ArrayList<>();
                            while(seqSetSeqEnum.hasMoreElements()){
                                Object temp=seqSetSeqEnum.nextElement();
                                if(temp instanceof ASN1ObjectIdentifier){
                                    oid=(((ASN1ObjectIdentifier)temp).getId());
                                } else{
                                    values.add(value(temp));
                                }
                            }
                            if(result.containsKey(oid)) result.get(oid).addAll(values);
                            else result.put(oid, values);
                        }
                    }
                }
            }
        }
    }
    /**
     * Every top-level object in the bytes is handed to x509name, so several concatenated Names
     * merge into one map, and objects that are not SEQUENCEs are skipped. Decoding errors are
     * wrapped in a RuntimeException.
     */
    public static void x500name(byte[] x500,Map<String,List<String>> result){
        Objects.requireNonNull(x500);
        Objects.requireNonNull(result);
        try(ASN1InputStream bIn = new ASN1InputStream(new ByteArrayInputStream(x500));){
            ASN1Primitive obj;
            while ((obj=bIn.readObject())!=null) {
                Asn1Toolkit.x509name(obj,result);
            }
        } catch (Exception ex) {  
            throw new RuntimeException("failed to extract data from x500",ex);
        } 
    }
}
