/*
 * Shows a room's admin list. onCreateView reads the connection and room arguments, binds views and
 * starts a worker thread that asks the multi-user chat manager for the room's admins. Each admin
 * becomes an AffiliateItem named by its JID local part, or "You" for the signed-in user. A second
 * thread then loads each vCard for avatar and status and pushes the same list to the adapter
 * again. Typing in the search field filters the adapter, and tapping any admin other than yourself
 * opens the affiliation options screen.
 */
package galdevex.com.adi.affiliation.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;
import androidx.fragment.app.Fragment;

import hani.momanii.supernova_emoji_library.Helper.EmojiconEditText;

import java.util.ArrayList;
import java.util.List;

import galdevex.com.chat.ObjData;
import galdevex.com.adi.Public.Activities.AffiliationOptionActivity;
import galdevex.com.chat.R;
import galdevex.com.adi.affiliation.model.AffiliateItem;
import galdevex.com.adi.ui.adapter.AdminAdapter;

import org.jivesoftware.smack.AbstractXMPPConnection;
import org.jivesoftware.smackx.muc.Affiliate;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.muc.MultiUserChatManager;
import org.jivesoftware.smackx.vcardtemp.VCardManager;
import org.jivesoftware.smackx.vcardtemp.packet.VCard;
import org.jxmpp.jid.impl.JidCreate;

