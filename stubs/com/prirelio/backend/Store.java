// Stand-in for the app's backend API server, in memory: the data and the logic behind the HTTP API
// (users, activities, comments, notifications, bookmarks, settings, GCM ids). Nothing is persisted.
package com.prirelio.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;

/** All methods are synchronized on the store; the JSON they return is a fresh copy. */
public class Store {

    /** An error answer: HTTP status plus the ErrorModel code. */
    public static class ApiException extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int status;
        final String code;

        public ApiException(int status, String code) {
            super(status + " " + code);
            this.status = status;
            this.code = code;
        }
    }

    static final String[] SETTINGS = {"email_notifications", "email_notifications_followed",
            "email_notifications_bookmarks", "email_notifications_recommendations",
            "email_notifications_friend_joined"};

    static class User {
        String id, name, email, password, facebookId, avatar, description = "", token;
        Set<String> following = new LinkedHashSet<String>();
        Map<String, Boolean> settings = new LinkedHashMap<String, Boolean>();
        Map<String, String> gcmIds = new LinkedHashMap<String, String>(); // registration id -> app version
    }

    static class Activity {
        String id, authorId, discipline, locationName, description, tz;
        Integer zoom;
        double lon, lat;
        String dateType, fromDay, toDay, timeType, timeFrom, timeTo;
        boolean canceled;
        Date updatedAt;
        List<String> enrolled = new ArrayList<String>();
        List<String> liked = new ArrayList<String>();
        List<Comment> comments = new ArrayList<Comment>();
    }

    static class Comment {
        String id, authorId, body;
        Date createdAt;
    }

    static class Notification {
        String recipientId, action, ownerId, userId, activityId, discipline;
        Date createdAt;
        boolean unread = true;
    }

    static class Bookmark {
        String id, userId, name;
        List<String> disciplines = new ArrayList<String>();
        double swLat, swLon, neLat, neLon;
        Date updatedAt;
    }

    private long nextId = 1;
    private final Map<String, User> users = new LinkedHashMap<String, User>();
    private final Map<String, User> byToken = new HashMap<String, User>();
    private final Map<String, Activity> activities = new LinkedHashMap<String, Activity>();
    private final List<Notification> notifications = new ArrayList<Notification>();
    private final Map<String, Bookmark> bookmarks = new LinkedHashMap<String, Bookmark>();

    private String newId() {
        return String.valueOf(nextId++);
    }

    // ---------------------------------------------------------------- users and authentication

    public synchronized User userByToken(String token) {
        return token == null ? null : byToken.get(token);
    }

    private User newUser(String name) {
        User u = new User();
        u.id = newId();
        u.name = name;
        u.token = UUID.randomUUID().toString().replace("-", "");
        for (String key : SETTINGS) {
            u.settings.put(key, Boolean.TRUE);
        }
        users.put(u.id, u);
        byToken.put(u.token, u);
        return u;
    }

    public synchronized JsonObject signUp(String name, String email, String password) {
        if (blank(name) || blank(email) || blank(password)) throw new ApiException(422, "creation_error");
        if (userByEmail(email) != null) throw new ApiException(422, "creation_error");
        User u = newUser(name.trim());
        u.email = email.trim();
        u.password = password;
        addNotification(u.id, "welcome", u.id, u.id, null);
        return userJson(u, u, true, false);
    }

    public synchronized JsonObject signIn(String email, String password) {
        User u = blank(email) ? null : userByEmail(email);
        if (u == null || u.password == null || !u.password.equals(password)) {
            throw new ApiException(401, "auth_error");
        }
        return userJson(u, u, true, false);
    }

    /** The Facebook id is read from the access token, so every token of one Facebook user means the same user. */
    public synchronized JsonObject facebook(String accessToken, String expires) {
        if (blank(accessToken)) throw new ApiException(401, "auth_error");
        if (!blank(expires)) {
            try {
                if (Long.parseLong(expires.trim()) < System.currentTimeMillis()) {
                    throw new ApiException(401, "auth_error");
                }
            } catch (NumberFormatException e) {
                throw new ApiException(401, "auth_error");
            }
        }
        String fbId = facebookIdOf(accessToken);
        for (User u : users.values()) {
            if (fbId.equals(u.facebookId)) return userJson(u, u, true, false);
        }
        User u = newUser("Facebook User " + fbId.substring(fbId.length() - 4));
        u.facebookId = fbId;
        addNotification(u.id, "welcome", u.id, u.id, null);
        return userJson(u, u, true, false);
    }

    /** A stand-in token reads STANDIN-<Facebook user id>-<random>. */
    static String facebookIdOf(String accessToken) {
        String[] parts = accessToken.split("-");
        if (parts.length != 3 || !parts[1].matches("\\d{15}")) throw new ApiException(401, "auth_error");
        return parts[1];
    }

    private User userByEmail(String email) {
        for (User u : users.values()) {
            if (u.email != null && u.email.equalsIgnoreCase(email.trim())) return u;
        }
        return null;
    }

    /** Resolves "me" to the caller; throws 401 / 404. */
    private User user(User caller, String id) {
        if ("me".equals(id)) return requireCaller(caller);
        User u = users.get(id);
        if (u == null) throw new ApiException(404, "not_found");
        return u;
    }

    static User requireCaller(User caller) {
        if (caller == null) throw new ApiException(401, "unauthorized");
        return caller;
    }

    public synchronized JsonObject getUser(User caller, String id) {
        return userJson(user(caller, id), caller, false, true);
    }

    public synchronized JsonObject follow(User caller, String id, boolean follow) {
        requireCaller(caller);
        User target = user(caller, id);
        if (target == caller) throw new ApiException(422, "follow_error");
        if (follow) {
            if (caller.following.add(target.id)) {
                addNotification(target.id, "followed", target.id, caller.id, null);
            }
        } else {
            caller.following.remove(target.id);
        }
        return userJson(target, caller, false, false);
    }

    public synchronized JsonArray followers(User caller, String id) {
        User target = user(caller, id);
        JsonArray out = new JsonArray();
        for (User u : users.values()) {
            if (u.following.contains(target.id)) {
                out.add(userJson(u, caller, false, false));
            }
        }
        return out;
    }

    public synchronized JsonArray following(User caller, String id) {
        User target = user(caller, id);
        JsonArray out = new JsonArray();
        for (String fid : target.following) {
            out.add(userJson(users.get(fid), caller, false, false));
        }
        return out;
    }

    /** Users the caller does not follow: those sharing the most activities with the caller first. */
    public synchronized JsonArray suggestedFriends(final User caller, String id) {
        requireCaller(caller);
        if (user(caller, id) != caller) throw new ApiException(403, "forbidden");
        final Map<String, Integer> shared = new HashMap<String, Integer>();
        List<User> candidates = new ArrayList<User>();
        for (User u : users.values()) {
            if (u != caller && !caller.following.contains(u.id)) {
                candidates.add(u);
                shared.put(u.id, 0);
            }
        }
        for (Activity a : activities.values()) {
            Set<String> people = new LinkedHashSet<String>(a.enrolled);
            people.add(a.authorId);
            if (!people.contains(caller.id)) continue;
            for (String pid : people) {
                if (shared.containsKey(pid)) {
                    shared.put(pid, shared.get(pid) + 1);
                }
            }
        }
        Collections.sort(candidates, new Comparator<User>() { // stable: otherwise sign-up order
            public int compare(User a, User b) {
                return shared.get(b.id) - shared.get(a.id);
            }
        });
        JsonArray out = new JsonArray();
        for (User u : candidates) {
            out.add(userJson(u, caller, false, false));
        }
        return out;
    }

    // ---------------------------------------------------------------- activities

    public synchronized JsonArray searchActivities(User caller, Map<String, String> q, TimeZone tz) {
        Double lat = number(q.get("lat")), lon = number(q.get("lon")), delta = number(q.get("delta"));
        String discipline = filterValue(q.get("discipline"));
        String[] days = resolveDays(filterValue(q.get("date")), null, null, tz, true);
        int[] filterMinutes = minutesRange(filterValue(q.get("time")), null, null, true);
        List<Activity> found = new ArrayList<Activity>();
        for (Activity a : activities.values()) {
            if (lat != null && lon != null && delta != null
                    && (Math.abs(a.lat - lat) > delta || Math.abs(a.lon - lon) > delta)) {
                continue;
            }
            if (discipline != null && !discipline.equals(a.discipline)) continue;
            if (days != null && (a.toDay.compareTo(days[0]) < 0 || a.fromDay.compareTo(days[1]) > 0)) continue;
            if (filterMinutes != null) {
                int[] activityMinutes = minutesRange(a.timeType, a.timeFrom, a.timeTo, false);
                if (!(activityMinutes[0] < filterMinutes[1] && filterMinutes[0] < Math.max(activityMinutes[1], activityMinutes[0] + 1))) continue;
            }
            found.add(a);
        }
        Collections.reverse(found);
        JsonArray out = new JsonArray();
        for (Activity a : found) {
            out.add(activityJson(a, caller));
        }
        return out;
    }

    private Activity activity(String id) {
        Activity a = activities.get(id);
        if (a == null) throw new ApiException(404, "not_found");
        return a;
    }

    public synchronized JsonObject getActivity(User caller, String id) {
        return activityJson(activity(id), caller);
    }

    public synchronized JsonObject createActivity(User caller, JsonObject body, TimeZone tz) {
        requireCaller(caller);
        Activity a = new Activity();
        a.authorId = caller.id;
        a.tz = tz.getID();
        applyFields(a, body);
        JsonObject time = obj(body, "time");
        JsonObject date = obj(time, "date");
        a.dateType = str(date, "type");
        if (a.dateType == null || a.dateType.length() == 0) {
            a.dateType = "any";
        }
        String[] days = resolveDays(a.dateType, str(date, "from"), str(date, "to"), tz, false);
        a.fromDay = days[0];
        a.toDay = days[1];
        a.id = newId();
        a.updatedAt = new Date();
        activities.put(a.id, a);

        Set<String> told = new LinkedHashSet<String>();
        for (User u : users.values()) {
            if (u.following.contains(caller.id) && told.add(u.id)) {
                addNotification(u.id, "created_follower", caller.id, caller.id, a);
            }
        }
        for (Bookmark b : bookmarks.values()) {
            boolean disciplineOk = b.disciplines.isEmpty() || b.disciplines.contains(a.discipline)
                    || b.disciplines.contains("any");
            if (disciplineOk && a.lat >= b.swLat && a.lat <= b.neLat && a.lon >= b.swLon && a.lon <= b.neLon
                    && !b.userId.equals(caller.id) && told.add(b.userId)) {
                addNotification(b.userId, "created_bookmark", caller.id, caller.id, a);
            }
        }
        return activityJson(a, caller);
    }

    /** The date of an existing activity cannot change (the app hides it); everything else can. */
    public synchronized JsonObject updateActivity(User caller, String id, JsonObject body) {
        requireCaller(caller);
        Activity a = activity(id);
        if (!a.authorId.equals(caller.id)) throw new ApiException(403, "forbidden");
        applyFields(a, body);
        a.updatedAt = new Date();
        return activityJson(a, caller);
    }

    private void applyFields(Activity a, JsonObject body) {
        if (body.has("discipline")) {
            a.discipline = str(body, "discipline");
        }
        if (body.has("description")) {
            a.description = str(body, "description") == null ? "" : str(body, "description");
        }
        if (body.has("location_name")) {
            a.locationName = str(body, "location_name");
        }
        if (body.has("location_zoom")) {
            a.zoom = body.get("location_zoom").isJsonNull() ? null : body.get("location_zoom").getAsInt();
        }
        JsonElement loc = body.get("location");
        if (loc != null && loc.isJsonArray() && loc.getAsJsonArray().size() >= 2) {
            a.lon = loc.getAsJsonArray().get(0).getAsDouble();
            a.lat = loc.getAsJsonArray().get(1).getAsDouble();
        } else if (a.id == null) {
            throw new ApiException(422, "creation_error");
        }
        JsonObject time = obj(obj(body, "time"), "time");
        if (time != null || a.id == null) {
            a.timeType = str(time, "type") == null ? "any" : str(time, "type");
            a.timeFrom = hhmm(str(time, "from"));
            a.timeTo = hhmm(str(time, "to"));
        }
        if (blank(a.discipline)) throw new ApiException(422, "creation_error");
        if (a.description == null) {
            a.description = "";
        }
    }

    /** DELETE = cancel; the enrolled users are told. */
    public synchronized JsonObject cancelActivity(User caller, String id) {
        requireCaller(caller);
        Activity a = activity(id);
        if (!a.authorId.equals(caller.id)) throw new ApiException(403, "forbidden");
        if (!a.canceled) {
            a.canceled = true;
            a.updatedAt = new Date();
            for (String uid : a.enrolled) {
                addNotification(uid, "canceled", a.authorId, caller.id, a);
            }
        }
        return activityJson(a, caller);
    }

    public synchronized JsonObject enroll(User caller, String id, boolean enroll) {
        requireCaller(caller);
        Activity a = activity(id);
        if (enroll && !a.enrolled.contains(caller.id)) {
            if (!"open".equals(status(a))) throw new ApiException(422, "activity_closed");
            a.enrolled.add(caller.id);
            a.updatedAt = new Date();
            addNotification(a.authorId, "enrolled", a.authorId, caller.id, a);
        } else if (!enroll && a.enrolled.remove(caller.id)) {
            a.updatedAt = new Date();
            addNotification(a.authorId, "disenrolled", a.authorId, caller.id, a);
        }
        return activityJson(a, caller);
    }

    public synchronized JsonObject like(User caller, String id, boolean like) {
        requireCaller(caller);
        Activity a = activity(id);
        if (like && !a.liked.contains(caller.id)) {
            a.liked.add(caller.id);
            a.updatedAt = new Date();
            addNotification(a.authorId, "liked", a.authorId, caller.id, a);
        } else if (!like && a.liked.remove(caller.id)) {
            a.updatedAt = new Date();
        }
        return activityJson(a, caller);
    }

    /** Oldest first. */
    public synchronized JsonArray comments(String activityId) {
        JsonArray out = new JsonArray();
        for (Comment c : activity(activityId).comments) {
            out.add(commentJson(c));
        }
        return out;
    }

    /** The author is the caller whatever the body says; answers the saved comment. */
    public synchronized JsonObject addComment(User caller, String activityId, JsonObject body) {
        requireCaller(caller);
        Activity a = activity(activityId);
        String text = str(body, "body");
        if (blank(text)) throw new ApiException(422, "creation_error");
        // A first comment by a not yet enrolled user counts as enrolling.
        boolean commentedBefore = false;
        for (Comment earlier : a.comments) {
            commentedBefore |= earlier.authorId.equals(caller.id);
        }
        if (!commentedBefore && "open".equals(status(a))) enroll(caller, activityId, true);
        Comment c = new Comment();
        c.id = newId();
        c.authorId = caller.id;
        c.body = text;
        c.createdAt = new Date();
        a.comments.add(c);
        a.updatedAt = c.createdAt;
        Set<String> told = new LinkedHashSet<String>();
        told.add(a.authorId);
        told.addAll(a.enrolled);
        for (String uid : told) {
            addNotification(uid, "commented", a.authorId, caller.id, a);
        }
        return commentJson(c);
    }

    // ---------------------------------------------------------------- notifications, settings, GCM

    private void addNotification(String recipientId, String action, String ownerId, String actorId, Activity a) {
        if (recipientId.equals(actorId) && !"welcome".equals(action)) return;
        Notification n = new Notification();
        n.recipientId = recipientId;
        n.action = action;
        n.ownerId = ownerId;
        n.userId = actorId;
        n.activityId = a == null ? null : a.id;
        n.discipline = a == null ? null : a.discipline;
        n.createdAt = new Date();
        notifications.add(n);
    }

    /** Newest first. */
    public synchronized JsonArray notifications(User caller) {
        requireCaller(caller);
        JsonArray out = new JsonArray();
        for (int i = notifications.size() - 1; i >= 0; i--) {
            Notification n = notifications.get(i);
            if (n.recipientId.equals(caller.id)) {
                JsonObject o = new JsonObject();
                o.addProperty("created_at", formatDate(n.createdAt));
                o.addProperty("action", n.action);
                o.add("owner", userJson(users.get(n.ownerId), caller, false, false));
                o.add("user", userJson(users.get(n.userId), caller, false, false));
                o.addProperty("unread", n.unread);
                put(o, "activity_id", n.activityId);
                put(o, "discipline", n.discipline);
                out.add(o);
            }
        }
        return out;
    }

    public synchronized JsonObject markNotificationsRead(User caller) {
        requireCaller(caller);
        int marked = 0;
        for (Notification n : notifications) {
            if (n.recipientId.equals(caller.id) && n.unread) {
                n.unread = false;
                marked++;
            }
        }
        JsonObject o = new JsonObject();
        o.addProperty("success", true);
        o.addProperty("marked", marked);
        return o;
    }

    public synchronized JsonObject settings(User caller) {
        JsonObject o = new JsonObject();
        for (Map.Entry<String, Boolean> e : requireCaller(caller).settings.entrySet()) {
            o.addProperty(e.getKey(), e.getValue());
        }
        return o;
    }

    /** Only the given flags change; a value other than "true"/"false" is a 422. */
    public synchronized JsonObject updateSettings(User caller, Map<String, String> params) {
        requireCaller(caller);
        for (String key : SETTINGS) {
            String v = params.get(key);
            if (v != null && !"true".equalsIgnoreCase(v) && !"false".equalsIgnoreCase(v)) {
                throw new ApiException(422, "validation_error");
            }
        }
        for (String key : SETTINGS) {
            if (params.get(key) != null) {
                caller.settings.put(key, Boolean.valueOf(params.get(key).toLowerCase()));
            }
        }
        return settings(caller);
    }

    /**
     * Register or consistency check (same request). An id the caller registered with another app
     * version is dropped and answered with an error, so the device registers a fresh one; an id
     * registered by another user moves to the caller.
     */
    public synchronized JsonObject registerGcm(User caller, String regId, String version) {
        requireCaller(caller);
        if (blank(regId)) throw new ApiException(422, "gcm_error");
        String known = caller.gcmIds.get(regId);
        if (known != null && version != null && !known.equals(version)) {
            caller.gcmIds.remove(regId);
            throw new ApiException(422, "gcm_outdated");
        }
        for (User u : users.values()) {
            u.gcmIds.remove(regId);
        }
        caller.gcmIds.put(regId, version == null ? "" : version);
        JsonObject o = new JsonObject();
        o.addProperty("success", true);
        o.addProperty("id", regId);
        put(o, "version", version);
        return o;
    }

    public synchronized JsonObject unregisterGcm(String regId) {
        boolean found = false;
        for (User u : users.values()) {
            found |= u.gcmIds.remove(regId) != null;
        }
        if (!found) throw new ApiException(404, "not_found");
        JsonObject o = new JsonObject();
        o.addProperty("success", true);
        o.addProperty("id", regId);
        return o;
    }

    /** Registration ids of a user (id -> app version), e.g. for tests. */
    public synchronized Map<String, String> gcmIds(String userId) {
        User u = users.get(userId);
        return u == null ? new HashMap<String, String>() : new LinkedHashMap<String, String>(u.gcmIds);
    }

    // ---------------------------------------------------------------- bookmarks

    public synchronized JsonArray bookmarks(User caller) {
        requireCaller(caller);
        JsonArray out = new JsonArray();
        for (Bookmark b : bookmarks.values()) {
            if (b.userId.equals(caller.id)) {
                out.add(bookmarkJson(b));
            }
        }
        return out;
    }

    private Bookmark bookmark(User caller, String id) {
        requireCaller(caller);
        Bookmark b = bookmarks.get(id);
        if (b == null || !b.userId.equals(caller.id)) throw new ApiException(404, "not_found");
        return b;
    }

    public synchronized JsonObject getBookmark(User caller, String id) {
        return bookmarkJson(bookmark(caller, id));
    }

    public synchronized JsonObject saveBookmark(User caller, String id, JsonObject body) {
        requireCaller(caller);
        Bookmark b = id == null ? new Bookmark() : bookmark(caller, id);
        JsonObject rect = obj(body, "rect");
        JsonObject sw = obj(rect, "sw"), ne = obj(rect, "ne");
        if (sw == null || ne == null || !sw.has("lat") || !sw.has("lon") || !ne.has("lat") || !ne.has("lon")) {
            throw new ApiException(422, id == null ? "creation_error" : "validation_error");
        }
        double lat1 = sw.get("lat").getAsDouble(), lat2 = ne.get("lat").getAsDouble();
        double lon1 = sw.get("lon").getAsDouble(), lon2 = ne.get("lon").getAsDouble();
        b.swLat = Math.min(lat1, lat2);
        b.neLat = Math.max(lat1, lat2);
        b.swLon = Math.min(lon1, lon2);
        b.neLon = Math.max(lon1, lon2);
        b.disciplines.clear();
        JsonElement ds = body.get("disciplines");
        if (ds != null && ds.isJsonArray()) {
            for (JsonElement d : ds.getAsJsonArray()) {
                if (!d.isJsonNull()) {
                    b.disciplines.add(d.getAsString());
                }
            }
        }
        b.name = str(body, "name");
        b.updatedAt = new Date();
        if (id == null) {
            b.id = newId();
            b.userId = caller.id;
            bookmarks.put(b.id, b);
        }
        return bookmarkJson(b);
    }

    public synchronized JsonObject deleteBookmark(User caller, String id) {
        Bookmark b = bookmark(caller, id);
        bookmarks.remove(b.id);
        return bookmarkJson(b);
    }

    // ---------------------------------------------------------------- JSON

    JsonObject userJson(User u, User caller, boolean withToken, boolean withActivities) {
        JsonObject o = new JsonObject();
        o.addProperty("id", u.id);
        o.addProperty("name", u.name);
        put(o, "avatar", u.avatar);
        put(o, "facebook_id", u.facebookId);
        o.addProperty("description", u.description);
        if (withToken) {
            o.addProperty("authentication_token", u.token);
        }
        o.addProperty("is_following", caller != null && caller.following.contains(u.id));
        if (withActivities) {
            JsonArray list = new JsonArray();
            List<Activity> own = new ArrayList<Activity>();
            for (Activity a : activities.values()) {
                if (a.authorId.equals(u.id)) {
                    own.add(a);
                }
            }
            for (int i = own.size() - 1; i >= 0; i--) {
                list.add(activityJson(own.get(i), caller));
            }
            o.add("activities", list);
        }
        return o;
    }

    JsonObject activityJson(Activity a, User caller) {
        JsonObject o = new JsonObject();
        o.addProperty("id", a.id);
        put(o, "location_name", a.locationName);
        o.add("location_zoom", a.zoom == null ? JsonNull.INSTANCE : new JsonPrimitive(a.zoom));
        o.addProperty("discipline", a.discipline);
        JsonArray loc = new JsonArray();
        loc.add(new JsonPrimitive(a.lon));
        loc.add(new JsonPrimitive(a.lat));
        o.add("location", loc);
        o.addProperty("description", a.description);
        o.add("author", userJson(users.get(a.authorId), caller, false, false));
        JsonObject date = new JsonObject();
        date.addProperty("type", a.dateType);
        date.addProperty("from", a.fromDay);
        date.addProperty("to", a.toDay);
        JsonObject time = new JsonObject();
        time.addProperty("type", a.timeType);
        put(time, "from", a.timeFrom);
        put(time, "to", a.timeTo);
        JsonObject t = new JsonObject();
        t.add("date", date);
        t.add("time", time);
        o.add("time", t);
        o.addProperty("comments_count", a.comments.size());
        o.addProperty("enrolled_count", a.enrolled.size());
        o.addProperty("status", status(a));
        o.addProperty("updated_at", formatDate(a.updatedAt));
        o.addProperty("enrolled", caller != null && a.enrolled.contains(caller.id));
        o.add("enrolled_users", usersJson(a.enrolled, caller));
        o.addProperty("professional", false);
        o.add("liked_users", usersJson(a.liked, caller));
        o.addProperty("liked_count", a.liked.size());
        return o;
    }

    private JsonArray usersJson(List<String> ids, User caller) {
        JsonArray out = new JsonArray();
        for (String id : ids) {
            out.add(userJson(users.get(id), caller, false, false));
        }
        return out;
    }

    JsonObject commentJson(Comment c) {
        JsonObject o = new JsonObject();
        o.addProperty("id", c.id);
        o.addProperty("created_at", formatDate(c.createdAt));
        o.addProperty("body", c.body);
        o.add("author", userJson(users.get(c.authorId), null, false, false));
        return o;
    }

    JsonObject bookmarkJson(Bookmark b) {
        JsonObject o = new JsonObject();
        o.addProperty("id", b.id);
        JsonArray ds = new JsonArray();
        for (String d : b.disciplines) {
            ds.add(new JsonPrimitive(d));
        }
        o.add("disciplines", ds);
        JsonObject sw = new JsonObject(), ne = new JsonObject(), rect = new JsonObject();
        sw.addProperty("lat", b.swLat);
        sw.addProperty("lon", b.swLon);
        ne.addProperty("lat", b.neLat);
        ne.addProperty("lon", b.neLon);
        rect.add("sw", sw);
        rect.add("ne", ne);
        o.add("rect", rect);
        o.addProperty("updated_at", formatDate(b.updatedAt));
        put(o, "name", b.name);
        return o;
    }

    static void put(JsonObject o, String key, String value) {
        o.add(key, value == null ? JsonNull.INSTANCE : new JsonPrimitive(value));
    }

    static JsonObject obj(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e != null && e.isJsonObject() ? e.getAsJsonObject() : null;
    }

    static String str(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e == null || e.isJsonNull() || !e.isJsonPrimitive() ? null : e.getAsString();
    }

    static boolean blank(String s) {
        return s == null || s.trim().length() == 0;
    }

    /** ISO 8601 with a colon in the offset, e.g. 2013-07-01T18:30:00+02:00. */
    static String formatDate(Date d) {
        String s = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ").format(d);
        return s.substring(0, s.length() - 2) + ":" + s.substring(s.length() - 2);
    }

    // ---------------------------------------------------------------- dates and times

    /** "open", "past" (the last day's end time is over) or "canceled". */
    String status(Activity a) {
        if (a.canceled) return "canceled";
        int[] day = ymd(a.toDay);
        Calendar end = Calendar.getInstance(TimeZone.getTimeZone(a.tz));
        end.clear();
        end.set(day[0], day[1] - 1, day[2]);
        end.add(Calendar.MINUTE, minutesRange(a.timeType, a.timeFrom, a.timeTo, false)[1]);
        return end.getTimeInMillis() < System.currentTimeMillis() ? "past" : "open";
    }

    /** Null (no filter) for empty / "any" / "all" values. */
    static String filterValue(String v) {
        return blank(v) || "any".equals(v) || "all".equals(v) ? null : v.trim();
    }

    /**
     * Days as "yyyy-MM-dd" {from, to} for a date type: today, tomorrow, this-week (today .. Sunday),
     * next-week (next Monday .. Sunday), this-weekend, range (given from/to) or an exact date.
     * Anything else: null for a filter, today for an activity.
     */
    static String[] resolveDays(String type, String from, String to, TimeZone tz, boolean filter) {
        Calendar c = Calendar.getInstance(tz);
        String today = day(c);
        if (type == null || "any".equals(type)) return filter ? null : new String[] {today, today};
        int toSunday = (8 - c.get(Calendar.DAY_OF_WEEK)) % 7;
        if ("today".equals(type)) {
            return new String[] {today, today};
        } else if ("tomorrow".equals(type)) {
            c.add(Calendar.DATE, 1);
            return new String[] {day(c), day(c)};
        } else if ("this-week".equals(type)) {
            c.add(Calendar.DATE, toSunday);
            return new String[] {today, day(c)};
        } else if ("this-weekend".equals(type)) {
            c.add(Calendar.DATE, Math.max(0, toSunday - 1));
            String sat = day(c);
            c.add(Calendar.DATE, toSunday == 0 ? 0 : 1);
            return new String[] {sat, day(c)};
        } else if ("next-week".equals(type)) {
            c.add(Calendar.DATE, toSunday + 1);
            String monday = day(c);
            c.add(Calendar.DATE, 6);
            return new String[] {monday, day(c)};
        } else if ("range".equals(type)) {
            String f = parseDay(from), t = parseDay(to);
            f = f != null ? f : (t != null ? t : today);
            t = t != null ? t : f;
            return f.compareTo(t) <= 0 ? new String[] {f, t} : new String[] {t, f};
        }
        String exact = parseDay(type);
        if (exact != null) return new String[] {exact, exact};
        return filter ? null : new String[] {today, today};
    }

    private static String day(Calendar c) {
        return String.format("%04d-%02d-%02d", c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1,
                c.get(Calendar.DAY_OF_MONTH));
    }

    /** Lenient: "2013-7-1", "2013-07-01", "2013-07-01T10:00:00+02:00" ... */
    static String parseDay(String s) {
        int[] d = ymd(s);
        return d == null ? null : String.format("%04d-%02d-%02d", d[0], d[1], d[2]);
    }

    private static int[] ymd(String s) {
        if (blank(s)) return null;
        String[] p = s.trim().split("[^0-9]+");
        if (p.length < 3 || p[0].length() != 4) return null;
        try {
            int[] d = {Integer.parseInt(p[0]), Integer.parseInt(p[1]), Integer.parseInt(p[2])};
            return d[1] >= 1 && d[1] <= 12 && d[2] >= 1 && d[2] <= 31 ? d : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * Minutes of the day {from, to} for a time type: morning 06-12, afternoon 12-17, evening
     * 17-24, range/exact (from/to "H:mm"; an end before the start means midnight). Anything else
     * (any, all-day): null for a filter, the whole day for an activity.
     */
    static int[] minutesRange(String type, String from, String to, boolean filter) {
        if ("morning".equals(type)) {
            return new int[] {360, 720};
        } else if ("afternoon".equals(type)) {
            return new int[] {720, 1020};
        } else if ("evening".equals(type)) {
            return new int[] {1020, 1440};
        }
        int f = minutes(from), t = minutes(to);
        if (("range".equals(type) || "exact".equals(type)) && f >= 0) return new int[] {f, t < f ? 1440 : t};
        return filter ? null : new int[] {0, 1440};
    }

    private static int minutes(String hhmm) {
        if (blank(hhmm)) return -1;
        String[] p = hhmm.trim().split("[^0-9]+");
        try {
            int h = Integer.parseInt(p[0]), m = p.length > 1 ? Integer.parseInt(p[1]) : 0;
            return h >= 0 && h <= 24 && m >= 0 && m < 60 ? Math.min(1440, h * 60 + m) : -1;
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /** "9:5" -> "09:05"; unparsable values are kept as they are. */
    static String hhmm(String s) {
        int m = minutes(s);
        return m < 0 ? s : String.format("%02d:%02d", m / 60, m % 60);
    }

    private static Double number(String s) {
        try {
            return blank(s) ? null : Double.valueOf(s.trim());
        } catch (NumberFormatException e) {
            throw new ApiException(422, "validation_error");
        }
    }
}
