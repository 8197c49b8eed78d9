/*
 * Builds HTML pages for entries. createEntrySegment writes a title header, then picks a layout
 * writer from the entry's layout template. Each writer emits its own fields and then the same
 * tail: footnotes, other entries in the topic, and the help block. Field text goes through
 * HtmlUtil.escape and then deBBC. deBBC first drops link and image tags whose targets fail a
 * check, then converts BBCode to HTML using a static map built on first use. Callers wrap segments
 * in the separate head and footer strings, and helper methods pull link and video markup out of
 * raw BBCode.
 */
package org.telmerel.eh.util;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.telmerel.eh.dao.DatabaseHelper;
import org.telmerel.eh.dao.EntryTopicDao;
import org.telmerel.eh.model.Attachment;
import org.telmerel.eh.model.Entry;
import org.telmerel.eh.model.EntryField;
import org.telmerel.eh.model.EntryImage;
import org.telmerel.eh.model.Tag;

public class HtmlCreator {

    /**
     * Regex-to-replacement table filled on the first deBBC call and reused by every later call; it
     * is a plain static field with no locking.
     */
    private static Map<String, String> bbMap = null;

    /**
     * These five patterns repeat the link, video and image keys of bbMap, so
     * removeDisallowedLinkTags inspects exactly the text those rules later turn into href or src
     * values.
     */
    private static final Pattern[] LINK_TAG_PATTERNS = {
            Pattern.compile("\\[url\\](.+?)\\[/url\\]"),
            Pattern.compile("(?s)\\[url=(.+?)\\](.+?)\\[/url\\]"),
            Pattern.compile("\\[youtube\\](.+?)\\[/youtube\\]"),
            Pattern.compile("(?i)\\[img\\](.+?)\\[/img\\]"),
            Pattern.compile("(?i)\\[img=(.+?),(.+?)\\](.+?)\\[/img\\]")
    };

    /**
     * Indexed in step with LINK_TAG_PATTERNS: entry i lists which capture groups of pattern i hold
     * targets to check. For the sized image tag the width, height and source are all checked. Both
     * arrays must keep the same length and order.
     */
    private static final int[][] LINK_TAG_TARGET_GROUPS = { {1}, {1}, {1}, {1}, {1, 2, 3} };

