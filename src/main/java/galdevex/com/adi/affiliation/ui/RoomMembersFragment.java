/*
 * Lists a chat room's members, lets the user filter them by typing, and opens the affiliation
 * options screen for a tapped member. onCreateView reads the room name and the user's own
 * affiliation from the arguments, binds the views and calls startMemberLoad. That starts a worker
 * thread on which loadMembers fetches the member list from the server, starts a MemberInfoLoader
 * on a further thread to add avatars and statuses, and posts the member count. The list is then
 * set on the adapter on the UI thread, while MemberInfoLoader keeps updating the same entries in
 * place.
 */
package galdevex.com.adi.affiliation.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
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

import androidx.fragment.app.Fragment;

import hani.momanii.supernova_emoji_library.Helper.EmojiconEditText;

import java.util.ArrayList;
import java.util.List;

import galdevex.com.adi.affiliation.model.AffiliateEntry;
import galdevex.com.adi.ui.adapter.MemberAdapter;
import galdevex.com.chat.ObjData;
import galdevex.com.adi.Public.Activities.AffiliationOptionActivity;
import galdevex.com.chat.R;

import org.jivesoftware.smack.AbstractXMPPConnection;
import org.jivesoftware.smackx.muc.Affiliate;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.muc.MultiUserChatManager;
import org.jxmpp.jid.impl.JidCreate;

public class RoomMembersFragment extends Fragment implements AdapterView.OnItemClickListener,TextWatcher{

    //Visual Element
    ListView memberList;
    TextView totalText;
    ProgressBar progressBar;
    EmojiconEditText searchText;
    View rootView;

    //Native Android Element
    Activity activity;

    //Additional XMPP Element
    MultiUserChat chat;
    /**
     * Created in startMemberLoad before the worker thread starts; MemberInfoLoader and the search
     * box use it too.
     */
    MemberAdapter memberAdapter;
    String roomName;
    AbstractXMPPConnection connection;
    ObjData appData;

    //Infrastructure Element
    String affiliation;

    /**
     * Runs on the worker thread and waits for the server's member list. Entry names are JID local
     * parts, and the user's own entry is renamed "You", which MemberInfoLoader and onItemClick
     * check for.
     */
    private ArrayList<AffiliateEntry> loadMembers()
    {
        ArrayList<AffiliateEntry> result=new ArrayList<>();
        try {
            chat= MultiUserChatManager.getInstanceFor(connection).getMultiUserChat(JidCreate.entityBareFrom(roomName+"@conference.messenger.example"));
            List<Affiliate> affiliateList=chat.getMembers();

            for(int i=0;i< affiliateList.size();i++)
            {
                AffiliateEntry entry=new AffiliateEntry();
                // A JID with no local part gives null here, which throws and sends the whole load
                // to the catch below.
                if(affiliateList.get(i).getJid().getLocalpartOrNull().equals(connection.getUser().getLocalpart()))
                {
                    entry.setName("You");
                }
                else
                {
                    entry.setName(affiliateList.get(i).getJid().getLocalpartOrNull().toString());
                }
                // Status starts empty; MemberInfoLoader fills it in from each vCard.
                entry.setStatus("");
                result.add(entry);
            }

            loadAvatars(result);
            // The count is shown only when the list was read, so it never replaces the error text.
            showMemberCount(result.size());

        }catch (Exception e)
        {
            // -1 makes showMemberCount print the error text. Entries added before the failure are
            // still returned and shown.
            showMemberCount(-1);
        }
        return result;
    }

