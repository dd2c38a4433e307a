/*
 * Parses and orders version strings for an update check. stripDevSuffix is the shared first step:
 * comparisons and candidate calculations trim the text, drop a trailing -Indev and a leading v
 * before matching SEMVER_PATTERN. compareVersions prefers version codes when both are positive and
 * differ, then falls back to compareSemVer on the cleaned names. compareSemVer compares the three
 * numeric parts, then the pre-release segments through comparePreSegment and stageRank.
 * extractVersionFromUrlOrName pulls a version out of a download file name, and
 * nextCandidateVersions lists versions that could follow a local one; every member is static and
 * no state is kept.
 */
package com.obletra.shatteredpixeldungeon.services.updates;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 版本号解析与比较的工具类。
 *
 * <ul>
 *   <li>从安装包下载链接、文件名里抽取版本号；</li>
 *   <li>规范化版本字符串（去掉 {@code -Indev} 这类开发期后缀及 {@code v} 前缀）；</li>
 *   <li>合并 versionCode / versionName 的比较（双方 versionCode 都有效且不同时优先，
 *       否则走 semver 比较）；</li>
 *   <li>推算「下一个候选版本」（如本地 3.6.6 → 3.6.7 / 3.7.0 / 3.6.7-alpha.1 / 3.7.0-alpha.1）；</li>
 *   <li>判定一条更新是否属于预发布版本。</li>
 * </ul>
 */
public final class VersionAligner {

    /**
     * Private constructor so the class cannot be instantiated.
     */
    private VersionAligner() {
    }

    /** 形如 {@code X[.Y[.Z]][-pre][+build]} 的版本号，允许 {@code v} 前缀。 */
    private static final Pattern SEMVER_PATTERN = Pattern.compile(
            "^v?(\\d+)(?:\\.(\\d+))?(?:\\.(\\d+))?(?:-([0-9A-Za-z.-]+))?(?:\\+.*)?$");

    /**
     * 文件名中的版本号段，例如 {@code ObleTraDungeon-1.0.0.apk}、
     * {@code SPD-v1.0.0-beta.1.apk}、{@code ObleTraDungeon_3.6.6_en.zip}。
     */
    private static final Pattern FILENAME_VERSION_PATTERN = Pattern.compile(
            "(?:^|[_\\-/])v?(\\d+\\.\\d+\\.\\d+(?:-[0-9A-Za-z]+(?:\\.[0-9A-Za-z]+)*)?)"
            + "(?=\\.(?:apk|jar|exe|msi|zip|dmg|pkg)$|[_\\-.])",
            Pattern.CASE_INSENSITIVE);

    /**
     * 从安装包下载 URL / 文件名里抽取版本号字符串（形如 {@code 3.6.6}、
     * {@code 3.7.0-alpha.1}），允许搭配 {@code v} 前缀。查询串会先被去掉，只看最后一段路径。
     *
     * <p>未命中时返回空串。本方法不做 URL 合法性校验，纯粹是字符串层面的提取。
     */
    public static String extractVersionFromUrlOrName(String urlOrName) {
        // Null or empty input gives the empty string, the same result as no match.
        if (urlOrName == null || urlOrName.isEmpty()) return "";
        String s = urlOrName;
        // The query string is cut first so a slash inside it cannot be taken as the file name
        // boundary; for example "/dl/SPD-v1.0.0-beta.1.apk?t=1" leaves "SPD-v1.0.0-beta.1.apk",
        // which yields "1.0.0-beta.1".
        int q = s.indexOf('?');
        if (q >= 0) s = s.substring(0, q);
        int slash = s.lastIndexOf('/');
        String fileName = slash >= 0 ? s.substring(slash + 1) : s;

        // Only the first match counts, and the v prefix is left out of the group. For example,
        // "ObleTraDungeon_3.6.6_en.zip" gives "3.6.6". A version must start the name or
        // follow _, - or /.
        Matcher m = FILENAME_VERSION_PATTERN.matcher(fileName);
        if (m.find()) {
            return m.group(1);
        }
        return "";
    }

