/*
 * Base screen shared by the app's activities: it builds the toolbar and its centered title view,
 * runs the six-entry side drawer that swaps fragments into the content frame, and offers common
 * dialogs and toasts. It also keeps the signed-in user in the "sniff_pref" preferences, with a few
 * keys mirrored into the default preferences, and clears them on logout. A subclass calls one
 * setup method after its layout is set; the drawer path is setupSideMenu, then item click, then
 * onDrawerClosed, then onSideMenuClick. The bundled SQLite file is copied by initDatabase and
 * opened and closed with the activity lifecycle once enableDatabase has been called.
 */
package com.dorretra.android.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;
import com.dorretra.android.R;
import com.dorretra.android.http.UserConnection;
import com.dorretra.android.model.Model;
import com.dorretra.android.model.SideMenu;
import com.dorretra.android.model.User;
import com.dorretra.android.ui.adapter.SideMenuListAdapter;
import com.dorretra.android.ui.fragment.DealsFragment;
import com.dorretra.android.ui.fragment.EmptyFragment;
import com.dorretra.android.ui.fragment.EventPollFragment;
import com.dorretra.android.ui.fragment.HelpFragment;
import com.dorretra.android.ui.fragment.SettingsFragment;
import com.dorretra.android.ui.fragment.ZapFragment;
import com.dorretra.android.util.Debug;
import com.dorretra.android.util.ImageUtil;
import com.dorretra.android.util.Util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;

public class BaseActivity extends AppCompatActivity {

    /**
     * Request code for a login result; onActivityResult consumes it here without passing it to the
     * superclass.
     */
    private static final int REQ_LOGIN = 1000;
    /**
     * Request code used when starting CreateEventPollActivity; its result goes on to the
     * superclass handler, where subclasses can catch it.
     */
    protected static final int REQ_POLL = 1001;

    protected DrawerLayout mDrawerLayout;
    protected ListView mMenuLv;
    protected SideMenuListAdapter mAdapter;
    protected ArrayList<SideMenu> mMenuList;
    protected ActionBarDrawerToggle mDrawerToggle;

    /**
     * Layout shown for position 0 (home), toggled against the content frame that holds fragments
     * for the other positions.
     */
    private View mHomeView;

    private ImageView mAbLogoIv;
    private TextView mAbTitleTv;

    protected ActionBar mActionBar;

    /**
     * Current drawer section, matching the order in setupSideMenu: 0 home, 1 zap, 2 event poll, 3
     * deals, 4 settings, 5 help; it also picks the toolbar menu in onPrepareOptionsMenu.
     */
    protected int mSideMenuPos = 0;

    protected SharedPreferences mSharedPref;

    /**
     * True only after SQLiteDatabase.openDatabase returned an open handle; guards against opening
     * twice or closing a handle that was never opened.
     */
    private boolean mIsDbOpen = false;
    /**
     * Set by enableDatabase; until then onResume and onPause leave the database alone.
     */
    private boolean mEnableDb = false;

    protected SQLiteDatabase mSqLite;

    /**
     * Marks that the drawer closed because an item was tapped, so onDrawerClosed switches sections
     * rather than reacting to every close.
     */
    protected boolean mSideMenuClicked = false;

    /**
     * Set by the sub-screen setups; when true the toolbar shows no action items and the home
     * button goes back instead of asking to exit.
     */
    private boolean mOnSubActivity = false;

