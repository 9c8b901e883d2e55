/*
 * Shows the owners of one chat room, asked over the app's XMPP connection, and lets the user
 * search them and open options for any owner but themselves. onCreateView reads the connection and
 * the room arguments, binds the views, then calls startLoading. That worker thread runs
 * loadOwners, which asks the room for its owners, builds one AffiliateSlot per owner, and starts
 * loadAvatars on a second thread. loadAvatars fills in avatars and statuses on those same objects.
 * Both threads hand the list to the adapter on the UI thread, and the count line is set through
 * showOwnerCount.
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
import galdevex.com.adi.affiliation.model.AffiliateSlot;
import galdevex.com.adi.ui.adapter.OwnerAdapter;

import org.jivesoftware.smack.AbstractXMPPConnection;
import org.jivesoftware.smackx.muc.Affiliate;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.muc.MultiUserChatManager;
import org.jivesoftware.smackx.vcardtemp.VCardManager;
import org.jivesoftware.smackx.vcardtemp.packet.VCard;
import org.jxmpp.jid.impl.JidCreate;

/**
 * Lists the owners of one chat room (the "Owners" tab of RoomDialogFragment). The search field
 * filters the list, and tapping any row except your own opens the affiliation options.
 * Arguments: "roomname" (the room's local part) and "aff" (the viewer's own affiliation).
 */
