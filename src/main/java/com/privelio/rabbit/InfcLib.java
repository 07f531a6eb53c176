/*
 * Connects a native player library, loaded as "player", to Android services. Java calls into the
 * library through the static native methods, and the library calls back into the static Java
 * methods for book lookup, audio, preferences, camera, text drawing, HTTP, purchases and social
 * logins. All state is static: rabbitactivity and options must be set before findBook, InitIAP,
 * InitTwitter or camera calls, and prefs and prefedit must be set before any preference call.
 * infc_pulse is the periodic tick: it commits preference edits in batches, steps audio players,
 * finishes HTTP requests, delivers queued purchase responses, pulses the social managers and
 * returns native pulse's result. Purchase notifications are queued under a lock and reach native
 * code only when handle_iap_responses drains that queue.
 */
package com.privelio.rabbit;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.Debug;
import android.os.Environment;
import android.os.SystemClock;
import android.util.Log;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.ListIterator;
import java.util.MissingResourceException;
import java.util.UUID;

public class InfcLib
{
    public static final int Cancel=0, Begin=1, Down=2, End=3;
    
    public static native void http_request_complete(HttpResponse r,long cb,long cx);
    public static native void init(int w,int h);
    
    
    public static native void set_book_file(FileDescriptor fd,long offset,long length);
    
    public static native void sync_data();
    
    public static native void opengl_hosed();
    
    public static native void touch(int action,long time,float x,float y,int pointerid);
    public static native void accelerate(long time, float x, float y, float z);
    
    /**
     * Its return value is what infc_pulse hands back to its own caller.
     */
    public static native boolean pulse();
    
    public static native void low_memory(boolean critical);
    
    /* IAP functions */
    public static native void iapResponse(String ident,boolean cancel,boolean error,boolean refresh,byte[] receipt,String store);
    
    /* Twitter and Facebook responses */
    public static native void twitter_response(boolean loginCompleted, boolean success);
    public static native void facebook_response(boolean loginCompleted, boolean success);
    
    static {
        // Runs when the class is first initialised, so the library is loaded before any native
        // method here can be called.
        System.loadLibrary("player");
    }

    /**
     * Reports whether Integer.parseInt accepts the string. An empty string, null, or a value
     * beyond int range such as "3000000000" throws NumberFormatException and gives false.
     */
    static boolean isParsableToInt(String i)
    {
        boolean result = false;
        try{
            Integer.parseInt(i);
            result = true;
        } catch(NumberFormatException e){ }
        return result;
    }

    /**
     * Falls back to 1 when the package lookup throws, so callers always get a number.
     */
    private static final int GetVersionCode(Context ctx)
    {
        int result = 1;
        try {
            result = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionCode;
        }
        catch(Exception e) {}
        return result;
    }

    /**
     * The external storage root, then this suffix, then the package name form the expansion
     * directory.
     */
    private static final String EXP_PATH="/Android/obb/";
    private static final String EXP_SHARED_PREF="expansiondetails";
    private static final String EXP_MAIN="main";
    private static final String EXP_PATCH="patch";
    
    /**
     * Reads the string stored under "main" in the "expansiondetails" preferences and uses it if it
     * parses as an int. Otherwise it uses the app's versionCode. Example: a stored "12" gives 12;
     * a missing value with versionCode 7 gives 7.
     */
    static int getExpansionMainVersion(Context activity)
    {
        SharedPreferences details= activity.getSharedPreferences(EXP_SHARED_PREF, Context.MODE_PRIVATE);
        String m=details.getString(EXP_MAIN, "");
        int r=GetVersionCode(activity);
        if (isParsableToInt(m)) {
            r=Integer.parseInt(m);
        }
        return r;
    }
    /**
     * Same lookup as the main version, but under the "patch" key, with the same versionCode
     * fallback.
     */
    static int getExpansionPatchVersion(Context activity)
    {
        SharedPreferences details= activity.getSharedPreferences(EXP_SHARED_PREF, Context.MODE_PRIVATE);
        String p=details.getString(EXP_PATCH, "");
        int r=GetVersionCode(activity);
        if (isParsableToInt(p)) {
            r=Integer.parseInt(p);
        }
        return r;
    }

