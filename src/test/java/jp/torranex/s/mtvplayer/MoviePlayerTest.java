package jp.torranex.s.mtvplayer;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.NetworkOnMainThreadException;
import android.widget.VideoView;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.net.URL;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;

import moviesv.MovieServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.util.ReflectionHelpers;

/** MoviePlayer の仕事を、Android (Robolectric) の起動どおりに Movie Server2 のスタブ相手に確かめる。 */
@RunWith(RobolectricTestRunner.class)
public class MoviePlayerTest {

    /**
     * Link query for delivery 10 with challenge code c1 on NAS 3; playsALink expects pgid=10 and
     * nasno=3 in the video URI built from it.
     */
    private static final String LINK = "delivery_id=10&ccd=c1&nnm=3";

    /**
     * Captured once at class load, so a test that installs its own selector can put the platform
     * default back.
     */
    private static final ProxySelector PROXY = ProxySelector.getDefault();

    private MovieServer server;

    /**
     * Passed as the player argument of every listener callback; remembersThePosition moves its
     * shadow to STARTED to simulate running playback.
     */
    private final MediaPlayer mp = new MediaPlayer();

    @Before
    public void startServer() throws Exception {
        // The relative path resolves against the working directory, and MovieServer serves video
        // files from the data file's folder.
        server = new MovieServer(Path.of("src/test/resources/moviesv/deliveries.txt"));
        // Port 0 lets the OS pick a free port, and the system properties route the app's plain
        // HTTP requests to the server whatever host they name.
        proxy(server.start(0));
        // Puts the default back in case playsALink failed before it could restore it.
        ProxySelector.setDefault(PROXY);
        ReflectionHelpers.setStaticField(MoviePlayer.class, "waitDialog", null);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void playsALink() throws Exception {
        // 端末と同じく、main スレッドでの通信は NetworkOnMainThreadException
        ProxySelector.setDefault(new ProxySelector() {
            public List<Proxy> select(URI uri) {
                if (getMainLooper().isCurrentThread()) throw new NetworkOnMainThreadException();
                // Delegating to the saved default keeps the http.proxyHost and http.proxyPort
                // routing to the server for calls made off the main thread.
                return PROXY.select(uri);
            }

            public void connectFailed(URI uri, SocketAddress sa, IOException e) {
            }
        });
        MoviePlayer player = link(LINK).get();
        // Restored before the test makes its own request from the main thread, which the selector
        // above would refuse.
        ProxySelector.setDefault(PROXY);
        String uri = shadowOf(video(player)).getVideoURIString();
        // The server issues a new random hex key as m1id on each authentication, so the pattern
        // accepts any word characters there.
        assertTrue(uri, uri.matches("http://video\\.example/nmk1ozi3/i_mega/get_movie2\\.php\\?pgid=10&m1id=\\w+&nasno=3"));
        // Fetching the URI again checks that the server issued this key for pgid 10; an unknown
        // key or a mismatched pgid gets 403.
        assertEquals(200, ((HttpURLConnection) new URL(uri).openConnection()).getResponseCode());
        // Read before prepare(), after which the dialog is expected to close.
        assertEquals("動画を取得しています...", shadowOf(waitDialog()).getMessage());

        prepare(player);
        // getPreferences is keyed by the activity class, so these values are the ones a later
        // MoviePlayer instance started from the launcher reads.
        SharedPreferences prefs = player.getPreferences(MoviePlayer.MODE_PRIVATE);
        assertEquals("10", prefs.getString("delivery_id", null));
        assertEquals("b40936052466c2684febd9c85d447748", prefs.getString("onetime_password", null));
        assertEquals("3", prefs.getString("nas_num", null));
        assertEquals("http://video.example/nmk1ozi3/", prefs.getString("mov_url", null));
    }

    @Test
    public void sendsToTheSiteWhenItCannotPlay() {
        // MovieServer answers code 3 for a delivery the data file marks ended, before it checks
        // m1id.
        MoviePlayer player = link("delivery_id=11&ccd=c2&nnm=3").get();
        assertEquals("この番組は配信終了しているため、再生できません。", message());
        clickButton();
        // The positive button is expected to open the site and finish the activity.
        assertEquals(Uri.parse("http://web.example"), shadowOf(player).getNextStartedActivity().getData());
        assertTrue(player.isFinishing());
    }

    @Test
    public void asksForAnUpdate() {
        // The update message needs the server to answer 6, which it does only when appver compares
        // older than the data file's minver as dot-separated numbers.
        packageInfo().versionName = "0.9";
        MoviePlayer player = link(LINK).get();
        assertTrue(message().startsWith("新しいバージョンがリリースされています。"));
        clickButton();
        assertEquals(Uri.parse("market://details?id=jp.torranex.s.mtvplayer"),
                shadowOf(player).getNextStartedActivity().getData());
        assertTrue(player.isFinishing());
    }

    @Test
    public void resumesFromTheLauncher() throws Exception {
        // A first activity plays from the link, saves 5000 ms and is paused, leaving that position
        // in the shared preferences.
        playedUntil(5000);

        VideoView video = video(launcher().get());
        assertTrue(shadowOf(video).getVideoURIString().contains("pgid=10&m1id="));
        ShadowAlertDialog offer = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        // Item 0 resumes, so the test expects a seek to the saved 5000 ms followed by playback in
        // the START state.
        assertArrayEquals(new CharSequence[] {"続きから再生", "初めから再生", "動画を探す"}, offer.getItems());
        offer.clickOnItem(0);
        assertEquals(5000, video.getCurrentPosition());
        assertEquals(ShadowVideoView.START, shadowOf(video).getCurrentVideoState());
    }

    @Test
    public void remembersThePosition() throws Exception {
        ActivityController<MoviePlayer> controller = link(LINK);
        MoviePlayer player = controller.get();
        VideoView video = video(player);
        prepare(player);
        record(video, 5000);
        assertEquals(5000, position(player));

        // 再生中に位置が進まなければ保存せず待機ダイアログ
        shadowOf(mp).setState(ShadowMediaPlayer.State.STARTED);
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(waitDialog().isShowing());
        // Once the position moves on to 6000 it is saved, and the wait dialog should then close.
        record(video, 6000);
        assertEquals(6000, position(player));
        awaitWaitDialogClosed();

        // After pause, progress is no longer saved: 7000 is ignored and 6000 stays.
        controller.pause();
        record(video, 7000);
        assertEquals(6000, position(player));
    }

    @Test
    public void finishesAndForgetsTheDelivery() throws Exception {
        MoviePlayer player = link(LINK).get();
        prepare(player);
        shadowOf(video(player)).getOnCompletionListener().onCompletion(mp);
        ShadowAlertDialog done = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("再生完了しました。", done.getTitle());
        // Item 1 of the completion dialog leads to the site.
        done.clickOnItem(1);
        assertEquals(Uri.parse("http://web.example"), shadowOf(player).getNextStartedActivity().getData());
        assertTrue(player.isFinishing());

        // A fresh launcher start shows the same message as a refused link, meaning no stored
        // delivery is left to resume.
        launcher();
        assertEquals("Example Video Playerで動画を見よう", message());
    }

    @Test
    public void recoversFromAPlaybackError() throws Exception {
        MoviePlayer player = link(LINK).get();
        VideoView video = video(player);
        String uri = shadowOf(video).getVideoURIString();
        prepare(player);
        record(video, 5000);
        // Moving back to 0 shows that recovery seeks to the saved 5000 rather than keeping the
        // live position.
        video.seekTo(0);

        // The listener must return true (error handled); the app is then expected to reopen the
        // same URI at the saved position behind the wait dialog.
        assertTrue(shadowOf(video).getOnErrorListener().onError(mp, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0));
        assertTrue(waitDialog().isShowing());
        assertEquals(uri, shadowOf(video).getVideoURIString());
        assertEquals(5000, video.getCurrentPosition());
        prepare(player);
    }

    @Test
    public void debugBuildChoosesTheServer() {
        // FLAG_DEBUGGABLE on the installed package makes the app ask for a server before loading.
        packageInfo().applicationInfo.flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        MoviePlayer player = link(LINK).get();
        ShadowAlertDialog choice = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("デバックモード：接続先を選択して下さい。", choice.getTitle());
        assertArrayEquals(new CharSequence[] {"Test", "Staging", "Production"}, choice.getItems());
        choice.clickOnItem(0);
        // Choosing Test switches to the test host; the request still reaches MovieServer because
        // it serves as proxy for any host.
        assertTrue(shadowOf(video(player)).getVideoURIString().startsWith("http://video-test.example/nmk1ozi3/i_mega/get_movie2.php"));
    }

    @Test
    public void refusalsSayWhy() throws Exception {
        // Each link() starts a new activity, and message() reads whichever AlertDialog was created
        // last.
        link("delivery_id=10&nnm=3");
        assertEquals("認証情報が取得できませんでした。", message());
        link("delivery_id=10&ccd=wrong&nnm=3");
        assertEquals("Example Video Playerで動画を見よう", message());

        // A second local server that answers every request with 403 replaces MovieServer as proxy,
        // producing the message the app is expected to show for a 403.
        HttpServer outside = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        outside.createContext("/", ex -> { ex.sendResponseHeaders(403, -1); ex.close(); });
        outside.start();
        proxy(outside.getAddress().getPort());
        link(LINK);
        assertEquals("このアプリは日本国内でのみ使用可能です。", message());

        // With that proxy stopped the connection itself fails, giving the communication-error
        // message.
        outside.stop(0);
        link(LINK);
        assertTrue(message().startsWith("サーバーとの通信でエラーが発生しました。"));
    }

    @Test
    public void savesZeroNearTheEnd() throws Exception {
        MoviePlayer player = link(LINK).get();
        prepare(player);
        // 58000 of a 60000 ms video: this close to the end the test expects 0 to be stored, so a
        // later launch starts over.
        record(video(player), 58000);
        assertEquals(0, position(player));
    }

    @Test
    public void noResumeOfferForOneSecondOrLess() throws Exception {
        // At exactly 1000 ms no resume offer is expected, and playback starts directly.
        playedUntil(1000);

        assertEquals(ShadowVideoView.START, shadowOf(video(launcher().get())).getCurrentVideoState());
    }

    @Test
    public void testVersionIsRefusedAtTheLauncher() {
        // A -test versionName is refused even on a launcher start with no link.
        packageInfo().versionName = "1.1-test";
        MoviePlayer player = launcher().get();
        assertEquals("これはテストアプリです。正式版をお待ち下さい。", message());
        clickButton();
        assertTrue(player.isFinishing());
    }

    /**
     * These system properties apply to the whole JVM and are read on each connection, so they
     * redirect every later request until they are set again.
     */
    private static void proxy(int port) {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port));
    }

    /**
     * setup() takes the activity through create, start, postCreate, resume and visible.
     */
    private static ActivityController<MoviePlayer> link(String query) {
        return Robolectric.buildActivity(MoviePlayer.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("mtvplayer://play?" + query))).setup();
    }

    private static ActivityController<MoviePlayer> launcher() {
        return Robolectric.buildActivity(MoviePlayer.class, new Intent(Intent.ACTION_MAIN)).setup();
    }

    /**
     * Robolectric's mutable PackageInfo for the app package; changes to it affect what the app
     * reads through PackageManager.
     */
    private static PackageInfo packageInfo() {
        return shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo("jp.torranex.s.mtvplayer");
    }

    private static VideoView video(MoviePlayer player) {
        return player.findViewById(R.id.videoView);
    }

    private static String message() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    private static int position(MoviePlayer player) {
        // -1 means no position was saved.
        return player.getPreferences(MoviePlayer.MODE_PRIVATE).getInt("play_position", -1);
    }

    private static ProgressDialog waitDialog() {
        // Reads MoviePlayer's private static field; after the reset in setup it is null until the
        // app creates the dialog.
        return ReflectionHelpers.getStaticField(MoviePlayer.class, "waitDialog");
    }

    /** リンクから再生し、ms の位置を記録させてから中断する。 */
    private void playedUntil(int ms) throws InterruptedException {
        ActivityController<MoviePlayer> first = link(LINK);
        prepare(first.get());
        record(video(first.get()), ms);
        // The paused activity is left as it is; its saved position is what a later launcher start
        // reads.
        first.pause();
    }

    /** ms まで再生が進み、1秒たつ。 */
    private static void record(VideoView video, int ms) {
        video.seekTo(ms);
        // idleFor advances the paused main-looper clock by one second and runs any delayed tasks
        // due in that time, such as a periodic position check.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private static void clickButton() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // idle() runs work posted by the click, such as starting the next activity, before the
        // caller inspects the result.
        shadowOf(getMainLooper()).idle();
    }

    /** 60秒の動画の再生準備完了を知らせ、待機ダイアログが閉じるのを待つ。 */
    private void prepare(MoviePlayer player) throws InterruptedException {
        // The duration is set before onPrepared so the app sees a 60 s video; savesZeroNearTheEnd
        // relies on that length.
        shadowOf(video(player)).setDuration(60000);
        shadowOf(video(player)).getOnPreparedListener().onPrepared(mp);
        awaitWaitDialogClosed();
    }

    private static void awaitWaitDialogClosed() throws InterruptedException {
        // Polls at most 50 times, 100 ms apart (about 5 s); sleeping gives other threads time, and
        // idling runs whatever they posted to the main looper.
        for (int i = 0; i < 50 && waitDialog().isShowing(); i++) {
            Thread.sleep(100);
            shadowOf(getMainLooper()).idle();
        }
        // Fails if the dialog is still showing once the limit is reached.
        assertFalse(waitDialog().isShowing());
    }
}
