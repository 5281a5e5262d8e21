package com.belrelia.audiobook;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Makes a playlist item the phone's ringtone, notification sound or alarm sound: adds a copy of
 * its audio (an asset, a file or a web file) to the MediaStore in the public Ringtones,
 * Notifications or Alarms folder and sets the copy as the default with RingtoneManager. Tells the
 * screens by local broadcast: RINGTONE_SET, or ERROR.
 */
public class SetRingtoneService extends IntentService
{
	private static final String EXTRA_AUDIO_ITEM = "com.belrelia.audiobook.SetRingtoneService.AUDIO_ITEM";
	private static final String EXTRA_AUDIO_FOLDER = "com.belrelia.audiobook.SetRingtoneService.AUDIO_FOLDER";
	private static final String EXTRA_RINGTONE_TYPE = "com.belrelia.audiobook.SetRingtoneService.RINGTONE_TYPE";
	private static final String ACTION_RINGTONE_SET = "com.belrelia.audiobook.SetRingtoneService.RINGTONE_SET";
	private static final String ACTION_ERROR = "com.belrelia.audiobook.SetRingtoneService.ERROR";

	public SetRingtoneService()
	{
		super("SetRingtoneService");
	}

	/**
	 * Extras: AUDIO_ITEM (the AudioItem), AUDIO_FOLDER (the playlist's folder, for an asset) and
	 * RINGTONE_TYPE (RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM).
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	{
		// A missing AUDIO_ITEM leaves item null. The first use, inside the try below, throws
		// NullPointerException, which ends as ERROR.
		AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
		String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
		// Without the extra, the type is the ringtone.
		int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);

		String result;
		try
		{
			InputStream in;
			// An asset path is relative to the playlist's folder. For example, folder "a" and uri
			// "b.mp3" open "a/b.mp3"; a null or empty folder opens the uri as it is.
			if (item.isAsset())
				in = getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
			else if (item.isRemote())
				in = new URL(item.uri).openStream();
			else
				in = new FileInputStream(Uri.parse(item.uri).getPath());
			try
			{
				// The entry is made before any bytes are copied. Its file name is the last segment
				// of the item's uri, and the name's extension picks the MIME type.
				Uri ringtone = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
					entry(Uri.parse(item.uri).getLastPathSegment(), item.title, type));
				if (ringtone == null)
					throw new IOException("The MediaStore took no entry for " + item.uri);
				OutputStream out = getContentResolver().openOutputStream(ringtone);
				try
				{
					byte[] buffer = new byte[8192];
					int count;
					while ((count = in.read(buffer)) != -1)
						out.write(buffer, 0, count);
				}
				finally
				{
					// Closed before the copy becomes the default, so all bytes are written when
					// RingtoneManager takes it.
					out.close();
				}
				RingtoneManager.setActualDefaultRingtoneUri(this, type, ringtone);
			}
			finally
			{
				in.close();
			}
			// Reached only when the copy and setActualDefaultRingtoneUri both succeeded.
			result = ACTION_RINGTONE_SET;
		}
		catch (IOException | RuntimeException e)
		{
			// e.g. the file is gone, or WRITE_SETTINGS is not granted (SecurityException)
			result = ACTION_ERROR;
		}
		// Exactly one broadcast per intent, success or error. It carries only the action, with no
		// extras.
		LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(result));
	}

	/** The MediaStore entry of the copy: in the public folder of the ringtone type. */
	private static ContentValues entry(String fileName, String title, int type)
	{
		// Any type other than notification or alarm goes to the Ringtones folder.
		String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
			: type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.TITLE, title);
		// guessContentTypeFromName gives null for an extension it does not know.
		values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(fileName));
		values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
		values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
		values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
		// From API 29 the MediaStore places the file from DISPLAY_NAME and RELATIVE_PATH. Before
		// that it takes the full path in DATA, so the public folder is created first.
		if (Build.VERSION.SDK_INT >= 29)
		{
			values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
			values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
		}
		else
		{
			File dir = Environment.getExternalStoragePublicDirectory(directory);
			dir.mkdirs();
			values.put(MediaStore.MediaColumns.DATA, new File(dir, fileName).getPath());
		}
		return values;
	}
}
