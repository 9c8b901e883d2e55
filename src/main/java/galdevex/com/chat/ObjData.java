/*
 * Keeps app-wide chat state in the Application object so that activities, fragments and adapters
 * share one copy. It holds the XMPP connection and its configuration, the current user, id lists,
 * room and contact data, saved list states, and a table mapping text emoticons to emoji. Screens
 * register themselves and their adapters through setters. Several data setters then push the new
 * data to whichever adapter is registered, and only store it when none is. Getters hand out the
 * stored objects themselves, so changes made through them are seen by every other holder.
 */
package galdevex.com.chat;

import android.app.Application;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.HashMap;

import galdevex.com.adi.MainActivities.CreateAccountActivity;
import galdevex.com.adi.MainActivities.LoginActivity;
import galdevex.com.adi.MainActivities.SplashActivity;
import galdevex.com.adi.MainActivities.TabActivity;
import galdevex.com.adi.Notifications.InviteItem;
import galdevex.com.adi.Notifications.NotificationItem;
import galdevex.com.adi.Private.adapter.ContactAdapter;
import galdevex.com.adi.Private.adapter.ContactListAdapter;
import galdevex.com.adi.Private.adapter.HistoryAdapter;
import galdevex.com.adi.Private.adapter.MessageAdapter;
import galdevex.com.adi.Private.models.ContactEntry;
import galdevex.com.adi.Private.models.ContactInfo;
import galdevex.com.adi.Private.models.StatusInfo;
import galdevex.com.adi.rooms.ChatFragment;
import galdevex.com.adi.h.callbacks.ActiveRoomsFragment;
import galdevex.com.adi.h.callbacks.RecentRoomsFragment;
import galdevex.com.adi.h.callbacks.RoomListFragment;
import galdevex.com.adi.h.callbacks.TrendingRoomsFragment;
import galdevex.com.adi.ui.adapter.ChatMessageAdapter;
import galdevex.com.adi.ui.adapter.PrivateChatAdapter;
import galdevex.com.adi.dialogs.RoomDialogFragment;
import galdevex.com.adi.affiliation.model.RoomEntry;
import galdevex.com.adi.affiliation.model.ProfileImage;

import org.jivesoftware.smack.AbstractXMPPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.jxmpp.jid.Jid;

public class ObjData extends Application {

  /**
   * Target of setMessages and notifyChatMessage; while it is null, those calls only store data or
   * do nothing.
   */
  public MessageAdapter messageAdapter;
  ContactAdapter contactAdapter;
  RecentRoomsFragment recentRoomsFragment;
  /**
   * Replaced as a whole by setRoomEntries; getRoomEntries returns whichever list object is
   * current.
   */
  ArrayList<RoomEntry> roomEntries = new ArrayList<>();
  public ArrayList<String> favoriteIds = new ArrayList<>();
  public ArrayList<String> blockedIds = new ArrayList<>();
  public ArrayList<String> recentIds;
  public ArrayList<String> pendingIds;
  public ArrayList<NotificationItem> notificationItems;
  public ArrayList<InviteItem> invitations;
  /**
   * Private so that additions go through addInviteId, which keeps each id at most once.
   */
  private ArrayList<String> inviteIds = new ArrayList<>();
  public ArrayList<ProfileImage> searchResults;
  /**
   * Keys are compared case-sensitively, so the upper- and lower-case forms of an emoticon are
   * separate entries.
   */
  public HashMap<String, String> emojiMap = new HashMap<>();
  /**
   * Replaced by setBuddiesAndNotify, which also refreshes the registered contact adapters.
   */
  public ArrayList<StatusInfo> buddies = new ArrayList<>();
  public ArrayList<ContactEntry> contactList = new ArrayList<>();
  /**
   * Plain flag written by setLoaded and read by isLoaded; this class does nothing else with it.
   */
  public boolean loaded = false;
  Parcelable trendingRoomsState;
  ContactListAdapter contactListAdapter;
  /**
   * Shared message history; setMessages and setMessagesAndNotify replace it before notifying their
   * adapter.
   */
  public ArrayList<ContactInfo> messages = new ArrayList<>();
  public ArrayList<String> unreadSenderIds = new ArrayList<>();
  PrivateChatAdapter privateChatAdapter;
  /**
   * roomChatAdapters and roomAddresses are parallel lists: the adapter at index i belongs to the address
   * at index i of roomAddresses. Every add and remove must touch both, or lookups return another
   * address's adapter.
   */
  public ArrayList<ChatMessageAdapter> roomChatAdapters;
  /**
   * Maps a bare address to the first MessageAdapter registered for it by addPendingCallback; this
   * class never removes entries.
   */
  public HashMap<String, MessageAdapter> pendingCallbacks;
  public ArrayList<String> roomAddresses;
  public ArrayList<Intent> intents;
  Jid jid;
  String lastStanzaId;
  public RoomDialogFragment roomDialogFragment;
  String currentUser, currentUserName;
  /**
   * Written together with xmppConfig by setConnection.
   */
  AbstractXMPPConnection xmppConnection;
  XMPPTCPConnectionConfiguration xmppConfig;
  Uri imageUri;
  XmppLoginTask loginTask;
  /**
   * Saved Parcelable list states are opaque here: each is stored and handed back unchanged to the
   * screen that saved it.
   */
  Parcelable roomListState, recentRoomsState, activeRoomsState, chatState, contactsState;
  HistoryAdapter historyAdapter;
  CreateAccountActivity createAccountActivity;
  TabActivity tabActivity;
  LoginActivity loginActivity;
  RoomListFragment roomListFragment;
  ActiveRoomsFragment activeRoomsFragment;
  public Drawable appIcon;
  SplashActivity splashActivity;

