/*
 * Checks the chat rules against a loopback HTTP server that is started fresh for each test:
 * grouping messages under day headers in a MessageList, parsing titles, descriptions, images and
 * favicons out of pages, and the memory and disk caches behind link previews. setUp resets
 * statics, then serves two fixed page heads and counts every request path in hits. tearDown stops
 * the server. The tests read hits to tell a real fetch from a cached answer. JUnit builds a new
 * instance per test, so the counts start empty each time.
 */
package com.jalberix.wiatag.ui.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.ResultReceiver;

import com.jalberix.chat.ChatItem;
import com.jalberix.chat.ChatUtilsKt;
import com.jalberix.chat.LinkDetector;
import com.jalberix.chat.MessageList;
import com.jalberix.chat.linkpreview.WebPage;
import com.jalberix.chat.linkpreview.WebPageParser;
import com.jalberix.chat.linkpreview.transport.LinkParseListener;
import com.jalberix.chat.linkpreview.transport.LinkPreviewManager;
import com.jalberix.chat.linkpreview.transport.LinkRequest;
import com.jalberix.chat.linkpreview.transport.ParseResponse;
import com.jalberix.chat.message.Message;
import com.jalberix.chat.message.MessageState;
import com.jalberix.chat.message.MessageType;
import com.jalberix.wiatag.TestSupport;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules the chat jobs rest on: day grouping, link parsing and the preview caches. */
@RunWith(RobolectricTestRunner.class)
public class ChatRulesTest {
    private Application app;
    private HttpServer http;
    private String base;
    /**
     * Request count per path, filled by the server's handler thread and read by the test thread,
     * hence the concurrent map.
     */
    private final Map<String, Integer> hits = new ConcurrentHashMap<>();

