/*
 * Part of the replacement backend (stubs/server): the state the real backend keeps (loaded from
 * seed.json) and the answer of every endpoint the app calls, as the inner JSON that the screens
 * parse. Billing is a stand-in: nothing here ever turns an order paid.
 */
package stubserver;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Pattern;

@SuppressWarnings("unchecked")
public final class Backend {

    private static final Pattern PHONE = Pattern.compile("^1[3-9]\\d{9}$");
    private static final String[] ATTRIBUTES = {"zhuanti_id", "nianji_id", "xueduan_id", "xueke_id", "subject_id", "module_id"};

    public final Map<String, Object> seed;
    private final List<Map<String, Object>> users;
    public final List<Map<String, Object>> orders;
    public final List<Map<String, Object>> records = new ArrayList<>();
    public final List<Map<String, String>> feedback = new ArrayList<>();
    /** verifycode_id → {phone, code} */
    public final Map<String, String[]> phoneCodes = new TreeMap<>();
    private final SecureRandom random = new SecureRandom();
    private long nextId = 1000;

    public Backend(Path seedFile) throws Exception {
        seed = (Map<String, Object>) Json.parse(new String(Files.readAllBytes(seedFile), StandardCharsets.UTF_8));
        users = list(seed, "users");
        orders = list(seed, "orders");
    }

    /**
     * @param endpoint the path after /api/, lower case, such as "user/login"
     * @return the inner JSON: code, msg and data as the calling screen reads them
     */
    public synchronized Map<String, Object> handle(String endpoint, Map<String, String> args) {
        switch (endpoint) {
            case "user/get_phone_code": return phoneCode(args.get("phone"));
            case "user/login": return login(args);
            case "user/add_user": return addUser(args);
            case "user/get_user_data": return userData(args.get("uid"));
            case "user/change_bind_phone": return changePhone(args);
            case "user/add_app_download": return ok(map("download_id", String.valueOf(++nextId)));
            case "user/add_resources_record": return addRecord(args);
            case "user/get_resources_record_list": return recordList(args);
            case "product/get_service_info": return ok(seed.get("service_info"));
            case "product/get_app_version": return ok(seed.get("app_version"));
            case "product/get_activity_access_list": return ok(map("list", seed.get("activity")));
            case "price.product/get_vip_price_list": return ok(map("list", seed.get("vip_prices")));
            case "resource.course/get_course_list": return courseList(args);
            case "resource.course/get_hot_course": return hotCourses(args);
            case "resource.course/get_course_detail": return courseDetail(args);
            case "resource.resources/get_resources_list": return resourceList(args);
            case "resource.resources/get_resource_details": return resourceDetails(args.get("resources_id"));
            case "resource.subject/course_list": return subjectCourses(args.get("subject_id"));
            case "resource.subject/get_subject_detail": return subjectDetail(args.get("subject_id"));
            case "feedback/index": feedback.add(args); return ok(map());
            case "weixin_pay/index":
            case "order/index": return qrOrder(args);
            case "weixin_pay/queryorder":
            case "order/get_order": return queryOrder(args.get("out_trade_no"));
            case "weixin_pay/wechat_app_pay": return weChatAppPay(args);
            case "order/alipay_app": return aliPayApp(args);
            case "order/dangbei_app": return dangBeiApp(args);
            case "weixin_pay/get_order_list": return orderList(args.get("uid"));
            default: return fail(404, "未知接口 " + endpoint);
        }
    }

    // ---------------------------------------------------------------- users

    private Map<String, Object> phoneCode(String phone) {
        if (phone == null || !PHONE.matcher(phone).matches()) return fail(10002, "手机号格式不正确");
        // The code reaches no phone in this stub: it is kept only in phoneCodes, where
        // TestSupport.codeSentTo reads it back, while the real service sends it to the phone by
        // SMS for the user to read.
        final String code = String.format("%06d", random.nextInt(1000000));
        final String id = String.valueOf(++nextId);
        phoneCodes.put(id, new String[]{phone, code});
        return ok(map("verifycode_id", id));
    }

    /** A code is good once, for the phone it was sent to. */
    private boolean useCode(String id, String phone, String code) {
        if (!codeFits(id, phone, code)) return false;
        phoneCodes.remove(id);
        return true;
    }

    private boolean codeFits(String id, String phone, String code) {
        final String[] issued = id == null ? null : phoneCodes.get(id);
        return issued != null && issued[0].equals(phone) && issued[1].equals(code);
    }

