/*
 * Plays a streamed video in a VideoView after a server confirms the viewer may watch it. onResume
 * gets the delivery ID, challenge code and NAS number from a VIEW intent's query, or from values
 * saved in the activity's preferences on a MAIN launch; in debug builds a dialog first picks which
 * server set to use. playMovie authenticates over HTTP on a worker thread it waits for, builds the
 * movie URL from the key the server returns, and starts playback, offering to resume at a saved
 * position. Once the video is prepared, a Handler-posted runnable saves the position every second
 * and shows a spinner when playback stalls; a polling thread closes that spinner once the shared
 * isProgressEnd flag turns true. onError sets isError and calls playMovie again, which then skips
 * authentication and seeks back to the saved position.
 */
package jp.torranex.s.mtvplayer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.MediaController;
import android.widget.VideoView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Android用の動画プレイヤー
 * 
 * <ol>
 * <li>プロセス起動時
 * <ol>
 * <li>onCreate()</li>
 * <li>onResume()</li>
 * </ol>
 * </li>
 * <li>サスペンドからの復帰時
 * <ol>
 * <li>onResume()</li>
 * </ol>
 * </li>
 * <li>サスペンドへの移行時
 * <ol>
 * <li>onPause()</li>
 * <li>onResume() ※オプションメニューからの復帰時</li>
 * <li>onPause() ※オプションメニューのときのみ</li>
 * </ol>
 * </li>
 * <li>プロセス終了時
 * <ol>
 * <li>onPause()</li>
 * <li>onDestroy()</li>
 * </ol>
 * </li>
 * </ol>
 */