  /**
   * Creates every list and map field not initialized at its declaration, so all of them are
   * non-null after construction until a setter stores null.
   */
  public ObjData() {
    roomChatAdapters = new ArrayList<>();
    pendingCallbacks = new HashMap<>();
    roomAddresses = new ArrayList<>();
    intents = new ArrayList<>();
    recentIds = new ArrayList<>();
    pendingIds = new ArrayList<>();
    searchResults = new ArrayList<>();
    notificationItems = new ArrayList<>();
    invitations = new ArrayList<>();
    try {
      // text emoticon -> emoji
      emojiMap.put(":)", "\uD83D\uDE42");
      // Some keys contain shorter keys; for example, "O:)" contains ":)". Which entry applies
      // therefore depends on how callers search the text. Upper- and lower-case variants do not
      // always map to the same value, as with ":P" and ":p".
      emojiMap.put(":-)", "\uD83D\uDE04");
      emojiMap.put(":|", "\uD83D\uDE10");
      emojiMap.put(":-|", "\uD83D\uDE11");
      emojiMap.put(":D", "\uD83D\uDE00");
      emojiMap.put(":-D", "\uD83D\uDE06");
      emojiMap.put(":d", "\uD83D\uDE00");
      emojiMap.put(":-d", "\uD83D\uDE06");
      emojiMap.put(":P", "\uD83D\uDE1B");
      emojiMap.put(":-P", "\uD83D\uDE0B");
      emojiMap.put(":p", "\uD83D\uDE0B");
      emojiMap.put(":-p", "\uD83D\uDE1B");
      emojiMap.put(":@", "\uD83D\uDE21");
      emojiMap.put(":-@", "\uD83D\uDE20");
      emojiMap.put(":(", "\uD83D\uDE14");
      emojiMap.put(":-(", "\uD83D\uDE41");
      emojiMap.put(":'(", "\uD83D\uDE25");
      emojiMap.put(";-(", "\uD83D\uDE2D");
      emojiMap.put(";)", "\uD83D\uDE09");
      emojiMap.put(";-)", "\uD83D\uDE1C");
      emojiMap.put(":O", "\uD83D\uDE2F");
      emojiMap.put(":-O", "\uD83D\uDE33");
      emojiMap.put(":o", "\uD83D\uDE2F");
      emojiMap.put(":-o", "\uD83D\uDE33");
      emojiMap.put(":$", "\uD83D\uDE0A");
      emojiMap.put(":-$", "\u263A");
      emojiMap.put(":#", "\uD83E\uDD10");
      emojiMap.put(":-#", "\uD83D\uDE37");
      emojiMap.put(":*", "\uD83D\uDE18");
      emojiMap.put(":-*", "\uD83D\uDE0D");
      emojiMap.put(":S", "\uD83E\uDD15");
      emojiMap.put(":-SS", "\uD83D\uDE0F");
      emojiMap.put(":s", "\uD83E\uDD15");
      emojiMap.put(":-ss", "\uD83D\uDE0F");
      emojiMap.put(":X", "\uD83D\uDE32");
      emojiMap.put(":x", "\uD83D\uDE32");
      emojiMap.put(":-X", "\uD83D\uDE31");
      emojiMap.put(":-x", "\uD83D\uDE31");
      emojiMap.put(":&", "\uD83E\uDD14");
      emojiMap.put(":-&", "\uD83D\uDE44");
      emojiMap.put(":V", "\uD83D\uDE24");
      emojiMap.put(":-V", "\uD83D\uDE34");
      emojiMap.put(":v", "\uD83D\uDE36");
      emojiMap.put(":-v", "\uD83D\uDE36");
      emojiMap.put("<3", "\u2764");
      emojiMap.put("(I)", "\uD83E\uDD12");
      emojiMap.put("(i)", "\uD83E\uDD12"); //temp fever
      emojiMap.put("(F)", "\uD83C\uDF39"); //rose
      emojiMap.put("</3", "\uD83D\uDC94"); //heartbreak
      emojiMap.put("(f)", "\uD83C\uDF39"); //rose
      emojiMap.put(":/", "\uD83D\uDE12"); // unamused
      emojiMap.put("(A)", "\uD83D\uDE07"); //angel
      emojiMap.put("(a)", "\uD83D\uDE07"); //angel
      emojiMap.put("B)", "\uD83D\uDE0E"); //cool
      emojiMap.put("b)", "\uD83D\uDE0E"); //cool
      emojiMap.put(":3", "\uD83D\uDE16");
      emojiMap.put(":[", "\uD83D\uDE23");
      emojiMap.put("o:)", "\uD83D\uDC7C"); //baby angel
      emojiMap.put("O:)", "\uD83D\uDC7C"); //baby angel
      emojiMap.put(":\"", "\uD83D\uDE24");
      emojiMap.put("(:", "\uD83D\uDE43"); //reversed smiley
      emojiMap.put(":{", "\uD83D\uDE2B");
      emojiMap.put("8)", "\uD83E\uDD13");
      emojiMap.put(":^", "\uD83E\uDD17");
      emojiMap.put(">D", "\uD83D\uDE08"); //Devil
      emojiMap.put(">d", "\uD83D\uDE08");
      emojiMap.put("(6)", "\uD83D\uDC7F");
      emojiMap.put("xd", "\uD83D\uDC7B"); //Ghost
      emojiMap.put("XD", "\uD83D\uDC7B");
      emojiMap.put("Xd", "\uD83D\uDC7B");
      emojiMap.put("xD", "\uD83D\uDC7B");
    } catch (Exception ex) {
      // new Throwable() captures this constructor's own frame, so the logged number is where the
      // message is built, not where a put failed. The output joins the class name, "@", that
      // number, "#Ex: " and the exception.
      System.err.println(
          ObjData.class.getName() + "@" + new Throwable().getStackTrace()[0].getLineNumber() + "#Ex: " +
              ex);
    }
  }

