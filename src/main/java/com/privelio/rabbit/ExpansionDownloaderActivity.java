/*
 * Keeps the app from running until its main expansion file is on disk, downloading it through the
 * expansion downloader library when needed. onCreate first checks the file size saved in shared
 * preferences and the file itself; if either is missing it starts ExpansionDownloaderService and
 * shows a progress dialog. The client stub connects in onStart and disconnects in onStop, and
 * onServiceConnected registers it so the service can send state and progress callbacks. Completion
 * saves the file size and finishes with RESULT_OK; failures reset the saved size and show an error
 * dialog that ends with RESULT_CANCELED, and cellular pauses ask the user whether to continue.
 */
package com.privelio.rabbit;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Messenger;
import android.util.Log;
import android.widget.RelativeLayout;

import com.google.android.vending.expansion.downloader.DownloadProgressInfo;
import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.DownloaderServiceMarshaller;
import com.google.android.vending.expansion.downloader.Helpers;
import com.google.android.vending.expansion.downloader.IDownloaderClient;
import com.google.android.vending.expansion.downloader.IDownloaderService;
import com.google.android.vending.expansion.downloader.IStub;

import java.io.File;

public class ExpansionDownloaderActivity extends Activity
        implements IDownloaderClient
{
    private static final float SMOOTHING_FACTOR = 0.005f;
    private static final String LOG_TAG = "LVLDownloader";
    /**
     * Preferences file holding "mainFileSize" or "patchFileSize", written after a completed
     * download and reset to Integer.MAX_VALUE after a failure.
     */
    public static final String PREFS_NAME = "PrivelioExpansionFileInfo";

    private ProgressDialog mProgressDialog;

    /**
     * Last state reported by the service; onDownloadStateChanged compares against it to act only
     * on transitions, and DisplayError reads it to pick its message.
     */
    private int mState;
    
    /**
     * Proxy to the download service, assigned in onServiceConnected; it stays null until the
     * service connects, and the cellular dialog's "Yes" button calls it.
     */
    private IDownloaderService mRemoteService;

    /**
     * Created only when a download is required, so a null stub makes onStart and onStop skip
     * connecting.
     */
    private IStub mDownloaderClientStub;

    private RelativeLayout mLayout;
    
    /**
     * One slot, describing the main expansion file; expansionFilesDelivered fills it, so it must
     * run before expansionFilesExist, which reads every element.
     */
    private XAPKFile xAPKS[] = new XAPKFile[1];
    
    private void setState(int newState)
    {
        if (mState != newState)
        {
            mState = newState;
        }
    }

    /**
     * True only when a size was saved by an earlier completed download and the file is present and
     * non-empty; a fresh install has no saved size and returns false without checking the disk.
     */
    boolean expansionFilesDelivered()
    {
        boolean result = false;

        SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        // Integer.MAX_VALUE marks "no completed download recorded", both when the key is absent
        // and after a failure resets it.
        long size = settings.getLong("mainFileSize", Integer.MAX_VALUE);

		// Stays -1 if the package lookup fails; the expansion file name is built from this version
		// code.
		int version = -1;

        try
        {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_META_DATA);
            version = pInfo.versionCode;
        }
        catch (PackageManager.NameNotFoundException e) {
            Log.e(getClass().getSimpleName(), "Name not found", e);
        }

        // Rebuilt on every call so the entry always carries the current version code and saved
        // size.
        xAPKS[0] = new XAPKFile(true,version,size);

        if (size != Integer.MAX_VALUE)
        {
            result = expansionFilesExist();
        }

        return result;
    }

    /**
     * Requires every listed file to exist with non-zero length, stopping at the first miss; with
     * the single main entry this is just that file's check.
     */
    public boolean expansionFilesExist()
    {
        boolean result = false;
        for (XAPKFile xf : xAPKS)
        {
            String fileName = Helpers.getExpansionAPKFileName(this, xf.mIsMain, xf.mFileVersion);
            File file = new File(Helpers.generateSaveFileName(getApplicationContext(), fileName));
            if (file.exists() && file.length() != 0)
            {
                result = true;
            }
            else
            {
                result = false;
                break;
            }
        }

        return result;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
                                

        // Files already delivered: return RESULT_OK to the caller without starting any download.
        if (!expansionFilesDelivered())
        {
            try
            {
                Intent launchIntent = getIntent();

                // Pending intent for the download notification; it reopens this activity with the
                // original action and categories, and CLEAR_TOP brings back an existing instance
                // instead of stacking a new one.
                Intent intentToLaunchThisActivityFromNotification = new Intent(this, getClass());
                intentToLaunchThisActivityFromNotification.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TOP);

                intentToLaunchThisActivityFromNotification.setAction(launchIntent.getAction());

                if (launchIntent.getCategories() != null)
                {
                    for (String category : launchIntent.getCategories())
                    {
                        intentToLaunchThisActivityFromNotification.addCategory(category);
                    }
                }

                PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
                        intentToLaunchThisActivityFromNotification, PendingIntent.FLAG_UPDATE_CURRENT);

                // Returns NO_DOWNLOAD_REQUIRED when the library decides nothing needs fetching;
                // any other result means the service was started.
                int startResult = DownloaderClientMarshaller.startDownloadServiceIfRequired(this, pendingIntent,
                        ExpansionDownloaderService.class);

                if (startResult != DownloaderClientMarshaller.NO_DOWNLOAD_REQUIRED)
                {
                    // Created here, before onStart, so onStart can connect it to the service.
                    mDownloaderClientStub = DownloaderClientMarshaller.CreateStub(this, ExpansionDownloaderService.class);
                    DisplayProgress();
                }
                else
                {
                	// No download needed but no size was saved, so decide from the file on disk
                	// alone.
                	if(expansionFilesExist())
					{
						setResult(Activity.RESULT_OK);
						finish();
					}
					else
					{
						DisplayError();
					}
                }
            }
            catch (Exception e)
            {
                // Any failure while starting the service shows the error dialog; mState has not
                // been set by the service yet, so the generic message appears.
                DisplayError();
            }
        }
        else
        {
            setResult(Activity.RESULT_OK);
            finish();
        }
    }

    @Override
    protected void onStart()
    {
        if (null != mDownloaderClientStub)
        {
            mDownloaderClientStub.connect(this);
        }
        super.onStart();
    }

    @Override
    protected void onStop()
    {
        if (null != mDownloaderClientStub)
        {
            mDownloaderClientStub.disconnect(this);
        }
        super.onStop();
    }

    @Override
    public void onServiceConnected(Messenger m)
    {
        mRemoteService = DownloaderServiceMarshaller.CreateProxy(m);
        // Hands the stub's messenger to the service so later state and progress callbacks reach
        // this activity.
        mRemoteService.onClientUpdated(mDownloaderClientStub.getMessenger());
    }

    @Override
    public void onDownloadStateChanged(int newState)
    {
        // Captured before setState so the branches below can ignore a repeat of the same state,
        // avoiding duplicate dialogs or double finishing.
        final int oldState = mState;

        final int stringID = Helpers.getDownloaderStringResourceIDFromState(newState);
        final String errMsg = getApplicationContext().getString(stringID);

        setState(newState);

        Log.v(LOG_TAG, "onDownloadStateChanged: " + newState + " msg: " + errMsg);

     // N.B.
     // If the user wants to change whether or not to allow downloading:
     // mRemoteService.setDownloadFlags(IDownloaderService.flags)
     // mRemoteService.requestContinueDownload()

        switch (newState)
        {
            // Download Complete
            case IDownloaderClient.STATE_COMPLETED:
                if (oldState != newState)
                {
                    if (!expansionFilesExist())
                    {
                        DisplayError();
                    }
                    else
                    {
                        for (XAPKFile xf : xAPKS)
                        {
                            String fileName = Helpers.getExpansionAPKFileName(this, xf.mIsMain, xf.mFileVersion);
                            File file = new File(Helpers.generateSaveFileName(getApplicationContext(), fileName));

                            SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
                            SharedPreferences.Editor editor = settings.edit();
                            // Saving the real length lets the next launch pass
                            // expansionFilesDelivered and skip the download.
                            editor.putLong(xf.mIsMain ? "mainFileSize" : "patchFileSize", file.length());
                            editor.commit();
                        }

                        if (null != mProgressDialog)
                        {
                            mProgressDialog.dismiss();
                        }
                        setResult(Activity.RESULT_OK);
                        finish();
                    }
                }
                break;
            case IDownloaderClient.STATE_PAUSED_NETWORK_UNAVAILABLE:
                // A lost network also offers the cellular prompt, the same as the permission
                // states below.
                if (oldState != newState)
                {
                	DisplayCellularPermission();
                }
                break;
            case IDownloaderClient.STATE_PAUSED_WIFI_DISABLED_NEED_CELLULAR_PERMISSION:
            case IDownloaderClient.STATE_PAUSED_NEED_CELLULAR_PERMISSION:
                if (oldState != newState)
                {
                    DisplayCellularPermission();
                }
                break;

            // Download Failed
            case IDownloaderClient.STATE_FAILED:
            case IDownloaderClient.STATE_FAILED_CANCELED:
            case IDownloaderClient.STATE_FAILED_FETCHING_URL:
            case IDownloaderClient.STATE_FAILED_UNLICENSED:
                // Resetting the size to the sentinel forces the next launch to ask the service
                // again.
                for (XAPKFile xf : xAPKS)
                {
                    SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
                    SharedPreferences.Editor editor = settings.edit();
                    editor.putLong(xf.mIsMain ? "mainFileSize" : "patchFileSize", Integer.MAX_VALUE);
                    editor.commit();
                }

                DisplayError();
                break;

            default:
                break;
        }
    }

    @Override
    public void onDownloadProgress(DownloadProgressInfo progress)
    {
        if (null != mProgressDialog)
        {
            // Both values are shifted by 8, which keeps their ratio up to truncation: 5,120,000 of
            // 10,240,000 bytes becomes 20,000 of 40,000, giving 50.
            long current = progress.mOverallProgress >> 8;
            long total = progress.mOverallTotal >> 8;
            float percent = (((float)current) / total) * 100;
            mProgressDialog.setProgress((int)percent);
        }
    }

    private boolean mCancelValidation;

    @Override
    protected void onDestroy()
    {
        this.mCancelValidation = true;
        super.onDestroy();
    }

    /**
     * Creates the dialog only once; the other dialogs null this field, so a later call after
     * resuming builds a fresh one.
     */
    void DisplayProgress()
    {
        if (null == mProgressDialog)
        {
            mProgressDialog = new ProgressDialog(this);
            mProgressDialog.setIndeterminate(false);
            mProgressDialog.setMax(100);
            mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            mProgressDialog.setMessage("Downloading Expansion Pack");
            mProgressDialog.show();
        }
    }

    /**
     * Dismisses the progress dialog first so only the choice is visible.
     */
    void DisplayCellularPermission()
    {
        if (null != mProgressDialog)
        {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }

        AlertDialog.Builder alert = new AlertDialog.Builder(this);

        alert.setTitle("Paused");

        String errMsg = "Download Paused. Wifi not available, download over cellular, if available?";

        alert.setMessage(errMsg);

        alert.setPositiveButton("Yes", new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int whichButton)
            {
                dialog.dismiss();
                // Sets the cellular flag before asking the service to continue, so the resumed
                // download may use mobile data.
                mRemoteService.setDownloadFlags(IDownloaderService.FLAGS_DOWNLOAD_OVER_CELLULAR);
                mRemoteService.requestContinueDownload();
                DisplayProgress();
            }
        });
        
        alert.setNegativeButton("No", new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int whichButton)
            {
                dialog.dismiss();
                // Declining ends the activity with RESULT_CANCELED, leaving the download paused.
                setResult(Activity.RESULT_CANCELED);
                finish();
            }
        });

        AlertDialog dialog = alert.create();

        dialog.show();
    }

    void DisplayError()
    {
        if (null != mProgressDialog)
        {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }

        AlertDialog.Builder alert = new AlertDialog.Builder(this);

        alert.setTitle("Error");

        // The library's state message is used only for the four failure states; any other state
        // keeps the connection hint.
        final int stringID = Helpers.getDownloaderStringResourceIDFromState(mState);
        String errMsg = "Download Failed. Please check your connection.";

        switch (mState)
        {
        	case IDownloaderClient.STATE_FAILED_CANCELED:
        	case IDownloaderClient.STATE_FAILED_FETCHING_URL:
        	case IDownloaderClient.STATE_FAILED:
        	case IDownloaderClient.STATE_FAILED_UNLICENSED:
        		errMsg = getApplicationContext().getString(stringID);
        		break;
        }

        alert.setMessage(errMsg);

        alert.setPositiveButton("Ok", new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int whichButton)
            {
                dialog.dismiss();
                setResult(Activity.RESULT_CANCELED);
                finish();
            }
        });

        AlertDialog dialog = alert.create();

        dialog.show();
    }

    /**
     * Describes one expansion file: whether it is the main one, the version code its name is built
     * from, and the size saved in preferences.
     */
    private static class XAPKFile
    {
        public final boolean mIsMain;
        public final int mFileVersion;
        public final long mFileSize;

        XAPKFile(boolean isMain, int fileVersion, long fileSize)
        {
            mIsMain = isMain;
            mFileVersion = fileVersion;
            mFileSize = fileSize;
        }
    }

}