public class MoviePlayer extends Activity implements Runnable,
        MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener, MediaPlayer.OnBufferingUpdateListener,
        MediaPlayer.OnSeekCompleteListener, MediaPlayer.OnInfoListener  {

    // ======================================================================
    // staticフィールド
    // ======================================================================
    /** ログ器 */
    private static final String TAG = "MoviePlayer";

    /** 端末内部ストレージ：再生終了場所を覚えておく */
    private static final String PREF_POSITION = "play_position";

    /** 端末内部ストレージ：配信ID */
    private static final String PREF_DELIVERY_ID = "delivery_id";

    /** 端末内部ストレージ：暗号鍵 */
    private static final String PREF_ONETIME_PASS = "onetime_password";

    /** 端末内部ストレージ：NASナンバー */
    private static final String PREF_NAS_NUM = "nas_num";

    /** 端末内部ストレージ：動画サーバーのURL */
    private static final String PREF_MOV_URL = "mov_url";

    /** システム共通IDに割り当てられる暗号鍵 */
    private static final String MFPLAYER_ID = "YOUR_MFPLAYER_ID";

    /** 待機ダイアログ */
    private static ProgressDialog waitDialog;

    /** Movie Server2の接続先：開発環境 */
    private static String TEST_MOV_URL="http://video-test.example/nmk1ozi3/";

    /** Movie Server2の接続先：WEB用URL 開発環境 */
    private static String TEST_WEB_URL="http://web-test.example";

    /** Movie Server2の接続先：検証環境 */
    private static String STAGING_MOV_URL="http://video-staging.example/nmk1ozi3/";

    /** Movie Server2の接続先：WEB用URL 検証環境 */
    private static String STAGING_WEB_URL="http://web-staging.example";

    /** Movie Server2の接続先：本番環境 */
    private static String PROD_MOV_URL="http://video.example/nmk1ozi3/";

    /** Movie Server2の接続先：WEB用URL 本番環境 */
    private static String PROD_WEB_URL="http://web.example";

    /** debugモードフラグ */
    private static boolean isDebugMode=false;

    // ======================================================================
    // インスタンスフィールド
    // ======================================================================
    /** 進捗ダイアログ終了フラグ */
    private boolean isProgressEnd = false;

    /** 動画再生エラーフラグ */
    private boolean isError = false;

    /** ビデオウィジット */
    private VideoView video = null;

    /** サーバー配信情報：配信ID */
    private String deliveryId = null;

    /** サーバー配信情報：暗号鍵 */
    private String password = null;

    /** サーバー配信情報：NASナンバー */
    private String nasNum = null;

    /** サーバー配信情報：MediaServerのURL */
    private String movUrl = PROD_MOV_URL;

    /** サーバー配信情報：WEB用URL */
    private String webUrl=PROD_WEB_URL;

    /** サーバー配信情報：チャレンジコード */
    private String challengeCode = null;

    /** onResumeをスキップするフラグ */
    private boolean isSkipOnResume = false;

    /** ビデオの再生時間[msec] */
    private int duration = 0;

    /** 終了位置付近で再生位置を保存しないマージン[msec] */
    private final int STOP_SAVE_MARGIN_MSEC = 3000;

    /** 待機スレッド */
    private Thread thread;

    /** urlのwork用 */
    private String movieUrl=null;

    /** 認証結果で返される動画取得用のkey */
    private String movieKey=null;

    /**
     * Handler:待機ダイアログを終了させるためのメッセージを受信します。
     */
    private Handler handler = new Handler() {

        // Runs on the thread that created the Handler (the main thread) when run() posts its empty
        // message as it exits, so the flag, the thread reference and the static dialog are all
        // settled in one place.
        @Override
        public void handleMessage(Message msg) {
            // Nulling the thread field makes any polling loop still running see that it is no
            // longer the current thread and stop.
            markProgressEnded();

            // The dialog is static and stays null until showWaitMovieDownloadDialog runs once.
            if (waitDialog != null)
                waitDialog.dismiss();
        }
    };

    /** 前回の再生位置[msec] */
    private int prevPosition =0;

    /** MediaPlayer */
    private MediaPlayer mediaPlayer=null;

    /**
     * 再生位置記録用のHandler
     */
    private Handler recordHandler = new Handler();

    /** 再生位置記録用のRunnableコンポーネント */
    private Runnable recordRunnable = null;

    /** 再生位置記録間隔[msec] */
    private final int RECORD_INTERVAL_MSEC = 1000;

    /*
     * コンストラクタ
     */
    public MoviePlayer() {
    }

    /*
     * Activity#onCreate()のオーバーライド
     * 
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        // Read on every creation; onResume uses it to decide whether to ask for a server before
        // playing.
        isDebugMode=DeployUtil.isDebuggable(this);

        // 定期再生位置記録処理の初期化
        recordRunnable = new Runnable() {
            // Re-posts itself every RECORD_INTERVAL_MSEC. The chain starts in onPrepared and stops
            // only through removeCallbacks in onPause, onCompletion or onError.
            public void run() {
                // 現在再生位置を取得します。
                savePlayPoint();

                // 一定間隔で繰り返します。
                recordHandler.postDelayed(this, RECORD_INTERVAL_MSEC);
            }
        };

        // onResumeはスキップしない
        isSkipOnResume = false;
    }

    /**
     * 再生位置記録
     */
    private void savePlayPoint() {
        // 0 is what gets stored when there is no video view yet, or when playback is close to the
        // end.
        int currentPosition = 0;

        // 現在再生位置を取得します。
        if (video != null) {
            currentPosition = video.getCurrentPosition();
            // Example: duration 60000 and margin 3000; a position of 57500 is at least 57000, so 0
            // is stored. The next launch then starts from the beginning, because playMovie treats
            // a saved position of 1000 or less as no resume point.
            if (currentPosition >= duration - STOP_SAVE_MARGIN_MSEC) {
                // 終了位置付近では再生位置を保存しません。
                currentPosition = 0;
            }
        }

        Log.d(TAG, "savePlayPoint():"+currentPosition);

        // 再生中に位置が進んでいない場合はダウンロード中とみなし、ダイアログを表示します。
        if (currentPosition != 0 && prevPosition==currentPosition && mediaPlayer.isPlaying()) {
            // The flag has to be false first, or showWaitMovieDownloadDialog returns without
            // showing anything.
            isProgressEnd=false;
            showWaitMovieDownloadDialog();
        }
        else {
            // Setting the flag lets a running poll thread dismiss the spinner when it next wakes,
            // within about one second.
            isProgressEnd=true;
            // 位置情報をSharedPreferencesに保存
            getPreferences(MODE_PRIVATE).edit().putInt(PREF_POSITION, currentPosition)
            .commit();
        }
        // Holds the value after clamping near the end, so there both readings are 0 and the stall
        // check is skipped.
        prevPosition=currentPosition;
    }

    /**
     * Called only from the handler. Nulling the thread field is what ends a run() loop that is
     * still going.
     */
    private void markProgressEnded() {
        isProgressEnd = true;
        this.thread = null;

    }

    /**
     * 再生準備完了：定期再生位置記録用Handlerを開始します。
     */
    public void onPrepared(MediaPlayer mp) {
        // Called by the VideoView once the stream set in playMovie is ready to play.
        Log.d(TAG, "onPrepared called.");
        // Kept so savePlayPoint can ask isPlaying and onPause can reset the player.
        this.mediaPlayer=mp;
        mediaPlayer.setOnBufferingUpdateListener(this);
        mediaPlayer.setOnSeekCompleteListener(this);
        mediaPlayer.setOnInfoListener(this);
        // Makes a spinner opened by video.start() close within about one second.
        isProgressEnd=true;
        // 定期に再生位置を記録無限ループ開始
        recordHandler.postDelayed(recordRunnable, RECORD_INTERVAL_MSEC);

        // リジュームした場合のための情報保存
        getPreferences(MODE_PRIVATE).edit().putString(PREF_DELIVERY_ID, deliveryId)
        .commit();
        // These four values are saved only after a successful prepare, so a later MAIN launch can
        // replay without a link. playMovie reads PREF_DELIVERY_ID before this point, so its resume
        // check compares against the previous session's ID.
        getPreferences(MODE_PRIVATE).edit().putString(PREF_ONETIME_PASS, password)
        .commit();
        getPreferences(MODE_PRIVATE).edit().putString(PREF_NAS_NUM, nasNum)
        .commit();
        getPreferences(MODE_PRIVATE).edit().putString(PREF_MOV_URL, movUrl)
        .commit();

        // ビデオのDurationを取得する。
        this.duration = video.getDuration();
        // savePlayPoint measures its end-of-video margin against this duration.
        Log.d(TAG, "onPrepared:duration="+duration);
    }

    /**
     * Activity#onPause()のオーバーライド
     * 
     * @see android.app.Activity#onPause()
     */
    @Override
    public void onPause() {
        super.onPause();
        Log.d(TAG, "onPause start.");
        // reset puts the player back into its idle state. Playback is rebuilt by onResume calling
        // playMovie.
        if (mediaPlayer !=null) mediaPlayer.reset();
        
        // Stops position saving, so the stored position is the one from the last one-second tick
        // before pausing.
        recordHandler.removeCallbacks(recordRunnable);
    }

    /**
     * Activity#onResume()のオーバーライド
     * 
     * @see android.app.Activity#onResume()
     */
    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "onResume start.");

        // Only the constructor-time value and onCreate touch this flag, both setting it to false.
        if (isSkipOnResume) {
            Log.d(TAG, "skip onResume.");

        } else {

            // Clearing both flags lets a new spinner appear and makes playMovie authenticate,
            // instead of treating this as an error retry.
            isProgressEnd = false;
            isError = false;
            // URLから配信ID、チャレンジコード、NASナンバーをセットする。
            Intent i = getIntent();
            // The action chooses where the delivery information comes from: the link's query for
            // VIEW, the saved preferences for MAIN.
            String action = i.getAction();
            if (Intent.ACTION_VIEW.equals(action)) {
                Uri uri = i.getData();
                Log.d(TAG, "uri = [" + uri.toString() + "]");
                // getQueryParameter gives null for a missing key. playMovie's "" check lets null
                // through, and authenticatesMovie's isEmpty then catches it. The password field is
                // left as it was.
                deliveryId = uri.getQueryParameter("delivery_id");
                challengeCode = uri.getQueryParameter("ccd");
                nasNum = uri.getQueryParameter("nnm");

            } else if (Intent.ACTION_MAIN.equals(action)) {
                // A MAIN launch comes from the app icon and has no link data.
                String versionName = DeployUtil.getVersionName(this);
                if (versionName == null) {
                    // バージョン名が取得できない場合
                    displayExitDialog("起動時に想定外のエラーが発生しました。#1");
                    return;
                }
                // Any version name that contains "test" anywhere blocks a MAIN launch. VIEW
                // launches are not checked.
                if (versionName.indexOf("test") != -1) {
                    // バージョン名に"test"を含むテストアプリは単独起動させない。
                    displayExitDialog("これはテストアプリです。正式版をお待ち下さい。");
                    return;
                }
                // 前回保存した配信情報を読み込む。
                deliveryId = getPreferences(MODE_PRIVATE).getString(PREF_DELIVERY_ID,
                        "");
                // Missing keys read as "", which playMovie's first check turns into the browser
                // dialog. challengeCode is not read here, so authentication relies on the stored
                // password.
                password = getPreferences(MODE_PRIVATE).getString(PREF_ONETIME_PASS, "");
                nasNum = getPreferences(MODE_PRIVATE).getString(PREF_NAS_NUM, "");
                movUrl = getPreferences(MODE_PRIVATE).getString(PREF_MOV_URL, "");
            }
            // In debug builds playback is deferred until a server is chosen. If the list is closed
            // without a choice, playMovie is never called.
            if (isDebugMode) {
                // debugモードの場合は、接続先を選択式にする。
                final CharSequence[] items = {"Test", "Staging", "Production"};

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle("デバックモード：接続先を選択して下さい。");
                builder.setItems(items, new DialogInterface.OnClickListener(){
                    @Override
                    public void onClick(DialogInterface dialog,int item){
                        // The index follows the order of items. The default case repeats
                        // production. The choice replaces any movUrl that was loaded from
                        // preferences.
                        switch (item){
                        case 0:
                            movUrl=TEST_MOV_URL;
                            webUrl=TEST_WEB_URL;
                            break;
                        case 1:
                            movUrl=STAGING_MOV_URL;
                            webUrl=STAGING_WEB_URL;
                            break;
                        case 2:
                            movUrl=PROD_MOV_URL;
                            webUrl=PROD_WEB_URL;
                            break;    
                        default:
                            movUrl=PROD_MOV_URL;
                            webUrl=PROD_WEB_URL;                    
                        }
                        playMovie(challengeCode);
                    }
                });
                AlertDialog alert = builder.create();
                alert.show();
            }
            else{
                // In release builds movUrl is the production default for VIEW launches, or the
                // stored value for MAIN launches. webUrl stays production.
                playMovie(challengeCode);
            }
        }


    }

    /**
     * ビデオのセット、再生、停止、終了時処理、およびエラー時処理を設定します。
     * 
     * @param challengeCode 認証コード
     */
    private void playMovie(String challengeCode) {

        Log.d(TAG, "playMovie called.");

        // Only "" is caught here, as produced by the MAIN-launch defaults or by onCompletion. null
        // values from a VIEW link go on to authenticatesMovie.
        if ("".equals(deliveryId) || "".equals(nasNum) || "".equals(movUrl)) {
            // なんらかの理由で値が取得できない場合に、画面を表示して終了
            displayStartBrowserDialog();

        } else {
            // エラー時のリトライの場合は認証は不要
            if (isError || authenticatesMovie(deliveryId, challengeCode, password, nasNum,movUrl)) {
                // An error retry skips authentication and reuses the movieKey from the earlier
                // success. A password not yet known becomes the MD5 hex of challengeCode plus
                // MFPLAYER_ID, the same value authenticatesMovie computed.
                video = findViewById(R.id.videoView);
                video.requestFocus();

                // コントロールボタンをつける
                video.setMediaController(new MediaController(this));

                // パスワード未取得の場合はチャレンジコードから生成する
                password=isEmpty(password)?createDigest(challengeCode+ MFPLAYER_ID):password;

                // Example: a movUrl ending in "/nmk1ozi3/" gives
                // ".../nmk1ozi3/i_mega/get_movie2.php?pgid=" + deliveryId + "&m1id=" + movieKey +
                // "&nasno=" + nasNum. The base must end with a slash.
                movieUrl=movUrl+"i_mega/get_movie2.php?pgid="+deliveryId+"&m1id="+movieKey+"&nasno="+nasNum;
                
                // Preparation runs asynchronously. onPrepared, onCompletion or onError arrive
                // later through the listeners registered below.
                video.setVideoURI(Uri.parse(movieUrl));

                video.setOnPreparedListener(this);
                video.setOnCompletionListener(this);
                video.setOnErrorListener(this);

                // 前回の配信IDと同じ場合は、途中に中断しているポイントがある。
                String beforeDeliveryId = getPreferences(MODE_PRIVATE).getString(PREF_DELIVERY_ID, "");
                // -1 means no position has been stored yet.
                final int position = getPreferences(MODE_PRIVATE).getInt(PREF_POSITION, -1);
                // Starts directly on an error retry, with no previous ID, with a different ID, or
                // when the saved position is 1000 ms or less. Example: saved ID "A", current ID
                // "A", position 45000 leads to the resume dialog; position 800 starts from the
                // beginning.
                if (isError || "".equals(beforeDeliveryId)
                        || !beforeDeliveryId.equals(deliveryId)
                        || position <= 1000) {

                    // 新しい動画の場合
                    // ErrorからResumeした場合
                    // ポジションが最初の場合（1秒以内で終了している場合、繋がっているとみなさない）
                    // エラー時のリスタートは、画面を表示しない。
                    if (isError) {
                        // エラーからのresumeなので位置を移動させる
                        // エラーになると、はじめからになるため。
                        video.seekTo(position);
                    }
                    // start can be called before prepare finishes; VideoView begins playing once
                    // it is prepared.
                    video.start();
                    // DL進捗ダイアログ表示
                    showWaitMovieDownloadDialog();

                } else {
                    final AlertDialog.Builder builder = new AlertDialog.Builder(this);


                    // Cleared so the spinner can be shown once the user has picked an option. No
                    // spinner appears while the choice dialog is open.
                    isProgressEnd = false;
                    // 再生方法を選択しダイアログを閉じます。
                    final CharSequence[] options = {"続きから再生","初めから再生","動画を探す"};
                    builder.setItems(options,new DialogInterface.OnClickListener(){
                        @Override
                        public void onClick(DialogInterface dialog,int which){
                            // which follows the options order: 0 seeks to the saved position, 1
                            // starts from 0, 2 opens webUrl in a browser and closes the activity
                            // without playing.
                            switch(which){
                            case 0:
                                dialog.dismiss();
                                video.seekTo(position);
                                video.start();
                                // DL進捗ダイアログ表示
                                showWaitMovieDownloadDialog();
                                break;
                            case 1:
                                dialog.dismiss();
                                video.start();
                                // DL進捗ダイアログ表示
                                showWaitMovieDownloadDialog();
                                break;
                            case 2:
                                Uri uri = Uri.parse(webUrl);
                                Intent i = new Intent(Intent.ACTION_VIEW, uri);
                                startActivity(i);
                                dialog.dismiss();
                                finish();
                                break;
                            }
                        }
                    });
                    AlertDialog alert=builder.create();
                    alert.show();
                }

                // Cleared after every use, so the next onResume authenticates again. The resume
                // dialog's callbacks run later, when the flag is already false.
                isError = false; // エラーフラグをクリア
            }
        }
    }

    /**
     * 動画再生完了。
     * 
     * @see android.media.MediaPlayer.OnCompletionListener#onCompletion(android.media.MediaPlayer)
     */
    public void onCompletion(MediaPlayer mp) {
        // Also stops position saving, so the last stored value is whatever the final tick wrote,
        // usually 0 because of the end margin.
        Log.d(TAG, "onCompletion:position="+video.getCurrentPosition());
        // 完了したので、Activityで位置保存しなくてよい
        recordHandler.removeCallbacks(recordRunnable);

        // With an error retry pending, the completion is only logged and no dialog appears.
        if (isError) {
            // 再生時に動画再生が途中で終わった場合
            Log.d(TAG, "onCompletion:error occured.");

        } else {
            // 配信IDを消去しこれ以降の復活を不可にする
            deliveryId = "";
            final CharSequence[] options = {"戻る", "動画を探す"};

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("再生完了しました。");
            builder.setItems(options,new DialogInterface.OnClickListener(){
                public void onClick(DialogInterface dialog,int which){
                    // Both choices clear the stored delivery ID and close the activity; option 1
                    // also opens webUrl. An empty stored ID makes a later MAIN launch show the
                    // browser dialog, and means a relaunch of the same ID is not offered a resume.
                    switch(which){
                    case 0: // 戻る
                        break;
                    case 1: // 動画を検索
                        Uri uri = Uri.parse(webUrl);
                        Intent i = new Intent(Intent.ACTION_VIEW, uri);
                        startActivity(i);
                        break;
                    }
                    getPreferences(MODE_PRIVATE).edit().putString(PREF_DELIVERY_ID, "").commit();
                    dialog.dismiss();
                    finish();
                }
            });
            // Not cancelable, so the user must choose, and either choice ends the activity.
            builder.setCancelable(false);
            AlertDialog alert = builder.create();
            alert.show();
        }
    }

    /**
     * 動画再生可能性チェック
     * 
     * @param deliveryId 配信ID
     * @param onetimePass 暗号鍵
     * @param nasNum NASナンバー
     * 
     * @return 再生可能チェックの結果（ture:可、false:不可）
     */
    private boolean authenticatesMovie(String deliveryId,
            String challengeCode, String onetimePass, String nasNum,String movUrl) {

        boolean authenticated = false;

        // Needs a challenge code or a stored password. Every failing branch shows a dialog whose
        // button closes the activity, and returns false, so playMovie does nothing further.
        if (isEmpty(challengeCode) && isEmpty(onetimePass)) {
            // 認証情報なし。metaタグの場合はcodeが渡される。
            // プレイリストの場合は、パスワードのみ渡される。その場合は、deliveryIdと合わせて再生チェック
            displayStartBrowserDialog("認証情報が取得できませんでした。");

        } else if (isEmpty(deliveryId)) {
            // 配信IDが未設定
            displayStartBrowserDialog("番組を特定するために必要な情報が取得できませんでした。#1");

        } else if (isEmpty(nasNum)) {
            // NASナンバーが未設定
            displayStartBrowserDialog("番組を特定するために必要な情報が取得できませんでした。#2");
        } else if (isEmpty(movUrl)) {
            displayStartBrowserDialog("番組を特定するために必要な情報が取得できませんでした。#3");
        } else {
            // A stored password is used as it is. Otherwise the password is the MD5 hex of the
            // challenge code followed by MFPLAYER_ID.
            String password=onetimePass;
            if (isEmpty(password)){
                password=createDigest(challengeCode + MFPLAYER_ID);
            }

            Log.d(TAG,"MD5 password created.");

            // メインスレッドでは通信できないため、別スレッドで通信し終了を待つ
            final String key = password;
            // A one-element array lets the anonymous thread hand back a result. The preset 7
            // (communication error) is what remains if the join is interrupted before the thread
            // writes.
            final int[] status = {7};
            Thread auth = new Thread() {
                public void run() {
                    status[0] = getAuthenticationStatus(deliveryId, key, nasNum, movUrl);
                }
            };
            // Android rejects network access on the main thread. join makes the call synchronous:
            // the status is read only after the worker has ended, which takes at most the connect
            // and read timeouts.
            auth.start();
            try {
                auth.join();
            } catch (InterruptedException e) {
            }
            int result = status[0];

            // Code 0 allows playback. 1 to 5, 7 and 8 show the browser dialog with a matching
            // message; 6 sends the user to the market page. Any other number from the server takes
            // the default branch.
            switch (result) {
            case 0: // 正常OK
                Log.d(TAG, "authenication success.");
                authenticated = true;
                break;

            case 1: // セッション切れor不正な要求の可能性有り
                Log.e(TAG,"セッションが切れているか、不正な要求の可能性があります。");
                displayStartBrowserDialog();
                break;
            case 2: // 動画が一件もなし
                displayStartBrowserDialog("動画が一件もありません。");
                break;

            case 3: // 配信終了済み
                displayStartBrowserDialog("この番組は配信終了しているため、再生できません。");
                break;

            case 4: // 配信終了済み
                displayStartBrowserDialog("この番組は配信終了しているため、再生できません。");
                break;

            case 5: // 非会員の場合
                displayStartBrowserDialog("非会員です。");
                break;

            case 6: // バージョンチェック
                displayExitToMarketDialog("新しいバージョンがリリースされています。\nアップデートして下さい。");
                break;

            case 7: // 通信不可
                displayStartBrowserDialog("サーバーとの通信でエラーが発生しました。\nアプリケーションを再起動して下さい。");
                break;
            case 8: // デバイス不可
                displayStartBrowserDialog("このアプリは日本国内でのみ使用可能です。");
                break;
            default:
                Log.e(TAG, "認証で想定外のエラーが発生しました");
                displayStartBrowserDialog();
            }
        }

        return authenticated;
    }

    /**
     * 文字列判定
     * 
     * @param string 文字列
     * @return 文字列が空文字の場合true
     */
    private boolean isEmpty(String string) {

        // Both null and "" count as empty. A string of spaces does not.
        return string == null || string.length() == 0;
    }

    /**
     * 再生権限チェック：動画サーバーへ接続します。
     * 
     * @param deliveryId 配信ID
     * @param password 暗号鍵
     * @param nasNum NASナンバー
     * @param movUrl 動画サーバーのURL
     * 
     * @return 接続結果
     */
    private int getAuthenticationStatus(String deliveryId, String password,
            String nasNum,String movUrl) {

        Log.d(TAG, "getAuthenticationStatus called.");

        int returnValue = -1;
        String versionName = DeployUtil.getVersionName(this);
        HttpURLConnection con = null;
        try {
            // Example: movUrl + "i_mega/authenticates_movie2.php?m1id=" + password + "&pgid=" +
            // deliveryId + "&nasno=" + nasNum + "&appver=" + the version name.
            final URL url = new URL(movUrl + "i_mega/authenticates_movie2.php?m1id="
                    + password + "&pgid=" + deliveryId + "&nasno=" + nasNum
                    + "&appver=" + versionName);
            con = (HttpURLConnection) url.openConnection();
            // Read timeout 3 s and connect timeout 4 s. A timeout throws, and the catch below
            // turns it into 7.
            con.setReadTimeout(3 * 1000); // 読み込みタイムアウトを設定 3秒

            con.setConnectTimeout(4 * 1000); // 接続タイムアウトを設定 4秒

            // リクエストメソッドを設定
            con.setRequestMethod("GET");

            // get
            Log.d(TAG, "http connect start.");
            con.connect();

            int responseCode=con.getResponseCode();
            Log.d(TAG, "response code="+responseCode+"<");
            // 403 and 400 are both mapped to 8. Any other code reads the body; HttpURLConnection
            // throws from getInputStream for other 4xx and 5xx codes, which also ends in 7.
            switch(responseCode){
            case HttpURLConnection.HTTP_FORBIDDEN:            
            case HttpURLConnection.HTTP_BAD_REQUEST:
                // もし「400、403」いづれかのエラーコードが返ってきたら日本国外とみなす
                returnValue = 8;
                break;
            default:
                final BufferedReader r = new BufferedReader(
                        new InputStreamReader(con.getInputStream(), "UTF-8"));
                // Only the first line of the body is used. An empty body gives null, and the
                // indexOf call then throws, which ends in 7.
                String result = r.readLine();
                r.close();

                Log.d(TAG,"authenicate result="+result+"<");

                // 結果と動画取得用のkeyを分けて判定する
                int i=result.indexOf(",");
                // Example: "0,abc" sets movieKey to "abc" and the status to 0. "3" has no comma,
                // so movieKey keeps its earlier value. A leading comma is not split, so parseInt
                // fails and the result is 7.
                if (i>0){
                    movieKey=result.substring(i+1);
                    result=result.substring(0,i);
                }
                // Text that is not a number throws NumberFormatException and ends in 7.
                returnValue = Integer.parseInt(result);                
            }
        } catch (Exception e) {
            Log.e(TAG, "認証時のサーバー通信で例外が発生しました", e);
            returnValue = 7;
        } finally {
            if (con != null) {
                // Runs on every path, including after an exception.
                con.disconnect();
            }
        }

        return returnValue;
    }
   
    /**
     * MD5作成
     * 
     * @param input ハッシュ化したい文字列
     * @return MD5
     */
    public String createDigest(String input) {

        MessageDigest md = null;
        try {
            md = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            Log.e(TAG, "cant crreate MD5", e);
            // Callers receive null when MD5 is unavailable.
            return null;
        }
        // ハッシュ値を計算する。
        md.update(input.getBytes());
        // getBytes uses the platform default charset, so the digest depends on it for non-ASCII
        // input.
        byte[] digest = md.digest();

        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < digest.length; i++) {
            // Masking with 0xff turns each signed byte into 0 to 255. Values under 16 get a
            // leading "0", so each byte gives two hex digits and the result is always 32
            // characters. Example: byte 0x0a becomes "0a", byte -1 becomes "ff".
            if ((digest[i] & 0xff) < 16)
                sb.append("0");
            sb.append(Integer.toHexString(digest[i] & 0xff));
        }

        return sb.toString();
    }

    /**
     * メッセージ(指定したもの)を表示し終了
     * 
     * @param message
     */
    public void displayExitDialog(String message) {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Not cancelable, so OK is the only way out, and it always closes the activity.
        builder.setMessage(message).setCancelable(false).setPositiveButton(
            "OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // 終了
                    dialog.dismiss();
                    finish();
                }
            });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * バージョンアップダイアログを表示し終了
     * 
     * @param message
     */
    public void displayExitToMarketDialog(String message) {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message).setCancelable(false).setPositiveButton(
            "OK", new DialogInterface.OnClickListener() {
                // Opens the store listing for this package through a market: URI, then closes the
                // activity.
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                    // マーケットのアプリページに飛ばす
                    Uri uri = Uri
                            .parse("market://details?id=jp.torranex.s.mtvplayer");
                    Intent it = new Intent(Intent.ACTION_VIEW, uri);
                    startActivity(it);

                    finish();
                }
            });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * 動画再生不能時の終了画面用
     */
    public void displayStartBrowserDialog() {
        // null selects the default message.
        displayStartBrowserDialog(null);
    }

    /**
     * 動画再生不能時の終了画面用
     * 
     * @param msg 指定したい場合の文字列
     */
    public void displayStartBrowserDialog(String msg) {

        // Used when msg is null or "".
        final String message = isEmpty(msg) ? "Example Video Playerで動画を見よう" : msg;

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton("動画を探す",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // 動画一覧に飛ばす
                                Uri uri = Uri.parse(webUrl);
                                // webUrl is read at click time, so it reflects the server chosen
                                // in debug mode.
                                Intent i = new Intent(Intent.ACTION_VIEW, uri);
                                startActivity(i);
                                dialog.dismiss();
                                finish();
                            }
                        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * 再生時のエラー処理
     * 
     * @param mp
     * @param what
     * @param extra
     */
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // エラー時は、リロードして再開
        Log.d(TAG, "onError called.");

        // With this flag set, playMovie skips authentication and seeks to the last stored
        // position, since a reload would otherwise start from 0.
        isError = true;

        // 定期の位置保存をストップ
        recordHandler.removeCallbacks(recordRunnable);

        // 進捗ダイアログを表示
        isProgressEnd = false;
        // The flag must be false before the call, or no spinner appears while reloading.
        showWaitMovieDownloadDialog();

        // Returning true marks the error as handled, so MediaPlayer shows no error message and
        // onCompletion is not called.
        playMovie(challengeCode);

        // trueにすると何もエラーメッセージを出さず、onComplete()は呼ばれない
        return true;
    }

    /**
     * Empty body; this and the next two methods do nothing.
     */
    public void onProviderDisabled(String provider) {

    }

    public void onProviderEnabled(String provider) {

    }

    public void onStatusChanged(String provider, int status, Bundle extras) {

    }

    /**
     * 進捗ダイアログを表示する
     */
    private void showWaitMovieDownloadDialog() {

        // すでに再生完了（ここに来るときはエラー）もしくは、進捗ダイアログが呼ばれていたら表示しない
        if (isProgressEnd || (waitDialog != null && waitDialog.isShowing())) {
            // Returns early when progress has already ended or a spinner is already showing, so
            // only one spinner and one poll thread start for each showing.
            return;
        }

        // The dialog is static, so it is shared with the handler and the poll thread.
        waitDialog = new ProgressDialog(this);
        waitDialog.setMessage("動画を取得しています...");

        waitDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);

        waitDialog.setIndeterminate(false);

        // 進捗ステータスを0に指定
        waitDialog.setMax(10);
        waitDialog.incrementProgressBy(0);
        // Not cancelable; only run() or the handler closes it.
        waitDialog.setCancelable(false);

        waitDialog.show();

        // ダイアログの表示状態を確認するスレッドを実行
        thread = new Thread(this);
        // run compares itself against this field. Replacing or nulling the field ends the earlier
        // loop.
        thread.start();

    }

    // Dialog表示用のスレッド
    public void run() {
        Thread thisThread = Thread.currentThread();
        // Loops only while this thread is the one stored in the field. Each pass sleeps about one
        // second and then checks the flag, so a spinner closes within about one second of
        // isProgressEnd turning true.
        while (thisThread == thread) {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
            }
            if (isProgressEnd) {
                // Fills the bar to its maximum of 10 before dismissing.
                waitDialog.setProgress(waitDialog.getMax());
                waitDialog.dismiss();
                Log.d(TAG, "progress dialog end.");
                break;
            }
        }
        // Sent on every exit, including when a newer thread has replaced this one. The handler
        // then sets isProgressEnd and nulls the thread field.
        handler.sendEmptyMessage(0);
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {
        // Do nothing
        
    }

    @Override
    public void onSeekComplete(MediaPlayer mp) {
        Log.d(TAG,"onSeekComplete called:");
        
    }

    @Override
    public boolean onInfo(MediaPlayer mp, int what, int extra) {
        // Returning false tells MediaPlayer the info event was not handled here.
        Log.d(TAG,"onInfo called:what="+what+",extra="+extra);
        return false;
    }

}
