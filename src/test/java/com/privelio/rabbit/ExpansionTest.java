/*
 * Runs RabbitActivity with chosen expansion and licence options and follows where its start leads:
 * straight to the engine when the OBB is on shared storage, into ExpansionDownloaderActivity when
 * it is missing, or to finish when the licence is refused. downloader must follow startWith, since
 * it takes the intent that the built activity just started for a result and binds the downloader
 * to the given service; handBack then delivers the downloader's result. The engine log shows
 * whether set_book_file was reached and with what size.
 */
package com.privelio.rabbit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.DownloaderServiceMarshaller;
import com.google.android.vending.expansion.downloader.IDownloaderClient;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

/** Robolectric is the host: it builds the service or plays it, hands the activity its binder, and answers dialogs. */
@RunWith(RobolectricTestRunner.class)
public class ExpansionTest
{
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * The main expansion file under the package's obb folder; its length is what set_book_file
	 * later reports as size and length.
	 */
	private final File obb = new File(Environment.getExternalStorageDirectory(),
			"Android/obb/com.privelio.marvelavengers/main.1.com.privelio.marvelavengers.obb");
	private ActivityController<RabbitActivity> rabbit;

	/** A build with expansion files (and no book asset) or with the licence check starts. */
	private void startWith(boolean expansion, boolean licence)
	{
		InfcLib.bookSet = false; // a new process for each test
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		InfcLib.Options options = new InfcLib.Options();
		options.book_name = "expansion";
		options.enable_google_expansion = expansion;
		options.do_license_check = licence;
		InfcLib.setOptions(options);
		rabbit = Robolectric.buildActivity(RabbitActivity.class).setup();
		// Idling the main looper runs whatever setup posted, such as work handed over with
		// runOnUiThread.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void writeObb(int length) throws Exception
	{
		obb.getParentFile().mkdirs();
		try (RandomAccessFile f = new RandomAccessFile(obb, "rw"))
		{
			// setLength gives the file that many bytes without writing content; only its size is
			// checked.
			f.setLength(length);
		}
	}

	/** The downloader that the app started for result, and hands its result back. */
	private ActivityController<ExpansionDownloaderActivity> downloader(ComponentName service, android.os.IBinder binder)
	{
		ShadowActivity.IntentForResult started = shadowOf(rabbit.get()).getNextStartedActivityForResult();
		// Fails unless RabbitActivity started exactly the downloader screen for its result.
		assertEquals(ExpansionDownloaderActivity.class.getName(), started.intent.getComponent().getClassName());
		// A bind to ExpansionDownloaderService then resolves to the given component and binder, so
		// the downloader talks either to a real service or to the test's Messenger.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, ExpansionDownloaderService.class), service, binder);
		return Robolectric.buildActivity(ExpansionDownloaderActivity.class, started.intent).setup();
	}

	private void handBack(ActivityController<ExpansionDownloaderActivity> downloader)
	{
		ShadowActivity d = shadowOf(downloader.get());
		// The downloader must already have finished before its result is handed to RabbitActivity.
		assertTrue(downloader.get().isFinishing());
		rabbit.get().onActivityResult(RabbitActivity.EXPANSION_REQUEST, d.getResultCode(), d.getResultIntent());
	}

	private static void click(int button)
	{
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Presses a button on the newest alert dialog and runs what the click posts.
		dialog.getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void aPresentObbIsTheBook() throws Exception
	{
		writeObb(5000);
		startWith(true, false);
		// Nothing was started for a result: with the OBB present no download is attempted.
		assertEquals(null, shadowOf(rabbit.get()).getNextStartedActivityForResult());
		assertEquals("set_book_file size=5000 offset=0 length=5000", Engine.log().get(0));
	}

	@Test
	public void aMissingObbIsRefusedByTheLicensingServer()
	{
		startWith(true, false);
		// A real service built by Robolectric; its onBind binder is what the downloader connects
		// to.
		ExpansionDownloaderService service = Robolectric.buildService(ExpansionDownloaderService.class).create().get();
		ActivityController<ExpansionDownloaderActivity> downloader = downloader(new ComponentName(app, ExpansionDownloaderService.class), service.onBind(null));
		Intent start = shadowOf(app).getNextStartedService();
		assertEquals(ExpansionDownloaderService.class.getName(), start.getComponent().getClassName());
		// The start command is delivered by hand, and it leads the service to the unlicensed
		// failure state.
		service.onStartCommand(start, 0, 1);
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(app.getString(R.string.state_failed_unlicensed), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		click(DialogInterface.BUTTON_POSITIVE);
		// Accepting the failure dialog cancels the downloader's result, which then finishes
		// RabbitActivity through resultCancel.
		assertEquals(Activity.RESULT_CANCELED, shadowOf(downloader.get()).getResultCode());
		handBack(downloader);
		assertTrue(rabbit.get().isFinishing());
		assertTrue(Engine.log().stream().noneMatch(l -> l.startsWith("set_book_file")));

		// The alarm receiver starts the service again, since the download is still required.
		new ExpansionAlarmReceiver().onReceive(app, new Intent());
		assertEquals(ExpansionDownloaderService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
	}

	/**
	 * Every message the downloader sends, copied with Message.obtain because the originals are
	 * recycled after handling.
	 */
	private final List<Message> toService = new ArrayList<Message>();
	/**
	 * The downloader's reply Messenger, taken from its client-update request; state and progress
	 * messages go back through it.
	 */
	private Messenger client;

	/** The test plays the download service: it keeps what the downloader sends and answers as the service would. */
	private ActivityController<ExpansionDownloaderActivity> playService()
	{
		Messenger service = new Messenger(new Handler(Looper.getMainLooper())
		{
			@Override
			public void handleMessage(Message m)
			{
				toService.add(Message.obtain(m));
				if (m.what == DownloaderServiceMarshaller.MSG_REQUEST_CLIENT_UPDATE)
					client = m.replyTo;
			}
		});
		startWith(true, false);
		ActivityController<ExpansionDownloaderActivity> downloader = downloader(new ComponentName(app, "Downloader"), service.getBinder());
		shadowOf(Looper.getMainLooper()).idle();
		return downloader;
	}

	private void state(int state) throws Exception
	{
		client.send(Message.obtain(null, DownloaderClientMarshaller.MSG_ONDOWNLOADSTATE_CHANGED, state, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void progressCellularPermissionAndCompletionReachTheDownloader() throws Exception
	{
		ActivityController<ExpansionDownloaderActivity> downloader = playService();
		Message progress = Message.obtain(null, DownloaderClientMarshaller.MSG_ONDOWNLOADPROGRESS);
		Bundle b = new Bundle();
		// 512000 of 1024000 bytes is half, so the progress dialog shows 50.
		b.putLong(DownloaderClientMarshaller.PARAM_OVERALL_TOTAL, 1024000);
		b.putLong(DownloaderClientMarshaller.PARAM_OVERALL_PROGRESS, 512000);
		progress.setData(b);
		client.send(progress);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(50, ((ProgressDialog)ShadowDialog.getLatestDialog()).getProgress());

		state(IDownloaderClient.STATE_PAUSED_NEED_CELLULAR_PERMISSION);
		click(DialogInterface.BUTTON_POSITIVE);
		// After the first message, accepting cellular download sends the flags with arg1 set to 1,
		// then a request to continue.
		assertEquals(DownloaderServiceMarshaller.MSG_SET_DOWNLOAD_FLAGS, toService.get(1).what);
		assertEquals(1, toService.get(1).arg1);
		assertEquals(DownloaderServiceMarshaller.MSG_REQUEST_CONTINUE_DOWNLOAD, toService.get(2).what);

		state(IDownloaderClient.STATE_COMPLETED);
		// Completion with no OBB on disk is reported as a failed download.
		assertEquals("Download Failed. Please check your connection.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		// Once the file exists, a new download followed by completion returns RESULT_OK and
		// records the file's size in the downloader's preferences.
		writeObb(7000);
		state(IDownloaderClient.STATE_DOWNLOADING);
		state(IDownloaderClient.STATE_COMPLETED);
		assertEquals(Activity.RESULT_OK, shadowOf(downloader.get()).getResultCode());
		assertEquals(7000, app.getSharedPreferences(ExpansionDownloaderActivity.PREFS_NAME, 0).getLong("mainFileSize", 0));
		assertTrue(Robolectric.buildActivity(ExpansionDownloaderActivity.class).setup().get().isFinishing());
		handBack(downloader);
		assertEquals("set_book_file size=7000 offset=0 length=7000", Engine.log().get(0));
	}

	@Test
	public void declinedCellularDownloadCancels() throws Exception
	{
		ActivityController<ExpansionDownloaderActivity> downloader = playService();
		state(IDownloaderClient.STATE_PAUSED_NEED_CELLULAR_PERMISSION);
		click(DialogInterface.BUTTON_NEGATIVE);
		assertEquals(Activity.RESULT_CANCELED, shadowOf(downloader.get()).getResultCode());
		assertTrue(downloader.get().isFinishing());
	}

	@Test
	public void aRefusedLicenceStopsTheApp()
	{
		// With only the licence check on, the refusal finishes the activity before the engine
		// hears anything.
		startWith(false, true);
		assertTrue(rabbit.get().isFinishing());
		assertEquals(List.of(), Engine.log());
	}
}