    /**
     * 按当前本地版本号推算“下一个可能存在的”候选版本号列表（不带 {@code v} 前缀）。
     *
     * <ol>
     *   <li>本地为预发布版本时：递增预发布末位序号、升级到下一阶段（alpha → beta.1，beta → rc.1）、
     *       再到对应正式版；</li>
     *   <li>下一个 patch 位；</li>
     *   <li>下一个 minor 位。</li>
     * </ol>
     * 预发布相关候选只在 {@code includePrereleases=true} 时加入。
     * @param localVersion 格式如 {@code "3.6.6"} / {@code "3.6.6-alpha.2"}；
     *                     带 {@code -Indev} 后缀会被先行剥离。无法解析时返回空列表。
     */
    public static List<String> nextCandidateVersions(String localVersion, boolean includePrereleases) {
        // A fresh list is returned on each call; unparseable input, including null (cleaned to
        // ""), gives it back empty. Example with prereleases: "3.6.6-alpha.2" gives 3.6.6-alpha.3,
        // 3.6.6-beta.1, 3.6.6, 3.6.7-alpha.1, 3.6.7, 3.7.0-alpha.1, 3.7.0.
        List<String> out = new ArrayList<>();
        String clean = stripDevSuffix(localVersion);
        Matcher m = SEMVER_PATTERN.matcher(clean);
        if (!m.matches()) return out;

        // Missing minor or patch groups parse as 0, so "3" is treated as 3.0.0.
        int major = parseIntSafe(m.group(1));
        int minor = parseIntSafe(m.group(2));
        int patch = parseIntSafe(m.group(3));
        String pre = m.group(4);

        if (pre != null && !pre.isEmpty()) {
            // 有预发布后缀：优先尝试递增 pre 末位（3.6.6-alpha.1 → 3.6.6-alpha.2）
            int dot = pre.toLowerCase(Locale.ROOT).lastIndexOf('.');
            // dot > 0 requires a label before the last dot; "rc1" has no dot and "alpha.x" has a
            // non-digit tail, so neither gets a bumped sequence.
            if (includePrereleases && dot > 0) {
                String prefix = pre.substring(0, dot);
                Integer seq = tryParseInt(pre.substring(dot + 1));
                if (seq != null) {
                    out.add(major + "." + minor + "." + patch + "-" + prefix + "." + (seq + 1));
                }
            }
            // 然后尝试下一阶段，最后是无预发布后缀的正式版
            if (includePrereleases && pre.toLowerCase(Locale.ROOT).startsWith("alpha")) {
                out.add(major + "." + minor + "." + patch + "-beta.1");
            } else if (includePrereleases && pre.toLowerCase(Locale.ROOT).startsWith("beta")) {
                out.add(major + "." + minor + "." + patch + "-rc.1");
            }
            // The same number without suffix is added even when prereleases are excluded, because
            // it ranks above the local pre-release.
            out.add(major + "." + minor + "." + patch);
        }

        // 常规候选
        if (includePrereleases) {
            out.add(major + "." + minor + "." + (patch + 1) + "-alpha.1");
        }
        out.add(major + "." + minor + "." + (patch + 1));
        if (includePrereleases) {
            out.add(major + "." + (minor + 1) + ".0-alpha.1");
        }
        out.add(major + "." + (minor + 1) + ".0");

        return out;
    }

    /**
     * 剥离开发期版本名后缀（不区分大小写的 {@code -Indev}）以及 v / V 前缀，
     * 只留下可比较的 {@code X.Y.Z[-pre]} 部分。null 返回空串。
     */
    public static String stripDevSuffix(String version) {
        if (version == null) return "";
        String v = version.trim();
        // The suffix test uses an upper-cased copy so any case matches, while the cut is made on
        // the original; 6 is the length of "-INDEV", and the second trim drops spaces that stood
        // before it.
        String up = v.toUpperCase(Locale.ROOT);
        if (up.endsWith("-INDEV")) {
            v = v.substring(0, v.length() - 6).trim();
        }
        // Only one leading v or V is removed, after the suffix, so "v3.6.6-Indev" becomes "3.6.6".
        if (v.startsWith("v") || v.startsWith("V")) {
            v = v.substring(1).trim();
        }
        return v;
    }

    /**
     * A non-blank channel is checked first: stable or release give false, and one containing
     * alpha, beta, rc, preview or nightly gives true; any other channel falls through to the name.
     * The cleaned lower-case name counts if it holds alpha or beta anywhere, or -rc, so
     * "3.7.0-RC.1" is a pre-release while "3.7.0rc1" is not.
     */
    public static boolean isPrerelease(String versionName, String explicitChannel) {
        if (explicitChannel != null && !explicitChannel.trim().isEmpty()) {
            String ch = explicitChannel.trim().toLowerCase(Locale.ROOT);
            if (ch.equals("stable") || ch.equals("release")) return false;
            if (ch.contains("alpha") || ch.contains("beta") || ch.contains("rc")
                    || ch.contains("preview") || ch.contains("nightly")) return true;
        }
        String clean = stripDevSuffix(versionName).toLowerCase(Locale.ROOT);
        return clean.contains("-alpha") || clean.contains("-beta") || clean.contains("-rc")
                || clean.contains("alpha") || clean.contains("beta");
    }

    /**
     * Positive means the remote is newer, negative older, zero equal. Codes decide only when both
     * are positive and differ; local 120 against remote 118 is negative even if the remote name is
     * higher.
     */
    public static int compareVersions(int localVersionCode, String localVersionName,
                                      int remoteVersionCode, String remoteVersionName) {
        if (localVersionCode > 0 && remoteVersionCode > 0 && remoteVersionCode != localVersionCode) {
            return Integer.compare(remoteVersionCode, localVersionCode);
        }
        String localClean = stripDevSuffix(localVersionName);
        String remoteClean = stripDevSuffix(remoteVersionName);
        // Names are used only when both are non-empty after cleaning and the local one is not
        // "???"; the remote goes first so the sign keeps its meaning.
        if (!remoteClean.isEmpty() && !localClean.isEmpty() && !localClean.equals("???")) {
            return compareSemVer(remoteClean, localClean);
        }
        // Without usable names, a positive remote code against a local 0 counts as newer;
        // otherwise the raw codes are compared.
        if (remoteVersionCode > 0 && localVersionCode == 0) {
            return 1;
        }
        return Integer.compare(remoteVersionCode, localVersionCode);
    }