public class OwnersFragment extends Fragment implements AdapterView.OnItemClickListener,
                                                  TextWatcher
{
    /**
     * Created in startLoading and then used by both worker threads (via runOnUiThread), the search
     * filter and the click handler.
     */
    OwnerAdapter                      adapter   ;
    /**
     * Taken from ObjData in onCreateView; both worker threads use it for the room and vCard
     * requests.
     */
    AbstractXMPPConnection connection;
    ObjData appData;
    Activity activity;
    /**
     * Assigned by loadOwners on the worker thread; nothing else in this class reads it.
     */
    MultiUserChat chat ;

    ListView  listView  ;
    TextView  totalText ;
    ProgressBar progressBar;
    EmojiconEditText searchField;
    View rootView       ;
    String roomName     ;
    String myAffiliation;
    /**
     * Written by loadOwners and read right after by startLoading's worker, on that same thread.
     */
    boolean loadFailed  ;

    /**
     * Must run before startLoading, because the worker's UI posts use these views. If a lookup
     * fails, the exception is printed and the fields bound after it stay null.
     */
    private void bindViews() {
        try {
            progressBar = rootView.findViewById(R.id.list_owner_pb);
            totalText = rootView.findViewById(R.id.total_owner);
            listView = rootView.findViewById(R.id.list_owner);
            searchField = rootView.findViewById(R.id.owner_search);

            listView.setOnItemClickListener(this);
            searchField.addTextChangedListener(this);
            // Blank until showOwnerCount writes the count or the error text.
            totalText.setText("");
        } catch (Exception e) {
            System.err.println(OwnersFragment.class.getName() + "@" + new Throwable()
                    .getStackTrace()[0].getLineNumber() + "#Ex: " + e);
        }
    }

    /**
     * Runs on the worker thread started by startLoading. If the lookup throws, it returns the
     * owners gathered so far, possibly none, and the count line shows the error text.
     */
    private ArrayList<AffiliateSlot> loadOwners ()
    {
        ArrayList<AffiliateSlot> owners = new ArrayList<>();
        // Reset on each call so that an earlier failure does not suppress the count.
        loadFailed = false;

        try
        {
            chat = MultiUserChatManager.getInstanceFor ( connection ).getMultiUserChat
                    (JidCreate.entityBareFrom ( roomName + "@conference.messenger.example" ));

            // A blocking request to the room, which is why loadOwners runs off the UI thread.
            List<Affiliate> ownerList = chat.getOwners();

            for ( Affiliate affiliate : ownerList )
            {
                AffiliateSlot entry = new AffiliateSlot();

                // Your own row is labelled "You"; loadAvatars and onItemClick test that label.
                if ( affiliate.getJid().getLocalpartOrNull().equals ( connection.getUser().
                        getLocalpart()))
                {
                    entry.setName ( "You" );
                }
                else
                {
                    entry.setName( affiliate.getJid().getLocalpartOrNull().toString() );
                }

                // Starts empty; loadAvatars replaces it when the vCard has a user_status field.
                entry.setStatus ( "" );
                owners.add ( entry );
            }

            // Avatars and statuses are loaded on a separate thread
            loadAvatars ( owners );
        }
        catch ( Exception e )
        {
            System.err.println ( OwnersFragment.class.getName() + "@" + new Throwable()
                    .getStackTrace()[0].getLineNumber() + "#Ex: " + e );
            // -1 tells showOwnerCount to show the error text instead of a count.
            loadFailed = true;
            // Also hides the progress bar, through a post to the UI thread.
            showOwnerCount( -1 );
        }

        // If the loop threw partway, the entries added before the exception are still returned and
        // shown.
        return owners;
    }

    /**
     * Fetches vCards on its own thread and updates the entries the adapter already holds, then
     * pushes the list again on the UI thread.
     */
    private void loadAvatars ( final ArrayList<AffiliateSlot> owners )
    {
        try
        {
            // Runs alongside startLoading's own UI post of the same list object, so the contents
            // come out the same whichever of the two posts lands last.
            new Thread ( () ->
            {
                try
                {
                    // Gives this new thread its own Looper, as startLoading's worker also does.
                    Looper.prepare();

                    for ( int i = 0; i < owners.size(); ++i )
                    {
                        VCard vCard;
                        // The own row loads the signed-in account's vCard; other rows by JID.
                        if ( owners.get ( i ).getName().toLowerCase().equals ( "you" ) )
                        {
                            vCard = VCardManager.getInstanceFor ( connection ).loadVCard();
                        }
                        else
                        {
                            vCard = VCardManager.getInstanceFor ( connection ).
                                    loadVCard ( JidCreate.entityBareFrom (
                                            owners.get ( i ).getName() + "@messenger.example" ));
                        }

                        // Without an avatar the slot's avatar is left unset.
                        if ( vCard.getAvatar() != null )
                        {
                            byte[] byteArray = vCard.getAvatar();
                            Bitmap bitmap = BitmapFactory.decodeByteArray ( byteArray, 0,
                                    byteArray.length );
                            RoundedBitmapDrawable roundedDrawable =
                                    RoundedBitmapDrawableFactory.create
                                            ( OwnersFragment.this.getResources(), bitmap );
                            // Changes an object the adapter already holds; the setItems call after
                            // the loop makes the list show it.
                            owners.get ( i ).setAvatar ( roundedDrawable );
                        }

                        if ( vCard.getField ( "user_status" ) != null )
                        {
                            owners.get ( i ).setStatus ( vCard.getField ( "user_status" ) );
                        }
                    }
                    // If any vCard request threw, the loop stopped early and this post never
                    // happens. The rows then keep their empty status and no avatar.
                    activity.runOnUiThread( () -> adapter.setItems ( owners ) );
                }
                catch ( Exception e )
                {
                    System.err.println ( OwnersFragment.class.getName() + "@" + new Throwable()
                            .getStackTrace()[0].getLineNumber() + "#Ex: " + e );
                }
            }).start();
        }
        catch ( Exception e )
        {
            System.err.println ( OwnersFragment.class.getName() + "@" + new Throwable()
                    .getStackTrace()[0].getLineNumber() + "#Ex: " + e );
        }
    }

    /**
     * Callable from any thread. A count of -1 means the list could not be loaded; the progress bar
     * is hidden either way.
     */
    @SuppressLint("SetTextI18n")
    private void showOwnerCount ( final int count )
    {
        try
        {
            // The post lets callers on worker threads update the views safely on the UI thread.
            activity.runOnUiThread( () ->
            {
                try
                {
                    // -1 is the error marker; a real count comes from size() and is never
                    // negative.
                    if(count == -1)
                    {
                        totalText.setText("Can't get owner list");
                    }
                    else
                    {
                        totalText.setText("Total Owner: " + count);
                    }

                    // INVISIBLE keeps the bar's space in the layout.
                    progressBar.setVisibility(View.INVISIBLE);
                }
                catch ( Exception e )
                {
                    System.err.println ( OwnersFragment.class.getName() + "@" + new Throwable()
                            .getStackTrace()[0].getLineNumber() + "#Ex: " + e );
                }
            });
        }
        catch ( Exception e )
        {
            System.err.println ( OwnersFragment.class.getName() + "@" + new Throwable()
                    .getStackTrace()[0].getLineNumber() + "#Ex: " + e );
        }
    }

    /**
     * The adapter is created before the worker starts, so the worker's UI posts and the search
     * filter find it non-null.
     */
    private void startLoading()
    {
        try
        {
            // A fresh adapter on each call; onCreateView is the only caller.
            adapter = new OwnerAdapter( activity );
            new Thread ( ()->
            {
                try
                {
                    Looper.prepare();
                    // The network work of loadOwners, and the start of loadAvatars, happen on this
                    // thread.
                    final ArrayList<AffiliateSlot> owners = loadOwners();
                    // On failure loadOwners has already shown the error text.
                    if ( !loadFailed )
                    {
                        showOwnerCount ( owners.size() );
                    }
                    activity.runOnUiThread( () ->
                    {
                        try
                        {
                            // The adapter is attached only after the first owner list arrives, so
                            // the ListView stays empty until then.
                            listView.setAdapter ( adapter );
                            adapter.setItems ( owners );
                        }
                        catch ( Exception e )
                        {
                            System.err.println ( OwnersFragment.class.getName() + "@" + new Throwable()
                                    .getStackTrace()[0].getLineNumber() + "#Ex: " + e );
                        }
                    });
                }
                catch ( Exception e )
                {
                    System.err.println ( OwnersFragment.class.getName() + "@" + new Throwable()
                            .getStackTrace()[0].getLineNumber() + "#Ex: " + e );
                }
            }).start();
        }
        catch ( Exception e )
        {
            System.err.println ( OwnersFragment.class.getName() + "@" + new Throwable()
                    .getStackTrace()[0].getLineNumber() + "#Ex: " + e );
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.owner_fragment, container, false);
        try {
            // getActivity is non-null while onCreateView runs, because the fragment is attached.
            activity = getActivity();
            // The application context is ObjData, which holds the XMPP connection.
            appData = (ObjData) activity.getApplicationContext();
            connection = appData.getXmppConnection();
            // Missing arguments throw here; the catch then skips bindViews and startLoading, and
            // the bare layout is returned.
            roomName = getArguments().getString("roomname");
            myAffiliation = getArguments().getString("aff");

            // bindViews must come first: the worker started by startLoading posts to the views it
            // binds.
            bindViews();
            startLoading();
        } catch (Exception e) {
            System.err.println(OwnersFragment.class.getName() + "@" + new Throwable()
                    .getStackTrace()[0].getLineNumber() + "#Ex: " + e);
        }
        return rootView;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        try
        {
            // The user's own row gets no options screen.
            if(!(adapter.getItem(position).getName().toLowerCase().equals("you")))
            {
                Intent intent = new Intent(activity, AffiliationOptionActivity.class);
                // The name here is the owner's local part, not a full JID.
                intent.putExtra("user", adapter.getItem(position).getName());
                // Fixed, since this list only shows owners.
                intent.putExtra("user_aff", "owner" );
                // The "aff" argument, passed on unchanged.
                intent.putExtra("my_aff", myAffiliation);
                intent.putExtra("roomName", roomName);
                startActivity(intent);
            }
        }
        catch ( Exception e )
        {
            System.err.println ( OwnersFragment.class.getName() + "@" + new Throwable()
                    .getStackTrace()[0].getLineNumber() + "#Ex: " + e );
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Filters on every keystroke. The adapter is never null here, because bindViews attaches
        // this listener just before startLoading creates it.
        adapter.getFilter().filter(s);
    }

    @Override
    public void afterTextChanged(Editable s) {

    }
}
