package club.lanlerex.family;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Reads a WeChat export (TXT, CSV, JSON or ChatLab JSONL) on the device into the text messages
 * whose speaker is known. Messages the user should be told about come as
 * IllegalArgumentException with a short Chinese message; a failed read stays an IOException.
 */
final class WechatParser {
    private static final int MAX_BYTES = 5 * 1024 * 1024;
    /** A TXT block starts with "2023-05-01 12:30:45 妈妈"; seconds are optional. */
    private static final Pattern TXT_HEADER = Pattern.compile(
            "(\\d{4}[-/.]\\d{1,2}[-/.]\\d{1,2}\\s+\\d{1,2}:\\d{2}(?::\\d{2})?)\\s+(\\S.*)");
    /** What exports put in place of a picture, voice message and other non-text entries. */
    private static final Set<String> PLACEHOLDERS = new HashSet<>(Arrays.asList(
            "[图片]", "[语音]", "[视频]", "[表情]", "[动画表情]", "[文件]", "[位置]", "[链接]",
            "[名片]", "[红包]", "[转账]", "[语音通话]", "[视频通话]", "[小程序]", "[聊天记录]"));
    /**
     * Column or key names, lower case, in order of preference; the first non-empty one wins.
     * talker comes last because some exports use it for the chat rather than the sender.
     */
    private static final String[] SPEAKER = {
            "speaker", "sender", "sendername", "nickname", "发送者", "发送人", "昵称", "talker"};
    private static final String[] CONTENT = {
            "content", "message", "msg", "text", "strcontent", "内容", "消息", "消息内容"};
    private static final String[] TYPE = {"type", "msgtype", "类型", "消息类型"};
    private static final String[] TIME = {
            "time", "createtime", "strtime", "timestamp", "datetime", "date", "时间", "发送时间"};
    /** Type values taken as text: WeChat's 1, ChatLab's 0, or a written name. */
    private static final Set<String> TEXT_TYPES = new HashSet<>(Arrays.asList(
            "", "0", "1", "text", "文本", "文字", "文本消息"));
    private static final DateTimeFormatter CLOCK = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    private WechatParser() {}

    /** Identity equality is kept on purpose: two equal lines stay two messages. */
    static final class Message {
        final String speaker;
        /** "" when the export gives no time. */
        final String timestamp;
        final String text;

        Message(String speaker, String timestamp, String text) {
            this.speaker = speaker;
            this.timestamp = timestamp;
            this.text = text;
        }
    }

    static final class Parsed {
        /** Text messages with a known speaker, in file order. */
        final List<Message> messages;
        /** Distinct speakers of those messages, in order of first appearance. */
        final List<String> speakers;
        /** Entries left out: non-text, empty, or without a speaker. */
        final int skipped;

        Parsed(List<Message> messages, List<String> speakers, int skipped) {
            this.messages = Collections.unmodifiableList(messages);
            this.speakers = Collections.unmodifiableList(speakers);
            this.skipped = skipped;
        }
    }

    static boolean supportedName(String name) {
        return kind(name) != null;
    }

