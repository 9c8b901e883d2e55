/*
 * Shows a dialog listing the occupants of one chat room, built from each occupant's presence, with
 * a search field that filters the list and a tap that opens RoomOptionActivity for another
 * occupant. onCreateView reads the connection and the room name from the arguments. bindViews then
 * wires the views and shows a count, and populateAdapter fills the adapter; each of these runs
 * loadOccupants. loadOccupants rebuilds occupantNames and sets chat and myAffiliation as side
 * effects, then hands its new records to loadAvatars. loadAvatars writes avatars into those same
 * records on a background thread and pushes them to the adapter on the UI thread.
 */
package galdevex.com.adi.dialogs;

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

import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;

import hani.momanii.supernova_emoji_library.Helper.EmojiconEditText;

import java.util.ArrayList;
import java.util.List;

import galdevex.com.chat.ObjData;
import galdevex.com.adi.Public.Activities.RoomOptionActivity;
import galdevex.com.chat.R;
import galdevex.com.adi.ui.adapter.RoomAffiliationAdapter;
import galdevex.com.adi.affiliation.model.OccupantRecord;

import org.jivesoftware.smack.AbstractXMPPConnection;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.muc.MultiUserChatManager;
import org.jivesoftware.smackx.muc.packet.MUCUser;
import org.jivesoftware.smackx.vcardtemp.VCardManager;
import org.jivesoftware.smackx.vcardtemp.packet.VCard;
import org.jxmpp.jid.EntityFullJid;
import org.jxmpp.jid.impl.JidCreate;

