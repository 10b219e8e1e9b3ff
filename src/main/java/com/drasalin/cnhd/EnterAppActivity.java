/*
 * Runs the app's entry screen: it asks for storage permissions, lays out the login views and, one
 * second later, decides which login prompt to show. That decision takes two HTTP lookups on worker
 * threads, a maximum edition number and a user check. Results come back to the main thread through
 * mHandler, which also times the double-press back exit. A username saved as the first line of a
 * text file under external storage lets a returning user skip login, either from the delayed check
 * or from the login button. The WeChat OpenSDK handle in WholeKind is created in onCreate and
 * later used by onClick to send authorization requests.
 */
package com.drasalin.cnhd;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.alibaba.fastjson.JSONObject;
import com.drasalin.cnhd.app.CustomApplication;
import com.drasalin.cnhd.config.WholeKind;
import com.drasalin.cnhd.utils.HttpClient;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.tencent.mm.opensdk.utils.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.RandomAccessFile;

/**
 * Listens for clicks on its two buttons itself, so onClick branches on the view id.
 */
public class EnterAppActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Button that reads the saved username and either opens Main2Activity or starts WeChat
     * authorization; the delayed check hides it whenever it updates the prompt.
     */
    private Button loginbtn;
    /**
     * Button whose label and action depend on the server's edition number; the delayed check makes
     * it visible.
     */
    private Button wechatlogin;
    /**
     * Application object that holds the current username and session id for this screen and
     * Main2Activity; set in onCreate only when the read permission is already granted.
     */
    private CustomApplication app;
    /**
     * Tip text above the buttons, shown and filled in by the delayed check.
     */
    private TextView mtext;
    /**
     * Only grant results carrying this request code are examined in onRequestPermissionsResult.
     */
    private final int REQUEST_CODE_ADDRESS = 100;
    /**
     * Kept so onDestroy can unregister it; it stays null when onCreate takes the permission-denied
     * path.
     */
    private BroadcastReceiver refreshReceiver;
    /**
     * One-element array so the anonymous runnables can replace the value; holds the string from
     * WholeKind.getCopy, which may be null.
     */
    final String strPre[] = {""};

    /**
     * Permission requests come first, then either a toast-only screen or the full setup, which
     * includes a lookup posted to run one second later.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Created on the main thread, so the delayed runnable runs there, after onCreate has
        // finished and the views below are set.
        Handler handler = new Handler();
        getPackageManager();
        // Requests are asynchronous; each call only shows a dialog when the permission is not yet
        // granted.
        requestPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        requestPermission(Manifest.permission.READ_EXTERNAL_STORAGE);
        requestPermission(Manifest.permission.MOUNT_UNMOUNT_FILESYSTEMS);
        // This reflects the grant state right now, not the user's answer to the dialogs just
        // requested, so a first launch without the permission takes the denied branch.
        boolean sdCard = (PackageManager.PERMISSION_GRANTED == ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE));
        // In this branch no layout is set and no views are looked up, so the screen shows only the
        // toast.
        if (!sdCard) {
            super.onCreate(savedInstanceState);
            Toast.makeText(getApplicationContext(), "权限被禁用", Toast.LENGTH_SHORT).show();
        } else {
            //添加延时
            handler.postDelayed(new Runnable() {
                               // Runs on the main thread one second after onCreate; the network
                               // work is moved to a new thread because HTTP calls are not allowed
                               // on the main thread.
                               @Override
                               public void run() {
                                   // Read on the main thread before the worker starts; the worker
                                   // then reads and may rewrite strPre[0].
                                   strPre[0] = WholeKind.getCopy(getApplicationContext());
                                   // Array so the nested runnables can share the edition string;
                                   // it first holds the raw response, then the editionnumber
                                   // field.
                                   String[] versionreturn = {""};
                                   new Thread(new Runnable() {
                                       @Override
                                       public void run() {
                                           // Same edition lookup as the wechatlogin click handler;
                                           // its answer picks which prompt is shown below.
                                           String serverAdress2 = "https://backend.example/server/Edition/selectMaxEditionNumber?editionType=test";
                                           versionreturn[0] = HttpClient.doGet(serverAdress2);
                                           // When the body cannot be parsed into an object the
                                           // worker returns and the views keep their layout state.
                                           JSONObject object2 = JSONObject.parseObject(versionreturn[0]);
                                           if (object2 == null) {
                                               return;
                                           }
                                           // The edition number is read from the nested maxEdition
                                           // object, e.g. {"maxEdition":{"editionnumber":"3"}}
                                           // gives "3".
                                           object2 = object2.getJSONObject("maxEdition");
                                           versionreturn[0] = object2.getString("editionnumber");
                                           // Four outcomes follow: no stored value, a value with
                                           // the "chine" prefix, a longer value without it, and a
                                           // value of five characters or fewer; all but a
                                           // confirmed matching user end in the same prompt
                                           // update.
                                           if (strPre[0] == null) {
                                               // View changes must run on the main thread, so they
                                               // are posted through mHandler.
                                               mHandler.post(new Runnable() {
                                                                 @Override
                                                                 public void run() {
                                                                     // Any edition other than "0" (compared ignoring
                                                                     // case) shows the WeChat login texts from resources;
                                                                     // "0" shows the same fixed text on both the tip and
                                                                     // the button. Either way the login button is hidden
                                                                     // and the WeChat button shown.
                                                                     if (!versionreturn[0].equalsIgnoreCase("0")) {
                                                                         mtext.setVisibility(View.VISIBLE);
                                                                         mtext.setText(getResources().getString(R.string.wechatkogin));
                                                                         wechatlogin.setText(getResources().getString(R.string.qrcode_wxlogin));
                                                                         wechatlogin.setVisibility(View.VISIBLE);
                                                                         loginbtn.setVisibility(View.GONE);
                                                                     } else {
                                                                         mtext.setVisibility(View.VISIBLE);
                                                                         mtext.setText("进入寸行");
                                                                         wechatlogin.setText("进入寸行");
                                                                         wechatlogin.setVisibility(View.VISIBLE);
                                                                         loginbtn.setVisibility(View.GONE);
                                                                     }
                                                                 }
                                                             }
                                               );

                                           } else if (strPre[0].length() > 5) {
                                               // Only values longer than five characters reach
                                               // here, so the five-character prefix always exists.
                                               if (strPre[0].substring(0, 5).equalsIgnoreCase("chine")) {
                                                   // Keeps the part after the prefix, e.g. "chineAlice"
                                                   // becomes "Alice", and stores it back in strPre[0].
                                                   strPre[0] = strPre[0].substring(5, strPre[0].length());
                                                   // Uri.encode escapes the name so spaces or non-ASCII
                                                   // characters are valid in the query string.
                                                   final String finalPath = "https://backend.example/server/checkUser/?username=" + Uri.encode(strPre[0]);
                                                   // A further worker thread does the user check, so
                                                   // this one ends right after starting it.
                                                   new Thread(new Runnable() {
                                                       @Override
                                                       public void run() {
                                                           String returnstring = null;
                                                           // The server is expected to answer with JSON holding
                                                           // a username field; an unparsable body gives null
                                                           // below.
                                                           String result = HttpClient.doGet(finalPath);
                                                           JSONObject object = JSONObject.parseObject(result);

                                                           // A null object or a missing field both make
                                                           // returnstring null, which sends control to the
                                                           // fallback prompt.
                                                           returnstring = object == null ? null : object.getString("username");
                                                           // The literal "chine" in the answer is handled like
                                                           // no answer.
                                                           if (returnstring != null && !returnstring.equalsIgnoreCase("chine")) {
                                                               Intent someIntent = new Intent();
                                                               // Same file location as onClick; makeFilePath
                                                               // creates the folder and an empty file when missing,
                                                               // so openText returns "" rather than failing on
                                                               // first use.
                                                               String commFile = Environment.getExternalStorageDirectory().getPath() + "/cnhd";
                                                               String suffix = "/log.txt";
                                                               makeFilePath(commFile, suffix);
                                                               String filepath = commFile + suffix;
                                                               // Only the first line of the file, capped by
                                                               // openText, is used as the saved username.
                                                               app.setUsername(openText(filepath));
                                                               // A case-insensitive match between the saved name
                                                               // and the server's name opens the main screen
                                                               // directly, from this worker thread.
                                                               if (app.getUsername().equalsIgnoreCase(returnstring)) {
                                                                   someIntent.setClass(EnterAppActivity.this, Main2Activity.class);
                                                                   someIntent.putExtra("showdata", app.getUsername());
                                                                   startActivity(someIntent);
                                                               } else {
                                                                   // On a mismatch the server's name replaces the one
                                                                   // read from the file in the application object, but
                                                                   // the file itself is not rewritten.
                                                                   app.setUsername(returnstring);
                                                                   mHandler.post(new Runnable() {
                                                                                     @Override
                                                                                     public void run() {
                                                                                         if (!versionreturn[0].equalsIgnoreCase("0")) {
                                                                                             mtext.setVisibility(View.VISIBLE);
                                                                                             mtext.setText(getResources().getString(R.string.wechatkogin));
                                                                                             wechatlogin.setText(getResources().getString(R.string.qrcode_wxlogin));
                                                                                             wechatlogin.setVisibility(View.VISIBLE);
                                                                                             loginbtn.setVisibility(View.GONE);
                                                                                         } else {
                                                                                             mtext.setVisibility(View.VISIBLE);
                                                                                             mtext.setText("进入寸行");
                                                                                             wechatlogin.setText("进入寸行");
                                                                                             wechatlogin.setVisibility(View.VISIBLE);
                                                                                             loginbtn.setVisibility(View.GONE);
                                                                                         }
                                                                                     }
                                                                                 }
                                                                   );
                                                               }
                                                           } else if (returnstring == null || returnstring.equalsIgnoreCase("chine")) {
                                                               // Reached when the server gave no usable username or
                                                               // answered with the literal "chine".
                                                               mHandler.post(new Runnable() {
                                                                                 @Override
                                                                                 public void run() {
                                                                                     if (!versionreturn[0].equalsIgnoreCase("0")) {
                                                                                         mtext.setVisibility(View.VISIBLE);
                                                                                         mtext.setText(getResources().getString(R.string.wechatkogin));
                                                                                         wechatlogin.setText(getResources().getString(R.string.qrcode_wxlogin));
                                                                                         wechatlogin.setVisibility(View.VISIBLE);
                                                                                         loginbtn.setVisibility(View.GONE);
                                                                                     } else {
                                                                                         mtext.setVisibility(View.VISIBLE);
                                                                                         mtext.setText("进入寸行");
                                                                                         wechatlogin.setText("进入寸行");
                                                                                         wechatlogin.setVisibility(View.VISIBLE);
                                                                                         loginbtn.setVisibility(View.GONE);
                                                                                     }
                                                                                 }
                                                                             }
                                                               );

                                                           }

                                                       }
                                                   }).start();


                                               } else {
                                                   // The stored value is longer than five characters
                                                   // but has no "chine" prefix.
                                                   mHandler.post(new Runnable() {
                                                                     @Override
                                                                     public void run() {
                                                                         if (!versionreturn[0].equalsIgnoreCase("0")) {
                                                                             mtext.setVisibility(View.VISIBLE);
                                                                             mtext.setText(getResources().getString(R.string.wechatkogin));
                                                                             wechatlogin.setText(getResources().getString(R.string.qrcode_wxlogin));
                                                                             wechatlogin.setVisibility(View.VISIBLE);
                                                                             loginbtn.setVisibility(View.GONE);
                                                                         } else {
                                                                             mtext.setVisibility(View.VISIBLE);
                                                                             mtext.setText("进入寸行");
                                                                             wechatlogin.setText("进入寸行");
                                                                             wechatlogin.setVisibility(View.VISIBLE);
                                                                             loginbtn.setVisibility(View.GONE);
                                                                         }
                                                                     }
                                                                 }
                                                   );

                                               }
                                           } else {
                                               // The stored value is empty or at most five
                                               // characters long.
                                               mHandler.post(new Runnable() {
                                                                 @Override
                                                                 public void run() {
                                                                     if (!versionreturn[0].equalsIgnoreCase("0")) {
                                                                         mtext.setVisibility(View.VISIBLE);
                                                                         mtext.setText(getResources().getString(R.string.wechatkogin));
                                                                         wechatlogin.setText(getResources().getString(R.string.qrcode_wxlogin));
                                                                         wechatlogin.setVisibility(View.VISIBLE);
                                                                         loginbtn.setVisibility(View.GONE);
                                                                     } else {
                                                                         mtext.setVisibility(View.VISIBLE);
                                                                         mtext.setText("进入寸行");
                                                                         wechatlogin.setText("进入寸行");
                                                                         wechatlogin.setVisibility(View.VISIBLE);
                                                                         loginbtn.setVisibility(View.GONE);
                                                                     }
                                                                 }
                                                             }
                                               );
                                           }
                                       }
                                   }).start();
                               }
                           }

                    , 1000);//1秒后执行Runnable中的run方法


            // Stored in a static field of WholeKind so onClick and other classes share one API
            // handle.
            WholeKind.wx_api = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID", true);
            WholeKind.wx_api.registerApp("YOUR_WECHAT_APP_ID");
            // Registering again on the SDK's refresh broadcast keeps the app registered with
            // WeChat; the receiver is kept for onDestroy.
            this.registerReceiver(refreshReceiver = new BroadcastReceiver() {

                @Override
                public void onReceive(Context context, Intent intent) {

                    // 将该app注册到微信
                    WholeKind.wx_api.registerApp("YOUR_WECHAT_APP_ID");
                }
            }, new IntentFilter(ConstantsAPI.ACTION_REFRESH_WXAPP));
            // super.onCreate runs here, after the handler post and the receiver registration, and
            // before setContentView.
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_enter_app);
            loginbtn = findViewById(R.id.loginbtn);
            loginbtn.setOnClickListener(this);
            wechatlogin = findViewById(R.id.wechatlogin);
            wechatlogin.setOnClickListener(this);

            // Cast is valid only if the manifest declares CustomApplication as the application
            // class.
            app = (CustomApplication) getApplication();
            mtext = findViewById(R.id.tiptext);
            // Screen height in pixels drives the margins below.
            DisplayMetrics dm = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(dm);
            int heightPixels = dm.heightPixels;
            LinearLayout.LayoutParams text_layoutParams = (LinearLayout.LayoutParams) mtext.getLayoutParams();
            // Pushes the tip text down by three fifths of the screen height, e.g. 2000 px tall
            // gives a 1200 px top margin; the cast requires the view's parent to be a
            // LinearLayout.
            text_layoutParams.topMargin = heightPixels * 3 / 5;
            mtext.setLayoutParams(text_layoutParams);
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) wechatlogin.getLayoutParams();
            // The WeChat button gets the same 3/5 margin.
            layoutParams.topMargin = heightPixels * 3 / 5;
            wechatlogin.setLayoutParams(layoutParams);
        }
    }

    /**
     * Routes the two button clicks; the login button works on the main thread, the WeChat button
     * on a new worker thread.
     */
    @Override
    public void onClick(View v) {
        Intent someIntent = new Intent();
        switch (v.getId()) {
            // Login button: reuse the saved username when there is one, otherwise ask WeChat to
            // authorize.
            case R.id.loginbtn: {
                String commFile = Environment.getExternalStorageDirectory().getPath() + "/cnhd";

                String suffix = "/log.txt";
                // Ensures the folder and file exist so openText has something to read.
                makeFilePath(commFile, suffix);
                String filepath = commFile + suffix;
                app.setUsername(openText(filepath));
                // An empty first line, as in a freshly created file, means no saved user.
                if (app.getUsername().equalsIgnoreCase("")) {
                    // send oauth request
                    SendAuth.Req req = new SendAuth.Req();
                    // Asks for user-info scope; the state string is echoed back by the SDK with
                    // the response.
                    req.scope = "snsapi_userinfo";
                    req.state = "wechat_sdk_demo_test";
                    WholeKind.wx_api.sendReq(req);
                } else {
                    // A saved name goes straight to Main2Activity, passed as the showdata extra.
                    someIntent.setClass(this, Main2Activity.class);
                    someIntent.putExtra("showdata", app.getUsername());
                    startActivity(someIntent);
                }
            }
            break;
            // WeChat button: the server's edition number decides between WeChat authorization and
            // a fixed-account login.
            case R.id.wechatlogin: {
                // Network calls must run off the main thread.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        String serverAdress2 = "https://backend.example/server/Edition/selectMaxEditionNumber?editionType=test";
                        String result2 = HttpClient.doGet(serverAdress2);
                        // An unparsable response ends the thread with no feedback to the user.
                        JSONObject object2 = JSONObject.parseObject(result2);
                        if (object2 == null) {
                            return;
                        }
                        // Reads maxEdition.editionnumber, as in the delayed check in onCreate.
                        object2 = object2.getJSONObject("maxEdition");
                        String versionstring = object2.getString("editionnumber");
                        // A non-"0" edition, compared ignoring case, sends the same authorization
                        // request as the login button.
                        if (!versionstring.equalsIgnoreCase("0")) {
                            // send oauth request
                            SendAuth.Req req = new SendAuth.Req();
                            req.scope = "snsapi_userinfo";
                            req.state = "wechat_sdk_demo_test";
                            WholeKind.wx_api.sendReq(req);
                        } else {
                            // With edition "0" a fixed account logs in and the whole response body
                            // is kept as the session id.
                            String serverAdress = "https://backend.example/server/login2?UserName=demo_user&PassWord=YOUR_PASSWORD_HASH";
                            String result = HttpClient.doGet(serverAdress);
                            String commFile = Environment.getExternalStorageDirectory().getPath() + "/cnhd";
                            String suffix = "/log.txt";
                            // Appends rather than overwrites, e.g. one tap leaves
                            // "demo_user\r\n0"; a second gives "demo_user\r\n0demo_user\r\n0", and
                            // openText still reads "demo_user" as the first line.
                            writeTxtToFile("demo_user" + "\r\n" + versionstring, commFile, suffix);
                            // Application state is set before the intent so its extras carry the
                            // new values.
                            app.setUsername("demo_user");
                            app.setSessionid(result);
                            Intent someIntent = new Intent();
                            someIntent.setClass(EnterAppActivity.this, Main2Activity.class);
                            someIntent.putExtra("showdata", app.getUsername());
                            someIntent.putExtra("sessionid", app.getSessionid());
                            // Tells Main2Activity through the needUpdate extra, always true here.
                            someIntent.putExtra("needUpdate", true);
                            startActivity(someIntent);
                        }
                    }
                }).start();
            }
            break;
        }
    }
    /**
     * Undoes the registration made in onCreate; skipped when the permission-denied path left the
     * receiver null.
     */
    @Override
    protected void onDestroy() {
        if (refreshReceiver != null) {
            unregisterReceiver(refreshReceiver);
        }
        super.onDestroy();
    }
    /**
     * Static, so the pending-exit flag is shared by all instances of this screen and survives
     * across them.
     */
    private static boolean isExit = false;
    /**
     * Back key is routed to exit() and returns false without calling super, so the default back
     * handling in onKeyDown is skipped.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if(keyCode == KeyEvent.KEYCODE_BACK){
            exit();
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }
    /**
     * Main-thread handler used both for posting view updates from worker threads and for the
     * delayed message that ends the exit window.
     */
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Any message resets the flag; only exit() sends one, two seconds after the first
            // press.
            isExit=false;
        }

    };
    private long exitTime = 0;
    /**
     * Two back presses within two seconds close the app; e.g. presses at 0 s and 1.5 s exit, while
     * a second press at 2.5 s only shows the toast again.
     */
    @SuppressLint("WrongConstant")
    private void exit() {
        if (!isExit) {
            isExit = true;
            Toast.makeText(getApplicationContext(), "再按一次退出程序", Toast.LENGTH_SHORT).show();
            // 利用handler延迟发送更改状态信息
            mHandler.sendEmptyMessageDelayed(0, 2000);
        } else {
            // finish() closes the screen, then System.exit(0) ends the whole process.
            finish();
            System.exit(0);
        }
    }
    /**
     * Writes data to the app-private file with MODE_PRIVATE, replacing earlier content; errors are
     * printed and ignored.
     */
    private void saveDataToFile(Context context, String data,String filename) {
        BufferedWriter out = null;
        try {
            FileOutputStream fileout = context.openFileOutput(filename, MODE_PRIVATE);
            OutputStreamWriter writer = new OutputStreamWriter(fileout);
            // Closing this outer writer in finally also closes the wrapped writer and file stream.
            out = new BufferedWriter(writer);
            out.write(data);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (out != null) {
                    out.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
    /**
     * Returns the first CRLF-terminated line of the file, cut to at most 28 characters, or "" when
     * the file is missing or unreadable.
     */
    public static String openText(String path) {
        String val = "";
        try {
            FileInputStream in = new FileInputStream(path);
            // available() is used as the file size, and a single read fills the buffer.
            int length = in.available();
            byte[] buffer = new byte[length];
            // The bytes are decoded with the platform default charset and split on "\r\n", the
            // separator writeTxtToFile uses; an empty file yields "".
            in.read(buffer);
//将读出来的字符拼接，取第一行（用户名）
            val = new String(buffer).split("\r\n")[0];
            in.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Lines over 27 characters are cut to 28, e.g. 30 characters give 28 while a 28-character
        // line comes back whole, so results never exceed 28.
        if (val.length() > 27) {
            return val.substring(0, 28);
        }
        return val;
    }
    /**
     * Appends strcontent to filePath + fileName, creating folder and file when missing; any
     * exception is logged and swallowed.
     */
    public void writeTxtToFile(String strcontent, String filePath, String fileName) {
        //generate the file path
        makeFilePath(filePath, fileName);
        // fileName is expected to start with "/", as in "/log.txt", since the two parts are joined
        // with no separator.
        String strFilePath = filePath + fileName;
        try {
            File file = new File(strFilePath);
            // makeFilePath normally created the file already; this check adds parent folders with
            // mkdirs if that failed.
            if (!file.exists()) {

                Log.d("TestFile", "Create the file:" + strFilePath);
                file.getParentFile().mkdirs();
                file.createNewFile();

            }

//RandomAccessFile
            RandomAccessFile raf = new RandomAccessFile(file, "rwd");
            // Seeking to the current length makes the write an append; mode "rwd" writes content
            // through to storage synchronously.
            raf.seek(file.length());
            // getBytes uses the platform default charset, matching the decode in openText.
            raf.write(strcontent.getBytes());
            raf.close();

        } catch (Exception e) {
            Log.e("TestFile", "Error on write File:" + e);
        }
    }
    /**
     * Prepares filePath + fileName and returns its File; the object is returned even when creation
     * failed.
     */
    public File makeFilePath(String filePath, String fileName) {
        File file = null;
        // Permission dialogs are asynchronous, so the steps below run with whatever permissions
        // are already granted.
        requestAllPower();
        // mkdir creates only the last folder, e.g. "/cnhd" directly under external storage.
        makeRootDirectory(filePath);

        try {
            file = new File(filePath + fileName);

            // Creates an empty file only when missing, so existing content is kept.
            if (!file.exists()) {
                file.createNewFile();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return file;
    }
    /**
     * Asks for one permission with request code 0, only when it is not yet granted.
     */
    private void requestPermission(String permision) {
        if (ContextCompat.checkSelfPermission(this, permision) != PackageManager.PERMISSION_GRANTED) {
//动态申请
            ActivityCompat.requestPermissions(this, new String[]{permision}, 0);
        }
    }
    /**
     * Creates a single folder level with mkdir; failures are logged, not thrown.
     */
    public static void makeRootDirectory(String filePath) {
        File file = null;
        try {
            file = new File(filePath);
            if (!file.exists()) {
                file.mkdir();
            }
        } catch (Exception e) {
            Log.i("error:", e + "");
        }
    }
    /**
     * Handles dialog answers; super is called afterwards on every path.
     */
    @Override
//申请权限回调
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only results carrying REQUEST_CODE_ADDRESS are checked; the requests in this class use
        // codes 0 and 1.
        if (requestCode == REQUEST_CODE_ADDRESS) {
            // Reads the first two grant results and shows the disabled toast when either was
            // refused.
            if (grantResults[0] != PackageManager.PERMISSION_GRANTED || grantResults[1] != PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(getApplicationContext(), "权限被禁用", Toast.LENGTH_SHORT).show();
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
    /**
     * Requests storage and microphone access with request code 1, skipping each request while the
     * system says a rationale should be shown.
     */
    public void requestAllPower() {
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When a rationale should be shown nothing happens, so no dialog appears for write
            // access in that case.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            } else {
//第二个参数是一个字符串数组，你可以同时写你想申请的权限名
//第三个参数是你的常量，待会儿会根据这个常量来进行回调
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, 1);
            }

        }
//申请 麦克风 录音权限
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.RECORD_AUDIO)) {
            } else {
                // Read access is requested again along with audio; both groups share code 1.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECORD_AUDIO,
                        Manifest.permission.READ_EXTERNAL_STORAGE}, 1);
            }
        }
    }
}
