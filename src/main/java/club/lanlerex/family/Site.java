/*
 * Classifies and normalizes URL strings: whether a link is on the app's own origin, on any HTTPS
 * host, or on one fixed QR host, plus extraction of canonical chat links and handoff codes. Every
 * check goes through parse, which turns null or malformed input into null, so the predicates
 * return false or an empty result instead of throwing. trusted is the shared origin test that
 * chatLink, materialsPage and handoffCodeFromLink build on.
 */
package club.lanlerex.family;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Locale;
import java.util.regex.Pattern;

final class Site {
    static final String ORIGIN = "https://family-app.example";
    static final String STUDIO = ORIGIN + "/studio";
    /**
     * A whole path of /chat/ followed by a UUID-shaped 8-4-4-4-12 hex id, with an optional
     * trailing slash and nothing else.
     */
    private static final Pattern CHAT = Pattern.compile(
            "/chat/[a-fA-F0-9]{8}(?:-[a-fA-F0-9]{4}){3}-[a-fA-F0-9]{12}/?");
    /**
     * Six to eight characters from digits and uppercase letters except I, L, O and U. Callers
     * uppercase first, so lowercase input still matches.
     */
    private static final Pattern HANDOFF =
            Pattern.compile("[0-9A-HJKMNP-TV-Z]{6,8}");

    private Site() {}

    private static URI parse(String value) {
        if (value == null) return null;
        try { return new URI(value); }
        catch (URISyntaxException ignored) {
            return null;
        }
    }

    /**
     * Requires https, the fixed host (matched case-insensitively), no user info, and either no
     * port or an explicit 443.
     */
    private static boolean trusted(URI uri) {
        return uri != null && "https".equalsIgnoreCase(uri.getScheme()) &&
                "family-app.example".equalsIgnoreCase(uri.getHost()) &&
                uri.getRawUserInfo() == null &&
                (uri.getPort() == -1 || uri.getPort() == 443);
    }

    static boolean internal(String value) {
        return trusted(parse(value));
    }

    /**
     * Accepts any host and any port, including the app's own origin.
     */
    static boolean externalHttps(String value) {
        URI uri = parse(value);
        return uri != null && "https".equalsIgnoreCase(uri.getScheme()) &&
                uri.getHost() != null && uri.getRawUserInfo() == null;
    }

    /**
     * Unlike trusted, an explicit port is rejected even if it is 443. The path must be one segment
     * of letters, digits, underscores or hyphens.
     */
    static boolean alipayQr(String value) {
        URI uri = parse(value);
        return uri != null && "https".equalsIgnoreCase(uri.getScheme()) &&
                "qr.alipay.com".equalsIgnoreCase(uri.getHost()) &&
                uri.getRawUserInfo() == null && uri.getPort() == -1 &&
                uri.getRawQuery() == null && uri.getRawFragment() == null &&
                uri.getRawPath().matches("/[A-Za-z0-9_-]+");
    }

    static String chatLink(String value) {
        URI uri = parse(value == null ? null : value.trim());
        if (!trusted(uri) || uri.getRawPath() == null ||
                !CHAT.matcher(uri.getRawPath()).matches() ||
                uri.getRawQuery() != null || uri.getRawFragment() != null) {
            return null;
        }
        String path = uri.getRawPath().toLowerCase(Locale.ROOT)
                .replaceFirst("/$", "");
        return ORIGIN + path;
    }

    static boolean materialsPage(String value) {
        URI uri = parse(value);
        return trusted(uri) && ("/studio".equals(uri.getRawPath()) ||
                "/studio/".equals(uri.getRawPath()));
    }

    static boolean inputPage(String value) {
        return materialsPage(value) || chatLink(value) != null;
    }

    static String handoffCode(String value) {
        // A null value becomes "", which fails the pattern, so the result is "" as well.
        String code = value == null ? "" : value.trim().toUpperCase(Locale.ROOT);
        return HANDOFF.matcher(code).matches() ? code : "";
    }

    /**
     * The code must sit in the fragment as handoff=CODE, with no query. For example,
     * .../handoff#handoff=ab12cd gives AB12CD, while .../handoff?x=1#handoff=ab12cd gives "".
     */
    static String handoffCodeFromLink(String value) {
        URI uri = parse(value);
        if (!trusted(uri) || !"/handoff".equals(uri.getRawPath()) ||
                uri.getRawQuery() != null) {
            return "";
        }
        String raw = uri.getRawFragment();
        return raw != null && raw.startsWith("handoff=") ?
                handoffCode(raw.substring("handoff=".length())) : "";
    }
}
