/*
 * Hosts a tabbed dialog for one chat room, with a set of tabs that depends on the user's
 * affiliation from the "aff" argument. onCreateView reads the room name and affiliation, attaches
 * a RoomPagerAdapter to the ViewPager and links the TabLayout to it. The adapter's getCount and
 * getPageTitle re-read "aff" on every call. getItem gives each tab fragment a Bundle holding the
 * room name and affiliation, or the room settings in the case of the configuration tab.
 */
package galdevex.com.adi.dialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import galdevex.com.chat.ObjData;
import galdevex.com.chat.R;
import galdevex.com.adi.affiliation.ui.AdminsFragment;
import galdevex.com.adi.affiliation.ui.OutcastFragment;
import galdevex.com.adi.affiliation.ui.OccupantFragment;
import galdevex.com.adi.affiliation.ui.OwnersFragment;
import galdevex.com.adi.affiliation.ui.RoomConfigFragment;
import galdevex.com.adi.affiliation.ui.RoomMembersFragment;

import org.jivesoftware.smack.AbstractXMPPConnection;

public class RoomDialogFragment extends androidx.fragment.app.DialogFragment {
    TabLayout tabLayout;
    OccupantFragment occupantsFragment;
    OwnersFragment ownersFragment;
    AdminsFragment adminsFragment;
    RoomMembersFragment membersFragment;
    OutcastFragment outcastsFragment;
    RoomConfigFragment configFragment;
    String roomName, affiliation;
    AbstractXMPPConnection connection;
    ObjData app;
    /**
     * Room settings that getItem copies into the configuration tab's arguments.
     */
    int allowPm;
    boolean moderator, reserveNick, changeNick, memberOnly, locked;
    String roomPassword;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.room_dialog_fragment, container);
        try {
            app = (ObjData) getActivity().getApplicationContext();
            connection = app.getXmppConnection();
            roomName = getArguments().getString("roomname");
            affiliation = getArguments().getString("aff");

            // getChildFragmentManager makes the tab fragments belong to this dialog rather than to
            // the hosting activity.
            RoomPagerAdapter pagerAdapter = new RoomPagerAdapter(getChildFragmentManager());
            ViewPager viewPager = rootView.findViewById(R.id.active_room_view_pager);
            viewPager.setAdapter(pagerAdapter);

            tabLayout = rootView.findViewById(R.id.active_room_tab_bar);

            // Owners and admins get several tabs, so those have to scroll
            if (affiliation.equals("owner") | affiliation.equals("admin")) {
                tabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);
            } else {
                tabLayout.setTabMode(TabLayout.MODE_FIXED);
            }

            tabLayout.setupWithViewPager(viewPager);
        } catch (Exception e) {
            System.err.println(RoomDialogFragment.class.getName() + "@" + new Throwable().getStackTrace()[0].getLineNumber() + "#Ex: " + e);
        }

        return rootView;
    }

    /**
     * An inner class, so it can read the dialog's arguments and fields. Tab positions are fixed as
     * 0 occupants, 1 owners, 2 admins, 3 members, 4 outcasts and 5 configuration, and getCount
     * decides how many of them exist.
     */
    public class RoomPagerAdapter extends FragmentPagerAdapter {

        RoomPagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        @Override
        public int getCount() {
            // Re-reading the argument also refreshes the outer affiliation field, which getItem
            // copies into each tab's Bundle.
            affiliation = getArguments().getString("aff");

            if (affiliation != null)
                switch (affiliation) {
                    case "owner":
                        return 6;
                    case "admin":
                        return 5;
                    default:
                        return 1;
                }
            else
                return 1;
        }

        @Override
        public Fragment getItem(int position) {
            switch (position) {
                case 0:
                    // Tabs 0 to 4 are created once and then reused, but each call still gives them
                    // a fresh arguments Bundle.
                    if (occupantsFragment == null) occupantsFragment = new OccupantFragment();
                    //Setting Bundle Data to Fragment
                    Bundle bundleA = new Bundle();
                    bundleA.putString("roomname", roomName);
                    bundleA.putString("aff", affiliation);
                    occupantsFragment.setArguments(bundleA);

                    return occupantsFragment;
                case 1:
                    if (ownersFragment == null) ownersFragment = new OwnersFragment();
                    //Setting Bundle Data to Fragment
                    Bundle bundleB = new Bundle();
                    bundleB.putString("roomname", roomName);
                    bundleB.putString("aff", affiliation);
                    ownersFragment.setArguments(bundleB);

                    return ownersFragment;
                case 2:
                    if (adminsFragment == null) adminsFragment = new AdminsFragment();
                    //Setting Bundle Data to Fragment
                    Bundle bundleC = new Bundle();
                    bundleC.putString("roomname", roomName);
                    bundleC.putString("aff", affiliation);
                    adminsFragment.setArguments(bundleC);

                    return adminsFragment;
                case 3:
                    if (membersFragment == null) membersFragment = new RoomMembersFragment();
                    //Setting Bundle Data to Fragment
                    Bundle bundleD = new Bundle();
                    bundleD.putString("roomname", roomName);
                    bundleD.putString("aff", affiliation);
                    membersFragment.setArguments(bundleD);

                    return membersFragment;
                case 4:
                    if (outcastsFragment == null) outcastsFragment = new OutcastFragment();
                    //Setting Bundle Data to Fragment
                    Bundle bundleE = new Bundle();
                    bundleE.putString("roomname", roomName);
                    bundleE.putString("aff", affiliation);
                    outcastsFragment.setArguments(bundleE);

                    return outcastsFragment;
                case 5:
                    // Unlike the other tabs, the configuration fragment is built anew on every
                    // call, and it carries the room settings instead of the affiliation.
                    configFragment = new RoomConfigFragment();
                    //Setting Bundle Data to Fragment
                    Bundle bundleF = new Bundle();
                    bundleF.putString("roomname", roomName);
                    bundleF.putInt("allowPm", allowPm);
                    bundleF.putBoolean("reserveNick", reserveNick);
                    bundleF.putBoolean("changeNick", changeNick);
                    bundleF.putBoolean("moderator", moderator);
                    bundleF.putBoolean("memberOnly", memberOnly);
                    bundleF.putBoolean("locked", locked);
                    bundleF.putString("roomPass", roomPassword);
                    configFragment.setArguments(bundleF);

                    return configFragment;
            }

            // Positions outside 0 to 5 yield null.
            return null;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Titles follow the same affiliation rule as getCount; for example, affiliation
            // "admin" at position 3 gives "Members".
            affiliation = getArguments().getString("aff");

            if (affiliation != null)
                switch (affiliation) {
                    case "owner":
                        switch (position) {
                            case 0: return "Occupants";
                            case 1: return "Owners";
                            case 2: return "Admins";
                            case 3: return "Members";
                            case 4: return "Outcasts";
                            case 5: return "Configuration";
                        }
                    // There is no break, so an owner position that the inner switch does not match
                    // falls into the admin and default cases and ends at null.
                    case "admin":
                        switch (position) {
                            case 0: return "Occupants";
                            case 1: return "Owners";
                            case 2: return "Admins";
                            case 3: return "Members";
                            case 4: return "Outcasts";
                        }
                    default:
                        if (position == 0) return "Occupants";
                }

            return null;
        }
    }
}
