/*
 * Supports local temp work and file exchange. It builds per-account temporary paths, sanitises
 * paths, copies streams, writes JSON files, packs directories into zip files (optionally password
 * protected) and moves files between the attachment file service and the temporary file cache.
 * Every caller path that goes through createFile passes through cleanString first, which drops
 * control characters and rejects ".." segments. Zip building runs from dirToZip or
 * dirToZipAndEncrypt through listChildren to zipChildren, which sets the GBK entry-name charset
 * before adding entries. getCacheContentFromTempUrl looks up content in the same temporary file
 * cache that getTempUrlFormFileUrl writes to, keyed by the configKey and id query parameters.
 */
package kd.sys.ricc.common.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeCacheHAPolicy;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.cache.TempFileCache;
import kd.bos.cache.tempfile.TempFileCacheDownloadable;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.zip.ZipFile;
import kd.bos.zip.model.ZipParameters;
import net.lingala.zip4j.model.enums.EncryptionMethod;
import kd.sys.ricc.exception.RiccBizException;

/**
 * 文件处理工具类：本地临时目录、流读写、压缩以及文件服务器和临时文件缓存之间的转换
 */
public class FileUtils {

    /**
     * Failed directory creation and failed deletes are logged here rather than thrown, so callers
     * must not assume those steps succeeded.
     */
    private static final Log logger = LogFactory.getLog(FileUtils.class);

    /** 传输包压缩文件中文件名的编码 */
    private static final Charset ZIP_CHARSET = Charset.forName("GBK");

    private static final String ZIP = ".zip";

    /**
     * Size of the copy buffer in inputStreamToOutputStream; each read is bounded by it, not by the
     * stream length.
     */
    private static final int BUFFER_SIZE = 8192;

    /** 下载权限缓存区域 */
    private static final String DOWNLOAD_PERM_REGION = "ricc_download_permission";

    private FileUtils() {
    }

    /**
     * 生成一个唯一的本地临时目录路径（目录本身不创建）
     */
    public static String generateLocalPath() {
        // The path is tmpdir/ricc/<accountId>/<UUID without dashes>, so each call yields a fresh
        // leaf under a per-account folder. The result still passes through cleanString.
        String tmpDir = System.getProperty("java.io.tmpdir");
        return cleanString(tmpDir + File.separator + "ricc" + File.separator + RequestContext.get().getAccountId()
                + File.separator + UUID.randomUUID().toString().replace("-", ""));
    }

    /**
     * 检查目录，不存在时创建
     */
    public static File checkAndCreateDir(String path) {
        // A mkdirs failure is only logged, so the returned File may not exist. The exists check
        // runs first so that an existing directory is not reported as a failure.
        File dir = createFile(path);
        if (!dir.exists() && !dir.mkdirs()) {
            logger.error("创建目录失败：" + dir.getPath());
        }
        return dir;
    }

    /**
     * 按清理后的路径创建File对象（不在磁盘上创建文件）
     */
    public static File createFile(String path) {
        return new File(cleanString(path));
    }

    /**
     * 清理路径：去掉空字符、换行等控制字符，统一分隔符，并拒绝向上跳转的路径
     */
    public static String cleanString(String path) {
        if (path == null) {
            return null;
        }
        StringBuilder clean = new StringBuilder(path.length());
        for (char c : path.toCharArray()) {
            // Keeps only characters from the space upward, except DEL, so NUL, CR, LF and tab
            // vanish. Both slash kinds become the platform separator, for example "a\b/c" becomes
            // "a/b/c" on Linux.
            if (c >= ' ' && c != 127) {
                clean.append(c == '\\' || c == '/' ? File.separatorChar : c);
            }
        }
        String result = clean.toString();
        // split takes a regex, so the backslash separator is escaped on Windows. Only a segment
        // exactly equal to ".." is refused, so a name such as "a..b" passes.
        for (String part : result.split(File.separator.equals("\\") ? "\\\\" : File.separator)) {
            if ("..".equals(part)) {
                throw new RiccBizException(String.format(ResManager.loadKDString("非法的文件路径：%s", "FileUtils_0",
                        "sys-ricc-platform"), path));
            }
        }
        return result;
    }

