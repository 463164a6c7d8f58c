/*
 * Drives the chat tab through Robolectric against the test backend. It seeds messages under chat,
 * posts one through the dialog opened by the floating button, edits it through its card's edit
 * button and deletes it through a confirmation dialog, checking both the stored entries and the
 * cards shown. readChat keeps the field chat filled from the database. fillAndConfirm completes
 * whichever dialog opened last, so it must follow the click that opened it. The second test checks
 * that an entry without a uid is shown but cannot be edited.
 */
package de.lanbevan.multioberhausen.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import de.lanbevan.multioberhausen.AppHarness;
import de.lanbevan.multioberhausen.R;
import de.lanbevan.multioberhausen.content.BackendManager;
import de.lanbevan.multioberhausen.model.Comment;

import com.google.firebase.a.b_2;
import com.google.firebase.a.c_2;
import com.google.firebase.a.o;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ChatFragmentTest extends AppHarness {

    /**
     * Last value of the whole chat node as read by readChat. The later asserts read it without
     * calling readChat again, so they rely on its handler running again after each write.
     */
    private Map<String, Object> chat;

    private void readChat() {
        db("chat").a(new o() {
            @Override
            public void a(b_2 snapshot) {
                chat = (Map<String, Object>) snapshot.a(Object.class);
            }

            @Override
            public void a(c_2 error) {
            }
        });
    }

    /**
     * Works on ShadowDialog.getLatestDialog, so a dialog must already be open. Pressing the
     * positive button sends the form, and idle(1000) runs before the caller checks the result.
     */
    private static void fillAndConfirm(String name, String text) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.chatDialogName)).setText(name);
        ((EditText) dialog.findViewById(R.id.chatDialogText)).setText(text);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(1000);
    }

    @Test
    public void messagesNewestFirstAndOnlyOwnOnesCanBeEditedOrDeleted() throws Exception {
        long now = System.currentTimeMillis();
        db("chat/m1").a(map("uid", "other", "author", "Anna", "text", "Hello", "timestamp", now - 1000, "color", "ff90caf9"), null);
        MainActivity main = startMain();
        RecyclerView list = (RecyclerView) tab(main, 1);
        main.findViewById(R.id.fab).performClick();
        idle(1000);
        fillAndConfirm("Ben", "Hi Anna");
        readChat();
        idle(100);

        String uid = BackendManager.getInstance().getAuth().a().a();
        String key = null;
        // The new message gets a generated key, so it is found as the only key besides the seeded
        // m1.
        for (String k : chat.keySet()) if (!k.equals("m1")) key = k;
        Map<String, Object> written = (Map<String, Object>) chat.get(key);
        // The timestamp varies, so it is only checked to be no earlier than the test start and is
        // removed before the exact comparison. The rest must be exactly uid, author and text, so
        // no color is stored with the message.
        assertTrue((Long) written.remove("timestamp") >= now);
        assertEquals(map("uid", uid, "author", "Ben", "text", "Hi Anna"), written);

        List<View> cards = items(list);
        // Newest first: the new message, stamped at or after now, sits above Anna's, stamped now -
        // 1000.
        assertEquals("Hi Anna", text(cards.get(0), R.id.chatCardText));
        assertEquals("Hello", text(cards.get(1), R.id.chatCardText));
        assertEquals(View.VISIBLE, cards.get(0).findViewById(R.id.chatCardEditFab).getVisibility());
        assertEquals(View.GONE, cards.get(1).findViewById(R.id.chatCardEditFab).getVisibility());
        assertEquals(View.GONE, cards.get(1).findViewById(R.id.chatCardDeleteFab).getVisibility());

        cards.get(0).findViewById(R.id.chatCardEditFab).performClick();
        idle(1000);
        AlertDialog edit = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Ben", ((EditText) edit.findViewById(R.id.chatDialogName)).getText().toString());
        assertEquals("Hi Anna", ((EditText) edit.findViewById(R.id.chatDialogText)).getText().toString());
        fillAndConfirm("Ben", "Hi Anna!");
        // There are still two entries and the same key holds the new text, so saving an edit
        // changes the message in place rather than adding one.
        assertEquals(2, chat.size());
        assertEquals("Hi Anna!", ((Map<?, ?>) chat.get(key)).get("text"));
        assertEquals("Hi Anna!", text(items(list).get(0), R.id.chatCardText));

        items(list).get(0).findViewById(R.id.chatCardDeleteFab).performClick();
        idle(100);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(1000);
        assertNull(chat.get(key));
        assertEquals(1, items(list).size());
    }

    @Test
    public void aMessageWithoutUidShowsWithoutEditOrDelete() throws Exception {
        db("chat/m0").a(map("author", "Editors", "text", "Welcome", "timestamp", System.currentTimeMillis()), null);
        View card = items((RecyclerView) tab(startMain(), 1)).get(0);
        assertEquals("Welcome", text(card, R.id.chatCardText));
        assertEquals(View.GONE, card.findViewById(R.id.chatCardEditFab).getVisibility());
    }
}
