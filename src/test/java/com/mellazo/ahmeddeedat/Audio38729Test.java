package com.mellazo.ahmeddeedat;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.AlertDialog;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import contentserver.ContentServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

/** A rule of Audio38729 that the first screen does not have, through the screen as the launcher opens it. */
@RunWith(RobolectricTestRunner.class)
public class Audio38729Test {
    private ContentServer server;
    private Device device;
    private Activity activity;
    private RecyclerView list;

    @Before
    public void open() throws Exception {
        server = ContentServer.start(ContentServer.DEFAULT_PORT);
        device = new Device();
        activity = device.launch("Audio38729");
        list = (RecyclerView) activity.findViewById(R.id.recycler);
    }

    @After
    public void close() {
        server.stop();
        DataSource.reset();
    }

    @Test
    public void theTrackInfoOfAnAssetShowsTheTitleOfItsTags() throws Exception {
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        long offset = activity.getAssets().openFd("Audio38729/" + item(0).uri).getStartOffset();
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset@" + offset),
                MediaMetadataRetriever.METADATA_KEY_TITLE, "Tagged title");
        activity.onContextItemSelected(menuItem(0, 6));
        device.settle();
        AlertDialog info = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Tagged title", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
    }

    private AudioItem item(int position) {
        return ((PlaylistAdapter) list.getAdapter()).getItem(position);
    }

    /** The item of the group (the action) in the row's context menu, as a long press opens it. */
    private MenuItem menuItem(int position, int group) {
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        View row = ((ViewGroup) list.getChildAt(0)).getChildAt(position);
        row.createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                return menu.getItem(i);
            }
        }
        throw new AssertionError("no group " + group);
    }
}
