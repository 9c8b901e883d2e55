package galdevex.com.adi.Public.Activities;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;

import galdevex.com.adi.affiliation.model.ProfileImage;

import org.jivesoftware.smackx.vcardtemp.VCardManager;
import org.jivesoftware.smackx.vcardtemp.packet.VCard;
import org.jxmpp.jid.impl.JidCreate;

/**
 * Fills profile for userId, then adds it to the room's message adapter on the UI thread. The vCard
 * load blocks, so this runs off the main thread. Any exception skips the UI step, so profile is
 * not added.
 */
class AvatarLoader implements Runnable {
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
            // the scan. If no item matches, profile is added unchanged.
            for(ProfileImage im: activity.messageAdapter.getItems()) {
                if(im.getEmail() == null){
                    VCard vCard;
                    vCard =VCardManager.getInstanceFor(activity.connection).loadVCard(JidCreate.entityBareFrom(userId + "@xmpp.example"));
                    if(vCard.getAvatar()!= null) {
                        byte[] imageBytes = vCard.getAvatar();
                        Bitmap decodedImage = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);
                        RoundedBitmapDrawable d = RoundedBitmapDrawableFactory.create(activity.getResources(), decodedImage);
                        profile.setAvatar(d);

                    }
                    if(vCard.getField("user_nick")!= null){
                        profile.setNickname(vCard.getField("user_nick"));
                    }

                    break;
                }else if (im.getEmail().equals(userId)) {
                    // A matching item with a cached avatar is copied without a network fetch.
                    // Otherwise the vCard is loaded as in the null-email case.
                    if (im.getAvatar() == null){
                        VCard vCard;
                        vCard =VCardManager.getInstanceFor(activity.connection).loadVCard(JidCreate.entityBareFrom(userId + "@xmpp.example"));
                        if(vCard.getAvatar()!= null) {
                            byte[] imageBytes = vCard.getAvatar();
                            Bitmap decodedImage = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);
                            RoundedBitmapDrawable d = RoundedBitmapDrawableFactory.create(activity.getResources(), decodedImage);
                            profile.setAvatar(d);

                        }
                        if(vCard.getField("user_nick")!= null){
                            profile.setNickname(vCard.getField("user_nick"));
                        }
                    }else {
                        profile.setAvatar(im.getAvatar());
                        profile.setNickname(im.getNickname());
                    }
                    break;
                }
            }
            activity.runOnUiThread(new AvatarUiUpdate(this));
        } catch (Exception ex) {
            System.err.println(RoomChatActivity.class.getName() + "@" + new Throwable().getStackTrace()[0].getLineNumber() + "#Ex: " + ex);
        }
    }
}
