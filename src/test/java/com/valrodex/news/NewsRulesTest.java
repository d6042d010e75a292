/*
 * Robolectric tests for News.parseModelWithResponseJsonStr and
 * TimeUtil.distanceTimeWithBeforeTime. Their timestamps are computed back from the current clock,
 * so the expected relative texts hold whenever the test runs.
 */
package com.valrodex.news;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.valrodex.news.model.News;
import com.valrodex.news.utils.TimeUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/** The rules the news lists rest on: the list parser and the relative post time. */
@RunWith(RobolectricTestRunner.class)
public class NewsRulesTest {

    static String ago(long minutes) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
                .format(new Date(System.currentTimeMillis() - minutes * 60000L));
    }

    @Test
    public void parserSkipsItemsWithoutArtidAndReadsFieldsAsText() {
        List<News> list = News.parseModelWithResponseJsonStr("{\"item_list\":["
                + "{\"title\":\"no id\"},"
                + "{\"artid\":null,\"title\":\"null id\"},"
                + "{\"artid\":987,\"title\":\"a\",\"view\":1234,\"descr\":null,\"post_time\":\"" + ago(90) + "\"},"
                + "{\"artid\":\"988\",\"post_time\":\"yesterday\"},"
                + "7,"
                + "{\"artid\":\"989\"}]}");
        // Of the six entries only 987 and 988 are expected back. The first two lack a usable
        // artid, and neither the bare 7 nor the 989 object after it appears.
        assertEquals(2, list.size());
        News a = list.get(0);
        assertEquals("987", a.getArtid());
        assertEquals("1234", a.getView());
        // Numbers come back as text, a JSON null as the string "null", and a missing field as an
        // empty string; 90 minutes rounds down to 1 hour.
        assertEquals("null", a.getDescr());
        assertEquals("", a.getSource());
        assertEquals("1小时前", a.getPost_time());
        assertEquals("988", list.get(1).getArtid());
        // An unparsable post_time such as "yesterday" gives an empty string here, while TimeUtil
        // itself throws, as the second test shows for epoch seconds.
        assertEquals("", list.get(1).getPost_time());

        assertTrue(News.parseModelWithResponseJsonStr("[]").isEmpty());
        assertTrue(News.parseModelWithResponseJsonStr("{\"items\":[]}").isEmpty());
    }

    @Test
    public void postTimeIsShownRelativeUpToThirtyDaysThenAsDate() throws Exception {
        assertEquals("刚刚", TimeUtil.distanceTimeWithBeforeTime(ago(0)));
        assertEquals("5分钟前", TimeUtil.distanceTimeWithBeforeTime(ago(5)));
        // Each case sits one minute below the next unit: 1439 minutes is still hours, and 30 days
        // less a minute is still days; from exactly 30 days on, the date part is shown.
        assertEquals("23小时前", TimeUtil.distanceTimeWithBeforeTime(ago(60 * 24 - 1)));
        assertEquals("29天前", TimeUtil.distanceTimeWithBeforeTime(ago(60 * 24 * 30 - 1)));
        String old = ago(60 * 24 * 30);
        assertEquals(old.substring(0, 10), TimeUtil.distanceTimeWithBeforeTime(old));
        try {
            TimeUtil.distanceTimeWithBeforeTime("1462075200");
            throw new AssertionError("parsed a non-date");
        } catch (ParseException expected) {
        }
    }
}
