/*
 * Shows notifications in two swipeable pages, buddy requests and room invitations, inside a
 * ViewPager whose adapter builds each fragment once and keeps it in this activity's fields. The
 * toolbar title follows the selected page, and the screen opens on the invitations page when the
 * application's invitation list is not empty. The toolbar's up button acts as back.
 */
package galdevex.com.adi.Notifications;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import galdevex.com.chat.ObjData;
import galdevex.com.chat.R;

public class NotificationActivity extends AppCompatActivity {

    ObjData appData;

    RequestNotificationFragment buddyRequestFragment;
    InviteFragment roomInvitationFragment;

    /**
     * Supplies the two pages by position; positions other than 0 and 1 get null from both getItem
     * and getPageTitle.
     */
    public class NotificationPagerAdapter extends FragmentPagerAdapter {

        NotificationPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            // Must match the number of cases in getItem(int) and getPageTitle(int).
            return 2;
        }

        @Override
        public Fragment getItem(int position) {
            switch (position) {
                case 0:
                    // Created lazily and cached in the activity field, so repeated getItem calls
                    // for this position return the same instance.
                    if (buddyRequestFragment == null) {
                        buddyRequestFragment = new RequestNotificationFragment();
                    }
                    return buddyRequestFragment;
                case 1:
                    if (roomInvitationFragment == null) {
                        roomInvitationFragment = new InviteFragment();
                    }
                    return roomInvitationFragment;
            }

            return null;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            switch (position) {
                case 0:
                    return "Buddy Request";
                case 1:
                    return "Room Invitation";
            }
            return null;
        }

    }

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        try {

            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_notification);

            // The application context is cast to ObjData so the pending invitations can be read
            // below.
            appData = (ObjData) getApplicationContext();

            final ViewPager mViewPager = findViewById(R.id.container);

            Toolbar toolbar = findViewById(R.id.toolbar);
            setSupportActionBar(toolbar);

            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            // The title starts with the first page's name because the pager opens on position 0
            // unless invitations exist.
            getSupportActionBar().setTitle("Buddy Request");


            mViewPager.setAdapter(new NotificationPagerAdapter(getSupportFragmentManager()));

            if (appData.getInvitations().size() != 0) {

                // Runs after setAdapter so that page 1 exists, and before the page listener is
                // attached, so the title has to be set by hand on the next line.
                mViewPager.setCurrentItem(1, true);
                getSupportActionBar().setTitle("Room Invitation");
            }

            mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                }

                @Override
                public void onPageSelected(int position) {
                    try {
                        if (position == 0) {
                            getSupportActionBar().setTitle("Buddy Request");
                        } else {
                            // Any position other than 0 is treated as the invitations page.
                            getSupportActionBar().setTitle("Room Invitation");
                        }
                    } catch (Exception ex) {

                        System.err.println(NotificationActivity.class.getName()+"@"+new Throwable().getStackTrace()[0].getLineNumber()+"#Ex: "+ex);
                    }
                }

                @Override
                public void onPageScrollStateChanged(int state) {

                }
            });
        }

        catch (Exception ex) {

            System.err.println(NotificationActivity.class.getName()+"@"+new Throwable().getStackTrace()[0].getLineNumber()+"#Ex: "+ex);
        }
    }

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Up goes back like the system back key; the item is still passed to the superclass
            // afterward.
            onBackPressed();
        }

        return super.onOptionsItemSelected(item);
    }
}
