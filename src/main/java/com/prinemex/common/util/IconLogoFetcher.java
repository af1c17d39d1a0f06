/*
 * Finds, downloads and republishes a website's icon. fetchAndUploadLogo normalises the address,
 * fetches the page and scans its link tags for an icon href, falling back to /favicon.ico at the
 * site root. It then downloads the icon, picks a file extension and content type, and uploads the
 * bytes through MinioUtil. All requests share one HttpClient with a 5 s connect timeout and a 10 s
 * request timeout. Exceptions are logged and turned into a null result rather than thrown.
 */
package com.prinemex.common.util;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 抓取网站 Logo：读取页面的 &lt;link rel="...icon..."&gt;（没有则用 /favicon.ico），下载后存入
 * MinIO 的 icons/{userId}/{毫秒}.{ext}，返回访问地址；任何失败返回 null
 */
public final class IconLogoFetcher {

    private static final Logger log = LoggerFactory.getLogger(IconLogoFetcher.class);

    /**
     * The patterns work in stages. LINK_TAG isolates each link tag, and REL_ICON keeps tags whose
     * rel contains the word icon, such as "shortcut icon" or "apple-touch-icon". HREF then pulls
     * the value in double quotes, single quotes or no quotes.
     */
    private static final Pattern LINK_TAG = Pattern.compile("<link\\b[^>]*>", Pattern.CASE_INSENSITIVE);
    private static final Pattern REL_ICON = Pattern.compile("\\brel\\s*=\\s*[\"']?[^\"'>]*\\bicon\\b",
            Pattern.CASE_INSENSITIVE);
    private static final Pattern HREF = Pattern.compile("\\bhref\\s*=\\s*(?:\"([^\"]*)\"|'([^']*)'|([^\\s>]+))",
            Pattern.CASE_INSENSITIVE);

    /**
     * Redirect.NORMAL follows redirects, except from HTTPS to HTTP.
     */
    private static final HttpClient HTTP = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(5))
            .followRedirects(HttpClient.Redirect.NORMAL)
            .build();

    private IconLogoFetcher() {
    }

    public static String fetchAndUploadLogo(String siteUrl, Long userId) {
        try {
            URI page = URI.create(siteUrl.contains("://") ? siteUrl : "http://" + siteUrl);
            // The default icon location is /favicon.ico at the page's root. It is used when the
            // page does not return 200 or has no icon link.
            URI iconUri = page.resolve("/favicon.ico");
            HttpResponse<byte[]> html = get(page);
            if (html.statusCode() == 200) {
                String href = findIconHref(new String(html.body(), StandardCharsets.UTF_8));
                if (href != null) {
                    // The href is resolved against html.uri(), the final URI after redirects, so a
                    // relative href points at the page that was actually served.
                    iconUri = html.uri().resolve(href.trim());
                }
            }

            HttpResponse<byte[]> icon = get(iconUri);
            if (icon.statusCode() != 200 || icon.body().length == 0) {
                log.warn("[IconLogoFetcher] 下载 logo 失败: {} -> HTTP {}", iconUri, icon.statusCode());
                return null;
            }
            // Parameters after ';', such as charset, are dropped. A missing header gives an empty
            // string.
            String contentType = icon.headers().firstValue("Content-Type").orElse("").split(";")[0].trim();
            String ext = extension(iconUri.getPath(), contentType);
            // A non-image or missing type is replaced by one derived from the extension: ico
            // becomes image/x-icon, jpg becomes image/jpeg, and png becomes image/png.
            if (!contentType.startsWith("image/")) {
                contentType = "image/" + ("ico".equals(ext) ? "x-icon" : "jpg".equals(ext) ? "jpeg" : ext);
            }

            // The object goes under icons/<userId>/ and is named after the current epoch
            // millisecond.
            String objectName = "icons/" + userId + "/" + System.currentTimeMillis() + "." + ext;
            // A null result from MinioUtil.uploadFile is treated as a failed upload.
            if (MinioUtil.uploadFile(objectName, icon.body(), contentType) == null) {
                return null;
            }
            return MinioUtil.getFileUrl(objectName);
        } catch (Exception e) {
            log.warn("[IconLogoFetcher] 抓取 logo 异常: {} ({})", siteUrl, e.getMessage());
            return null;
        }
    }

    /**
     * Each request sends a browser-like User-Agent, and the whole body is read into memory.
     */
    private static HttpResponse<byte[]> get(URI uri) throws Exception {
        HttpRequest request = HttpRequest.newBuilder(uri).timeout(Duration.ofSeconds(10))
                .header("User-Agent", "Mozilla/5.0").GET().build();
        return HTTP.send(request, HttpResponse.BodyHandlers.ofByteArray());
    }

    /**
     * Returns the href of the first matching link in document order, or null. An icon link whose
     * href is empty or blank is skipped, and the search moves on to the next tag.
     */
    private static String findIconHref(String html) {
        Matcher tags = LINK_TAG.matcher(html);
        while (tags.find()) {
            String tag = tags.group();
            if (REL_ICON.matcher(tag).find()) {
                Matcher href = HREF.matcher(tag);
                if (href.find()) {
                    // Only one of the three groups captures, depending on how the value is quoted.
                    for (int i = 1; i <= 3; i++) {
                        if (href.group(i) != null && !href.group(i).isBlank()) {
                            return href.group(i);
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * The path suffix takes precedence over the header, so a path ending in .jpeg gives jpg. With
     * no known suffix the content type decides, and anything unrecognised, including an empty
     * type, becomes ico.
     */
    private static String extension(String path, String contentType) {
        String lower = path == null ? "" : path.toLowerCase();
        for (String ext : new String[] {"png", "ico", "jpg", "jpeg", "gif", "svg", "webp"}) {
            if (lower.endsWith("." + ext)) {
                return "jpeg".equals(ext) ? "jpg" : ext;
            }
        }
        return switch (contentType) {
            case "image/png" -> "png";
            case "image/jpeg" -> "jpg";
            case "image/gif" -> "gif";
            case "image/svg+xml" -> "svg";
            case "image/webp" -> "webp";
            default -> "ico";
        };
    }
}