    /**
     * Reads at most MAX_BYTES of UTF-8 (a BOM is dropped) and parses it by the name's kind, which
     * the caller has checked with supportedName.
     */
    static Parsed read(InputStream input, String name) throws IOException {
        String kind = kind(name);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int read = input.read(buffer); read != -1; read = input.read(buffer)) {
            if (read > MAX_BYTES - bytes.size()) {
                throw new IllegalArgumentException("文件超过 5 MB，请分段导出后再选。");
            }
            bytes.write(buffer, 0, read);
        }
        String text;
        try {
            text = StandardCharsets.UTF_8.newDecoder()
                    .decode(ByteBuffer.wrap(bytes.toByteArray())).toString();
        } catch (CharacterCodingException error) {
            throw new IllegalArgumentException("文件不是 UTF-8 文字，无法读取。");
        }
        if (text.startsWith("\uFEFF")) text = text.substring(1);
        text = text.replace("\r\n", "\n").replace('\r', '\n');
        return switch (kind) {
            case "txt" -> txt(text);
            case "csv" -> csv(text);
            case "json" -> json(text);
            default -> jsonl(text);
        };
    }

    /** Cuts to at most max chars without splitting a surrogate pair; nothing is appended. */
    static String truncate(String text, int max) {
        if (text.length() <= max) return text;
        int end = max;
        if (end > 0 && Character.isHighSurrogate(text.charAt(end - 1))) end--;
        return text.substring(0, end);
    }

    /** One line: control, format, separator and whitespace runs become one space. */
    static String safeLabel(String name) {
        String label = name == null ? ""
                : name.replaceAll("[\\p{Cc}\\p{Cf}\\p{Zl}\\p{Zp}\\s]+", " ").trim();
        return label.isEmpty() ? "未命名文件" : label;
    }

    private static String kind(String name) {
        if (name == null) return null;
        String lower = name.trim().toLowerCase(Locale.ROOT);
        for (String kind : new String[]{"txt", "csv", "json", "jsonl"}) {
            if (lower.endsWith("." + kind)) return kind;
        }
        return null;
    }

    /** Blocks of a "date time speaker" line and the message lines below it. */
    private static Parsed txt(String text) {
        Collector out = new Collector();
        String speaker = null;
        String time = "";
        StringBuilder body = new StringBuilder();
        for (String line : text.split("\n", -1)) {
            Matcher header = TXT_HEADER.matcher(line.trim());
            if (header.matches()) {
                if (speaker != null) out.add(speaker, time, body.toString(), true);
                time = header.group(1);
                speaker = header.group(2);
                body.setLength(0);
            } else if (speaker != null) {
                // Lines before the first header are the export's title and are not messages.
                body.append(line).append('\n');
            }
        }
        if (speaker != null) out.add(speaker, time, body.toString(), true);
        return out.finish();
    }

    /** A header row names the columns; quoted fields may hold commas, "" and newlines. */
    private static Parsed csv(String text) {
        List<List<String>> rows = csvRows(text);
        List<String> header = rows.isEmpty() ? Collections.emptyList() : rows.get(0);
        int[] speaker = columns(header, SPEAKER);
        int[] content = columns(header, CONTENT);
        if (speaker.length == 0 || content.length == 0) {
            throw new IllegalArgumentException("CSV 第一行需要有发送者和内容两列。");
        }
        int[] type = columns(header, TYPE);
        int[] time = columns(header, TIME);
        Collector out = new Collector();
        for (List<String> row : rows.subList(1, rows.size())) {
            if (row.size() == 1 && row.get(0).trim().isEmpty()) continue;
            out.add(cell(row, speaker), time(cell(row, time)), cell(row, content),
                    TEXT_TYPES.contains(cell(row, type).toLowerCase(Locale.ROOT)));
        }
        return out.finish();
    }

    private static List<List<String>> csvRows(String text) {
        List<List<String>> rows = new ArrayList<>();
        List<String> row = new ArrayList<>();
        StringBuilder field = new StringBuilder();
        boolean quoted = false;
        for (int index = 0; index < text.length(); index++) {
            char c = text.charAt(index);
            if (quoted) {
                if (c != '"') {
                    field.append(c);
                } else if (index + 1 < text.length() && text.charAt(index + 1) == '"') {
                    field.append('"');
                    index++;
                } else {
                    quoted = false;
                }
            } else if (c == '"') {
                quoted = true;
            } else if (c == ',' || c == '\n') {
                row.add(field.toString());
                field.setLength(0);
                if (c == '\n') {
                    rows.add(row);
                    row = new ArrayList<>();
                }
            } else {
                field.append(c);
            }
        }
        if (field.length() > 0 || !row.isEmpty()) {
            row.add(field.toString());
            rows.add(row);
        }
        return rows;
    }

    /** Indices of the header cells matching names, in the order of names. */
    private static int[] columns(List<String> header, String[] names) {
        List<Integer> found = new ArrayList<>();
        for (String name : names) {
            for (int index = 0; index < header.size(); index++) {
                if (header.get(index).trim().toLowerCase(Locale.ROOT).equals(name)) found.add(index);
            }
        }
        int[] result = new int[found.size()];
        for (int index = 0; index < result.length; index++) result[index] = found.get(index);
        return result;
    }

    private static String cell(List<String> row, int[] columns) {
        for (int column : columns) {
            if (column < row.size() && !row.get(column).trim().isEmpty()) return row.get(column).trim();
        }
        return "";
    }

    /** An array of message objects, an object holding one under "messages", or ChatLab JSON. */
    private static Parsed json(String text) {
        Object value;
        try {
            value = new JSONTokener(text).nextValue();
        } catch (JSONException error) {
            throw brokenJson();
        }
        JSONArray rows;
        if (value instanceof JSONArray array) {
            rows = array;
        } else if (value instanceof JSONObject object) {
            if (object.has("chatlab")) {
                return chatLab(object.optJSONArray("members"), object.optJSONArray("messages"));
            }
            rows = object.optJSONArray("messages");
            if (rows == null) rows = new JSONArray();
        } else {
            throw brokenJson();
        }
        Collector out = new Collector();
        for (int index = 0; index < rows.length(); index++) {
            JSONObject row = rows.optJSONObject(index);
            if (row == null) {
                out.add("", "", "", false);
                continue;
            }
            out.add(field(row, SPEAKER), time(field(row, TIME)), field(row, CONTENT),
                    TEXT_TYPES.contains(field(row, TYPE).toLowerCase(Locale.ROOT)));
        }
        return out.finish();
    }

    /** One object a line; "_type" tells header, member and message records apart. */
    private static Parsed jsonl(String text) {
        JSONArray members = new JSONArray();
        JSONArray messages = new JSONArray();
        String[] lines = text.split("\n");
        for (int index = 0; index < lines.length; index++) {
            if (lines[index].trim().isEmpty()) continue;
            JSONObject record;
            try {
                record = new JSONObject(lines[index]);
            } catch (JSONException error) {
                throw new IllegalArgumentException("JSONL 第 " + (index + 1) + " 行格式有误，无法读取。");
            }
            String type = record.optString("_type");
            if (type.equals("member")) members.put(record);
            else if (type.equals("message")) messages.put(record);
        }
        return chatLab(members, messages);
    }

    /**
     * ChatLab records: sender is a member id, type 0 is text. The member's group nickname or
     * account name wins over the names on the message, so one person keeps one name.
     */
    private static Parsed chatLab(JSONArray members, JSONArray messages) {
        Map<String, String> names = new HashMap<>();
        for (int index = 0; members != null && index < members.length(); index++) {
            JSONObject member = members.optJSONObject(index);
            if (member == null) continue;
            String name = firstOf(member, "groupNickname", "accountName");
            String id = text(member.opt("platformId"));
            if (!id.isEmpty() && !name.isEmpty()) names.put(id, name);
        }
        Collector out = new Collector();
        for (int index = 0; messages != null && index < messages.length(); index++) {
            JSONObject row = messages.optJSONObject(index);
            if (row == null) {
                out.add("", "", "", false);
                continue;
            }
            String speaker = names.get(text(row.opt("sender")));
            if (speaker == null) speaker = firstOf(row, "groupNickname", "accountName");
            out.add(speaker, time(text(row.opt("timestamp"))), text(row.opt("content")),
                    text(row.opt("type")).equals("0"));
        }
        return out.finish();
    }

    private static String firstOf(JSONObject row, String... keys) {
        for (String key : keys) {
            String value = text(row.opt(key)).trim();
            if (!value.isEmpty()) return value;
        }
        return "";
    }

    /** The first non-empty value among keys matching names, compared without case. */
    private static String field(JSONObject row, String[] names) {
        for (String name : names) {
            for (Iterator<String> keys = row.keys(); keys.hasNext(); ) {
                String key = keys.next();
                if (!key.trim().toLowerCase(Locale.ROOT).equals(name)) continue;
                String value = text(row.opt(key)).trim();
                if (!value.isEmpty()) return value;
            }
        }
        return "";
    }

    /** Strings and numbers as text; null, objects and arrays as "". */
    private static String text(Object value) {
        return value instanceof String || value instanceof Number ? String.valueOf(value) : "";
    }

    /** Unix seconds (10 digits) or milliseconds (13) become local time; other values stay. */
    private static String time(String value) {
        String trimmed = value.trim();
        if (!trimmed.matches("\\d{10}|\\d{13}")) return trimmed;
        long number = Long.parseLong(trimmed);
        Instant instant = trimmed.length() == 10 ? Instant.ofEpochSecond(number) : Instant.ofEpochMilli(number);
        return CLOCK.format(instant.atZone(ZoneId.systemDefault()));
    }

    private static IllegalArgumentException brokenJson() {
        return new IllegalArgumentException("JSON 文件格式有误，无法读取。");
    }

    /** Keeps the text messages with a speaker and counts the rest. */
    private static final class Collector {
        private final List<Message> messages = new ArrayList<>();
        private final Set<String> speakers = new LinkedHashSet<>();
        private int skipped;

        void add(String speaker, String time, String text, boolean isText) {
            String name = speaker.trim();
            String body = text.trim();
            if (!isText || name.isEmpty() || body.isEmpty() || PLACEHOLDERS.contains(body)) {
                skipped++;
                return;
            }
            messages.add(new Message(name, time, body));
            speakers.add(name);
        }

        Parsed finish() {
            if (messages.isEmpty()) {
                throw new IllegalArgumentException("没有找到能确认说话人的文字消息，请检查导出文件。");
            }
            return new Parsed(messages, new ArrayList<>(speakers), skipped);
        }
    }
}