    /**
     * Reads a UTF-8 asset line by line; readLine drops line breaks, so the lines are joined with
     * nothing between them. On an IOException the stack trace is printed and whatever was read so
     * far is returned, possibly an empty string.
     */
    public static String getStringFromAssets(Context context, String file)
    {
        StringBuilder buf = new StringBuilder();
        InputStream inputStream = null;
        try {

            inputStream = context.getAssets().open(file);
            BufferedReader in =
                    new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
            String line;

            while ((line = in.readLine()) != null) {
                buf.append(line);
            }

            in.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return buf.toString();
    }

    /**
     * Creates an entry segment as an html string.
     */
    public static String createEntrySegment(Entry entry, long parentTopicId) {
        // Passes null for both the icon and the database helper, so no icon is shown and no
        // other-entries list is written.
        return createEntrySegment(entry, parentTopicId, null, null);
    }


    /**
     * Creates an entry segment as an html string.
     */
    public static String createEntrySegment(Entry entry, long parentTopicId, @Nullable String iconHeaderImageFileName) {
        // Passes no database helper, so the other-entries list is never written by this overload.
        return createEntrySegment(entry, parentTopicId, iconHeaderImageFileName, null);
    }

    /**
     * Creates an entry segment as an html string.
     * @param entry The entry to show in html.
     * @param parentTopicId The topic id in which other entries will be searched and showed if entry
     *                      is part of a topic.
     * @param iconHeaderImageFileName The optional icon image along with the entry title. If null, only
     *                                the title will show. The name passed to this parameter refers
     *                                to a file with _web.png added to it. ie:
     *                                icon_34 is passed in case the file is icon_34_web.png
     * @param dbHelper Optional, but required to show other entries in the same topic to this entry.
     * @return The html of the entry segment
     */
    public static String createEntrySegment(Entry entry, long parentTopicId, @Nullable String iconHeaderImageFileName, @Nullable DatabaseHelper dbHelper) {
        StringBuilder builder = new StringBuilder();

        if (entry.getTitle() != null) {
            // A name such as icon_34 becomes icon_34_web.png; null stays null, and then no icon
            // cell is written.
            String headerIcon = iconHeaderImageFileName != null ? iconHeaderImageFileName + "_web.png" : iconHeaderImageFileName;
            builder.append(createEntryHeaderWithTitleAndIcon(entry.getTitle(), headerIcon));
        }

        // A template other than the four checked below appends nothing more, so the result is only
        // the header, or an empty string when the title is null.
        Entry.EntryLayoutTemplate entryLayoutTemplate = entry.layoutTemplate();

        if (entryLayoutTemplate == Entry.EntryLayoutTemplate.NORMAL) {
            appendNormalEntrySegment(builder, entry, parentTopicId, dbHelper);
        } else if (entryLayoutTemplate == Entry.EntryLayoutTemplate.LINKS) {
            appendLinksEntrySegment(builder, entry, parentTopicId, dbHelper);
        } else if (entryLayoutTemplate == Entry.EntryLayoutTemplate.DOCUMENTS) {
            appendDocumentsEntrySegment(builder, entry, parentTopicId, dbHelper);
        } else if (entryLayoutTemplate == Entry.EntryLayoutTemplate.TABLE) {
            appendTableEntrySegment(builder, entry, parentTopicId, dbHelper);
        }

        return builder.toString();
    }

    /**
     * Lays the header out as a one-row table so the optional icon sits beside the title. The icon
     * name goes into src as given, while the title is escaped and left out if escaping yields
     * null.
     */
    private static StringBuilder createEntryHeaderWithTitleAndIcon(String title, @Nullable String icon) {
        StringBuilder builder = new StringBuilder();
        builder.append("<section class=\"page-header page-header-full\"><div><h2><table><tr>");

        if (icon != null) {
            builder.append("<td><img class=\"header-img\" src=\"" + icon + "\"></td>");
        }

        builder.append("<td><span class=\"header_title\">");

        String escapedTitle = HtmlUtil.escape(title);

        if (escapedTitle != null) {
            builder.append(escapedTitle);
        }

        builder.append("</span></td></tr></table></h2></div></section>");

        return builder;
    }

    private static void appendNormalEntrySegment(StringBuilder builder, Entry entry, long parentTopicId, @Nullable DatabaseHelper dbHelper) {
        // Opens two divs that are closed together at the end of the method; every section below is
        // written inside them in a fixed order.
        builder.append("<div class=\"container page_entry\">");

        builder.append("<div class=\"content row\">");

        // The top-tips field is pulled out first and shown under a Key Points heading, then
        // skipped in the loop below so it does not appear twice.
        String webInfo = findAndDeBbcEntryFieldType(entry, "top-tips");

        if (webInfo != null) {
            builder.append("<div class=\"header_field\"><span><h3>Key Points</h3></span><div class=\"top-tips\"><span>");
            builder.append(webInfo);
            builder.append("</div></div>\n");
        }

        // Fields are written in list order. The three system types are rendered separately:
        // footnotes and help come after the tags and attachments.
        for (EntryField field : entry.getFields()) {

            // exclude system fields
            if ("top-tips".equals(field.getType()) ||
                "need-help".equals(field.getType()) ||
                "footnotes".equals(field.getType())) {
                continue;
            }

            appendSegment(builder, field);
            builder.append("\n");
        }

        int topicsCount = entry.getTopics().size();

        if (entry.getTags().size() > 0) {
            builder.append("<div class=\"entry-tags\"><h3>Entry Tags</h3><ul>");
            for (Tag tag : entry.getTags()) {
                builder.append("<li><a href=\"");
                // Tag links are built from the tag id, while the visible text is the escaped tag
                // name.
                builder.append("file:///android_assets/tag/" + tag.getId());
                builder.append("\">");
                builder.append(HtmlUtil.escape(tag.getName()));
                builder.append("</a></li>");
            }
            builder.append("</ul></div>");
        }

        if (entry.getAttachments().size() > 0) {
            StringBuilder attachmentElementBuilder = new StringBuilder();
            attachmentElementBuilder.append("<div class=\"attachments\"><h3>");

            if (entry.getAttachmentsTitle() != null) {
                attachmentElementBuilder.append(HtmlUtil.escape(entry.getAttachmentsTitle()));
            }

            attachmentElementBuilder.append("</h3><ul>");
            for (Attachment attachment : entry.getAttachments()) {
                attachmentElementBuilder.append("<li><a class=\"attachment-download\" href=\"");

                // A local copy is linked only when its path is set and the file exists on disk;
                // otherwise the remote URL is written, escaped.
                if (attachment.getLocalPath() != null && new File(attachment.getLocalPath()).exists()) {
                    attachmentElementBuilder.append(attachment.getLocalPath());
                } else {
                    attachmentElementBuilder.append(HtmlUtil.escape(attachment.getUrl()));
                }

                attachmentElementBuilder.append("\"><span class=\"filetype notranslate ");
                // The attachment type is used both as a CSS class and as the visible label.
                attachmentElementBuilder.append(attachment.getType());
                attachmentElementBuilder.append("\" >");
                attachmentElementBuilder.append(attachment.getType());
                attachmentElementBuilder.append("</span><p>");
                attachmentElementBuilder.append(HtmlUtil.escape(attachment.getName()));
                attachmentElementBuilder.append("</p></a></li>");
            }

            attachmentElementBuilder.append("</ul></div>");
            builder.append(attachmentElementBuilder);
        }

        appendFootnotes(builder, entry);

        appendOtherEntriesInTopicToSegment(builder, entry, parentTopicId, dbHelper);

        appendHelp(builder, entry);
        builder.append("</div></div>");
    }

    private static void appendLinksEntrySegment(StringBuilder builder, Entry entry, long parentTopicId, @Nullable DatabaseHelper dbHelper) {
        // Shows only the first overview field. It then builds a numbered or bulleted list from the
        // steps field, or from the key-concepts field when no steps field exists, each with its
        // own heading.
        builder.append("<div class=\"container page_entry\"><div class=\"entry-structure-holder\">");

        for (EntryField field : entry.getFields()) {
            if (field.isOverview()) {
                appendSegment(builder, field);
                break;
            }
        }

        String rawFormattedSteps = findAndDeBbcEntryFieldType(entry, "steps");
        String headerSteps = null;

        if (rawFormattedSteps != null) {
            headerSteps = "Steps To Take";
        } else {
            rawFormattedSteps = findAndDeBbcEntryFieldType(entry, "key-concepts");

            if (rawFormattedSteps != null) {
                headerSteps = "Key Concepts";
            }
        }

        if (rawFormattedSteps != null) {
            builder.append("<div class=\"steps\"><div class=\"header-steps\"><h3>" + headerSteps + "</h3></div>");
            boolean bulletSteps = rawFormattedSteps.contains("list-style-type: decimal") == false;
            // Each <li> produced by deBBC's [*] rule becomes one step. The pattern has no DOTALL
            // flag, which still covers multi-line steps because deBBC has already replaced line
            // breaks with <br/>.
            Pattern stepPattern = Pattern.compile("\\<li\\>(.*?)\\</li\\>");

            Matcher stepMatcher = stepPattern.matcher(rawFormattedSteps);
            // Counts matched items, so the first step is numbered 1.
            int stepsCounter = 0;

            while (stepMatcher.find()) {
                stepsCounter ++;
                // A step that ends with a line break in the CMS keeps the step text without that break.
                String step = stepMatcher.group(1).replaceFirst("<br/>$", "");
                builder.append("<div class=\"step\">");

                if (bulletSteps) {
                    builder.append("<span class=\"step-counter step-counter-bullet\">&#149;</span>");
                } else {
                    builder.append("<span class=\"step-counter\">" + stepsCounter + ".</span>");
                }

                builder.append("<h4 class=\"step-text\">" + step + "</h4></div>");
            }

            builder.append("</div>");

        }

        appendFootnotes(builder, entry);

        appendOtherEntriesInTopicToSegment(builder, entry, parentTopicId, dbHelper);

        appendHelp(builder, entry);
        builder.append("</div></div>");
    }

    private static void appendDocumentsEntrySegment(StringBuilder builder, Entry entry, long parentTopicId, @Nullable DatabaseHelper dbHelper) {
        // Shows the first overview field, then the attachments as a searchable list, then the
        // links field, then the shared tail, and finally the script behind the search box.
        builder.append("<div class=\"container page_entry\"><div class=\"entry-structure-holder\">");

        for (EntryField field : entry.getFields()) {
            if (field.isOverview()) {
                appendSegment(builder, field);
                break;
            }
        }

        if (entry.getAttachments().size() > 0) {
            builder.append("<div class=\"documents-list\">");
            builder.append("<div class=\"documents-list-top\">");
            builder.append("<span class=\"documents-list-title\">");

            if (entry.getAttachmentsTitle() != null) {
                builder.append(HtmlUtil.escape(entry.getAttachmentsTitle()));
            }

            builder.append("</span><div class=\"documents-search\"><input class=\"documents-search-input\" placeholder=\"Search\" type=\"text\" onKeyUp=\"filterDocumentsByInput()\">");
            builder.append("</div></div>");

            builder.append("<span class=\"result_count_label\" style=\"margin-left:10px;display:none;\">No results</span>");

            for (Attachment attachment : entry.getAttachments()) {
                builder.append("<a class=\"document-entry\" href=\"");

                // Uses the same local-or-remote rule as the normal layout's attachment list.
                if (attachment.getLocalPath() != null && new File(attachment.getLocalPath()).exists()) {
                    builder.append(attachment.getLocalPath());
                } else {
                    builder.append(HtmlUtil.escape(attachment.getUrl()));
                }

                String type = attachment.getType();

                // A null type becomes empty, so the icon class is just "-icon" and no label text
                // shows.
                if (type == null) {
                    type = "";
                }

                String clazz = type + "-icon";

                builder.append("\"><span class=\"document-icon filetype-icon " + clazz + "\">");
                builder.append(type);
                builder.append("</span> <p class=\"document-title\">");
                builder.append(HtmlUtil.escape(attachment.getName()));
                builder.append("</p></a>");
            }

            builder.append("</div>");
        }

        // The links field's own wrapper class and line breaks are removed because its markup is
        // placed inside a new links block here.
        String links = findAndDeBbcEntryFieldType(entry, "links");

        if (links != null) {
            builder.append("<div class=\"links\"><h3><span class=\"headline\">Links</span></h3><br /><span>");
            links = links.replace("class=\"links\"", "");
            links = links.replace("<br/>", "");
            builder.append(links);
            builder.append("</span></div>");
        }

        appendFootnotes(builder, entry);

        appendOtherEntriesInTopicToSegment(builder, entry, parentTopicId, dbHelper);

        appendHelp(builder, entry);
        builder.append("</div></div>");

        // Backs the search box. On each key press it hides every anchor in the first
        // documents-list whose HTML lacks the input text, matched case-insensitively, and shows
        // all anchors when the input is empty. It shows the No results label only when nothing
        // matches. It reads the first input element on the page, so it relies on the search box
        // being that element.
        builder.append("<script>function filterDocumentsByInput(){var input=document.getElementsByTagName(\"INPUT\")[0];if(input){var text=input.value;var parent=document.getElementsByClassName(\"documents-list\")[0];if(parent){var items=parent.getElementsByTagName(\"a\");var foundItem=false;if(items){for(var i=0;i<items.length;++i){var item=items[i];var show=!text||(item.innerHTML&&text&&(item.innerHTML.toLowerCase().indexOf(text.toLowerCase())!==-1));if(!foundItem&&show){foundItem=true;}item.style.display=show?'block':'none';}}var label=parent.getElementsByClassName(\"result_count_label\")[0];if(label){label.style.display=!foundItem?'block':'none';}}}}</script>");
    }

    /**
     * Writes no fields of its own and no container divs, only the shared tail of footnotes, other
     * entries and help.
     */
    private static void appendTableEntrySegment(StringBuilder builder, Entry entry, long parentTopicId, @Nullable DatabaseHelper dbHelper) {
        appendFootnotes(builder, entry);

        appendOtherEntriesInTopicToSegment(builder, entry, parentTopicId, dbHelper);

        appendHelp(builder, entry);
    }

    private static List<File> appendSegment(StringBuilder builder, EntryField field) {
        return appendSegment(builder, field, true);
    }

    /**
     * Writes one field as a div with an optional escaped heading and a body, followed by a figure
     * for each image that has a local path; images without one are skipped. The returned list is
     * created empty here.
     */
    private static List<File> appendSegment(StringBuilder builder, EntryField field, boolean displayFieldName)
    {
        List<File> files = new ArrayList<File>();

        builder.append("<div class=\"field\">");
        if (displayFieldName) {
            builder.append("<span class=\"headline\"><h3>");
            builder.append(deBBC(HtmlUtil.escape(field.getName())));
            builder.append("</h3></span>");
        }

        if (field.getValue() != null) {

            // Links fields get the links class that the documents layout later strips; all other
            // types use field_text. getType must be non-null whenever the value is set.
            if (field.getType().equals("links")) {
                builder.append("<span class=\"links\">");
            } else {
                builder.append("<span class=\"field_text\">");
            }

            String newText = deBBC(HtmlUtil.escape(field.getValue()));

            // In text fields, the <br/> that deBBC adds after each link is removed again.
            if (field.getType().equals("text")) {
                newText = newText.replace("</a><br/>", "</a>");
            }

            builder.append(newText);

            builder.append("</span>");
        }

        builder.append("</div>");

        for (EntryImage image : field.getImages()) {
            if (image.getLocalPath() != null) {
                builder.append("<figure class=\"image\">");
                builder.append("<a href=\"");
                builder.append(image.getLocalPath());
                builder.append("\">");
                builder.append("<img src=\"");
                builder.append(HtmlUtil.escape("file://" + image.getLocalPath()));
                builder.append("\" alt=\"");
                builder.append(HtmlUtil.escape(image.getImageCaption()));
                builder.append("\" /></a>");
                // The caption is shown only when it is neither null nor the literal string "null".
                if (image.getImageCaption() != null &&
                        (!image.getImageCaption().equals("null"))) {
                    builder.append("<figcaption>");
                    builder.append(HtmlUtil.escape(image.getImageCaption()));
                    builder.append("</figcaption>");
                }
                builder.append("</figure>");
            }
        }

        return files;
    }

    /**
     * Append other entries in the same topic as another entry if applicable.
     */
    private static void appendOtherEntriesInTopicToSegment(StringBuilder builder, Entry entry, long parentTopicId, @Nullable DatabaseHelper dbHelper) {
        // -1 means the entry is shown outside a topic, and without dbHelper there is nothing to
        // query; in either case nothing is written.
        if (parentTopicId == -1 || dbHelper == null) {
            return;
        }

        List<Entry> entriesInTopic = EntryTopicDao.otherEntriesInParentTopic(entry.getId(), parentTopicId , dbHelper);

        if (entriesInTopic != null && entriesInTopic.size() > 0) {
            builder.append("<div class=\"other-entries-in-topic\"><h3>Other entries in this topic</h3>");
            for (Entry childEntry : entriesInTopic) {
                // Each listed entry links to the relative path entry/<id>, with its title escaped.
                builder.append("<div class=\"other-entries-content\"><a class=\"entry-holder\" href=\"entry/" + childEntry.getId() + "\">");
                builder.append("<span class=\"entry-holder\">" + HtmlUtil.escape(childEntry.getTitle()) + "</span>");
                builder.append("<span class=\"next-icon\"></span></a></div>");
            }
            builder.append("</div>");
        }
    }

    /**
     * Only the first footnotes field is written, as a body without a heading.
     */
    private static void appendFootnotes(StringBuilder builder, Entry entry) {
        for (EntryField field : entry.getFields()) {
            if ("footnotes".equals(field.getType())) {
                builder.append("<div class=\"footnotes\">");
                appendSegment(builder, field, /* displayFieldName= */ false);
                builder.append("</div>\n");
                break;
            }
        }
    }

    /**
     * Only the first need-help field is written, with its name as heading and its value as body,
     * both passed through deBBC.
     */
    private static void appendHelp(StringBuilder builder, Entry entry) {
        for (EntryField field : entry.getFields()) {
            if ("need-help".equals(field.getType())) {
                builder.append("<div class=\"need-help\"><div class=\"head\"><h3>");
                builder.append(deBBC(HtmlUtil.escape(field.getName())));
                builder.append("</h3></div>");
                builder.append("<div class=\"info\"><p><span>");
                builder.append(deBBC(HtmlUtil.escape(field.getValue())));
                builder.append("</span></p></div></div>");
                break;
            }
        }
    }

    /**
     * Unlike findAndDeBbcEntryFieldType, this appends every field of the given type, not only the
     * first.
     */
    private static void appendSegmentByType(StringBuilder builder, Entry entry, String type) {
        for (EntryField field : entry.getFields()) {
            if (type.equals(field.getType())) {
                builder.append(deBBC(HtmlUtil.escape(field.getValue())));
            }
        }
    }

    /**
     * Returns the converted value of the first field with the given type. It returns null when no
     * field matches, or when deBBC receives null or empty text.
     */
    @Nullable
    private static String findAndDeBbcEntryFieldType(Entry entry, @NonNull String type) {
        for (EntryField field : entry.getFields()) {
            if (type.equals(field.getType())) {
                return deBBC(HtmlUtil.escape(field.getValue()));
            }
        }

        return null;
    }

    private static String deBBC(String input) {
        return deBBC(input, /* boldTagsEnabled= */ true);
    }

    /**
     * Returns null for null or empty input. When boldTagsEnabled is false, every matched rule is
     * replaced with empty text, including line breaks, links with their labels, images and table
     * tags. For example, "[b]Hi[/b]\n[url]x[/url]" gives "Hi".
     */
    public static String deBBC(String input, Boolean boldTagsEnabled) {
        String toReplace;
        if (input == null || input.isEmpty()) {
            return null;
        }

        // HashMap iteration order is not defined, so each rule must give the right result whatever
        // rules ran before it.
        if (bbMap == null) {
            bbMap = new HashMap<String, String>();
            bbMap.put("(?i)\\[b\\]", "<strong>");
            bbMap.put("(?i)\\[/b\\]", "</strong>");
            bbMap.put("(?i)\\[i\\]", "<em>");
            bbMap.put("(?i)\\[/i\\]", "</em>");
            bbMap.put("(?i)\\[u\\]", "<u>");
            bbMap.put("(?i)\\[/u\\]", "</u>");
            // Each line-break form becomes one <br/>; "\r\n" comes first in the alternation, so it
            // counts as one break, not two.
            bbMap.put("(\r\n|\r|\n|\n\r)", "<br/>");
            bbMap.put("\\[url\\](.+?)\\[/url\\]", "<a href='$1'>$1</a><br/>");
            bbMap.put("(?s)\\[url=(.+?)\\](.+?)\\[/url\\]", "<a href='$1'>$2</a><br/>");
            bbMap.put("\\[youtube\\](.+?)\\[/youtube\\]", "<a href='https://www.youtube.com/watch?v=$1'>https://www.youtube.com/watch?v=$1</a><br/>");
            bbMap.put("(?i)\\[\\*\\]", "<li>");
            bbMap.put("(?i)\\[/\\*\\]", "</li>");
            bbMap.put("(?i)\\[list\\]", "<ul>");
            bbMap.put("(?i)\\[/list\\]", "</ul>");
            bbMap.put("(?i)\\[list=1\\]", "<ul style=\"list-style-type: decimal\">");
            bbMap.put("(?i)\\[img\\](.+?)\\[/img\\]", "<img src='$1' />");
            bbMap.put("(?i)\\[img=(.+?),(.+?)\\](.+?)\\[/img\\]", "<img width='$1' height='$2' src='$3' />");
            bbMap.put("(?i)\\[tr\\]", "<tr>");
            bbMap.put("(?i)\\[/tr\\]", "</tr>");
            bbMap.put("(?i)\\[tbody\\]", "<tbody>");
            bbMap.put("(?i)\\[/tbody\\]", "</tbody>");
            bbMap.put("(?i)\\[table\\]", "<table>");
            bbMap.put("(?i)\\[/table\\]", "</table>");
            bbMap.put("(?i)\\[thead\\]", "<thead>");
            bbMap.put("(?i)\\[/thead\\]", "</thead>");
            // Attributes written inside [td ...] are copied onto the <td> as they stand, and (?s)
            // lets a cell's content span lines.
            bbMap.put("(?is)\\[td(.*?)\\](.*?)\\[/td\\]", "<td$1>$2</td>");
            // A marker such as "[[3]]" becomes "<sup>[3]</sup>".
            bbMap.put("(?i)\\[\\[([0-9]+)\\]\\]", "<sup>[$1]</sup>");
        }

        // Link and image tags are filtered while still in BBCode form, before any rule turns them
        // into HTML.
        input = removeDisallowedLinkTags(input);

        for (Map.Entry<String, String> entry : bbMap.entrySet()) {
            toReplace = boldTagsEnabled ? entry.getValue() : "";
            input = input.replaceAll(entry.getKey(), toReplace);
        }

        return input;
    }

    /**
     * Applies each pattern in turn and keeps a match only when all its target groups pass
     * isAllowedLinkTarget. A failing match is removed whole, label included. quoteReplacement
     * keeps a kept match literal, since a $ or backslash in it would otherwise be read as a group
     * reference.
     */
    private static String removeDisallowedLinkTags(String input) {
        for (int i = 0; i < LINK_TAG_PATTERNS.length; i++) {
            Matcher m = LINK_TAG_PATTERNS[i].matcher(input);
            StringBuffer out = new StringBuffer();
            while (m.find()) {
                boolean allowed = true;
                for (int group : LINK_TAG_TARGET_GROUPS[i]) {
                    allowed &= isAllowedLinkTarget(m.group(group));
                }
                m.appendReplacement(out, allowed ? Matcher.quoteReplacement(m.group()) : "");
            }
            m.appendTail(out);
            input = out.toString();
        }
        return input;
    }

    /**
     * Rejects a null target or one containing an apostrophe, because the bbMap replacements wrap
     * targets in single quotes. Otherwise it strips control characters and spaces (0x00-0x20) and
     * folds case before the prefix check. For example, " Java Script:x" becomes "javascript:x" and
     * is rejected.
     */
    private static boolean isAllowedLinkTarget(String target) {
        if (target == null || target.indexOf('\'') >= 0) {
            return false;
        }
        String normalized = target.replaceAll("[\\x00-\\x20]", "").toLowerCase(Locale.ROOT);
        return !normalized.startsWith("javascript:") && !normalized.startsWith("vbscript:");
    }

    /**
     * Builds a full document head for printing, with print.css inlined into a style element; close
     * it with createFooter.
     */
    public static String createPrintHead(Context context)
    {
        return "<!DOCTYPE HTML><html><head lang=\"en\"><meta http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\" /><title></title><style>" +
                getStringFromAssets(context, "print.css") +
                "</style></head><body>";
    }

    public static String createFooter()
    {
        return "</body></HTML>";
    }

    /**
     * Keeps only the substrings that run from an opening bracket tag to the next [/url], joined
     * with nothing between them; null or empty input gives null. Because the opening tag can be
     * any bracket, "[b]x[/b] [url]y[/url]" is kept whole as one match.
     */
    public static String filterLinks(String input)
    {
        if (input == null || input.isEmpty()) {
            return null;
        }

        Pattern p = Pattern.compile("(?s)(\\[(.+?)\\](.+?)\\[/url\\])");
        Matcher m = p.matcher(input);
        StringBuilder builder = new StringBuilder();
        while (m.find()) {
            builder.append(m.group());
        }
        return builder.toString();
    }

    public static String filterMediaLinks(String input)
    {
        if (input == null || input.isEmpty()) {
            return null;
        }

        Pattern p = Pattern.compile("(?s)(\\[url=(.+?)\\](.+?)\\[/url\\])");
        Matcher m = p.matcher(input.trim());
        StringBuilder otherBuilder = new StringBuilder();
        StringBuilder ytBuilder = new StringBuilder();

        List<String> ids = new ArrayList<String>();
        while (m.find()) {
            String found = m.group();
            String id = extractYTId(found);
            if (id == null) {
                otherBuilder.append(found);
            } else {
                ids.add(id);
            }
        }

        for (String id : ids) {
            ytBuilder.append("[youtube]" + id + "[/youtube]");
        }

        return ytBuilder.toString() + otherBuilder.toString();
    }

    public static String extractYTId(String ytUrl) {
        String vId = null;
        Pattern p = Pattern.compile("(?s).*(?:youtu.be\\/|v\\/|u\\/\\w\\/|embed\\/|watch\\?v=)([^#\\&\\?\\]]*).*");
        Matcher m = p.matcher(ytUrl);
        if (m.matches()){
            vId = m.group(1);
            vId = vId.replace("[/url]", "");
            vId = vId.replace("[/url", "");
        }
        return vId;
    }

    /**
     * Entry page head: a viewport that allows zoom up to 10x and entry.css by relative href; close
     * it with createFooter.
     */
    public static String createEntryHead()
    {
        return "<HTML><HEAD><META name='viewport' content='initial-scale=1.0,maximum-scale=10.0," +
               "user-scalable=1.0'/><LINK href=\"entry.css\" type=\"text/css\" rel=\"stylesheet\"/>" +
               "</HEAD><body>";
    }

    /**
     * Static page head linking static.css by relative href; close it with createFooter.
     */
    public static String createStaticPageHead()
    {
        return "<HTML><HEAD><LINK href=\"static.css\" type=\"text/css\" rel=\"stylesheet\"/>" +
                "</HEAD><body>";
    }
}
