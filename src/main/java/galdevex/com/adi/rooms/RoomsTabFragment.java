/*
 * Hosts a four-tab pager of room lists and a floating action menu that opens the room search and
 * room create dialogs. onCreateView inflates the layout, binds the views, wires the click
 * listeners, attaches the pager adapter and then loads the menu animations. The menuOpen flag is
 * shared between toggleFabMenu and every button listener, since each of them toggles the menu. The
 * inner adapter creates at most one fragment per tab and registers it with the application object
 * (ObjData), so the same instances are reachable outside this fragment.
 */
package galdevex.com.adi.rooms;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.tabs.TabLayout;

import galdevex.com.adi.dialogs.RoomCreateDialog;
import galdevex.com.adi.dialogs.RoomSearchDialog;
import galdevex.com.adi.h.callbacks.ActiveRoomsFragment;
import galdevex.com.adi.h.callbacks.RecentRoomsFragment;
import galdevex.com.adi.h.callbacks.RoomListFragment;
import galdevex.com.adi.h.callbacks.TrendingRoomsFragment;
import galdevex.com.chat.ObjData;
import galdevex.com.chat.R;

public class RoomsTabFragment extends Fragment {


    View rootView;
    ViewPager viewPager;

    Activity activity;
    ObjData appData;

    // Animators
    private Animation fabOpenAnim;
    private Animation fabCloseAnim;
    private Animation fabRotateForwardAnim;
    private Animation fabRotateBackwardAnim;

    FloatingActionButton mainFab;
    FloatingActionButton createRoomFab;
    FloatingActionButton searchRoomFab;
    CardView searchCard;
    CardView createCard;

    /**
     * Kept as fields so that getPageTitle and getItem hand out and register the same instance for
     * a position.
     */
    RoomListFragment availableFragment=null;
    ActiveRoomsFragment joinedFragment=null;
    RecentRoomsFragment recentFragment=null;
    TrendingRoomsFragment trendingFragment=null;

    /**
     * Starts false, so the first press of mainFab takes the opening branch of toggleFabMenu.
     */
    boolean menuOpen=false;


