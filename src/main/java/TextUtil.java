import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;

/**
 * Static text helpers: label trimming, manifest lookup and pixel-width line wrapping.
 */
public final class TextUtil {

   // Trim a prefix (label) from a string, up to and including a ':' character
    public static String trimAfterColon(String str) {
        // Only the first ':' counts, so "Time: 10:30" gives "10:30". Without a colon the whole
        // string is trimmed. A null str throws.
        int i = str.indexOf(":");
        return (i > -1) ? str.substring(i + 1).trim() : str.trim();
    }

    // Read a named attribute from the manifest, or return str if it is missing
    public static String readManifestAttribute(String key, String str) {
        // The literal only supplies a Class (String) to reach getResourceAsStream, and the leading
        // '/' makes the path absolute. A missing manifest makes the first read throw; the catch
        // swallows it, the buffer stays empty and str is returned.
        DataInputStream dataInput =  new DataInputStream(("uti1.class".getClass()).getResourceAsStream("/META-INF/MANIFEST.MF"));
        int read = 0;
        StringBuffer buffer = new StringBuffer();
        try
        {
            do {
                if(read == -1) {
                    break;
                }
                read = dataInput.read();
                // Every space is dropped, so keys must be passed without spaces, and returned
                // values lose their inner spaces too.
                if(read != ' ') {
                    buffer.append((char)read);
                }
            }
            while(true);
            dataInput.close();
        }
        catch (Exception e) { ; }

        // This takes the first match anywhere, even inside another key. With spaces gone, +1 skips
        // the ':', the value runs to the next '\n', and trim() removes a '\r'. Example:
        // "MIDlet-Name: My Game" gives "MyGame".
        int keyIdx = buffer.toString().indexOf(key);
        return keyIdx == -1 ? 
            str : buffer
                        .toString()
                        .substring(keyIdx + key.length() + 1, buffer.length())
                        .substring(0, buffer
                                        .toString()
                                        .substring(keyIdx + key.length() + 1, buffer.length())
                                        .indexOf("\n"))
                        .trim();
    }
  
    /**
     * Wrap a String to Specified Width.
     *
     * @param  text     Source string to wrap
     * @param  width    Desired width
     * @param  font    Font in use (or null for default font)
     * @param  indent    Number of pixels to leave blank at end of line
     * @param  breakafter   A linebreak will always be forced after this character
     * @return          String[] containing lines of wrapped text
     */
    public static String[] wrapText(String text, int width, Font font, int indent, String breakafter) {
        String[] lines;
        String line = null;
        // From here on, width is the usable width, so indent pixels stay blank.
        width = width - indent;
        // The appended breakafter ends the last segment. The tail code strips exactly one
        // character again, so breakafter is assumed to be a single character. An empty one forces
        // no break, as null does.
        if(breakafter != null && breakafter.length() == 0) {
            breakafter = null;
        }
        if(breakafter != null && breakafter != "") {
            if(!text.endsWith(breakafter)) {
                text = text + breakafter;
            }
        }

        // if the font is null then use a small monospace font
        if (font == null)
            font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        // current position in the text
        int i = 0;
        // the text left after the last break
        String tail;
        // start of the line currently being built
        int lineStart = 0;

        // used to track where the last wrap occurred in the raw data
        int startNext = 0;
        // the list we eventually return.
        Vector breakList = new Vector();

        // line is text[lineStart, i) and never includes the character at i, so the final
        // character is only seen after the loop.
        for (i = 0; i < text.length(); i++) {
            // the line built so far
            line = text.substring(lineStart, i);
            if (breakafter != null && line.endsWith(breakafter)) { // new break
                // point found.
                // detected a breakafter in the current breakbuffer
                line = text.substring(lineStart, i);
                // Segments of one character or less are dropped, so empty lines produce no entry.
                if (line.length() > 1) {
                    breakList.addElement(line);
                }
                startNext = i;
                lineStart = i; // set this to the next char in the stream. Otherwise
                // we'd double up.
            }
            else {
                if (line.endsWith("\r\n")) // PC-style break
                {
                    line = text.substring(lineStart, i - 2); // drop both break characters
                    if (line.length() > 0) {
                        breakList.addElement(line);
                    }
                    startNext = i;
                    lineStart = i;
                }
                else if (line.endsWith("\n")) { // new break point found.
                    // unix style breaker detected
                    line = text.substring(lineStart, i - 1);
                    if (line.length() > 0) {
                        breakList.addElement(line);
                    }
                    startNext = i;
                    lineStart = i;
                }
                else if (line.endsWith("\r")) { // new break point found.
                    line = text.substring(lineStart, i - 1);
                    if (line.length() > 0) {
                        breakList.addElement(line);
                    }
                    startNext = i;
                    lineStart = i;
                }
                else if (font.stringWidth(line) > (width - font.stringWidth("\u4e00"))
                        && font.stringWidth(line) <= width) {
                    // the line is within one wide character of the width
                    breakList.addElement(line);
                    startNext = i;
                    lineStart = i;
                }
            }
        }

        // add the text after the last break
        if (i > startNext)
        {
            tail = text.substring(startNext, text.length());

            if (tail.endsWith("\r\n")) {
                tail = tail.substring(0, tail.length() - 2);
            }
            else if (tail.endsWith("\n")) {
                tail = tail.substring(0, tail.length() - 1);
            }
            else if (tail.endsWith("\r")) {
                tail = tail.substring(0, tail.length() - 1);
            }
            else { // strip a trailing breakafter character
                if (breakafter != null && tail.endsWith(breakafter))
                    tail = tail.substring(0, tail.length() - 1);

            }

            // Unlike segments inside the loop, the tail has no minimum length.
            if (tail != null && tail.length() > 0) {
                breakList.addElement(tail);
            }
        }

        lines = new String[breakList.size()];
        for (i = 0; i < breakList.size(); i++) {
            lines[i] = (String)breakList.elementAt(i);

        }
        return lines;
    }
}
