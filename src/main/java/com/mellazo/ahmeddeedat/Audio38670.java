/*
 * Shows a playlist of audio tracks, drives playback by sending intents to a bound AudioService,
 * and mirrors that service's state through local broadcasts. In onCreate the playlist is either
 * built directly from resource arrays or requested from the Audio38670_PlaylistManager service,
 * whose LOADED and EXPANDED broadcasts later replace the playlist field. onStart binds the
 * playback and cache services and registers three receivers, and onStop undoes all of it and saves
 * an expandable playlist. Once the cache service connects, CacheSyncTask reconciles each track's
 * cache record in the background. Shuffle and repeat modes are kept in shared preferences and
 * copied onto this screen's playlist and the service's playlist whenever they change.
 */
package com.mellazo.ahmeddeedat;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Activity for the track list and the transport bar; it is its own click listener for the bar's
 * buttons and its own row-click and context-menu listener for PlaylistAdapter, which is why the
 * adapter is built with this three times.
 */
public class Audio38670 extends AndromoActivity
		implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	/**
	 * Receives the playback service broadcasts registered in onStart. Every action is ignored
	 * unless the service is playing this screen's playlist, so playback started from another
	 * screen never moves this seek bar or title.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive( Context context, Intent intent )
		{
			String action = intent.getAction();
			if ( !isPlayingThisPlaylist() )
				return;        // nothing to do

			// STATE_CHANGED carries the state name as a string, which is turned back into the enum
			// below.
			if ( "com.mellazo.ahmeddeedat.broadcast.STATE_CHANGED".equals( action ) )
			{
				String sState = intent.getStringExtra( "com.mellazo.ahmeddeedat.extra.STATE" );
				intent.getIntExtra( "com.mellazo.ahmeddeedat.extra.PLAYER_TYPE", 0 );
				// valueOf throws IllegalArgumentException for a name that matches no PlaybackState
				// and NullPointerException when the extra is missing.
				AudioService.PlaybackState status = AudioService.PlaybackState.valueOf( sState );
				switch( status )
				{
					// Preparing means a track is about to start, so the pause button is shown, any
					// blinking from a pause is ended and the position is reset to zero.
					case Preparing:
						{
							if ( audioService != null )
								setTrackTitle( audioService.getNowPlayingText() );
							updatePlayPauseButtons( true );
							stopBlink();
							if ( seekBar != null )
								seekBar.setProgress( 0 );
							setCurrentTimeText( "0:00" );
							break;
						}
					case Stopped:
						{
							// onStop clears the seekBar field, so it is looked up again before
							// use.
							if ( seekBar == null )
								seekBar = (SeekBar) findViewById( R.id.seekbar );

							if ( seekBar != null )
								seekBar.setProgress( 0 );
							setCurrentTimeText( "0:00" );
							updatePlayPauseButtons( false );
							stopBlink();
							// The title is blanked only when it shows something other than the
							// no-track text; a screen already showing no-track keeps it.
							if ( nowPlayingText != null && !nowPlayingText.equals( getString( R.string.no_track ) ) )
								setTrackTitle( "" );
							break;
						}
					case Playing:
						{
							// updatePlayerUi sets the seek bar's maximum and position and restarts
							// the once-a-second progressUpdater.
							updatePlayerUi();
							updatePlayPauseButtons( true );
							stopBlink();
							break;
						}
					case Paused:
						{
							// While paused the current-time text blinks; every other state calls
							// stopBlink, which leaves it visible.
							updatePlayPauseButtons( false );
							if ( blinker != null )
								blinker.start();
							break;
						}
					default:
						break;
				}
				// Rows are redrawn after any state change so the adapter can mark the playing or
				// paused row.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if ( adapter != null )
					adapter.notifyDataSetChanged();
			}
			else if ( "com.mellazo.ahmeddeedat.broadcast.POSITION_CHANGED".equals( action ) )
			{
				if ( seekBar != null )
				{
					// The position extra is the same unit the seek bar uses, as set by setMax from
					// getDuration, so it is applied and formatted directly.
					int iPosition = intent.getIntExtra( "com.mellazo.ahmeddeedat.extra.SEEK_POSITION", 0 );
					seekBar.setProgress( iPosition );
					setCurrentTimeText( TimeFormatter.format( iPosition ) );
				}
			}
			else if ( "com.mellazo.ahmeddeedat.broadcast.NOW_PLAYING_TEXT_CHANGED".equals( action ) )
			{
				// This local shadows the nowPlayingText field, which is therefore reached through
				// the outer instance in the test below.
				String nowPlayingText = intent.getStringExtra( "com.mellazo.ahmeddeedat.extra.NOW_PLAYING_TEXT" );
				// Empty text becomes the no-track string; while the service is stopped and the
				// title shows something else, the text is blanked, matching the Stopped case so a
				// late text broadcast does not bring an old title back.
				if ( nowPlayingText == null || nowPlayingText.length() == 0 )
					nowPlayingText = getString( R.string.no_track );
				else if ( audioService != null
						&& audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
						&& Audio38670.this.nowPlayingText != null
						&& !Audio38670.this.nowPlayingText.equals( getString( R.string.no_track ) ) )
					nowPlayingText = "";
				setTrackTitle( nowPlayingText );
			}
			else if ( "com.mellazo.ahmeddeedat.broadcast.TRACK_CHANGED".equals( action ) )
			{
			}
			else if ( "com.mellazo.ahmeddeedat.broadcast.ERROR".equals( action ) )
			{
				// A service error is shown in the title slot; a broadcast without a message leaves
				// the title as it was.
				String msg = intent.getStringExtra( "com.mellazo.ahmeddeedat.extra.ERROR_MESSAGE" );
				if ( msg != null )
				{
					setTrackTitle( msg );
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive( Context context, Intent intent )
		{
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive( Context context, Intent intent )
		{
			String action = intent.getAction();
			if ( "com.mellazo.ahmeddeedat.SetRingtoneService.RINGTONE_SET".equals( action ) )
			{
			}
			else if ( "com.mellazo.ahmeddeedat.SetRingtoneService.ERROR".equals( action ) )
			{
			}
		}
	}

	/**
	 * Receives the results of requests sent to the playlist manager service by loadPlaylist,
	 * savePlaylist and expandPlaylist.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive( Context context, Intent intent )
		{
			String action = intent.getAction();
			if ( "com.mellazo.ahmeddeedat.Audio38670.PlaylistManager.broadcast.PLAYLIST_LOADED".equals( action ) )
			{
				// This comparison runs before the playlist field is replaced, so it tells whether
				// the service was playing the old list; a service with no playlist also counts as
				// the same, so it adopts the new one.
				boolean playlistIsSame = false;
				if ( audioService != null )
				{
					Playlist curPlayingPlaylist = audioService.getPlaylist();
					if ( curPlayingPlaylist == null || curPlayingPlaylist.isSameAs( Audio38670.this.playlist ) )
						playlistIsSame = true;
				}

				// The modes are read before the field changes because getShuffleMode and
				// getRepeatMode can fall back to the current playlist field.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				// The manager hands over the result through a static current playlist rather than
				// through the intent.
				Playlist playlist = Audio38670_PlaylistManager.getCurrentPlaylist();
				if ( playlist != null )
				{
					Audio38670.this.playlist = playlist;

					// the modes are not part of the loaded playlist, so set them after getting it
					Audio38670.this.playlist.repeatMode = repeatMode;
					Audio38670.this.playlist.shuffleMode = shuffleMode;

					// This passes the list to the service only when it is the list the service
					// already plays, carrying over the current track index.
					syncWithPlayingPlaylist( Audio38670.this.playlist );

					refreshList();

					updateModeIndicators();

					// Saving right after loading writes the list back with the repeat and shuffle
					// modes just applied.
					savePlaylist();

					// playlistIsSame can only be true when audioService was non-null above, so the
					// service is not dereferenced without a check.
					if ( playlistIsSame )
					{
						audioService.setPlaylist( Audio38670.this.playlist );
						audioService.trackOffset = 0;
					}

					updatePlayerUi();

					// updatePlayerUi does not start the blinker, so a paused service needs it
					// restarted after the list is rebuilt.
					if ( audioService != null && isPlayingThisPlaylist()
							&& audioService.getPlaybackState() == AudioService.PlaybackState.Paused )
					{
						if ( blinker != null )
							blinker.start();
					}
				}
			}
			else if ( "com.mellazo.ahmeddeedat.Audio38670.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals( action ) )
			{
				// When no saved list comes back, the list is built again from resources; the
				// manager answers that with PLAYLIST_EXPANDED or ERROR.
				expandPlaylist();
			}
			else if ( "com.mellazo.ahmeddeedat.Audio38670.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals( action ) )
			{
				// Same steps as the loaded case except the save, since expandPlaylist asks the
				// manager to save after expanding; the refresh spinner is hidden even when no
				// playlist came back.
				boolean playlistIsSame = false;
				if ( audioService != null )
				{
					Playlist curPlayingPlaylist = audioService.getPlaylist();
					if ( curPlayingPlaylist == null || curPlayingPlaylist.isSameAs( Audio38670.this.playlist ) )
						playlistIsSame = true;
				}

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist playlist = Audio38670_PlaylistManager.getCurrentPlaylist();
				if ( playlist != null )
				{
					Audio38670.this.playlist = playlist;

					// the modes are not part of the expanded playlist, so set them after getting it
					Audio38670.this.playlist.repeatMode = repeatMode;
					Audio38670.this.playlist.shuffleMode = shuffleMode;

					syncWithPlayingPlaylist( Audio38670.this.playlist );

					refreshList();

					updateModeIndicators();

					if ( playlistIsSame )
					{
						audioService.setPlaylist( Audio38670.this.playlist );
						audioService.trackOffset = 0;
					}
				}

				hideRefreshAction();
			}
			else if ( "com.mellazo.ahmeddeedat.Audio38670.PlaylistManager.broadcast.PLAYLIST_SAVED".equals( action ) )
			{
			}
			else if ( "com.mellazo.ahmeddeedat.Audio38670.PlaylistManager.broadcast.ERROR".equals( action ) )
			{
				// The status extra holds a PlaylistStatus name; valueOf throws if it names no
				// constant.
				String status = intent.getStringExtra( "com.mellazo.ahmeddeedat.PlaylistManager.extra.STATUS" );
				if ( status != null )
				{
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf( status );
					switch ( playlistStatus )
					{
						// Only a failed expansion needs handling here, because expandPlaylist
						// showed the spinner and nothing else would hide it.
						case ERROR_EXPANDING:
							hideRefreshAction();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	// Hands the new playlist to the audio service, keeping the playing track selected when it is the same list
	private void syncWithPlayingPlaylist( Playlist newPlaylist )
	{
		if ( audioService != null && newPlaylist != null )
		{
			Playlist curPlayingPlaylist = audioService.getPlaylist();
			if ( curPlayingPlaylist != null )
			{
				// matches is checked against the playlist field, which both callers have already
				// set to newPlaylist before calling.
				Playlist.resetMatching();
				if ( !curPlayingPlaylist.matches( playlist ) )
				{
					// A list the service is not playing is not handed to it at all, so the service
					// keeps playing its own list.
					if ( !curPlayingPlaylist.isSameAs( newPlaylist ) )
						return;

					// The playing list's current index is trusted only if its item is still the
					// one the service plays; otherwise the service's item is searched for in the
					// new list, first as an object and then by uri. Example: the service plays the
					// item at index 4 of the old list and that item sits at index 2 of the new
					// list, so the new list's current index becomes 2.
					int iTrackIndex = curPlayingPlaylist.getCurrentIndex();
					if ( iTrackIndex == -1
							|| !AudioItem.areSame( curPlayingPlaylist.getItem( iTrackIndex ), audioService.getCurrentItem() ) )
					{
						AudioItem audioItem = audioService.getCurrentItem();
						if ( audioItem != null )
						{
							iTrackIndex = newPlaylist.indexOf( audioItem );
							if ( iTrackIndex == -1 )
								iTrackIndex = newPlaylist.indexOfUri( audioItem.uri );
						}
						else
						{
							iTrackIndex = -1;
						}
					}
					// When the item was not found the index stays -1 and the new list keeps its
					// own current index.
					if ( newPlaylist.isValidIndex( iTrackIndex ) )
						newPlaylist.setCurrentIndex( iTrackIndex );
				}
				// The service's playback state is copied onto the new list so the adapter shows
				// the right row state.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}

			// Reached whenever the service exists, including when it had no playlist yet;
			// trackOffset is reset each time a playlist is handed over, as elsewhere in this
			// class.
			audioService.setPlaylist( newPlaylist );
			audioService.trackOffset = 0;
		}
	}

	/**
	 * Both indicators are driven from the stored preferences, not from the playlist, so they stay
	 * right when the playlist is null.
	 */
	private void updateModeIndicators()
	{
		updateShuffleIndicator( getShuffleMode() );
		updateRepeatIndicator( getRepeatMode() );
	}

	/**
	 * type is the context-menu group: 1 ringtone, 2 notification sound, 3 alarm sound. Type and
	 * track index are kept in fields so the permission and settings callbacks can resume the
	 * action later.
	 */
	private void setRingtoneOrSound( int type, int trackIndex )
	{
		// The same number is used as the permission request code, so onRequestPermissionsResult
		// switches on 1, 2 and 3 too.
		permissionRequestCode = type;
		permissionTrackIndex = trackIndex;

		// check permission
		if ( ContextCompat.checkSelfPermission( this, Manifest.permission.WRITE_EXTERNAL_STORAGE )
				!= PackageManager.PERMISSION_GRANTED )
		{
			// When the system says a reason should be shown, a confirm dialog comes first; OK
			// requests the permission, while Cancel or dismissing clears the pending fields so
			// nothing resumes later.
			if ( ActivityCompat.shouldShowRequestPermissionRationale( this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE ) )
			{
				String msg = getString( R.string.file_save_permission_request );
				showConfirmDialog( msg, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick( DialogInterface dialog, int which )
					{
						switch ( which )
						{
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions( Audio38670.this,
									new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
									permissionRequestCode );
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								permissionRequestCode = -1;
								permissionTrackIndex = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel( DialogInterface dialog )
					{
						permissionRequestCode = -1;
						permissionTrackIndex = -1;
					}
				} );
			}
			else
			{
				ActivityCompat.requestPermissions( this,
					new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
					type );
			}
			// Without the permission the method stops here; the action continues in
			// onRequestPermissionsResult once the user answers.
			return;
		}

		// have permission, proceed
		switch( type )
		{
			// The menu type is translated into the matching RingtoneManager type, which is what
			// setRingtone and getRingtoneTypeName expect.
			case 1:
				setRingtone( trackIndex, RingtoneManager.TYPE_RINGTONE );
				break;
			case 2:
				setRingtone( trackIndex, RingtoneManager.TYPE_NOTIFICATION );
				break;
			case 3:
				setRingtone( trackIndex, RingtoneManager.TYPE_ALARM );
				break;
			default:
				break;
		}

		// action completed, reset
		permissionRequestCode = -1;
		permissionTrackIndex = -1;
	}

	/**
	 * True for a non-null uri that differs from the last uri whose metadata fetch returned
	 * nothing; onPrepareDialog uses it to skip fetching a stream already known to fail.
	 */
	private boolean isChangedUri( String uri )
	{
		return uri != null && !uri.equals( lastBadUri );
	}

	/**
	 * Checks in this order: external storage mounted, a playlist present, a valid index, not a
	 * live stream, and telephony when a ringtone is asked for. Only when all pass is
	 * SetRingtoneService started with the item, the playlist folder and the type; each failure
	 * shows its own toast instead.
	 */
	private void setRingtone( int trackIndex, int type )
	{
		if ( isExternalStorageMounted() )
		{
			if ( playlist != null )
			{
				AudioItem audioItem = null;
				if ( playlist.isValidIndex( trackIndex ) )
					audioItem = playlist.getItem( trackIndex );
				if ( audioItem != null )
				{
					// getRingtoneTypeName only accepts the three RingtoneManager types, which is
					// all setRingtone receives from its callers.
					if ( audioItem.type.isLiveStream() )
					{
						Toast.makeText( this,
								getString( R.string.unable_to_set_live_stream, getRingtoneTypeName( type ) ),
								Toast.LENGTH_LONG ).show();
					}
					else if ( !hasTelephony() && type == RingtoneManager.TYPE_RINGTONE )
					{
						Toast.makeText( this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG ).show();
					}
					else
					{
						// The work is done by SetRingtoneService; its result broadcasts go to
						// SetRingtoneReceiver.
						Intent intent = new Intent( this, SetRingtoneService.class );
						intent.putExtra( "com.mellazo.ahmeddeedat.SetRingtoneService.AUDIO_ITEM", audioItem );
						intent.putExtra( "com.mellazo.ahmeddeedat.SetRingtoneService.AUDIO_FOLDER", playlist.folder );
						intent.putExtra( "com.mellazo.ahmeddeedat.SetRingtoneService.RINGTONE_TYPE", type );
						startService( intent );
					}
				}
				else
				{
					Toast.makeText( this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG ).show();
				}
			}
			else
			{
				Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
			}
		}
		else
		{
			Toast.makeText( this,
					getString( R.string.unable_to_set_no_external_storage, getRingtoneTypeName( type ) ),
					Toast.LENGTH_LONG ).show();
		}
	}

	/**
	 * Before API 23 there is no run-time write-settings permission, so the answer is true.
	 */
	private boolean canWriteSettings()
	{
		boolean supported = true;
		if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M )
		{
			supported = Settings.System.canWrite( this );
		}
		return supported;
	}

	/**
	 * Stores the pending action, then asks the user to open the system write-settings screen for
	 * this app; its result arrives in onActivityResult with REQUEST_WRITE_SETTINGS, which resumes
	 * the action from the stored fields.
	 */
	private void showWriteSettingsDialog( int type, int trackIndex )
	{
		permissionRequestCode = type;
		permissionTrackIndex = trackIndex;
		String msg = getString( R.string.write_settings_permission_request );
		showConfirmDialog( msg, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick( DialogInterface dialog, int which )
			{
				switch ( which )
				{
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent( Settings.ACTION_MANAGE_WRITE_SETTINGS );
						intent.setData( Uri.parse( "package:com.mellazo.ahmeddeedat" ) );
						startActivityForResult( intent, REQUEST_WRITE_SETTINGS );
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						permissionRequestCode = -1;
						permissionTrackIndex = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel( DialogInterface dialog )
			{
				permissionRequestCode = -1;
				permissionTrackIndex = -1;
			}
		} );
	}

	/**
	 * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE means the device
	 * cannot take calls, which hides the ringtone menu entry and blocks setting a ringtone.
	 */
	private boolean hasTelephony()
	{
		TelephonyManager telephonyService = (TelephonyManager)getSystemService( Context.TELEPHONY_SERVICE );
		return telephonyService == null || telephonyService.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Accepts only TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM, not menu types. Any other value throws.
	 */
	private String getRingtoneTypeName( int type )
	{
		int stringId;
		switch ( type )
		{
			case RingtoneManager.TYPE_RINGTONE:
				stringId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				stringId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				stringId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException( "Invalid type: " + type );
		}
		return getString( stringId );
	}

	/**
	 * Only MEDIA_MOUNTED counts, so storage mounted read-only is treated as not mounted.
	 */
	private static boolean isExternalStorageMounted()
	{
		String state = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals( state );
	}

	/**
	 * Builds the share text for an item. Example: title "Song", artist "A", no album, year "1990"
	 * gives "Song (A, 1990)", then the uri is appended when the item has a shareable one. Without
	 * a title the uri alone is used, and a null item gives an empty description; in every case the
	 * text is finally wrapped in the listening_to string.
	 */
	private String describeItem( AudioItem item )
	{
		String text = "";
		if ( item != null )
		{
			String title = item.title;
			if ( title != null && title.length() > 0 )
			{
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;

				String s;
				text = title;

				// add record details
				if ( hasArtist || hasAlbum || hasYear )
				{
					// The details in brackets keep the order artist, album, year, joined by ", "
					// and leaving out the empty ones.
					s = text + " (";
					if ( hasArtist )
					{
						s += artist;
						if ( hasAlbum )
							s += ", " + album;
						if ( hasYear )
							s += ", " + year;
					}
					else if ( hasAlbum )
					{
						s += album;
						if ( hasYear )
							s += ", " + year;
					}
					else if ( hasYear )
						s += year;
					s += ")";
					text = s;
				}

				// append the item's uri
				if ( item.hasShareableUri() )
				{
					// A space separates the uri from any text before it.
					if ( text.length() > 0 )
						text += " ";
					text += item.uri;
				}
			}
			else
			{
				// Without a title the uri is used whether or not it is shareable.
				String uri = item.uri;
				if ( uri != null && uri.length() > 0 )
					text = item.uri;
			}
		}

		text = getString( R.string.listening_to, text );
		return text;
	}

	/**
	 * The list to save is handed over through the manager's static current playlist, which must be
	 * set before the service starts; the file name is the same one that loadPlaylist and
	 * expandPlaylist use.
	 */
	private void savePlaylist()
	{
		Intent intent = new Intent( "com.mellazo.ahmeddeedat.Audio38670.PlaylistManager.action.SAVE", null, this,
				Audio38670_PlaylistManager.class );
		intent.putExtra( "com.mellazo.ahmeddeedat.PlaylistManager.extra.FILENAME", "Audio38670_playlist.json" );
		Audio38670_PlaylistManager.setCurrentPlaylist( playlist );
		startService( intent );
	}

	/**
	 * The field is updated even when the view cannot be found, so later checks against the
	 * no-track text still see the latest title.
	 */
	private void setTrackTitle( String title )
	{
		nowPlayingText = title;
		// The view is looked up lazily because onStop and playTrackAt set the field to null.
		if ( trackTitleView == null )
			trackTitleView = (TextView) findViewById( R.id.track_title );
		if ( trackTitleView != null )
		{
			trackTitleView.setText( title );
		}
	}

	private void setCurrentTimeText( String text )
	{
		if ( currentTimeView == null )
			currentTimeView = (TextView) findViewById( R.id.time_current );
		if ( currentTimeView != null )
		{
			currentTimeView.setText( text );
		}
	}

	private void setTotalTimeText( String text )
	{
		if ( totalTimeView == null )
			totalTimeView = (TextView) findViewById( R.id.time_total );
		if ( totalTimeView != null )
		{
			totalTimeView.setText( text );
		}
	}

	/**
	 * A request to show the playing state is honoured only while the service plays this playlist;
	 * exactly one of the play and pause buttons is visible afterwards.
	 */
	private void updatePlayPauseButtons( boolean playing )
	{
		boolean isPlaying = playing;
		if ( isPlaying )
			isPlaying = isPlayingThisPlaylist();
		if ( playButton == null )
			playButton = (ImageButton) findViewById( R.id.play );
		if ( playButton != null )
		{
			playButton.setVisibility( isPlaying ? View.GONE : View.VISIBLE );
		}
		if ( pauseButton == null )
			pauseButton = (ImageButton) findViewById( R.id.pause );
		if ( pauseButton != null )
		{
			pauseButton.setVisibility( isPlaying ? View.VISIBLE : View.GONE );
		}
	}

	/**
	 * SHUFFLE tints the icon with the active color; SEQUENTIAL and anything else reset the icon
	 * and use the dimmer accent color.
	 */
	private void updateShuffleIndicator( Playlist.ShuffleMode playlistMode )
	{
		ImageButton shuffleIndicatorView = (ImageButton) findViewById( R.id.indicator_shuffle );
		if ( shuffleIndicatorView != null )
		{
			int color;
			switch ( playlistMode )
			{
				case SHUFFLE:
					color = activeColor;
					break;
				case SEQUENTIAL:
				default:
					shuffleIndicatorView.setImageDrawable( getResources()
							.getDrawable( R.drawable.ic_shuffle_black_24dp ) );
					color = accentColor;
					break;
			}
			shuffleIndicatorView.setColorFilter( color, PorterDuff.Mode.SRC_IN );
		}
	}

	/**
	 * ONE_TRACK switches to the repeat-one icon; ALL_TRACKS and OFF share the plain icon and
	 * differ only in color, active or accent.
	 */
	private void updateRepeatIndicator( Playlist.RepeatMode repeatMode )
	{
		ImageView repeatIndicatorView = (ImageView) findViewById( R.id.indicator_repeat );
		if ( repeatIndicatorView != null )
		{
			int color;
			switch ( repeatMode )
			{
				case ONE_TRACK:
					repeatIndicatorView.setImageDrawable( getResources()
							.getDrawable( R.drawable.ic_repeat_one_black_24dp ) );
					color = activeColor;
					break;
				case ALL_TRACKS:
					repeatIndicatorView.setImageDrawable( getResources()
							.getDrawable( R.drawable.ic_repeat_black_24dp ) );
					repeatIndicatorView.setColorFilter( ThemeAttributes.resolveColor( this, R.attr.colorPrimary ) );
					color = activeColor;
					break;
				case OFF:
				default:
					repeatIndicatorView.setImageDrawable( getResources()
							.getDrawable( R.drawable.ic_repeat_black_24dp ) );
					color = accentColor;
					break;
			}
			// The SRC_IN filter set here replaces any filter set earlier in this method.
			repeatIndicatorView.setColorFilter( color, PorterDuff.Mode.SRC_IN );
		}
	}

	/**
	 * Only acts when the time view was already found; it ends on visible so a stop mid-blink never
	 * leaves the time hidden.
	 */
	private void stopBlink()
	{
		if ( blinker != null && currentTimeView != null )
		{
			blinker.stop();
			currentTimeView.setVisibility( View.VISIBLE );
		}
	}

	/**
	 * Polls the service once a second and reposts itself only while the service is playing, so
	 * pausing or stopping ends the loop; updatePlayerUi starts it again. A position of -1 shows
	 * "0:00".
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if ( audioService != null )
			{
				if ( seekBar != null )
				{
					int currentPosition = audioService.getCurrentPosition();
					if ( currentPosition != -1 )
					{
						seekBar.setProgress( currentPosition );
						setCurrentTimeText( TimeFormatter.format( currentPosition ) );
					}
					else
					{
						seekBar.setProgress( currentPosition );
						setCurrentTimeText( "0:00" );
					}

					if ( audioService.isPlaying() )
						seekBar.postDelayed( progressUpdater, 1000 );
				}
			}
		}
	};

	/**
	 * The track-info dialog's content lives in these fields so onPrepareDialog can fill the views
	 * and onSaveInstanceState can carry them across recreation.
	 */
	MetadataTaskHolder trackInfoTask;
	AudioItem trackInfoItem;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoTitle;
	String trackInfoDescription;
	int trackInfoScrollY;

	/**
	 * Called by the metadata task listeners once the information is ready, possibly off the main
	 * thread, so the dialog work is posted to the main-thread handler.
	 */
	private void showTrackInfo( final AudioItem item, final TrackInfo trackInfo )
	{
		// The fetch is over, so no task remains to cancel and no pending item is saved with the
		// instance state.
		trackInfoTask = null;
		trackInfoItem = null;

		if ( handler != null )
		{
			handler.post( new Runnable()
			{
				@Override
				public void run()
				{
					removeDialog( DIALOG_GETTING_TRACK_INFO );

					// The stream title from the server goes below the item title, separated by a
					// blank line.
					String end = System.getProperty( "line.separator" );
					String shoutcast = "";
					// Only a live stream's real, non-empty TrackInfo counts as server metadata; a file's
					// tags fill artist, album and year. A failed fetch and the shared empty instance show
					// just the item's own title and description.
					if ( trackInfo != null && trackInfo != TrackInfo.empty() && item.type.isLiveStream() )
					{ // stream with server metadata

						trackInfoTitle = item.title;
						if ( trackInfo.getStreamTitle().length() > 0 )
						{
							trackInfoTitle += end + end + trackInfo.getStreamTitle();
						}

						// A non-zero status shows as online; the listener counts and bitrate
						// follow, one per line.
						shoutcast = (trackInfo.status != 0
								? getString( R.string.metadata_status_online )
								: getString( R.string.metadata_status_offline )) + end

							+ getString( R.string.metadata_current_listeners, trackInfo.currentListeners,
									trackInfo.uniqueListeners ) + end

							+ getString( R.string.metadata_peak_listeners, trackInfo.peakListeners ) + end

							+ getString( R.string.metadata_max_listeners, trackInfo.maxListeners ) + end

							+ getString( R.string.metadata_bitrate, trackInfo.bitrate );
					}
					else
					{
						trackInfoTitle = item.title;
					}
					// For files and failed fetches this is empty, which hides the server section
					// in onPrepareDialog.
					trackInfoShoutcast = shoutcast;
					trackInfoArtist = trackInfo != null ? trackInfo.artist : "";
					trackInfoAlbum = trackInfo != null ? trackInfo.album : "";
					trackInfoYear = trackInfo != null ? trackInfo.year : "";
					// showingTrackInfo must be true before showDialog, since onPrepareDialog only
					// fills the views when it is set.
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog( DIALOG_TRACK_INFO );
					isChangedUri( item.uri );
				}
			} );
		}
	}

	/**
	 * Walks this screen's playlist in the background and brings each track's cache record in line
	 * with the files on disk and with what the service is playing; it returns whether anything
	 * changed so onPostExecute can redraw the rows.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		/**
		 * Set by cacheConnection before execute; the task reads the activity's fields from the
		 * background thread.
		 */
		Audio38670 activity;

		@Override
		protected void onCancelled()
		{
		}

		@Override
		protected Object doInBackground( Object[] params )
		{
			boolean changed = false;

			if ( activity.playlist != null && activity.audioCacheService != null )
			{
				// Network state is read once per pass and applies to every track.
				boolean hasInternet = NetworkState.isConnected();
				boolean hasWiFi = NetworkState.isWifiConnected();

				if ( activity.audioService != null )
				{
					// When the service plays another list, playingItem is AudioItem.empty(), so no
					// track here matches it.
					boolean playlistMatches = activity.playlist.isSameAs( activity.audioService.getPlaylist() );
					AudioItem playingItem = playlistMatches
							? activity.audioService.getCurrentItem()
							: AudioItem.empty();

					int trackCount = activity.playlist.size();
					// The loop checks isCancelled on each track, so the cancel in onStop ends the
					// pass early.
					for ( int trackIndex = 0; trackIndex < trackCount && !isCancelled(); trackIndex++ )
					{
						AudioItem item = activity.playlist.getItem( trackIndex );
						if ( item != null )
						{
							String sURI = item.uri;
							boolean itemMatches = item.isSameAs( playingItem );
							if ( activity.audioCacheService.isItemPresent( sURI ) )
							{
								CacheItem cacheItem = activity.audioCacheService.getCacheItem( sURI );
								// A file counts as present only with a network connection, a
								// non-empty file name and the file existing at the cached path; a
								// pinned item that fails this loses its pin.
								if ( cacheItem.pinned )
								{
									// check for existence of cache file
									boolean exists = hasInternet && activity.audioCacheService != null
											&& (cacheItem.fileName != null && cacheItem.fileName.length() > 0)
											&& new File( activity.audioCacheService.getCachedFilePath( sURI ) ).exists();
									if ( !exists )
									{
										activity.audioCacheService.setItemFlag( sURI, false );
										changed = true;
									}
								}
								else if ( cacheItem.state == CacheItem.CacheState.DOWNLOADED )
								{
									// check for existence of cache file
									boolean exists = hasInternet && activity.audioCacheService != null
											&& (cacheItem.fileName != null && cacheItem.fileName.length() > 0)
											&& new File( activity.audioCacheService.getCachedFilePath( sURI ) ).exists();
									// An unpinned item marked downloaded is pinned when its file
									// is present and reset to NONE when it is not; changed is set
									// in both cases.
									if ( exists )
										activity.audioCacheService.setItemFlag( sURI, true );
									else
										activity.audioCacheService.setItemStatus( sURI, CacheItem.CacheState.NONE );
									changed = true;
								}

								// The state read here is the one taken before the updates above.
								CacheItem.CacheState state = cacheItem.state;
								// Queued downloads are started only on Wi-Fi, and only for
								// cacheable items that are not live streams.
								if ( hasWiFi && state == CacheItem.CacheState.QUEUED )
								{
									if ( item.isCacheable() && !item.type.isLiveStream() )
									{
										activity.audioCacheService.startDownload( item.uri );
									}
								}
								else if ( state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING )
								{
									// A record still marked playing or streaming for a track the
									// service is not playing is set to STOPPED.
									if ( !playlistMatches || !itemMatches )
									{
										activity.audioCacheService.setItemStatus( sURI, CacheItem.CacheState.STOPPED );
										changed = true;
									}
								}
							}

							// The track the service is playing is marked STREAMING or PLAYING, or
							// PAUSED; a stopped service leaves the record as it is.
							if ( playlistMatches && itemMatches )
							{
								if ( activity.audioService.isPlaying() )
								{
									CacheItem.CacheState newState
											= activity.audioService.isStreaming()
											? CacheItem.CacheState.STREAMING
											: CacheItem.CacheState.PLAYING;
									activity.audioCacheService.setItemStatus( sURI, newState );
									changed = true;
								}
								else if ( activity.audioService.isPaused() )
								{
									activity.audioCacheService.setItemStatus( sURI, CacheItem.CacheState.PAUSED );
									changed = true;
								}
							}
						}
					}
				}
				else // audio service is null
				{
					// Without a service nothing can be playing, so only the file checks are made.
					int trackCount = activity.playlist.size();
					for ( int trackIndex = 0; trackIndex < trackCount && !isCancelled(); trackIndex++ )
					{
						AudioItem item = activity.playlist.getItem( trackIndex );
						if ( item != null )
						{
							String sURI = item.uri;
							if ( activity.audioCacheService.isItemPresent( sURI ) )
							{
								CacheItem cacheItem = activity.audioCacheService.getCacheItem( sURI );
								if ( cacheItem.pinned )
								{
									boolean exists = hasInternet && activity.audioCacheService != null
											&& (cacheItem.fileName != null && cacheItem.fileName.length() > 0)
											&& new File( activity.audioCacheService.getCachedFilePath( sURI ) ).exists();
									if ( !exists )
									{
										activity.audioCacheService.setItemFlag( sURI, false );
										changed = true;
									}
								}
								else if ( cacheItem.state == CacheItem.CacheState.DOWNLOADED )
								{
									boolean exists = hasInternet && activity.audioCacheService != null
											&& (cacheItem.fileName != null && cacheItem.fileName.length() > 0)
											&& new File( activity.audioCacheService.getCachedFilePath( sURI ) ).exists();
									if ( exists )
										activity.audioCacheService.setItemFlag( sURI, true );
									else
										activity.audioCacheService.setItemStatus( sURI, CacheItem.CacheState.NONE );
									changed = true;
								}
							}
						}
					}
				}
			}

			return changed;
		}

		@Override
		protected void onPostExecute( Object result )
		{
			// doInBackground always returns a Boolean, so the cast holds; a cancelled task leaves
			// the list alone.
			Boolean needUpdateList = (Boolean) result;
			if ( !isCancelled() && needUpdateList && activity.recyclerView != null )
			{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if ( adapter != null )
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Whether the resource arrays describe a playlist the manager service can expand; it decides
	 * the load, save and refresh paths and is kept in the instance state.
	 */
	private boolean playlistExpandable;
	/**
	 * When set, refreshList and onServiceConnected start track 0 once a service is available, then
	 * clear it.
	 */
	private boolean pendingScrollRefresh;

	/**
	 * Request code for the write-settings screen; it differs from the codes 1 to 3 used for the
	 * storage permission request.
	 */
	final private int REQUEST_WRITE_SETTINGS = 50;

	static private AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
	static private boolean sDefaultFlag = true;

	/**
	 * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
	 */
	private boolean retainingInstance;
	/**
	 * Keeps the refresh item in the options menu; false removes it in onCreateOptionsMenu.
	 */
	private boolean needRefreshAction;
	/**
	 * Records that the spinner was asked for before the options menu existed, so
	 * onCreateOptionsMenu can show it.
	 */
	private boolean startProgressWhenReady;

	/**
	 * These flags decide which entries onCreateItemContextMenu adds and which context actions
	 * onContextItemSelected carries out.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareInMenu = true;

	/**
	 * All three receivers are registered with this local broadcast manager, so they only hear
	 * broadcasts sent within this app's process.
	 */
	private LocalBroadcastManager broadcastManager;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;

	private PlayerType playerType = PlayerType.STREAM;

	private AudioCacheService audioCacheService;

	private boolean cacheBound;

	private CacheSyncTask cacheTask;

	/**
	 * -1 until onCreate resolves the theme; used for the app name in share text.
	 */
	int themeId = -1;
	private boolean blinkState = false;
	private final Handler handler = new Handler();
	/**
	 * Both colors keep this default until applyThemeColors resolves them from the theme or the
	 * toolbar swatch.
	 */
	private int activeColor = 0xDFFFFFFF;
	private int accentColor = 0xDFFFFFFF;
	/**
	 * Each run flips the current-time view between visible and invisible, which makes the time
	 * blink while paused.
	 */
	private BlinkController blinker
			= new BlinkController( new Runnable()
	{
		@Override
		public void run()
		{
			if ( currentTimeView != null )
			{
				if ( blinkState )
					currentTimeView.setVisibility( View.VISIBLE );
				else
					currentTimeView.setVisibility( View.INVISIBLE );
				blinkState = !blinkState;
			}
		}
	} );

	/**
	 * Display rotation taken in onCreate.
	 */
	private int displayRotation = -1;

	private AudioService audioService;
	/**
	 * serviceBinding is set when bindService is called and serviceBound when the connection
	 * arrives; onStart checks both so it does not bind twice.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;

	/**
	 * Track index from the AutoPlayTrack intent extra, or -1; it is used once, either in
	 * refreshList or on service connection, then reset.
	 */
	private int autoPlayTrack = -1;

	private Playlist playlist;

	private ServiceConnection playbackConnection
			= new ServiceConnection()
	{
		@Override
		public void onServiceConnected( ComponentName className, IBinder service )
		{
			// The binder wraps a reference to the service; its get may yield null, which the
			// checks below allow for.
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;
			updatePlayerUi();

			if ( audioService != null && isPlayingThisPlaylist()
					&& audioService.getPlaybackState() == AudioService.PlaybackState.Paused )
			{
				if ( blinker != null )
					blinker.start();
			}

			if ( playlist != null && audioService != null )
			{
				Playlist playingPlaylist = audioService.getPlaylist();
				// A service with no tracks takes this screen's playlist.
				if ( playingPlaylist == null || playingPlaylist.size() == 0 )
				{
					audioService.setPlaylist( playlist );
					audioService.trackOffset = 0;
					audioService.setAutoResume( false );
				}
				else if ( playlist.isSameAs( playingPlaylist ) )
				{
					// When the service already plays the same list, this screen adopts the
					// service's instance so both share one current index and state, and the
					// adapter is switched to it.
					playlist = playingPlaylist;
					audioService.trackOffset = 0;
					audioService.setAutoResume( false );

					PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
					if ( adapter != null )
					{
						adapter.setPlaylist( playingPlaylist );
					}
				}

				// auto play
				if ( autoPlayTrack >= 0 )
				{
					// refreshList returns early while no service is bound, so a pending auto-play
					// or pending start is carried out here instead.
					playTrackAt( autoPlayTrack );
					autoPlayTrack = -1;
					pendingScrollRefresh = false;
				}
				else if ( pendingScrollRefresh )
				{
					playTrackAt( 0 );
					pendingScrollRefresh = false;
				}
			}

			// The service's modes may have changed while this screen was away, so the indicators
			// are redrawn.
			updateModeIndicators();
		}

		@Override
		public void onServiceDisconnected( ComponentName arg0 )
		{
			serviceBound = false;
		}
	};

	/**
	 * On connection the shared cache file is selected, this screen's own cache file is merged into
	 * it, and a cache sync pass starts.
	 */
	private ServiceConnection cacheConnection
			= new ServiceConnection()
	{
		@Override
		public void onServiceConnected( ComponentName className, IBinder service )
		{
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheBound = true;

			audioCacheService.selectFile( "audio_cache.dat" );

			audioCacheService.mergeAndDelete( "Audio38670_cache.dat" );

			// Once bound, the tracks are reconciled with the cache.
			cacheTask = new CacheSyncTask();
			cacheTask.activity = Audio38670.this;
			cacheTask.execute();
		}

		@Override
		public void onServiceDisconnected( ComponentName arg0 )
		{
			cacheBound = false;
			// Also drops any pending cache connection held by this screen.
			pendingConnection = null;
		}
	};

	/**
	 * These views are found lazily and cached; onStop clears trackTitleView and seekBar so they
	 * are looked up again after a restart.
	 */
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * Holds the PlaylistAdapter created in refreshList; onCreate sets it up with a fixed size and
	 * a linear layout manager.
	 */
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private AudioCacheController pendingConnection;

	/**
	 * Applies the mode to the service, this playlist and the indicator, then commits it under
	 * REPEAT_MODE; getRepeatMode reads that preference first, so the stored value decides the next
	 * toggle.
	 */
	private void setRepeatMode( Playlist.RepeatMode repeatMode, String msg )
	{
		if ( audioService != null )
		{
			audioService.setRepeatMode( repeatMode );
		}
		if ( playlist != null )
			playlist.repeatMode = repeatMode;

		updateRepeatIndicator( repeatMode );

		SharedPreferences prefs = getPrefs();
		if ( prefs != null )
		{
			SharedPreferences.Editor editor = prefs.edit();
			if ( editor != null )
			{
				editor.putString( "REPEAT_MODE", repeatMode.name() );
				editor.commit();
			}
		}

		if ( msg != null && msg.length() > 0 )
		{
			showToast( msg );
		}
	}

	/**
	 * A named preferences file for the mode settings, separate from the activity's own preferences
	 * that hold the scroll position.
	 */
	private SharedPreferences getPrefs()
	{
		return getSharedPreferences( "com.mellazo.ahmeddeedat.AudioActivity", Context.MODE_PRIVATE );
	}

	/**
	 * Defaults to SEQUENTIAL when nothing is stored; returns null only when the preferences cannot
	 * be opened, and valueOf throws on a stored name that matches no mode.
	 */
	private Playlist.ShuffleMode readShufflePref()
	{
		Playlist.ShuffleMode playlistMode = null;
		SharedPreferences prefs = getPrefs();
		if ( prefs != null )
		{
			playlistMode = Playlist.ShuffleMode.valueOf( prefs.getString( "PLAYLIST_MODE",
							Playlist.ShuffleMode.SEQUENTIAL.name() ) );
		}
		return playlistMode;
	}

	/**
	 * Switching to SHUFFLE reshuffles this playlist, and the service's playlist too unless
	 * hasSameOrder reports it already in the same order as this one; SEQUENTIAL only changes the
	 * mode on both.
	 */
	private void setPlaylistMode( Playlist.ShuffleMode playlistMode, String msg )
	{
		if ( playlist != null )
		{
			playlist.shuffleMode = playlistMode;
			if ( playlistMode == Playlist.ShuffleMode.SHUFFLE )
				playlist.shuffle();
		}

		Playlist playingPlaylist = null;
		if ( audioService != null )
			playingPlaylist = audioService.getPlaylist();
		if ( playingPlaylist != null )
		{
			playingPlaylist.shuffleMode = playlistMode;
			if ( playlistMode == Playlist.ShuffleMode.SHUFFLE )
			{
				if ( playlist == null || !playingPlaylist.hasSameOrder( playlist ) )
					playingPlaylist.shuffle();
			}
		}

		// The choice is then committed under PLAYLIST_MODE, which readShufflePref reads back.
		updateShuffleIndicator( playlistMode );

		SharedPreferences prefs = getPrefs();
		if ( prefs != null )
		{
			SharedPreferences.Editor editor = prefs.edit();
			if ( editor != null )
			{
				editor.putString( "PLAYLIST_MODE", playlistMode.name() );
				editor.commit();
			}
		}

		if ( msg != null && msg.length() > 0 )
		{
			showToast( msg );
		}
	}

	private Playlist.RepeatMode readRepeatPref()
	{
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences prefs = getPrefs();
		if ( prefs != null )
		{
			repeatMode = Playlist.RepeatMode.valueOf( prefs.getString( "REPEAT_MODE",
							Playlist.RepeatMode.OFF.name() ) );
		}
		return repeatMode;
	}

	/**
	 * The stored preference wins; the playlist, then the service, then SEQUENTIAL are used only
	 * when no preference could be read.
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode playlistMode = readShufflePref();

		if ( playlistMode == null )
		{
			if ( playlist != null )
				playlistMode = playlist.shuffleMode;
			else if ( audioService != null )
				playlistMode = audioService.getShuffleMode();
			else
				playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return playlistMode;
	}

	/**
	 * Same order as getShuffleMode: preference, then playlist, then service, then OFF.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode repeatMode = readRepeatPref();

		if ( repeatMode == null )
		{
			if ( playlist != null )
				repeatMode = playlist.repeatMode;
			else if ( audioService != null )
				repeatMode = audioService.getRepeatMode();
			else
				repeatMode = Playlist.RepeatMode.OFF;
		}
		return repeatMode;
	}

	/**
	 * One Toast is reused, so quick repeated toggles replace the text instead of queueing several
	 * toasts.
	 */
	private void showToast( String prompt )
	{
		if ( prompt != null && prompt.length() > 0 )
		{
			if ( toast == null )
				toast = Toast.makeText( this, "", Toast.LENGTH_SHORT );
			if ( toast != null )
			{
				toast.setText( prompt );
				toast.show();
			}
		}
	}

	/**
	 * Returns "audio_event".
	 */
	private static String getEventName()
	{
		return "Audio".toLowerCase() + "_event";
	}

	@Override
	protected boolean isParentReachable()
	{
		return parentChecker.check( this, "material" );
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString( R.string.Audio38670_activity_title );
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	/**
	 * Class names taken from the activity_000_classes resource array.
	 */
	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray( R.array.activity_000_classes );
	}

	private int toolbarColor;

	private View trackInfoView;

	private Toast toast = null;

	/**
	 * -1 in both fields means no ringtone action is waiting for a permission answer.
	 */
	private int permissionRequestCode = -1;
	private int permissionTrackIndex = -1;
	boolean showingTrackInfo;
	/**
	 * Written from the metadata task listener and read on the main thread, hence volatile; it is
	 * saved with the instance state.
	 */
	volatile String lastBadUri;

	/**
	 * A first argument of -1 means no swatch; otherwise the transport bar takes that color. The
	 * second argument goes to applyThemeColors, where -1 means resolve from the theme.
	 */
	@Override
	protected void onToolbarSwatchReady( int originalColor, int newColor )
	{
		if ( originalColor != -1 )
		{
			toolbarColor = originalColor;
			LinearLayout layout = (LinearLayout) findViewById( R.id.music_controls );
			if ( layout != null )
			{
				layout.setBackgroundColor( toolbarColor );
			}
		}

		applyThemeColors( newColor );
	}

	/**
	 * With -1 the active color is the text color of the toolbar theme; if that theme attribute is
	 * missing, the field keeps its previous value. The accent is the theme's secondary color
	 * derived from the active color, and the controls are then tinted with the two colors.
	 */
	private void applyThemeColors( int activeColor )
	{
		if ( activeColor == -1 )
		{
			int toolbarColorTheme = ThemeAttributes.resolveResourceId( this, R.attr.toolbar_theme );
			if ( toolbarColorTheme != 0 )
			{
				activeColor = ThemeAttributes.getTextColor( ThemeAttributes.getThemeAttributes( this, toolbarColorTheme ) );
				this.activeColor = activeColor;
			}
		}
		else
		{
			this.activeColor = activeColor;
		}

		// The accent starts as the active color and is only changed when a toolbar theme resolves.
		accentColor = this.activeColor;
		int toolbarTheme = ThemeAttributes.resolveResourceId( this, R.attr.toolbar_theme );
		if ( toolbarTheme != 0 )
		{
			accentColor = ThemeAttributes.getSecondaryColor( ThemeAttributes.getThemeAttributes( this, toolbarTheme ),
					this.activeColor );
		}

		// Play, pause, previous, next and the time and title texts take the active color; the
		// shuffle and repeat indicators take the accent color.
		ImageView view = (ImageView) findViewById( R.id.play );
		if ( view != null )
		{
			view.setColorFilter( this.activeColor, PorterDuff.Mode.SRC_IN );
		}

		view = (ImageView) findViewById( R.id.pause );
		if ( view != null )
		{
			view.setColorFilter( this.activeColor, PorterDuff.Mode.SRC_IN );
		}

		TextView textView = (TextView) findViewById( R.id.track_title );
		if ( textView != null )
		{
			textView.setTextColor( this.activeColor );
		}

		textView = (TextView) findViewById( R.id.time_current );
		if ( textView != null )
		{
			textView.setTextColor( this.activeColor );
		}

		view = (ImageView) findViewById( R.id.prev );
		if ( view != null )
		{
			view.setColorFilter( this.activeColor, PorterDuff.Mode.SRC_IN );
		}
		view = (ImageView) findViewById( R.id.next );
		if ( view != null )
		{
			view.setColorFilter( this.activeColor, PorterDuff.Mode.SRC_IN );
		}

		view = (ImageView) findViewById( R.id.indicator_shuffle );
		if ( view != null )
		{
			view.setColorFilter( accentColor, PorterDuff.Mode.SRC_IN );
		}
		view = (ImageView) findViewById( R.id.indicator_repeat );
		if ( view != null )
		{
			view.setColorFilter( accentColor, PorterDuff.Mode.SRC_IN );
		}

		textView = (TextView) findViewById( R.id.time_total );
		if ( textView != null )
		{
			textView.setTextColor( this.activeColor );
		}
	}

	/**
	 * Builds the transport bar and list, restores saved state, then either builds the playlist
	 * here or asks the playlist manager for it.
	 */
	@Override
	public void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );

		// Needed before onStart registers the receivers.
		broadcastManager = LocalBroadcastManager.getInstance( this );

		setToolbarTitle( R.string.Audio38670_activity_title );

		// The transport controls are a ViewStub inflated with the music_controls layout.
		ViewStub stub = (ViewStub) findViewById( R.id.music_controls );
		if ( stub != null )
		{
			stub.setLayoutResource( R.layout.music_controls );
			// With NO_ID the inflated view keeps the id given in its own layout.
			stub.setInflatedId( View.NO_ID );
			View inflated = stub.inflate();
			if ( inflated == null )
				stub.setVisibility( View.GONE );
		}

		// Each button exists only if the layout provides it, so each listener is attached only
		// when its view is found.
		if ( playButton == null )
			playButton = (ImageButton) findViewById( R.id.play );
		if ( playButton != null )
			playButton.setOnClickListener( this );
		if ( pauseButton == null )
			pauseButton = (ImageButton) findViewById( R.id.pause );
		if ( pauseButton != null )
			pauseButton.setOnClickListener( this );

		ImageButton imageButton = (ImageButton) findViewById( R.id.prev );
		if ( imageButton != null )
			imageButton.setOnClickListener( this );
		imageButton = (ImageButton) findViewById( R.id.next );
		if ( imageButton != null )
			imageButton.setOnClickListener( this );

		imageButton = (ImageButton) findViewById( R.id.indicator_shuffle );
		if ( imageButton != null )
			imageButton.setOnClickListener( this );
		imageButton = (ImageButton) findViewById( R.id.indicator_repeat );
		if ( imageButton != null )
			imageButton.setOnClickListener( this );

		recyclerView = (RecyclerView) findViewById( R.id.recycler );

		// use this setting to improve performance if you know that changes
		// in content do not change the layout size of the RecyclerView
		recyclerView.setHasFixedSize( true );

		// use a linear layout manager
		layoutManager = new LinearLayoutManager( this );
		recyclerView.setLayoutManager( layoutManager );

		// themeId keeps any value set before this point.
		if ( themeId == -1 )
			themeId = ThemeHelper.getThemeId( this );

		// A metadata fetch that was under way when the instance was saved; its item is restored so
		// onPrepareDialog can start the fetch again.
		boolean showGettingTrackInfo = false;
		if ( savedInstanceState != null )
		{
			showingTrackInfo = savedInstanceState.getBoolean( "ShowingTrackInfo" );
			lastBadUri = savedInstanceState.getString( "LastBad7Html" );

			trackInfoItem = (AudioItem) savedInstanceState.getParcelable( "GettingTrackInfo" );
			if ( trackInfoItem != null )
				showGettingTrackInfo = true;

			trackInfoTitle = savedInstanceState.getString( "TrackInfoTitle" );
			trackInfoAlbum = savedInstanceState.getString( "TrackInfoAlbum" );
			trackInfoArtist = savedInstanceState.getString( "TrackInfoArtist" );
			trackInfoYear = savedInstanceState.getString( "TrackInfoYear" );
			trackInfoShoutcast = savedInstanceState.getString( "TrackInfoShoutcast" );
			trackInfoDescription = savedInstanceState.getString( "TrackInfoDescription" );
			trackInfoScrollY = savedInstanceState.getInt( "TrackInfoScrollY", 0 );

			// The title is restored right away so it shows before the service connects.
			nowPlayingText = savedInstanceState.getString( "StatusText" );
			if ( nowPlayingText != null )
				setTrackTitle( nowPlayingText );

			// Spinner and refresh-item state restored so onCreateOptionsMenu can rebuild the menu
			// as it was.
			startProgressWhenReady = savedInstanceState.getBoolean( "StartProgressWhenActionReady" );
			needRefreshAction = savedInstanceState.getBoolean( "NeedRefreshAction" );
			playlistExpandable = savedInstanceState.getBoolean( "PlaylistIsExpandable" );
		}

		Intent intent = getIntent();
		if ( intent != null )
		{
			autoPlayTrack = intent.getIntExtra( "AutoPlayTrack", -1 );
			intent.getBooleanExtra( "fromNotification", false );
		}

		// Nothing here sets this to true, so only refreshList or onServiceConnected can act on a
		// later change.
		pendingScrollRefresh = false;
		// Unless the manager is still loading or expanding, this decides between the expandable path,
		// which loads through the manager service and may build from resources, and a fixed list
		// built here directly.
		if ( !Audio38670_PlaylistManager.isLoading( this ) )
		{
			playlistExpandable = Playlist.isExpandable( this,
					R.array.Audio38670_track_types,
					R.array.Audio38670_track_files );
			if ( playlistExpandable )
			{
				// have default playlist set we can expand
				needRefreshAction = true;
				long maxAge = 86400000L; // keep old playlist for 24 hours
				// While the info dialog is showing or being fetched, the age limit passed to the
				// manager is 0 instead of a day.
				if ( showingTrackInfo || showGettingTrackInfo )
					maxAge = 0L;
				loadPlaylist( maxAge );
			}
			else
			{
				// A playlist that cannot be expanded is built here straight from the resource
				// arrays and shown at once, without the manager service.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder( this );
				builder.path = "Audio38670/playlist_1";
				builder = builder.withResources( this,
						R.array.Audio38670_track_files,
						R.array.Audio38670_track_titles,
						R.array.Audio38670_track_descriptions,
						R.array.Audio38670_track_types );
				// The modes come from the stored preferences so a rebuilt list keeps the user's
				// choice.
				builder.expandPolicy = Playlist.ExpandPolicy.AUTOMATIC;
				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = getRepeatMode();
				builder.ownerClassName = getClass().getName();
				playlist = builder.build();

				refreshList();
			}
		}
		else
		{
			// On a fresh start the expandability is worked out here; after recreation it came from
			// the saved state.
			if ( savedInstanceState == null )
			{
				needRefreshAction = playlistExpandable = Playlist.isExpandable( this,
						R.array.Audio38670_track_types,
						R.array.Audio38670_track_files );
			}

			// The manager is still expanding, so the spinner is shown until EXPANDED or ERROR
			// arrives.
			if ( Audio38670_PlaylistManager.isExpanding( this ) )
			{
				showRefreshAction();
			}
			// The list the manager holds is shown until its broadcast brings the new one.
			playlist = Audio38670_PlaylistManager.getCurrentPlaylist();
			refreshList();
		}

		// Volume keys control the music stream while this screen is in front.
		setVolumeControlStream( AudioManager.STREAM_MUSIC );

		AdManager.loadContentAd( this, (LinearLayout) findViewById( R.id.contentAdLayout ) );

		Display display = ((WindowManager) getSystemService( Context.WINDOW_SERVICE )).getDefaultDisplay();
		if ( display != null )
		{
			displayRotation = display.getRotation();
		}

		// The theme colors are applied now and again when onToolbarSwatchReady delivers the
		// toolbar colors.
		applyThemeColors( -1 );
	}

	/**
	 * Asks the manager to load the saved playlist file no older than maxAge milliseconds; the
	 * answer is PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylist( long maxAge )
	{
		Intent playlistManagerIntent = new Intent( "com.mellazo.ahmeddeedat.Audio38670.PlaylistManager.action.LOAD",
				null, this, Audio38670_PlaylistManager.class );
		playlistManagerIntent.putExtra( "com.mellazo.ahmeddeedat.PlaylistManager.extra.FILENAME",
				"Audio38670_playlist.json" );
		playlistManagerIntent.putExtra( "com.mellazo.ahmeddeedat.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge );
		startService( playlistManagerIntent );
	}

	/**
	 * Creates the adapter once and afterwards only swaps its playlist, restores the scroll
	 * position, and then, if the service is bound, carries out a pending auto-play.
	 */
	private void refreshList()
	{
		if ( recyclerView == null )
			return;

		// Specify an adapter
		if ( recyclerView.getAdapter() == null )
		{
			PlaylistAdapter adapter
					= new PlaylistAdapter( this, this, this, playlist,
					R.layout.audio_list_row_audio38670 );
			recyclerView.setAdapter( adapter );
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if ( adapter != null )
			{
				adapter.setPlaylist( playlist );
			}
		}

		restoreScrollPosition();

		// Without a service the auto-play waits for onServiceConnected.
		if ( playlist == null || audioService == null )
			return;  // nothing to do

		// Auto-play starts only when the service is stopped, or paused on another list; a list
		// already paused here is left paused. Example: autoPlayTrack 3 with the service paused on
		// another list plays track 3; either way the request is used up.
		if ( autoPlayTrack >= 0 )
		{
			boolean playlistIsSame
					= playlist.isSameAs( audioService.getPlaylist() );
			if ( audioService.isStopped()
					|| (audioService.isPaused() && !playlistIsSame) )
			{
				playTrackAt( autoPlayTrack );
			}
			autoPlayTrack = -1;
		}
		else
		{
			// Without a pending start there is nothing more to do.
			if ( !pendingScrollRefresh )
				return;

			boolean playlistIsSame
					= playlist.isSameAs( audioService.getPlaylist() );
			if ( audioService.isStopped()
					|| (audioService.isPaused() && !playlistIsSame) )
			{
				playTrackAt( 0 );
			}
		}
		pendingScrollRefresh = false;
	}

	/**
	 * Play hands this playlist to the service and plays its current index; pause and stop send the
	 * service its own actions; previous and next move the service when it plays this list and
	 * otherwise only move this list's selection; the indicators toggle the modes.
	 */
	@Override
	public void onClick( View view )
	{
		if ( view != null )
		{
			int viewId = view.getId();
			if ( viewId == R.id.play )
			{
				if ( audioService != null )
				{
					audioService.setPlaylist( playlist );
					audioService.trackOffset = 0;
					Intent serviceIntent = new Intent( audioService.getPlayAction(), null, this,
							audioService.getClass() );
					// Track 0 is used when there is no playlist.
					int currentTrackIndex = 0;
					if ( playlist != null )
						currentTrackIndex = playlist.getCurrentIndex();
					serviceIntent.putExtra( "com.mellazo.ahmeddeedat.extra.TRACK_INDEX", currentTrackIndex );
					serviceIntent.putExtra( "com.mellazo.ahmeddeedat.extra.PLAYER_TYPE", 0 );
					startService( serviceIntent );

					getEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if ( viewId == R.id.pause )
			{
				if ( audioService != null )
				{
					Intent serviceIntent = new Intent( audioService.getPauseAction(), null, this,
							audioService.getClass() );
					startService( serviceIntent );
				}
			}
			else if ( viewId == R.id.stop )
			{
				if ( audioService != null )
				{
					Intent serviceIntent = new Intent( audioService.getStopAction(), null, this,
							audioService.getClass() );
					startService( serviceIntent );
				}
			}
			else if ( viewId == R.id.prev )
			{
				if ( isPlayingThisPlaylist() )
				{
					Intent intent = new Intent( audioService.getPreviousAction(), null, this,
							audioService.getClass() );
					startService( intent );
				}
				else  // not playing this playlist
				{
					if ( playlist != null )
					{
						// Nothing is playing from this list, so only the selection moves and the
						// rows are redrawn.
						playlist.previous();

						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if ( adapter != null )
							adapter.notifyDataSetChanged();
					}
					else
					{
						Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
					}
				}
			}
			else if ( viewId == R.id.next )
			{
				if ( isPlayingThisPlaylist() )
				{
					Intent intent = new Intent( audioService.getNextAction(), null, this,
							audioService.getClass() );
					startService( intent );
				}
				else  // not playing this playlist
				{
					if ( playlist != null )
					{
						playlist.next( Playlist.AdvanceReason.MANUAL );

						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if ( adapter != null )
							adapter.notifyDataSetChanged();
					}
					else
					{
						Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
					}
				}
			}
			else if ( viewId == R.id.indicator_shuffle )
			{
				// The preference decides the toggle, so the two modes alternate.
				if ( getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL )
				{
					setPlaylistMode( Playlist.ShuffleMode.SHUFFLE,
							getString( R.string.audio_shuffle_is_on ) );
				}
				else
				{
					setPlaylistMode( Playlist.ShuffleMode.SEQUENTIAL,
							getString( R.string.audio_shuffle_is_off ) );
				}
			}
			else if ( viewId == R.id.indicator_repeat )
			{
				// The repeat button cycles OFF, then ONE_TRACK, then ALL_TRACKS, then OFF again.
				Playlist.RepeatMode mode = getRepeatMode();
				switch ( mode )
				{
					case OFF:
						setRepeatMode( Playlist.RepeatMode.ONE_TRACK,
								getString( R.string.repeating_current_song ) );
						break;
					case ONE_TRACK:
						setRepeatMode( Playlist.RepeatMode.ALL_TRACKS,
								getString( R.string.repeating_all_songs ) );
						break;
					case ALL_TRACKS:
						setRepeatMode( Playlist.RepeatMode.OFF,
								getString( R.string.repeat_is_off ) );
						break;
					default:
						break;
				}
			}
		}
	}

	/**
	 * Binds the playback and cache services and registers the three receivers; each is done only
	 * if not done already, since onStop is what clears them.
	 */
	@Override
	public void onStart()
	{
		super.onStart();

		playerType = PodcastPreferences.getPlayerType( this );

		if ( !serviceBound && !serviceBinding )
		{
			serviceBinding = true;
			// The bind intent carries the START action and player type 0.
			Intent intent = new Intent( "com.mellazo.ahmeddeedat.audio.action.START", null, this, AudioService.class );
			intent.putExtra( "com.mellazo.ahmeddeedat.extra.PLAYER_TYPE", 0 );
			bindService( intent, playbackConnection, Context.BIND_AUTO_CREATE );
		}

		// The cache service is bound beside the playback service.
		if ( !cacheBound )
			bindService( new Intent( this, AudioCacheService.class ), cacheConnection, Context.BIND_AUTO_CREATE );

		if ( audioServiceReceiver == null )
		{
			IntentFilter intentFilter = new IntentFilter( "com.mellazo.ahmeddeedat.broadcast.STATE_CHANGED" );
			intentFilter.addAction( "com.mellazo.ahmeddeedat.broadcast.NOW_PLAYING_TEXT_CHANGED" );
			intentFilter.addAction( "com.mellazo.ahmeddeedat.broadcast.POSITION_CHANGED" );
			intentFilter.addAction( "com.mellazo.ahmeddeedat.broadcast.TRACK_CHANGED" );
			intentFilter.addAction( "com.mellazo.ahmeddeedat.broadcast.ERROR" );
			// The filters add the default category, so the local broadcasts must carry it to be
			// delivered.
			intentFilter.addCategory( Intent.CATEGORY_DEFAULT );
			audioServiceReceiver = new AudioServiceReceiver();
			if ( audioServiceReceiver != null )
			{
				broadcastManager.registerReceiver( audioServiceReceiver, intentFilter );
			}
		}

		if ( setRingtoneReceiver == null )
		{
			IntentFilter intentFilter = new IntentFilter( "com.mellazo.ahmeddeedat.SetRingtoneService.RINGTONE_SET" );
			intentFilter.addAction( "com.mellazo.ahmeddeedat.SetRingtoneService.ERROR" );
			intentFilter.addCategory( Intent.CATEGORY_DEFAULT );
			setRingtoneReceiver = new SetRingtoneReceiver();
			if ( setRingtoneReceiver != null )
			{
				broadcastManager.registerReceiver( setRingtoneReceiver, intentFilter );
			}
		}

		if ( playlistManagerReceiver == null )
		{
			IntentFilter intentFilter = new IntentFilter(
					"com.mellazo.ahmeddeedat.Audio38670.PlaylistManager.broadcast.PLAYLIST_LOADED" );
			intentFilter.addAction( "com.mellazo.ahmeddeedat.Audio38670.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED" );
			intentFilter.addAction( "com.mellazo.ahmeddeedat.Audio38670.PlaylistManager.broadcast.PLAYLIST_SAVED" );
			intentFilter.addAction( "com.mellazo.ahmeddeedat.Audio38670.PlaylistManager.broadcast.PLAYLIST_EXPANDED" );
			intentFilter.addAction( "com.mellazo.ahmeddeedat.Audio38670.PlaylistManager.broadcast.ERROR" );
			intentFilter.addCategory( Intent.CATEGORY_DEFAULT );
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if ( playlistManagerReceiver != null )
			{
				broadcastManager.registerReceiver( playlistManagerReceiver, intentFilter );
			}
		}

		// Redraws the bar from whatever service is already bound; a service that connects later
		// does this again in onServiceConnected.
		updatePlayerUi();
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving, cancels the cache pass,
	 * unbinds, unregisters the receivers and forgets cached views.
	 */
	@Override
	public void onStop()
	{
		super.onStop();

		if ( playlistExpandable
				&& !Audio38670_PlaylistManager.isSaving( this ) )
			savePlaylist();

		// The cache task reads activity fields, so it is cancelled before the services are
		// unbound.
		if ( cacheTask != null )
		{
			cacheTask.cancel( true );
			cacheTask = null;
		}

		// A bind still in progress when stopping is given up as well.
		if ( serviceBinding )
		{
			unbindService( playbackConnection );
			serviceBound = false;
			serviceBinding = false;
		}

		if ( cacheBound )
		{
			unbindService( cacheConnection );
			cacheBound = false;
		}

		// The receivers are set to null so onStart registers fresh ones.
		if ( audioServiceReceiver != null )
		{
			broadcastManager.unregisterReceiver( audioServiceReceiver );
			audioServiceReceiver = null;
		}

		if ( setRingtoneReceiver != null )
		{
			broadcastManager.unregisterReceiver( setRingtoneReceiver );
			setRingtoneReceiver = null;
		}

		if ( playlistManagerReceiver != null )
		{
			broadcastManager.unregisterReceiver( playlistManagerReceiver );
			playlistManagerReceiver = null;
		}

		// These are looked up again after a restart.
		trackTitleView = null;
		seekBar = null;

		// Stopping hides the spinner; onCreateOptionsMenu can show it again from
		// startProgressWhenReady.
		hideRefreshAction();
	}

	@Override
	public void onPause()
	{
		super.onPause();

		// The first fully visible row is stored so restoreScrollPosition can return to it.
		saveScrollPosition();

		retainingInstance = false;
	}

	/**
	 * A running metadata fetch is cancelled so its listener does not post to a finished activity.
	 */
	@Override
	public void onDestroy()
	{
		if ( trackInfoTask != null )
		{
			trackInfoTask.cancel( true );
			trackInfoTask = null;
		}
		trackInfoItem = null;

		audioService = null;

		super.onDestroy();
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	protected void onRestoreInstanceState( Bundle savedInstanceState )
	{
		super.onRestoreInstanceState( savedInstanceState );
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	String nowPlayingText;

	/**
	 * The same listener serves both buttons and tells them apart by the which argument; dismissing
	 * goes to the cancel listener.
	 */
	private void showConfirmDialog( String message,
			DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener )
	{
		new AlertDialog.Builder( this )
				.setMessage( message )
				.setPositiveButton( android.R.string.ok, onClickListener )
				.setNegativeButton( android.R.string.cancel, onClickListener )
				.setOnCancelListener( onCancelListener )
				.create().show();
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	/**
	 * The gate used across this class: a bound service playing a list that isSameAs this screen's
	 * playlist.
	 */
	private boolean isPlayingThisPlaylist()
	{
		return audioService != null
				&& playlist != null
				&& playlist.isSameAs( audioService.getPlaylist() );
	}

	/**
	 * Stores the first fully visible row under listIndex, and the playlist's state and current
	 * index under playerState and currentTrack, in the activity's own preferences.
	 */
	private void saveScrollPosition()
	{
		if ( layoutManager != null )
		{
			// NO_POSITION means no row is fully visible, so position 0 is stored.
			int position = layoutManager.findFirstCompletelyVisibleItemPosition();
			if ( position == RecyclerView.NO_POSITION )
				position = 0;

			SharedPreferences prefs = getPreferences( Context.MODE_PRIVATE );
			if ( prefs != null )
			{
				SharedPreferences.Editor editor = prefs.edit();
				if ( editor != null )
				{
					editor.putInt( "listIndex", position );

					if ( playlist != null )
					{
						editor.putString( "playerState", playlist.playbackState.name() );
						editor.putInt( "currentTrack", playlist.getCurrentIndex() );
					}

					editor.commit();
				}
			}
		}
	}

	/**
	 * Scrolls to the stored row, or to the top when none was stored.
	 */
	private void restoreScrollPosition()
	{
		SharedPreferences prefs = getPreferences( Context.MODE_PRIVATE );
		if ( prefs != null )
		{
			int position = prefs.getInt( "listIndex", 0 );
			if ( layoutManager != null )
			{
				layoutManager.scrollToPosition( position );
			}
		}
	}

	/**
	 * With the service playing this list, the seek bar is enabled and synced; otherwise the whole
	 * bar is reset to zero with the no-track title.
	 */
	private void updatePlayerUi()
	{
		// Looked up on each call because onStop clears the field.
		seekBar = (SeekBar) findViewById( R.id.seekbar );
		if ( seekBar == null )
			return;

		if ( audioService != null && isPlayingThisPlaylist() )
		{
			seekBar.setEnabled( true );
			// Duration and position are only read once the service has prepared the track; before
			// that the bar shows zero.
			if ( audioService.isPrepared() )
			{
				seekBar.setMax( audioService.getDuration() );
				// The service's text replaces the title only when the title view is not found yet,
				// no title is set, or it shows no-track, so an error message already shown is
				// kept; playTrackAt clears the view field to force this.
				if ( trackTitleView == null || nowPlayingText == null
						|| nowPlayingText.equals( getString( R.string.no_track ) ) )
					setTrackTitle( audioService.getNowPlayingText() );

				int currentPosition = audioService.getCurrentPosition();
				String currentText;
				if ( currentPosition != -1 )
				{
					seekBar.setProgress( currentPosition );
					currentText = TimeFormatter.format( currentPosition );
				}
				else
				{
					seekBar.setProgress( 0 );
					currentText = "0:00";
				}
				setCurrentTimeText( currentText );

				int duration = audioService.getDuration();
				setTotalTimeText( duration != -1 ? TimeFormatter.format( duration ) : "0:00" );

				// Starts the progress loop, which stops on its own once playback stops.
				if ( audioService.isPlaying() )
					seekBar.postDelayed( progressUpdater, 1000 );
			}
			else
			{
				seekBar.setProgress( 0 );
			}

			// A new listener is attached on each call, replacing the previous one.
			seekBar.setOnSeekBarChangeListener( new SeekBar.OnSeekBarChangeListener()
			{
				@Override
				public void onProgressChanged( SeekBar bar, int progress, boolean fromUser )
				{
					// Only user drags seek; the progress updater's own setProgress calls report
					// fromUser false. The time text follows the drag even when another list is
					// playing.
					if ( fromUser && audioService != null )
					{
						if ( isPlayingThisPlaylist() )
							audioService.seekTo( progress );
						setCurrentTimeText( TimeFormatter.format( progress ) );
					}
				}

				@Override
				public void onStartTrackingTouch( SeekBar bar )
				{
				}

				@Override
				public void onStopTrackingTouch( SeekBar bar )
				{
				}
			} );

			// The service's playing state decides which of the play and pause buttons shows.
			updatePlayPauseButtons( audioService.isPlaying() );
			return;
		}

		seekBar.setEnabled( false );
		seekBar.setProgress( 0 );
		updatePlayPauseButtons( false );
		setCurrentTimeText( "0:00" );
		setTotalTimeText( "0:00" );
		setTrackTitle( getString( R.string.no_track ) );
		stopBlink();
		RecyclerView.Adapter adapter = recyclerView.getAdapter();
		if ( adapter != null )
			adapter.notifyDataSetChanged();
	}

	/**
	 * Managed dialog ids used with showDialog and removeDialog.
	 */
	private static final int DIALOG_TRACK_INFO = 2;

	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	/**
	 * Creates the managed dialogs once; onPrepareDialog fills them on each show. The info view is
	 * kept in a field for onPrepareDialog and for saving its scroll position.
	 */
	@Override
	protected Dialog onCreateDialog( int id )
	{
		Dialog dialog;
		switch ( id )
		{
			case DIALOG_TRACK_INFO:

				LayoutInflater inflater = LayoutInflater.from( this );
				trackInfoView = inflater.inflate( R.layout.audio_track_info, null );

				AlertDialog.Builder dlgBuilder = new AlertDialog.Builder( this );
				dlgBuilder.setTitle( R.string.track_info_dialog_title );
				dlgBuilder.setView( trackInfoView );
				dlgBuilder.setPositiveButton( android.R.string.ok, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick( DialogInterface dialog, int which )
					{
						// Closing the dialog either way clears the flag, so it is not reopened
						// after recreation.
						showingTrackInfo = false;
					}
				} );
				dlgBuilder.setOnCancelListener( new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel( DialogInterface arg0 )
					{
						showingTrackInfo = false;
					}
				} );
				dialog = dlgBuilder.create();
				break;
			case DIALOG_GETTING_TRACK_INFO:
				dialog = new ProgressDialog( this );
				((ProgressDialog) dialog).setMessage( getString( R.string.getting_track_info ) );
				((ProgressDialog) dialog).setIndeterminate( true );
				((ProgressDialog) dialog).setOnCancelListener( new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel( DialogInterface dialog )
					{
						// Cancelling the progress dialog cancels the running fetch, so
						// showTrackInfo never runs for it.
						if ( trackInfoTask != null )
						{
							trackInfoTask.cancel( true );
							trackInfoTask = null;
							trackInfoItem = null;

							removeDialog( DIALOG_GETTING_TRACK_INFO );
						}
					}
				} );
				break;
			default:
				dialog = super.onCreateDialog( id );
				break;
		}

		return dialog;
	}

	/**
	 * For the info dialog the views are filled from the trackInfo fields, and a section is hidden
	 * when its text is empty. For the progress dialog the fetch starts here: live streams through
	 * MetadataTask, assets through AssetInfoTask, other files through InfoFetchTask.
	 */
	@Override
	protected void onPrepareDialog( int id, Dialog dialog )
	{
		super.onPrepareDialog( id, dialog );

		if ( id == DIALOG_TRACK_INFO )
		{
			if ( showingTrackInfo
					&& trackInfoView != null )
			{
				TextView textView = (TextView)
						trackInfoView.findViewById( R.id.title_text );
				if ( textView != null )
				{
					// An empty title shows the track_has_no_title text.
					String title = trackInfoTitle;
					if ( trackInfoTitle == null || trackInfoTitle.length() == 0 )
						title = getString( R.string.track_has_no_title );
					textView.setText( title );
				}

				View headingView = trackInfoView.findViewById( R.id.artist_heading );
				View lineView = trackInfoView.findViewById( R.id.artist_line );
				textView = (TextView) trackInfoView.findViewById( R.id.artist_text );
				if ( trackInfoArtist != null && trackInfoArtist.length() > 0 )
				{
					if ( headingView != null )
						headingView.setVisibility( View.VISIBLE );
					if ( lineView != null )
						lineView.setVisibility( View.VISIBLE );
					if ( textView != null )
					{
						textView.setText( trackInfoArtist );
						textView.setVisibility( View.VISIBLE );
					}
				}
				else
				{
					if ( headingView != null )
						headingView.setVisibility( View.GONE );
					if ( lineView != null )
						lineView.setVisibility( View.GONE );
					if ( textView != null )
						textView.setVisibility( View.GONE );
				}

				headingView = trackInfoView.findViewById( R.id.album_heading );
				lineView = trackInfoView.findViewById( R.id.album_line );
				textView = (TextView) trackInfoView.findViewById( R.id.album_text );
				if ( trackInfoAlbum != null && trackInfoAlbum.length() > 0 )
				{
					if ( headingView != null )
						headingView.setVisibility( View.VISIBLE );
					if ( lineView != null )
						lineView.setVisibility( View.VISIBLE );
					if ( textView != null )
					{
						textView.setText( trackInfoAlbum );
						textView.setVisibility( View.VISIBLE );
					}
				}
				else
				{
					if ( headingView != null )
						headingView.setVisibility( View.GONE );
					if ( lineView != null )
						lineView.setVisibility( View.GONE );
					if ( textView != null )
						textView.setVisibility( View.GONE );
				}

				headingView = trackInfoView.findViewById( R.id.year_heading );
				lineView = trackInfoView.findViewById( R.id.year_line );
				textView = (TextView) trackInfoView.findViewById( R.id.year_text );
				if ( trackInfoYear != null && trackInfoYear.length() > 0 )
				{
					if ( headingView != null )
						headingView.setVisibility( View.VISIBLE );
					if ( lineView != null )
						lineView.setVisibility( View.VISIBLE );
					if ( textView != null )
					{
						textView.setText( trackInfoYear );
						textView.setVisibility( View.VISIBLE );
					}
				}
				else
				{
					if ( headingView != null )
						headingView.setVisibility( View.GONE );
					if ( lineView != null )
						lineView.setVisibility( View.GONE );
					if ( textView != null )
						textView.setVisibility( View.GONE );
				}

				headingView = trackInfoView.findViewById( R.id.shoutcast_heading );
				lineView = trackInfoView.findViewById( R.id.shoutcast_line );
				textView = (TextView) trackInfoView.findViewById( R.id.shoutcast_text );
				if ( trackInfoShoutcast != null && trackInfoShoutcast.length() > 0 )
				{
					if ( headingView != null )
						headingView.setVisibility( View.VISIBLE );
					if ( lineView != null )
						lineView.setVisibility( View.VISIBLE );
					if ( textView != null )
					{
						textView.setText( trackInfoShoutcast );
						textView.setVisibility( View.VISIBLE );
					}
				}
				else
				{
					if ( headingView != null )
						headingView.setVisibility( View.GONE );
					if ( lineView != null )
						lineView.setVisibility( View.GONE );
					if ( textView != null )
						textView.setVisibility( View.GONE );
				}

				headingView = trackInfoView.findViewById( R.id.description_heading );
				lineView = trackInfoView.findViewById( R.id.description_line );
				textView = (TextView) trackInfoView.findViewById( R.id.description_text );
				if ( trackInfoDescription != null && trackInfoDescription.length() > 0 )
				{
					if ( headingView != null )
						headingView.setVisibility( View.VISIBLE );
					if ( lineView != null )
						lineView.setVisibility( View.VISIBLE );
					if ( textView != null )
					{
						textView.setText( trackInfoDescription );
						textView.setVisibility( View.VISIBLE );

						final ScrollView scrollView
								= (ScrollView) trackInfoView.findViewById( R.id.scrollview );
						if ( scrollView != null )
						{
							// Posted so the scroll runs after layout, returning the description to
							// the position saved in onSaveInstanceState.
							scrollView.post( new Runnable()
							{
								@Override
								public void run()
								{
									scrollView.scrollTo( 0, trackInfoScrollY );
								}
							} );
						}
					}
				}
				else
				{
					if ( headingView != null )
						headingView.setVisibility( View.GONE );
					if ( lineView != null )
						lineView.setVisibility( View.GONE );
					if ( textView != null )
						textView.setVisibility( View.GONE );
				}
			}
		}
		else if ( id == DIALOG_GETTING_TRACK_INFO )
		{
			// Set by onContextItemSelected or restored in onCreate; without it there is nothing to
			// fetch.
			final AudioItem item = trackInfoItem;
			if ( item != null )
			{
				if ( item.type.isLiveStream() )
				{
					// A stream whose metadata fetch failed before skips the fetch and shows the
					// item's own details with the shared empty TrackInfo.
					if ( isChangedUri( item.uri ) )
					{
						trackInfoItem = item;
						MetadataTask task = new MetadataTask( new TrackInfoListener()
						{
							@Override
							public void onTrackInfo( TrackInfo trackInfo )
							{
								// A failed fetch records the uri, so the next request for the same
								// stream goes straight to the empty TrackInfo.
								if ( trackInfo == null )
									lastBadUri = item.uri;
								showTrackInfo( item, trackInfo );
							}
						} );
						// Kept so onDestroy and the progress dialog's cancel can cancel it.
						trackInfoTask = task;
						task.execute( new String[]{ item.uri } );
						return;
					}
					showTrackInfo( item, TrackInfo.empty() );
					return;
				}

				trackInfoItem = item;
				TrackInfoListener listener = new TrackInfoListener()
				{
					@Override
					public void onTrackInfo( TrackInfo trackInfo )
					{
						showTrackInfo( item, trackInfo );
					}
				};
				// An asset is read through a file descriptor opened from the APK's assets.
				if ( item.isAsset() )
				{
					AssetInfoTask task = new AssetInfoTask( listener );
					trackInfoTask = task;
					try
					{
						String filename = item.uri;
						String folder = playlist != null ? playlist.folder : null;
						// The playlist folder is prefixed when set; example: folder "audio" and
						// uri "a.mp3" give "audio/a.mp3".
						String path = folder != null && !"".equals( folder ) ? folder + "/" + filename : filename;
						task.execute( new AssetFileDescriptor[]{ getAssets().openFd( path ) } );
						return;
					}
					catch ( IOException e )
					{
						// If the asset cannot be opened, the dialog still opens with the item's
						// own title and description, posted to the main-thread handler.
						e.printStackTrace();
						trackInfoTask = null;
						trackInfoItem = null;

						if ( handler != null )
						{
							handler.post( new Runnable()
							{
								@Override
								public void run()
								{
									showTrackInfo( item, null );
								}
							} );
						}
						return;
					}
				}

				// Any other item has its metadata fetched from its uri in the background.
				InfoFetchTask task = new InfoFetchTask( listener );
				trackInfoTask = task;
				task.execute( new String[]{ item.uri } );
				return;
			}

			// With no item the progress dialog is simply removed.
			if ( handler != null )
			{
				handler.post( new Runnable()
				{
					@Override
					public void run()
					{
						removeDialog( DIALOG_GETTING_TRACK_INFO );
					}
				} );
			}
		}
	}

	/**
	 * Checks the shuffle and repeat radio items that match the stored modes each time the menu is
	 * shown.
	 */
	@Override
	public boolean onPrepareOptionsMenu( Menu menu )
	{
		MenuItem shuffleItem = menu.findItem( R.id.shuffle_mode );
		if ( shuffleItem != null )
		{
			SubMenu shuffleMenu;
			shuffleMenu = shuffleItem.getSubMenu();
			if ( shuffleMenu != null )
			{
				Playlist.ShuffleMode playlistMode = getShuffleMode();
				int id;
				if ( playlistMode == Playlist.ShuffleMode.SEQUENTIAL )
				{
					id = R.id.shuffle_mode_off;
				}
				else
				{
					id = R.id.shuffle_mode_on;
				}
				MenuItem item = shuffleMenu.findItem( id );
				if ( item != null )
					item.setChecked( true );
			}
		}

		MenuItem repeatItem = menu.findItem( R.id.repeat_mode );
		if ( repeatItem != null )
		{
			SubMenu repeatMenu;
			repeatMenu = repeatItem.getSubMenu();
			if ( repeatMenu != null )
			{
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int id;
				switch ( repeatMode )
				{
					case ONE_TRACK:
						id = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						id = R.id.repeat_mode_all;
						break;
					case OFF:
					default:
						id = R.id.repeat_mode_off;
						break;
				}

				MenuItem item = repeatMenu.findItem( id );
				if ( item != null )
					item.setChecked( true );
			}
		}

		return super.onPrepareOptionsMenu( menu );
	}

	/**
	 * The refresh item, or null when the menu has not been created yet or has no refresh entry.
	 */
	MenuItem refreshMenuItem;

	/**
	 * Replaces the refresh icon with a spinner; before the menu exists it only records the request
	 * for onCreateOptionsMenu.
	 */
	private void showRefreshAction()
	{
		if ( refreshMenuItem != null )
		{
			refreshMenuItem.setActionView( new ProgressBar( this ) );
			startProgressWhenReady = false;
		}
		else
		{
			startProgressWhenReady = true;
		}
	}

	/**
	 * Clearing the action view brings the refresh icon back.
	 */
	private void hideRefreshAction()
	{
		if ( refreshMenuItem != null )
		{
			refreshMenuItem.setActionView( null );
		}
		startProgressWhenReady = false;        // since no more expanding
	}

	/**
	 * Inflates the options menu, shows share as an icon or removes it, and keeps the refresh item
	 * only for an expandable playlist, applying a spinner requested earlier.
	 */
	@Override
	public boolean onCreateOptionsMenu( Menu menu )
	{
		MenuInflater inflater = getMenuInflater();

		inflater.inflate( R.menu.audio_list_options_menu, menu );

		if ( shareInMenu )
		{
			MenuItem item = menu.findItem( R.id.share );
			if ( item != null )
			{
				item.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
				if ( item != null )
				{
					item.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
					item.setIcon( R.drawable.ic_share_black_24dp );
				}
			}
		}
		else
		{
			menu.removeItem( R.id.share );
		}

		// startProgressWhenReady is only acted on when the refresh item is kept.
		if ( needRefreshAction )
		{
			refreshMenuItem = menu.findItem( R.id.refresh );
			if ( startProgressWhenReady )
			{
				showRefreshAction();
			}
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem( R.id.refresh );
		}

		return super.onCreateOptionsMenu( inflater, menu, false );
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdManager.loadContentAd( this, (LinearLayout) findViewById( R.id.contentAdLayout ) );
	}

	/**
	 * Handles the options menu; anything not consumed here falls through to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected( MenuItem item )
	{
		boolean consumed = true;
		switch( item.getItemId() )
		{
			// There is no jump to the current track; this only shows a message.
			case R.id.goto_current_track:
				Toast.makeText( this, R.string.no_current_track, Toast.LENGTH_LONG ).show();
				break;
			case R.id.refresh:
			{
				// save scroll position before changing data source
				saveScrollPosition();
				// Rebuilds the list from resources through the manager and shows the spinner until
				// the answer arrives.
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				break;
			}
			// The repeat choices are only consumed when a playlist exists, otherwise the
			// superclass gets the item.
			case R.id.repeat_mode_all:
				if ( playlist != null )
					setRepeatMode( Playlist.RepeatMode.ALL_TRACKS, null );
				else
					consumed = false;
				break;
			case R.id.repeat_mode_off:
				if ( playlist != null )
					setRepeatMode( Playlist.RepeatMode.OFF, null );
				else
					consumed = false;
				break;
			case R.id.repeat_mode_single:
				if ( playlist != null )
					setRepeatMode( Playlist.RepeatMode.ONE_TRACK, null );
				else
					consumed = false;
				break;
			case R.id.share:
			{
				String sMessage = "";
				// A prepared service gives the now-playing text, plus the current item's shareable
				// uri. Otherwise the playlist's current item is described, and an empty message
				// becomes "listening to" with the app name.
				if ( audioService != null && audioService.isPrepared() )
				{
					String nowPlaying = audioService.getNowPlayingText();
					if ( nowPlaying != null && nowPlaying.length() > 0
							&& !nowPlaying.equals( getString( R.string.no_track ) ) )
						sMessage = getString( R.string.listening_to, nowPlaying );

					AudioItem audioItem = audioService.getCurrentItem();
					if ( audioItem != null && audioItem.hasShareableUri() )
					{
						if ( sMessage.length() > 0 )
							sMessage += " ";
						sMessage += audioItem.uri;
					}
				}
				else if ( playlist != null && playlist.getCurrentIndex() != -1 )
				{
					sMessage = describeItem( playlist.getCurrentItem() );
				}

				if ( sMessage.length() == 0 )
					sMessage = getString( R.string.listening_to, ThemeHelper.getAppName( this, themeId ) );

				Intent sendIntent = new Intent( Intent.ACTION_SEND );
				sendIntent.setType( "text/plain" );
				sendIntent.putExtra( Intent.EXTRA_TEXT, sMessage );
				startActivity( sendIntent );
				break;
			}
			// The mode is applied and the item is still passed on to the superclass.
			case R.id.shuffle_mode_off:
				setPlaylistMode( Playlist.ShuffleMode.SEQUENTIAL, null );
				consumed = false;
				break;
			case R.id.shuffle_mode_on:
				setPlaylistMode( Playlist.ShuffleMode.SHUFFLE, null );
				consumed = false;
				break;
			case R.id.stop:
				if ( audioService != null )
				{
					Intent intent = new Intent( audioService.getStopAction(), null, this,
							audioService.getClass() );
					startService( intent );
				}
				break;
			default:
				consumed = false;
				break;
		}

		if ( !consumed )
			consumed = super.onOptionsItemSelected( item );

		return consumed;
	}

	/**
	 * Hands the manager an empty playlist shell with path, expand policy, modes and owner class
	 * set, then asks it to fill the shell from the four resource arrays and save the result to the
	 * same file that loadPlaylist reads.
	 */
	private void expandPlaylist()
	{
		Intent playlistManagerIntent = new Intent( "com.mellazo.ahmeddeedat.Audio38670.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Audio38670_PlaylistManager.class );

		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder( this );
		builder.path = "Audio38670/playlist_1";
		builder.expandPolicy = Playlist.ExpandPolicy.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClassName = getClass().getName();
		// The shell must be the manager's current playlist before the service starts, since the
		// manager works on it from there.
		Audio38670_PlaylistManager.setCurrentPlaylist( builder.build() );
		playlistManagerIntent.putExtra( "com.mellazo.ahmeddeedat.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio38670_track_files );
		playlistManagerIntent.putExtra( "com.mellazo.ahmeddeedat.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio38670_track_titles );
		playlistManagerIntent.putExtra( "com.mellazo.ahmeddeedat.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio38670_track_descriptions );
		playlistManagerIntent.putExtra( "com.mellazo.ahmeddeedat.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio38670_track_types );
		playlistManagerIntent.putExtra( "com.mellazo.ahmeddeedat.PlaylistManager.extra.FILENAME",
				"Audio38670_playlist.json" );
		playlistManagerIntent.putExtra( "com.mellazo.ahmeddeedat.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true );
		startService( playlistManagerIntent );

		// The spinner stays until PLAYLIST_EXPANDED or the manager's ERROR broadcast hides it.
		showRefreshAction();
	}

	/**
	 * Selects the track in this playlist, then, when the adapter has an item at that index and a
	 * service is bound, gives the service this list and starts it at that index.
	 */
	private void playTrackAt( int index )
	{
		if ( playlist != null )
			playlist.setCurrentIndex( index );

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = adapter != null
				? adapter.getItem( index )
				: null;
		if ( item != null
				&& audioService != null )
		{
			audioService.setPlaylist( playlist );
			audioService.trackOffset = 0;
			audioService.setAutoResume( false );
			Intent intent = new Intent( audioService.getPlayAction(), null, this,
					audioService.getClass() );
			intent.putExtra( "com.mellazo.ahmeddeedat.extra.TRACK_INDEX", index );
			startService( intent );

			// Clearing the view field makes updatePlayerUi replace the title with the service's
			// now-playing text.
			trackTitleView = null;

			// If the service is not bound yet, the same play intent is used to bind, and
			// onServiceConnected redraws the bar.
			if ( !serviceBound )
			{
				serviceBinding = true;
				bindService( intent, playbackConnection, Context.BIND_AUTO_CREATE );
			}
			else
				updatePlayerUi();
		}
	}

	@Override
	public final void onTrackSelected( int position )
	{
		// Negative positions, such as a row that is no longer in the list, are ignored.
		if ( position < 0 )
			return;

		playTrackAt( position );

		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * The group id of each entry names the action and the item id carries the row position, which
	 * onContextItemSelected reads back.
	 */
	@Override
	public final void onCreateItemContextMenu( ContextMenu menu, int position )
	{
		if ( playlist != null && playlist.isValidIndex( position ) )
		{
			AudioItem audioItem = playlist.getItem( position );
			if ( audioItem != null )
			{
				menu.setHeaderTitle( audioItem.title );
				menu.add( 6, position, 0, R.string.audio_context_menu_track_info );
			}
			else
			{
				menu.setHeaderTitle( R.string.audio_context_menu_title );
			}
			// The ringtone entry appears only on devices that can take calls.
			if ( ringtoneEnabled && hasTelephony() )
				menu.add( 1, position, 0, R.string.audio_context_menu_ringtone );
			if ( notificationEnabled )
				menu.add( 2, position, 0, R.string.audio_context_menu_notification_sound );
			if ( alarmEnabled )
				menu.add( 3, position, 0, R.string.audio_context_menu_alarm_sound );
			if ( shareEnabled )
				menu.add( 4, position, 0, R.string.audio_context_menu_share );
		}
	}

	/**
	 * Dispatches on the group id set in onCreateItemContextMenu; the item id is the row position,
	 * and -1 falls through to the superclass.
	 */
	@Override
	public boolean onContextItemSelected( MenuItem item )
	{
		boolean consumed = true;
		int position = item.getItemId();
		if ( position != -1 )
		{
			switch ( item.getGroupId() )
			{
				case 6: // track info
					if ( playlist != null )
					{
						AudioItem audioItem = playlist.getItem( position );
						if ( audioItem != null )
						{
							// The item is kept in trackInfoItem so onPrepareDialog can start the
							// fetch and onSaveInstanceState can keep it.
							trackInfoItem = audioItem;
							showDialog( DIALOG_GETTING_TRACK_INFO );
						}
					}
					break;
				case 1: // ringtone
					if ( ringtoneEnabled )
					{
						// The write-settings permission is checked first; the storage permission
						// is then checked inside setRingtoneOrSound.
						if ( canWriteSettings() )
							setRingtoneOrSound( 1, position );
						else
							showWriteSettingsDialog( 1, position );
					}
					break;
				case 2: // notification sound
					if ( notificationEnabled )
					{
						if ( canWriteSettings() )
							setRingtoneOrSound( 2, position );
						else
							showWriteSettingsDialog( 2, position );
					}
					break;
				case 3: // alarm sound
					if ( alarmEnabled )
					{
						if ( canWriteSettings() )
							setRingtoneOrSound( 3, position );
						else
							showWriteSettingsDialog( 3, position );
					}
					break;
				// Shares the row's description, or "listening to" with the app name when it is
				// empty.
				case 4: // share
					if ( shareEnabled )
					{
						Intent sendIntent = null;
						if ( playlist != null )
						{
							AudioItem itemToShare = playlist.getItem( position );
							if ( itemToShare != null )
							{
								String text = describeItem( itemToShare );
								if ( text.length() == 0 )
									text = getString( R.string.listening_to, ThemeHelper.getAppName( this, themeId ) );

								sendIntent = new Intent( Intent.ACTION_SEND );
								sendIntent.setType( "text/plain" );
								sendIntent.putExtra( Intent.EXTRA_TEXT, text );
							}
							else
							{
								Toast.makeText( this, R.string.error_could_not_get_selected_item,
										Toast.LENGTH_LONG ).show();
							}
						}
						else
						{
							Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
						}

						if ( sendIntent != null )
							startActivity( sendIntent );
					}
					break;
				// Download and play: the play intent is wrapped in a PendingIntent that the cache
				// service sends when the file is ready.
				case 11: // download and play
					if ( playlist != null )
					{
						AudioItem audioItem = playlist.getItem( position );
						if ( audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream() )
						{
							// A fresh request code keeps this PendingIntent from being matched
							// with, and overwritten by, an earlier one for another track.
							int requestCode = IdGenerator.next();
							String sTitle = audioItem.title;

							// the cache service starts this when the file is ready
							Intent intent
									= new Intent( "com.mellazo.ahmeddeedat.audio.action.PLAY", null, this, AudioService.class );
							intent.putExtra( "com.mellazo.ahmeddeedat.extra.TRACK_INDEX", position );
							intent.putExtra( "com.mellazo.ahmeddeedat.extra.PLAYER_TYPE", 0 );
							if ( playlist != null )
								intent.putExtra( "com.mellazo.ahmeddeedat.extra.PLAYLIST_ID", playlist.id );
							intent.putExtra( "com.mellazo.ahmeddeedat.extra.PLAYLIST_MANAGER_PREFIX",
									Audio38670_PlaylistManager.getActionPrefix() );
							if ( sTitle != null && !sTitle.isEmpty() )
								intent.putExtra( "com.mellazo.ahmeddeedat.extra.TITLE", sTitle );

							Intent loadIntent = Audio38670_PlaylistManager.createLoadIntent( this,
									"Audio38670_playlist.json" );
							// A second PendingIntent carrying the manager's load intent is
							// attached so the playlist can be loaded from its file before playing.
							intent.putExtra( "com.mellazo.ahmeddeedat.extra.PLAYLIST_LOAD_INTENT",
									PendingIntent.getService( this, IdGenerator.next(), loadIntent, 0 ) );

							PendingIntent pAutoplayIntent
									= PendingIntent.getService( this, requestCode, intent, 0 );

							if ( pAutoplayIntent != null )
							{
								// A bound cache service is called directly; otherwise the download
								// is requested by starting the service with the same uri and
								// autoplay extras.
								if ( audioCacheService != null )
									audioCacheService.download( audioItem.uri, false, true, pAutoplayIntent );
								else
								{
									Intent downloadIntent = new Intent(
											"com.mellazo.ahmeddeedat.AudioCache.action.DOWNLOAD",
											null,
											getApplicationContext(),
											AudioCacheService.class );
									downloadIntent.putExtra( "com.mellazo.ahmeddeedat.extra.FROM_URI", audioItem.uri );
									downloadIntent.putExtra( "com.mellazo.ahmeddeedat.extra.AUTOPLAY", true );
									downloadIntent.putExtra( "com.mellazo.ahmeddeedat.extra.AUTOPLAY_INTENT",
											pAutoplayIntent );
									startService( downloadIntent );
								}
								getEventName();
								getActivityTitleForAnalytics();
							}
							else
							{
								Toast.makeText( this, R.string.error_unable_to_start_audio_service,
										Toast.LENGTH_LONG ).show();
							}
						}
					}
					break;
				// A plain download follows the same route without the autoplay intent.
				case 12: // download
					if ( playlist != null )
					{
						AudioItem audioItem = playlist.getItem( position );
						if ( audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream() )
						{
							if ( audioCacheService != null )
								audioCacheService.startDownload( audioItem.uri );
							else
							{
								Intent intent = new Intent( "com.mellazo.ahmeddeedat.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(), AudioCacheService.class );
								intent.putExtra( "com.mellazo.ahmeddeedat.extra.FROM_URI", audioItem.uri );
								intent.putExtra( "com.mellazo.ahmeddeedat.extra.AUTOPLAY", false );
								startService( intent );
							}
						}
					}
					break;
				// Pinning needs the bound cache service; without it nothing happens.
				case 13: // pin
					if ( playlist != null && audioCacheService != null )
					{
						AudioItem audioItem = playlist.getItem( position );
						if ( audioItem != null )
							audioCacheService.setItemFlag( audioItem.uri, true );
					}
					break;
				case 14:
				case 15: // play
					playTrackAt( position );
					getEventName();
					getActivityTitleForAnalytics();
					break;
				// Pause and stop apply only to the row the service is currently playing from this
				// list.
				case 16: // pause
					if ( audioService != null
							&& playlist != null
							&& playlist.isSameAs( audioService.getPlaylist() )
							&& playlist.isCurrentIndex( position ) )
					{
						audioService.trackOffset = 0;
						audioService.setAutoResume( false );

						Intent intent = new Intent( audioService.getPauseAction(), null, this, audioService.getClass() );
						startService( intent );
					}
					break;
				case 17: // stop
					if ( audioService != null
							&& playlist != null
							&& playlist.isSameAs( audioService.getPlaylist() )
							&& playlist.isCurrentIndex( position ) )
					{
						audioService.trackOffset = 0;
						audioService.setAutoResume( false );

						Intent intent = new Intent( audioService.getStopAction(), null, this, audioService.getClass() );
						startService( intent );
					}
					break;
				// For the playing row the service seeks back to 0; with a cache service bound the
				// stored size for that uri is reset to 0 in either case, and the rows are redrawn
				// if anything changed.
				case 18: // reset progress
				{
					boolean changed = false;
					if ( audioService != null
							&& playlist != null )
					{
						if ( playlist.isSameAs( audioService.getPlaylist() )
								&& playlist.isCurrentIndex( position ) )
						{
							audioService.trackOffset = 0;
							audioService.setAutoResume( false );
							audioService.seekTo( 0 );

							if ( audioCacheService != null )
								audioCacheService.setItemSize( playlist.getUri( position ), 0 );

							changed = true;
						}
						else if ( audioCacheService != null )
						{
							audioCacheService.setItemSize( playlist.getUri( position ), 0 );
							changed = true;
						}

						if ( changed )
						{
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if ( adapter != null )
								adapter.notifyDataSetChanged();
						}
					}
					break;
				}
				// Removes the cached file through the bound service, or by starting the cache
				// service with a DELETE action.
				case 19: // delete
					if ( playlist != null )
					{
						AudioItem audioItem = playlist.getItem( position );
						if ( audioItem != null )
						{
							if ( audioCacheService != null )
								audioCacheService.deleteCachedFile( audioItem.uri );
							else
							{
								Intent intent = new Intent( "com.mellazo.ahmeddeedat.AudioCache.action.DELETE",
										null, getApplicationContext(), AudioCacheService.class );
								intent.putExtra( "com.mellazo.ahmeddeedat.extra.FROM_URI", audioItem.uri );
								startService( intent );
							}
						}
					}
					break;
				default:
					consumed = super.onContextItemSelected( item );
					break;
			}
		}
		else
		{
			consumed = super.onContextItemSelected( item );
		}
		return consumed;
	}

	/**
	 * Returning from the write-settings screen resumes the pending ringtone action only if the
	 * permission is now granted and both pending fields are set; otherwise the pending action is
	 * dropped.
	 */
	@Override
	public void onActivityResult( int requestCode, int resultCode, Intent data )
	{
		if ( requestCode == REQUEST_WRITE_SETTINGS )
		{
			if ( canWriteSettings() )
			{
				if ( permissionRequestCode != -1 && permissionTrackIndex != -1 )
					setRingtoneOrSound( permissionRequestCode, permissionTrackIndex );
			}
			else
			{
				permissionRequestCode = -1;
				permissionTrackIndex = -1;
			}
		}

		super.onActivityResult( requestCode, resultCode, data );
	}

	@Override
	public void onRequestPermissionsResult( int requestCode,
			String[] permissions, int[] grantResults )
	{
		// The request code is the menu type set in setRingtoneOrSound. Type 3 maps to TYPE_ALARM, as there.
		// The track index comes from the permissionTrackIndex field.
		switch ( requestCode )
		{
			case 1:
			{
				// If request is cancelled, the result arrays are empty.
				if ( grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED )
				{
					setRingtone( permissionTrackIndex, RingtoneManager.TYPE_RINGTONE );
				}
				break;
			}
			case 2:
			{
				if ( grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED )
				{
					setRingtone( permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION );
				}
				break;
			}
			case 3:
			{
				if ( grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED )
				{
					setRingtone( permissionTrackIndex, RingtoneManager.TYPE_ALARM );
				}
				break;
			}
			default:
				super.onRequestPermissionsResult( requestCode, permissions, grantResults );
				break;
		}

		// Whatever the answer, the pending action is cleared so it cannot run twice.
		permissionRequestCode = -1;
		permissionTrackIndex = -1;
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * For an expandable playlist the manager's stored status decides: EXPANDED expands again from
	 * resources, SAVED loads the saved file if no older than a day, and other statuses do nothing.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();

		if ( playlistExpandable )
		{
			AdManager.refresh();
			PlaylistStatus status = Audio38670_PlaylistManager.readStatus( this );
			if ( status == PlaylistStatus.EXPANDED )
			{
				expandPlaylist();
			}
			else if ( status == PlaylistStatus.SAVED )
			{
				long maxAge = 86400000L; // keep old playlist for 24 hours
				loadPlaylist( maxAge );
			}
		}
	}

	@Override
	protected void setContentView()
	{
		setContentView( R.layout.audio_main );
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	/**
	 * Saves the info dialog state, the pending fetch item, the failed stream uri, the spinner and
	 * refresh flags and the title, all read back in onCreate.
	 */
	@Override
	public void onSaveInstanceState( Bundle outState )
	{
		super.onSaveInstanceState( outState );

		if ( trackInfoItem != null )
			outState.putParcelable( "GettingTrackInfo", trackInfoItem );
		outState.putString( "LastBad7Html", lastBadUri );
		outState.putBoolean( "ShowingTrackInfo", showingTrackInfo );
		// The description's scroll offset is read from the live view only while the info dialog is
		// showing.
		if ( showingTrackInfo && trackInfoView != null )
		{
			View scrollView = trackInfoView.findViewById( R.id.scrollview );
			if ( scrollView != null )
			{
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt( "TrackInfoScrollY", trackInfoScrollY );
			}
		}
		outState.putString( "TrackInfoTitle", trackInfoTitle );
		outState.putString( "TrackInfoAlbum", trackInfoAlbum );
		outState.putString( "TrackInfoArtist", trackInfoArtist );
		outState.putString( "TrackInfoYear", trackInfoYear );
		outState.putString( "TrackInfoShoutcast", trackInfoShoutcast );
		outState.putString( "TrackInfoDescription", trackInfoDescription );
		outState.putBoolean( "StartProgressWhenActionReady", startProgressWhenReady );
		outState.putBoolean( "NeedRefreshAction", needRefreshAction );
		outState.putBoolean( "PlaylistIsExpandable", playlistExpandable );
		outState.putString( "StatusText", nowPlayingText );
	}

	/**
	 * Marks that the instance is being retained across a configuration change; onPause clears the
	 * flag.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingInstance = true;

		return super.onRetainCustomNonConfigurationInstance();
	}
}
