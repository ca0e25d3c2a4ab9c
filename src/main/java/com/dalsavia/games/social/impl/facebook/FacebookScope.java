/*
 * Maps each Facebook permission to the exact string the Facebook SDK expects, and splits
 * permission lists into read and publish groups, since Facebook takes the two in separate
 * requests. filter hands the list to getScopesForRead or getScopesForPublish, and both ask
 * isPublishPermission about each element in turn. The two keep input order and are complements, so
 * every element ends up in exactly one of the two results. toListOfString turns a list of
 * constants into the strings the SDK calls take.
 */
package com.dalsavia.games.social.impl.facebook;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Holds Facebook permissions supported by the util functions
 */
public enum FacebookScope {

    /**
     * The constructor argument is the permission's wire name, which toString returns; name() still
     * gives the constant name, such as FB_EMAIL.
     */
    FB_ADS_MANAGEMENT("ads_management"),
    FB_CREATE_EVENT("create_event"),
    FB_CREATE_NOTE("create_note"),
    FB_EMAIL("email"),
    FB_EXPORT_STREAM("export_stream"),
    FB_FRIENDS_ABOUT_ME("friends_about_me"),
    FB_FRIENDS_ACTIVITIES("friends_activities"),
    FB_FRIENDS_BIRTHDAY("friends_birthday"),
    FB_FRIENDS_CHECKINS("friends_checkins"),
    FB_FRIENDS_EDUCATION_HISTORY("friends_education_history"),
    FB_FRIENDS_EVENTS("friends_events"),
    FB_FRIENDS_GAMES_ACTIVITY("friends_games_activity"),
    FB_FRIENDS_GROUPS("friends_groups"),
    FB_FRIENDS_HOMETOWN("friends_hometown"),
    FB_FRIENDS_INTERESTS("friends_interests"),
    FB_FRIENDS_LIKES("friends_likes"),
    FB_FRIENDS_LOCATION("friends_location"),
    FB_FRIENDS_NOTES("friends_notes"),
    FB_FRIENDS_ONLINE_PRESENCE("friends_online_presence"),
    FB_FRIENDS_PHOTO_VIDEO_TAGS("friends_photo_video_tags"),
    FB_FRIENDS_PHOTOS("friends_photos"),
    FB_FRIENDS_QUESTIONS("friends_questions"),
    FB_FRIENDS_RELATIONSHIP_DETAILS("friends_relationship_details"),
    FB_FRIENDS_RELATIONSHIPS("friends_relationships"),
    FB_FRIENDS_RELIGION_POLITICS("friends_religion_politics"),
    FB_FRIENDS_STATUS("friends_status"),
    FB_FRIENDS_SUBSCRIPTIONS("friends_subscriptions"),
    FB_FRIENDS_VIDEOS("friends_videos"),
    FB_FRIENDS_WEBSITE("friends_website"),
    FB_FRIENDS_WORK_HISTORY("friends_work_history"),
    FB_MANAGE_FRIENDLISTS("manage_friendlists"),
    FB_MANAGE_NOTIFICATIONS("manage_notifications"),
    FB_MANAGE_PAGES("manage_pages"),
    FB_OFFLINE_ACCESS("offline_access"),
    FB_PHOTO_UPLOAD("photo_upload"),
    FB_PUBLISH_ACTIONS("publish_actions"),
    FB_PUBLISH_STREAM("publish_stream"),
    FB_READ_FRIENDLISTS("read_friendlists"),
    FB_READ_INSIGHTS("read_insights"),
    FB_READ_MAILBOX("read_mailbox"),
    FB_READ_PAGE_MAILBOXES("read_page_mailboxes"),
    FB_READ_REQUESTS("read_requests"),
    FB_READ_STREAM("read_stream"),
    FB_RSVP_EVENT("rsvp_event"),
    FB_SHARE_ITEM("share_item"),
    FB_SMS("sms"),
    FB_STATUS_UPDATE("status_update"),
    FB_USER_ABOUT_ME("user_about_me"),
    FB_USER_ACTIVITIES("user_activities"),
    FB_USER_BIRTHDAY("user_birthday"),
    FB_USER_CHECKINS("user_checkins"),
    FB_USER_EDUCATION_HISTORY("user_education_history"),
    FB_USER_EVENTS("user_events"),
    FB_USER_GAMES_ACTIVITY("user_games_activity"),
    FB_USER_GROUPS("user_groups"),
    FB_USER_HOMETOWN("user_hometown"),
    FB_USER_INTERESTS("user_interests"),
    FB_USER_LIKES("user_likes"),
    FB_USER_LOCATION("user_location"),
    FB_USER_NOTES("user_notes"),
    FB_USER_ONLINE_PRESENCE("user_online_presence"),
    FB_USER_PHOTO_VIDEO_TAGS("user_photo_video_tags"),
    FB_USER_PHOTOS("user_photos"),
    FB_USER_QUESTIONS("user_questions"),
    FB_USER_RELATIONSHIP_DETAILS("user_relationship_details"),
    FB_USER_RELATIONSHIPS("user_relationships"),
    FB_USER_RELIGION_POLITICS("user_religion_politics"),
    FB_USER_STATUS("user_status"),
    FB_USER_SUBSCRIPTIONS("user_subscriptions"),
    FB_USER_VIDEOS("user_videos"),
    FB_USER_WEBSITE("user_website"),
    FB_USER_WORK_HISTORY("user_work_history"),
    FB_VIDEO_UPLOAD("video_upload"),
    FB_XMPP_LOGIN("xmpp_login");

