/*
 * Shows another user's vCard profile, chosen by the "userID" string extra on the launching Intent.
 * onCreate reads the shared connection and that ID, binds the views, then loadProfile fetches the
 * vCard for a bare JID made from the ID on a worker thread. The worker copies the present fields
 * into instance fields and posts one UI runnable that fills the views and dismisses the wait
 * dialog. A nick that is absent falls back to the raw ID. Tapping the toolbar opens AvatarDialog
 * for that ID.
 */
package galdevex.com.adi.Private;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.icu.util.Calendar;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;

import com.google.android.material.appbar.CollapsingToolbarLayout;

import hani.momanii.supernova_emoji_library.Helper.EmojiconTextView;

import galdevex.com.chat.ObjData;
import galdevex.com.chat.R;
import galdevex.com.adi.Private.dialogs.AvatarDialog;
import galdevex.com.adi.Private.dialogs.WaitDialog;

import org.jivesoftware.smack.AbstractXMPPConnection;
import org.jivesoftware.smackx.vcardtemp.VCardManager;
import org.jivesoftware.smackx.vcardtemp.packet.VCard;
import org.jxmpp.jid.impl.JidCreate;

/**
 * Implements OnClickListener so this activity handles clicks on both toolbar views; every click
 * opens the avatar dialog for the shown user.
 */
