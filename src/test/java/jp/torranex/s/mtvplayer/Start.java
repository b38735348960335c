/*
 * Launches MoviePlayer once under Robolectric and prints what is on screen: the title, message,
 * list items and labelled positive and negative buttons of the latest AlertDialog if it is
 * showing, then the URI given to the VideoView. The main looper is idled after setup, so posted
 * work has run before anything is read.
 */
package jp.torranex.s.mtvplayer;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.Button;
import android.widget.VideoView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * 起動用（テストではない）：Robolectric を Android として MoviePlayer を起動し、画面に出たものを表示する。
 * -Dlink=… があればそのリンク (ACTION_VIEW) から、なければランチャー (ACTION_MAIN) から起動する。
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() {
        String link = System.getProperty("link");
        Intent intent = link == null ? new Intent(Intent.ACTION_MAIN)
                : new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        MoviePlayer player = Robolectric.buildActivity(MoviePlayer.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog != null && dialog.isShowing()) {
            ShadowAlertDialog screen = shadowOf(dialog);
            System.out.println("タイトル: " + screen.getTitle());
            System.out.println("メッセージ: " + screen.getMessage());
            // Items are read only when the dialog has a list view.
            if (dialog.getListView() != null) {
                for (CharSequence item : screen.getItems()) System.out.println("項目: " + item);
            }
            for (int which : new int[] {AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE}) {
                Button button = dialog.getButton(which);
                // Buttons with empty text are skipped.
                if (button != null && button.getText().length() > 0) System.out.println("ボタン: " + button.getText());
            }
        }
        VideoView video = player.findViewById(R.id.videoView);
        System.out.println("VideoView: " + shadowOf(video).getVideoURIString());
    }
}