  public void setRoomListFragment(RoomListFragment roomListFragment) {
    this.roomListFragment = roomListFragment;
  }

  public void setActiveRoomsFragment(ActiveRoomsFragment activeRoomsFragment) {
    this.activeRoomsFragment = activeRoomsFragment;
  }

  public void setTrendingRoomsFragment(TrendingRoomsFragment trendingRoomsFragment) {
  }

  public void setChatFragment(ChatFragment chatFragment) {

  }

  public void setRecentRoomsFragment(RecentRoomsFragment recentRoomsFragment) {
    this.recentRoomsFragment = recentRoomsFragment;
  }

  public boolean isLoaded() {
    return loaded;
  }

  /**
   * Returns the stored list itself; after setPendingIds replaces it, callers holding the old list
   * no longer see the current one.
   */
  public ArrayList<String> getPendingIds() {
    return pendingIds;
  }

  /**
   * Returns null until setRecentRoomsState stores a value.
   */
  public Parcelable getRecentRoomsState() {
    if (recentRoomsState == null) {
      return null;
    } else {
      return recentRoomsState;
    }
  }

  public RecentRoomsFragment getRecentRoomsFragment() {
    return recentRoomsFragment;
  }

  public ArrayList<NotificationItem> getNotificationItems() {
    return notificationItems;
  }

  public ArrayList<Intent> getIntents() {
    return intents;
  }

