/*
 * Writes app logs through XLog to logcat and to size-limited files in a private app directory, and
 * uploads those files to a configured server. init must run first: it records the context and log
 * directory, builds the XLog configuration with a file printer, and reopens the last listed file.
 * upload posts each file on its own thread; every finishing thread updates shared success and fail
 * counters, and checkUploadComplete resets them and the uploading flag once their sum reaches the
 * file count. Toasts are posted to the main thread through handler.
 */
package beldelor;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.elvishew.xlog.LogConfiguration;
import com.elvishew.xlog.XLog;
import com.elvishew.xlog.flattener.ClassicFlattener;
import com.elvishew.xlog.formatter.message.json.DefaultJsonFormatter;
import com.elvishew.xlog.formatter.message.throwable.DefaultThrowableFormatter;
import com.elvishew.xlog.formatter.stacktrace.DefaultStackTraceFormatter;
import com.elvishew.xlog.formatter.thread.DefaultThreadFormatter;
import com.elvishew.xlog.printer.AndroidPrinter;
import com.elvishew.xlog.formatter.border.BorderFormatter;
import com.elvishew.xlog.printer.file.FilePrinter;
import com.elvishew.xlog.printer.file.backup.BackupStrategy2;
import com.elvishew.xlog.printer.file.naming.FileNameGenerator;

import org.json.JSONObject;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import app.config.ConfigStore;

