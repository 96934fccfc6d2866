package com.peldavo.claw.common.storage

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class QrCodePayloadCodecTest {

    @Test
    fun userPayloadIsBuiltAndParsedFromEachForm() {
        val payload = QrCodePayloadCodec.buildUserPayload("  u42 ")
        assertEquals("u42", payload)
        assertEquals("u42", QrCodePayloadCodec.parseUserId("uniclaw:user:$payload"))
        // user_id decodes to a single space, which counts as blank, so userCode supplies the id.
        assertEquals("c9", QrCodePayloadCodec.parseUserId("claw://friend/add?user_id=%20&userCode=c9"))
        assertEquals("c7", QrCodePayloadCodec.parseUserId("""{"user_id":" ","userId":"c7"}"""))
        // The user path segment matches regardless of case, while the id keeps its own case and
        // loses its query and fragment.
        assertEquals("AbC", QrCodePayloadCodec.parseUserId("https://claw.example/User/AbC?from=qr#top"))
    }

    @Test
    fun malformedUserPayloadGivesNull() {
        assertNull(QrCodePayloadCodec.parseUserId("UNICLAW:USER:  "))
        assertNull(QrCodePayloadCodec.parseUserId("""{"name":"x"}"""))
        assertNull(QrCodePayloadCodec.parseUserId("https://claw.example/user/?x=1"))
        assertNull(QrCodePayloadCodec.parseUserId("   "))
    }

    @Test
    fun loginTokenIsParsedFromEachForm() {
        assertEquals("T1", QrCodePayloadCodec.parseQrLoginToken("https://claw.example/scan?token=&qr_token=T1"))
        assertEquals("T2", QrCodePayloadCodec.parseQrLoginToken("""{"qrToken":" T2 "}"""))
        assertEquals("T3", QrCodePayloadCodec.parseQrLoginToken("https://claw.example/QRLogin/T3?from=app"))
        assertEquals("abcdefgh_1234-XY", QrCodePayloadCodec.parseQrLoginToken(" abcdefgh_1234-XY "))
        // A bare 12-character run of letters and digits is refused, while the accepted bare token
        // is longer and contains an underscore and a hyphen.
        assertNull(QrCodePayloadCodec.parseQrLoginToken("abcdefgh1234"))
        assertNull(QrCodePayloadCodec.parseQrLoginToken("not a token at all!"))
    }
}
