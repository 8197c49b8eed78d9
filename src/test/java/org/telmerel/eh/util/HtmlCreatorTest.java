/*
 * Plain JUnit tests of how an entry is turned into HTML and into a short overview. Helpers build
 * entries with a structure name, typed fields and PDF attachments. Each test renders one entry and
 * checks pieces of the output: the layout picked from the structure name, list markup turned into
 * numbered or bulleted steps, escaped text and attachment titles, and dropped script links.
 */
package org.telmerel.eh.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;
import org.telmerel.eh.model.Attachment;
import org.telmerel.eh.model.Entry;
import org.telmerel.eh.model.EntryField;

public class HtmlCreatorTest {

    private static EntryField field(String name, String type, String value) {
        EntryField field = new EntryField();
        field.setName(name);
        field.setType(type);
        field.setValue(value);
        return field;
    }

    /**
     * Every entry is titled Title, and only the structure string and the fields vary between
     * tests.
     */
    private static Entry entry(String structure, EntryField... fields) {
        Entry entry = new Entry();
        entry.setTitle("Title");
        entry.setStructure(structure);
        entry.setFields(List.of(fields));
        return entry;
    }

    /**
     * Every attachment is a PDF with the same URL, so only the name changes and its escaping can
     * be checked.
     */
    private static Attachment attachment(String name) {
        Attachment attachment = new Attachment();
        attachment.setName(name);
        attachment.setType("pdf");
        attachment.setUrl("https://docs.example/c/documents/plan.pdf");
        return attachment;
    }

    @Test
    public void linksLayoutNumbersOrderedStepsAndBulletsKeyConcepts() {
        // Two structure names pick the steps layout, one with a leading number and one without.
        // All tests pass -1 as the second argument. The heading follows the field type: steps
        // gives Steps To Take and key-concepts gives Key Concepts. The list=1 form numbers its
        // items 1. and 2., and the plain list form bullets them.
        String steps = HtmlCreator.createEntrySegment(entry("05 Steps to Take/Key Concepts Entry",
                field("Overview", "text", "Why."),
                field("Steps", "steps", "[list=1][*]Fill water.\n[/*][*]Pack food.\n[/*][/list]")), -1);
        assertTrue(steps.contains("<h3>Steps To Take</h3>"));
        assertTrue(steps.contains("<span class=\"step-counter\">1.</span><h4 class=\"step-text\">Fill water.</h4>"));
        assertTrue(steps.contains("<span class=\"step-counter\">2.</span><h4 class=\"step-text\">Pack food.</h4>"));

        String concepts = HtmlCreator.createEntrySegment(entry("Steps to Take/Key Concepts Entry - second option",
                field("Concepts", "key-concepts", "[list][*]Exits.\n[/*][*]Go[/*][/list]")), -1);
        assertTrue(concepts.contains("<h3>Key Concepts</h3>"));
        assertTrue(concepts.contains("step-counter-bullet\">&#149;</span><h4 class=\"step-text\">Exits.</h4>"));
        assertTrue("a step without a line break keeps its text", concepts.contains("<h4 class=\"step-text\">Go</h4>"));
    }

    @Test
    public void documentsLayoutListsAttachmentsAndLinks() {
        // This structure picks the documents layout. The attachments title and names have their
        // ampersand and angle brackets escaped, and each attachment becomes a link with its type
        // as the icon label. A url tag becomes a link quoted with single quotes.
        Entry entry = entry("06 Template for Consolidating Useful templates tools",
                field("Links", "links", "[url=https://example.org/t]More[/url]"));
        entry.setAttachments(List.of(attachment("Plan <A>")));
        entry.setAttachmentsTitle("Templates & <Forms>");

        String html = HtmlCreator.createEntrySegment(entry, -1);
        assertTrue(html.contains("<span class=\"documents-list-title\">Templates &amp; &lt;Forms&gt;</span>"));
        assertTrue(html.contains("<a class=\"document-entry\" href=\"https://docs.example/c/documents/plan.pdf\"><span class=\"document-icon filetype-icon pdf-icon\">pdf</span> <p class=\"document-title\">Plan &lt;A&gt;</p></a>"));
        assertTrue(html.contains("<a href='https://example.org/t'>More</a>"));
    }

    @Test
    public void normalLayoutEscapesTextAndDropsScriptLinks() {
        // In the normal layout, raw tags are escaped and the b tag becomes strong. Links with
        // javascript: or vbscript: schemes vanish entirely, while the https link survives. A
        // top-tips field sits under a Key Points heading.
        String html = HtmlCreator.createEntrySegment(entry("01 Frameworks",
                field("Body", "text", "<script>x</script> [b]bold[/b] [url=javascript:alert(1)]bad[/url] "
                        + "[url=https://example.org]good[/url] [img]vbscript:run[/img]"),
                field("Tips", "top-tips", "Tip")), -1);
        // An entry with no fields but one attachment still renders an attachments block under its
        // escaped title.
        Entry withAttachment = entry("01 Frameworks");
        withAttachment.setAttachments(List.of(attachment("Plan")));
        withAttachment.setAttachmentsTitle("Forms & <Plans>");
        String attachments = HtmlCreator.createEntrySegment(withAttachment, -1);
        assertTrue(attachments.contains("<div class=\"attachments\"><h3>Forms &amp; &lt;Plans&gt;</h3><ul><li><a class=\"attachment-download\" href=\"https://docs.example"));
        assertFalse(html.contains("<script>"));
        assertTrue(html.contains("&lt;script&gt;x&lt;/script&gt; <strong>bold</strong>"));
        assertFalse(html.contains("javascript:"));
        assertFalse(html.contains("vbscript:"));
        assertTrue(html.contains("<a href='https://example.org'>good</a>"));
        assertTrue(html.contains("<h3>Key Points</h3></span><div class=\"top-tips\"><span>Tip"));
    }

    @Test
    public void overviewIsTheOverviewFieldWithoutMarkupCutTo200Characters() {
        // The overview is the Overview field with markup stripped, here Short text. A
        // 250-character value is cut to 200, and an entry with no Overview field gives an empty
        // string.
        Entry entry = entry("01 Frameworks", field("Overview", "text", "[b]Short[/b] text"));
        assertEquals("Short text", entry.generateOverview());
        entry.setFields(List.of(field("Overview", "text", "x".repeat(250))));
        assertEquals(200, entry.generateOverview().length());
        entry.setFields(List.of(field("Body", "text", "no overview")));
        assertEquals("", entry.generateOverview());
    }
}