    private Map<String, Object> login(Map<String, String> args) {
        Map<String, Object> user = user("phone", args.get("phone"));
        if (args.containsKey("password")) {
            if (user == null || !String.valueOf(user.get("password")).equals(args.get("password"))) {
                return fail(10004, "手机号或密码错误");
            }
        } else {
            if (!useCode(args.get("verifycode_id"), args.get("phone"), args.get("verifycode"))) return fail(10007, "验证码错误");
            if (user == null) user = newUser(args.get("phone"), "");
        }
        return ok(map("id", String.valueOf(user.get("id")), "phone", user.get("phone"), "email", user.get("email"), "is_vip", isVip(user)));
    }

    private Map<String, Object> addUser(Map<String, String> args) {
        if (!useCode(args.get("verifycode_id"), args.get("phone"), args.get("verifycode"))) return fail(10007, "验证码错误");
        if (user("phone", args.get("phone")) != null) return fail(10008, "该手机号已注册");
        return ok(map("uid", String.valueOf(newUser(args.get("phone"), args.get("password")).get("id"))));
    }

    private Map<String, Object> newUser(String phone, String password) {
        final long id = users.stream().mapToLong(u -> num(u.get("id"))).max().orElse(0) + 1;
        final Map<String, Object> user = map("id", id, "phone", phone, "password", password, "email", "",
                "username", "user" + id, "vip_end", 0L, "points", 0L);
        users.add(user);
        return user;
    }

    private Map<String, Object> userData(String uid) {
        final Map<String, Object> user = user("id", uid);
        if (user == null) return fail(10006, "用户不存在");
        final long end = vipEnd(user);
        final String endStr = end > 0 ? new SimpleDateFormat("yyyy-MM-dd").format(new Date(end * 1000)) : "";
        final boolean vip = isVip(user);
        return ok(map("phone", user.get("phone"), "username", user.get("username"), "email", user.get("email"),
                "is_vip", vip, "end_time", end, "end_time_str", endStr, "points", String.valueOf(user.get("points")),
                "remind_str", vip ? "温馨提示：您的会员于" + endStr + "截止" : "温馨提示：开通会员即可观看全部课程"));
    }

    private Map<String, Object> changePhone(Map<String, String> args) {
        final Map<String, Object> user = user("id", args.get("uid"));
        if (user == null) return fail(10006, "用户不存在");
        if (!codeFits(args.get("old_verifycode_id"), (String) user.get("phone"), args.get("old_verifycode"))) return fail(10007, "原手机号验证码错误");
        if (!codeFits(args.get("verifycode_id"), args.get("new_phone"), args.get("verifycode"))) return fail(10007, "新手机号验证码错误");
        if (user("phone", args.get("new_phone")) != null) return fail(10008, "该手机号已被使用");
        // Both codes are used up only when the change goes through.
        phoneCodes.remove(args.get("old_verifycode_id"));
        phoneCodes.remove(args.get("verifycode_id"));
        user.put("phone", args.get("new_phone"));
        return ok(null);
    }

    private Map<String, Object> user(String key, String value) {
        for (Map<String, Object> u : users) if (String.valueOf(u.get(key)).equals(value)) return u;
        return null;
    }

    private boolean isVip(Map<String, Object> user) {
        return vipEnd(user) > System.currentTimeMillis() / 1000;
    }

    /** The user's VIP end (seconds): vip_end, or a paid order's months from its time, whichever ends later. */
    private long vipEnd(Map<String, Object> user) {
        long end = num(user.get("vip_end"));
        for (Map<String, Object> o : orders) {
            if (Boolean.TRUE.equals(o.get("paid")) && num(o.get("uid")) == num(user.get("id"))) {
                end = Math.max(end, ZonedDateTime.ofInstant(Instant.ofEpochSecond(num(o.get("update_time"))), ZoneOffset.UTC)
                        .plusMonths(num(o.get("months"))).toEpochSecond());
            }
        }
        return end;
    }

    private Map<String, Object> addRecord(Map<String, String> args) {
        if (resource(args.get("resource_id")) == null) return fail(404, "资源不存在");
        records.add(map("uid", args.get("uid"), "resource_id", args.get("resource_id"), "time", System.currentTimeMillis() / 1000));
        return ok(map());
    }

