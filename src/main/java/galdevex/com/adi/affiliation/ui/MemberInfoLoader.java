/*
 * Fills in avatars and status lines for a list of member entries on a worker thread, reading each
 * member's vCard over the fragment's XMPP connection. Entries are changed in place in the same
 * list the fragment's adapter shows. After each entry an AdapterRefresher is posted to the UI
 * thread, so the list redraws one member at a time. The entry named "You" (in any letter case)
 * reads the signed-in user's own vCard, and every other name becomes the local part of a JID on
 * the messenger domain.
 */
package galdevex.com.adi.affiliation.ui;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Looper;

import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;

import java.util.ArrayList;

import galdevex.com.adi.affiliation.model.AffiliateEntry;

import org.jivesoftware.smackx.vcardtemp.VCardManager;
import org.jivesoftware.smackx.vcardtemp.packet.VCard;
import org.jxmpp.jid.EntityBareJid;
import org.jxmpp.jid.impl.JidCreate;

class MemberInfoLoader implements Runnable{
    RoomMembersFragment fragment;
    /**
     * Raw list of AffiliateEntry objects shared with the adapter; each element is cast where it is
     * used.
     */
    ArrayList items;

    MemberInfoLoader(RoomMembersFragment fragment, ArrayList items)
    {
        this.fragment=fragment;
        this.items=items;
    }


    @Override
    public void run() {
        try {
            // Looper.prepare throws if the thread already has a Looper, so this runner needs a
            // fresh thread each time it runs.
            Looper.prepare();

            for(int i=0;i<items.size();i++)
            {
                if(((AffiliateEntry)items.get(i)).getName().toLowerCase().equals("you"))
                {
                    VCard vCard= VCardManager.getInstanceFor(fragment.connection).loadVCard();
                    if(vCard.getAvatar()!=null)
                    {
                        byte[] imageByte = vCard.getAvatar();
                        Bitmap dp = BitmapFactory.decodeByteArray(imageByte, 0, imageByte.length);
                        RoundedBitmapDrawable dpRound = RoundedBitmapDrawableFactory.create(fragment.getResources(), dp);
                        ((AffiliateEntry)items.get(i)).setAvatar(dpRound);
                    }

                    if(vCard.getField("user_status")!=null)
                    {
                        ((AffiliateEntry)items.get(i)).setStatus(vCard.getField("user_status"));
                    }
                }
                else
                {
                    EntityBareJid jid= JidCreate.entityBareFrom(((AffiliateEntry)items.get(i)).getName()+"@messenger.example");
                    VCard vCard=VCardManager.getInstanceFor(fragment.connection).loadVCard(jid);
                    if(vCard.getAvatar()!=null)
                    {
                        byte[] imageByte = vCard.getAvatar();
                        Bitmap dp = BitmapFactory.decodeByteArray(imageByte, 0, imageByte.length);
                        RoundedBitmapDrawable dpRound = RoundedBitmapDrawableFactory.create(fragment.getResources(), dp);
                        ((AffiliateEntry)items.get(i)).setAvatar(dpRound);
                    }

                    if(vCard.getField("user_status")!=null)
                    {
                        ((AffiliateEntry)items.get(i)).setStatus(vCard.getField("user_status"));
                    }
                }

                fragment.activity.runOnUiThread(new AdapterRefresher(this));
            }

        }catch (Exception e)
        {
            // Any exception ends the loop, so entries after the failing one keep no avatar or
            // status.
            System.err.println(RoomMembersFragment.class.getName()+"@" + new Throwable().getStackTrace()[0].getLineNumber()+"#Ex: "+e);
        }
    }
}