    /**
     * Locks the screen to portrait and opens the private "sniff_pref" store (mode 0) before
     * anything reads user data.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        mSharedPref = this.getSharedPreferences("sniff_pref", Context.MODE_PRIVATE);

        // Saved state wins over intent extras, so a recreated activity returns to the section it
        // was showing rather than the one it was launched with.
        Bundle b = (savedInstanceState == null) ? getIntent().getExtras(): savedInstanceState;
        // With no bundle, or no position key in it (getInt gives 0), the activity starts on home.
        mSideMenuPos = (b!=null)?b.getInt(Util.getIntentName("position")):0;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The preferences handle is fetched again on every resume, so the getters always read
        // through a current handle.
        mSharedPref = this.getSharedPreferences("sniff_pref", Context.MODE_PRIVATE);
        if(mEnableDb) {
            if(!mIsDbOpen) openDatabase();
        }
    }

    @Override
    public void onPause(){
        // The database is closed before the superclass pause and reopened in onResume, so the
        // handle is held only while the screen is in the foreground.
        if(mEnableDb) {
            if(mIsDbOpen) closeDatabase();
        }
        super.onPause();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu){
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu){
        // The menu is rebuilt from scratch each time invalidateOptionsMenu runs, so switching
        // sections never leaves the previous section's actions behind.
        menu.clear();
        if(!mOnSubActivity){
            // Zap (position 1) gets the edit action and event poll (position 2) gets the new-event
            // action; other sections and sub-screens show no items.
            if(mSideMenuPos == 1){
                getMenuInflater().inflate(R.menu.menu_edit, menu);

            } else if(mSideMenuPos == 2){
                getMenuInflater().inflate(R.menu.menu_edit_event, menu);
            }
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        boolean retval;
        // When a drawer is set up, its toggle handles the home button first, so the branch below
        // runs only for other items or on screens without a drawer.
        if (mDrawerToggle != null && mDrawerToggle.onOptionsItemSelected(item)) {
            retval = true;

        } else {
            switch (item.getItemId()) {
                case android.R.id.home:
                    // On the top-level home section the up button asks to confirm leaving the app;
                    // everywhere else it closes this screen with RESULT_CANCELED.
                    if(mSideMenuPos == 0 && !mOnSubActivity){
                        confirmExit();
                    } else {
                        back();
                    }
                    break;

                case R.id.action_edit:
                    startActivity(new Intent(getActivity(), CreateZapActivity.class));
                    break;

                case R.id.action_edit_event:
                    startActivityForResult(new Intent(getActivity(), CreateEventPollActivity.class), REQ_POLL);
                    break;

            }

            // The superclass is still called after the switch, and its return value becomes the
            // result even for the items handled above.
            retval = super.onOptionsItemSelected(item);
        }

        return retval;
    }

    @Override
    public void onActivityResult(int reqCode, int resCode, Intent data){
        switch (reqCode) {
            case REQ_LOGIN:
                break;
            default:
                super.onActivityResult(reqCode, resCode, data);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState){
        super.onSaveInstanceState(outState);
        // Stored under the same key onCreate reads, so rotation or process recreation restores the
        // drawer section.
        outState.putInt(Util.getIntentName("position"), mSideMenuPos);
    }

    public void back() {
        setResult(RESULT_CANCELED);
        finish();
    }

    /**
     * Toolbar with the up arrow and a blank custom title view; it does not assign the title and
     * logo fields, so updateCustomView cannot be used after this setup alone.
     */
    protected void setupHomeActivity(){
        prepareToolbar();
        mActionBar.setTitle("");
        mActionBar.setDisplayHomeAsUpEnabled(true);
        mActionBar.setDisplayShowTitleEnabled(false);
        setupCustomView();
    }

    /**
     * Same toolbar as the plain home setup but marks the screen as a sub-screen, so the up button
     * calls back() and no action items appear.
     */
    protected void setupHomeActivity(String title, int drawable, boolean showHomeAsUpEnabled){
        prepareToolbar();
        mActionBar.setTitle("");
        mActionBar.setDisplayHomeAsUpEnabled(showHomeAsUpEnabled);
        mActionBar.setDisplayShowTitleEnabled(false);
        setupCustomView();

        mOnSubActivity = true;
    }

    /**
     * Home toolbar with a titled, iconed custom view; this is the setup that makes
     * updateCustomView usable, so it must run before setupSideMenu switches to a section other
     * than home.
     */
    protected void setupHomeActivity(String title, int drawable){
        prepareToolbar();
        mActionBar.setTitle("");
        mActionBar.setDisplayHomeAsUpEnabled(true);
        mActionBar.setDisplayShowTitleEnabled(false);
        setupCustomView(title, drawable);
    }

    /**
     * Sub-screen toolbar: recoloured back arrow, coloured status bar on Lollipop and later, and a
     * titled custom view with an icon.
     */
    protected void setupSubActivity(String title, int drawable){
        mOnSubActivity = true;
        prepareToolbar();
        changeBackArrow();
        drawSystemBarBackground();
        mActionBar.setTitle("");
        mActionBar.setDisplayHomeAsUpEnabled(true);
        mActionBar.setDisplayShowTitleEnabled(false);
        setupCustomView(title, drawable);
    }