    private Map<String, Object> recordList(Map<String, String> args) {
        final List<Object> list = new ArrayList<>();
        final long now = System.currentTimeMillis() / 1000;
        for (int i = records.size() - 1; i >= 0; i--) {
            final Map<String, Object> r = records.get(i);
            if (!String.valueOf(r.get("uid")).equals(args.get("uid"))) continue;
            final Map<String, Object> res = resource(String.valueOf(r.get("resource_id")));
            final long minutes = (now - num(r.get("time"))) / 60;
            list.add(map("resource_id", String.valueOf(res.get("id")), "resources_name", res.get("name"),
                    "resources_bigimg", res.get("bigimg"), "teacher_name", res.get("teacher_name") == null ? "" : res.get("teacher_name"),
                    "time", r.get("time"), "time_cha", minutes < 1 ? "刚刚" : minutes < 60 ? minutes + "分钟前" : minutes / 60 + "小时前"));
        }
        if (list.isEmpty()) return fail(10003, "暂无数据");
        return ok(page(list, args.get("page"), args.get("limits")));
    }

    // ---------------------------------------------------------------- courses

    private Map<String, Object> courseItem(Map<String, Object> c) {
        return map("id", c.get("id"), "name", c.get("name"), "icon", c.get("icon"), "bigimg", c.get("bigimg"), "remark", c.get("remark"), "hits", c.get("hits"));
    }

    private Map<String, Object> courseList(Map<String, String> args) {
        final List<Object> list = new ArrayList<>();
        for (Map<String, Object> c : list(seed, "courses")) if (matches(c, args)) list.add(courseItem(c));
        return ok(page(list, args.get("curr"), args.get("limits")));
    }

    /** Every attribute argument given must equal the course's attribute; an id of 0 means none, no filter. */
    private static boolean matches(Map<String, Object> course, Map<String, String> args) {
        for (String key : ATTRIBUTES) {
            if (args.containsKey(key) && !"0".equals(args.get(key)) && !String.valueOf(course.get(key)).equals(args.get(key))) return false;
        }
        return true;
    }

    private Map<String, Object> hotCourses(Map<String, String> args) {
        final List<Map<String, Object>> found = new ArrayList<>();
        final List<Object> group = args.containsKey("zhuanti_id") ? (List<Object>) ((Map<String, Object>) seed.get("hot")).get(args.get("zhuanti_id")) : null;
        for (Map<String, Object> c : list(seed, "courses")) {
            if (group != null ? group.contains(c.get("id")) : matches(c, args)) found.add(c);
        }
        found.sort(Comparator.comparingLong((Map<String, Object> c) -> num(c.get("hits"))).reversed());
        final List<Object> list = new ArrayList<>();
        for (Map<String, Object> c : found) list.add(courseItem(c));
        return ok(page(list, args.get("curr"), args.get("limits")));
    }

    private Map<String, Object> courseDetail(Map<String, String> args) {
        final Map<String, Object> c = course(args.get("course_id"));
        if (c == null) return fail(404, "该资源不存在");
        final Map<String, Object> attr = map("course_id", c.get("id"));
        for (String key : ATTRIBUTES) attr.put(key, c.containsKey(key) ? c.get(key) : 0L);
        final Map<String, Object> data = courseItem(c);
        final Map<String, Object> user = user("id", args.get("uid"));
        data.putAll(map("course_attr", attr, "resources_count", resources(c.get("id")).size(),
                "is_pay", user != null && isVip(user) ? 1 : 0, "is_collection", 0, "bgimg", c.get("bigimg")));
        return ok(data);
    }

    private Map<String, Object> course(String id) {
        for (Map<String, Object> c : list(seed, "courses")) if (String.valueOf(c.get("id")).equals(id)) return c;
        return null;
    }

    private List<Map<String, Object>> resources(Object courseId) {
        final List<Map<String, Object>> found = new ArrayList<>();
        for (Map<String, Object> r : list(seed, "resources")) if (String.valueOf(r.get("course_id")).equals(String.valueOf(courseId))) found.add(r);
        return found;
    }

    private Map<String, Object> resource(String id) {
        for (Map<String, Object> r : list(seed, "resources")) if (String.valueOf(r.get("id")).equals(id)) return r;
        return null;
    }