  public ArrayList<ProfileImage> getSearchResults() {
    return searchResults;
  }

  public RoomDialogFragment getRoomDialogFragment() {
    return roomDialogFragment;
  }

  public SplashActivity getSplashActivity() {
    return splashActivity;
  }

  public Parcelable getTrendingRoomsState() {
    return trendingRoomsState;
  }

  /**
   * The live list is returned, so additions made through it skip the duplicate check in
   * addFavorite.
   */
  public ArrayList<String> getFavoriteIds() {
    return favoriteIds;
  }

  public String getCurrentUserName() {
    return currentUserName;
  }

  public void setActiveRoomsState(Parcelable state) {
    this.activeRoomsState = state;
  }

  public void setContactsState(Parcelable state) {
    this.contactsState = state;
  }


  public XMPPTCPConnectionConfiguration getXmppConfig() {
    return xmppConfig;
  }

  public void setRoomListState(Parcelable state) {
    this.roomListState = state;
  }

  public void setRecentRoomsState(Parcelable state) {
    this.recentRoomsState = state;
  }

  public AbstractXMPPConnection getXmppConnection() {
    return xmppConnection;
  }

  /**
   * addInviteId keeps the list free of duplicates, so one remove by value clears the id.
   */
  public void removeInviteId(String id) {
    if (inviteIds.contains(id)) {
      inviteIds.remove(id);
    }
  }

  /**
   * Both branches return the field, so the result is null until setActiveRoomsState runs.
   * getChatState and getRoomListState behave the same for their own setters.
   */
  public Parcelable getActiveRoomsState() {

    if (activeRoomsState == null) {
      return null;
    } else {
      return activeRoomsState;
    }
  }

  public ActiveRoomsFragment getActiveRoomsFragment() {
    return this.activeRoomsFragment;
  }

  public ArrayList<RoomEntry> getRoomEntries() {
    return roomEntries;
  }

  public ArrayList<ContactInfo> getMessages() {
    return messages;
  }

  public ArrayList<StatusInfo> getBuddies() {
    return buddies;
  }

  /**
   * Returns the value stored by setContactsState.
   */
  public Parcelable getContactsState() {
    if (contactsState == null) {
      return null;
    } else {
      return contactsState;
    }
  }

  public HashMap<String, String> getEmojiMap() {
    return emojiMap;
  }

  public ArrayList<ContactEntry> getContactList() {
    return contactList;
  }

  public Parcelable getChatState() {
    if (chatState == null) {
      return null;
    } else {
      return chatState;
    }
  }

  public ArrayList<String> getBlockedIds() {
    return blockedIds;
  }

  /**
   * Returns null rather than an empty list when no id is ticked, so callers must null-check
   * before iterating. Otherwise the live list is returned.
   */
  public ArrayList<String> getInviteIds() {
    if (inviteIds.size() == 0) {
      return null;
    } else {
      return inviteIds;
    }
  }

  public ArrayList<InviteItem> getInvitations() {
    return invitations;
  }

  public Jid getJid() {
    return jid;
  }

  public String getLastStanzaId() {
    return lastStanzaId;
  }

  /**
   * Returns the list stored by setUnreadSenderIds.
   */
  public ArrayList<String> getUnreadSenderIds() {
    return unreadSenderIds;
  }

  public ArrayList<String> getRecentIds() {
    return recentIds;
  }

  public XmppLoginTask getLoginTask() {
    return loginTask;
  }

  public Drawable getAppIcon() {
    return appIcon;
  }

  public Parcelable getRoomListState() {
    if (roomListState == null) {
      return null;
    } else {
      return roomListState;
    }
  }


  public RoomListFragment getRoomListFragment() {
    return roomListFragment;
  }

  public void setSplashActivity(SplashActivity splashActivity) {
    this.splashActivity = splashActivity;
  }

  public CreateAccountActivity getCreateAccountActivity() {
    return createAccountActivity;
  }

  /**
   * Skipping ids already present keeps the list duplicate-free, so removeInviteId needs only one
   * remove.
   */
  public void addInviteId(String id) {
    if (!inviteIds.contains(id)) {
      inviteIds.add(id);
    }
  }

  public LoginActivity getLoginActivity() {
    return loginActivity;
  }

  public TabActivity getTabActivity() {
    return tabActivity;
  }

