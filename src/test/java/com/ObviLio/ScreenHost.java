package com.ObviLio;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The host's part for a screen under Robolectric, as the system and the device would do it: the
 * services that the screen binds and starts run (one instance each, as in a process), every data
 * source decodes as a one-minute track, and a web server on 127.0.0.1 serves the screen's tracks.
 * The screen gets those tracks through its saved playlist file, which its PlaylistManager loads.
 * The web proxy setting points at that server too, so the shipped tracks' feed
 * (http://example.com/...) is served here and nothing leaves this machine.
 */
class ScreenHost {
    final String screen;
    final Class<? extends AndromoActivity> type;
    final Application app = RuntimeEnvironment.getApplication();
    final HttpServer server;
    final String base;
    final Map<String, byte[]> pages = new HashMap<String, byte[]>();
    /** Paths served slowly: half the body, then the rest after two seconds. */
    final Set<String> slow = new HashSet<String>();
    final List<Intent> otherStarts = new ArrayList<Intent>();
    private final List<Intent> bindIntents = new ArrayList<Intent>();
    private final Map<String, ServiceController<? extends Service>> running = new HashMap<String, ServiceController<? extends Service>>();

    ScreenHost(String screen) throws Exception {
        this.screen = screen;
        type = Class.forName("com.ObviLio." + screen).asSubclass(AndromoActivity.class);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 10));
        // A process starts with no playlist in memory and its own LocalBroadcastManager.
        managerPlaylist(Class.forName(type.getName() + "_PlaylistManager"), "set", (Playlist) null);
        newLocalBroadcastManager();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                byte[] body = pages.get(exchange.getRequestURI().getPath());
                String type = exchange.getRequestURI().getPath().endsWith(".html") ? "text/html" : "audio/mpeg";
                exchange.getResponseHeaders().add("Content-Type", type);
                exchange.sendResponseHeaders(body != null ? 200 : 404, body != null ? body.length : -1);
                if (body != null && slow.contains(exchange.getRequestURI().getPath())) {
                    try {
                        exchange.getResponseBody().write(body, 0, body.length / 2);
                        exchange.getResponseBody().flush();
                        Thread.sleep(2000);
                        exchange.getResponseBody().write(body, body.length / 2, body.length - body.length / 2);
                    } catch (IOException | InterruptedException e) {
                        // The client went away.
                    }
                } else if (body != null) {
                    exchange.getResponseBody().write(body);
                }
                exchange.close();
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
        bind(new Intent("com.ObviLio.audio.action.START", null, app, AudioService.class));
        bind(new Intent(app, AudioCacheService.class));
    }

    private void bind(Intent intent) {
        bindIntents.add(intent);
        ServiceController<? extends Service> controller = controller(intent);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(),
                controller.get().onBind(intent));
    }

    @SuppressWarnings("unchecked")
    private ServiceController<? extends Service> controller(Intent intent) {
        String name = intent.getComponent().getClassName();
        ServiceController<? extends Service> controller = running.get(name);
        if (controller == null) {
            try {
                controller = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
            // One instance a service, as in a process: an IntentService works through its intents in order.
            running.put(name, controller);
        }
        return controller;
    }

    <T extends Service> T service(Class<T> type) {
        return type.cast(controller(new Intent(app, type)).get());
    }

    /** The tracks the screen's manager will load: a saved playlist file, as the screen left it. */
    void givePlaylist(String... entries) throws IOException {
        String[] files = new String[entries.length / 3];
        String[] titles = new String[files.length];
        String[] types = new String[files.length];
        for (int i = 0; i < files.length; i++) {
            files[i] = entries[3 * i].replace("$", base);
            titles[i] = entries[3 * i + 1];
            types[i] = entries[3 * i + 2];
        }
        Playlist playlist = new Playlist.PlaylistExpander(screen + "/playlist_1", type.getName())
                .addTracks(files, titles, titles, types).build();
        new Playlist.PlaylistLoader(playlist).save(app, screen + "_playlist.json");
    }

    /** A manager's static playlist getter or setter; its name differs from manager to manager. */
    static Playlist managerPlaylist(Class<?> manager, String kind, Playlist... arg) throws Exception {
        for (Method m : manager.getDeclaredMethods()) {
            boolean setter = m.getParameterTypes().length == 1 && m.getParameterTypes()[0] == Playlist.class
                    && m.getReturnType() == void.class;
            boolean getter = m.getParameterTypes().length == 0 && m.getReturnType() == Playlist.class;
            if (Modifier.isStatic(m.getModifiers()) && (kind.equals("set") ? setter : getter)) {
                m.setAccessible(true);
                return (Playlist) m.invoke(null, (Object[]) arg);
            }
        }
        throw new AssertionError(manager + " has no static playlist " + kind + "ter");
    }

    /** The screens that the launcher lists, in its order. */
    static List<Object[]> screens() throws Exception {
        List<Object[]> screens = new ArrayList<Object[]>();
        NodeList arrays = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new File("src/main/res/values/ui_arrays.xml")).getElementsByTagName("string-array");
        for (int i = 0; i < arrays.getLength(); i++) {
            Element array = (Element) arrays.item(i);
            if (array.getAttribute("name").equals("launcher_screen_classes")) {
                NodeList items = array.getElementsByTagName("item");
                for (int j = 0; j < items.getLength(); j++) {
                    screens.add(new Object[]{items.item(j).getTextContent().trim().substring("com.ObviLio.".length())});
                }
            }
        }
        return screens;
    }

    /** The screen opened from the launcher with four tracks: two assets, a remote file, a live stream. */
    static ActivityController<? extends AndromoActivity> openScreen(final ScreenHost host) throws Exception {
        host.givePlaylist("track1.mp3", "Asset one", "asset", "track2.mp3", "Asset two", "asset",
                "$/remote.mp3", "Remote", "file", "$/stream", "Radio", "stream");
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        RecyclerView list = (RecyclerView) launcher.findViewById(R.id.launcher_list);
        list.measure(0, 0);
        list.layout(0, 0, 1000, 10000);
        List<Object[]> screens = screens();
        int position = 0;
        while (!screens.get(position)[0].equals(host.screen)) {
            position++;
        }
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        Intent opened = shadowOf(launcher).getNextStartedActivity();
        final ActivityController<? extends AndromoActivity> controller = Robolectric.buildActivity(host.type, opened).setup();
        host.await(() -> rows(controller.get()) == 4);
        return controller;
    }

    static int rows(AndromoActivity screen) {
        RecyclerView.Adapter adapter = ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter();
        return adapter != null ? adapter.getItemCount() : 0;
    }

    /** Starts what was started, as the system would, until nothing more is. */
    void runStarted() {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            String name = intent.getComponent() != null ? intent.getComponent().getClassName() : "";
            boolean bound = false;
            for (Intent bind : bindIntents) {
                // Robolectric lists a bindService among the started services; the system doesn't.
                bound |= bind.filterEquals(intent);
            }
            if (bound) {
                continue;
            }
            if (!name.startsWith("com.ObviLio.")) {
                otherStarts.add(intent);
            } else {
                controller(intent).withIntent(intent).startCommand(0, 1);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Runs the host until the condition holds. */
    void await(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 30000;
        while (true) {
            runStarted();
            // The main looper's clock moves on too, so that a player's preparation comes due.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > deadline) {
                fail("timed out");
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    void close() {
        server.stop(0);
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        newLocalBroadcastManager();
    }

    /** Robolectric gives each test its own application, so also its own LocalBroadcastManager. */
    private static void newLocalBroadcastManager() {
        try {
            Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
