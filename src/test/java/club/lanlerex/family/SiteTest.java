package club.lanlerex.family;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The link rules the app's web pages, handoff links, pay codes and chat links rest on. */
public class SiteTest {
    private static final String CHAT = "/chat/abcdef12-3456-7890-abcd-ef1234567890";

    @Test
    public void onlyTheSiteOverHttpsOnItsOwnPortIsTrusted() {
        assertTrue(Site.internal("https://family-app.example/studio"));
        assertTrue(Site.internal("https://family-app.example:443/"));
        assertFalse(Site.internal("http://family-app.example/"));
        assertFalse(Site.internal("https://family-app.example.evil.example/"));
        assertFalse(Site.internal("https://evil.example/family-app.example"));
        assertFalse(Site.internal("https://user@family-app.example/"));
        assertFalse(Site.internal("https://family-app.example:8443/"));
        assertFalse(Site.internal("https://family-app.example/a b"));
        assertFalse(Site.internal(null));
    }

    @Test
    public void externalLinksNeedHttpsAHostAndNoUserInfo() {
        assertTrue(Site.externalHttps("https://pay.example/order?id=1"));
        assertFalse(Site.externalHttps("http://pay.example/"));
        assertFalse(Site.externalHttps("https://me:secret@pay.example/"));
        assertFalse(Site.externalHttps("https:/no-host"));
        assertFalse(Site.externalHttps("javascript:alert(1)"));
    }

    @Test
    public void alipayCodesAreOnePathSegmentOnTheirHost() {
        assertTrue(Site.alipayQr("https://qr.alipay.com/fkx1_2-3"));
        assertFalse(Site.alipayQr("http://qr.alipay.com/fkx1"));
        assertFalse(Site.alipayQr("https://qr.alipay.com.evil.example/fkx1"));
        assertFalse(Site.alipayQr("https://qr.alipay.com:443/fkx1"));
        assertFalse(Site.alipayQr("https://u@qr.alipay.com/fkx1"));
        assertFalse(Site.alipayQr("https://qr.alipay.com/fkx1?to=evil"));
        assertFalse(Site.alipayQr("https://qr.alipay.com/fkx1#x"));
        assertFalse(Site.alipayQr("https://qr.alipay.com/a/b"));
        assertFalse(Site.alipayQr("https://qr.alipay.com/"));
    }

    @Test
    public void chatLinksAreNormalisedAndAnythingElseIsRefused() {
        assertEquals(Site.ORIGIN + CHAT,
                Site.chatLink("  https://family-app.example" + CHAT.toUpperCase().replace("/CHAT/", "/chat/") + "/ "));
        assertEquals(Site.ORIGIN + CHAT, Site.chatLink("https://family-app.example" + CHAT));
        assertNull(Site.chatLink("https://family-app.example" + CHAT + "?x=1"));
        assertNull(Site.chatLink("https://family-app.example" + CHAT + "#top"));
        assertNull(Site.chatLink("https://family-app.example" + CHAT + "/more"));
        assertNull(Site.chatLink("https://family-app.example/chat/abcdef12-3456-7890-abcd-ef123456789"));
        assertNull(Site.chatLink("https://other.example" + CHAT));
        assertNull(Site.chatLink(null));
    }

    @Test
    public void inputPagesAreTheStudioOrAChat() {
        assertTrue(Site.materialsPage(Site.STUDIO));
        assertTrue(Site.materialsPage(Site.STUDIO + "/"));
        assertFalse(Site.materialsPage(Site.STUDIO + "/x"));
        assertFalse(Site.materialsPage("https://other.example/studio"));
        assertTrue(Site.inputPage(Site.STUDIO));
        assertTrue(Site.inputPage(Site.ORIGIN + CHAT));
        assertFalse(Site.inputPage(Site.ORIGIN + "/"));
    }

    @Test
    public void handoffCodesAreSixToEightCrockfordCharacters() {
        assertEquals("AB12CD", Site.handoffCode(" ab12cd "));
        assertEquals("0123456Z", Site.handoffCode("0123456z"));
        assertEquals("", Site.handoffCode("AB12C"));
        assertEquals("", Site.handoffCode("AB12CD345"));
        assertEquals("", Site.handoffCode("AB12CI"));
        assertEquals("", Site.handoffCode("AB-2CD"));
        assertEquals("", Site.handoffCode(null));
    }

    @Test
    public void handoffLinksCarryTheCodeOnlyInTheirFragment() {
        assertEquals("AB12CD", Site.handoffCodeFromLink("https://family-app.example/handoff#handoff=ab12cd"));
        assertEquals("", Site.handoffCodeFromLink("https://family-app.example/handoff?x=1#handoff=AB12CD"));
        assertEquals("", Site.handoffCodeFromLink("https://family-app.example/handoff?handoff=AB12CD"));
        assertEquals("", Site.handoffCodeFromLink("https://family-app.example/handoff/#handoff=AB12CD"));
        assertEquals("", Site.handoffCodeFromLink("https://other.example/handoff#handoff=AB12CD"));
        assertEquals("", Site.handoffCodeFromLink("https://family-app.example/handoff#code=AB12CD"));
        assertEquals("", Site.handoffCodeFromLink("https://family-app.example/handoff#handoff=AB12"));
        assertEquals("", Site.handoffCodeFromLink(null));
    }
}
