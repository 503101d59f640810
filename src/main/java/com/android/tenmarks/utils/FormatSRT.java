/*
 * Turns an SRT stream into a TimedTextObject. A line containing "-->" starts a caption with its
 * start and end times, the text lines after it are appended, and an empty line stores the caption.
 * End of input stores the last caption, and writing always throws.
 */
package com.android.tenmarks.utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Reads SubRip (.srt) captions: UTF-8, optional BOM, lines of one caption joined with "<br />".
 */
public class FormatSRT implements TimedTextFileFormat {

    @Override
    public TimedTextObject parseFile(String fileName, InputStream is) throws IOException {
        TimedTextObject tto = new TimedTextObject();
        BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
        try {
            Caption caption = null;
            String line = reader.readLine();
            // The byte order mark arrives as a leading U+FEFF character, and only the first line
            // can carry it.
            if (line != null && line.startsWith("\uFEFF")) {
                line = line.substring(1);
            }
            for (; line != null; line = reader.readLine()) {
                line = line.trim();
                if (line.contains("-->")) {
                    String[] times = line.split("-->");
                    caption = new Caption();
                    caption.start = new CloseCaptionTime(times[0].trim());
                    // Anything after the end time is dropped; for example, "00:00:05,000 X1:10"
                    // keeps only "00:00:05,000".
                    caption.end = new CloseCaptionTime(times[1].trim().split("\\s+")[0]);
                } else if (line.isEmpty()) {
                    add(tto, caption);
                    caption = null;
                } else if (caption != null) {
                    caption.content += (caption.content.isEmpty() ? "" : "<br />") + line;
                }
            }
            add(tto, caption);
        } finally {
            reader.close();
        }
        return tto;
    }

    private static void add(TimedTextObject tto, Caption caption) {
        if (caption != null) {
            int key = caption.start.mseconds;
            // A caption whose start time is already taken moves one ms later, so neither caption
            // replaces the other; for example, two captions at 62500 get the keys 62500 and 62501.
            while (tto.captions.containsKey(key)) {
                key++;
            }
            tto.captions.put(key, caption);
        }
    }

    @Override
    public Object toFile(TimedTextObject tto) {
        throw new UnsupportedOperationException("SRT writing is not supported");
    }
}
