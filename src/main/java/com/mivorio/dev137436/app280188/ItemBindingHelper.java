package com.mivorio.dev137436.app280188;

import android.text.Html;
import android.view.View;
import android.widget.TextView;

import java.util.Date;

/**
 * Puts a feed item's texts into a list row: markup becomes plain text, and a view whose text is
 * empty is hidden.
 */
class ItemBindingHelper {
    void bindText(TextView view, String html) {
        // U+FFFC stands where fromHtml finds an image; it and every whitespace run become one
        // space. "<p>One</p><p>Two</p>" shows as "One Two".
        String text = html == null ? "" : Html.fromHtml(html, Html.FROM_HTML_MODE_COMPACT).toString()
                .replace('\uFFFC', ' ').replaceAll("\\s+", " ").trim();
        view.setText(text);
        view.setVisibility(text.isEmpty() ? View.GONE : View.VISIBLE);
    }

    /** Shows the stored date as the time since then. */
    void bindDate(TextView view, String pubdate) {
        Date date = pubdate == null ? null : DateUtils2.parse(pubdate);
        // A date in no known form leaves the date view empty and hidden.
        bindText(view, date == null ? "" : DateUtils2.formatRelative(date, new Date()));
    }
}
