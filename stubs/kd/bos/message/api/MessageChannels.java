/* Stand-in for the host platform: the channels a message is sent through. */
package kd.bos.message.api;

public enum MessageChannels {

    MC("mc"), SMS("sms"), EMAIL("email"), WECHAT("wechat");

    private final String number;

    MessageChannels(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}
