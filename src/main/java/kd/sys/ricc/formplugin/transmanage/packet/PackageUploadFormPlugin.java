/*
 * Upload dialog of packet zips (form ricc_packageupload), opened by the packet list. Files chosen
 * in the dialog's upload control arrive as temp-file urls (afterUpload). Confirming uploads every
 * file as a packet through DataPackageUploader and returns {packet name: packet id} of the
 * uploaded packets to the list, which then refreshes.
 */
package kd.sys.ricc.formplugin.transmanage.packet;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.url.UrlService;
import kd.sys.ricc.business.datapacket.upload.DataPackageUploader;
import kd.sys.ricc.common.enums.PacketDataSourceTypeEnum;
import kd.sys.ricc.common.util.StringUtils;

/**
 * <p>上传传输包-动态表单插件</p>
 */
public class PackageUploadFormPlugin extends AbstractFormPlugin implements UploadListener {

    /** 确认按钮 */
    public static final String BTN_OK = "btnok";

    /** 上传控件 */
    public static final String UPLOAD = "upload";

    /**
     * Page-cache key holding the uploaded temp-file urls as a JSON array; the list has to outlive
     * a single request, from the upload events until confirm.
     */
    private static final String CACHE_URLS = "uploadurls";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(new String[]{BTN_OK});
        this.getControl(UPLOAD).addUploadListener(this);
    }

    @Override
    public void afterUpload(UploadEvent evt) {
        // Each upload event appends its urls, so several uploads before confirm add up in the
        // cache.
        for (Object url : evt.getUrls()) {
            addFile(String.valueOf(url));
        }
    }

    private List<String> getFiles() {
        String cached = this.getPageCache().get(CACHE_URLS);
        // An empty or missing cache yields a new empty list, so addFile can always append.
        return StringUtils.isBlank(cached) ? new ArrayList<>() : JSON.parseArray(cached, String.class);
    }

    private void addFile(String url) {
        // The whole list is read, extended and written back as JSON on every file.
        List<String> files = getFiles();
        files.add(url);
        this.getPageCache().put(CACHE_URLS, JSON.toJSONString(files));
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        if (BTN_OK.equals(((Control) evt.getSource()).getKey())) {
            upload();
        }
    }

    private void upload() {
        List<String> files = getFiles();
        if (files.isEmpty()) {
            this.getView().showTipNotification(ResManager.loadKDString("请先上传传输包文件。", "PackageUploadFormPlugin_0", "sys-ricc-platform"));
            return;
        }
        // Successes are keyed by package name in upload order; a second package with the same name
        // replaces the earlier entry.
        Map<String, Long> successMap = new LinkedHashMap<>();
        StringBuilder failMsg = new StringBuilder();
        for (String file : files) {
            DataPackageUploader uploader = createUploader(file);
            uploader.setDatasourceType(PacketDataSourceTypeEnum.DATASOURCE_UPLOAD);
            // Every file is uploaded with its own uploader, so one failure does not stop the files
            // after it.
            uploader.doUpload();
            if (uploader.isSuccess()) {
                successMap.put(uploader.getPackageName(), uploader.getPacketId());
            } else {
                // When the uploader found no package name, the line names the file url instead.
                failMsg.append(uploader.getPackageName() == null ? file : uploader.getPackageName())
                        .append(": ").append(uploader.getMsg()).append('\n');
            }
        }
        // The urls are dropped whether or not the upload worked, so a retry needs the files
        // uploaded again.
        this.getPageCache().remove(CACHE_URLS);
        if (failMsg.length() > 0) {
            this.getView().showErrMessage(failMsg.toString(),
                    ResManager.loadKDString("传输包上传失败", "PackageUploadFormPlugin_1", "sys-ricc-platform"));
        }
        // Uploaded packets are returned to the list even when others failed, but the dialog closes
        // only when none failed, which keeps the error box on screen.
        if (!successMap.isEmpty()) {
            this.getView().returnDataToParent(successMap);
            if (failMsg.length() == 0) {
                this.getView().close();
            }
        }
    }

    /** A temp-file url (made absolute when relative) is read by the uploader itself. */
    private DataPackageUploader createUploader(String file) {
        String url = file;
        // A relative url gets the domain context url in front, with a "/" between the two only
        // when neither side already has one there.
        if (!url.startsWith("http")) {
            String domain = UrlService.getDomainContextUrl();
            url = domain + (domain.endsWith("/") || url.startsWith("/") ? "" : "/") + url;
        }
        return new DataPackageUploader(url);
    }
}