    /**
     * Returns a path of the form <storage>/Android/obb/<package>/main.<version>.<package>.obb.
     * This happens only when external storage is mounted, the directory exists, the version is
     * above 0 and the file exists with a nonzero length; in every other case it returns null.
     * Example: version 3 and package a.b give main.3.a.b.obb.
     */
    static String getAPKExpansionMainFile(Context activity)
    {
        String packageName = activity.getPackageName();
        File root;
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            // Build the full path to the app's expansion files
            root = Environment.getExternalStorageDirectory();
            File expPath = new File(root.toString() + EXP_PATH + packageName);
            
            int mainVersion=getExpansionMainVersion(activity);
            // A stored version of 0 or below skips the file check and yields null.
            if (expPath.exists() && mainVersion>0) {
                String rslt = expPath + File.separator + "main." + mainVersion + "." + packageName + ".obb";
                File fileMain = new File(rslt);
                if (fileMain.exists()) {
                    if (fileMain.length()>0)
                        return rslt;
                }
            }
        }
        return null;
    }
    
    /**
     * Holder returned by download_url; the downloader fills in its fields.
     */
    static class DownloadResult {
        byte[] data;
        String error;
        String mimetype;
    }
    /**
     * Pairs a freshly opened book stream with the offset get_book_stream records: the asset's
     * start offset for a packaged book, or 0 for a plain file.
     */
    static class StreamOffset {
        FileInputStream stream;
        long offset;
    }
    
    /**
     * Must be set before findBook, InitIAP, the social Init methods or camera calls, all of which
     * dereference it.
     */
    public static RabbitActivity rabbitactivity;
    public static String bookroot;
    /**
     * Stays null when the book came from a packaged asset. get_book_stream uses null to choose the
     * asset path over the file path.
     */
    public static String bookpath;
    public static final InfcDownload downloader=new InfcDownload();
    /**
     * Handles from create_audio_player are indexes into aplayers, so valid handles run from 0 to
     * 15.
     */
    public static final int max_aplayers=16;
    /**
     * Holds both the number of players created and the next free slot; only create_audio_player
     * changes it, always upward.
     */
    static int used_aplayers=0;
    static InfcAPlayer aplayers[]=new InfcAPlayer[max_aplayers];
    static SampleSequencer samplesequencer=new SampleSequencer();
    public static Options options;
    
    public static int memoryLevel=0;
    
    // Preference edits are committed in batches from infc_pulse()
    public static int prefcommitcount=0;
    /**
     * Set by every set_*_pref call and cleared only when infc_pulse commits.
     */
    public static boolean needprefcommit=false;
    public static SharedPreferences.Editor prefedit;
    public static SharedPreferences prefs;
    /**
     * Becomes true only after set_book_file returns, and nothing shown resets it, so later
     * findBook calls do nothing.
     */
    public static boolean bookSet=false;
    
    public static void setOptions(Options o)
    {
        options=o;
    }
    
    /**
     * Defaults: book_name "book" and every flag false. setOptions must run before findBook, which
     * reads book_name.
     */
    public static class Options
    {
        public String book_name="book";
        public boolean do_license_check=false;
        public boolean enable_google_iap=false;
        public boolean enable_amazon_iap=false;
        public boolean unlock_all=false;
        public boolean enable_google_expansion=false;
        
        public String twitter_key;
        public String twitter_secret;
    }
    
    /**
     * Looks for the book in this order: the packaged asset "<name>.mp3"; the expansion main file
     * if enabled; lib<name>.so in the app's lib directory; /sdcard/<name>.rbk; /media/<name>.rbk.
     * If none exists it throws InternalError. Example: with "book", the last file tried is
     * /media/book.rbk.
     */
    public static void findBook()
    {
        if (!bookSet) {
            bookroot=options.book_name;
            
            FileInputStream bookfilestream=null;
            FileDescriptor bookfiledescriptor;
            long bookoffset;
            long booklength;
            bookpath=null;
            
            AssetManager asset_manager = rabbitactivity.getApplicationContext().getAssets();
            
            AssetFileDescriptor asset=null;
            // openFd throws when the asset is absent or cannot be opened as a descriptor. That
            // leaves asset null and sends the search to the file fallbacks.
            try {
                asset = asset_manager.openFd(bookroot + ".mp3");
            } catch (IOException e) {
            }

            if (asset!=null) {
                bookfiledescriptor=asset.getFileDescriptor();
                bookoffset=asset.getStartOffset();
                booklength=asset.getLength();
            } else {
                
                File bookfile=null;
                if (options.enable_google_expansion) {
                    String f = getAPKExpansionMainFile(rabbitactivity.getApplicationContext());
                    if (f != null)
                        bookfile = new File(f);
                }
                if (bookfile==null) {
                    // Reaches the app's lib directory beside its files directory. Canonicalizing
                    // resolves the "..". If that fails, the unresolved path is still checked.
                    bookfile = new File(rabbitactivity.getApplicationContext().getFilesDir(), "../lib/lib"+bookroot+".so");
                    try {
                        bookfile = new File(bookfile.getCanonicalPath());
                    } catch (IOException e) {
                    }
                }
                // An expansion file found earlier already exists, so it passes straight through
                // these checks.
                if (!bookfile.exists()) {
                    bookfile = new File("/sdcard/"+bookroot+".rbk");
                }
                if (!bookfile.exists()) {
                    bookfile = new File("/media/"+bookroot+".rbk");
                }
                if (!bookfile.exists()) {
                    Log.e("bookplayer", "book file not found");
                    throw new InternalError();
                }
            
                // Set only on the file branch; the asset branch leaves bookpath null.
                bookpath = bookfile.getAbsolutePath();
                
                try {
                    bookfilestream = new FileInputStream(bookfile);
                    bookfiledescriptor=bookfilestream.getFD();
                    booklength=bookfile.length();
                    bookoffset=0;
                } catch (FileNotFoundException e) {
                    Log.e("bookplayer", "book file not found");
                    throw new InternalError();
                } catch (IOException e) {
                    Log.e("bookplayer", "book file not found");
                    throw new InternalError();
                }
            }
        
            // The stream or asset is closed right after this call returns, so the descriptor is
            // only known to be open for the duration of set_book_file. Native code must read or
            // duplicate it before returning. In the asset case, offset and length locate the book
            // inside the APK; for a plain file, offset is 0 and length is the whole file.
            set_book_file(bookfiledescriptor,bookoffset,booklength);
            // Set only after the native call returns, so an exception thrown earlier leaves the
            // book unset and a later call searches again.
            bookSet = true;
            
            if (bookfilestream!=null) {
                try {
                    bookfilestream.close();
                } catch (IOException e) {
                }
            }
            if (asset!=null) {
                try {
                    asset.close();
                } catch (IOException e) {
                }
            }
        }
    }
    
    /**
     * Opens a new stream on each call, and the caller must close it. On IOException it returns a
     * StreamOffset with a null stream and offset 0. bookroot must already have been set by
     * findBook.
     */
    static public StreamOffset get_book_stream()
    {
        StreamOffset result=new StreamOffset();
        try {
            if (bookpath==null) {
                AssetManager asset_manager = rabbitactivity.getApplicationContext().getAssets();
                AssetFileDescriptor bookasset = asset_manager.openFd(bookroot + ".mp3");
                result.stream = bookasset.createInputStream();
                result.offset = bookasset.getStartOffset();
            } else {
                result.stream = new FileInputStream(new File(bookpath));
                result.offset = 0;
            }
        } catch (IOException e) {
        }
        return result;
    }

    /**
     * Thin forwarders to the shared InfcDownload instance.
     */
    public static DownloadResult download_url(String url) {
        return downloader.download_url(url);
    }

    public static void make_http_request(HttpRequest request,SecurityBundle sec,long cb,long cx) {
        downloader.make_http_request(request, sec, cb, cx);
    }
    public static void make_http_request(HttpRequest request,SecurityBundle sec,InfcDownload.HttpResponseCallback cb) {
        downloader.make_http_request(request, sec, cb);
    }

    /**
     * Gives out slots in order and returns the new index. Example: the first call returns 0, the
     * sixteenth returns 15, and the seventeenth throws MissingResourceException.
     */
    public static int create_audio_player() {
        if (used_aplayers==max_aplayers)
            throw new MissingResourceException("Too Many aplayers","InfcLib","create_audio_player");
        aplayers[used_aplayers] = new InfcAPlayer();
        ++used_aplayers;
        return used_aplayers-1;
    }

    public static boolean infc_pulse()
    {
        long heapSize   = Debug.getNativeHeapSize();
        long heapAlloc = Debug.getNativeHeapAllocatedSize();
        
        if (heapSize<Runtime.getRuntime().maxMemory())
            heapSize=Runtime.getRuntime().maxMemory();
        
        double ratio =  (double)heapAlloc / heapSize;
        
        // Writes are committed once for every 16 ticks while edits are pending. Example: with the
        // counter at 0 after an edit, ticks 1 to 15 raise it to 15, and tick 16 reaches 16,
        // commits and resets. Edits made in between join the same commit.
        if (InfcLib.needprefcommit)
        {
            InfcLib.prefcommitcount++;
            if (InfcLib.prefcommitcount>15) {
                InfcLib.prefedit.commit();
                InfcLib.prefcommitcount=0;
                InfcLib.needprefcommit=false;
            }
        }
        
        // Only slots 0 to used_aplayers-1 hold players, so only those are stepped.
        for (int i=0;i<used_aplayers;++i)
            aplayers[i].step();
        
        downloader.finish_http_requests();
        
        // Queued purchase results reach native code here, before the social managers are pulsed
        // and before native pulse runs.
        handle_iap_responses();
        
        TwitterPulse();
        FacebookPulse();
        
        return pulse();
    }
    
    public static long get_time() {
        // Milliseconds since boot, not counting deep sleep, so the value does not jump when the
        // wall clock changes.
        return SystemClock.uptimeMillis();
    }
    
    /**
     * Opens the URL in whatever activity handles ACTION_VIEW. startActivity throws
     * ActivityNotFoundException if none does.
     */
    public static void launch_url(String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));
        rabbitactivity.startActivity(intent);
    }

    /**
     * Each audio forwarder indexes aplayers directly. handle must come from create_audio_player;
     * any other value hits an empty slot or falls outside the array.
     */
    public static void	fade_out_and_play(int handle,long filestart,long filelength,boolean loops,double fadetime,double seekstart,double seekend) {
        aplayers[handle].fade_out_and_play(filestart,filelength,loops,fadetime,seekstart,seekend);
    }
    public static void	play_at_end(int handle,long filestart,long filelength,boolean loops,double seekstart,double seekend) {
        aplayers[handle].play_at_end(filestart,filelength,loops,seekstart,seekend);
    }
    public static void	fade_out(int handle,double fadetime) {
        aplayers[handle].fade_out(fadetime);
    }
    public static void	volume_ramp(int handle,double vol,double slew) {
        aplayers[handle].volume_ramp(vol,slew);
    }
    public static void	release_loop(int handle) {
        aplayers[handle].release_loop();
    }
    public static boolean	is_playing(int handle) {
        return aplayers[handle].is_playing();
    }
    public static InfcAPlayer.PlayPosition get_play_position(int handle)
    {
        return aplayers[handle].get_play_position();
    }

    public static void sound_server_crashed() {
        samplesequencer.sound_server_crashed();
    }
    /**
     * Releases the sequencer's sound server first, then runs the same handling as a crash.
     */
    public static void sound_server_pause() {
        samplesequencer.sound_server_release();
        samplesequencer.sound_server_crashed();
    }
    
    /**
     * The byte and short variants go to overloads of the same buffer call. The returned id is what
     * queue_sample_buffer and destroy_buffer take.
     */
    public static int create_buffer_b(byte[] data,int framecount,boolean stereo,int samplerate) {
        return samplesequencer.buffer(data, framecount, stereo, samplerate);
    }
    public static int create_buffer_s(short[] data,int framecount,boolean stereo,int samplerate) {
        return samplesequencer.buffer(data, framecount, stereo, samplerate);
    }
    public static void destroy_buffer(int buffer) {
        samplesequencer.destroy_buffer(buffer);
    }

    /**
     * Source ids returned here are what the queue, start, stop, release and volume ramp calls
     * take.
     */
    public static int create_sample_source() {
        return samplesequencer.get_source();
    }
    public static void queue_sample_buffer(int source,int buffer,boolean loops) {
        samplesequencer.queue(source, buffer, loops);
    }
    public static void start_sample_source(int source) {
        samplesequencer.start(source);
    }
    public static void stop_sample_source(int source) {
        samplesequencer.stop(source);
    }
    public static void release_sample_source(int source) {
        samplesequencer.release(source);
    }
    public static void volume_ramp_sample_source(int source,double v,double fadetime) {
        samplesequencer.volume_ramp(source, v, fadetime);
    }
    
    
    /**
     * Pauses the sample sequencer first, then each audio player; resume_audio reverses this.
     */
    public static void pause_audio() {
        if (samplesequencer!=null) {
            samplesequencer.pause();
        }
        for (int i=0;i<used_aplayers;++i)
            aplayers[i].pause();
    }
    /**
     * Resumes in the same order pause_audio paused: the sequencer first, then each created player.
     */
    public static void resume_audio() {
        if (samplesequencer!=null) {
            samplesequencer.resume();
        }
        for (int i=0;i<used_aplayers;++i)
            aplayers[i].resume();
    }
    
    
    /**
     * Getters read the committed preferences. A value set by set_*_pref is staged in prefedit and
     * stays unseen here until infc_pulse commits it, up to 16 ticks later.
     */
    public static boolean get_bool_pref(String n,boolean b) {
        return InfcLib.prefs.getBoolean(n,b);
    }
    public static int get_int_pref(String n,int b) {
        return InfcLib.prefs.getInt(n,b);
    }
    public static float get_float_pref(String n,float b) {
        return InfcLib.prefs.getFloat(n,b);
    }
    public static String get_string_pref(String n,String b) {
        return InfcLib.prefs.getString(n,b);
    }
    /**
     * Setters only stage the change and mark it pending; infc_pulse performs the commit.
     */
    public static void set_bool_pref(String n,boolean f) {
        prefedit.putBoolean(n, f);
        InfcLib.needprefcommit=true;
    }
    public static void set_int_pref(String n,int f) {
        prefedit.putInt(n, f);
        InfcLib.needprefcommit=true;
    }
    public static void set_float_pref(String n,float f) {
        prefedit.putFloat(n, f);
        InfcLib.needprefcommit=true;
    }
    public static void set_string_pref(String n,String f) {
        prefedit.putString(n, f);
        InfcLib.needprefcommit=true;
    }
    
    
    /**
     * Returns the public Pictures directory path with a trailing "/", so a file name can be
     * appended directly.
     */
    public static String get_photo_folder()
    {
        File path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        
        Log.v("bookplayer", "path abs: "+path.getAbsolutePath());
        Log.v("bookplayer", "DIRECTORY_PICTURES: "+Environment.DIRECTORY_PICTURES);
        
        return path.getAbsolutePath()+"/";
    }
    
    /**
     * Returns a random UUID in its 36-character hyphenated text form.
     */
    public static String create_uuid()
    {
        return UUID.randomUUID().toString();
    }
    
    /**
     * Created on demand by has_camera or start_preview. stop_preview and take_picture dereference
     * it, so one of those two must have run first.
     */
    private static RabbitCameraManager camManager=null;
    
    public static boolean has_camera(boolean isBack)
    {
        if (camManager==null)
        {
            camManager=new RabbitCameraManager(InfcLib.rabbitactivity);
        }
        // FindCamera returns -1 when no camera matches the requested facing.
        return camManager.FindCamera(RabbitCameraManager.GetCameraIndex(isBack))!=-1;
    }
    
    public static boolean has_live_preview()
    {
        return RabbitCameraManager.HasLivePreview();
    }
    
    /**
     * False until a camera manager exists.
     */
    public static boolean picture_ready()
    {
        boolean ret=false;
        if (camManager != null)
        {
            ret=camManager.PictureReady();
        }
        return ret;
    }
    
    public static boolean start_preview(int textureID,int width,int height,boolean isBack)
    {
        if (camManager==null)
        {
            camManager=new RabbitCameraManager(InfcLib.rabbitactivity);
        }
        return camManager.StartPreview(textureID,width,height,isBack);
    }
    
    public static void stop_preview()
    {
        camManager.StopPreview();
    }
    
    public static void take_picture(String fname)
    {
        // After the capture call, a media scan broadcast is sent for fname so the photo is
        // indexed.
        camManager.TakePicture(fname);
        // Asks the media scanner to index the new photo so it shows up in galleries.
        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        Uri contentUri = Uri.fromFile(new File(fname));
        mediaScanIntent.setData(contentUri);
        rabbitactivity.sendBroadcast(mediaScanIntent);
    }
    
    /**
     * Returns null while no camera manager exists. The width and height getters below return 0 in
     * that case.
     */
    public static int[] get_preview()
    {
        if (camManager!=null)
            return camManager.GetPreview();
        return null;
    }

    /**
     * Created by the first draw_text call and reused for every later one.
     */
    public static RabbitDynamicText textManager=null;

    public static boolean draw_text(String text,RabbitDynamicText.TextFormat fmt,float texture_width,float texture_height,int gwidth,int gheight,int[] grid)
    {
        if (textManager==null)
            textManager=new RabbitDynamicText();

        return textManager.draw(InfcLib.rabbitactivity.getApplicationContext(),text,fmt,texture_width,texture_height,gwidth,gheight,grid);
    }

    public static int get_preview_width()
    {
        if (camManager!=null)
            return camManager.GetPreviewWidth();
        return 0;
    }
    public static int get_preview_height()
    {
        if (camManager!=null)
            return camManager.GetPreviewHeight();
        return 0;
    }
    
    /**
     * Queue shared by iapManagerNotify and get_iap_available, which add to it, and
     * handle_iap_responses, which drains it. Every access locks the list itself.
     */
    private static ArrayList<RabbitIAPManager.IapNotifyData> iapResponses=new ArrayList<RabbitIAPManager.IapNotifyData>();
    private static RabbitIAPManager.NotifyFunction iapManagerNotify = new RabbitIAPManager.NotifyFunction() {
        @Override
        public void func(RabbitIAPManager.IapNotifyData notify) {
            synchronized(iapResponses) {
                iapResponses.add(notify);
            }
        }
    };
    private static RabbitIAPManager iapManager=null;
    
    /**
     * On a later call it only restarts the existing manager. On the first call it scans the
     * manifest's receivers and builds the store manager whose receiver name matches an enabled
     * option; if both match, the receiver listed later wins. Any exception, including a null
     * receivers array, leaves iapManager null, so iap_enabled then reports false.
     */
    public static void InitIAP()
    {
        if (iapManager!=null)
        {
            iapManager.Start(rabbitactivity);
        }
        else
        {
            try
            {
                PackageManager pm=rabbitactivity.getApplicationContext().getPackageManager();
                String packageName=rabbitactivity.getApplicationContext().getPackageName();
                PackageInfo packageInfo=pm.getPackageInfo(packageName,PackageManager.GET_RECEIVERS);
                ActivityInfo[] receivers=packageInfo.receivers;

                for (ActivityInfo ai : receivers)
                {
                    if (options.enable_google_iap && ai.name.equals("com.privelio.rabbit.iap.BillingReceiver"))
                    {
                        iapManager=new GoogleIAPManager(rabbitactivity);
                        iapManager.SetLookUpURL("https://iap.example:7710/iapdata/cbc/");
                    }
                    else if (options.enable_amazon_iap && ai.name.equals("com.amazon.inapp.purchasing.ResponseReceiver"))
                    {
                        iapManager=new AmazonIAPManager(rabbitactivity);
                    }
                }
            }
            catch (Exception e)
            {
                iapManager=null;
            }
            if (iapManager!=null)
            {
                // The notify hook is attached only when the manager is first created.
                iapManager.SetNotify(iapManagerNotify);
            }
        }
    }

    public static void ResumeIAP()
    {
        if (iapManager!=null)
        {
            iapManager.RefreshUser();
        }
    }

    public static void ShutdownIAP()
    {
        if (iapManager!=null)
        {
            iapManager.Shutdown();
        }
    }

    public static boolean iap_enabled()
    {
        boolean result=true;
        if (iapManager==null)
            result=false;
        return result;
    }

    /**
     * Reports an item available when the manager has a title for it, or when unlock_all is set. In
     * either case it also queues a response for native code, with refresh true for a real product
     * and false under unlock_all. Example: unlock_all with no manager returns true and queues the
     * ident with refresh false; receipt and store stay null.
     */
    public static boolean get_iap_available(String iap_ident,boolean reload)
    {
        boolean result=false;
        String r=null;
        if (iapManager!=null)
            r=iapManager.GetElement(iap_ident,RabbitIAPManager.Elements.TITLE);

        if (options.unlock_all || r!=null)
        {
            RabbitIAPManager.IapNotifyData response=new RabbitIAPManager.IapNotifyData();
            response.ident=iap_ident;
            response.cancel=false;
            response.error=false;
            response.refresh=!options.unlock_all;
            synchronized(iapResponses)
            {
                iapResponses.add(response);
            }
        }

        if (r!=null)
        {
            result=true;
        }
        
        if (options.unlock_all)
        {
            result=true;
        }
        
        return result;
    }

    public static String iap_title(String iap_ident)
    {
        String r=null;
        if (iapManager!=null)
            r=iapManager.GetElement(iap_ident,RabbitIAPManager.Elements.TITLE);
        return r;
    }

    public static String iap_desc(String iap_ident)
    {
        String r=null;
        if (iapManager!=null)
            r=iapManager.GetElement(iap_ident,RabbitIAPManager.Elements.DESC);
        return r;
    }

    public static String iap_price(String iap_ident)
    {
        String r=null;
        if (iapManager!=null)
            r=iapManager.GetElement(iap_ident,RabbitIAPManager.Elements.PRICE);
        return r;
    }

    public static void iap_add_product(String iap_ident,String name,String price,String desc)
    {
        if (iapManager!=null)
            iapManager.AddProduct(iap_ident,name,price,desc);
    }

    public static void pay_req(String iap_ident)
    {
        if (iapManager!=null)
            iapManager.Purchase(iap_ident);
    }

    public static void restore_pur()
    {
        if (iapManager!=null)
            iapManager.RefreshPurchases();
    }

    /**
     * Removes each entry before passing it to native code. Native code runs while the lock is
     * held, so producers wait until the whole queue has been delivered.
     */
    public static void handle_iap_responses()
    {
        synchronized(iapResponses) {
            for (ListIterator<RabbitIAPManager.IapNotifyData>iter = iapResponses.listIterator();
                 iter.hasNext(); ){
                RabbitIAPManager.IapNotifyData notify = iter.next();
                iter.remove();
                iapResponse(notify.ident,notify.cancel,notify.error,notify.refresh,notify.receipt,notify.store);
            }
        }
    }

    public static void TwitterPulse()
    {
        if (twitterMgr!=null)
            twitterMgr.Pulse();
    }

    /**
     * Tells native code whether the finished action was a login, by testing whether it is a
     * LoginComplete, together with its success flag.
     */
    private static TwitterManager.NotifyFunction twitterManagerNotify = new TwitterManager.NotifyFunction() {
        @Override
        public void func(Object action, boolean success) {
            InfcLib.twitter_response(TwitterManager.LoginComplete.class.isInstance(action),success);
        }
    };
    private static TwitterManager twitterMgr=null;

    /**
     * The first call creates the manager, sets its notify hook and initialises it with the
     * configured key and secret. Every call, including the first, points it at the current
     * activity.
     */
    public static void InitTwitter()
    {
        if (twitterMgr==null) {
            twitterMgr=new TwitterManager();
            twitterMgr.SetNotify(twitterManagerNotify);
            twitterMgr.Init(rabbitactivity,options.twitter_key,options.twitter_secret);
        }
        twitterMgr.SetActivity(rabbitactivity);
    }

    /**
     * Gives true only when a manager exists and reports it is logged in.
     */
    public static boolean twitter_is_logged_in()
    {
        boolean result=true;
        if (twitterMgr!=null)
        {
            if (twitterMgr.isLoggedIn())
                result = true;
        }
        if (twitterMgr==null || !twitterMgr.isLoggedIn())
            result=false;
        return result;
    }

    public static void twitter_login()
    {
        if (twitterMgr!=null)
            twitterMgr.login();
    }
    public static void twitter_logout()
    {
        if (twitterMgr!=null)
            twitterMgr.logout();
    }
    /**
     * Returns an empty string when no manager exists.
     */
    public static String twitter_access_token()
    {
        String token="";
        if (twitterMgr!=null)
            token=twitterMgr.accessToken();
        return token;
    }
    public static void twitter_post_picture(String filename,String caption)
    {
        if (twitterMgr!=null)
            twitterMgr.postPicture(filename,caption);
    }
    public static void twitter_post_feed(String message,String link,String picture,String name,String description)
    {
        if (twitterMgr!=null)
            twitterMgr.postFeed(message,link,picture,name,description);
    }

    private static FacebookManager facebookMgr=null;

    /**
     * The first call creates and initialises the manager and then attaches the notify hook. Every
     * call updates the activity.
     */
    public static void InitFacebook()
    {
        if (facebookMgr==null) {
            facebookMgr=new FacebookManager();
            facebookMgr.Init();
            facebookMgr.SetNotify(facebookManagerNotify);
        }
        facebookMgr.SetActivity(rabbitactivity);
    }

    public static void FacebookPulse()
    {
        if (facebookMgr!=null)
            facebookMgr.Pulse();
    }

    /**
     * False until InitFacebook has created the manager.
     */
    public static boolean facebook_is_logged_in()
    {
        boolean result=false;
        if (facebookMgr!=null)
        {
            result=facebookMgr.isLoggedIn();
        }
        return result;
    }
    public static void facebook_login(String app_id)
    {
        if (facebookMgr!=null)
            facebookMgr.login(app_id);
    }
    public static void facebook_logout()
    {
        if (facebookMgr!=null)
            facebookMgr.logout();
    }
    public static String facebook_access_token()
    {
        String idString="";
        if (facebookMgr!=null)
            idString=facebookMgr.accessToken();
        return idString;
    }
    public static void facebook_post_picture(byte[] data,String caption)
    {
        if (facebookMgr!=null)
            facebookMgr.postPicture(data,caption);
    }
    public static void facebook_post_feed(String message,String link,String picture,String name,String description)
    {
        if (facebookMgr!=null)
            facebookMgr.postFeed(message,link,picture,name,description);
    }

    /**
     * Works like the Twitter hook: the login flag is true only when the action is a LoginComplete.
     */
    private static FacebookManager.NotifyFunction facebookManagerNotify = new FacebookManager.NotifyFunction() {
        @Override
        public void func(Object action, boolean success) {
            InfcLib.facebook_response(FacebookManager.LoginComplete.class.isInstance(action),success);
        }
    };
    
    /**
     * Plain data holders exchanged with native code. make_http_request receives a request and a
     * security bundle, and http_request_complete delivers the response.
     */
    public static class HttpHeader
    {
        String key;
        String value;
    }
    
    public static class HttpRequest
    {
        String url;
        String method;
        HttpHeader[] headers;
        byte[] body;
    }
    
    public static class HttpResponse
    {
        int statusCode;
        String message;
        HttpHeader[] headers;
        byte[] body;
    }
    
    public static class SecurityBundle
    {
        byte[] authority;
        byte[] identity;
    }
}
