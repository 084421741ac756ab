/*
 * Checks the SMS text format both ways: each encoder's output, parsing it back into Parsed values,
 * tolerance for loose input, rejection of non-game texts and the event id derived from sender,
 * text and time.
 */
package com.gallenia.tag

import com.gallenia.tag.data.sms.SmsFormat
import com.gallenia.tag.data.sms.SmsFormat.Parsed
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Test

class SmsFormatTest {
    @Test
    fun encodedTextsParseBackAndOtherTextsAreRejected() {
        val texts = listOf(
            SmsFormat.location("ab12", 50.05, 14.2712345),
            SmsFormat.boundary("AB12", "reentered", 50.0, -14.5),
            SmsFormat.boundary("AB12", "exited", 50.0, 14.5),
            SmsFormat.tag("AB12", "respawn"),
            SmsFormat.tag("AB12", "out"),
            SmsFormat.respawn("AB12"),
            SmsFormat.leave("AB12"),
        )
        // Coordinates are written to six decimals, so 14.2712345 becomes 14.271235; "reentered"
        // encodes as ENTER and "exited" as EXIT; the game id keeps its case.
        assertEquals(
            listOf(
                "ab12 50.050000 14.271235", "AB12 ENTER 50.000000 -14.500000", "AB12 EXIT 50.000000 14.500000",
                "AB12 TAG RESPAWN", "AB12 TAG OUT", "AB12 RESPAWN", "AB12 LEFT",
            ),
            texts,
        )
        // Parsing upper-cases the game id, so "ab12" comes back as "AB12".
        assertEquals(
            listOf(
                Parsed.Location("AB12", 50.05, 14.271235), Parsed.Boundary("AB12", "reentered", 50.0, -14.5),
                Parsed.Boundary("AB12", "exited", 50.0, 14.5), Parsed.Tag("AB12", "respawn"), Parsed.Tag("AB12", "out"),
                Parsed.Respawn("AB12"), Parsed.Leave("AB12"),
            ),
            texts.map { SmsFormat.parse(it) },
        )
        // Spaces at the ends and between fields are ignored, and a comma is accepted as the
        // decimal mark.
        assertEquals(Parsed.Location("AB12", 50.5, 14.25), SmsFormat.parse("  ab12   50,5 14,25 "))
        // Each case fails for its own reason: empty text, an id too long, a non-numeric field, an
        // unknown tag outcome, a missing coordinate, an unknown keyword or plain words; the first
        // argument of assertNull is only the failure message.
        listOf("", "TOOLONGID 1 2", "AB12 north 14.2", "AB12 TAG MAYBE", "AB12 EXIT 50", "AB12 HELLO", "hello there friend ok")
            .forEach { assertNull(it, SmsFormat.parse(it)) }

        // The id is 64 characters long, the same for the same inputs, and different when only the
        // timestamp changes by one.
        val id = SmsFormat.eventId("+420", "AB12 LEFT", 1000)
        assertEquals(64, id.length)
        assertEquals(id, SmsFormat.eventId("+420", "AB12 LEFT", 1000))
        assertNotEquals(id, SmsFormat.eventId("+420", "AB12 LEFT", 1001))
    }
}
