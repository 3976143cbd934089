/*
 * Loads the daily Hukamnama from a web page and shows it in three sections, Gurmukhi text, Punjabi
 * explanation and English translation, each in its own WebView. onCreate binds the views, builds
 * the drawer and toolbar, and starts fetchHukamnama when a network is available. fetchHukamnama
 * sends a raw HTTP GET over a socket on a worker thread, scans the HTML line by line for fixed
 * markers, stores the text it extracts in fields, and posts each UI update through a Handler
 * created on the main thread. showProgress hides the dividers and llads panels and opens a dialog;
 * the fetch's final post, or showErrorToast on failure, dismisses the dialog and shows or hides
 * those views again. Menu actions scroll between sections, refetch, open store and page links, or
 * share one section as an image through share, which sets fromShare so that onResume fetches again
 * afterwards.
 */
package dalrovia.singh.hukamnama;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.design.widget.NavigationView;
import android.support.design.widget.Snackbar;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.DataInputStream;
import java.io.PrintWriter;
import java.net.Socket;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * All screen state lives in this one activity; the string fields below are written by the fetch
 * worker thread and read by runnables that run on the main thread.
 */
public class MainActivity extends AppCompatActivity
{

    /**
     * Date and Ang labels, filled from the fetched page on the main thread.
     */
    TextView tvDatePunjabi, tvAngNo;
    TextView tvDateEnglish;
    WebView webView1, webView2, webView3;
    /**
     * Dividers that are shown only after a fetch finds Gurmukhi text, and hidden by showProgress
     * and showErrorToast.
     */
    View view1, view2, view3,view4;
    TextView textView1, textView2, textView3;
    /**
     * Clickable panels that open the developer's store page; their visibility follows view1 to
     * view4.
     */
    LinearLayout llads1, llads2, llads3;
    /**
     * Section containers; the drawer scrolls to their top offsets and share renders one of them to
     * a bitmap.
     */
    LinearLayout ll1, ll2, ll3;
    /**
     * Replaced by each showProgress call; the fetch's final post and showErrorToast dismiss
     * whichever dialog is current.
     */
    private ProgressDialog progressDialog;
    /**
     * Set just before a section is shared so that the next onResume starts a new fetch and clears
     * the flag.
     */
    boolean fromShare=false;

    /**
     * Created in onCreate on the main thread, so every runnable posted to it runs on the UI
     * thread; fetchHukamnama and showErrorToast need it to exist first.
     */
    private Handler handler;

    /**
     * The posted runnables read these fields when they run, not when they are posted, so they see
     * whatever the worker last stored.
     */
    private String hukamnamaGurmukhi = "";
    private String hukamnamaPunjabi = "";
    private String hukamnamaEnglish = "";
    /**
     * Extracted date and Ang text, stored here so that the posted runnables can read them.
     */
    private String dateEnglish = "";
    private String datePunjabi = "";
    private String angNo = "";


    private Toolbar toolbar;
    DrawerLayout drawerLayout;
    ActionBarDrawerToggle mDrawerToggle;
    NavigationView navView;
    ScrollView scrollView;


    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // Order matters here: the layout must be set before views are looked up, the toolbar must
        // become the support action bar before getSupportActionBar is used, and the handler must
        // exist before the first fetch starts.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        scrollView=(ScrollView)findViewById(R.id.scrollView);

        toolbar = (Toolbar) findViewById(R.id.app_bar);
        setSupportActionBar(toolbar);

        drawerLayout= (DrawerLayout)findViewById(R.id.drawerlayout);
        // getSupportActionBar returns the toolbar only because setSupportActionBar ran just above.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        // Rebuilds the options menu whenever the drawer finishes opening or closing, so
        // onCreateOptionsMenu runs again.
        mDrawerToggle=new ActionBarDrawerToggle(this,drawerLayout,R.string.drawer_opened,R.string.drawer_closed)
        {
            @Override
            public void onDrawerOpened(View drawerView)
            {
                super.onDrawerOpened(drawerView);
                invalidateOptionsMenu();
            }
            @Override
            public void onDrawerClosed(View drawerView)
            {
                super.onDrawerClosed(drawerView);
                invalidateOptionsMenu();
            }

        };
        drawerLayout.setDrawerListener(mDrawerToggle);

