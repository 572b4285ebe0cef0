/*
 * Hosts the Unity player and lays native Android views over it: a mini-game grid, shared elements,
 * a home button, a continue panel and a full-screen touch catcher. Native code gets this activity
 * through registerCallBack and delivers Unity strings to onJniCall, which hops each one onto the
 * main thread for callJava, while enterMiniGame and leaveMiniGame call back into native code. A
 * background thread fetches a server reply that picks the full or reduced grid and the I4 delay.
 * The grid is built only after both that reply and Unity's ready signal arrive. Touches and grid
 * changes re-arm chained interstitial timers kept in shared handler fields.
 */
package com.telsara.boot;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ad.adapter.MarsAdapter;
import com.hn.union.hnu.pub.HNCUnionSDK;
import com.hn.union.hnu.spg.intface.IHNQuitResultListener;
import com.unity3d.player.UnityPlayerActivity;
import com.dratarex.jymx.mi.R;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;

public class FakerActivity extends UnityPlayerActivity implements JniBridge {
    /**
     * Set to this activity in onCreate.
     */
    public static FakerActivity instance = null;
    /**
     * Pending timers: the I3 pair is re-armed by touches and the I4 pair by cptrigger. Each is
     * cancelled before it is replaced, so at most one of each is pending.
     */
    private Handler i3Handler,i4Handler;
    private Runnable i3Callback,i4Callback;

    /**
     * Overlay layers inflated in onCreate and null until then, which is why the show/hide elems
     * methods check for null.
     */
    private View marsGameList;
    private View marsElems;
    private View marsContinue;
    private View marsHome;

    /**
     * limitGameList selects the reduced grid. sureGameList means the server answered or retries
     * were abandoned. drawGameList means Unity reported ready. The grid is built only when the
     * last two are both true.
     */
    private boolean limitGameList = false;
    private boolean sureGameList = false;
    private boolean drawGameList = false;
    /**
     * Count of retry runs, which drives the give-up and toast rules in DelayGetGameListRequest.
     */
    private int errorCountGameList = 0;

    static final int HANDLER_MSG_CALLJAVA = 1000;///java层与unity之间通信
    /**
     * Bound to the main looper, so a message sent from any thread is handled on the UI thread.
     * Only HANDLER_MSG_CALLJAVA is acted on.
     */
    final Handler handler = new Handler(Looper.getMainLooper()){
        @Override
        public void handleMessage(Message msg) {
            if(msg.what == HANDLER_MSG_CALLJAVA) {
                callJava((String) msg.obj);
            }
            super.handleMessage(msg);
        }
    };

    private ImageView imageView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Must come before super.onCreate, because window features have to be requested before the
        // content view exists.
        requestWindowFeature(Window.FEATURE_NO_TITLE);  //设置无Title
        super.onCreate(savedInstanceState);
        // Hands this activity to native code, which later delivers Unity strings through
        // onJniCall.
        registerCallBack(this);
        
        instance = this;

        HNCUnionSDK.onMainActivityCreate(this);

        // Built and started before login and before any other MarsAdapter call in this class.
        MarsAdapter adapter = new MarsAdapter(this,"1000002835","1000002830","1000002836","1000002837","1000002838","1000002839","1000002832","1000002831");
        adapter.runAll();

        login();

        marsGameList = LayoutInflater.from(this).inflate(R.layout.aaa_mars_gamelist,null);
        mUnityPlayer.addViewToPlayer(marsGameList,false);
        // The grid layer starts hidden until callJava shows it. hideGameList also arms the first
        // I4 timer with the default cptime of 90 s.
        hideGameList();
        
        marsElems = LayoutInflater.from(this).inflate(R.layout.aaa_mars_elems,null);
        marsContinue = LayoutInflater.from(this).inflate(R.layout.aaa_mars_continue,null);
        marsHome = LayoutInflater.from(this).inflate(R.layout.aaa_mars_home,null);

