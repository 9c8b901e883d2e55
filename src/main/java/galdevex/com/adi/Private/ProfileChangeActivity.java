package galdevex.com.adi.Private;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.makeramen.roundedimageview.RoundedImageView;
import com.yalantis.ucrop.UCrop;

import hani.momanii.supernova_emoji_library.Helper.EmojiconEditText;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.text.DateFormatSymbols;
import java.util.Calendar;
import java.util.Locale;

import galdevex.com.adi.Private.dialogs.CalendarDialog;
import galdevex.com.adi.Private.dialogs.WaitDialog;
import galdevex.com.chat.ObjData;
import galdevex.com.chat.R;

import org.jivesoftware.smack.AbstractXMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smackx.vcardtemp.VCardManager;
import org.jivesoftware.smackx.vcardtemp.packet.VCard;

/**
 * Edits the signed-in user's own vCard: the fields MyProfileActivity, ProfileActivity and
 * TabActivity read (user_nick, user_status, my_email, user_gender, user_dob_date /
 * user_dob_month (zero-based) / user_dob_year, user_city, user_state, user_country) and the
 * avatar. Opened from TabActivity's menu without extras.
 */
public class ProfileChangeActivity extends AppCompatActivity implements View.OnClickListener {

    ObjData objData;
    AbstractXMPPConnection connection;
    Toolbar toolbar;
    RoundedImageView avatarView;
    EmojiconEditText nickInput, statusInput, emailInput, cityInput, stateInput, countryInput;
    RadioGroup genderGroup;
    RadioButton maleButton, femaleButton;
    TextView dobView;
    Button saveButton;
    WaitDialog waitDialog;

