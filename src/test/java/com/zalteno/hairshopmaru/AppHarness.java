package com.zalteno.hairshopmaru;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringReader;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import shopapi.ShopApiServer;

/** Shared by the tests: the shop API stand-in, a plain HTTP server, and waiting on AsyncTasks. */
final class AppHarness {

    private AppHarness() {
    }

    /** Starts the API stand-in where the app's strings point, serving the given TSV posts. */
    static ShopApiServer startApi(Reader posts) throws Exception {
        newDatabase();
        Context app = RuntimeEnvironment.getApplication();
        // The app builds its URLs with Uri.Builder.authority(), which would encode a ":port",
        // so the stand-in listens on the scheme's default port.
        int port = URI.create("http://" + app.getString(R.string.jm_api_domain)).getPort();
        port = port < 0 ? 80 : port;
        return new ShopApiServer(port, app.getString(R.string.jm_api_path), posts);
    }

    static ShopApiServer startApi(String... tsvLines) throws Exception {
        return startApi(new StringReader(String.join("\n", tsvLines)));
    }

    /** SQLiteDBHelper's instance lives as long as the process; each test has a new application. */
    static void newDatabase() throws Exception {
        Field instance = SQLiteDBHelper.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /** Puts a row into the table as the sync does: post_id, title, content, image, date, start, end. */
    static void putRow(String type, String... values) {
        ContentValues row = new ContentValues();
        row.put("type", type);
        for (int i = 0; i < values.length; i++) {
            row.put(SQLiteDBHelper.COLUMN_LIST[i + 2], values[i]);
        }
        SQLiteDatabase db = new SQLiteDBHelper(RuntimeEnvironment.getApplication()).getWritableDatabase();
        db.insert(SQLiteDBHelper.DB_TABLE, null, row);
        db.close();
    }

    /** The rows of one type, each as "post_id|post_title|post_content|post_image|post_date|start|end". */
    static List<String> rows(String type) {
        List<String> rows = new ArrayList<String>();
        SQLiteDatabase db = new SQLiteDBHelper(RuntimeEnvironment.getApplication()).getReadableDatabase();
        Cursor cursor = db.query(
                SQLiteDBHelper.DB_TABLE, SQLiteDBHelper.COLUMN_LIST, "type=?", new String[] {type}, null, null, null);
        while (cursor.moveToNext()) {
            StringBuilder row = new StringBuilder(cursor.getString(2));
            for (int i = 3; i < SQLiteDBHelper.COLUMN_LIST.length; i++) {
                row.append('|').append(cursor.getString(i));
            }
            rows.add(row.toString());
        }
        cursor.close();
        db.close();
        return rows;
    }

    /** The text that list row position shows in the view with the given id. */
    static String rowText(Activity activity, int position, int id) {
        ListView list = (ListView) activity.findViewById(R.id.listview);
        View row = list.getAdapter().getView(position, null, list);
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** Builds the activity that the given screen, or the app, started last with startActivity. */
    @SuppressWarnings("unchecked")
    static <T extends Activity> T nextScreen(Class<T> expected) {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(expected, intent).setup().get();
    }

    /** How many requests the servers from serve() have answered. */
    static final AtomicInteger served = new AtomicInteger();

    /** A server on a free local port that answers every request with this status and body. */
    static HttpServer serve(final int status, final byte[] body) throws IOException {
        return serve(0, status, body);
    }

    /** The same on the given port: the API's, to answer the app with a broken reply. */
    static HttpServer serve(int port, final int status, final byte[] body) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            served.incrementAndGet();
            exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
            OutputStream out = exchange.getResponseBody();
            out.write(body);
            out.close();
        });
        server.start();
        return server;
    }

    static String url(HttpServer server, String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** Waits for the AsyncTasks started so far, then runs their onPostExecute. */
    static void finishTasks() throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        FutureTask<Void> marker = new FutureTask<Void>(() -> null);
        AsyncTask.SERIAL_EXECUTOR.execute(marker);
        marker.get(60, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
