package com.obtavo.myata.rules;

import android.app.Activity;
import android.app.Application;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.util.Pair;

import com.obtavo.myata.AppTest;
import com.obtavo.myata.R;
import com.obtavo.myata.activity.view.CategoryCell;
import com.obtavo.myata.activity.view.VkWallPostCell;
import com.obtavo.myata.util.C;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Comparator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The text a post cell shows (job 6): C.handleText's link markers turned into spans by the cell's
 * crSpannable, and the collapsed preview cut to three rows; cells built as a layout builds them.
 */
public class VkWallPostCellRulesTest extends AppTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void linkMarkersBecomeSpansThatOpenTheirTargets() {
        String text = C.handleText("Рецепт от [club5|Бара] тут: www.mint.example/mojito.");
        Pair<Boolean, CharSequence> shown = VkWallPostCell.crSpannable(app, text, false);
        assertFalse(shown.first);
        assertEquals("Рецепт от Бара тут: www.mint.example/mojito.", shown.second.toString());

        ClickableSpan[] spans = spans(shown.second);
        assertEquals(2, spans.length);
        assertEquals("Бара", covered(shown.second, spans[0]));
        assertEquals("www.mint.example/mojito", covered(shown.second, spans[1]));
        spans[0].onClick(null);
        assertEquals("http://vk.com/club5", shadowOf(app).getNextStartedActivity().getDataString());
        spans[1].onClick(null);
        assertEquals("http://www.mint.example/mojito", shadowOf(app).getNextStartedActivity().getDataString());
    }

    @Test
    public void collapsedTextIsCutWhereItsThreeRowsRunOut() {
        // A line that ends in a break takes a whole row however short: the third break is the cut.
        Pair<Boolean, CharSequence> lines = VkWallPostCell.crSpannable(app, "a\nb\nc\nd", true);
        assertTrue(lines.first);
        assertEquals("a\nb\nc...", lines.second.toString());
        Pair<Boolean, CharSequence> shortText = VkWallPostCell.crSpannable(app, "a\nb", true);
        assertFalse(shortText.first);
        assertEquals("a\nb", shortText.second.toString());

        // A link that crosses the end keeps at least 20 of its characters, still a link; the rest is gone.
        int row = C.pixelsToDp(C.width()) / 8;
        char[] x = new char[row * 3 - 21];
        Arrays.fill(x, 'x');
        String plain = new String(x) + " ";
        String link = "www.mint.example/recipes/mojito-classic";
        Pair<Boolean, CharSequence> cut = VkWallPostCell.crSpannable(app,
                C.handleText(plain + link + " и ещё"), true);
        assertTrue(cut.first);
        assertEquals(plain + link.substring(0, 20) + "...", cut.second.toString());
        ClickableSpan[] spans = spans(cut.second);
        assertEquals(1, spans.length);
        assertEquals(link.substring(0, 20) + "...", covered(cut.second, spans[0]));

        // Two rows of text, a short link and a word fit the three rows: nothing is cut.
        String twoRows = new String(x, 0, row * 2) + " ";
        Pair<Boolean, CharSequence> fits = VkWallPostCell.crSpannable(app,
                C.handleText(twoRows + "www.a.example и всё"), true);
        assertFalse(fits.first);
        assertEquals(twoRows + "www.a.example и всё", fits.second.toString());
    }

    @Test
    public void cellsBuiltFromLayoutAttributesHaveTheirViews() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        assertNotNull(new VkWallPostCell(activity, null).findViewById(R.id.itemDescription));
        CategoryCell category = new CategoryCell(activity, null);
        category.setObject(null, false);
        assertEquals(activity.getString(R.string.login_to_read_your_groups), category.categoryTitle.getText().toString());
    }

    private static ClickableSpan[] spans(CharSequence text) {
        Spanned spanned = (Spanned) text;
        ClickableSpan[] spans = spanned.getSpans(0, text.length(), ClickableSpan.class);
        Arrays.sort(spans, Comparator.comparingInt(spanned::getSpanStart));
        return spans;
    }

    private static String covered(CharSequence text, ClickableSpan span) {
        Spanned spanned = (Spanned) text;
        return text.subSequence(spanned.getSpanStart(span), spanned.getSpanEnd(span)).toString();
    }
}