public class AdminsFragment extends Fragment implements AdapterView.OnItemClickListener,
                                                  TextWatcher
{
    /**
     * Created in startLoading before any worker starts; filtering, clicks and both list updates go
     * through it.
     */
    AdminAdapter                             adapter   ;
    AbstractXMPPConnection connection;
    ObjData appData;
    Activity activity;
    MultiUserChat chat ;

    ListView  listView  ;
    TextView  totalText ;
    ProgressBar progressBar;
    EmojiconEditText searchField;
    View rootView       ;
    /**
     * Bare room name; loadAdmins appends the conference domain to build the room JID.
     */
    String roomName     ;
    /**
     * The caller's own affiliation from the "aff" argument, passed unchanged to the options
     * screen.
     */
    String myAffiliation;



    /**
     * Needs rootView to be inflated already. The total text starts empty until a count arrives; if
     * a view is missing, the exception is logged and the listeners after it are not registered.
     */
    private void bindViews() {
        try {
            progressBar = rootView.findViewById(R.id.list_admin_pb);
            totalText = rootView.findViewById(R.id.total_admin);
            listView = rootView.findViewById(R.id.list_admin);
            searchField = rootView.findViewById(R.id.admin_search);

            listView.setOnItemClickListener(this);
            searchField.addTextChangedListener(this);
            totalText.setText("");
        } catch (Exception e) {
            System.err.println(AdminsFragment.class.getName() + "@" + new Throwable()
                    .getStackTrace()[0].getLineNumber() + "#Ex: " + e);
        }
    }

    /**
     * Runs on the worker thread from startLoading, because getAdmins waits on a network reply. On
     * any exception it returns the items built so far, possibly none, and shows the error text
     * instead of a count.
     */
    private ArrayList<AffiliateItem> loadAdmins ()
    {
        ArrayList<AffiliateItem> admins
                = new ArrayList<>();

        try
        {
            MultiUserChatManager manager = MultiUserChatManager.
                    getInstanceFor ( connection );

            chat = manager.getMultiUserChat
                    (JidCreate.entityBareFrom ( roomName + "@conference.messenger.example" ));

            List<Affiliate> adminList = chat.getAdmins();

            for ( Affiliate affiliate : adminList )
            {

                AffiliateItem entry = new AffiliateItem();

                // Compares local parts only, so the signed-in user is matched whatever the domain
                // or resource. For a JID with no local part, getLocalpartOrNull returns null,
                // equals then throws, and the loop ends in the catch.
                if ( affiliate.getJid().getLocalpartOrNull().equals ( connection.getUser().
                        getLocalpart()))
                {
                    // The literal "You" is the marker that loadAvatars and onItemClick test for,
                    // ignoring case.
                    entry.setName ( "You" );
                }
                else
                {
                    entry.setName( affiliate.getJid().getLocalpartOrNull().toString() );
                }

                // Keeps status non-null until loadAvatars replaces it from the vCard.
                entry.setStatus ( "" );
                admins.add ( entry );
            }

            // Load Avatars and other stuff in a separate thread
            loadAvatars ( admins );
            // The count is shown only when the list was read, so it never replaces the error text.
            showAdminCount ( admins.size() );

        }
        catch ( Exception e )
        {
            System.err.println ( AdminsFragment.class.getName() + "@" + new Throwable()
                    .getStackTrace()[0].getLineNumber() + "#Ex: " + e );
            // -1 is the value showAdminCount turns into the error text.
            showAdminCount( -1 );
        }

        return admins;
    }

    /**
     * Starts its own thread and returns at once. That thread loads one vCard per admin in list
     * order, sets avatar and status on the shared items, then posts the whole list to the adapter
     * on the UI thread. An exception at any admin stops the loop and skips that final update.
     */
    private void loadAvatars ( final ArrayList<AffiliateItem> admins )
    {
        try
        {
            new Thread ( () ->
            {
                try
                {
                    // Each worker thread calls Looper.prepare exactly once; a second call on the
                    // same thread would throw.
                    Looper.prepare();

                    for ( int i = 0; i < admins.size(); ++i )
                    {

                        // The "You" row loads the signed-in user's own vCard with no JID; every
                        // other row is looked up by name.
                        if ( admins.get ( i ).getName().toLowerCase().equals
                                ( "you" ) )
                        {
                            // Load Vcard
                            VCard vCard = VCardManager.
                                    getInstanceFor ( connection ).loadVCard();

                            if ( vCard.getAvatar() != null )
                            {
                                byte[] byteArray = vCard.getAvatar();
                                Bitmap bitmap = BitmapFactory.
                                        decodeByteArray ( byteArray, 0,
                                                byteArray.length );
                                // Uses the fragment's resources for density; if the fragment is
                                // detached by then, getResources throws and the catch below logs
                                // it.
                                RoundedBitmapDrawable roundedDrawable =
                                        RoundedBitmapDrawableFactory.create
                                                ( AdminsFragment.
                                                        this.getResources(),
                                                        bitmap );
                                admins.get ( i ).setAvatar ( roundedDrawable );
                            }

                            // Status is copied only when the vCard has a "user_status" field;
                            // otherwise the empty string from loadAdmins stays.
                            if(vCard.getField("user_status") != null)
                            {
                                admins.get(i).setStatus(vCard.getField
                                        ("user_status"));
                            }
                        }
                        else
                        {
                            // The name is the JID local part stored by loadAdmins, rebuilt into a
                            // bare JID on the user domain.
                            VCard vCard = VCardManager.getInstanceFor
                                    ( connection ).
                                    loadVCard ( JidCreate.entityBareFrom (
                                            admins.get ( i ).getName() + "@messenger.example" ));

                            if ( vCard.getAvatar() != null )
                            {
                                byte[] byteArray = vCard.getAvatar();
                                Bitmap bitmap = BitmapFactory.
                                        decodeByteArray ( byteArray, 0,
                                                byteArray.length );
                                RoundedBitmapDrawable roundedDrawable =
                                        RoundedBitmapDrawableFactory.create
                                                ( AdminsFragment.
                                                        this.getResources(),
                                                        bitmap );
                                admins.get ( i ).setAvatar ( roundedDrawable );
                            }

                            if(vCard.getField("user_status") != null)
                            {
                                admins.get(i).setStatus(vCard.getField
                                        ("user_status"));
                            }
                        }
                    }
                    // Second update of the same list: the one from startLoading carries names
                    // only, and this one adds avatars and statuses.
                    activity.runOnUiThread( () -> adapter.updateOccupants ( admins ) );
                }
                catch ( Exception e )
                {
                    System.err.println ( AdminsFragment.class.getName() + "@" + new Throwable()
                            .getStackTrace()[0].getLineNumber() + "#Ex: " + e );
                }
            }).start();
        }
        catch ( Exception e )
        {
            System.err.println ( AdminsFragment.class.getName() + "@" + new Throwable()
                    .getStackTrace()[0].getLineNumber() + "#Ex: " + e );
        }
    }

    /**
     * Can be called from any thread, since it posts to the UI thread. For example, 3 admins show
     * "Total Admin: 3" and -1 shows the error text; in both cases the progress bar is hidden.
     */
    @SuppressLint("SetTextI18n")
    private void showAdminCount ( final int count )
    {
        try
        {
            activity.runOnUiThread( () ->
            {
                try
                {
                    if(count == -1)
                    {
                        totalText.setText("Can't get admin list");
                    }
                    else
                    {
                        totalText.setText("Total Admin: " + count);
                    }

                    progressBar.setVisibility(View.INVISIBLE);

                }
                catch ( Exception e )
                {
                    System.err.println ( AdminsFragment.class.getName() + "@" + new Throwable()
                            .getStackTrace()[0].getLineNumber() + "#Ex: " + e );
                }
            });
        }
        catch ( Exception e )
        {
            System.err.println ( AdminsFragment.class.getName() + "@" + new Throwable()
                    .getStackTrace()[0].getLineNumber() + "#Ex: " + e );
        }
    }

    /**
     * Creates the adapter synchronously so it exists before any worker posts to it, then runs
     * loadAdmins off the UI thread. setAdapter runs only after loadAdmins returns, so the update
     * from loadAvatars can reach the adapter first.
     */
    private void startLoading()
    {
        try
        {
            adapter = new AdminAdapter( activity);
            new Thread ( ()->
            {
                try
                {
                    Looper.prepare();
                    final ArrayList<AffiliateItem> admins = loadAdmins(  );
                    activity.runOnUiThread( () ->
                    {
                        try
                        {
                            listView.setAdapter ( adapter );
                            adapter.updateOccupants ( admins );
                        }
                        catch ( Exception e )
                        {
                            System.err.println ( AdminsFragment.class.getName() + "@" + new Throwable()
                                    .getStackTrace()[0].getLineNumber() + "#Ex: " + e );
                        }
                    });
                }
                catch ( Exception e )
                {
                    System.err.println ( AdminsFragment.class.getName() + "@" + new Throwable()
                            .getStackTrace()[0].getLineNumber() + "#Ex: " + e );
                }
            }).start();
        }
        catch ( Exception e )
        {
            System.err.println ( AdminsFragment.class.getName() + "@" + new Throwable()
                    .getStackTrace()[0].getLineNumber() + "#Ex: " + e );
        }

    }

    /**
     * Inflates first and returns rootView even if setup fails. It needs the "roomname" and "aff"
     * arguments and an application object of type ObjData that holds the XMPP connection; a
     * missing argument bundle throws and skips loading.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.admin_fragment, container, false);
        try {
            activity = getActivity();
            appData = (ObjData) activity.getApplicationContext();
            connection = appData.getXmppConnection();
            roomName = getArguments().getString("roomname");
            myAffiliation = getArguments().getString("aff");

            // bindViews must come before startLoading, because the count and list updates use
            // totalText, progressBar and listView.
            bindViews();
            startLoading();
        } catch (Exception e) {
            System.err.println(AdminsFragment.class.
                    getName() + "@" + new Throwable().getStackTrace()[0].getLineNumber() + "#Ex: "
                            + e);
        }
        return rootView;
    }

    /**
     * Your own row is ignored; any other row opens the options screen with that name, the fixed
     * affiliation "admin", your affiliation and the room name.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        try
        {
            if(!(adapter.getItem(position).getName().toLowerCase().equals("you")))
            {
                Intent intent = new Intent(activity, AffiliationOptionActivity.class);
                intent.putExtra("user", adapter.getItem(position).getName());
                intent.putExtra("user_aff", "admin" );
                intent.putExtra("my_aff", myAffiliation);
                intent.putExtra("roomName", roomName);
                startActivity(intent);
            }
        }
        catch ( Exception e )
        {
            System.err.println ( AdminsFragment.class.getName() + "@" + new Throwable()
                    .getStackTrace()[0].getLineNumber() + "#Ex: " + e );
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Filters on every change. The watcher is registered only after onCreateView has the
        // connection, and startLoading assigns the adapter right after that.
        adapter.getFilter().filter(s);
    }

    @Override
    public void afterTextChanged(Editable s) {

    }
}