    /**
     * The card loaded at start, so fields this screen does not edit are saved back unchanged.
     */
    VCard vCard;
    /**
     * New avatar bytes from the crop, null while the avatar is unchanged.
     */
    byte[] avatarBytes;
    /**
     * Date of birth with a zero-based month, -1 while none is set.
     */
    int dobYear = -1, dobMonth = -1, dobDay = -1;
    private int pickImageRequest = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile_change);
        try {
            objData = (ObjData) getApplicationContext();
            connection = objData.getXmppConnection();
            initViews();
            loadProfile();
        } catch (Exception ex) {
            System.err.println(ProfileChangeActivity.class.getName() + "@" +
                    new Throwable().getStackTrace()[0].getLineNumber() + "#Ex: " + ex);
        }
    }

    private void initViews() {
        try {
            toolbar = findViewById(R.id.change_toolbar);
            avatarView = findViewById(R.id.change_avatar);
            avatarView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            avatarView.setOval(true);
            nickInput = findViewById(R.id.change_nick);
            statusInput = findViewById(R.id.change_status);
            emailInput = findViewById(R.id.change_email);
            genderGroup = findViewById(R.id.change_gender);
            maleButton = findViewById(R.id.change_male);
            femaleButton = findViewById(R.id.change_female);
            dobView = findViewById(R.id.change_dob);
            cityInput = findViewById(R.id.change_city);
            stateInput = findViewById(R.id.change_state);
            countryInput = findViewById(R.id.change_country);
            saveButton = findViewById(R.id.change_save);

            avatarView.setOnClickListener(this);
            dobView.setOnClickListener(this);
            saveButton.setOnClickListener(this);

            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        } catch (Exception ex) {
            System.err.println(ProfileChangeActivity.class.getName() + "@" +
                    new Throwable().getStackTrace()[0].getLineNumber() + "#Ex: " + ex);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        if (menuItem.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(menuItem);
    }

    /**
     * Loads the own vCard on a worker thread and fills the form on the UI thread.
     */
    private void loadProfile() {
        waitDialog = new WaitDialog(this, "Loading profile...");
        waitDialog.show();
        new Thread(new Runnable() {
            public void run() {
                try {
                    final VCard card = loadOwnCard(VCardManager.getInstanceFor(connection));
                    Bitmap bitmap = null;
                    if (card.getAvatar() != null) {
                        bitmap = BitmapFactory.decodeByteArray(card.getAvatar(), 0, card.getAvatar().length);
                    }
                    final Bitmap avatar = bitmap;
                    runOnUiThread(new Runnable() {
                        public void run() {
                            try {
                                vCard = card;
                                showCard(card, avatar);
                                waitDialog.dismiss();
                            } catch (Exception ex) {
                                System.err.println(ProfileChangeActivity.class.getName() + "@" +
                                        new Throwable().getStackTrace()[0].getLineNumber() + "#Ex: " + ex);
                            }
                        }
                    });
                } catch (Exception ex) {
                    System.err.println(ProfileChangeActivity.class.getName() + "@" +
                            new Throwable().getStackTrace()[0].getLineNumber() + "#Ex: " + ex);
                    runOnUiThread(new Runnable() {
                        public void run() {
                            waitDialog.dismiss();
                            Toast.makeText(ProfileChangeActivity.this, "Can't load profile, Something is not right",
                                    Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * An account that never stored a vCard gets an error reply; it starts from an empty card.
     */
    private static VCard loadOwnCard(VCardManager manager) throws Exception {
        try {
            return manager.loadVCard();
        } catch (XMPPException.XMPPErrorException ex) {
            return new VCard();
        }
    }

    private void showCard(VCard card, Bitmap avatar) {
        if (avatar != null) {
            avatarView.setImageBitmap(avatar);
        }
        setText(nickInput, card.getField("user_nick"));
        setText(statusInput, card.getField("user_status"));
        setText(emailInput, card.getField("my_email"));
        setText(cityInput, card.getField("user_city"));
        setText(stateInput, card.getField("user_state"));
        setText(countryInput, card.getField("user_country"));

        String gender = card.getField("user_gender");
        if (gender != null) {
            if (gender.toLowerCase().equals("male")) {
                maleButton.setChecked(true);
            } else if (gender.toLowerCase().equals("female")) {
                femaleButton.setChecked(true);
            }
        }

        // As on the profile screens, the date counts only when all three parts are present.
        try {
            if (card.getField("user_dob_date") != null && card.getField("user_dob_month") != null
                    && card.getField("user_dob_year") != null) {
                int day = Integer.parseInt(card.getField("user_dob_date"));
                int month = Integer.parseInt(card.getField("user_dob_month"));
                int year = Integer.parseInt(card.getField("user_dob_year"));
                dobDay = day;
                dobMonth = month;
                dobYear = year;
                showBirthDate();
            }
        } catch (Exception ex) {
            System.err.println(ProfileChangeActivity.class.getName() + "@" +
                    new Throwable().getStackTrace()[0].getLineNumber() + "#Ex: " + ex);
        }
    }

    private void setText(EmojiconEditText input, String value) {
        if (value != null) {
            input.setText(value);
        }
    }

    /**
     * Same text as the profile screens, e.g. "5 January, 1990".
     */
    private void showBirthDate() {
        if (dobMonth >= 0 && dobMonth < 12) {
            String monthName = new DateFormatSymbols(Locale.ENGLISH).getMonths()[dobMonth];
            dobView.setText(dobDay + " " + monthName + ", " + dobYear);
        }
    }

    @Override
    public void onClick(View view) {
        try {
            int id = view.getId();
            if (id == R.id.change_avatar) {
                pickImage();
            } else if (id == R.id.change_dob) {
                showCalendar();
            } else if (id == R.id.change_save) {
                saveProfile();
            }
        } catch (Exception ex) {
            System.err.println(ProfileChangeActivity.class.getName() + "@" +
                    new Throwable().getStackTrace()[0].getLineNumber() + "#Ex: " + ex);
        }
    }

    /**
     * Starts on the stored date, or today. CalendarDialog wires only its cancel button, so the OK
     * button is wired here and takes the last picked date.
     */
    private void showCalendar() {
        Calendar today = Calendar.getInstance();
        int year = dobYear >= 0 ? dobYear : today.get(Calendar.YEAR);
        int month = dobMonth >= 0 ? dobMonth : today.get(Calendar.MONTH);
        int day = dobDay >= 0 ? dobDay : today.get(Calendar.DAY_OF_MONTH);
        final CalendarDialog dialog = new CalendarDialog(this, year, month, day);
        dialog.getContentView().findViewById(R.id.calender_ok_btn).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dobYear = dialog.getYear();
                dobMonth = dialog.getMonth();
                dobDay = dialog.getDay();
                showBirthDate();
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * ACTION_GET_CONTENT needs no storage permission from Android 10 on; older systems are asked
     * for read access first.
     */
    private void pickImage() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                || ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.READ_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED) {
            openImagePicker();
        } else {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 200);
        }
    }

    private void openImagePicker() {
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(Intent.createChooser(intent, "Select Picture"), pickImageRequest);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 200 && grantResults.length > 0) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                openImagePicker();
            } else {
                Toast.makeText(this, "Permission denied", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * The picked image is cropped square to at most 256 pixels; the crop's bytes become the new
     * avatar, saved with the rest of the form.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        try {
            if (requestCode == pickImageRequest && resultCode == RESULT_OK && data != null && data.getData() != null) {
                UCrop.of(data.getData(), Uri.fromFile(new File(getCacheDir(), "avatar.jpg")))
                        .withAspectRatio(1, 1)
                        .withMaxResultSize(256, 256)
                        .start(this);
            } else if (requestCode == UCrop.REQUEST_CROP) {
                if (resultCode == RESULT_OK) {
                    Uri resultUri = UCrop.getOutput(data);
                    byte[] bytes = readBytes(resultUri);
                    Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                    if (bitmap != null) {
                        avatarBytes = bytes;
                        avatarView.setImageBitmap(bitmap);
                    }
                } else if (resultCode == UCrop.RESULT_ERROR) {
                    Toast.makeText(this, "Can't crop image", Toast.LENGTH_SHORT).show();
                }
            }
        } catch (Exception ex) {
            System.err.println(ProfileChangeActivity.class.getName() + "@" +
                    new Throwable().getStackTrace()[0].getLineNumber() + "#Ex: " + ex);
            Toast.makeText(this, "Can't load image", Toast.LENGTH_SHORT).show();
        }
    }

    private byte[] readBytes(Uri uri) throws Exception {
        InputStream in = getContentResolver().openInputStream(uri);
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }

    /**
     * An empty text field removes that field from the card.
     */
    private static String valueOf(EmojiconEditText input) {
        String value = input.getText().toString().trim();
        return value.isEmpty() ? null : value;
    }

    /**
     * Writes the form into the card and saves it on a worker thread, as XmppLoginTask writes
     * user_nick and my_email.
     */
    private void saveProfile() {
        final String nick = valueOf(nickInput);
        final String status = valueOf(statusInput);
        final String email = valueOf(emailInput);
        final String city = valueOf(cityInput);
        final String state = valueOf(stateInput);
        final String country = valueOf(countryInput);
        final String gender = maleButton.isChecked() ? "male" : femaleButton.isChecked() ? "female" : null;
        final int year = dobYear, month = dobMonth, day = dobDay;
        final byte[] avatar = avatarBytes;

        waitDialog = new WaitDialog(this, "Saving profile...");
        waitDialog.show();
        new Thread(new Runnable() {
            public void run() {
                try {
                    VCardManager manager = VCardManager.getInstanceFor(connection);
                    VCard card = vCard != null ? vCard : loadOwnCard(manager);
                    card.setField("user_nick", nick);
                    card.setField("user_status", status);
                    card.setField("my_email", email);
                    card.setField("user_gender", gender);
                    if (year >= 0 && month >= 0 && day >= 0) {
                        card.setField("user_dob_date", String.valueOf(day));
                        card.setField("user_dob_month", String.valueOf(month));
                        card.setField("user_dob_year", String.valueOf(year));
                    }
                    card.setField("user_city", city);
                    card.setField("user_state", state);
                    card.setField("user_country", country);
                    if (avatar != null) {
                        card.setAvatar(avatar);
                    }
                    manager.saveVCard(card);
                    vCard = card;
                    runOnUiThread(new Runnable() {
                        public void run() {
                            waitDialog.dismiss();
                            // The tabs' toolbar shows the saved nick, status and avatar.
                            objData.getTabActivity().loadProfile();
                            Toast.makeText(ProfileChangeActivity.this, "Profile updated successfully",
                                    Toast.LENGTH_SHORT).show();
                            finish();
                        }
                    });
                } catch (Exception ex) {
                    System.err.println(ProfileChangeActivity.class.getName() + "@" +
                            new Throwable().getStackTrace()[0].getLineNumber() + "#Ex: " + ex);
                    runOnUiThread(new Runnable() {
                        public void run() {
                            waitDialog.dismiss();
                            Toast.makeText(ProfileChangeActivity.this, "Can't update profile, Something is not right",
                                    Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        }).start();
    }
}