public class OccupantListFragment extends androidx.fragment.app.DialogFragment implements AdapterView.OnItemClickListener
        , TextWatcher {
    private View rootView;
    ListView occupantList;
    ProgressBar progressBar;
    EmojiconEditText searchField;
    TextView totalOccupantText;
    MultiUserChat chat;
    ObjData app;
    AbstractXMPPConnection connection;
    Activity activity;
    String roomName;
    RoomAffiliationAdapter adapter;
    /**
     * Local parts already added during the current loadOccupants pass. A fresh list replaces it on
     * each call, and it is used only to skip repeated users.
     */
    List<String> occupantNames;
    /**
     * Lower-cased affiliation of the connected user, set when loadOccupants meets the user's own
     * entry and passed on as my_aff when another occupant is tapped. It stays null if that entry
     * is never found.
     */
    String myAffiliation;
    /**
     * Builds one record per distinct local part, taking affiliation and role from the MUC user
     * extension of each occupant's presence. Any exception ends the loop, the records gathered so
     * far are returned, and no avatar load is started.
     */
    private ArrayList<OccupantRecord> loadOccupants() {
        ArrayList<OccupantRecord> occupantList = new ArrayList<>();
        occupantNames = new ArrayList<>();
        try {
            // The room JID is the room name plus the fixed conference domain suffix, so roomName
            // must be a bare local part.
            this.chat = MultiUserChatManager.getInstanceFor(connection)
                    .getMultiUserChat(JidCreate.entityBareFrom(roomName + "@conference.messenger.example"));

            for(EntityFullJid jid: chat.getOccupants()){
                MUCUser muc = MUCUser.from(chat.getOccupantPresence(jid));

                // An occupant may be present with several resources; list each user once
                if(!occupantNames.contains(muc.getItem().getJid().getLocalpartOrNull().toString())) {
                    occupantNames.add(muc.getItem().getJid().getLocalpartOrNull().toString());
                    OccupantRecord occupantRecord = new OccupantRecord();

                    // The connected user's own entry is labelled "You" instead of its local part;
                    // onItemClick and loadAvatars both test for that label, case-insensitively.
                    if (muc.getItem().getJid().getLocalpartOrNull().equals(connection.getUser().getLocalpart())) {
                        occupantRecord.setJid("You");
                        myAffiliation = muc.getItem().getAffiliation().toString().toLowerCase();
                    } else
                        occupantRecord.setJid(muc.getItem().getJid().getLocalpartOrNull().toString());

                    // Affiliation and role are stored lower-cased, and this is the form
                    // RoomOptionActivity later receives in its extras.
                    occupantRecord.setAffiliation(muc.getItem().getAffiliation().toString().toLowerCase());
                    occupantRecord.setRole(muc.getItem().getRole().toString().toLowerCase());

                    occupantList.add(occupantRecord);
                }
            }
            // One loader for the whole list, started once every record exists.
            loadAvatars(occupantList);
        } catch (Exception e) {
            System.err.println(OccupantListFragment.class.getName() + "@" + new Throwable().getStackTrace()[0].getLineNumber() + "#Ex: " + e);
        }

        return occupantList;
    }
    /**
     * Creates the adapter only once, then on the UI thread attaches it to the list and fills it
     * with a fresh loadOccupants result.
     */
    private void populateAdapter(){
        try{
            if(adapter==null)
                adapter = new RoomAffiliationAdapter(activity);

            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    occupantList.setAdapter(adapter);
                    adapter.setItems(loadOccupants());
                }
            });

            // The bar is hidden as soon as the Runnable is posted, without waiting for the
            // Runnable to run.
            progressBar.setVisibility(View.INVISIBLE);
        } catch (Exception e) {
            System.err.println(OccupantListFragment.class.getName() + "@" + new Throwable().getStackTrace()[0].getLineNumber() + "#Ex: " + e);
        }
    }
    @SuppressLint("SetTextI18n")
    private void bindViews() {
        try{
            progressBar = rootView.findViewById(R.id.list_occupant_pb);
            totalOccupantText = rootView.findViewById(R.id.total_occupant);
            occupantList = rootView.findViewById(R.id.list_occupant);
            searchField = rootView.findViewById(R.id.occupant_search);

            occupantList.setOnItemClickListener(this);
            searchField.addTextChangedListener(this);

            // The count comes from a separate loadOccupants call, apart from the one
            // populateAdapter makes, so this call also starts its own avatar thread.
            totalOccupantText.setText("Total Occupant: "+loadOccupants().size());
        } catch (Exception e) {
            System.err.println(OccupantListFragment.class.getName() + "@" + new Throwable().getStackTrace()[0].getLineNumber() + "#Ex: " + e);
        }
    }
    @SuppressLint("SetTextI18n")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // rootView must be set before bindViews runs, because every view is looked up through it.
        rootView = inflater.inflate(R.layout.occupant_fragment, container);

        try{
            activity = getActivity();
            app = (ObjData) activity.getApplicationContext();
            connection = app.getXmppConnection();
            // The room comes from the "roomname" argument. If there are no arguments, the
            // exception is logged and the layout is returned unbound.
            roomName = getArguments().getString("roomname");

            bindViews();

            populateAdapter();
        } catch (Exception e) {
            System.err.println(OccupantListFragment.class.getName() + "@" + new Throwable().getStackTrace()[0].getLineNumber() + "#Ex: " + e);
        }

        return rootView;
    }
    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        try{
            // Tapping the "You" row does nothing. Any other row opens RoomOptionActivity with that
            // occupant's local part, affiliation and role, the user's own affiliation and the room
            // name.
            if(!adapter.getItem(i).getJid().toLowerCase().equals("you")) {
                Intent intent = new Intent(activity, RoomOptionActivity.class);
                intent.putExtra("user", adapter.getItem(i).getJid());
                intent.putExtra("user_aff", adapter.getItem(i).getAffiliation());
                intent.putExtra("user_role", adapter.getItem(i).getRole());
                intent.putExtra("my_aff", myAffiliation);
                intent.putExtra("roomName", roomName);
                startActivity(intent);
            }
        } catch (Exception e) {
            System.err.println(OccupantListFragment.class.getName() + "@" + new Throwable().getStackTrace()[0].getLineNumber() + "#Ex: " + e);
        }
    }
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Each change re-runs the adapter's filter on the whole current text, not only on the
        // typed characters.
        adapter.getFilter().filter(s);
    }
    @Override
    public void afterTextChanged(Editable s) {}

    /**
     * Fetches each record's vCard on a new thread, one record at a time in list order, so the
     * network calls stay off the UI thread.
     */
    private void loadAvatars(final ArrayList<OccupantRecord> records){
        try{
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try{
                        // Gives this worker thread a Looper; it runs once, before the loop.
                        Looper.prepare();
                        for(int i=0;i<records.size();i++){
                            if(records.get(i).getJid().toLowerCase().equals("you")){
                                // With no JID argument, loadVCard fetches the connected user's own
                                // vCard, so the "You" label never has to serve as an address.
                                VCard vCard = VCardManager.getInstanceFor(connection).loadVCard();
                                if(vCard.getAvatar()!=null) {
                                    byte[] imageBytes = vCard.getAvatar();
                                    Bitmap bm = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);
                                    records.get(i).setAvatar(RoundedBitmapDrawableFactory.create(getResources(), bm));
                                }
                            }else {
                                VCard vCard = VCardManager.getInstanceFor(connection)
                                        .loadVCard(JidCreate.entityBareFrom(records.get(i).getJid() + "@messenger.example"));
                                if (vCard.getAvatar() != null) {
                                    byte[] imageBytes = vCard.getAvatar();
                                    Bitmap bm = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);
                                    records.get(i).setAvatar(RoundedBitmapDrawableFactory.create(getResources(), bm));
                                }
                            }

                            // The adapter is refreshed after every record, so avatars appear one
                            // by one; with three occupants, setItems runs three times.
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        adapter.setItems(records);
                                    } catch (Exception e) {
                                        System.err.println(OccupantListFragment.class.getName() + "@" + new Throwable().getStackTrace()[0].getLineNumber() + "#Ex: " + e);
                                    }
                                }
                            });
                        }
                    } catch (Exception e) {
                        // An exception from any vCard fetch ends the loop, so the later records
                        // are left without avatars.
                        System.err.println(OccupantListFragment.class.getName() + "@" + new Throwable().getStackTrace()[0].getLineNumber() + "#Ex: " + e);
                    }
                }
            }).start();
        } catch (Exception e) {
            System.err.println(OccupantListFragment.class.getName() + "@" + new Throwable().getStackTrace()[0].getLineNumber() + "#Ex: " + e);
        }
    }
}