    private Map<String, Object> resourceList(Map<String, String> args) {
        final List<Map<String, Object>> found = resources(args.get("course_id"));
        final String orderBy = args.get("order_by");
        found.sort(Comparator.comparingLong(r -> num(r.get("1".equals(orderBy) ? "id" : "sort"))));
        final Map<String, Object> user = user("id", args.get("uid"));
        final int paid = user != null && isVip(user) ? 1 : 0;
        final List<Object> list = new ArrayList<>();
        for (Map<String, Object> r : found) {
            list.add(map("id", r.get("id"), "course_id", String.valueOf(r.get("course_id")), "name", r.get("name"), "remark", r.get("remark"),
                    "bigimg", r.get("bigimg"), "teacher_name", r.get("teacher_name"), "is_free", r.get("is_free"), "is_pay", paid));
        }
        return ok(page(list, args.get("curr"), args.get("limits")));
    }

    private Map<String, Object> resourceDetails(String id) {
        final Map<String, Object> r = resource(id);
        if (r == null) return fail(404, "该资源不存在");
        final Map<String, Object> analysis = (Map<String, Object>) seed.get("analysis");
        return ok(map("id", r.get("id"), "name", r.get("name"), "fileurl", r.get("fileurl"),
                "analysis_url", analysis.get("url"), "mechanism_code", analysis.get("mechanism_code")));
    }

    private Map<String, Object> subjectCourses(String subjectId) {
        final List<Object> list = new ArrayList<>();
        for (Map<String, Object> c : list(seed, "courses")) {
            if (String.valueOf(c.get("subject_id")).equals(subjectId)) list.add(map("course_id", c.get("id"), "icon", c.get("icon"), "name", c.get("name")));
        }
        return ok(map("list", list));
    }

    private Map<String, Object> subjectDetail(String subjectId) {
        for (Map<String, Object> s : list(seed, "subjects")) {
            if (String.valueOf(s.get("subject_id")).equals(subjectId)) return ok(map("name", s.get("name"), "background", s.get("background")));
        }
        return fail(404, "该专题不存在");
    }

    /**
     * The address resolver: sign = md5(values sorted by key + time + token); answers the three
     * quality addresses of a known video, code 0 otherwise.
     */
    public synchronized Map<String, Object> analysis(Map<String, String> form) {
        final Map<String, String> args = new TreeMap<>(form);
        final String time = args.remove("time");
        final String sign = args.remove("sign");
        final StringBuilder joined = new StringBuilder();
        for (String value : args.values()) joined.append(value);
        joined.append(time).append("SIGN_TOKEN_PLACEHOLDER");
        final Map<String, Object> analysis = (Map<String, Object>) seed.get("analysis");
        final String vkname = args.get("vkname");
        if (sign == null || !sign.equals(md5(joined.toString())) || vkname == null
                || ((List<Object>) analysis.get("unavailable")).contains(vkname) || !analysis.get("mechanism_code").equals(args.get("jgcode"))) {
            return map("code", 0L, "msg", "解析失败");
        }
        final String base = analysis.get("media") + vkname;
        return map("code", 1L, "result", map("url", map("index", base + "_sd.mp4", "gqurl", base + "_hd.mp4", "cqurl", base + "_fhd.mp4")));
    }

    // ---------------------------------------------------------------- orders

    private Map<String, Object> newOrder(Map<String, String> args) {
        final Map<String, Object> order = map("out_trade_no", "T" + (++nextId) + System.currentTimeMillis() % 100000, "uid", num(args.get("uid")),
                "months", num(args.get("months")), "type_id", num(args.get("type_id")), "paid", false,
                "create_time", System.currentTimeMillis() / 1000, "update_time", System.currentTimeMillis() / 1000);
        orders.add(order);
        return order;
    }

    private Map<String, Object> qrOrder(Map<String, String> args) {
        if (user("id", args.get("uid")) == null) return fail(10006, "用户不存在");
        final Map<String, Object> order = newOrder(args);
        return ok(map("pay_url", "http://www.pay-portal.example/files/qr.png", "out_trade_no", order.get("out_trade_no"),
                "out_pay_no", "P" + order.get("out_trade_no")));
    }

    private Map<String, Object> queryOrder(String outTradeNo) {
        if (outTradeNo == null || outTradeNo.isEmpty()) return fail(10002, "缺少参数");
        for (Map<String, Object> o : orders) {
            if (outTradeNo.equals(o.get("out_trade_no"))) return Boolean.TRUE.equals(o.get("paid")) ? ok(map()) : fail(10005, "用户未付款");
        }
        return fail(10006, "订单不存在");
    }

