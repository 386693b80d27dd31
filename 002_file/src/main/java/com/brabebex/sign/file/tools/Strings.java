/*
 * Shortens long text for display by keeping both ends around a marker.
 */
package com.brabebex.sign.file.tools;

public class Strings {
    public static String shorten(String string,int length){
        String result = string;
        if ((string==null)||(string.length()<=length)) return result;
        else {
            // Keeps length/2 chars from each end, so 73 chars with length 18 give 9+"[...]"+9 = 23
            // chars; odd lengths lose one.
            String prefix = string.substring(0,length/2);
            String sufix = string.substring(string.length()-(length/2));
            result= prefix+"[...]"+sufix;
        }
        return result;
    }
    public static void main(String... args) throws Exception{
        System.out.println(
        shorten("system-property : deployment.security.use.user.home.java.policy = \"false\"",18));
    }
}