    @Before
    public void setUp() throws Exception {
        TestSupport.resetStatics();
        app = RuntimeEnvironment.getApplication();
        // Port 0 lets the system pick a free port, and a backlog of 0 takes the system default;
        // base reads the chosen port back once the server is started.
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // merge stores 1 on a path's first request and adds 1 on each later one, so a count of
            // 2 means two real fetches.
            hits.merge(path, 1, Integer::sum);
            // Only /og gets Open Graph tags and three icons (16x16, 64x64 and "any"); every other
            // path gets a plain title, a touch icon and an unsized icon.
            String head = path.equals("/og")
                    ? "<meta property=\"og:title\" content=\"OG title\"><meta property=\"og:description\" content=\"About\">"
                    + "<meta property=\"og:image\" content=\"/big.png\"><link rel=\"icon\" sizes=\"16x16\" href=\"/s.png\">"
                    + "<link rel=\"icon\" sizes=\"64x64\" href=\"/l.png\"><link rel=\"icon\" sizes=\"any\" href=\"/a.svg\">"
                    : "<title>Plain title</title><link rel=\"apple-touch-icon\" href=\"/t.png\"><link rel=\"icon\" href=\"/f.ico\">";
            byte[] page = ("<html><head>" + head + "</head><body></body></html>").getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/html");
            // /missing still carries the same body, so its failure can only come from the 404
            // status; the length is fixed here and must be sent before the body is written.
            exchange.sendResponseHeaders(path.equals("/missing") ? 404 : 200, page.length);
            exchange.getResponseBody().write(page);
            // Closing ends the exchange; without it the client would keep waiting for the body to
            // finish.
            exchange.close();
        });
        http.start();
        base = "http://127.0.0.1:" + http.getAddress().getPort();
    }

    @After
    public void tearDown() {
        http.stop(0);
    }

    @Test
    public void messagesAreGroupedUnderDayHeadersAndKeptInTimeOrder() {
        // a and b fall on day 0, and c on day 1.
        ChatMessage a = message(1, day(0, 10), MessageType.OUTGOING, MessageState.NORMAL);
        ChatMessage b = message(2, day(0, 12), MessageType.OUTGOING, MessageState.NORMAL);
        ChatMessage c = message(3, day(1, 9), MessageType.INCOMING, MessageState.NORMAL);
        List<ChatItem<?>> grouped = ChatUtilsKt.groupByDay(Arrays.<Message<?>>asList(a, b, c));
        // Read with header 2, outgoing 0 and incoming 1: header, a, b, header, c.
        assertEquals(Arrays.asList(2, 0, 0, 2, 1), types(grouped));
        // A header's item is midnight of its day, as day(n, 0) gives.
        assertEquals(day(0, 0), grouped.get(0).getItem());
        assertEquals(day(1, 0), grouped.get(3).getItem());

        MessageList list = new MessageList();
        list.setItems(grouped);
        // an update replaces the message with the same payload in place
        list.updateItems(Arrays.<Message<?>>asList(message(2, day(0, 12), MessageType.OUTGOING, MessageState.FAILED)));
        assertEquals(Arrays.asList(2, 0, 0, 2, 1), types(list));
        // Index 2 is b, now FAILED, and it stays in b's slot.
        assertEquals(MessageState.FAILED, ((Message<?>) list.getItem(2).getItem()).getState());
        // a message on an earlier day and one on a later day get their own headers; one on a shown day does not
        list.updateItems(Arrays.<Message<?>>asList(message(4, day(-1, 8), MessageType.INCOMING, MessageState.NORMAL),
                message(5, day(1, 8), MessageType.OUTGOING, MessageState.NORMAL),
                message(6, day(2, 7), MessageType.OUTGOING, MessageState.NORMAL)));
        // Traced: header(-1), 4, header(0), a, b, header(1), 5 at 8:00 ahead of c at 9:00,
        // header(2), 6, so time order holds inside a day.
        assertEquals(Arrays.asList(2, 1, 2, 0, 0, 2, 0, 1, 2, 0), types(list));
        assertEquals(6L, ((Message<?>) list.getItem(9).getItem()).getPayload());
        assertEquals(5L, ((Message<?>) list.getItem(6).getItem()).getPayload());
        // removing the only message of a day drops its header too
        list.removeMessage(message(6, 0, MessageType.OUTGOING, MessageState.NORMAL));
        list.removeMessage(message(1, 0, MessageType.OUTGOING, MessageState.NORMAL));
        // Message 6 was alone on day 2, so its header goes; b keeps day 0's header after a is
        // removed.
        assertEquals(Arrays.asList(2, 1, 2, 0, 2, 0, 1), types(list));
        assertEquals(4L, ((Message<?>) list.findFirstMessage()).getPayload());
        // messages without a payload are equal, so a set keeps one
        Message<Long> draft = new Message<>(null, "draft", 0, MessageType.OUTGOING, MessageState.SENDING, null);
        assertEquals(1, new HashSet<>(Arrays.asList(draft, new Message<Long>(null, "again", 0, MessageType.OUTGOING, MessageState.SENDING, null))).size());
    }

    @Test
    public void pageParsingReadsOpenGraphTitleFallbackAndLargestFavicon() {
        // Both the link with a scheme and the bare www link are found, in text order.
        List<com.jalberix.chat.TextLink> links = LinkDetector.INSTANCE.findLinks("go " + base + "/og then www.example.org");
        assertEquals(2, links.size());
        assertEquals(base + "/og", links.get(0).getLinkText());

        WebPage og = new WebPageParser(base + "/og", false).parse().getPreview();
        assertEquals("127.0.0.1", og.getHost());
        assertEquals("OG title", og.getTitle());
        assertEquals("About", og.getDescription());
        // The relative og:image and icon paths come back resolved against the page's scheme, host
        // and port.
        assertEquals(base + "/big.png", og.getContentImageUrl());
        // 64x64 beats 16x16, and the "any" icon is not chosen.
        assertEquals(base + "/l.png", og.getFaviconUrl());

        // no scheme: http is assumed; no og: tags: the document title; icons without sizes: the first icon
        WebPage plain = new WebPageParser(base.substring("http://".length()) + "/plain", false).parse().getPreview();
        assertEquals("Plain title", plain.getTitle());
        // A missing description comes back empty, while a missing image comes back null.
        assertEquals("", plain.getDescription());
        assertNull(plain.getContentImageUrl());
        assertEquals(base + "/f.ico", plain.getFaviconUrl());

        ParseResponse missing = new WebPageParser(base + "/missing", false).parse();
        assertFalse(missing.isSuccess());
        assertNull(missing.getPreview());
    }

    @Test
    public void previewsAreCachedOnDiskAndInMemoryButFailuresAreFetchedAgain() {
        List<Integer> codes = new ArrayList<>();
        // With a null handler, the receiver runs onReceiveResult on the sending thread, so codes
        // is filled before execute returns.
        ResultReceiver receiver = new ResultReceiver(null) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                codes.add(resultCode);
            }
        };
        String link = base + "/og";
        new LinkRequest(link).execute(app, receiver);
        new LinkRequest(link).execute(app, receiver);
        // The second request for the same link is answered from a cache, so the server sees /og
        // only once.
        assertEquals(Integer.valueOf(1), hits.get("/og"));
        assertEquals("OG title", LinkPreviewManager.Companion.getMemoryCache().get(link).getPreview().getTitle());

        new LinkRequest(base + "/missing").execute(app, receiver);
        new LinkRequest(base + "/missing").execute(app, receiver);
        assertEquals(Integer.valueOf(2), hits.get("/missing"));
        // Success reports 0 and failure 1; failures are not kept, so each /missing request reaches
        // the server.
        assertEquals(Arrays.asList(0, 0, 1, 1), codes);
        // each disk hit closes the file it read
        int open = new File("/proc/self/fd").list().length;
        for (int i = 0; i < 20; i++) new LinkRequest(link).execute(app, receiver);
        // A slack of 10 descriptors allows for unrelated files; twenty unclosed reads would exceed
        // it.
        assertTrue(new File("/proc/self/fd").list().length < open + 10);

        // the manager answers a link in memory at once, without starting the parsing service
        List<String> parsed = new ArrayList<>();
        LinkPreviewManager manager = new LinkPreviewManager(app, false);
        manager.addListener(new LinkParseListener() {
            @Override
            public void onParsed(String l) {
                parsed.add(l);
            }

            @Override
            public void onParseError(String l) {
            }
        });
        manager.parseLink(link);
        assertEquals(Arrays.asList(link), parsed);
        assertNull(shadowOf(app).getNextStartedService());

        // offline nothing is kept, so the manager parses the link once the device is online
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The shadow's default network is kept so it can be restored after the offline request.
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        new LinkRequest(base + "/later").execute(app, receiver);
        shadowOf(connectivity).setActiveNetworkInfo(online);
        manager.parseLink(base + "/later");
        // A started service shows that the link was parsed rather than answered from a cache.
        assertNotNull(shadowOf(app).getNextStartedService());
    }

    private static ChatMessage message(long id, long time, MessageType type, MessageState state) {
        // The id doubles as the payload that updates and removals match on.
        return new ChatMessage(id, "m" + id, time, type, state, null);
    }

    /** Local time: the given day after a fixed date, at the given hour. */
    private static long day(int day, int hour) {
        Calendar calendar = Calendar.getInstance();
        // clear zeroes every field first, so minutes, seconds and milliseconds are 0 and a day and
        // hour give the same instant in every run.
        calendar.clear();
        // Calendar is lenient by default, so 10 + day rolls across month ends; day -1 gives the
        // day before the fixed date.
        calendar.set(2024, Calendar.MARCH, 10 + day, hour, 0);
        return calendar.getTimeInMillis();
    }

    /**
     * Reads types from the raw groupByDay output, before any MessageList is involved.
     */
    private static List<Integer> types(List<ChatItem<?>> items) {
        List<Integer> types = new ArrayList<>();
        for (ChatItem<?> item : items) types.add(item.getItemType());
        return types;
    }

    /**
     * Reads types through MessageList's index accessors, so the order checked is the list's own.
     */
    private static List<Integer> types(MessageList list) {
        List<Integer> types = new ArrayList<>();
        for (int i = 0; i < list.size(); i++) types.add(list.getItemType(i));
        return types;
    }
}
