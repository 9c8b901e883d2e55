/*
 * Shows the signed-in user's own vCard profile on a screen with a collapsing toolbar. onCreate
 * takes the shared XMPP connection from the application object, binds the views and sets the
 * toolbar title in initViews, then calls loadProfile. loadProfile fetches the vCard on a worker
 * thread, copies each present custom field into instance fields (building dobText through
 * formatBirthDate), and posts one runnable to the UI thread that writes the non-null values into
 * the views. The worker writes those fields before posting, so the UI runnable reads them after
 * they are set. A click on the toolbar or its layout opens AvatarDialog for the current user.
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

/**
 * Implements OnClickListener so this activity is the click handler for both toolbar views
 * registered in initViews; every click goes to showUserDialog, whichever view was tapped.
 */
public class MyProfileActivity extends AppCompatActivity implements View.OnClickListener {
    ObjData objData;
    AbstractXMPPConnection connection;
    /**
     * Built on the worker thread only when the vCard carries avatar bytes; otherwise it stays null
     * and the toolbar keeps the background from its layout.
     */
    Drawable avatarDrawable;
    CollapsingToolbarLayout toolbarLayout;
    EmojiconTextView statusView, emailView, nickView, cityView, stateView, countryView;
    TextView genderView, dobView;
    Toolbar toolbar;
    VCardManager vCardManager;
    VCard vCard;
    /**
     * Each string stays null until the vCard supplies a value, and the UI runnable skips null
     * values, so those views keep their layout text. dobText and monthName are set only by
     * formatBirthDate.
     */
    String nick, status, gender, city, state, country, email, dobText, monthName;
    /**
     * Parsed from the vCard text fields; the month is read as zero-based, because formatBirthDate
     * adds one before choosing a name.
     */
    int dobYear, dobMonth, dobDay;
    /**
     * Created and shown before the worker starts; both the success and failure UI runnables
     * dismiss it.
     */
    WaitDialog loadingDialog;
    /**
     * Shows the wait dialog on the calling thread, then starts a new thread for the vCard request
     * so the main thread is not held while it waits for the server.
     */
    private void loadProfile(){
        try {
            loadingDialog = new WaitDialog(this, "Loading profile...");
            loadingDialog.show();
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Gives this new worker thread a Looper. Each load starts a fresh thread,
                        // so prepare runs once per thread.
                        Looper.prepare();
                        // The no-argument loadVCard fetches the vCard of the account this
                        // connection is logged in as.
                        vCardManager = VCardManager.getInstanceFor(connection);
                        vCard = vCardManager.loadVCard();
                        if (vCard.getAvatar() != null) {
                            // The avatar bytes are decoded into a Bitmap and wrapped in a rounded
                            // drawable built with this activity's resources.
                            byte[] imageBytes = vCard.getAvatar();
                            Bitmap bitmap =
                                    BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);
                            RoundedBitmapDrawable roundDrawable =
                                    RoundedBitmapDrawableFactory.create(getResources(), bitmap);
                            // Rounds the corners with a radius of 10 pixels.
                            roundDrawable.setCornerRadius(10);
                            avatarDrawable = roundDrawable;
                        }
                        // With no stored nick, the local part of the logged-in JID is used; for a
                        // JID abc@host/res the nick becomes abc. If the JID has no local part,
                        // toString on null throws, and the outer catch shows the failure toast.
                        if (vCard.getField("user_nick") != null) {
                            nick = vCard.getField("user_nick");
                        }else {
                            nick = connection.getUser().getLocalpartOrNull().toString();
                        }
                        // A field that is absent leaves its value unchanged, which is null on the
                        // first load; the fields below follow the same rule.
                        if (vCard.getField("user_status") != null) {
                            status = vCard.getField("user_status");
                        }
                        if (vCard.getField("my_email") != null) {
                            email = vCard.getField("my_email");
                        }
                        if (vCard.getField("user_gender") != null){
                            gender = vCard.getField("user_gender");
                        }
                        // All three date parts must be present; if any is missing, dobText stays
                        // null and the date view is left alone.
                        if (vCard.getField("user_dob_date") != null &&
                                vCard.getField("user_dob_month") != null &&
                                vCard.getField("user_dob_year") != null){
                            // A part that is not a number makes parseInt throw, which ends the
                            // load before city, state and country are read and shows the failure
                            // toast. Example: date "5", month "2", year "1990" give the text "5
                            // March, 1990".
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
                        // Views may only be changed on the main thread, so every setText runs in
                        // this posted runnable.
                        runOnUiThread(new Runnable() {
                            @SuppressLint("SetTextI18n")
                            @Override
                            public void run() {
                                try {
                                    if (avatarDrawable != null) {
                                        // The avatar becomes the background of the collapsing
                                        // toolbar rather than filling an image view.
                                        toolbarLayout.setBackground(avatarDrawable);
                                    }
                                    if (nick != null) {
                                        nickView.setText(nick);
                                    }
                                    if (status != null) {
                                        statusView.setText(status);
                                    }
                                    if (email != null){
                                        emailView.setText(email);
                                    }
                                    if (gender != null) {
                                        // Gender is compared in lower case, so "MALE" and "male"
                                        // both show "Male". Any value other than male or female
                                        // leaves the view unchanged.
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
                                    // Reached only after every view is filled. If a setText
                                    // throws, the catch logs it, and the dialog stays shown with
                                    // no success toast.
                                    loadingDialog.dismiss();
                                    Toast.makeText(MyProfileActivity.this,
                                            "Profile loaded successfully", Toast.LENGTH_SHORT).show();
                                }catch (Exception e) {
                                    // Logs the class name, the line number of the Throwable
                                    // created in this statement, and the exception.
                                    System.err.println(MyProfileActivity.class.getName() + "@" +
                                            new Throwable().getStackTrace()[0].getLineNumber() +
                                            "#Ex: " + e);
                                }
                            }
                        });
                    }catch (Exception ex) {
                        // Any failure in the fetch, the decoding or the parsing lands here. The
                        // failure toast and the dismissal are posted to the UI thread, since this
                        // code runs on the worker.
                        System.err.println(MyProfileActivity.class.getName() + "@" +
                                new Throwable().getStackTrace()[0].getLineNumber() +
                                "#Ex: " + ex);
                        try {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        Toast.makeText(MyProfileActivity.this, "Can't load profile, Something is not right",
                                                Toast.LENGTH_SHORT).show();
                                        loadingDialog.dismiss();
                                    }catch (Exception e) {
                                        System.err.println(MyProfileActivity.class.getName() + "@" +
                                                new Throwable().getStackTrace()[0].getLineNumber() +
                                                "#Ex: " + e);
                                    }
                                }
                            });
                        }catch (Exception err) {
                            System.err.println(MyProfileActivity.class.getName() + "@" +
                                    new Throwable().getStackTrace()[0].getLineNumber() +
                                    "#Ex: " + err);
                        }
                    }
                }
            }).start();
        }catch (Exception ex) {
            // Handles failures raised before the thread starts. These happen on the calling
            // thread, so the toast and the dismissal run directly.
            System.err.println(MyProfileActivity.class.getName() + "@" +
                    new Throwable().getStackTrace()[0].getLineNumber() +
                    "#Ex: " + ex);
            Toast.makeText(this, "Can't load profile, Something is not right", Toast.LENGTH_SHORT).show();
            loadingDialog.dismiss();
        }
    }
    /**
     * Binds the layout's views and sets up the collapsing toolbar. Each field type must match the view
     * type in activity_my_profile. Otherwise the exception stops binding at that view, and every
     * view after it stays null.
     */
    private void initViews() {
        try {
            toolbarLayout =
                    findViewById(R.id.profile_toolbar_layout);
            toolbar = findViewById(R.id.profile_toolbar);
            statusView = findViewById(R.id.profile_status);
            emailView = findViewById(R.id.profile_email);
            nickView = findViewById(R.id.profile_nick);
            genderView = findViewById(R.id.profile_gender);
            dobView = findViewById(R.id.profile_dob);
            cityView = findViewById(R.id.profile_city);
            stateView = findViewById(R.id.profile_state);
            countryView = findViewById(R.id.profile_country);
            // Collapses any expanded action view before the toolbar becomes the support action
            // bar.
            toolbar.collapseActionView();
            setSupportActionBar(toolbar);
            // Shows the up arrow; onOptionsItemSelected turns its android.R.id.home click into a
            // back press.
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            // The scrim colour covers the toolbar once it collapses, which is the state where the
            // avatar background is hidden.
            toolbarLayout.setContentScrimColor(getResources().getColor(R.color.colorAccent));
            toolbarLayout.setCollapsedTitleTextAppearance(R.style.collapsedappbar);
            toolbarLayout.setExpandedTitleTextAppearance(R.style.expandedappbar);
            // The title is the local part of the logged-in JID, set before the profile loads, so
            // it does not depend on the nick field.
            toolbarLayout.setTitle(connection.getUser().getLocalpart().toString());
            // Both the toolbar and its layout are registered, so a tap anywhere in the header
            // opens the avatar dialog.
            toolbar.setOnClickListener(this);
            toolbarLayout.setOnClickListener(this);
        }catch (Exception ex) {
            System.err.println(MyProfileActivity.class.getName() + "@" +
                    new Throwable().getStackTrace()[0].getLineNumber() +
                    "#Ex: " + ex);
        }
    }
    /**
     * Opens AvatarDialog, passing this activity as both the first and the second argument and the
     * local part of the logged-in JID as the third.
     */
    private void showUserDialog() {
        try {
            new AvatarDialog(this, this, connection.getUser().getLocalpart().toString()).show();
        }catch (Exception ex) {
            System.err.println(MyProfileActivity.class.getName() + "@" +
                    new Throwable().getStackTrace()[0].getLineNumber() +
                    "#Ex: " + ex);
        }
    }
    @Override
    public void onClick(View v) {
        showUserDialog();
    }
    @Override
    @TargetApi(android.os.Build.VERSION_CODES.JELLY_BEAN)
    protected void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_my_profile);
            objData = (ObjData) getApplicationContext();
            connection = objData.getXmppConnection();
            initViews();
            loadProfile();
        }catch (Exception ex) {
            System.err.println(MyProfileActivity.class.getName() + "@" +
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
     * Builds dobText as "day MonthName, year", taking dobMonth as zero-based: 0 gives January and
     * 11 gives December. A month outside 0 to 11 matches no case, so monthName keeps its earlier
     * value, which is null on the first call.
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
            // Day and year are not padded; (1990, 11, 25) gives "25 December, 1990".
            dobText = dobDay + " " + monthName + ", " + dobYear;
        }catch (Exception ex) {
            System.err.println(MyProfileActivity.class.getName() + "@" +
                    new Throwable().getStackTrace()[0].getLineNumber() +
                    "#Ex: " + ex);
        }
    }
}