    /**
     * True only for a strictly newer remote.
     */
    public static boolean isRemoteNewer(int localVersionCode, String localVersionName,
                                        int remoteVersionCode, String remoteVersionName) {
        return compareVersions(localVersionCode, localVersionName,
                remoteVersionCode, remoteVersionName) > 0;
    }

    /**
     * Also true when compareVersions reports equal, for example identical codes and names.
     */
    public static boolean isRemoteNewerOrSame(int localVersionCode, String localVersionName,
                                              int remoteVersionCode, String remoteVersionName) {
        return compareVersions(localVersionCode, localVersionName,
                remoteVersionCode, remoteVersionName) >= 0;
    }

    /**
     * Negative when v1 is older. Strings equal after cleaning give 0 at once; if either fails the
     * pattern the result is case-insensitive text order, not numeric. Missing parts count as 0, so
     * "3.6" and "3.6.0" compare equal.
     */
    public static int compareSemVer(String v1, String v2) {
        String s1 = stripDevSuffix(v1);
        String s2 = stripDevSuffix(v2);
        if (s1.equals(s2)) return 0;
        Matcher m1 = SEMVER_PATTERN.matcher(s1);
        Matcher m2 = SEMVER_PATTERN.matcher(s2);
        if (!m1.matches() || !m2.matches()) {
            return s1.compareToIgnoreCase(s2);
        }
        int c = Integer.compare(parseIntSafe(m1.group(1)), parseIntSafe(m2.group(1)));
        if (c != 0) return c;
        c = Integer.compare(parseIntSafe(m1.group(2)), parseIntSafe(m2.group(2)));
        if (c != 0) return c;
        c = Integer.compare(parseIntSafe(m1.group(3)), parseIntSafe(m2.group(3)));
        if (c != 0) return c;
        // Build metadata after + is matched but not captured, so "1.0.0+a" and "1.0.0+b" compare
        // equal.
        String pre1 = m1.group(4);
        String pre2 = m2.group(4);
        // 无预发布后缀的正式版高于同号的预发布版
        if (pre1 == null && pre2 == null) return 0;
        if (pre1 == null) return 1;
        if (pre2 == null) return -1;
        // Labels compare segment by segment and, when one is a prefix of the other, the longer is
        // higher, so alpha.1 is below alpha.1.1; beta.2 against alpha.5 is decided at the first
        // segment by stageRank, 2 against 1.
        String[] p1 = pre1.split("\\.");
        String[] p2 = pre2.split("\\.");
        int len = Math.min(p1.length, p2.length);
        for (int i = 0; i < len; i++) {
            int cc = comparePreSegment(p1[i], p2[i]);
            if (cc != 0) return cc;
        }
        return Integer.compare(p1.length, p2.length);
    }

    /**
     * Two all-digit segments compare as numbers, so 10 is above 9. A digit segment against a label
     * goes to stageRank, where the number ranks 4 and sits above alpha, beta or rc; same-rank
     * labels fall back to case-insensitive text order.
     */
    private static int comparePreSegment(String a, String b) {
        if (a.equalsIgnoreCase(b)) return 0;
        Integer na = tryParseInt(a);
        Integer nb = tryParseInt(b);
        if (na != null && nb != null) {
            return Integer.compare(na, nb);
        }
        int ra = stageRank(a);
        int rb = stageRank(b);
        if (ra != rb) return Integer.compare(ra, rb);
        return a.compareToIgnoreCase(b);
    }

    // dev/nightly < alpha < beta < rc/pre < 其他
    private static int stageRank(String seg) {
        // Matching is by prefix on the lower-cased segment, so "rc2" and "preview" both rank 3,
        // while single letters a and b count only when whole.
        String s = seg.toLowerCase(Locale.ROOT);
        if (s.startsWith("dev") || s.startsWith("nightly")) return 0;
        if (s.startsWith("alpha") || s.equals("a")) return 1;
        if (s.startsWith("beta") || s.equals("b")) return 2;
        if (s.startsWith("rc") || s.startsWith("pre")) return 3;
        return 4;
    }

    /**
     * Gives 0 for null, empty or unparseable text, including digit strings too large for int; used
     * for the optional minor and patch groups.
     */
    private static int parseIntSafe(String s) {
        if (s == null || s.isEmpty()) return 0;
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static Integer tryParseInt(String s) {
        if (s == null || s.isEmpty()) return null;
        // Any non-digit character, such as a leading + or - that Integer.parseInt would accept,
        // yields null; overflow also yields null.
        for (int i = 0; i < s.length(); i++) {
            if (!Character.isDigit(s.charAt(i))) return null;
        }
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
