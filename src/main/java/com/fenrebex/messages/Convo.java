/*
 * Holds one message of a conversation: the other party's address, text, creation time, delivery
 * state, direction, media references and display flags. The JSON constructor fills it from a
 * server record using the keys "other", "created_at", "text", "is_recv", "state", "id" and
 * "media". The empty constructor leaves every field at its default, and callers fill it through
 * the setters. ConvoParser builds these objects. MessageAdapter reads received, state, media and
 * showProgress to choose a bubble layout and status text.
 */
package com.fenrebex.messages;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.fenrebex.Misc.ApiErrorHandler;

public class Convo {

    private boolean received = false;
    private String address = null;
    private String state = null;
    private String contactName = null;
    private String text = null;
    private Date createdAt = null;
    private String id = null;
    private File attachment;
    /**
     * Starts as an empty list rather than null, so hasMedia and getMedia work on objects built by
     * either constructor.
     */
    private ArrayList<String> media = new ArrayList<String>();
    private boolean showProgress = false;
    /**
     * Kept apart from the media list. The JSON constructor sets it to the parsed media entries,
     * and setMediaCount changes it.
     */
    private int mediaCount = 0;
    private boolean flagged = false;

    public Convo(JSONObject obj) {
        // A missing key does not throw here: the opt methods fall back to defaults, and "is_recv"
        // falls back to false.
        address = obj.optString("other");
        createdAt = ApiErrorHandler.parseDate(obj.optString("created_at"));
        text = obj.optString("text");
        received = obj.optBoolean("is_recv", false);
        state = obj.optString("state");
        id = obj.optString("id");

        JSONArray array = obj.optJSONArray("media");
        // A JSONException stops reading further entries but is only printed. Entries added before
        // it are kept, and construction continues.
        try {
            if (array != null && array.length() > 0) {
                for (int k = 0; k < array.length(); k++) {
                    media.add(array.getString(k));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // For example, a "media" array of three strings gives a list of 3 entries and a mediaCount
        // of 3. After this point, addMedia does not change the count.
        mediaCount = media.size();
    }

    public Convo() {

    }

    public Date getCreatedAt() {
        return createdAt;
    }

    public File getAttachment() {
        return attachment;
    }

    /**
     * Returns the live list, not a copy, so a caller's changes alter this message's media.
     */
    public ArrayList<String> getMedia() {
        return media;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    /**
     * Returns a boxed Boolean. It is true when the list has at least one entry, whatever
     * mediaCount holds.
     */
    public Boolean hasMedia() {
        return media.size() > 0;
    }

    public String getId() {
        return id;
    }

    public boolean isShowProgress() {
        return showProgress;
    }

    public boolean isReceived() {
        return received;
    }

    public String getContactName() {
        return contactName;
    }

    public String getAddress() {
        return address;
    }

    public String getState() {
        return state;
    }

    public String getText() {
        return text;
    }

    public boolean isFlagged() {
        return flagged;
    }

    public void setCreatedAt(Date createdAt) {
        this.createdAt = createdAt;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setContactName(String contactName) {
        this.contactName = contactName;
    }

    public int getMediaCount() {
        return mediaCount;
    }

    public void setState(String state) {
        this.state = state;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setReceived(boolean received) {
        this.received = received;
    }

    public void setShowProgress(boolean showProgress) {
        this.showProgress = showProgress;
    }

    public void setFlagged(boolean flagged) {
        this.flagged = flagged;
    }

    /**
     * Appends to the list only; mediaCount keeps its previous value.
     */
    public void addMedia(String media) {
        this.media.add(media);
    }

    public void setAttachment(File attachment) {
        this.attachment = attachment;
    }

    public void setMediaCount(int mediaCount) {
        this.mediaCount = mediaCount;
    }
}