  /**
   * The contains check makes unknown ids a no-op. remove(Object) deletes only the first match,
   * which clears the id as long as it entered only through addFavorite.
   */
  public void removeFavorite(String id) {
    if (favoriteIds.contains(id)) {
      favoriteIds.remove(id);
    }
  }

  /**
   * Stores the caller's list reference rather than a copy, so later changes to that list show up
   * here.
   */
  public void setIntents(ArrayList<Intent> intents) {
    this.intents = intents;
  }

  /**
   * The index must be read before the key is removed. roomChatAdapters.remove(int) drops by position,
   * while roomAddresses.remove(jid) takes the Object overload because jid is a String. With keys [a,
   * b, c], removing "b" finds index 1, drops adapter 1, then key "b", leaving both lists aligned
   * at two entries.
   */
  public void removeRoomChatAdapter(String jid) {
    if (roomAddresses.contains(jid)) {
      roomChatAdapters.remove(roomAddresses.indexOf(jid));
      roomAddresses.remove(jid);
    }
  }

  public void setNotificationItems(ArrayList<NotificationItem> notificationItems) {
    this.notificationItems = notificationItems;
  }

  public void addFavorite(String id) {
    if (!favoriteIds.contains(id)) {
      favoriteIds.add(id);
    }
  }

  /**
   * Finds the index in roomAddresses and reads the adapter at the same index. With addresses [a,
   * b] and adapters [A, B], "b" gives index 1 and returns B. An unknown address returns null.
   */
  public ChatMessageAdapter getRoomChatAdapter(String bareAddress) {
    if (roomAddresses.contains(bareAddress)) {
      return roomChatAdapters.get(roomAddresses.indexOf(bareAddress));
    } else
      return null;
  }

  /**
   * Same contains-then-remove pattern as removeFavorite; addBlocked keeps the ids unique.
   */
  public void removeBlocked(String id) {
    if (blockedIds.contains(id)) {
      blockedIds.remove(id);
    }
  }

  public void setPendingIds(ArrayList<String> pendingIds) {
    this.pendingIds = pendingIds;
  }

  /**
   * Empties the same list object in place, after which getInviteIds returns null.
   */
  public void clearInviteIds() {
    inviteIds.clear();
  }

  /**
   * Stores the list before notifying, so it is already in place when privateChatAdapter is called.
   * Only the address is passed on. With no adapter registered, the list is just stored.
   */
  public void setMessagesAndNotify(ArrayList<ContactInfo> messages,
                                   String bareAddress) {
    this.messages = messages;
    if (privateChatAdapter != null) {
      privateChatAdapter.addMessagesFromSender(bareAddress);
    }
  }

  /**
   * Forwards a status change for one stanza id to privateChatAdapter, and drops it when none is
   * registered.
   */
  public void notifyMessageUpdate(String status, String stanzaId) {

    if (privateChatAdapter != null) {
      privateChatAdapter.updateMessageStatus(status, stanzaId);
    }
  }

  /**
   * Stores first, then reloads. Without a registered historyAdapter nothing is refreshed.
   */
  public void setContactList(ArrayList<ContactEntry> contactList) {
    this.contactList = contactList;
    if (historyAdapter != null) {
      historyAdapter.reload();
    }
  }

  public void setChatState(Parcelable chatState) {
    this.chatState = chatState;
  }

  public void addBlocked(String id) {
    if (!blockedIds.contains(id)) {
      blockedIds.add(id);
    }
  }

  /**
   * A failure in contactListAdapter.reload() propagates to the caller and skips the contactAdapter
   * update. Only exceptions from contactAdapter are caught and printed. contactAdapter receives the
   * same list object just stored.
   */
  public void setBuddiesAndNotify(ArrayList<StatusInfo> buddies) {
    this.buddies = buddies;
    if (contactListAdapter != null) {
      contactListAdapter.reload();
    }
    try {
      if (contactAdapter != null) {
        contactAdapter.updateContacts(buddies);
      }
    } catch (Exception ex) {
      System.err.println(
          ObjData.class.getName() + "@" + new Throwable().getStackTrace()[0].getLineNumber() + "#Ex: " +
              ex);
    }
  }

  public void setInvitations(
      ArrayList<InviteItem> invitations) {
    this.invitations = invitations;
  }

  /**
   * Stores the given reference as it stands; passing null makes getUnreadSenderIds return null.
   */
  public void setUnreadSenderIds(ArrayList<String> pending) {
    this.unreadSenderIds = pending;
  }