public class
LogManager {
    /**
     * Set by init; while it is null, upload returns early.
     */
    public   static  Context appContext;
    /**
     * Volatile because getInstance reads it outside the lock before the synchronized second check.
     */
    public volatile static LogManager instance;
    public  static String logDir;
    /**
     * Becomes true only at the end of init, after XLog.init has run.
     */
    public static Boolean  initialized=false;

    /**
     * Updated by upload threads through the synchronized static helpers and reset to zero in
     * checkUploadComplete.
     */
    public int successCount=0;
    public int failCount=0;

    /**
     * Stays "app" until setDeviceAndBiz runs; deviceId is null until then.
     */
    public String biz="app";
    public String deviceId;

    public static Context getContext(){
        return appContext;
    }


    /**
     * Keeps upload batches from overlapping; set in upload and cleared when a batch completes or
     * the directory is empty.
     */
    public Boolean uploading=false;
    public String archiveName="log.zip";

    /**
     * One client with a 10-second connect timeout, shared by every upload thread.
     */
    public OkHttpClient httpClient = new OkHttpClient.Builder().connectTimeout(10, TimeUnit.SECONDS).build();

    public Handler handler;
    public LogManager(){
        // Toasts must be shown on the main thread, while upload runs on the caller's thread and on
        // worker threads.
        this.handler= new Handler(Looper.getMainLooper());
    }
    public static LogManager getInstance(){
        if(instance==null){
            synchronized (LogManager.class){
                if(instance==null){
                    instance=new LogManager();
                }
            }
        }

        return instance;
    }
    public static void init(Context context){
        LogManager.appContext=context;
        // getDir creates the private directory if it is missing.
        File dir = context.getDir("xlog",Context.MODE_PRIVATE);
        logDir=dir.getPath();
        LogConfiguration config = new LogConfiguration.Builder()
                .tag("BeldeLor")
                .borderFormatter(new EmptyBorderFormatter())
                .jsonFormatter(new DefaultJsonFormatter())
                .throwableFormatter(new DefaultThrowableFormatter())
                .threadFormatter(new DefaultThreadFormatter())
                .stackTraceFormatter(new DefaultStackTraceFormatter())
                .build();
        AndroidPrinter printer = new AndroidPrinter(false);
        // Files are named by TimestampFileNamer and split by LogFilePolicy.
        FilePrinter filePrinter = new FilePrinter.Builder(logDir)
                .fileNameGenerator(new TimestampFileNamer())
                .backupStrategy(new LogFilePolicy())
                .flattener(new ClassicFlattener())
                .build();
        File fileDir = new File(logDir);
        String[] fileNames = fileDir.list();

        //打开文件继续输出log
        if (fileNames != null && fileNames.length != 0) {
            // The last name in the directory listing is treated as the current file.
            String curFileName = fileNames[fileNames.length - 1];
            try {
                // Reflection reaches the file printer's private writer and calls its open(String),
                // so new lines go to that existing file; any reflection failure is caught and
                // printed, leaving the printer as built.
                Field writerField = filePrinter.getClass().getDeclaredField("writer");
                writerField.setAccessible(true);
                Object writer = writerField.get(filePrinter);
                Method openMethod = writer.getClass().getDeclaredMethod("open", String.class);
                openMethod.setAccessible(true);
                openMethod.invoke(writer,curFileName);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Both printers are registered, so each line goes to logcat and to the file.
        XLog.init(config, printer, filePrinter);
        initialized=true;


    }

    /** Formats every border as an empty string. */
    public static
    class
    EmptyBorderFormatter
        implements BorderFormatter
    {
        /**
         * An empty result for every border means no border lines are drawn around messages.
         */
        @Override public
        String
        format(String[] args)
        {
            return "";
        }
    }
    /**
     * 日志文件分割策略
     */
    public static
    class
    LogFilePolicy
        implements BackupStrategy2
    {

        @Override public
        boolean
        shouldBackup(File file)
        {
            //1Mb  分割
            return file.length() > (1 * 1024 * 1024);
        }


        @Override public
        int
        getMaxBackupIndex()
        {
            return 0;
        }


        @Override public
        String
        getBackupFileName(String name, int index)
        {

            // Swaps the name's trailing 19-character stamp for the current time: "pkg" plus a
            // stamp has length 22, so len is 3, key is "pkg", and the new stamp is appended. A
            // name shorter than 19 characters makes substring throw.
            long time = System.currentTimeMillis();

            SimpleDateFormat   simpleDateFormat       = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            String dateStr = simpleDateFormat.format(new Date(time));
            int len = name.length()-dateStr.length();
            String key = name.substring(0, len);

            key = key+dateStr;
            return key;
        }
    }

    public static
    class
    TimestampFileNamer
        implements FileNameGenerator
    {

        @Override public
        boolean
        isFileNameChangeable()
        {
            // Returning false tells the file printer that a file's name does not have to be
            // regenerated for each log.
            return false;
        }


        @Override public
        String
        generateFileName(int index,long time)
        {
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            // The package name is the prefix, and it is empty before init has stored a context.
            String packageName =getContext()!=null?getContext().getPackageName():"";
            return  packageName+ simpleDateFormat.format(new Date(time));
        }
    }

    public final
    void
    printLog(String msg)
    {

    }
    public
    void
    log(String log){
        // Even without init, the message is still passed to XLog.d after the notice.
        if(!initialized){
            printLog("没有调用CFBaseLog.initXLog");
        }
        XLog.d(log);
    }

    /** The log server's upload URL: the shipped config's cflog.upload_url, by default the given one. */
    public static String uploadUrl() {
        JSONObject cflog = ConfigStore.INSTANCE.getJson("cflog");
        // optString returns "" for a missing key, so a missing config, a missing key and an empty
        // value all lead to the default URL.
        String url = cflog == null ? "" : cflog.optString("upload_url");
        return url.isEmpty() ? "https://upload.example/clog/upload" : url;
    }

    public void setDeviceAndBiz(String deviceID, String biz){

        this.deviceId = deviceID;
        this.biz = biz;
    }

    /**
     * Sends one file as a multipart form with a title field and a file part, on a new thread;
     * every outcome calls onUploadFinished with the batch total.
     */
    public final void uploadFile(String url, File file, int count) {
        MultipartBody.Builder builder = new MultipartBody.Builder();
        RequestBody body = RequestBody.create(file,
                MediaType.get("application/octet-stream"));

        ///设置类型
        builder.setType(MultipartBody.FORM)
                //追加描述
                .addFormDataPart("title", "app_log")
                //追加文件
                .addFormDataPart("file", file.getName(), body);
        //创建RequestBody
        MultipartBody requestBody = builder.build();
        Request request = new Request.Builder()
            .url(url)
            .post(requestBody).build();
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Response response = getHttpClient(LogManager.this).newCall(request).execute();
                    // Only the status code is read afterward, so the body is not needed.
                    response.close();
                    if (response.isSuccessful()){
                        incrementSuccessCount(LogManager.this);
                        onUploadFinished(LogManager.this,count);
                        // Files are deleted only after a successful upload, so failed files remain
                        // for the next upload.
                        file.delete();
                    }
                    else{
                        incrementFailCount(LogManager.this);
                        onUploadFinished(LogManager.this,count);
                    }
                } catch (Exception e) {
                    incrementFailCount(LogManager.this);
                    onUploadFinished(LogManager.this,count);
                }
            }
        });

        thread.start();
    }

    public static OkHttpClient getHttpClient(LogManager logManager) {
        return logManager.httpClient;
    }

    /**
     * Returns the same value it stored.
     */
    public static Boolean setUploading(LogManager logManager, Boolean uploading) {
        logManager.uploading = uploading;
        return uploading;
    }

    /**
     * Post-increment returns the previous value; the class lock keeps concurrent upload threads
     * from losing increments.
     */
    public static synchronized int incrementSuccessCount(LogManager logManager) {
        return logManager.successCount++;
    }

    public static synchronized int incrementFailCount(LogManager logManager) {
        return logManager.failCount++;
    }

    /**
     * The class lock makes the completion check and the counter reset run one thread at a time.
     */
    public static synchronized void onUploadFinished(LogManager logManager,int count) {
        logManager.checkUploadComplete(count);
    }

    public void upload(HashMap<String, Object> arguments) {
        // A call made while a batch is running is ignored.
        if(uploading){
            return;
        }
        if(appContext==null||handler==null||httpClient==null){
            printLog("还没初始化");
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getContext(), "正在上传日志...", Toast.LENGTH_SHORT).show();
            }
        });
        uploading=true;
        // With deviceId "d1", biz "app" and uid 42, the query becomes
        // "?deviceid=d1&biz=app&uid=42"; the values are not URL-encoded.
        String url = uploadUrl() + "?deviceid=" + deviceId +"&biz=" + biz;
        if(arguments.containsKey("uid")){
            url = url+"&uid="+arguments.get("uid");
        }
        //上传
        File fileDir = new File(logDir);
        String[] fileNames = fileDir.list();
        String path= fileDir.getPath();
        // list() returns null when the directory is missing or can't be read.
        if (fileNames == null) {
            return;
        }
        if (fileNames.length == 0) {
            // No thread will call checkUploadComplete for an empty directory, so the flag is
            // cleared here.
            uploading=false;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(getContext(), "暂时没有日志上传", Toast.LENGTH_SHORT).show();
                }
            });
        }
        for (int i = 0; i < fileNames.length; i++) {
            File file = new File(path, fileNames[i]);
            printLog("文件名:" + fileNames[i] + "------文件大小:" + file.length());
            // Each file gets the same count, the total, so any thread can tell when the whole
            // batch has reported.
            uploadFile(url, file,fileNames.length);
        }
    }

    public final void checkUploadComplete(int count) {
        printLog("成功数量:" + successCount + "---失败数量:" + failCount + "---总数量:"+count);
        // With 3 files, the check returns early after 2 reports, and the third report (for example
        // 2 successes and 1 failure) reaches 3 and resets the state.
        if(failCount + successCount<count ){
            return;
        }
        uploading=false;
        failCount=0;
        successCount=0;
        handler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getContext(), "日志上传成功", Toast.LENGTH_SHORT).show();
            }
        });
    }

}