    /**
     * Needs bindViews to have run first: with unset buttons, the first setOnClickListener throws
     * and the exception is only printed. Each secondary button calls toggleFabMenu before opening
     * its dialog. Those buttons are clickable only while the menu is open, so that call closes the
     * menu.
     */
    private void setClickListeners() {

        try {

            mainFab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    toggleFabMenu();
                }
            });


            searchRoomFab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    toggleFabMenu();

                    // The search dialog receives both the clicked view's context and the hosting
                    // activity.
                    new RoomSearchDialog(view.getContext(), activity).show();


                }
            });



            createRoomFab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    toggleFabMenu();
                    new RoomCreateDialog(view.getContext()).show();
                }
            });


        } catch (Exception e) {
            System.err.println(RoomsTabFragment.class.getName() + "@" + new Throwable().getStackTrace()[0].getLineNumber() + "#Ex: " + e);
        }


    }

    /**
     * Looks up every menu and pager view under rootView, so rootView must already be inflated.
     */
    private void bindViews( ) {

        try {

            viewPager = rootView.findViewById(R.id.view_pager);
            final TabLayout tabLayout = rootView.findViewById(R.id.room_tab);
            mainFab = rootView.findViewById(R.id.fab);
            createRoomFab = rootView.findViewById(R.id.create_room_fab);
            searchRoomFab = rootView.findViewById(R.id.search_room_fab);
            searchCard = rootView.findViewById(R.id.search_card);
            createCard = rootView.findViewById(R.id.create_card);


        } catch (Exception ex) {
            System.err.println(RoomsTabFragment.class.getName() + "@" + new Throwable().getStackTrace()[0].getLineNumber() + "#Ex: " + ex);
        }


    }



    /**
     * Switches between two states. Opening rotates mainFab forward, plays the open animation on
     * both cards and both buttons, and makes the buttons clickable. Closing mirrors this. The
     * animations are the fields loaded at the end of onCreateView.
     */
    public void toggleFabMenu() {

        try {

            if (menuOpen) {
                mainFab.startAnimation(fabRotateBackwardAnim);
                createCard.startAnimation(fabCloseAnim);
                searchCard.startAnimation(fabCloseAnim);

                createRoomFab.startAnimation(fabCloseAnim);
                searchRoomFab.startAnimation(fabCloseAnim);

                // Clickability follows the menu state, so the buttons take taps only while the
                // menu is shown as open.
                createRoomFab.setClickable(false);
                searchRoomFab.setClickable(false);
                menuOpen = false;
            } else {
                mainFab.startAnimation(fabRotateForwardAnim);
                createCard.startAnimation(fabOpenAnim);
                searchCard.startAnimation(fabOpenAnim);

                createRoomFab.startAnimation(fabOpenAnim);
                searchRoomFab.startAnimation(fabOpenAnim);

                createRoomFab.setClickable(true);
                searchRoomFab.setClickable(true);
                menuOpen = true;
            }

        } catch (Exception ex) {

            System.err.println(RoomsTabFragment.class.getName() + "@" + new Throwable().getStackTrace()[0].getLineNumber() + "#Ex: " + ex);

        }


    }



    @Override
    public View onCreateView(   LayoutInflater inflater,
                                ViewGroup container,
                                Bundle savedInstanceState) {
        try {

            // Inflated with attachToRoot false, because the fragment returns the view and the
            // framework attaches it.
            rootView = inflater.inflate(R.layout.tab2_rooms, container, false);
            activity=getActivity();
            // The application context is cast to ObjData. If it is another type, the
            // ClassCastException is caught, the rest of the setup is skipped, and rootView is
            // still returned.
            appData = (ObjData) activity.getApplicationContext();

            // bindViews must run before setClickListeners and before viewPager is used below,
            // since both read the fields it fills.
            bindViews( );
            setClickListeners( );


            RoomsPagerAdapter pagerAdapter = new RoomsPagerAdapter(getChildFragmentManager());
            viewPager.setAdapter(pagerAdapter);
            // All four pages stay live: each takes the others' calls (loadRooms, removeRoom).
            viewPager.setOffscreenPageLimit(3);
            ((TabLayout) rootView.findViewById(R.id.room_tab)).setupWithViewPager(viewPager);

            // The animations are loaded with the application context. toggleFabMenu uses them only
            // once they are set here.
            fabOpenAnim = AnimationUtils.loadAnimation(getContext().getApplicationContext(), R.anim.fab_open);
            fabCloseAnim = AnimationUtils.loadAnimation(getContext().getApplicationContext(), R.anim.fab_close);
            fabRotateForwardAnim = AnimationUtils.loadAnimation(getContext().getApplicationContext(), R.anim.fab_rotate_forward);
            fabRotateBackwardAnim = AnimationUtils.loadAnimation(getContext().getApplicationContext(), R.anim.fab_rotate_backward);


        } catch (Exception e) {
            System.err.println(RoomsTabFragment.class.getName() + "@" + new Throwable().getStackTrace()[0].getLineNumber() + "#Ex: " + e);
        }
        // The view is returned even after a caught failure. It is null only if the inflation
        // itself failed.
        return rootView;
    }




    // Creates each tab's fragment on first use and hands it to the application object
    public class RoomsPagerAdapter extends FragmentPagerAdapter {

        RoomsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * Besides giving the tab label, this creates and registers the fragment for its position.
         * The TabLayout asks for titles during setupWithViewPager, so it can register fragments
         * before getItem runs. Example: position 1 (Trending) is registered only here.
         */
        @Override
        public CharSequence getPageTitle(int position) {

            switch (position) {
                case 0:
                    if (availableFragment==null)
                        availableFragment=new RoomListFragment();
                    appData.setRoomListFragment(availableFragment);
                    return "Available";
                case 1:
                    if (trendingFragment==null)
                        trendingFragment=new TrendingRoomsFragment();
                    appData.setTrendingRoomsFragment(trendingFragment);
                    return "Trending";
                case 2:
                    if (joinedFragment==null)
                        joinedFragment=new ActiveRoomsFragment();
                    appData.setActiveRoomsFragment(joinedFragment);
                    return "Joined";
                case 3:
                    if (recentFragment==null)
                        recentFragment=new RecentRoomsFragment();
                    appData.setRecentRoomsFragment(recentFragment);
                    return "Recent";
            }

            // Any position outside 0–3 gets no title.
            return null;
        }

        @Override
        public int getCount() {
            // Four pages, matching the cases 0–3. With setOffscreenPageLimit(3), the current page
            // plus three neighbours keeps all four alive.
            return 4;
        }

        /**
         * FragmentPagerAdapter calls this only when the child FragmentManager holds no fragment
         * for the position yet.
         */
        @Override
        public Fragment getItem(int position) {
            // Each position keeps one instance for the life of this fragment. Registering may
            // happen many times with the same fragment.
            switch (position) {
                case 0:
                    if (availableFragment==null)
                        availableFragment=new RoomListFragment();
                    appData.setRoomListFragment(availableFragment);
                    return availableFragment;
                case 1:
                    if (trendingFragment==null)
                        trendingFragment=new TrendingRoomsFragment();
                    // The trending fragment is not registered with appData on this path.
                    // getPageTitle registers it.
                    return trendingFragment;
                case 2:
                    if (joinedFragment==null)
                        joinedFragment=new ActiveRoomsFragment();
                    appData.setActiveRoomsFragment(joinedFragment);
                    return joinedFragment;
                case 3:
                    if (recentFragment==null)
                        recentFragment=new RecentRoomsFragment();
                    appData.setRecentRoomsFragment(recentFragment);
                    return recentFragment;
            }

            // Positions outside 0–3 yield no fragment.
            return null;
        }


}



}