    /**
     * Must run after bindViews, because the posted block sets the adapter on memberList.
     */
    private void startMemberLoad()
    {
        try {
            memberAdapter=new MemberAdapter(activity);
            Thread loadThread=new Thread(new Runnable() {
                @Override
                public void run() {
                    // Looper.prepare may run only once per thread; this thread is new, so the call
                    // is allowed.
                    Looper.prepare();

                    try {
                        // loadMembers posts the count or the error text, then the list is posted.
                        ArrayList<AffiliateEntry> members=loadMembers();

                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    memberList.setAdapter(memberAdapter);
                                    // members is the same list MemberInfoLoader updates, so its
                                    // later refreshes redraw these entries.
                                    memberAdapter.setItems(members);

                                }catch (Exception e)
                                {
                                    System.err.println(RoomMembersFragment.class.getName()+"@" + new Throwable().getStackTrace()[0].getLineNumber()+"#Ex: "+e);
                                }

                            }
                        });

                    }catch (Exception e)
                    {
                        System.err.println(RoomMembersFragment.class.getName()+"@" + new Throwable().getStackTrace()[0].getLineNumber()+"#Ex: "+e);
                    }
                }
            });

            loadThread.start();

        }catch (Exception e)
        {
            System.err.println(RoomMembersFragment.class.getName()+"@" + new Throwable().getStackTrace()[0].getLineNumber()+"#Ex: "+e);
        }
    }

    private void bindViews()
    {
        try {
            progressBar=rootView.findViewById(R.id.list_member_pb);
            totalText=rootView.findViewById(R.id.total_member);
            memberList=rootView.findViewById(R.id.list_member);
            searchText=rootView.findViewById(R.id.member_search);

            memberList.setOnItemClickListener(this);
            searchText.addTextChangedListener(this);

            // The count text stays empty until showMemberCount writes it.
            this.totalText.setText("");

        }catch (Exception e)
        {
            System.err.println(RoomMembersFragment.class.getName()+"@" + new Throwable().getStackTrace()[0].getLineNumber()+"#Ex: "+e);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated outside the try, so the view is returned even if setup throws.
        rootView=inflater.inflate(R.layout.member_fragment,container,false);
        try {
            activity=getActivity();
            appData=(ObjData)activity.getApplicationContext();
            connection=appData.getXmppConnection();
            // The arguments carry the room name under "roomname" and the user's affiliation under
            // "aff".
            roomName=getArguments().getString("roomname");

            affiliation=getArguments().getString("aff");

            bindViews();
            startMemberLoad();

        }catch (Exception e)
        {
            System.err.println(RoomMembersFragment.class.getName()+"@" + new Throwable().getStackTrace()[0].getLineNumber()+"#Ex: "+e);
        }
        return rootView;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        try {
            // The user's own entry, named "You" by loadMembers, opens nothing.
            if(!memberAdapter.getItem(position).getName().toLowerCase().equals("you"))
            {
                Intent optionIntent=new Intent(activity, AffiliationOptionActivity.class);
                optionIntent.putExtra("user",memberAdapter.getItem(position).getName());
                // Fixed as "member", because this list is built from the room's member
                // affiliations.
                optionIntent.putExtra("user_aff","member");
                optionIntent.putExtra("my_aff",affiliation);
                optionIntent.putExtra("roomName",roomName);
                startActivity(optionIntent);
            }

        }catch (Exception e)
        {
            System.err.println(RoomMembersFragment.class.getName()+"@" + new Throwable().getStackTrace()[0].getLineNumber()+"#Ex: "+e);
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Each keystroke filters the adapter's items by the typed text.
        memberAdapter.getFilter().filter(s);
    }

    @Override
    public void afterTextChanged(Editable s) {

    }

    /**
     * Writes the member count, or an error text for -1, and hides the progress bar either way; it
     * posts to the UI thread so worker threads may call it. For example, 4 gives "Total Member:
     * 4".
     */
    private void showMemberCount(final int count)
    {
        try {
            this.activity.runOnUiThread(new Runnable() {
                @Override
                @SuppressLint("SetTextI18n")
                public void run() {
                    try {
                        if(count==-1)
                        {
                            totalText.setText("Can't get member list");
                        }
                        else
                        {
                            totalText.setText("Total Member: "+count);
                        }

                        progressBar.setVisibility(ProgressBar.INVISIBLE);


                    }catch (Exception e)
                    {
                        System.err.println(RoomMembersFragment.class.getName()+"@" + new Throwable().getStackTrace()[0].getLineNumber()+"#Ex: "+e);
                    }
                }
            });

        }catch (Exception e)
        {
            System.err.println(RoomMembersFragment.class.getName()+"@" + new Throwable().getStackTrace()[0].getLineNumber()+"#Ex: "+e);
        }
    }

    /**
     * Starts MemberInfoLoader on its own thread with the same list and does not wait for it, so
     * avatars and statuses fill in after the list is shown.
     */
    private void loadAvatars(ArrayList<AffiliateEntry> items)
    {
        try {
            Thread avatarThread=new Thread(new MemberInfoLoader(this,items));
            avatarThread.start();

        }catch (Exception e)
        {
            System.err.println(RoomMembersFragment.class.getName()+"@" + new Throwable().getStackTrace()[0].getLineNumber()+"#Ex: "+e);
        }
    }
}
