/*
 * Decides where a new room message's avatar and nickname come from. It scans the messages already
 * in the adapter and, when an earlier message from the same sender has an avatar, reuses that
 * drawable and nickname; otherwise it fetches the sender's vCard. The result goes to
 * AvatarUiUpdate both on success and after a logged exception.
 */
package galdevex.com.adi.Public.Activities;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;

import galdevex.com.adi.affiliation.model.ProfileImage;

import org.jivesoftware.smackx.vcardtemp.VCardManager;
import org.jivesoftware.smackx.vcardtemp.packet.VCard;
import org.jxmpp.jid.impl.JidCreate;

/**
 * Fills profile for userId, then adds it to the room's message adapter on the UI thread. The vCard
 * load blocks, so this runs off the main thread. If the load fails, profile is still added, without
 * an avatar, so the message is not lost.
 */
class AvatarLoader implements Runnable {
     /**
      * activity supplies the message adapter, the XMPP connection and resources; profile is filled
      * here and then added as it stands.
      */
     final RoomChatActivity activity;
    final String userId;
     final ProfileImage profile;

    AvatarLoader(RoomChatActivity activity, String userId, ProfileImage profile) {

        this.activity = activity;
        this.userId = userId;
        this.profile = profile;
    }

    @Override
    public void run() {
        try {
            // Only the first item whose email is null or equals userId is handled; the break stops
            // the scan. If no item matches (a sender's first row), the vCard is loaded as well.
            boolean matched = false;
            for(ProfileImage im: activity.messageAdapter.getMessages()) {
                // A null-email entry ends the scan like a match, and the vCard fetched is still
                // the one for userId, not for that entry.
                if(im.getEmail() == null){
                    matched = true;
                    VCard vCard;
                    vCard =VCardManager.getInstanceFor(activity.connection).loadVCard(JidCreate.entityBareFrom(userId + "@messenger.example"));
                    if(vCard.getAvatar()!= null) {
                        byte[] imageBytes = vCard.getAvatar();
                        Bitmap decodedImage = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);
                        profile.setAvatar(RoundedBitmapDrawableFactory.create(activity.getResources(), decodedImage));

                    }
                    if(vCard.getField("user_nick")!= null){
                        profile.setNickname(vCard.getField("user_nick"));
                    }

                    break;
                }else if (im.getEmail().equals(userId)) {
                    matched = true;
                    // An earlier message from this sender with no avatar gives nothing to reuse,
                    // so the vCard is fetched.
                    if (im.getAvatar() == null){
                        VCard vCard;
                        vCard =VCardManager.getInstanceFor(activity.connection).loadVCard(JidCreate.entityBareFrom(userId + "@messenger.example"));
                        if(vCard.getAvatar()!= null) {
                            byte[] imageBytes = vCard.getAvatar();
                            Bitmap decodedImage = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);
                            profile.setAvatar(RoundedBitmapDrawableFactory.create(activity.getResources(), decodedImage));

                        }
                        if(vCard.getField("user_nick")!= null){
                            profile.setNickname(vCard.getField("user_nick"));
                        }
                    }else {
                        // Reuses the same Drawable object and nickname as the earlier message
                        // instead of decoding again; the nickname is copied even if it is null.
                        profile.setAvatar(im.getAvatar());
                        profile.setNickname(im.getNickname());
                    }
                    break;
                }
            }
            // No earlier message matched, for example when the adapter is empty, so the vCard is
            // the only source.
            if (!matched) {
                VCard vCard = VCardManager.getInstanceFor(activity.connection).loadVCard(JidCreate.entityBareFrom(userId + "@messenger.example"));
                if (vCard.getAvatar() != null) {
                    byte[] imageBytes = vCard.getAvatar();
                    Bitmap decodedImage = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);
                    profile.setAvatar(RoundedBitmapDrawableFactory.create(activity.getResources(), decodedImage));
                }
                if (vCard.getField("user_nick") != null) {
                    profile.setNickname(vCard.getField("user_nick"));
                }
            }
            activity.runOnUiThread(new AvatarUiUpdate(this));
        } catch (Exception ex) {
            System.err.println(RoomChatActivity.class.getName() + "@" + new Throwable().getStackTrace()[0].getLineNumber() + "#Ex: " + ex);
            // Any field set before the exception stays on profile, such as an avatar when the
            // nickname lookup failed.
            activity.runOnUiThread(new AvatarUiUpdate(this));
        }
    }
}