    /**
     * A permission counts as publish when its string starts with either prefix, so manage_pages,
     * manage_friendlists and publish_stream all fall on the publish side.
     */
    private static final String PUBLISH_PERMISSION_PREFIX = "publish";
    private static final String MANAGE_PERMISSION_PREFIX = "manage";
    /**
     * Publish permissions whose strings start with neither prefix. The double-brace form fills an
     * anonymous HashSet subclass once, when the class loads.
     */
    private static final Set<String> OTHER_PUBLISH_PERMISSIONS = new HashSet <String>() {{
        add("ads_management");
        add("create_event");
        add("rsvp_event");
    }};
    /**
     * Set once by the constructor from the literal beside each constant.
     */
    private final String scope;

    FacebookScope(String scope) {
        this.scope = scope;
    }

    @Override
    public String toString() {
        // Returns the permission string, not the constant name: FB_READ_STREAM.toString() is
        // "read_stream".
        return scope;
    }

    /**
     * Converts a list of FacebookScopes to a List of strings
     * @param scopes list of FacebookScopes
     * @return list of string representation
     */
    public static List<String> toListOfString(List<FacebookScope> scopes) {
        // Keeps order and duplicates, one string per element. A null list fails in the for-each,
        // and a null element fails on toString().
        List<String> scopeList = new ArrayList<String>();
        for (FacebookScope scope : scopes) {
            scopeList.add(scope.toString());
        }
        return scopeList;
    }

    /**
     * Verifies if a scopes is publish permission. Facebook requires separate request for publish permission.
     * @param scope FacebookScope
     * @return true if scope is publish permission
     */
    private static boolean isPublishPermission(FacebookScope scope) {
        // Logs every permission it checks. Example: "create_event" matches no prefix but is in the
        // set, so it is publish; "status_update" and "photo_upload" match neither and count as
        // read.
        String permission = scope.toString();
        Log.d("FacebookScope", "isPublishPermission : " + permission);
        return permission != null &&
                (permission.startsWith(PUBLISH_PERMISSION_PREFIX) || permission.startsWith(MANAGE_PERMISSION_PREFIX)
                        || OTHER_PUBLISH_PERMISSIONS.contains(permission));
    }

    /**
     * Keeps the elements isPublishPermission rejects, in input order; an empty input gives an
     * empty list.
     */
    private static List<FacebookScope> getScopesForRead(List<FacebookScope> fbScopes) {
        List<FacebookScope> readScopes = new ArrayList<FacebookScope>();
        for (FacebookScope scope : fbScopes) {
            if (!isPublishPermission(scope)) {
                readScopes.add(scope);
            }
        }
        return readScopes;
    }

    private static List<FacebookScope> getScopesForPublish(List<FacebookScope> fbScopes) {
        List<FacebookScope> publishScopes = new ArrayList<FacebookScope>();
        for (FacebookScope scope : fbScopes) {
            if (isPublishPermission(scope)) {
                publishScopes.add(scope);
            }
        }
        return publishScopes;
    }

    /**
     * Filters input list of FacebookScopes to either its read permissions or its publish permissions.
     * @param fbScopes input list of FacebookScopes
     * @param toRead  true if return value should contains just read permissions from list {@code fbScopes}
     *                false if return value should contains just write permissions from list {@code fbScopes}
     * @return list of read/write permissions based on {@code toRead} flag.
     */
    public static List<FacebookScope> filter(List<FacebookScope> fbScopes, boolean toRead) {
        // The log call reads fbScopes first, so a null list throws here. Example: [FB_EMAIL,
        // FB_PUBLISH_ACTIONS, FB_RSVP_EVENT] gives [FB_EMAIL] when toRead is true and
        // [FB_PUBLISH_ACTIONS, FB_RSVP_EVENT] when it is false.
        Log.d("FacebookScope", "filter : " + fbScopes.toString());
        if (toRead) {
            return getScopesForRead(fbScopes);
        } else {
            return getScopesForPublish(fbScopes);
        }
    }
}