    private Map<String, Object> weChatAppPay(Map<String, String> args) {
        if (user("id", args.get("uid")) == null) return fail(10006, "用户不存在");
        final Map<String, Object> order = newOrder(args);
        final String prepay = "wx" + order.get("out_trade_no");
        final String nonce = Long.toHexString(random.nextLong());
        final String stamp = String.valueOf(System.currentTimeMillis() / 1000);
        return ok(map("out_trade_no", order.get("out_trade_no"), "parameters", map("appid", "wxstubappid", "partnerid", "1900000001",
                "prepayid", prepay, "package", "Sign=WXPay", "noncestr", nonce, "timestamp", stamp,
                "sign", md5(prepay + nonce + stamp).toUpperCase())));
    }

    private Map<String, Object> aliPayApp(Map<String, String> args) {
        if (user("id", args.get("uid")) == null) return fail(10006, "用户不存在");
        final String price = packagePrice(args);
        if (price == null) return fail(10002, "套餐不存在");
        final Map<String, Object> order = newOrder(args);
        final Map<String, Object> answer = ok(null);
        answer.put("order_info", "app_id=stub&out_trade_no=" + order.get("out_trade_no") + "&total_amount=" + price);
        answer.put("out_trade_no", order.get("out_trade_no"));
        return answer;
    }

    private Map<String, Object> dangBeiApp(Map<String, String> args) {
        if (user("id", args.get("uid")) == null) return fail(10006, "用户不存在");
        final String price = packagePrice(args);
        if (price == null) return fail(10002, "套餐不存在");
        final Map<String, Object> order = newOrder(args);
        return ok(map("pid", args.get("product_id"), "order", "DB" + order.get("out_trade_no"), "out_trade_no", order.get("out_trade_no"),
                "price", price, "channel", args.get("channel_id")));
    }

    /**
     * The chosen package's price in yuan ("198.00"): the vip_prices entry of the product whose
     * price_type gives the ordered months, as the VIP page counts them.
     */
    private String packagePrice(Map<String, String> args) {
        final long[] monthsOfType = {0, 1, 3, 12, 24, 36};
        for (Map<String, Object> p : list(seed, "vip_prices")) {
            final int type = (int) num(p.get("price_type"));
            if (String.valueOf(p.get("product_id")).equals(args.get("product_id")) && type < monthsOfType.length
                    && String.valueOf(monthsOfType[type]).equals(args.get("months"))) {
                return String.format(Locale.ROOT, "%.2f", num(p.get("price")) / 100.0);
            }
        }
        return null;
    }

    private Map<String, Object> orderList(String uid) {
        final List<Object> list = new ArrayList<>();
        for (Map<String, Object> o : orders) {
            if (String.valueOf(o.get("uid")).equals(uid) && Boolean.TRUE.equals(o.get("paid"))) {
                list.add(map("out_trade_no", o.get("out_trade_no"), "months", o.get("months"), "create_time", o.get("create_time"), "update_time", o.get("update_time")));
            }
        }
        if (list.isEmpty()) return fail(10003, "暂无数据");
        return ok(map("list", list));
    }

    // ---------------------------------------------------------------- helpers

    private static Map<String, Object> page(List<Object> all, String curr, String limits) {
        final long size = limits == null ? all.size() : Math.max(1, Long.parseLong(limits));
        final long from = Math.min(all.size(), (Math.max(1, curr == null ? 1 : Long.parseLong(curr)) - 1) * size);
        return map("total", (long) all.size(), "list", new ArrayList<>(all.subList((int) from, (int) Math.min(all.size(), from + size))));
    }

    private static Map<String, Object> ok(Object data) {
        final Map<String, Object> answer = map("code", 200L, "msg", "success");
        if (data != null) answer.put("data", data);
        return answer;
    }

    private static Map<String, Object> fail(long code, String msg) {
        return map("code", code, "msg", msg, "data", map());
    }

    static Map<String, Object> map(Object... pairs) {
        final Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < pairs.length; i += 2) map.put((String) pairs[i], pairs[i + 1]);
        return map;
    }

    private static List<Map<String, Object>> list(Map<String, Object> from, String key) {
        return (List<Map<String, Object>>) from.get(key);
    }

    private static long num(Object value) {
        return value instanceof Number ? ((Number) value).longValue() : Long.parseLong(String.valueOf(value));
    }

    static String md5(String text) {
        try {
            final StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) hex.append(String.format("%02x", b));
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