public class ProfileActivity extends AppCompatActivity implements View.OnClickListener {
    ObjData objData;
    AbstractXMPPConnection connection;
    /**
     * Set on the worker thread only when the vCard holds avatar bytes; while it is null, the UI
     * runnable leaves the toolbar background alone.
     */
    Drawable avatarDrawable;
    CollapsingToolbarLayout toolbarLayout;
    EmojiconTextView statusView, nickView, cityView, stateView, countryView;
    TextView genderView, dobView;
    Toolbar toolbar;
    VCardManager vCardManager;
    VCard vCard;
    /**
     * userId comes from the Intent in onCreate and is used for the vCard JID, for the nick
     * fallback and for the avatar dialog. The other strings stay null until the vCard supplies
     * them.
     */
    String nick, status, gender, city, state, country, dobText, userId, monthName;
    /**
     * Raw date parts from the vCard, with the month zero-based as formatBirthDate expects.
     */
    int dobYear, dobMonth, dobDay;
    /**
     * Shown before the worker starts and dismissed by both UI runnables.
     */
    WaitDialog loadingDialog;
    /**
     * Shows the wait dialog, then runs the blocking vCard request on a new thread so the main
     * thread keeps running while it waits for the server.
     */
    private void loadProfile(){
        try {
            loadingDialog = new WaitDialog(this, "Loading profile...");
            loadingDialog.show();
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Prepares a Looper for this new thread; each load uses a fresh thread, so
                        // this runs once per thread.
                        Looper.prepare();
                        vCardManager = VCardManager.getInstanceFor(connection);
                        // The bare JID is userId, "@", and the fixed domain written in the code.
                        // An ID that makes an invalid JID throws, and the outer catch shows the
                        // failure toast.
                        vCard = vCardManager.loadVCard(JidCreate.
                                entityBareFrom(userId + "@messenger.example"));
                        // Prints the whole fetched vCard as XML to standard output.
                        System.out.println(vCard.toXML().toString());
                        if (vCard.getAvatar() != null) {
                            byte[] imageBytes = vCard.getAvatar();
                            Bitmap bitmap =
                                    BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);
                            // Decodes the avatar bytes into a rounded drawable; unlike the
                            // own-profile screen, no corner radius is set.
                            RoundedBitmapDrawable roundDrawable =
                                    RoundedBitmapDrawableFactory.create(getResources(), bitmap);
                            avatarDrawable = roundDrawable;
                        }
                        // With no stored nick, the userId from the Intent is shown as is.
                        if (vCard.getField("user_nick") != null) {
                            nick = vCard.getField("user_nick");
                        }else {
                            nick = userId;
                        }
                        // A missing field leaves its value unchanged; every field below follows
                        // the same rule.
                        if (vCard.getField("user_status") != null) {
                            status = vCard.getField("user_status");
                        }
                        if (vCard.getField("user_gender") != null){
                            gender = vCard.getField("user_gender");
                        }
                        // The date is shown only when the date, month and year parts are all
                        // present.
                        if (vCard.getField("user_dob_date") != null &&
                                vCard.getField("user_dob_month") != null &&
                                vCard.getField("user_dob_year") != null){
                            // Non-numeric text makes parseInt throw, which skips city, state and
                            // country and shows the failure toast. Month "0" reads as January.
                            dobDay = Integer.parseInt(vCard.getField("user_dob_date"));
                            dobMonth = Integer.parseInt(vCard.getField("user_dob_month"));
                            dobYear = Integer.parseInt(vCard.getField("user_dob_year"));
                            formatBirthDate(dobYear, dobMonth, dobDay);
                        }
                        if (vCard.getField("user_city") != null){
                            city = vCard.getField("user_city");
                        }
                        if (vCard.getField("user_state") != null){
                            state = vCard.getField("user_state");
                        }
                        if (vCard.getField("user_country") != null){
                            country = vCard.getField("user_country");
                        }
                        // The view updates must run on the main thread; they read the fields the
                        // worker has just set.
                        runOnUiThread(new Runnable() {
                            @SuppressLint("SetTextI18n")
                            @Override
                            public void run() {
                                try {
                                    if (avatarDrawable != null) {
                                        // The avatar becomes the background of the collapsing
                                        // toolbar.
                                        toolbarLayout.setBackground(avatarDrawable);
                                    }
                                    if (nick != null) {
                                        nickView.setText(nick);
                                    }
                                    if (status != null) {
                                        statusView.setText(status);
                                    }
                                    if (gender != null) {
                                        // Matching ignores case; values other than male or female
                                        // leave the gender view unchanged.
                                        if (gender.toLowerCase().equals("male")) {
                                            genderView.setText("Male");
                                        }else if (gender.toLowerCase().equals("female")) {
                                            genderView.setText("Female");
                                        }
                                    }
                                    if (dobText != null) {
                                        dobView.setText(dobText);
                                    }
                                    if (city != null) {
                                        cityView.setText(city);
                                    }
                                    if (state != null) {
                                        stateView.setText(state);
                                    }
                                    if (country != null) {
                                        countryView.setText(country);
                                    }
                                    // Runs after all views are filled. If a setText throws, the
                                    // catch logs it and the dialog stays on screen.
                                    loadingDialog.dismiss();
                                    Toast.makeText(ProfileActivity.this, "Profile loaded successfully",
                                            Toast.LENGTH_SHORT).show();
                                }catch (Exception ex) {
                                    // Logs the class name, the line of the Throwable created here,
                                    // and the exception.
                                    System.err.println(ProfileActivity.class.getName() + "@" +
                                            new Throwable().getStackTrace()[0].getLineNumber() +
                                            "#Ex: " + ex);
                                }
                            }
                        });
                    }catch (Exception ex) {
                        // Catches any failure in the request or the parsing on the worker thread,
                        // then posts the failure toast and the dismissal to the UI thread.
                        System.err.println(ProfileActivity.class.getName() + "@" +
                                new Throwable().getStackTrace()[0].getLineNumber() +
                                "#Ex: " + ex);
                        try {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        Toast.makeText(ProfileActivity.this, "Can't load profile, Something is not right",
                                                Toast.LENGTH_SHORT).show();
                                        loadingDialog.dismiss();
                                    }catch (Exception e) {
                                        System.err.println(ProfileActivity.class.getName() + "@" +
                                                new Throwable().getStackTrace()[0].getLineNumber() +
                                                "#Ex: " + e);
                                    }
                                }
                            });
                        }catch (Exception err) {
                            System.err.println(ProfileActivity.class.getName() + "@" +
                                    new Throwable().getStackTrace()[0].getLineNumber() +
                                    "#Ex: " + err);
                        }
                    }
                }
            }).start();
        }catch (Exception ex) {
            // Handles failures raised before the thread starts; these run on the calling thread.
            System.err.println(ProfileActivity.class.getName() + "@" +
                    new Throwable().getStackTrace()[0].getLineNumber() +
                    "#Ex: " + ex);
            Toast.makeText(this, "Can't load profile, Something is not right", Toast.LENGTH_SHORT).show();
            loadingDialog.dismiss();
        }
    }
    /**
     * Binds the layout's views and sets up the collapsing toolbar. Each field type must match the view
     * type in activity_profile, or binding stops at that view. No title is set from a JID on this
     * screen.
     */
    private void initViews() {
        try {
            toolbarLayout =
                    findViewById(R.id.profile_toolbar_layout);
            toolbar = findViewById(R.id.profile_toolbar);
            statusView = findViewById(R.id.profile_status);
            nickView = findViewById(R.id.profile_nick);
            genderView = findViewById(R.id.profile_gender);
            dobView = findViewById(R.id.profile_dob);
            cityView = findViewById(R.id.profile_city);
            stateView = findViewById(R.id.profile_state);
            countryView = findViewById(R.id.profile_country);
            // Collapses any expanded action view, then installs the toolbar as the support action
            // bar with an up arrow.
            toolbar.collapseActionView();
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            // The scrim colour covers the header once it collapses.
            toolbarLayout.setContentScrimColor(getResources().getColor(R.color.colorAccent));
            toolbarLayout.setCollapsedTitleTextAppearance(R.style.collapsedappbar);
            toolbarLayout.setExpandedTitleTextAppearance(R.style.expandedappbar);
            // Both header views route to onClick, so a tap anywhere on the header opens the
            // dialog.
            toolbar.setOnClickListener(this);
            toolbarLayout.setOnClickListener(this);
        }catch (Exception ex) {
            System.err.println(ProfileActivity.class.getName() + "@" +
                    new Throwable().getStackTrace()[0].getLineNumber() +
                    "#Ex: " + ex);
        }
    }
    /**
     * Uses the collapsing layout's context, so the dialog needs toolbarLayout to be bound. If it
     * is null, the call throws and is only logged.
     */
    private void showUserDialog() {
        try {
            new AvatarDialog(toolbarLayout.getContext(), this, userId).show();
        }catch (Exception ex) {
            System.err.println(ProfileActivity.class.getName() + "@" +
                    new Throwable().getStackTrace()[0].getLineNumber() +
                    "#Ex: " + ex);
        }
    }
    @Override
    public void onClick(View v) {
        showUserDialog();
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_profile);
            objData = (ObjData) getApplicationContext();
            connection = objData.getXmppConnection();
            userId = getIntent().getExtras().getString("userID");
            initViews();
            loadProfile();
        }catch (Exception ex) {
            System.err.println(ProfileActivity.class.getName() + "@" +
                    new Throwable().getStackTrace()[0].getLineNumber() +
                    "#Ex: " + ex);
        }
    }
    @Override
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        if (menuItem.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(menuItem);
    }
    /**
     * Formats the date as "day MonthName, year" with a zero-based month, for example (2001, 0, 9)
     * gives "9 January, 2001". A month outside 0 to 11 leaves monthName at its earlier value.
     */
    private void formatBirthDate(int dobYear, int dobMonth, int dobDay) {
        try {
            Calendar calender = android.icu.util.Calendar.getInstance();
            calender.set(dobYear,dobMonth,dobDay);
            switch (dobMonth+1) {
                case 1: {
                    monthName = "January";
                    break;
                }
                case 2: {
                    monthName = "February";
                    break;
                }
                case 3: {
                    monthName = "March";
                    break;
                }
                case 4: {
                    monthName = "April";
                    break;
                }
                case 5: {
                    monthName = "May";
                    break;
                }
                case 6: {
                    monthName = "June";
                    break;
                }
                case 7: {
                    monthName = "July";
                    break;
                }
                case 8: {
                    monthName = "August";
                    break;
                }
                case 9: {
                    monthName = "September";
                    break;
                }
                case 10: {
                    monthName = "October";
                    break;
                }
                case 11: {
                    monthName = "November";
                    break;
                }
                case 12: {
                    monthName = "December";
                    break;
                }
            }
            // dobText is what the UI runnable shows; day and year are written without padding.
            dobText = dobDay + " " + monthName + ", " + dobYear;
        }catch (Exception ex) {
            System.err.println(ProfileActivity.class.getName() + "@" +
                    new Throwable().getStackTrace()[0].getLineNumber() +
                    "#Ex: " + ex);
        }
    }
}
