/*
 * Parses an authentication challenge header and builds Authorization header lines from the user
 * and password held in an RTSPUrl. The constructor detects the Basic and Digest schemes, and for
 * Digest it parses the challenge's key=value parameters into digestAuth. setUrl must be called
 * before encodeBasic or encodeDigest, both of which read the credentials from url. encodeDigest
 * increments ncDigest on every call, and the count persists across calls on the same instance.
 */
package com.lanvirel.sfx100;

import android.util.Base64;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Pattern;

class Auth {

    private int ncDigest;
    private RTSPUrl url;
    private String authHeader;
    private boolean isBasic;
    private boolean isDigest;
    private Map<String, String> digestAuth;

    public Auth(String header) {
        authHeader = header;
        // A header wrapped in backslashes loses exactly one backslash at each end.
        if(authHeader.startsWith("\\") && authHeader.endsWith("\\"))
                       authHeader = authHeader.substring(1, authHeader.length() -1);
        // The \b word boundaries stop a word such as Basically from counting as the Basic scheme.
        isBasic = Pattern.compile("\\bBasic\\b").matcher(authHeader).find();
        isDigest = Pattern.compile("\\bDigest\\b").matcher(authHeader).find();
        // Digest wins when both schemes appear; only the Digest challenge is kept, whichever
        // scheme comes first.
        if (isDigest)
        {
            // If Basic Authentication present, Drop Basic Authentication since Digest will be used
            int posDigest = authHeader.indexOf("Digest");
            int posBasic = authHeader.indexOf("Basic");
            // For "Basic realm=a, Digest realm=b" the text from Digest onward is kept, and for
            // "Digest realm=b, Basic realm=a" it is cut just before Basic.
            if (posBasic != -1 && posBasic < posDigest)
                authHeader = authHeader.substring(posDigest);
            else if (posBasic != -1)
                authHeader = authHeader.substring(0, posBasic);
            digestAuth = generateDigestDictionary();
        }
    }

    private Map generateDigestDictionary() {
        // Seven characters is the length of "Digest " including its space, so a shorter header
        // gives an empty map.
        if (authHeader.length() < 7)
            return new HashMap<String, String>();
        String[] digestParams = authHeader.substring(7).split(",");
        Map<String, String> dict = new HashMap<>();
        for (int i = 0; i < digestParams.length; i++) {
            // This regex strips leading whitespace and every double quote, so ' realm="x"' becomes
            // realm=x; a part that splits into anything other than two pieces on = is skipped.
            String removePostPrependedSpaces = "(?:^\\s+)|(?:\"+)";
            String[] temp = digestParams[i].replaceAll(removePostPrependedSpaces, "").split("=");
            if (temp.length == 2)
                dict.put(temp[0], temp[1]);
        }
        return dict;
    }


    private String md5Hash(String textStr) {
        MessageDigest sMessageDigest;
        try {
            sMessageDigest = MessageDigest.getInstance("MD5");
            sMessageDigest.update(textStr.getBytes());
            byte[] md5Hash = sMessageDigest.digest();
            BigInteger bigInt = new BigInteger(1, md5Hash);

            // %032x left-pads with zeros, so the hex digest stays 32 characters even when its
            // leading bytes are zero, and signum 1 keeps the BigInteger non-negative.
            return String.format("%032x", bigInt);

        } catch (NoSuchAlgorithmException e) {
            return null;
        }
    }

    /**
     * This encodes the username and password
     * @return return a Basic Authorization string
     */
    public String encodeBasic() {

        String toBeHashed = String.format("%s:%s", url.getUser(), url.getPass());

        // NO_WRAP keeps the Base64 text on one line so the header is not split.
        String encodeString = Base64.encodeToString(toBeHashed.getBytes(), Base64.NO_WRAP);

        return String.format("Authorization: Basic %s", encodeString);
    }

    public String encodeDigest(Map<String, String> formats) {
        //md5UsernameRealmPass = md5(username:realm:password)
        //md5Request = md5(METHOD:uri)
        //md5Total = md5(md5UsernameRealmPass:nonce:nc:cnonce:qop:md5Request)"

        // Increment nc for every request
        ncDigest = ncDigest + 1;

        // qop may contain alternative values, check if auth is included.  If so, set flag.
        boolean qopAuth = false;
        // digestAuth must already hold a parsed Digest challenge. A qop of "auth" or
        // "auth-int,auth" sets qopAuth, while "auth-int" alone does not.
        if (digestAuth.get("qop") != null)
        qopAuth = digestAuth.get("qop").endsWith("auth");


        // A fresh cnonce is built on every call as the 32-hex-character MD5 of a random UUID.
        String cnonce = md5Hash(UUID.randomUUID().toString());

        //local vars to enhance readability
        String user = url.getUser();
        String realm = digestAuth.get("realm");
        String password = url.getPass();
        String nonce = digestAuth.get("nonce");
        String uri = formats.get("uri");
        String method = formats.get("method");
        String qop = digestAuth.get("qop");

        String userRealmPassword = String.format("%s:%s:%s", user, realm, password);
        String md5UsernameRealmPass = md5Hash(userRealmPassword);



        String md5request = md5Hash(String.format("%s:%s", method, uri));

        String inputHashComponent;

        // With qop, the final hash covers nonce, nc, cnonce and qop; otherwise it covers only the
        // credentials hash, nonce and request hash. nc is formatted with %d, so the first call
        // uses 1 rather than a padded hex count.
        String qopFormat = (qopAuth) ? "%s:%s:%d:%s:%s:%s" : "%s:%s:%s";

        // The qop placed in the hash and in the header is the challenge's whole qop string.
        inputHashComponent = (qopAuth) ? String.format(qopFormat, md5UsernameRealmPass, nonce, ncDigest, cnonce, qop, md5request)
                                       : String.format(qopFormat, md5UsernameRealmPass, nonce, md5request);

        String md5Digest = md5Hash(inputHashComponent);

        String authFormat;

        // nc is written into the header even when the challenge carries no qop.
        String basicFormat = "Authorization: Digest username=\"%s\", realm=\"%s\", nonce=\"%s\", uri=\"%s\", nc=\"%d\", ";

        String qopFormating = (qopAuth) ? "qop=\"%s\", cnonce=\"%s\", response=\"%s\"" : "response=\"%s\"";

        authFormat = basicFormat + qopFormating;

        authFormat = (qopAuth) ? String.format(authFormat, user, realm, nonce, uri, ncDigest, qop, cnonce, md5Digest)
                               : String.format(authFormat, user, realm, nonce, uri, ncDigest, md5Digest);

        return authFormat;
    }


    public String getAuthHeader() {
        return authHeader;
    }

    public Map getDigestAuth() {
        return digestAuth;
    }

    public int getNcDigest() {
        return ncDigest;
    }

    public RTSPUrl getUrl() {
        return url;
    }

    public boolean isBasic() {
        return isBasic;
    }

    public boolean isDigest() {
        return isDigest;
    }

    public void setAuthHeader(String authHeader) {
        this.authHeader = authHeader;
    }

    public void setBasic(boolean basic) {
        isBasic = basic;
    }

    public void setDigest(boolean digest) {
        isDigest = digest;
    }

    public void setDigestAuth(Map digestAuth) {
        this.digestAuth = digestAuth;
    }

    public void setNcDigest(int ncDigest) {
        this.ncDigest = ncDigest;
    }

    public void setUrl(RTSPUrl url) {
        this.url = url;
    }
}
