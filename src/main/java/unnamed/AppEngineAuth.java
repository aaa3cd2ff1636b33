/*
 * Obtains a service token through a two-step HTTPS login that starts from a Google account on the
 * device. fetchGoogleToken gets an "ah" token from AccountManager. requestAcsidCookie sends that
 * token to /_ah/login and reads an ACSID cookie from the reply. requestServiceToken sends the
 * cookie to /authcreate and takes the response body's first line as the token. fetchServiceToken
 * runs the whole chain. Each network step opens its own TLS socket, sends a raw HTTP/1.0 request
 * and reads until the server closes, and a missing token or cookie ends in a RuntimeException.
 */
package unnamed;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public class AppEngineAuth {
    /**
     * Opens a TLS socket to port 443 and finishes the handshake before checking the certificate's
     * host against host with the platform's default hostname verifier, since an SSLSocket from the
     * default factory does no hostname check itself; on a mismatch the socket is closed before
     * SSLPeerUnverifiedException is thrown.
     */
    private static Socket openSocket(String host) throws IOException {
        SSLSocket socket = (SSLSocket) SSLSocketFactory.getDefault().createSocket(host, 443);
        socket.startHandshake();
        if (!HttpsURLConnection.getDefaultHostnameVerifier().verify(host, socket.getSession())) {
            socket.close();
            throw new SSLPeerUnverifiedException("Hostname mismatch: " + host);
        }
        return socket;
    }
    /**
     * Linear scan of accounts of type com.google for an exact, case-sensitive name match; returns
     * the first match, or null when none matches, including when the device has no such accounts.
     */
    public static Account findGoogleAccount(AccountManager accountManager, String googleId) {
        Account[] accountsByType = accountManager.getAccountsByType("com.google");
        for (int i = 0; i < accountsByType.length; i++) {
            if (accountsByType[i].name.equals(googleId)) {
                return accountsByType[i];
            }
        }
        return null;
    }

    public static Account findGoogleAccount(Context context, String googleId) {
        return findGoogleAccount(AccountManager.get(context), googleId);
    }

    public static String fetchServiceToken(Activity activity, String googleId) throws AuthenticatorException, OperationCanceledException, IOException {
        // The ACSID has to come first because the /authcreate request carries it as its cookie;
        // exceptions from either step propagate unchanged.
        return requestServiceToken(activity, googleId, fetchAcsid(activity, googleId));
    }

    public static String fetchAcsid(Activity activity, String googleId) throws AuthenticatorException, OperationCanceledException, IOException {
        String acsid = null;
        // Two attempts: the first uses the cached Google token, the second passes retry=true so
        // fetchGoogleToken invalidates that token and asks for a new one, covering a stale token
        // for which the login sends back no ACSID.
        for (int i = 0; i < 2; i++) {
            String googleToken = fetchGoogleToken(activity, googleId, i > 0);
            acsid = requestAcsidCookie(activity, googleId, googleToken);
            if (acsid != null) {
                break;
            }
            System.out.println("InvToken:<redacted>");
        }
        // requestAcsidCookie returns null only when no cookie was found, so both attempts failed
        // and the chain stops here.
        if (acsid == null) {
            throw new RuntimeException("ACSID Not Found");
        }
        System.out.println("acsid=<redacted>");
        return acsid;
    }

    /**
     * Sends a HEAD request carrying the Google token in the auth query parameter and scans every
     * response header for a Set-Cookie with ACSID; up to three connections are tried, each read to
     * end of stream because an HTTP/1.0 server closes after the response.
     */
    public static String requestAcsidCookie(Activity activity, String googleId, String googleToken) throws IOException {
        String acsid = null;
        int count = 0;
        while (count < 3) {
            Socket socket = openSocket("auth-server.example");
            try {
            OutputStream out = socket.getOutputStream();
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(socket.getInputStream()));
            out.write(String.format("HEAD /_ah/login?continue=/authcreate&auth=%s HTTP/1.0\r\nHost: %s\r\nAccept: */*\r\n\r\n", new Object[]{googleToken, "auth-server.example"}).getBytes());
            out.flush();
            while (true) {
                String readLine = bufferedReader.readLine();
                if (readLine == null) {
                    break;
                }
                if (readLine.startsWith("Set-Cookie:")) {
                    // The lazy (.+?) stops at the first semicolon or line end, so "Set-Cookie:
                    // ACSID=abc; Path=/" yields abc; a later matching header overwrites an earlier
                    // one, and the group cannot be empty.
                    Matcher matcher = Pattern.compile("ACSID=(.+?)(;|$)").matcher(readLine);
                    if (matcher.find()) {
                        acsid = matcher.group(1);
                    }
                }
            }
            } finally {
                // Closing in finally releases the socket even when a read throws, before the
                // IOException leaves the method.
                socket.close();
            }
            if (acsid != null && acsid.length() > 0) {
                return acsid;
            }
            count++;
        }
        return acsid;
    }

    public static String fetchGoogleToken(Activity activity, String googleId, boolean retry) throws AuthenticatorException, OperationCanceledException, IOException {
        AccountManager accountManager = AccountManager.get(activity);
        Account account = findGoogleAccount(accountManager, googleId);
        if (account == null) {
            throw new RuntimeException("NoSuchGoogleId:" + null);
        }
        String googleToken = null;
        boolean hadIntent = false;
        // With retry the loop runs twice, and the second pass first invalidates the token from the
        // first pass so AccountManager has to issue a new one instead of returning its cached
        // copy.
        for (int i = 0; i < (retry ? 2 : 1); i++) {
            if (i > 0) {
                accountManager.invalidateAuthToken(account.type, googleToken);
            }
            // getResult blocks until AccountManager answers.
            Bundle result = (Bundle) accountManager.getAuthToken(account, "ah", false, null, null).getResult();
            // An intent in the reply means the user must first grant access; the intent is
            // launched, and the token is polled for afterwards.
            if (result.containsKey("intent")) {
                Intent intent = (Intent) result.getParcelable("intent");
                googleToken = result.getString("authtoken");
                hadIntent = intent != null;
                accountManager.invalidateAuthToken(account.type, googleToken);
                intent.setFlags(intent.getFlags() & -268435457);
                activity.startActivityForResult(intent, 0);
                AndroidDojaSystem.waitForFocus(activity);
                // Poll until the user has granted access.
                for (int attempt = 0; attempt < 20; attempt++) {
                    // Up to 20 polls 200 ms apart, about 4 seconds in all: a reply that still
                    // holds an intent ends the polling, a non-empty token is kept, and an empty
                    // one is invalidated before the next try.
                    Bundle pollResult = (Bundle) accountManager.getAuthToken(account, "ah", false, null, null).getResult();
                    if (pollResult.containsKey("intent")) {
                        break;
                    }
                    String token = pollResult.getString("authtoken");
                    if (token != null && token.length() > 0) {
                        googleToken = token;
                        break;
                    }
                    googleToken = token;
                    accountManager.invalidateAuthToken(account.type, googleToken);
                    try {
                        Thread.sleep(200L);
                    } catch (InterruptedException e) {
                    }
                }
            } else {
                googleToken = result.getString("authtoken");
            }
        }
        if (googleToken == null || googleToken.length() == 0) {
            // hadIntent tells whether the last reply that asked for a grant carried a non-null
            // intent.
            throw new RuntimeException("GoogleToken Not Found(" + hadIntent + ")");
        }
        System.out.println("googleToken=<redacted>");
        return googleToken;
    }

    /**
     * Sends GET /authcreate with the ACSID cookie and, only after a 200 status line, takes the
     * line right after the blank line that ends the headers as the token; up to three connections
     * are tried until a non-empty token is read.
     */
    public static String requestServiceToken(Activity activity, String googleId, String acsid) throws IOException {
        String serviceToken = "";
        for (int i = 0; i < 3; i++) {
            Socket socket = openSocket("auth-server.example");
            try {
            OutputStream out = socket.getOutputStream();
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(socket.getInputStream()));
            out.write(String.format("GET /authcreate HTTP/1.0\r\nHost: %s\r\nAccept: */*\r\nCookie: ACSID=%s\r\n\r\n", new Object[]{"auth-server.example", acsid}).getBytes());
            out.flush();
            String statusLine = bufferedReader.readLine();
            // Pattern.matches must cover the whole line: "HTTP/1.0 200 OK" passes, while "HTTP/1.1
            // 200" with nothing after the code fails, because \s+ needs a space after 200.
            if (statusLine != null && Pattern.matches("HTTP/\\S+\\s+200\\s+.*", statusLine)) {
                while (true) {
                    String readLine = bufferedReader.readLine();
                    if (readLine == null) {
                        break;
                    }
                    // The token is the line following the blank header separator.
                    if (readLine.length() == 0) {
                        // This readLine returns null when the body is empty, which leaves
                        // serviceToken null, so the checks below treat it as missing.
                        serviceToken = bufferedReader.readLine();
                    }
                }
            }
            } finally {
                socket.close();
            }
            if (serviceToken != null && serviceToken.length() > 0) {
                break;
            }
        }
        if (serviceToken == null || serviceToken.length() == 0) {
            throw new RuntimeException("StudioToken Not Found");
        }
        System.out.println("StudioToken=<redacted>");
        return serviceToken;
    }
}