    /**
     * 删除本地文件或目录（包含子文件）
     */
    public static void deleteLocalFile(File file) {
        // A null or missing file is ignored, so deleting the same path twice is harmless.
        if (file == null || !file.exists()) {
            return;
        }
        // Children are removed first because File.delete fails on a non-empty directory. listFiles
        // returns null for a plain file, which ends the recursion.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteLocalFile(child);
            }
        }
        // A failed delete is logged at info level, and the walk over sibling entries continues.
        if (!file.delete()) {
            logger.info("删除本地文件失败：" + file.getPath());
        }
    }

    /**
     * 读取输入流的全部内容
     */
    public static byte[] inputStreamToByte(InputStream in) throws IOException {
        // The whole stream is buffered in memory, and the stream is not closed here.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        inputStreamToOutputStream(in, out);
        return out.toByteArray();
    }

    /**
     * 按UTF-8读取输入流为字符串
     */
    public static String inputStreamToString(InputStream in) {
        try {
            return new String(inputStreamToByte(in), StandardCharsets.UTF_8);
        } catch (IOException e) {
            // The checked IOException is wrapped in the business exception, so callers need no
            // throws clause.
            throw new RiccBizException(ResManager.loadKDString("读取文件内容失败。", "FileUtils_3", "sys-ricc-platform"), e);
        }
    }

    /**
     * 将输入流写入输出流，不关闭任何一个流
     */
    public static void inputStreamToOutputStream(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[BUFFER_SIZE];
        int len;
        // read returns -1 only at the end of the stream; a zero-length read just loops again.
        while ((len = in.read(buffer)) != -1) {
            out.write(buffer, 0, len);
        }
        // The flush makes a buffered target receive all bytes even though it stays open.
        out.flush();
    }

    /**
     * 将Map以JSON格式写入文件
     */
    public static void writeMap2File(String path, Map<?, ?> map) throws IOException {
        File file = createFile(path);
        File parent = file.getParentFile();
        // The result of mkdirs is not checked, so a failure to create the parent shows up as the
        // IOException from Files.write.
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        // WriteMapNullValue keeps keys whose value is null, and DisableCircularReferenceDetect
        // writes repeated objects in full instead of as "$ref" references.
        String json = JSON.toJSONString(map, SerializerFeature.WriteMapNullValue,
                SerializerFeature.DisableCircularReferenceDetect);
        // An existing file is overwritten with the UTF-8 bytes of the JSON.
        Files.write(file.toPath(), json.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * 获取路径或地址中的文件名（去掉查询参数）
     */
    public static String getFileNameFromPath(String path) {
        if (path == null) {
            return null;
        }
        String name = path;
        // The query is cut off before searching for separators, so "/a/b.zip?x=/y" gives "b.zip".
        // The later of the two slash kinds wins, and a string with no slash is returned unchanged.
        int queryIndex = name.indexOf('?');
        if (queryIndex >= 0) {
            name = name.substring(0, queryIndex);
        }
        int slashIndex = Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\'));
        if (slashIndex >= 0) {
            name = name.substring(slashIndex + 1);
        }
        return name;
    }

    /**
     * 将文件服务器上的文件放入临时文件缓存，返回临时下载地址
     *
     * @param fileUrl 文件服务器地址
     * @param timeout 有效时长（秒）
     */
    public static String getTempUrlFormFileUrl(String fileUrl, int timeout) {
        FileService fileService = FileServiceFactory.getAttachmentFileService();
        // The checked URL, not fileUrl, is used both to open the stream and to derive the cached
        // file name, while the error message quotes fileUrl. try-with-resources closes the stream
        // once saveAsUrl returns.
        String url = CommonUtil.checkUrl(fileUrl);
        try (InputStream in = fileService.getInputStream(url)) {
            TempFileCache tempFileCache = CacheFactory.getCommonCacheFactory().getTempFileCache();
            return tempFileCache.saveAsUrl(getFileNameFromPath(url), in, timeout);
        } catch (IOException e) {
            throw new RiccBizException(String.format(ResManager.loadKDString("获取文件%s的临时地址失败。", "FileUtils_1",
                    "sys-ricc-platform"), fileUrl), e);
        }
    }

    /**
     * 根据临时文件地址（含configKey和id参数）获取缓存中的文件内容，取不到时返回null
     */
    public static TempFileCacheDownloadable.Content getCacheContentFromTempUrl(String tempUrl) {
        // An empty string or one without a query part gives null instead of an exception.
        if (StringUtils.isEmpty(tempUrl) || tempUrl.indexOf('?') < 0) {
            return null;
        }
        Map<String, String> params = new HashMap<>(4);
        // Only the text after the first "?" is parsed. Pairs without "=" or with an empty name are
        // skipped, values are URL-decoded, and a repeated name keeps its last value. For example,
        // "?configKey=k&id=a%2Fb" gives configKey "k" and id "a/b".
        for (String pair : tempUrl.substring(tempUrl.indexOf('?') + 1).split("&")) {
            int eqIndex = pair.indexOf('=');
            if (eqIndex > 0) {
                params.put(pair.substring(0, eqIndex), decode(pair.substring(eqIndex + 1)));
            }
        }
        String configKey = params.get("configKey");
        String id = params.get("id");
        if (configKey == null || id == null) {
            return null;
        }
        // This requires the common temp file cache to also implement TempFileCacheDownloadable;
        // otherwise the cast throws ClassCastException.
        TempFileCacheDownloadable downloadable =
                (TempFileCacheDownloadable) CacheFactory.getCommonCacheFactory().getTempFileCache();
        return downloadable.get(configKey, id);
    }

    /**
     * 上传文件到文件服务器，返回文件地址
     *
     * @param fileName    文件名
     * @param formId      表单标识
     * @param appId       应用标识
     * @param fileService 文件服务
     * @param in          文件内容
     */
    public static String upload2FileService(String fileName, String formId, String appId, FileService fileService,
            InputStream in) {
        RequestContext rc = RequestContext.get();
        // The path is /tenant/account/app/form/<random UUID>/fileName, so two uploads of the same
        // name for one form land in different folders. The method returns the address reported by
        // the file service.
        String path = "/" + rc.getTenantId() + "/" + rc.getAccountId() + "/" + appId + "/" + formId + "/"
                + UUID.randomUUID().toString().replace("-", "") + "/" + fileName;
        return fileService.upload(new FileItem(fileName, path, in));
    }

    /**
     * 为下载地址登记下载权限（按当前用户、表单和应用）
     */
    public static void addDownloadPermission(String formId, String url, String appId) {
        DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory()
                .getDistributeSessionlessCache(DOWNLOAD_PERM_REGION, new DistributeCacheHAPolicy());
        // The key joins account, current user and URL with dots, and the value joins form id and
        // app id with a comma, for example "acc.user.url" maps to "form,app". A repeat call for
        // the same user and URL replaces the earlier entry.
        String key = RequestContext.get().getAccountId() + "." + RequestContext.get().getCurrUserId() + "." + url;
        cache.put(key, formId + "," + appId);
    }

    /**
     * 将目录下的全部内容压缩为zip，压缩包放在该目录下，且不包含压缩包自身
     *
     * @param dir  目录
     * @param name 压缩包名称（扩展名会替换为.zip）
     * @return 压缩包路径
     */
    public static String dirToZip(String dir, String name) {
        File dirFile = createFile(dir);
        // Children are listed before the archive exists, so the new zip is never packed into
        // itself.
        List<File> children = listChildren(dirFile);
        String baseName = name;
        // An extension other than .zip is stripped first, then a trailing .zip in any case is
        // removed, so "data.json" and "data.ZIP" both give "data.zip". A name whose only dot is at
        // index 0, such as ".cfg", keeps it and gives ".cfg.zip".
        if (!baseName.toLowerCase().endsWith(ZIP) && baseName.lastIndexOf('.') > 0) {
            baseName = baseName.substring(0, baseName.lastIndexOf('.'));
        }
        if (baseName.toLowerCase().endsWith(ZIP)) {
            baseName = baseName.substring(0, baseName.length() - ZIP.length());
        }
        File zipFile = new File(dirFile, baseName + ZIP);
        // An existing archive is not reused; instead the current milliseconds are appended, giving
        // a name of the form "data_<millis>.zip".
        if (zipFile.exists()) {
            zipFile = new File(dirFile, baseName + "_" + System.currentTimeMillis() + ZIP);
        }
        try {
            zipChildren(new ZipFile(zipFile.getPath()), children, new ZipParameters());
        } catch (IOException e) {
            throw new RiccBizException(String.format(ResManager.loadKDString("压缩目录%s失败。", "FileUtils_4",
                    "sys-ricc-platform"), dir), e);
        }
        return zipFile.getPath();
    }

    /**
     * 将目录下的全部内容压缩为zip，设置了密码时加密
     *
     * @param dir      目录
     * @param zipPath  压缩包路径
     * @param password 密码，为空时不加密
     */
    public static void dirToZipAndEncrypt(String dir, String zipPath, String password) throws IOException {
        File dirFile = createFile(dir);
        // Paths are compared in canonical form, so the target archive is excluded when it sits in
        // the directory, even if zipPath spells it differently.
        File target = createFile(zipPath).getCanonicalFile();
        List<File> children = new ArrayList<>();
        for (File child : listChildren(dirFile)) {
            if (!child.getCanonicalFile().equals(target)) {
                children.add(child);
            }
        }
        ZipParameters parameters = new ZipParameters();
        ZipFile zipFile;
        // A null or empty password means no encryption. Otherwise ZIP standard encryption is set
        // on the parameters, and the password is handed to the ZipFile.
        if (StringUtils.isNotEmpty(password)) {
            parameters.setEncryptFiles(true);
            parameters.setEncryptionMethod(EncryptionMethod.ZIP_STANDARD);
            zipFile = new ZipFile(target.getPath(), password.toCharArray());
        } else {
            zipFile = new ZipFile(target.getPath());
        }
        zipChildren(zipFile, children, parameters);
    }

    /**
     * 向已有的压缩包中加入文件或目录
     *
     * @param file        待加入的文件或目录
     * @param zipFile     压缩包
     * @param zipFileName 压缩包名称，用于错误提示
     * @param override    压缩包中已有同名文件时是否覆盖
     * @param parameters  压缩参数
     */
    public static void addFileToZipFile(File file, ZipFile zipFile, String zipFileName, boolean override,
            ZipParameters parameters) throws IOException {
        // A missing input is reported as an IOException that names the archive and the file path;
        // the path is empty when file is null.
        if (file == null || !file.exists()) {
            throw new IOException(String.format(ResManager.loadKDString("待加入压缩包%1$s的文件不存在：%2$s", "FileUtils_2",
                    "sys-ricc-platform"), zipFileName, file == null ? "" : file.getPath()));
        }
        // The charset is set before adding, so entry names are written in GBK.
        zipFile.setCharset(ZIP_CHARSET);
        // The override flag is stored on the caller's parameters object and stays set after this
        // method returns.
        parameters.setOverrideExistingFilesInZip(override);
        if (file.isDirectory()) {
            zipFile.addFolder(file, parameters);
        } else {
            zipFile.addFile(file, parameters);
        }
    }

    private static List<File> listChildren(File dir) {
        // listFiles returns null when dir is not a readable directory; that case becomes an empty
        // list here.
        File[] files = dir.listFiles();
        List<File> children = new ArrayList<>();
        if (files != null) {
            for (File file : files) {
                children.add(file);
            }
        }
        return children;
    }

    private static void zipChildren(ZipFile zipFile, List<File> children, ZipParameters parameters) throws IOException {
        // Entries sit at the root of the zip, so the packet json is read back by its bare name.
        zipFile.setCharset(ZIP_CHARSET);
        for (File child : children) {
            if (child.isDirectory()) {
                zipFile.addFolder(child, parameters);
            } else {
                zipFile.addFile(child, parameters);
            }
        }
    }

    /**
     * URLDecoder still throws IllegalArgumentException on malformed escapes such as "%zz". Only
     * the unsupported-charset case falls back to the raw text.
     */
    private static String decode(String value) {
        try {
            return URLDecoder.decode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return value;
        }
    }
}
