// Backend replacement: the in-memory data behind Backend (members, bakings, comments, messages,
// favours, images, sessions).
package com.miritra.host;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/** The backend's data, in memory. Backend guards every access with its class lock. */
final class Store {
    /** Free-text profile fields of a member, all "" until set. */
    static final String[] PROFILE = {"BirthDay", "Province", "City", "District", "Address"};

    static final class Member {
        final int id;
        int type;
        int loginType;
        int credit;
        String mobile = "";
        String password = "";
        String openId = "";
        String openToken = "";
        String name = "";
        String avatar = "";
        final Map<String, String> profile = new LinkedHashMap<>();
        List<Img> shopImg = new ArrayList<>();
        List<Img> liceImg = new ArrayList<>();
        Double la;
        Double lo;

        Member(int id, int type, int loginType, String name) {
            this.id = id;
            this.type = type;
            this.loginType = loginType;
            this.name = name;
            for (String key : PROFILE) {
                profile.put(key, "");
            }
        }
    }

    static final class Baking {
        final int id;
        final int memId;
        final String title;
        final String content;
        final String created;
        String cover = "";
        List<Material> materials = new ArrayList<>();
        List<Step> steps = new ArrayList<>();
        int readNum;
        int favorNum;
        int commentCount;
        int shareCount;
        String fineTime = "";
        /** Member id → that member's rating (the mean of the four marks). */
        final Map<Integer, Double> ratings = new HashMap<>();

        Baking(int id, int memId, String title, String content, String created) {
            this.id = id;
            this.memId = memId;
            this.title = title;
            this.content = content;
            this.created = created;
        }

        double score() {
            return ratings.values().stream().mapToDouble(Double::doubleValue).average().orElse(0);
        }
    }

    record Img(int order, String id, String url) {}

    record Material(int order, String name, String dosage) {}

    record Step(int num, String desc, String img) {}

    record Comment(int id, int bakingId, int memId, String memName, String content,
                   int atMemId, String atMemName, String created) {}

    record Msg(int id, int from, int to, String fromName, String fromAvatar, String content,
               String created) {}

    final TreeMap<Integer, Member> members = new TreeMap<>();
    final Set<Integer> sessions = new HashSet<>();
    final TreeMap<Integer, Baking> bakings = new TreeMap<>();
    final TreeMap<Integer, Comment> comments = new TreeMap<>();
    final TreeMap<Integer, Msg> msgs = new TreeMap<>();
    /** Member id → favoured baking ids, oldest favour first. */
    final Map<Integer, LinkedHashSet<Integer>> favBakings = new HashMap<>();
    /** Member id → favoured member ids, oldest favour first. */
    final Map<Integer, LinkedHashSet<Integer>> favMembers = new HashMap<>();
    final Map<String, byte[]> images = new HashMap<>();
    private int imageSeq = 1;

    /** Ids count up from 1; nothing is ever deleted, so the next id follows the last key. */
    static int nextId(TreeMap<Integer, ?> map) {
        return map.isEmpty() ? 1 : map.lastKey() + 1;
    }

    Member addMember(int type, int loginType, String name) {
        Member m = new Member(nextId(members), type, loginType, name);
        members.put(m.id, m);
        return m;
    }

    Member byMobile(String mobile) {
        return mobile.isEmpty() ? null : members.values().stream()
                .filter(m -> m.mobile.equals(mobile)).findFirst().orElse(null);
    }

    Member byOpenId(int loginType, String openId) {
        return members.values().stream()
                .filter(m -> m.loginType == loginType && m.openId.equals(openId))
                .findFirst().orElse(null);
    }

    LinkedHashSet<Integer> favBakingsOf(int memId) {
        return favBakings.computeIfAbsent(memId, k -> new LinkedHashSet<>());
    }

    LinkedHashSet<Integer> favMembersOf(int memId) {
        return favMembers.computeIfAbsent(memId, k -> new LinkedHashSet<>());
    }

    /** A fresh sequence number for member images, e.g. "m3_avatar_" + nextImage() + ".jpg". */
    int nextImage() {
        return imageSeq++;
    }
}
