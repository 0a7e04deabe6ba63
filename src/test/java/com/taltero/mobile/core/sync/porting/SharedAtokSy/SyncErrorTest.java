package com.taltero.mobile.core.sync.porting.SharedAtokSy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.welralin.atokmobile.service.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * What a sync result tells the user: every error has its text in the dialog (kind 0), while the
 * automatic sync's notification (kind 3) shows only the errors the user has to act on.
 */
@RunWith(RobolectricTestRunner.class)
public class SyncErrorTest {

    private final Context context = RuntimeEnvironment.getApplication();

    private String dialog(SyncError error) {
        return error.getMessageData(0).message;
    }

    private String notice(SyncError error) {
        return error.getMessageData(3).message;
    }

    @Test
    public void clientCodesGiveDialogTextAndNoticesOnlyWhenTheUserMustAct() {
        assertTrue(SyncError.OK.isOk());
        assertEquals("", dialog(SyncError.OK));

        SyncError network = SyncError.fromCode(2); // passing trouble: retried, not notified
        assertTrue(network.isError());
        assertEquals(context.getString(R.string.message_sync_http_error_network), dialog(network));
        assertEquals("", notice(network));
        assertEquals(dialog(network), network.getMessageData(3).text);

        SyncError auth = SyncError.fromCode(4); // wrong account: the user must sign in again
        assertEquals(context.getString(R.string.message_sync_http_error_auth), dialog(auth));
        assertEquals(dialog(auth), notice(auth));
        assertEquals(context.getString(R.string.message_sync_http_error_session_token_expired),
                notice(SyncError.fromCode(13)));

        assertEquals("", dialog(SyncError.fromCode(99))); // not in the table
        assertEquals(context.getString(R.string.message_sync_error_unknown), dialog(SyncError.unknownError(4)));
    }

    @Test
    public void downloadAndApplyResultsHaveTheirOwnMeanings() {
        assertTrue(new SyncError(2, 0).isOk());

        SyncError upToDate = new SyncError(2, 2);
        assertFalse(upToDate.isOk());
        assertTrue(upToDate.matches(2, 2));
        assertEquals(context.getString(R.string.message_sync_already_updated), dialog(upToDate));
        assertEquals("", notice(upToDate));

        // A download's action shares the message of the client code it came from.
        SyncError damaged = new SyncError(2, 11); // size or hash differ from the node's key
        assertEquals(context.getString(R.string.message_sync_http_error_data_corrupt), dialog(damaged));
        assertEquals(context.getString(R.string.message_sync_http_error_network), dialog(new SyncError(2, 3)));

        SyncError rejected = new SyncError(2, 650); // applied, but some words were refused
        assertEquals(context.getString(R.string.message_sync_words_rejected), notice(rejected));
        assertEquals(context.getString(R.string.message_sync_reflect_failed), notice(new SyncError(2, 314)));
        assertEquals(context.getString(R.string.message_sync_cancelled), dialog(new SyncError(2, 1)));
    }
}