        navView=(NavigationView)findViewById(R.id.nav_view);
        // Handles drawer items: the first three scroll to a section, and the others open a page,
        // refetch, show the about dialog or share the app.
        navView.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener()
        {
            @Override
            public boolean onNavigationItemSelected(MenuItem menuItem)
            {
                // Each scroll target is the section's top offset as laid out inside the scroll
                // content; a smooth scroll moves there without reloading anything.
                if(menuItem.getItemId()==R.id.navigation_item_1)
                {
                    //Go to Gurmukhi Hukamnama
                    scrollView.smoothScrollTo(0,ll1.getTop());

                }else if(menuItem.getItemId()==R.id.navigation_item_2){

                    //Go to Punjabi Translation
                    scrollView.smoothScrollTo(0,ll2.getTop());
                }
                else if(menuItem.getItemId()==R.id.navigation_item_3){

                    //Go to English Translation
                    scrollView.smoothScrollTo(0,ll3.getTop());
                }
                else if(menuItem.getItemId()==R.id.navigation_item_5){
                    // Opening the page requires a network; without one a red Snackbar is anchored
                    // to the toolbar instead.
                    if (GlobalApp.isNetworkAvailable(MainActivity.this))
                    {   startActivity(getOpenFacebookIntent(MainActivity.this));

                    } else {
                        Snackbar mysnackbar = Snackbar.make(toolbar, "Check your internet connection.", Snackbar.LENGTH_LONG);
                        mysnackbar.getView().setBackgroundColor(Color.parseColor("#B71C1C"));
                        mysnackbar.show();
                    }

                }
                else if(menuItem.getItemId()==R.id.navigation_item_6){
                    //Open Other Developer's apps
                    if (GlobalApp.isNetworkAvailable(MainActivity.this)) {
                        Intent it1 = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/developer?id=ExampleDeveloper"));


                        startActivity(it1);
                    } else {
                        Snackbar mysnackbar = Snackbar.make(toolbar, "Check your internet connection.", Snackbar.LENGTH_LONG);
                        mysnackbar.getView().setBackgroundColor(Color.parseColor("#B71C1C"));
                        mysnackbar.show();
                    }
                }
                else if(menuItem.getItemId()==R.id.navigation_item_4){
                   //refresh
                    if (GlobalApp.isNetworkAvailable(MainActivity.this))
                    {
                        // The refresh item shows the progress dialog first, and the fetch then
                        // dismisses it when it ends or fails.
                        showProgress();
                        fetchHukamnama();
                    } else {
                        Snackbar mysnackbar = Snackbar.make(toolbar, "Check your internet connection.", Snackbar.LENGTH_LONG);
                        mysnackbar.getView().setBackgroundColor(Color.parseColor("#B71C1C"));
                        mysnackbar.show();
                    }

                }
                else  if(menuItem.getItemId()==R.id.navigation_item_7){
                    aboutApp();
                }
                else  if(menuItem.getItemId()==R.id.navigation_item_8){
                    //Share App
                    shareApp();
                }
                // Every item, including ids not matched above, is marked checked and the drawer is
                // closed.
                menuItem.setChecked(true);
                drawerLayout.closeDrawers();
                return true;
            }
        });


        textView1 = (TextView) findViewById(R.id.textView1);
        textView2 = (TextView) findViewById(R.id.textView2);
        textView3 = (TextView) findViewById(R.id.textView3);

        // Slim font from assets, applied in bold to the Punjabi date and the Ang number.
        Typeface tf = Typeface.createFromAsset(getAssets(), "WebAkharSlim.ttf");

        tvDatePunjabi = (TextView) findViewById(R.id.tvDatePunjabi);
        tvDatePunjabi.setTypeface(tf,Typeface.BOLD);
        // A selected TextView is what lets marquee ellipsizing scroll, if the layout uses it.
        tvDatePunjabi.setSelected(true);

        tvDateEnglish = (TextView) findViewById(R.id.tvDateEnglish);
        tvAngNo = (TextView) findViewById(R.id.tvAngNo);
        tvAngNo.setTypeface(tf,Typeface.BOLD);

        webView1 = (WebView) findViewById(R.id.webView1);
        webView2 = (WebView) findViewById(R.id.webView2);
        webView3 = (WebView) findViewById(R.id.webView3);

        ll1=(LinearLayout)findViewById(R.id.ll1);
        ll2=(LinearLayout)findViewById(R.id.ll2);
        ll3=(LinearLayout)findViewById(R.id.ll3);


        llads1 = (LinearLayout) findViewById(R.id.llads1);
        llads2 = (LinearLayout) findViewById(R.id.llads2);
        llads3 = (LinearLayout) findViewById(R.id.llads3);

        // Returning true consumes each long press on the three WebViews, so the default long-press
        // handling in them does not run.
        webView1.setLongClickable(true);
        webView1.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return true;
            }
        });

        webView2.setLongClickable(true);
        webView2.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return true;
            }
        });
        webView3.setLongClickable(true);
        webView3.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return true;
            }
        });

        view1 = findViewById(R.id.view1);
        view2 = findViewById(R.id.view2);
        view3 = findViewById(R.id.view3);
        view4=findViewById(R.id.view4);


        // Must be created on the main thread before fetchHukamnama runs, because the worker posts
        // every view change through it.
        handler = new Handler();
        // Sets the toolbar title through a custom view in the thick font; the text is passed as it
        // is.
        createCustomActionBarTitle("hukmnwmw");

        // The first fetch starts only when a network is available; otherwise the Snackbar is shown
        // and the sections stay hidden.
        if (GlobalApp.isNetworkAvailable(MainActivity.this)) {
            showProgress();
            fetchHukamnama();
        } else {
            Snackbar mysnackbar = Snackbar.make(toolbar, "Check your internet connection.", Snackbar.LENGTH_LONG);
            mysnackbar.getView().setBackgroundColor(Color.parseColor("#B71C1C"));
            mysnackbar.show();

        }

        // One listener shared by the three llads panels; it opens the store page only when a
        // network is available.
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //Open Other Developer's apps
                if (GlobalApp.isNetworkAvailable(MainActivity.this)) {
                    Intent it1 = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/developer?id=ExampleDeveloper"));


                    startActivity(it1);
                } else {
                    Snackbar mysnackbar = Snackbar.make(toolbar, "Check your internet connection.", Snackbar.LENGTH_LONG);
                    mysnackbar.getView().setBackgroundColor(Color.parseColor("#B71C1C"));
                    mysnackbar.show();
                }
            }
        };
        llads1.setOnClickListener(listener);
        llads2.setOnClickListener(listener);
        llads3.setOnClickListener(listener);

    }
    /**
     * Runs on every return to the screen, so a missing network shows the Snackbar each time.
     */
    @Override
    protected void onResume()
    {
        super.onResume();
        if (GlobalApp.isNetworkAvailable(MainActivity.this)) {
            // After a share, the data is fetched again without the progress dialog; the flag is
            // cleared first so the refetch happens only once.
            if (fromShare) {
                fromShare = false;
                fetchHukamnama();
            }
        } else {
            Snackbar mysnackbar = Snackbar.make(toolbar, "Check your internet connection.", Snackbar.LENGTH_LONG);
            mysnackbar.getView().setBackgroundColor(Color.parseColor("#B71C1C"));
            mysnackbar.show();

        }
    }

    /**
     * Replaces the plain title with an inflated layout whose TextView uses the thick asset font.
     */
    private void createCustomActionBarTitle(String title) {

        getSupportActionBar().setDisplayShowCustomEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        LayoutInflater inflator = LayoutInflater.from(this);
        // The view is inflated with no parent because setCustomView attaches it to the action bar.
        View v = inflator.inflate(R.layout.custom_action_bar, null);
        Typeface typeface = Typeface.createFromAsset(getAssets(), "WebAkharThick.ttf");
        TextView tv = (TextView) v.findViewById(R.id.tv1);
        tv.setTypeface(typeface);
        tv.setText(title);
        getSupportActionBar().setCustomView(v);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Called again after each drawer open or close, because the toggle invalidates the menu.
        getMenuInflater().inflate(R.menu.menu_path_list, menu);

        return true;
    }
    /**
     * Static so it works with any Context. getPackageInfo throws when the package is not
     * installed, and the catch then builds a web URL intent instead of the app URI intent, so a
     * usable intent is returned in both cases.
     */
    public static Intent getOpenFacebookIntent(Context context) {

        Intent intent;
        try {
            context.getPackageManager().getPackageInfo("com.facebook.katana", 0); //Checks if FB is even installed.
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse("fb://page/000000000000000")); //Trys to make intent with FB's URI
        } catch (Exception e) {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/example-page-000000000000000/?ref=hl")); //catches and opens a url to the desired page
        }
        return intent;
    }


    /**
     * The drawer toggle gets the first chance, so the home button opens and closes the drawer; the
     * switch handles everything else.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if (mDrawerToggle.onOptionsItemSelected(item))
        {
            return true;
        }
        else {

            switch (item.getItemId()) {

                case R.id.starrating:
                    Intent it = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=dalrovia.singh.hukamnama"));
                    startActivity(it);
                    break;
                case R.id.share:
                    // A small dialog with three radio buttons and an OK button picks which section
                    // to share.
                    final Dialog d = new Dialog(MainActivity.this);
                    d.setContentView(R.layout.share_option_layout);

                    Button btOK = (Button) d.findViewById(R.id.btOK);
                    final RadioButton radioGurmukhi = (RadioButton) d.findViewById(R.id.r1);
                    final RadioButton radioPunjabi = (RadioButton) d.findViewById(R.id.r2);
                    final RadioButton radioEnglish = (RadioButton) d.findViewById(R.id.r3);

                    btOK.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            // Set before share runs so that onResume refetches once the share
                            // target returns, even when share stops early with a Snackbar.
                            MainActivity.this.fromShare=true;

                            // The radios are checked in order; if none is checked, nothing is
                            // shared but the dialog still closes.
                            if (radioGurmukhi.isChecked()) {
                               share(ll1,"Gurmukhi");
                            } else if (radioPunjabi.isChecked()) {
                                share(ll2,"Punjabi");
                            } else if (radioEnglish.isChecked()) {
                                share(ll3,"English");
                            }
                            d.dismiss();
                        }
                    });

                    d.show();

                    break;
                case R.id.refresh:
                    // Same refresh path as the drawer's refresh item.
                    if (GlobalApp.isNetworkAvailable(MainActivity.this)) {
                        showProgress();
                        fetchHukamnama();
                    } else {
                        Snackbar mysnackbar = Snackbar.make(toolbar, "Check your internet connection.", Snackbar.LENGTH_LONG);
                        mysnackbar.getView().setBackgroundColor(Color.parseColor("#B71C1C"));
                        mysnackbar.show();
                    }

                    break;
                case R.id.disclaimer:
                    aboutApp();
                    break;
                case R.id.share_app:
                        shareApp();
                    break;
                case R.id.facebookLike:
                    if (GlobalApp.isNetworkAvailable(MainActivity.this)) {
                            startActivity(getOpenFacebookIntent(this));
                        } else {
                            Snackbar mysnackbar = Snackbar.make(toolbar, "Check your internet connection.", Snackbar.LENGTH_LONG);
                            mysnackbar.getView().setBackgroundColor(Color.parseColor("#B71C1C"));
                            mysnackbar.show();
                        }
                    break;
                case R.id.other_apps:
                    //Open Other Developer's apps
                    if (GlobalApp.isNetworkAvailable(MainActivity.this)) {
                        Intent it1 = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/developer?id=ExampleDeveloper"));


                        startActivity(it1);
                    } else {
                        Snackbar mysnackbar = Snackbar.make(toolbar, "Check your internet connection.", Snackbar.LENGTH_LONG);
                        mysnackbar.getView().setBackgroundColor(Color.parseColor("#B71C1C"));
                        mysnackbar.show();
                    }
                    break;
                case R.id.email_us:
                    // message/rfc822 limits the chooser to apps that accept mail; if no app
                    // handles it, the chooser fails with ActivityNotFoundException, which becomes
                    // a Toast.
                    Intent i = new Intent(Intent.ACTION_SEND);
                    i.setType("message/rfc822");
                    String[] to = new String[]{"app.support@mail.example"};

                    i.putExtra(Intent.EXTRA_EMAIL, to);
                    i.putExtra(Intent.EXTRA_SUBJECT, "Regarding App");
                    i.putExtra(Intent.EXTRA_TEXT, "");
                    try {
                        startActivity(Intent.createChooser(i, "Send mail..."));
                    } catch (ActivityNotFoundException ex) {
                        Toast.makeText(this, "There are no email clients installed.", Toast.LENGTH_SHORT).show();
                    }
                    break;

            }
            // Reports every item as handled, including ids the switch does not match.
            return true;
        }
}
    @Override
    protected void onPostCreate(Bundle savedInstanceState)
    {
        super.onPostCreate(savedInstanceState);
        // Syncs the drawer indicator with the drawer's restored open or closed state once the
        // activity is set up.
        mDrawerToggle.syncState();
    }

    /**
     * Shows a modal about dialog with the installed version name; if the lookup throws, the stack
     * trace is printed and the version line keeps its layout text.
     */
    public void aboutApp() {

        final Dialog d = new Dialog(this);

        // The title feature has to be requested before setContentView adds content, or the window
        // rejects it.
        d.requestWindowFeature(Window.FEATURE_NO_TITLE);
        d.setContentView(R.layout.about_app);
        Button bt = (Button) d.findViewById(R.id.btdialog);
        TextView tvVersionName = (TextView) d.findViewById(R.id.tvVersionName);
        try {
            PackageManager manager = this.getBaseContext().getPackageManager();
            PackageInfo info = manager.getPackageInfo(this.getBaseContext().getPackageName(), 0);
            String version = info.versionName;
            tvVersionName.setText("Current Version " + version);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        bt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                d.dismiss();
            }
        });
        // Not cancelable, so back and outside taps are ignored and only the button closes it.
        d.setCancelable(false);
        d.getWindow().getAttributes().windowAnimations = R.style.dialog_animation;
        d.show();
    }

    /**
     * Network and parsing run on a new worker thread. Each marker match reads the needed line, or
     * the line after it, into a field and posts a view update. Reading stops after the English
     * translation, an extraction error or the end of the stream. A final post then shows the
     * sections or the error, and any exception reaching the outer catch also goes to
     * showErrorToast. Calls are not serialized, so two fetches started close together run in
     * parallel on the same fields.
     */
    void fetchHukamnama() {


        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // A plain socket to a fixed host on port 80; connection or read failures reach
                    // the outer catch.
                    Socket sock = new Socket("www.old.sgpc.net", 80);
                    PrintWriter pw = new PrintWriter(sock.getOutputStream());
                    DataInputStream br = new DataInputStream(sock.getInputStream());
                    // A hand-written HTTP/1.1 request: request line, Host header, then an empty
                    // line ending the header block.
                    pw.println("GET /hukumnama/sgpconlinehukamnama.asp HTTP/1.1");
                    pw.println("Host: www.old.sgpc.net:80");
                    pw.println();
                    pw.flush();
                    String s;
                    // Skip the HTTP response headers
                    while (!br.readLine().equals("")) {
                        ;
                    }
                    // Headers end at the first empty line, so each body line is tested against the
                    // markers below in order, and only the first branch that matches handles it.
                    while ((s = br.readLine()) != null) {

                        //Try to get Date in Punjabi
                        if (s.contains("<td height=\"25\" width=\"75%\"><font size=\"+1\" face=\"WebAkharSlim\" color=\"black\">")) {
                            // For a line like <td ...><font ... color="black">ABC</font></td>, the
                            // cut at </font></td> leaves <td ...><font ...>ABC, and the text after
                            // the first > that follows <font is ABC.
                            s = s.substring(0, s.indexOf("</font></td>"));
                            datePunjabi = s.substring(s.indexOf(">", s.indexOf("<font")) + 1).trim();


                            handler.post(new Runnable() {
                                @Override
                                public void run() {

                                    tvDatePunjabi.setText(datePunjabi);
                                }
                            });


                        } else if (s.contains("<td height=\"25\" width=\"25%\" align=\"right\"><font size=\"+1\" face=\"WebAkharSlim\" color=\"black\">")) {
                            // The Ang number sits on the line after its marker and is stored
                            // trimmed.
                            angNo = br.readLine().trim();

                            Log.d("MYMESSAGE - Ang", s.trim());

                            handler.post(new Runnable() {
                                @Override
                                public void run() {

                                    tvAngNo.setText(angNo);
                                }
                            });


                        } else if (s.contains("<font size=\"4\" color=\"#000000\" face=\"Georgia, Times New Roman, Times, serif\">")) {
                            s = br.readLine().trim();
                            // The line after the marker loses its first and last characters, so a
                            // line reading (ABC) becomes ABC.
                            dateEnglish = s.substring(1, s.length() - 1);


                            Log.d("MYMESSAGE", "Date English :" + s);
                            handler.post(new Runnable() {
                                @Override
                                public void run() {

                                    tvDateEnglish.setText(dateEnglish);
                                }
                            });
                        }

                        // Try to get Gurmukhi
                        else if (s.contains("<font color=\"#000000\"><b>")) {
                            try {

                                // The first Gurmukhi line replaces any earlier text, with </b>
                                // removed, so each fetch starts its Gurmukhi from scratch.
                                String firstLine = br.readLine().trim();
                                firstLine = firstLine.replace("</b>", "");

                                hukamnamaGurmukhi = firstLine;


                            } catch (Exception e) {
                                showErrorToast();
                                // Leaving the loop here skips the rest of the page; the socket is
                                // still closed and the final post still runs.
                                break;
                            }
                        } else if (s.contains("</font><font color=\"#000079\"><strong><font size=\"+1\" face=\"WebAkharSlim\" color=\"#cc3333\"><font color=\"#000000\">")) {

                            try {
                                String hukamnama = br.readLine().trim();
                                // Continuation lines are joined with a newline, which the HTML
                                // body from showSection treats as ordinary whitespace.
                                hukamnamaGurmukhi = hukamnamaGurmukhi + "\n" + hukamnama;

                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {

                                        // The thick asset font goes to the section's heading
                                        // TextView; the WebView body uses the MyFont face declared
                                        // in the HTML.
                                        Typeface tf = Typeface.createFromAsset(getAssets(), "WebAkharThick.ttf");
                                        showSection(webView1, hukamnamaGurmukhi, "MyFont", "bolder", textView1, tf, "hukmnwmw (gurmuKI)");

                                    }
                                });


                            } catch (Exception e) {
                                showErrorToast();
                                break;
                            }

                        } else if (s.contains("<div align=\"center\"><span class=\"unnamed1\"><strong><font size=\"+1\" face=\"WebAkharSlim\" color=\"black\">")) {

                            try {

                                String firstLine = br.readLine().trim();

                                // Starts the Punjabi section with its first line and a trailing
                                // newline; the explanation is appended when its marker is reached.
                                hukamnamaPunjabi = firstLine + "\n";


                            } catch (Exception e) {
                                showErrorToast();
                                break;
                            }
                        }

                        // Try to get Punjabi kath
                        else if (s.contains("<p align=\"justify\"><font size=\"+1\" face=\"WebAkharSlim\" color=\"black\">")) {

                            try {
                                String hukamnamaKath = br.readLine().trim();
                                hukamnamaPunjabi = hukamnamaPunjabi + hukamnamaKath;
                                hukamnamaPunjabi = decodeUnicodeEscapes(hukamnamaPunjabi).toString();


                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {

                                        Typeface tf = Typeface.createFromAsset(getAssets(), "WebAkharThick.ttf");
                                        showSection(webView2, hukamnamaPunjabi, "MyFont", "bolder", textView2, tf, "ivAwiKAw (pMjwbI)");


                                    }
                                });


                            } catch (Exception e) {
                                showErrorToast();
                                break;
                            }
                        } else if (s.contains("<td height=\"16\" width=\"88%\">")) {
                            try {

                                String firstLine = br.readLine().trim();
                                // The offset skips the 9 characters of size="3">, so for <font
                                // size="3">ABC</font> the string becomes ABC</font>.
                                firstLine = firstLine.substring(firstLine.indexOf("size=\"3\">") + 9);
                                // The cut before </font> leaves ABC; if there is no </font>,
                                // indexOf returns -1, substring throws, and the catch below stops
                                // parsing.
                                firstLine = firstLine.substring(0, firstLine.indexOf("</font>"));

                                hukamnamaEnglish = firstLine + "\n";


                            } catch (Exception e) {
                                showErrorToast();
                                break;
                            }
                        }
                        // Try to get English kath
                        else if (s.contains("<font color=\"black\" size=\"3\">")) {

                            try {
                                String hukamnama = br.readLine().trim();
                                hukamnamaEnglish = hukamnamaEnglish + hukamnama;
                                // Escapes are decoded over the whole English text, the first line
                                // included.
                                hukamnamaEnglish = decodeUnicodeEscapes(hukamnamaEnglish).toString();

                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {

                                        Typeface tf = Typeface.createFromAsset(getAssets(), "NotoSansBold.ttf");
                                        // The English section is the only one given a Consolas
                                        // face in its HTML and the normal weight; showSection also
                                        // picks its smaller font size.
                                        showSection(webView3, hukamnamaEnglish, "Consolas", "normal", textView3, tf, "Translation (English)");

                                    }
                                });


                            } catch (Exception e) {
                                showErrorToast();
                            }


                            // The English translation is the last section read, so the loop ends
                            // here whether or not the decoding succeeded.
                            break;
                        }
                    }
                    // Closing the socket also closes the reader and writer opened on its streams.
                    sock.close();


                    // Runs on the main thread after all earlier posts from this fetch, so any
                    // section updates are applied before the views are shown or the error appears.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {

                            // An empty Gurmukhi string means its markers were not found or
                            // showErrorToast cleared it, so the page counts as failed.
                            if (hukamnamaGurmukhi != null && hukamnamaGurmukhi.equals("")) {
                                showErrorToast();

                            } else {

                                view1.setVisibility(View.VISIBLE);
                                view2.setVisibility(View.VISIBLE);
                                view3.setVisibility(View.VISIBLE);
                                view4.setVisibility(View.VISIBLE);

                                llads1.setVisibility(View.VISIBLE);
                                llads2.setVisibility(View.VISIBLE);
                                llads3.setVisibility(View.VISIBLE);
                            }
                            // The dialog is dismissed on both outcomes; a fetch started from
                            // onResume has no new dialog, so this acts on the last one created.
                            if (progressDialog != null) progressDialog.dismiss();


                        }
                    });

                } catch (Exception e) {
                    // Any exception outside the inner catches ends the fetch here; if it comes
                    // before the final post is queued, showErrorToast is the only way the dialog
                    // gets dismissed.
                    showErrorToast();
                }

            }
        }).start();

    }

    @Override
    public void onBackPressed() {
        // Back closes an open drawer first and leaves the activity only when the drawer is shut.
        if (drawerLayout.isDrawerOpen(GravityCompat.START))
        {
            drawerLayout.closeDrawers();
        }
        else
        {
            super.onBackPressed();
        }
    }



    /**
     * Posts to the handler, so the worker thread can call it. It hides the dividers and panels,
     * dismisses the dialog, clears all three section strings and shows a red Snackbar, not a
     * Toast.
     */
    void showErrorToast() {
        handler.post(new Runnable() {
            @Override
            public void run() {


                view1.setVisibility(View.INVISIBLE);
                view2.setVisibility(View.INVISIBLE);
                view3.setVisibility(View.INVISIBLE);
                view4.setVisibility(View.INVISIBLE);

                llads1.setVisibility(View.INVISIBLE);
                llads2.setVisibility(View.INVISIBLE);
                llads3.setVisibility(View.INVISIBLE);

                if (progressDialog != null) progressDialog.dismiss();

                hukamnamaEnglish = "";
                hukamnamaGurmukhi = "";
                hukamnamaPunjabi = "";


                Snackbar mysnackbar = Snackbar.make(toolbar, "Check your internet connection.", Snackbar.LENGTH_LONG);
                mysnackbar.getView().setBackgroundColor(Color.parseColor("#B71C1C"));
                mysnackbar.show();


            }
        });

    }

    /**
     * Wraps one section's text in an HTML page and loads it into the given WebView, then sets the
     * heading TextView's font and text.
     */
    void showSection(WebView wv, String data, String font, String weight, TextView tv, Typeface tf, String text) {

        String fontSize;

        // Only the English WebView gets 23px; the Gurmukhi and Punjabi views get 25px.
        if (wv == webView3) {
            fontSize = "23px";
        } else {
            fontSize = "25px";
        }

        // MyFont is declared with @font-face pointing into the app's assets, so a font argument of
        // MyFont selects that file; data is inserted into the body without escaping.
        String html = "<html>\n" +
                "  <style type=\"text/css\"> " +
                "  @font-face { " +
                "      font-family: MyFont; " +
                "      src: url(\"file:///android_asset/fonts/WebAkharSlim.ttf\")" +
                "   } " +
                "  body { " +
                "      font-family: " + font + ";" +
                "       text-align: justify;" +
                "   } " +
                " </style>" +
                "  <body style='font-size: " + fontSize + "; font-weight: " + weight + "; background-color: #f9f9f9; color: black; padding: 5px; line-height: 150%;'>" + data +
                "  </body>" +
                "</html>";

        wv.loadDataWithBaseURL("file:///android_asset/", html, "text/html", "UTF-8", "null");

        tv.setTypeface(tf);
        tv.setText(text);

    }

    public StringBuffer decodeUnicodeEscapes(String data) {
        // The doubled escaping in the Java literal makes the regex match a literal backslash
        // followed by u and exactly four hex digits, which are captured.
        Pattern p = Pattern.compile("\\\\u(\\p{XDigit}{4})");
        Matcher m = p.matcher(data);
        StringBuffer buf = new StringBuffer(data.length());
        while (m.find()) {
            String ch = String.valueOf((char) Integer.parseInt(m.group(1), 16));
            // quoteReplacement is required because a decoded char such as $ or \ would otherwise
            // be read as a group reference or escape by appendReplacement.
            m.appendReplacement(buf, Matcher.quoteReplacement(ch));
        }
        m.appendTail(buf);
        return buf;
    }

    /**
     * Must run on the main thread; it hides the dividers and panels and shows a non-cancelable
     * progress dialog until a fetch or showErrorToast dismisses it.
     */
    public void showProgress() {

        view1.setVisibility(View.INVISIBLE);
        view2.setVisibility(View.INVISIBLE);
        view3.setVisibility(View.INVISIBLE);
        view4.setVisibility(View.INVISIBLE);

        llads1.setVisibility(View.INVISIBLE);
        llads2.setVisibility(View.INVISIBLE);
        llads3.setVisibility(View.INVISIBLE);

        // A new dialog replaces the field each call, so only the latest one is dismissed by the
        // fetch and showErrorToast.
        progressDialog = new ProgressDialog(this);
        progressDialog.setTitle("Daily Hukamnama");
        progressDialog.setMessage("Hukamnama from Sri Darbar Sahib, Amritsar. It will take few seconds. Please wait.");
        progressDialog.setCancelable(false);
        progressDialog.setIcon(R.mipmap.ic_launcher);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setIndeterminate(true);
        // Null formats hide the number and percent text of the horizontal indeterminate bar.
        progressDialog.setProgressNumberFormat(null);
        progressDialog.setProgressPercentFormat(null);
        progressDialog.getWindow().getAttributes().windowAnimations = R.style.dialog_animation;
        // Cancel only closes the dialog; the fetch keeps running and still updates the views when
        // it ends.
        progressDialog.setButton(DialogInterface.BUTTON_POSITIVE, "Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                progressDialog.dismiss();
            }
        });
        progressDialog.show();
    }
    /**
     * Renders one section container to a bitmap, saves it to the media store and sends it with a
     * share intent carrying text that names the section.
     */
    void share(LinearLayout ll,String text)
    {
        // An UNSPECIFIED spec in both directions measures the section at its natural size, and the
        // layout call places it at the origin with that size so it can be drawn off screen.
        ll.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        ll.layout(0, 0, ll.getMeasuredWidth(), ll.getMeasuredHeight());
        // A zero width or height means there is nothing to draw, so a Snackbar is shown instead of
        // a share.
        if (ll.getMeasuredWidth() == 0 || ll.getMeasuredHeight() == 0) {
            Snackbar mysnackbar = Snackbar.make(toolbar, "The Hukamnama has not loaded yet.", Snackbar.LENGTH_LONG);
            mysnackbar.getView().setBackgroundColor(Color.parseColor("#B71C1C"));
            mysnackbar.show();
            return;
        }




        //Generate a bitmap and draw your custom view on the canvas
        Bitmap bitmap = Bitmap.createBitmap(ll.getMeasuredWidth(), ll.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
        // ARGB_8888 uses 4 bytes per pixel, so a 1080 by 3000 section needs about 13 MB.
        Canvas c = new Canvas(bitmap);
        ll.draw(c);

        // The image is written to the shared media store, and the content URI string it returns
        // becomes the share stream; null means the insert failed.
        String pathofBmp = MediaStore.Images.Media.insertImage(getContentResolver(), bitmap, "Hukamnama Android App", null);
        if (pathofBmp == null) {
            Snackbar mysnackbar = Snackbar.make(toolbar, "The picture could not be saved to share.", Snackbar.LENGTH_LONG);
            mysnackbar.getView().setBackgroundColor(Color.parseColor("#B71C1C"));
            mysnackbar.show();
            return;
        }

        Uri bmpUri = Uri.parse(pathofBmp);
        final Intent shareIntent = new Intent(Intent.ACTION_SEND);
        // The share intent is started with the new-task flag set.
        shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        shareIntent.putExtra(Intent.EXTRA_STREAM, bmpUri);
        shareIntent.putExtra(Intent.EXTRA_TEXT, "Today's Hukamnama (" + text +
                ") from Sri Darbar Sahib, Amritsar. " + "Click this link to download Daily Hukamnama App. https://play.google.com/store/apps/details?id=dalrovia.singh.hukamnama");
        // The type is image/png, so share targets that accept PNG images are offered.
        shareIntent.setType("image/png");
        startActivity(shareIntent);

        ll.destroyDrawingCache();
    }

    /**
     * Shares a plain-text message with a store link through a system chooser titled from the
     * send_to string.
     */
    public void shareApp()
    {
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_TEXT, "Read daily hukamnama from Sri Darbar Sahib. " + "Click this link to download Daily Hukamnama App. https://play.google.com/store/apps/developer?id=ExampleDeveloper");

        sendIntent.setType("text/plain");
        startActivity(Intent.createChooser(sendIntent, getResources().getText(R.string.send_to)));
    }

}
