/*
 * Codes how files pass between packing and loading services: "file" for a temporary file path,
 * "byte" for a byte array.
 */
package kd.sys.ricc.common.enums;

/**
 * 微服务打包、加载时的文件传输类型（服务配置 filetransfertype 的取值）
 */
public enum FileTransferType {

    /** 临时文件地址 */
    TempFile("file"),

    /** 字节数组 */
    ByteArray("byte");

    private final String value;

    FileTransferType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