        // Added last so it sits above the other layers and sees touches first. Its listener never
        // consumes them.
        View  marsTouchAll = LayoutInflater.from(this).inflate(R.layout.aaa_mars_touchall,null);
        mUnityPlayer.addViewToPlayer(marsElems,false);
        mUnityPlayer.addViewToPlayer(marsHome,false);
        mUnityPlayer.addViewToPlayer(marsContinue,false);
        mUnityPlayer.addViewToPlayer(marsTouchAll,false);
        // These layers stay hidden until showMarsElems, showUI and the PlayToy message reveal
        // them.
        marsElems.setVisibility(View.GONE);
        marsContinue.setVisibility(View.GONE);
        marsHome.setVisibility(View.GONE);

        // findViewById finds these ids because the inflated layers were added to the player's view
        // tree inside this activity's window.
        ImageView mh = findViewById(R.id.mars_home);
        mh.setClickable(true);
        mh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showUI();
            }
        });

        bindTouchEvent();

        // The server request blocks on network I/O, so it runs on its own thread. That thread may
        // later also host the retry looper.
        new Thread(){
            @Override
            public void run(){
                GetGameListRequest();
            }
        }.start();
    }

    /**
     * Static wrapper; only onCreate calls it in this class.
     */
    public static void login(){
        MarsAdapter.GetInstance().login();
    }

    /**
     * Returns the package name read back from PackageManager, or "" if the lookup fails.
     * GetGameListRequest sends it as the appid query value.
     */
    String getAppId(){
        //此行代码输出你当前应用的id
        String packageName = "";
        PackageManager pm = this.getPackageManager();
        PackageInfo packageInfo = null;
        try {
            packageInfo = pm.getPackageInfo(getPackageName(), 0);
            packageName = packageInfo.packageName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return packageName;
    }

    /**
     * Returns the versionName, or "" if the lookup fails. GetGameListRequest sends it as the ver
     * query value.
     */
    String getVersionName(){
        PackageManager pm = this.getPackageManager();
        PackageInfo packageInfo = null;
        String vname = "";
        try {
            packageInfo = pm.getPackageInfo(getPackageName(), 0);
            vname = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return vname;
    }

    /**
     * Wires the privacy text to the SDK dialog. Only the WaitForInitializedCo path calls it, after
     * the elements layer exists.
     */
    private void initPrivacy(){
        TextView mp = findViewById(R.id.mars_privacy);
        mp.setClickable(true);
        mp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                HNCUnionSDK.showClDialog();
            }
        });
    }

    /**
     * Each gesture that reaches the catcher restarts the I3 countdown. When the countdown fires it
     * plays I3 and arms I4 through cptrigger. Returning false leaves the event unconsumed, so the
     * game and buttons underneath still receive it.
     */
    public void bindTouchEvent(){

        RelativeLayout touchAll = findViewById(R.id.mars_touchall);
        touchAll.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(i3Handler != null && i3Callback != null){
                    i3Handler.removeCallbacks(i3Callback);
                    i3Handler = null;i3Callback = null;
                }
                // new Handler() binds to the UI thread's looper, where touch callbacks run.
                i3Handler = new Handler();
                i3Callback = new Runnable(){
                    @Override
                    public void run() {                        
                        //显示插屏3
                        MarsAdapter.GetInstance().playI3();
                        cptrigger();
                    }
                };
                // touchDelay is in seconds: the first touch schedules I3 80 000 ms out. Lowering
                // it to 35 right after means every later touch schedules 35 000 ms.
                i3Handler.postDelayed(i3Callback,touchDelay*1000);
                touchDelay = 35;
                return false;
            }
        });

    }

    /**
     * Seconds from arming to playing I4. It defaults to 90 and is replaced by the second field of
     * the server reply.
     */
    private int cptime = 90;
    /**
     * Seconds before I3 after a touch: 80 for the first touch only, then 35.
     */
    private int touchDelay = 80;
    /**
     * Cancels any pending I4 and schedules a new one cptime seconds out, so each call restarts the
     * countdown. With cptime 90, calls at t=0 and t=60 play I4 only at t=150. Every caller in this
     * class runs on the UI thread, whose looper runs the posted callback.
     */
    private void cptrigger(){
        if(i4Handler != null && i4Callback != null){
            i4Handler.removeCallbacks(i4Callback);
            i4Handler = null;i4Callback = null;
        }
        i4Handler = new Handler();
        i4Callback = new Runnable(){
            @Override
            public void run() {                        
                //显示插屏4
                MarsAdapter.GetInstance().playI4();
            }
        };
        i4Handler.postDelayed(i4Callback,cptime*1000);
    }

    /**
     * Set by the first grid tap that enters a mini-game and cleared only by showGameList, so later
     * taps are ignored until the grid is shown again.
     */
    private boolean entering = false;

    /**
     * Implemented in native code. enterMiniGame receives the tapped entry's name.
     */
    public native void enterMiniGame(String name);
    public native void leaveMiniGame();
    public native void registerCallBack(Object back);

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // A back-key press goes to the SDK quit dialog and is consumed, so neither Unity nor
        // onKeyDown sees it. Key-up events and other keys pass to the superclass.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK
                && event.getAction() == KeyEvent.ACTION_DOWN) {
            HNCUnionSDK.quit(this, new IHNQuitResultListener() {
                @Override
                public void onQuit() {
                    // A confirmed quit finishes the activity and then ends the process outright.
                    // Cancel leaves everything as it was.
                    finish();
                    android.os.Process.killProcess(android.os.Process.myPid());
                    System.exit(0);
                }

                @Override
                public void onCancel() {
                }
            });

            return true;
        }

        return super.dispatchKeyEvent(event);
    }

    public void showMarsElems(){
        // The null check lets this run before onCreate inflates the layer.
        if(marsElems != null){
            marsElems.setVisibility(View.VISIBLE);
        }
    }
    public void hideMarsElems(){
        if(marsElems != null){
            marsElems.setVisibility(View.GONE);
        }
    }

    /**
     * Opened by the home button. After 100 ms it shows the continue panel with a feed and hides
     * the banner. Both button listeners are set again on every call, replacing the previous ones.
     */
    public void showUI(){ 
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                marsContinue.setVisibility(View.VISIBLE);
                MarsAdapter.GetInstance().showFeed();
                MarsAdapter.GetInstance().hideBanner();
            }
        },100);

        ImageView mContinueButton = findViewById(R.id.mars_continue);
        mContinueButton.setClickable(true);
        mContinueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Continue closes only the panel, so the home button stays visible inside the
                // mini-game.
                marsContinue.setVisibility(View.GONE);

                MarsAdapter.GetInstance().hideContinueUI();
                MarsAdapter.GetInstance().destroyFeed();
                MarsAdapter.GetInstance().showBanner();
            }
        });
        
        ImageView mBack2GameListButton = findViewById(R.id.mars_leave);
        mBack2GameListButton.setClickable(true);
        mBack2GameListButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Leaving hides the panel and home button, then shows the grid (which clears
                // entering and restarts I4), then tells native code to leave the mini-game.
                marsContinue.setVisibility(View.GONE);
                marsHome.setVisibility(View.GONE);
                
                showGameList();
                leaveMiniGame();

                MarsAdapter.GetInstance().playModeCooldown(1);
                MarsAdapter.GetInstance().destroyFeed();
                MarsAdapter.GetInstance().showBanner();
            }
        });
    }
    
    /**
     * Shows the more-games entry only when the package name ends with ".nearme.gamecenter"; in
     * every other build the view is hidden.
     */
    private void initOPPOMoreGames(){
        final TextView moreGames = findViewById(R.id.mars_more);
        if(getPackageName().endsWith(".nearme.gamecenter")){
            moreGames.setClickable(true);
            moreGames.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    HNCUnionSDK.jumpSpecialArea(FakerActivity.this);
                }
            });
            moreGames.setVisibility(View.VISIBLE);
        }else{
            moreGames.setVisibility(View.GONE);
        }
    }

    /**
     * Runs off the UI thread and expects a reply of the form "<flag>|<seconds>". A first field of
     * "limit" selects the reduced grid, and the second field becomes cptime. Any failure,
     * including a malformed reply, goes to DelayGetGameListRequest.
     */
    private void GetGameListRequest(){
        HttpURLConnection connect = null;
        try {
            String app_id = getAppId();
            String app_ver = getVersionName();
            String server_url = "http://"+System.getProperty("gamelist.host","203.0.113.10")+"/xkapi/anti773_gamelist.php?appid="+app_id+"&ver="+app_ver;
            URL url = new URL(server_url);
            connect =  (HttpURLConnection) url.openConnection();
            connect.setConnectTimeout(3000);
            connect.setReadTimeout(3000);
            connect.setRequestMethod("GET");
            connect.setDoInput(true);
            connect.setDoOutput(false);
            connect.connect();
            int code = connect.getResponseCode();
            // A non-200 status is only logged. Whether the body can be read decides between
            // success and retry.
            if(code != 200){
                Log.e("Fail","=======>HTTP error code"+code);
            }

            String response = getStringByStream(connect.getInputStream());
            connect.disconnect();
            // response is null only when reading fails. An empty body gives "", which fails later
            // at ary[1] and retries through the catch.
            if(response == null){
                Log.e("Fail","=======>gl fail");
                DelayGetGameListRequest();///延迟1500ms重新请求
            }else{
                Log.e("succuss","=======>gl success: "+response);
                // "limit|60" splits to ["limit","60"], giving limitGameList true and cptime 60,
                // while "ok|120" leaves limitGameList false. A reply with no '|' throws at ary[1],
                // and a non-numeric second field throws in parseInt, so both reach the catch and
                // retry.
                String[] ary = response.split("[|]");
                if(ary[0].equals("limit")){
                    limitGameList = true;
                }
                // The new value takes effect from the cptrigger call posted below, which cancels
                // any I4 armed with the old value.
                cptime = Integer.parseInt(ary[1]);

                // Set before posting to the UI thread so that tryInitGameList sees it. cptrigger runs
                // there too: this thread's looper does not loop, so an I4 armed here would never play.
                sureGameList = true;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        cptrigger();
                        tryInitGameList();
                    }
                });
            }
        }catch (Exception e){
            // Closes the connection when the exception came before the disconnect call above.
            if(connect != null){
                connect.disconnect();
            }
            Log.e("succuss","=======>gl error: "+e.toString());
            DelayGetGameListRequest();///延迟1500ms重新请求
        }
    }

    ///////////////////////////////////////
    ///延迟重试逻辑
    private void DelayGetGameListRequest(){
        // The first failure sees a count of 0. Each retry run adds one before requesting again, so
        // the failure after the seventh retry sees 7. That failure gives up, forcing the full grid
        // with sureGameList true and building it on the UI thread. So there are at most seven
        // retries, and the toast appears only on the fourth.
        if(errorCountGameList > 6){
            //放弃获取的情况下强制true
            limitGameList = false;
            sureGameList = true;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    tryInitGameList();
                }
            });
            return;
        }
        // The retry Handler needs this thread's looper. The first failure prepares it, and Looper.loop
        // below blocks the thread so that the delayed runnable can run. Later failures happen inside
        // that loop, so they only post the next retry.
        boolean looping = Looper.myLooper() != null;
        if (!looping) {
            Looper.prepare();
        }
        // Bound to this thread's looper, so retries run on the request thread and not on the UI
        // thread.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {
                // Counted at the start of each retry run, so the first retry logs 1.
                errorCountGameList++;
                Log.e("succuss","=======>gl retry: "+errorCountGameList);
                if(errorCountGameList%4==0){///每重试4次提个醒
                    // Shown from the request thread, which works because Looper.prepare ran on it.
                    Toast.makeText(FakerActivity.this, "无法连接服务器, 请检查网络!", Toast.LENGTH_SHORT).show();
                }

                GetGameListRequest();
                // Once the list is settled no retry is pending, so the loop ends and the thread with it.
                if(sureGameList){
                    Looper.myLooper().quit();
                }
            }
        }, 1500);
        if (!looping) {
            Looper.loop();
        }
    }
    ///////////////////////////////////////

    private String getStringByStream(InputStream inputStream){
        // Reads the whole stream as UTF-8 in 512-char chunks. It returns null on an encoding or
        // read error, and "" for an empty stream.
        Reader reader;
        try {
            reader = new InputStreamReader(inputStream, "UTF-8");
            char[] rawBuffer = new char[512];
            StringBuffer buffer = new StringBuffer();
            int length;
            while ((length = reader.read(rawBuffer)) != -1) {
                buffer.append(rawBuffer, 0, length);
            }
            reader.close();
            return buffer.toString();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Key-down events go straight to the Unity player instead of the activity's default
        // handling.
        return mUnityPlayer.injectEvent(event);
    }

    @Override
    public void onJniCall(String fromUnity) {
        //代码为Java的子线程，需要通过handler转换到主线程
        Message msg = new Message();
        // A fresh Message is built for every call and any string is queued. callJava ignores
        // strings it does not know.
        msg.what = HANDLER_MSG_CALLJAVA;
        msg.obj = fromUnity;
        handler.sendMessage(msg);
    }
    //java层与unity通信
    private void callJava(String fromUnity){
        // WaitForInitializedCo shows the banner at once. After 100 ms it marks Unity ready, builds
        // the grid if the server reply is in, shows the grid and elements, and wires the privacy
        // and more-games views. PlayToy waits 500 ms, then plays I2 and reveals the home button.
        switch (fromUnity){
            case "WaitForInitializedCo":
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        drawGameList = true;
                        tryInitGameList();
                        showGameList();

                        initPrivacy();

                        initOPPOMoreGames();

                        showMarsElems();
                    }
                },100);

                MarsAdapter.GetInstance().showBanner();

                break;
            case "PlayToy":
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Log.e("UI","=======>插屏2 play");
                        MarsAdapter.GetInstance().playI2();
                        marsHome.setVisibility(View.VISIBLE);
                    }
                },500);

                break;
        }

    }

    /**
     * Converts dp to pixels using the display density, truncating the fraction. At density 2.0,
     * 130 dp becomes 260 px.
     */
    private int dp2px(int dp){
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
    }
    /**
     * Called from both the server path and the Unity-ready path, both on the UI thread, so
     * whichever flag is set second triggers the build. A repeat call rebuilds from scratch because
     * initGameList empties the box first.
     */
    private void tryInitGameList(){
      if(drawGameList && sureGameList){
          initGameList();
      }
    }

    private void initGameList(){
        // Entries appear in this display order. Each name goes to enterMiniGame, and each index
        // selects the drawable "icon_<index>".
        MGame[] gameList = new MGame[]{
                new MGame("3_NINFEE",3),new MGame("13_MANDALA",13),new MGame("8_QUINDICI",8),new MGame("10_VETRO",10),new MGame("14_PENDOLO",14),new MGame("21_LABIRINTO",21),new MGame("27_STRETCHBALL",27),new MGame("32_SOUNDMAKER",32),new MGame("36_TAGLIAERBA",36),new MGame("43_PENCLICK",43),new MGame("44_POOLTABLE",44),new MGame("45_MUSICPAD",45),new MGame("46_BREATH",46),new MGame("47_SLIME",47),new MGame("61_FIREWORKS",61),new MGame("62_HEARTBREAKER",62),new MGame("78_POPIT",78),new MGame("79_BOWLING",79),new MGame("85_GARDEN",85),new MGame("86_GOLDENDUST",86),new MGame("87_SIMPLEDIMPLE",87),new MGame("88_RULLOPITTURA",88),new MGame("89_ASPIRAPOLVERE",89),new MGame("90_COLORWHEEL",90),new MGame("91_DALGONA",91),new MGame("92_BENTO",92),new MGame("93_MORTAIO",93),new MGame("94_CAKE",94),new MGame("95_FLOORWASH",95),new MGame("97_PAPERSHRED",97),new MGame("98_TEAHOUSE",98),new MGame("99_PRALINE",99),new MGame("100_WINDOWWASHER",100),new MGame("Q1_XILOFONO",1001),new MGame("Q2_MARGHERITA",1002),new MGame("Q3_TANGRAM",1003),new MGame("Q6_TRIS",1006),new MGame("Q8_SFERANEVE",1008),new MGame("Q11_PISELLO",1011),new MGame("Q12_CESTINISMO",1012),new MGame("Q18_MINIGOLF",1018),new MGame("Q19_PUZZLE",1019),new MGame("Q20_STELLE",1020),new MGame("Q21_TASTIERA",1021),new MGame("Q23_VASCADABAGNO",1023),new MGame("Q25_CALAMITA",1025),new MGame("Q26_MEMORY",1026),new MGame("Q28_PIANOFORTE",1028),new MGame("Q31_KOTO",1031),new MGame("Q32_SOAPCUTTING",1032),new MGame("Q40_COLORINGBOOK",1040),new MGame("Q43_CALCIO",1043),new MGame("Q44_BATTERIA",1044),new MGame("Q45_SEAVIEW",1045),new MGame("Q46_SPARALATTINE",1046),new MGame("Q47_ALCHEMY",1047),
                new MGame("1_CUBETTI",1),new MGame("2_BOTTONE",2),new MGame("4_PALLE",4),new MGame("5_PELO",5),new MGame("6_LAVAGNA",6),new MGame("7_BAMBOO",7),new MGame("9_GEARS",9),new MGame("11_BILANCIA",11),new MGame("12_NEWTON",12),new MGame("15_GOMMOSE",15),new MGame("16_SPINNER",16),new MGame("17_PUFFER",17),new MGame("18_BICCHIERE",18),new MGame("19_ACQUARIO",19),new MGame("20_FRECCETTE",20),new MGame("22_SINGINGBOWL",22),new MGame("23_BUBBLEWRAP",23),new MGame("24_STRESSBALL",24),new MGame("25_MAGICBALL",25),new MGame("26_SYNTH",26),new MGame("28_LOVELETTER",28),new MGame("29_KALEIDO",29),new MGame("30_POTTERY",30),new MGame("31_ZIPPER",31),new MGame("33_MATITA",33),new MGame("34_PINBALL",34),new MGame("35_CAROTA",35),new MGame("37_SMOOTHINK",37),new MGame("38_SEQUIN",38),new MGame("39_SASSIZEN",39),new MGame("40_ROMPITRATTA",40),new MGame("41_TOOTHPASTE",41),new MGame("42_PINO",42),new MGame("48_SQUISHYBALL",48),new MGame("49_NAILHAMMER",49),new MGame("50_BARBA",50),new MGame("51_SKETCH",51),new MGame("52_HANOI",52),new MGame("53_TRITAVERDURE",53),new MGame("55_JELLYCUBE",55),new MGame("56_GAS",56),new MGame("57_STONESKIMMING",57),new MGame("58_PANNOCCHIA",58),new MGame("59_STILOGRAFICA",59),new MGame("60_MERCURIO",60),new MGame("63_TELA",63),new MGame("64_FIRE",64),new MGame("65_NAILPAINT",65),new MGame("66_CARILLON",66),new MGame("67_TELEFONO",67),new MGame("68_FIAMMIFERI",68),new MGame("69_MOUSE",69),new MGame("70_SEGA",70),new MGame("71_PELUCHE",71),new MGame("72_CAVETTI",72),new MGame("73_PIGGYBANK",73),new MGame("74_MATITECOLORATE",74),new MGame("75_BIGLIE",75),new MGame("76_BISCOTTINATALE",76),new MGame("77_SNOWBLOWER",77),new MGame("80_PINATA",80),new MGame("81_PRESSUREWASHING",81),new MGame("82_CACCIAVITI",82),new MGame("83_TUSCANY",83),new MGame("84_PIZZA",84),new MGame("Q4_LIBRO",1004),new MGame("Q5_BOLLE",1005),new MGame("Q7_MONETE",1007),new MGame("Q9_ZEN",1009),new MGame("Q10_LAVALAMP",1010),new MGame("Q13_SACCOBOXE",1013),new MGame("Q14_MIRRORPAINT",1014),new MGame("Q15_FIDGETCUBE",1015),new MGame("Q16_BALLOONS",1016),new MGame("Q17_DADI",1017),new MGame("Q22_RUBIK",1022),new MGame("Q24_PINGPONG",1024),new MGame("Q27_FIREPLACE",1027),new MGame("Q29_STACCIONATA",1029),new MGame("Q30_HAIRCUT",1030),new MGame("Q33_KINETICSAND",1033),new MGame("Q34_PADELLA",1034),new MGame("Q35_TYPEWRITER",1035),new MGame("Q36_MATTONI",1036),new MGame("Q37_KALIMBA",1037),new MGame("Q38_PELLICOLA",1038),new MGame("Q39_PLASMABALL",1039),new MGame("Q41_SOUNDFIREFLIES",1041),new MGame("Q42_GEMME",1042),new MGame("96_SPARK",96),new MGame("54_GLASSBREAKER",54)
        };

        MGame[] limitedGames = new MGame[]{
                new MGame("44_POOLTABLE",44),new MGame("88_RULLOPITTURA",88),new MGame("92_BENTO",92),new MGame("93_MORTAIO",93),new MGame("Q44_BATTERIA",1044)
        };
        // The server flag "limit" swaps in the five-entry list.
        if(limitGameList){
            gameList = limitedGames;
        }

        LinearLayout mGameListBox = findViewById(R.id.mars_gamelist_box);
        mGameListBox.removeAllViews();
        LinearLayout mGameRow = null;
        mGameListBox.setLayerType(View.LAYER_TYPE_HARDWARE, null);

        // Two tiles per row, because a new row starts at each even i. The five limited entries
        // fill three rows, and the last row's single tile stretches across it through its weight.
        for (int i = 0; i < gameList.length; i++) {
            if(i%2==0){
                mGameRow = new LinearLayout(this);
                mGameRow.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
                mGameRow.setOrientation(LinearLayout.HORIZONTAL);
                mGameRow.setPadding(dp2px(25),dp2px(10),dp2px(25),dp2px(35));
                mGameListBox.addView(mGameRow);
            }

            final MGame game = gameList[i];
            if(game == null || mGameRow == null){
                continue;
            }
            ImageView gameimg = new ImageView(this);

            // A width of 0 with weight 1 splits each row equally between its tiles; the height is
            // fixed at 130 dp.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0,dp2px(130));
            params.weight = 1;
            gameimg.setLayoutParams(params);

            // getIdentifier returns 0 when no such drawable exists, which leaves the tile blank.
            gameimg.setImageResource(getResources().getIdentifier("icon_"+game.index, "drawable", getApplicationInfo().packageName));
            gameimg.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

            gameimg.setClickable(true);
            gameimg.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(entering){
                        return;
                    }
                    entering = true;

                    // The native call runs first; the grid hides 200 ms later.
                    enterMiniGame(game.name);

                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            hideGameList();
                        }
                    },200);
                }
            });

            mGameRow.addView(gameimg);
        }

    }

    /**
     * Shows the grid and elements, re-enables grid taps and restarts the I4 countdown.
     */
    public void showGameList(){
        marsGameList.setVisibility(View.VISIBLE);
        showMarsElems();

        entering = false;
        cptrigger();
    }
    /**
     * Also restarts I4, so entering a mini-game resets the countdown just as returning to the grid
     * does.
     */
    public void hideGameList(){
        marsGameList.setVisibility(View.GONE);
        hideMarsElems();
        cptrigger();
    }

    @Override
    protected void onStart() {
        // Each lifecycle callback runs the superclass first and then forwards to the HNCUnionSDK
        // hook of the same name.
        super.onStart();
        HNCUnionSDK.onStart(this);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        HNCUnionSDK.onRestart(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        HNCUnionSDK.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        HNCUnionSDK.onPause(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        HNCUnionSDK.onStop(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        HNCUnionSDK.onDestroy(this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        HNCUnionSDK.onNewIntent(this, intent);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        HNCUnionSDK.onConfigurationChanged(this, newConfig);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        HNCUnionSDK.onActivityResult(this, requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        HNCUnionSDK.onRequestPermissionsResult(this, requestCode, permissions, grantResults);
    }

}
