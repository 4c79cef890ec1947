package com.rallenia.mphunzitsiwanga.Network;

/**
 * Points the app's server addresses at another server when the Java system property
 * {@code mphunzitsiwanga.server} is set (for example {@code http://127.0.0.1:8080}):
 * {@code https://backend.example/api/x} becomes {@code http://127.0.0.1:8080/backend.example/api/x}.
 * Unset, every address stays as written. The property is read on each call.
 */
public final class ServerAddress {

    /** Name of the system property that holds the server's base address. */
    public static final String PROPERTY = "mphunzitsiwanga.server";

    private static final String SCHEME = "https://";

    private ServerAddress() {}

    public static String of(String url) {
        String server = System.getProperty(PROPERTY);
        if (server == null || server.isEmpty() || url == null || !url.startsWith(SCHEME)) {
            return url;
        }
        String rest = url.substring(SCHEME.length());
        int end = rest.length();
        for (char c : new char[] {'/', '?', '#'}) {
            int i = rest.indexOf(c);
            if (i >= 0 && i < end) end = i;
        }
        String host = rest.substring(0, end);
        if (!host.endsWith(".example")) {
            return url;
        }
        while (server.endsWith("/")) {
            server = server.substring(0, server.length() - 1);
        }
        return server + "/" + rest;
    }
}