    /**
     * Sub-screen toolbar whose custom title hides the logo image.
     */
    protected void setupSubActivity(String title){
        mOnSubActivity = true;
        prepareToolbar();
        changeBackArrow();
        drawSystemBarBackground();
        mActionBar.setTitle("");
        mActionBar.setDisplayHomeAsUpEnabled(true);
        mActionBar.setDisplayShowTitleEnabled(false);
        setupCustomView(title);
    }

    protected void drawSystemBarBackground(){
        // Status bar colouring needs the system-bar-background window flag, which exists only from
        // Lollipop, so older versions keep their default bar.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            getWindow().setStatusBarColor(getResources().getColor(R.color.text_color_primary_dark));
        }
    }

    protected void changeBackArrow(){
        Drawable backIcon = getResources().getDrawable(R.drawable.abc_ic_ab_back_mtrl_am_alpha);
        // SRC_ATOP tints the arrow's opaque pixels with the white text colour and keeps its
        // transparency.
        backIcon.setColorFilter(getResources().getColor(R.color.text_color_white), PorterDuff.Mode.SRC_ATOP);
        getSupportActionBar().setHomeAsUpIndicator(backIcon);
    }

    /**
     * The layout must contain a Toolbar with id toolbar; every setup method calls this first so
     * mActionBar is set before it is used.
     */
    protected void prepareToolbar(){
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        mActionBar = getSupportActionBar();
    }

    /**
     * Needs mAbTitleTv and mAbLogoIv from one of the titled setupCustomView overloads;
     * onSideMenuClick relies on it for every section switch.
     */
    protected void updateCustomView(String title, int drawable){
        mAbTitleTv.setText(title);
        mAbLogoIv.setImageResource(drawable);
    }

    /**
     * Inflated with a null parent, so the view gets its size from the WRAP_CONTENT params and is
     * centered in the toolbar by Gravity.CENTER.
     */
    protected void setupCustomView(String title, int drawable){
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View titleView = inflater.inflate(R.layout.view_actionbar_title, null);
        mAbTitleTv = (TextView) titleView.findViewById(R.id.tv_title);
        mAbLogoIv = (ImageView) titleView.findViewById(R.id.iv_logo);

        mAbTitleTv.setText(title);
        mAbLogoIv.setImageResource(drawable);

        ActionBar.LayoutParams params = new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.WRAP_CONTENT, Gravity.CENTER);

        mActionBar.setDisplayShowCustomEnabled(true);
        mActionBar.setCustomView(titleView, params);
    }

    protected void setupCustomView(String title){
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View titleView = inflater.inflate(R.layout.view_actionbar_title, null);
        mAbTitleTv = (TextView) titleView.findViewById(R.id.tv_title);
        mAbLogoIv = (ImageView) titleView.findViewById(R.id.iv_logo);

        mAbTitleTv.setText(title);
        mAbLogoIv.setVisibility(View.GONE);

        ActionBar.LayoutParams params = new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.WRAP_CONTENT, Gravity.CENTER);

        mActionBar.setDisplayShowCustomEnabled(true);
        mActionBar.setCustomView(titleView, params);
    }

    protected void setupCustomView(){
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View titleView = inflater.inflate(R.layout.view_actionbar_title, null);

        ActionBar.LayoutParams params = new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.WRAP_CONTENT, Gravity.CENTER);

        mActionBar.setDisplayShowCustomEnabled(true);
        mActionBar.setCustomView(titleView, params);
    }

    /**
     * The order of the entries defines the positions used by onSideMenuClick and
     * onPrepareOptionsMenu, so reordering them changes which section each index opens.
     */
    protected void setupSideMenu(){
        prepareToolbar();
        mMenuList = new ArrayList<>();
        mMenuList.add(new SideMenu(getString(R.string.text_home), R.drawable.ic_sm_top_pressed));
        mMenuList.add(new SideMenu(getString(R.string.text_zap), R.drawable.ic_sm_zap));
        mMenuList.add(new SideMenu(getString(R.string.text_eventpoll), R.drawable.ic_sm_eventpoll));
        mMenuList.add(new SideMenu(getString(R.string.text_deals), R.drawable.ic_sm_deals));
        mMenuList.add(new SideMenu(getString(R.string.text_settings), R.drawable.ic_sm_settings));
        mMenuList.add(new SideMenu(getString(R.string.text_help), R.drawable.ic_sm_help));

        mAdapter = new SideMenuListAdapter(this);

        mHomeView = findViewById(R.id.layout_home);
        mMenuLv =(ListView) findViewById(R.id.lv_data2);
        mAdapter.setData(mMenuList);
        mMenuLv.setAdapter(mAdapter);

        // A tap only records the position and closes the drawer; the section switch waits for
        // onDrawerClosed so the fragment swap does not run during the closing animation.
        mMenuLv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                mSideMenuPos = position;
                mSideMenuClicked = true;
                mDrawerLayout.closeDrawers();
            }
        });

        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);

        mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, R.string.app_name, R.string.app_name) {

            // Clears every highlight, marks the chosen row and redraws the list before switching
            // sections, so exactly one row shows as selected.
            public void onDrawerClosed(View view) {
                super.onDrawerClosed(view);
                if(mSideMenuClicked){
                    mSideMenuClicked = false;
                    resetSideMenu();
                    mMenuList.get(mSideMenuPos).setSelected(true);
                    mAdapter.notifyDataSetChanged();

                    onSideMenuClick(mSideMenuPos);
                }
            }

            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
            }

        };

        // The toggle listens to the drawer so the hamburger icon tracks open and closed state, and
        // syncState aligns it with the drawer's current state right away.
        mDrawerLayout.setDrawerListener(mDrawerToggle);
        mDrawerToggle.syncState();

        findViewById(R.id.content_frame);
        // A position restored in onCreate is applied at once; for position 0 the home view stays
        // as the layout declares it.
        if(mSideMenuPos!=0) {
            onSideMenuClick(mSideMenuPos);
        }
    }

    /**
     * Returns to home by code, doing the same highlight reset and section switch as a drawer tap
     * on the first row.
     */
    protected void goBackHome(){
        mSideMenuPos = 0;

        mSideMenuClicked = true;
        resetSideMenu();
        mMenuList.get(mSideMenuPos).setSelected(true);
        mAdapter.notifyDataSetChanged();

        onSideMenuClick(mSideMenuPos);
    }

    protected void resetSideMenu(){
        int size = mMenuList.size();
        for(int i=0; i<size; i++) mMenuList.get(i).setSelected(false);
    }

    /**
     * Position 0 shows the home view and hides the content frame; 1 and 2 hand off to the zap and
     * event helpers on their first tab; 3 to 5 replace the frame with their fragment; any other
     * index shows an empty fragment without changing the title or menu.
     */
    protected void onSideMenuClick(int pos){
        FragmentManager fragmentManager = getSupportFragmentManager();
        View contentFrame = findViewById(R.id.content_frame);
        if(pos == 0){
            // Rebuilds the toolbar menu so onPrepareOptionsMenu matches the new mSideMenuPos.
            invalidateOptionsMenu();
            updateCustomView(getString(R.string.app_name), R.drawable.ic_ab_home);

            mHomeView.setVisibility(View.VISIBLE);
            contentFrame.setVisibility(View.GONE);

        } else if(pos == 1){
            onZapMenuClick(0);

        } else if(pos == 2){
            onEventMenuClick(0);

        } else if(pos == 3){
            invalidateOptionsMenu();
            updateCustomView(getString(R.string.text_deals), R.drawable.ic_ab_deals);

            mHomeView.setVisibility(View.GONE);
            contentFrame.setVisibility(View.VISIBLE);
            fragmentManager.beginTransaction().replace(R.id.content_frame, DealsFragment.newInstance()).commit();

        } else if(pos == 4){
            invalidateOptionsMenu();
            updateCustomView(getString(R.string.text_settings), R.drawable.ic_ab_settings);

            mHomeView.setVisibility(View.GONE);
            contentFrame.setVisibility(View.VISIBLE);
            fragmentManager.beginTransaction().replace(R.id.content_frame, SettingsFragment.newInstance()).commit();

        } else if(pos == 5){
            invalidateOptionsMenu();
            updateCustomView(getString(R.string.text_help), R.drawable.ic_ab_help);

            mHomeView.setVisibility(View.GONE);
            contentFrame.setVisibility(View.VISIBLE);
            fragmentManager.beginTransaction().replace(R.id.content_frame, HelpFragment.newInstance()).commit();

        } else {
            mHomeView.setVisibility(View.GONE);
            contentFrame.setVisibility(View.VISIBLE);
            fragmentManager.beginTransaction().replace(R.id.content_frame, EmptyFragment.newInstance()).commit();
        }
    }

    /**
     * Sets the position itself, so a subclass can call it directly to open zap on a given tab and
     * still get the right toolbar menu; the tab index is passed to the fragment under the
     * defaulttab key.
     */
    protected void onZapMenuClick(int tab){
        mSideMenuPos = 1;
        FragmentManager fragmentManager = getSupportFragmentManager();
        View contentFrame = findViewById(R.id.content_frame);

        invalidateOptionsMenu();
        updateCustomView(getString(R.string.text_zap), R.drawable.ic_ab_zap);

        mHomeView.setVisibility(View.GONE);
        contentFrame.setVisibility(View.VISIBLE);

        ZapFragment fragment = ZapFragment.newInstance();

        Bundle bundle = new Bundle();
        bundle.putInt(Util.getIntentName("defaulttab"), tab);
        fragment.setArguments(bundle);

        fragmentManager.beginTransaction().replace(R.id.content_frame, fragment).commit();
    }

    protected void onEventMenuClick(int tab, Bundle b){
        mSideMenuPos = 2;
        FragmentManager fragmentManager = getSupportFragmentManager();
        View contentFrame = findViewById(R.id.content_frame);

        invalidateOptionsMenu();
        updateCustomView(getString(R.string.text_eventpoll), R.drawable.ic_ab_eventpoll);

        mHomeView.setVisibility(View.GONE);
        contentFrame.setVisibility(View.VISIBLE);

        EventPollFragment fragment = EventPollFragment.newInstance();

        // A caller's bundle is reused and gets defaulttab written into it, so extra arguments
        // reach the fragment together with the tab.
        Bundle bundle = (b == null)?(new Bundle()):b;
        bundle.putInt(Util.getIntentName("defaulttab"), tab);
        fragment.setArguments(bundle);

        fragmentManager.beginTransaction().replace(R.id.content_frame, fragment).commit();
    }

    protected void onEventMenuClick(int tab){
        onEventMenuClick(tab, null);
    }

    /**
     * The application context is used so the toast does not hold a reference to this activity.
     */
    public void showToast(String text, boolean islong){
        Toast.makeText(getApplicationContext(), text, (islong)?Toast.LENGTH_LONG:Toast.LENGTH_SHORT).show();
    }

    public void showToast(String text){
        showToast(text, true);
    }

    /**
     * An empty title skips the title row; a null title would throw on equals. With back true,
     * tapping OK also closes the screen through back().
     */
    public void showDialog(String title, String msg, final boolean back){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        if(!title.equals(""))builder.setTitle(title);
        builder.setMessage(msg).setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
                if(back) back();
            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    public void showInfo(String msg){
        showDialog("", msg, false);
    }

    public void showInfo(String msg, boolean back){
        showDialog("", msg, back);
    }

    public void showError(String msg){
        showDialog(getString(R.string.text_error), msg, false);
    }

    public void showSuccess(String msg){
        showDialog(getString(R.string.text_succcess), msg, false);
    }

    /**
     * The activity finishes only when the confirm listener fires; choosing the other button leaves
     * it open.
     */
    protected void confirmExit(){
        ConfirmDialog confirm = new ConfirmDialog(getActivity(), getString(R.string.text_confirm_exit), "YES", "NO");
        confirm.setListener(new ConfirmDialog.OnOkClickListener() {
            @Override
            public void onClick() {
                finish();
            }
        });

        confirm.show();
    }

    public SQLiteDatabase getDatabase() {
        return mSqLite;
    }

    public SharedPreferences getSharedPreferences(){
        return mSharedPref;
    }

    public BaseActivity getActivity() {
        return this;
    }

    public String getFacebookAppId(){
        return getString(R.string.facebook_app_id);
    }

    public String getIpAddress(){
        WifiManager wifiMan = (WifiManager) getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInf = wifiMan.getConnectionInfo();
        int ipAddress = wifiInf.getIpAddress();
        return String.format("%d.%d.%d.%d",
                (ipAddress & 0xff), (ipAddress >> 8 & 0xff),
                (ipAddress >> 16 & 0xff), (ipAddress >> 24 & 0xff));
    }

    /**
     * Writes the whole profile to "sniff_pref" and mirrors id, app id, token and email into the
     * default preferences; commit writes to disk before returning.
     */
    public void saveUser(User user) {
        SharedPreferences.Editor editor = mSharedPref.edit();
        editor.putString("userid", user.id);
        editor.putString("userappid", user.appId);
        editor.putString("useremail", user.email);
        editor.putString("userfirstname", user.firstName);
        editor.putString("userlastname", user.lastName);
        editor.putString("usergender", user.gender);
        editor.putString("userphoto", user.photo);
        editor.putString("userdob", user.dob);
        editor.putString("userinterests", user.interests);
        editor.putString("usersports", user.sports);
        editor.putString("usertype", user.type);
        editor.putString("usercategory", user.category);
        editor.putString("usertoken", user.token);
        editor.putInt("terms", user.readTerm);
        editor.putInt("privacy", user.readPrivacy);
        editor.putString("logintype", user.loginType);

        editor.commit();

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor prefEditor = sharedPref.edit();
        prefEditor.putString("userid", user.id);
        prefEditor.putString("userappid", user.appId);
        prefEditor.putString("usertoken", user.token);
        prefEditor.putString("useremail", user.email);
        prefEditor.commit();
    }

    /**
     * Updates only the two profile lists and leaves the rest of the stored user untouched.
     */
    public void saveProfile(String interests, String sports) {
        SharedPreferences.Editor editor = mSharedPref.edit();
        editor.putString("userinterests", interests);
        editor.putString("usersports", sports);
        editor.commit();
    }

    public void enableNotif(boolean enable){
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor prefEditor = sharedPref.edit();
        prefEditor.putBoolean("user_notif", enable);
        prefEditor.commit();
    }

    public boolean isNotifEnabled() {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        // Notifications count as on until enableNotif(false) is stored in the default preferences.
        return sharedPref.getBoolean("user_notif", true);
    }

    public void enableTutorial(boolean enable){
        SharedPreferences.Editor editor = mSharedPref.edit();
        editor.putBoolean("showtutorial", enable);
        editor.commit();
    }

    public boolean showTutorial() {
        // The tutorial shows until enableTutorial(false) is stored.
        return mSharedPref.getBoolean("showtutorial", true);
    }

    public void flushUser() {
        // A Facebook session is ended only when the stored user type is "fb"; the SDK is
        // initialized first so LoginManager can be used.
        if(mSharedPref.getString("usertype", "").equals("fb")) {
            FacebookSdk.sdkInitialize(getApplicationContext());
            LoginManager.getInstance().logOut();
        }

        // Every key saveUser writes is blanked, and blanking usertoken is what makes isLoggedIn
        // report false.
        SharedPreferences.Editor editor = mSharedPref.edit();
        editor.putString("userid", "");
        editor.putString("userappid", "");
        editor.putString("useremail", "");
        editor.putString("userfirstname", "");
        editor.putString("userlastname", "");
        editor.putString("usergender", "");
        editor.putString("userphoto", "");
        editor.putString("userdob", "");
        editor.putString("usersports", "");
        editor.putString("userinterests", "");
        editor.putString("usertype", "");
        editor.putString("usercategory", "");
        editor.putString("usertoken", "");
        editor.putString("logintype", "");
        editor.putBoolean("user_notif", false);
        editor.putInt("terms", 0);
        editor.putInt("privacy", 0);
        editor.commit();

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor prefEditor = sharedPref.edit();
        prefEditor.putString("userid", "");
        prefEditor.putString("userappid", "");
        prefEditor.putString("usertoken", "");
        prefEditor.putString("useremail", "");
        prefEditor.commit();
    }

    /**
     * The server logout runs in the background, while the splash screen opens at once with
     * CLEAR_TOP and this activity finishes; local user data is wiped only when the task completes.
     */
    public void logout() {
        LogoutTask logoutTask = new LogoutTask();
        logoutTask.execute();

        Intent intent = new Intent(getActivity(), SplashScreenActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    /**
     * Tells the user why they are being signed out, then runs the normal logout.
     */
    public void tokenInvalid() {
        showToast(getString(R.string.text_token_invalid));
        logout();
    }

    public String getGCMID() {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        return sharedPref.getString("user_gcmid", "");
    }

    public String getCRMGCMID() {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        return sharedPref.getString("user_crm_gcmid", "");
    }

    /**
     * Reads back the keys saveUser writes; any key never saved comes back as an empty string or 0.
     */
    public User getUserInfo() {
        User user = new User();
        user.id = mSharedPref.getString("userid", "");
        user.appId = mSharedPref.getString("userappid", "");
        user.email = mSharedPref.getString("useremail", "");
        user.firstName = mSharedPref.getString("userfirstname", "");
        user.lastName = mSharedPref.getString("userlastname", "");
        user.gender = mSharedPref.getString("usergender", "");
        user.photo = mSharedPref.getString("userphoto", "");
        user.dob = mSharedPref.getString("userdob", "");
        user.interests = mSharedPref.getString("userinterests", "");
        user.sports = mSharedPref.getString("usersports", "");
        user.type = mSharedPref.getString("usertype", "");
        user.category = mSharedPref.getString("usercategory", "");
        user.token = mSharedPref.getString("usertoken", "");
        user.loginType = mSharedPref.getString("logintype", "");
        user.readTerm = mSharedPref.getInt("terms", 0);
        user.readPrivacy = mSharedPref.getInt("privacy", 0);
        return user;
    }

    /**
     * Signed in means a non-empty token is stored; flushUser's blank token counts as signed out.
     */
    public boolean isLoggedIn() {
        return !TextUtils.isEmpty(mSharedPref.getString("usertoken", ""));
    }

    public String getAppWallpaperId(){
        return mSharedPref.getString("wallpaper", "");
    }

    /**
     * Builds the file name from the saved id, for example id "42" gives Util.getThumbDir() plus
     * "/wallpaper_42.jpg"; with no id saved it returns null without touching the disk.
     */
    public Bitmap getAppWallpaper(){
        String promoId = getAppWallpaperId();
        if(promoId.equals("")) return null;

        String imgId = "wallpaper_" + promoId + ".jpg";
        String imgPath = Util.getThumbDir() + "/" + imgId;

        return ImageUtil.getBitmapFromFile(imgPath);
    }

    public void saveAppWallpaper(String imgId){
        SharedPreferences.Editor editor = mSharedPref.edit();
        editor.putString("wallpaper", imgId);
        editor.commit();
    }

    public void setAppWallpaper(){
        Bitmap bitmap = getAppWallpaper();
        if(bitmap!=null){
            BitmapDrawable background = new BitmapDrawable(getResources(), bitmap);
            // setBackground exists only from Jelly Bean, so older versions use
            // setBackgroundDrawable.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
                findViewById(R.id.appbar).setBackgroundDrawable(background);
            else
                findViewById(R.id.appbar).setBackground(background);
        }
    }

    /**
     * Same wallpaper as setAppWallpaper but applied to the drawer layout, and also shown in the
     * sidebar image view.
     */
    public void setAppMainWallpaper(){
        Bitmap bitmap = getAppWallpaper();
        if(bitmap!=null){
            BitmapDrawable background = new BitmapDrawable(getResources(), bitmap);
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
                findViewById(R.id.drawer_layout).setBackgroundDrawable(background);
            else
                findViewById(R.id.drawer_layout).setBackground(background);

            ((ImageView) findViewById(R.id.bg_sidebar)).setImageBitmap(bitmap);
        }
    }

    /**
     * A null list gives an empty array rather than null; otherwise names keep the list's order.
     */
    public String[] getListAsStringArray(ArrayList<Model> list){
        String[] res;
        if(list==null) {
            res = new String[0];

        } else {
            int size = list.size();
            res = new String[size];
            for(int i=0; i<size; i++) res[i] = list.get(i).name;
        }

        return res;
    }

    /**
     * Copies the sniff.db asset over the app's database file when the stored dbversion is below
     * newVersion: on first run the stored 0 is below 1, so the copy runs, and later runs see 1 and
     * skip it.
     */
    protected void initDatabase() {
        Util.createAppDir();
        String dbName = "/data/data/com.dorretra.android/sniff.db";
        int currVersion = mSharedPref.getInt("dbversion", 0);
        int newVersion = 1;
        try {
            Debug.i("SNIFF", "Current database version is " + String.valueOf(currVersion));
            if (newVersion > currVersion) {
                File f = new File(dbName);
                if (f.exists()) {
                    Debug.i("SNIFF", "Deleting current database sniff.db");
                    f.delete();
                }

                //Copy new database from assets folder to /data/data folder
                InputStream is = getResources().getAssets().open("sniff.db");
                OutputStream os = new FileOutputStream(dbName);

                byte[] buffer = new byte[1024];
                int length;

                Debug.i("SNIFF", "Start copying new database " + dbName + " version " + String.valueOf(newVersion));
                while ((length = is.read(buffer)) > 0) os.write(buffer, 0, length);

                os.flush();
                os.close();
                is.close();

                //Update to the new version
                SharedPreferences.Editor editor = mSharedPref.edit();
                editor.putInt("dbversion", newVersion);
                editor.commit();
            }

        } catch (SecurityException ex) {
            Debug.e("SNIFF", "Failed to delete current database sniff.db", ex);

        } catch (IOException ex) {
            Debug.e("SNIFF", "Failed to copy new database sniff.db version " + String.valueOf(newVersion), ex);
        }
    }

    /**
     * Opens the database now and lets onResume and onPause reopen and close it from then on.
     */
    protected void enableDatabase(){
        mEnableDb = true;
        openDatabase();
    }

    private void openDatabase(){
        if(mIsDbOpen) {
            Debug.i("SNIFF", "Database already open");
        } else {
            String dbName = "/data/data/com.dorretra.android/sniff.db";
            try {
                // The mode bits are zero, so the file opens read-write; NO_LOCALIZED_COLLATORS
                // skips setting up the locale collator.
                mSqLite = SQLiteDatabase.openDatabase(dbName, null, SQLiteDatabase.NO_LOCALIZED_COLLATORS);
                mIsDbOpen = mSqLite.isOpen();
                Debug.i("SNIFF", "Database open");
            } catch (SQLiteException e) {
                // On failure mIsDbOpen stays false, so the next onResume tries again.
                Debug.e("SNIFF", "Can not open database " + dbName, e);
            }
        }
    }

    private void closeDatabase(){
        if(mIsDbOpen) {
            mSqLite.close();
            mIsDbOpen = false;
            Debug.i("SNIFF", "Database closed");
        }
    }

    public boolean isConnected() {
        boolean connected =  false;
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        // A network that is still connecting also counts as connected.
        if ((activeNetwork != null) && activeNetwork.isConnectedOrConnecting()) connected = true;
        return connected;
    }

    // Logout task - perform logout in a separate thread
    public class LogoutTask extends AsyncTask<URL, Integer, Long> {

        //Initialize the UI before running the background process - called on the UI thread
        @Override
        protected void onPreExecute() {

        }

        //Perform the actual background processing here.  Results are then sent to onPostExecute - called on the secondary thread
        @Override
        protected Long doInBackground(URL... url) {
            // Returns 1 when the server call finishes and 0 when it throws; onPostExecute ignores
            // the value.
            long result = 0;
            try {
                UserConnection connection = new UserConnection();
                User userInfo = getUserInfo();
                connection.logout(userInfo.id, userInfo.appId, userInfo.token);

                result = 1;
            } catch (Exception e) {
                e.printStackTrace();
            }
            return result;

        }

        //Perform a periodic task to update a progress indicator - called on the UI thread
        @Override
        protected void onProgressUpdate(Integer... progress) {

        }

        //Called when the background process is complete and the results are fed back into the UI - called on the UI thread
        @Override
        protected void onPostExecute(Long result) {
            // Local user data is cleared whether or not the server logout succeeded.
            flushUser();
        }

        //Called when the background process is cancelled - called on the UI thread
        @Override
        protected void onCancelled() {
        }
    }
}