  public void setRecentIds(ArrayList<String> recentIds) {
    this.recentIds = recentIds;
  }

  public void setTrendingRoomsState(Parcelable trendingRoomsState) {
    this.trendingRoomsState = trendingRoomsState;
  }

  public void setCreateAccountActivity(CreateAccountActivity createAccountActivity) {
    this.createAccountActivity = createAccountActivity;
  }

  public void setLoginActivity(LoginActivity loginActivity) {
    this.loginActivity = loginActivity;
  }

  public void setAppIcon(Drawable appIcon) {
    this.appIcon = appIcon;
  }

  /**
   * Both fields are replaced in one call, so getXmppConnection and getXmppConfig return values
   * from the same setConnection call.
   */
  public void setConnection(AbstractXMPPConnection connection, XMPPTCPConnectionConfiguration xmppConfig) {
    this.xmppConnection = connection;
    this.xmppConfig = xmppConfig;
  }

  public void setCurrentUser(String currentUser) {
    this.currentUser = currentUser;
  }

  public void setTabActivity(TabActivity tabActivity) {
    this.tabActivity = tabActivity;
  }

  public void setImageUri(Uri fileUri) {
    this.imageUri = fileUri;
  }

  /**
   * Registering an adapter here lets setBuddiesAndNotify reach it; registering null stops those
   * updates.
   */
  public void setContactAdapter(ContactAdapter contactAdapter) {
    this.contactAdapter = contactAdapter;
  }

  public void setMessageAdapter(MessageAdapter messageAdapter) {
    this.messageAdapter = messageAdapter;
  }

  /**
   * Target of setMessagesAndNotify and notifyMessageUpdate.
   */
  public void setPrivateChatAdapter(PrivateChatAdapter privateChatAdapter) {
    this.privateChatAdapter = privateChatAdapter;
  }

  /**
   * Because of the containsKey check, put never overwrites: with "a" mapped to X, adding Y for "a"
   * leaves X in place.
   */
  public void addPendingCallback(MessageAdapter adapter,
                                 String bareAddress) {
    if (!pendingCallbacks.containsKey(bareAddress)) {
      pendingCallbacks.put(bareAddress, adapter);
    }
  }

  public void setLoaded(boolean loaded) {
    this.loaded = loaded;
  }

  /**
   * setBuddiesAndNotify reloads this adapter before it updates contactAdapter.
   */
  public void setContactListAdapter(ContactListAdapter contactListAdapter) {
    this.contactListAdapter = contactListAdapter;
  }

  /**
   * setContactList reloads this adapter whenever it is non-null.
   */
  public void setHistoryAdapter(HistoryAdapter historyAdapter) {
    this.historyAdapter = historyAdapter;
  }

  public void setLoginTask(XmppLoginTask loginTask) {
    this.loginTask = loginTask;
  }

  public void setRoomDialogFragment(RoomDialogFragment roomDialogFragment) {
    this.roomDialogFragment = roomDialogFragment;
  }

  /**
   * Duplicate addresses are ignored, so the first adapter stays until removeRoomChatAdapter. Both
   * lists are appended together to keep their indices aligned.
   */
  public void addRoomChatAdapter(ChatMessageAdapter adapter,
                             String bareAddress) {
    if (!roomAddresses.contains(bareAddress)) {
      roomChatAdapters.add(adapter);
      this.roomAddresses.add(bareAddress);
    }
  }

  /**
   * Replaces the list reference; anyone holding the previous list from getRoomEntries keeps the
   * old object.
   */
  public void setRoomEntries(ArrayList<RoomEntry> roomEntries) {
    this.roomEntries = roomEntries;
  }

  /**
   * Stores the history first, then asks messageAdapter rather than privateChatAdapter to load it.
   */
  public void setMessages(ArrayList<ContactInfo> messages,
                          String bareAddress) {
    this.messages = messages;
    if (messageAdapter != null) {
      messageAdapter.loadMessages(bareAddress);
    }
  }

  /**
   * Status updates are dropped, not queued, while no messageAdapter is set.
   */
  public void notifyChatMessage(String status, String stanzaId) {
    if (messageAdapter != null) {
      messageAdapter.updateStatus(status, stanzaId);
    }
  }

  /**
   * Returns what setCurrentUser stored, or null before the first call.
   */
  public String getCurrentUser() {
    return currentUser;
  }

}
