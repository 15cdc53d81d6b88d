/*
 * Feeds WebDavParser raw XML to check how it turns a WebDAV multistatus answer into items and how
 * it finds the URL in a share answer. Each test gives literal XML that exercises one rule:
 * percent-decoding of paths, namespace prefixes, the fallback when displayname is missing,
 * trimming of the share URL, and a declaration after whitespace.
 */
package lv.inbox.v2.webdav

import lv.inbox.v2.webdav.network.WebDavParser
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class WebDavParserTest {
    private val parser = WebDavParser()

    private fun parse(xml: String) = parser.parse(xml.byteInputStream())

    @Test
    fun multistatusGivesDecodedPathsFoldersSizesDatesAndShares() {
        // The third response decodes %2B to +, which gives the same path as the second response's
        // literal +, and the duplicate is dropped, leaving two items. isshared reads TRUE in upper
        // case and still counts as shared.
        val items = parse(
            """
            <?xml version="1.0" encoding="utf-8"?>
            <d:multistatus xmlns:d="DAV:" xmlns:i="urn:inbox:props">
              <d:response><d:href>/anna%40mail.example/My%20Docs/</d:href><d:propstat><d:prop>
                <d:displayname>My Docs</d:displayname><d:resourcetype><d:collection/></d:resourcetype>
                <d:getlastmodified>Tue, 15 Dec 2026 10:00:00 GMT</d:getlastmodified><i:isshared>TRUE</i:isshared>
              </d:prop></d:propstat></d:response>
              <d:response><d:href>/anna%40mail.example/a+b.txt</d:href><d:propstat><d:prop>
                <d:displayname>a+b.txt</d:displayname><d:resourcetype/><d:getcontentlength>12</d:getcontentlength>
                <d:getcontenttype>text/plain</d:getcontenttype><d:creationdate>2026-12-01T08:00:00Z</d:creationdate>
              </d:prop></d:propstat></d:response>
              <d:response><d:href>/anna%40mail.example/a%2Bb.txt</d:href></d:response>
            </d:multistatus>
            """.trimIndent(),
        )
        assertEquals(2, items.size)
        val folder = items[0]
        assertEquals("/anna@mail.example/My Docs/", folder.path)
        assertTrue(folder.isDirectory && folder.isShared)
        // The RFC 1123 date and the ISO creationdate below are both read as UTC: Tue, 15 Dec 2026
        // 10:00:00 GMT gives 1797328800000 ms, and 2026-12-01T08:00:00Z gives 1796112000000 ms.
        assertEquals(1797328800000L, folder.lastModified.toEpochMilliseconds())
        val file = items[1]
        // %40 decodes to @ while + stays +, so the path is not form-decoded, where + would become
        // a space.
        assertEquals("/anna@mail.example/a+b.txt", file.path)
        assertEquals("a+b.txt", file.filename)
        assertEquals(12L, file.size)
        assertFalse(file.isDirectory || file.isShared)
        assertEquals(1796112000000L, file.creationDate!!.toEpochMilliseconds())
    }

    @Test
    fun withoutDisplayNameTheNameIsTheHrefsLastDecodedSegment() {
        val items = parse(
            "<multistatus xmlns=\"DAV:\"><response><href>/u/Old%20Photos/</href><propstat><prop><resourcetype><collection/></resourcetype></prop></propstat></response>" +
                "<response><href>/u/r%C3%A9sum%C3%A9+1.txt</href></response></multistatus>",
        )
        // The trailing slash is ignored when the last segment is taken, and %C3%A9 is decoded as
        // UTF-8.
        assertEquals(listOf("Old Photos", "résumé+1.txt"), items.map { it.filename })
    }

    @Test
    fun shareAnswerGivesTheUrlOfAnyNamespaceOrNull() {
        assertEquals(
            "https://share.example/s/1",
            parser.parseShareUrl("""<?xml version="1.0"?><x:share xmlns:x="urn:a"><x:share-url> https://share.example/s/1 </x:share-url></x:share>""".byteInputStream()),
        )
        // A share answer without share-url gives null.
        assertNull(parser.parseShareUrl("<share xmlns=\"DAV:\"><status>ok</status></share>".byteInputStream()))
    }

    @Test
    fun declarationAfterLeadingWhitespaceStillParses() {
        // XML requires the declaration to come first in the input, so this input parses only
        // because the parser tolerates the whitespace before it.
        val items = parse("\n  <?xml version=\"1.0\"?><multistatus xmlns=\"DAV:\"><response><href>/u/x.txt</href></response></multistatus>")
        assertEquals(listOf("/u/x.txt"), items.map { it.path })
    }
}
